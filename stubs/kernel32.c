/*
 * Stand-in for the Windows console API (kernel32) on Linux, so that IngotTerminal's Windows path
 * runs here. Only the calls that the project makes, plus GetLastError, which JNA looks up when
 * os.name says Windows. A handle is a file descriptor plus one: the standard input is fd 0.
 */
#include <stdint.h>
#include <termios.h>

#define ENABLE_PROCESSED_INPUT 1
#define ENABLE_LINE_INPUT 2
#define ENABLE_ECHO_INPUT 4
#define ERROR_INVALID_HANDLE 6

static unsigned int last_error;

unsigned int GetLastError(void) {
    return last_error;
}

/* STD_INPUT_HANDLE (-10), STD_OUTPUT_HANDLE (-11) and STD_ERROR_HANDLE (-12) stand for fd 0, 1, 2. */
void *GetStdHandle(int std_handle) {
    if (std_handle > -10 || std_handle < -12)
        return (void *) (intptr_t) -1;
    return (void *) (intptr_t) (-10 - std_handle + 1);
}

static int get(void *handle, struct termios *t) {
    if (tcgetattr((int) (intptr_t) handle - 1, t) == 0)
        return 1;
    last_error = ERROR_INVALID_HANDLE;
    return 0;
}

/* Fails when the handle is no terminal, as it fails on Windows for a pipe or a file. */
int GetConsoleMode(void *handle, unsigned int *mode) {
    struct termios t;
    if (!get(handle, &t))
        return 0;
    *mode = (t.c_lflag & ICANON ? ENABLE_LINE_INPUT : 0) | (t.c_lflag & ECHO ? ENABLE_ECHO_INPUT : 0)
            | (t.c_lflag & ISIG ? ENABLE_PROCESSED_INPUT : 0);
    return 1;
}

/* Without line input, Enter is read as 13, as on Windows. */
int SetConsoleMode(void *handle, unsigned int mode) {
    struct termios t;
    if (!get(handle, &t))
        return 0;
    t.c_lflag &= ~(ICANON | ECHO | ISIG);
    t.c_iflag &= ~ICRNL;
    if (mode & ENABLE_LINE_INPUT) {
        t.c_lflag |= ICANON;
        t.c_iflag |= ICRNL;
    }
    if (mode & ENABLE_ECHO_INPUT)
        t.c_lflag |= ECHO;
    if (mode & ENABLE_PROCESSED_INPUT)
        t.c_lflag |= ISIG;
    return tcsetattr((int) (intptr_t) handle - 1, TCSANOW, &t) == 0;
}
