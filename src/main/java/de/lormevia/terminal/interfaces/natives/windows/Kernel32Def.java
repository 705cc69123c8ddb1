/*
 * Handle id, console mode flags and the invalid-handle value for Kernel32 calls.
 */
package de.lormevia.terminal.interfaces.natives.windows;

import com.sun.jna.Native;

public interface Kernel32Def {

    int STD_INPUT_HANDLE   = -10;
    /**
     * Sized by Native.POINTER_SIZE: -1 on 64-bit, its unsigned 32-bit form otherwise.
     */
    long INVALID_HANDLE_VALUE = Native.POINTER_SIZE == 8 ? -1L : 0xFFFFFFFFL;
    int ENABLE_PROCESSED_INPUT = 1;
    int ENABLE_VIRTUAL_TERMINAL_PROCESSING = 0x200;
    int ENABLE_LINE_INPUT = 2;
    int ENABLE_ECHO_INPUT = 4;
    int ENABLE_WINDOW_INPUT = 8;
}
