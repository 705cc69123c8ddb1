package de.lormevia.terminal.model.terminal.handler;

import de.lormevia.terminal.IngotTerminal;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

/**
 * What both handlers share: keys read from System.in as UTF-8, one char per read, and the restore of
 * the console mode once it is altered.
 */
abstract class ConsoleHandler {

    protected final IngotTerminal terminal;
    private final CharsetDecoder decoder;
    private final ByteBuffer bytes = ByteBuffer.allocate(4);
    /**
     * Chars decoded and not yet handed on: the second half of a surrogate pair, or the byte that
     * followed a malformed sequence.
     */
    private final CharBuffer chars = CharBuffer.allocate(4).flip();

    ConsoleHandler(IngotTerminal terminal) {
        this.terminal = terminal;
        this.decoder = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPLACE)
                .replaceWith(terminal.invalidKeyStr);
    }

    /**
     * With polling this waits until a byte is there, so the end of piped input is never handed on:
     * it goes on waiting instead.
     */
    protected int readStdin(boolean polling) throws IOException {
        while (!chars.hasRemaining()) {
            while (polling && System.in.available() == 0)
                pause();
            int b = System.in.read();
            if (b < 0)
                return b;
            bytes.put((byte) b).flip();
            chars.clear();
            decoder.decode(bytes, chars, false);
            chars.flip();
            bytes.compact();
        }
        return chars.get();
    }

    protected void pause() throws InterruptedIOException {
        try {
            Thread.sleep(10);
        } catch (InterruptedException ex) {
            // Kept set, so the terminal's loop ends.
            Thread.currentThread().interrupt();
            throw new InterruptedIOException();
        }
    }

    protected void consoleModeAltered() {
        terminal.consoleModeAltered = true;
        terminal.registerShutdownHook();
    }
}
