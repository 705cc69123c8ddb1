/*
 * JNA binding for getting a standard handle and reading or changing that console's mode.
 */
package de.lormevia.terminal.interfaces.natives.windows;

import com.sun.jna.Library;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

public interface Kernel32 extends Library {
    int GetConsoleMode(Pointer hConsoleHandle, IntByReference mode);
    int SetConsoleMode(Pointer hConsoleHandle, int mode);
    Pointer GetStdHandle(int nStdHandle);
}
