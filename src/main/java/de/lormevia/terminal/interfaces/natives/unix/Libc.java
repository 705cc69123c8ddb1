/*
 * JNA binding for reading and setting terminal attributes and checking isatty; LastErrorException
 * reports errno on failure.
 */
package de.lormevia.terminal.interfaces.natives.unix;

import com.sun.jna.LastErrorException;
import com.sun.jna.Library;

import de.lormevia.terminal.model.terminal.unix.Termios;

public interface Libc extends Library {

    int tcgetattr(int fd, Termios termios) throws LastErrorException;
    int tcsetattr(int fd, int actions, Termios termios) throws LastErrorException;
    int isatty(int fd);
}
