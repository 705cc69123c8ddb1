/*
 * JNA binding to C runtime console reads such as _kbhit and _getwch.
 */
package de.lormevia.terminal.interfaces.natives.windows;

import com.sun.jna.Library;

public interface Msvcrt extends Library {
    int _kbhit();
    int _getwch();
    int getwchar();
    char getchar();
}
