/*
 * Holds everything written to it instead of passing it on, and a daemon timer prints the collected
 * text once per second after a "\r>" prefix, followed by a newline and the terminal's current
 * buffer so the typed line reappears. write and the timer lock the same object, so no bytes are
 * added while a batch is printed and replaced.
 */
package de.lormevia.terminal.model;

import de.lormevia.terminal.IngotTerminal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Timer;
import java.util.TimerTask;

public class TerminalErrorStream extends PrintStream {

    private IngotTerminal terminal;
    private ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
    /**
     * Set once and never updated, so after the first 3000 ms every tick prints whatever is
     * buffered.
     */
    private final long lastWord = System.currentTimeMillis();

    public TerminalErrorStream(IngotTerminal terminal, OutputStream out) {
        super(out);
        this.terminal = terminal;
        // The timer runs on a daemon thread, so it doesn't keep the JVM alive. Ticks start at once
        // and repeat every 1000 ms.
        new Timer(true).scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                long duration = System.currentTimeMillis() - lastWord;
                synchronized (TerminalErrorStream.this) {
                    if (duration > 3000) {
                        // Decoded with the platform default charset.
                        String line = byteArrayOutputStream.toString();
                        if (!line.isEmpty()) {
                            System.out.print("\r>" + line);
                            System.out.print("\n" + terminal.buffer);
                            try {
                                byteArrayOutputStream.flush();
                                byteArrayOutputStream.close();
                                // A fresh stream makes the next batch start empty.
                                byteArrayOutputStream = new ByteArrayOutputStream();
                            } catch (IOException ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                }
            }
        }, 0, 1000);
    }


    @Override
    public synchronized void write(byte[] buf, int off, int len) {
        byteArrayOutputStream.write(buf, off, len);
    }
}
