/*
 * Puts a Windows console into key-at-a-time mode on the first read, then reads wide chars through
 * msvcrt and folds a two-part key into one int. Input that is not a console goes through the
 * shared UTF-8 reader instead. The saved original mode is what resetConsoleModeWindows writes
 * back.
 */
package de.lormevia.terminal.model.terminal.handler;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import de.lormevia.terminal.IngotTerminal;
import de.lormevia.terminal.interfaces.natives.windows.Kernel32;
import de.lormevia.terminal.interfaces.natives.windows.Kernel32Def;
import de.lormevia.terminal.interfaces.natives.windows.Msvcrt;

import java.io.IOException;

/**
 * Key-at-a-time input on a Windows console. kernel32 and msvcrt are loaded on the first read, so
 * building this on Unix is harmless.
 */
public class WindowsHandler extends ConsoleHandler {

    private Kernel32 kernel32;
    private Msvcrt msvcrt;
    private Pointer handle;
    private int originalMode;

    public WindowsHandler(IngotTerminal terminal) {
        super(terminal);
    }

    public int readWindows(boolean polling) throws IOException {
        if (!terminal.initDone) {
            kernel32 = Native.load("kernel32", Kernel32.class);
            msvcrt = Native.load("msvcrt", Msvcrt.class);
            handle = kernel32.GetStdHandle(Kernel32Def.STD_INPUT_HANDLE);
            IntByReference mode = new IntByReference();
            // GetConsoleMode fails for a pipe or a file, so redirected input counts as not a
            // console.
            terminal.stdinIsConsole = Pointer.nativeValue(handle) != Kernel32Def.INVALID_HANDLE_VALUE
                    && kernel32.GetConsoleMode(handle, mode) != 0;
            if (terminal.stdinIsConsole) {
                originalMode = mode.getValue();
                // Clearing ENABLE_PROCESSED_INPUT lets Ctrl+C reach _getwch as a key instead of
                // being handled by the system.
                kernel32.SetConsoleMode(handle, originalMode & ~(Kernel32Def.ENABLE_PROCESSED_INPUT
                        | Kernel32Def.ENABLE_LINE_INPUT | Kernel32Def.ENABLE_ECHO_INPUT
                        | Kernel32Def.ENABLE_WINDOW_INPUT | Kernel32Def.ENABLE_VIRTUAL_TERMINAL_PROCESSING));
                consoleModeAltered();
            }
            terminal.initDone = true;
        }
        if (!terminal.stdinIsConsole)
            return readStdin(polling);
        // With polling this waits in 10 ms steps until a key is pressed; without it, _getwch
        // blocks on its own.
        while (polling && msvcrt._kbhit() == 0)
            pause();
        int key = msvcrt._getwch();
        // Arrow keys come as 0xE0 and then their code, which run() compares joined.
        return key == 0xE0 ? (0xE0 << 8) | msvcrt._getwch() : key;
    }

    public void resetConsoleModeWindows() {
        if (terminal.consoleModeAltered)
            kernel32.SetConsoleMode(handle, originalMode);
    }
}
