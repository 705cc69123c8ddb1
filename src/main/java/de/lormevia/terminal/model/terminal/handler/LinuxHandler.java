/*
 * Switches a Unix console to raw key input on the first read, then hands every read to the shared
 * UTF-8 reader. The saved attributes are what resetConsoleModeUnix writes back, and only if the
 * mode was changed. When stdin is not a terminal, its mode is left alone and the input is just
 * read.
 */
package de.lormevia.terminal.model.terminal.handler;

import com.sun.jna.Native;
import com.sun.jna.Platform;
import de.lormevia.terminal.IngotTerminal;
import de.lormevia.terminal.interfaces.natives.unix.Libc;
import de.lormevia.terminal.interfaces.natives.unix.LibcDef;
import de.lormevia.terminal.model.terminal.unix.Termios;

import java.io.IOException;

/**
 * Key-at-a-time input on Unix. libc is loaded on the first read, so building this on Windows is
 * harmless.
 */
public class LinuxHandler extends ConsoleHandler {

    private Libc libc;
    private final Termios backup = new Termios();

    public LinuxHandler(IngotTerminal terminal) {
        super(terminal);
    }

    public int readUnix(boolean polling) throws IOException {
        if (!terminal.initDone) {
            libc = Native.load(Platform.C_LIBRARY_NAME, Libc.class);
            terminal.stdinIsConsole = libc.isatty(0) == 1;
            if (terminal.stdinIsConsole) {
                Termios raw = new Termios();
                // Two separate reads, so clearing flags in raw leaves backup as the console had
                // it.
                libc.tcgetattr(0, backup);
                libc.tcgetattr(0, raw);
                // With ICANON cleared each key can be read at once, not a whole line. With ISIG
                // cleared, Ctrl+C arrives as byte 3 instead of as a signal.
                raw.c_lflag &= ~(LibcDef.ICANON | LibcDef.ECHO | LibcDef.ECHONL | LibcDef.ISIG);
                libc.tcsetattr(0, LibcDef.TCSANOW, raw);
                consoleModeAltered();
            }
            terminal.initDone = true;
        }
        return readStdin(polling);
    }

    public void resetConsoleModeUnix() {
        if (terminal.consoleModeAltered)
            libc.tcsetattr(0, LibcDef.TCSANOW, backup);
    }
}
