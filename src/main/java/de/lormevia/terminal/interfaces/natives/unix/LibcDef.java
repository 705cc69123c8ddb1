/*
 * termios local-mode flag bits and the TCSANOW action for Libc calls.
 */
package de.lormevia.terminal.interfaces.natives.unix;

public interface LibcDef {
    int ISIG = 1;
    int ICANON = 2;

    int ECHO = 8;

    int ECHONL = 64;

    int TCSANOW = 0;

}
