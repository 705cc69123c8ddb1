/*
 * Stand-in for the Windows console keyboard calls (msvcrt) on Linux, so that IngotTerminal's
 * Windows path runs here. Keys are read from fd 0 as UTF-8 and reported as a Windows console
 * reports them: Backspace as 8, and an arrow key as 0xE0 followed, on the next call, by its code.
 */
#include <poll.h>
#include <unistd.h>

static int pending = -1;

static int waiting(int timeout_ms) {
    struct pollfd fd = {0, POLLIN, 0};
    return poll(&fd, 1, timeout_ms) > 0;
}

static int next_byte(void) {
    unsigned char c;
    return read(0, &c, 1) == 1 ? c : -1;
}

int _kbhit(void) {
    return pending >= 0 || waiting(0);
}

int _getwch(void) {
    int c = pending;
    if (c >= 0) {
        pending = -1;
        return c;
    }
    c = next_byte();
    if (c == 127)
        return 8;
    if (c == 27 && waiting(50) && next_byte() == '[') {
        /* ESC [ A, B, C, D: up, down, right, left */
        switch (next_byte()) {
            case 'A': pending = 72; return 0xE0;
            case 'B': pending = 80; return 0xE0;
            case 'C': pending = 77; return 0xE0;
            case 'D': pending = 75; return 0xE0;
        }
    }
    if (c >= 0xC0) {
        int more = c >= 0xF0 ? 3 : c >= 0xE0 ? 2 : 1;
        c &= 0x3F >> more;
        while (more-- > 0)
            c = c << 6 | (next_byte() & 0x3F);
        if (c > 0xFFFF) {
            /* a wide char is 16 bits: the surrogate pair comes over two calls */
            c -= 0x10000;
            pending = 0xDC00 | (c & 0x3FF);
            return 0xD800 | c >> 10;
        }
    }
    return c;
}
