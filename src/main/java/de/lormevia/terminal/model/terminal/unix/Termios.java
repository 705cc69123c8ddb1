package de.lormevia.terminal.model.terminal.unix;

import com.sun.jna.Structure;

/**
 * Linux's struct termios, as tcgetattr fills it and tcsetattr takes it.
 */
@Structure.FieldOrder({"c_iflag", "c_oflag", "c_cflag", "c_lflag", "c_line", "c_cc", "c_ispeed", "c_ospeed"})
public class Termios extends Structure {
    public int c_iflag;
    public int c_oflag;
    public int c_cflag;
    public int c_lflag;
    public byte c_line;
    public byte[] c_cc = new byte[32];
    public int c_ispeed;
    public int c_ospeed;
}
