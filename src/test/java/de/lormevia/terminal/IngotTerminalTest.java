/*
 * Each test gets a fresh terminal whose command handler records every split line in handled. The
 * test feeds keys by swapping System.in and waits with await until the captured screen shows the
 * expected text. tearDown interrupts and joins every terminal thread before the streams are put
 * back, so no terminal outlives its test.
 */
package de.lormevia.terminal;

import de.lormevia.commons.util.StringUtil;
import de.lormevia.terminal.abstracts.IngotAbstractHandler;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Drives the terminal as piped input does: keys go in through System.in and the screen is read from
 * System.out. The tests that use onTerminal start the program on a terminal of its own instead.
 */
public class IngotTerminalTest {

    private static final String UP = "\033[A", RIGHT = "\033[C";
    private final PrintStream out = System.out, err = System.err;
    private final ByteArrayOutputStream screen = new ByteArrayOutputStream();
    /**
     * Filled on the terminal's thread while await reads it on the test thread.
     */
    private final List<List<String>> handled = new CopyOnWriteArrayList<>();
    private IngotTerminal terminal;

    @Before
    public void setUp() {
        // Headless mode leaves paste without a clipboard, which the paste test expects.
        System.setProperty("java.awt.headless", "true");
        // Nothing to read until type() puts a new stream in place.
        System.setIn(new ByteArrayInputStream(new byte[0]));
        System.setOut(new PrintStream(screen, true, StandardCharsets.UTF_8));
        terminal = new IngotTerminal(new IngotAbstractHandler() {
            @Override
            public void handle(String[] commands) {
                handled.add(List.of(commands));
            }
        });
    }

    @After
    public void tearDown() throws InterruptedException {
        stopTerminals();
        System.setOut(out);
        System.setErr(err);
    }

    /**
     * An interrupted terminal prints the exception that ends it, so System.err goes nowhere first.
     */
    private static void stopTerminals() throws InterruptedException {
        System.setErr(new PrintStream(OutputStream.nullOutputStream()));
        // Each IngotTerminal thread found is interrupted and then waited for with no time limit.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof IngotTerminal) {
                thread.interrupt();
                thread.join();
            }
        }
    }

    private void type(String keys) {
        type(keys.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Each call replaces System.in, so bytes from an earlier call that were not read yet are no
     * longer reachable.
     */
    private void type(byte... keys) {
        System.setIn(new ByteArrayInputStream(keys));
    }

    private String screen() {
        return screen.toString(StandardCharsets.UTF_8);
    }

    /**
     * The screen without the "\b \b" pairs that erase a character.
     */
    private String text() {
        // For example "\r>ab\b \b\r>a" becomes "\r>ab\r>a".
        return screen().replace("\b \b", "");
    }

    private void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for up to 8 seconds; a timeout fails with the whole screen in the
        // message.
        long end = System.currentTimeMillis() + 8000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out, screen: " + screen(), System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    @Test
    public void startShowsThePromptAndEchoesLines() throws InterruptedException {
        // The terminal from setUp is stopped first, so only the one that Test.main starts reads
        // the keys.
        stopTerminals();
        de.lormevia.terminal.Test.main(new String[0]);
        type("hi\n");
        await(() -> screen().contains("\rASDDDD -> hi") && screen().contains("hi\n"));
    }

    /**
     * Runs command on a terminal of its own and stty -a after it. x is typed until the prompt shows
     * it, since keys typed before the mode changes are echoed; then keys, then Ctrl+C, which must
     * give the terminal back as it was.
     */
    private String onTerminal(String command, String keys) throws Exception {
        File shown = File.createTempFile("terminal", ".txt");
        shown.deleteOnExit();
        // script runs the command and then stty -a on a pseudo-terminal, and its output is written
        // into the file; its own typescript goes to /dev/null.
        Process process = new ProcessBuilder("script", "-qfec", command + "; stty -a", "/dev/null")
                .redirectOutput(shown).start();
        OutputStream typed = process.getOutputStream();
        long end = System.currentTimeMillis() + 20000;
        // Typing stops once the prompt shows an x, or after 20 seconds; the run then goes on
        // either way.
        while (!Files.readString(shown.toPath()).contains("ASDDDD -> x") && System.currentTimeMillis() < end) {
            typed.write("xx".getBytes());
            typed.flush();
            Thread.sleep(300);
        }
        typed.write(keys.getBytes(StandardCharsets.UTF_8));
        typed.flush();
        Thread.sleep(500);
        // Byte 3 is Ctrl+C.
        typed.write(3);
        typed.flush();
        assertTrue(process.waitFor(20, TimeUnit.SECONDS));
        String screen = Files.readString(shown.toPath());
        // The leading space tells the restored flags from cleared ones, which stty prints as
        // -icanon and -echo.
        assertTrue(screen, screen.contains(" icanon") && screen.contains(" echo "));
        return screen;
    }

    @Test
    public void onATerminalKeysAreNotEchoedAndCtrlCRestoresTheMode() throws Exception {
        String start = System.getProperty("java.home") + "/bin/java -cp " + System.getProperty("java.class.path")
                + " de.lormevia.terminal.Test";
        String screen = onTerminal(start, "y");
        // The backreference needs the later line to hold the very same run of x as the first one
        // shown, followed by y.
        assertTrue(screen, screen.matches("(?s).*\\rASDDDD -> (x+)\\rASDDDD -> \\1y.*"));
    }

    @Test
    public void windowsConsoleRunsOnTheStandIn() throws Exception {
        // Enter, arrow up, Backspace, y: the line comes back without its last x.
        String screen = onTerminal("bash stubs/windows-console.sh", "\r" + UP + "\177y");
        // The group takes every x but the first, so the later line must have one x fewer, followed
        // by y.
        assertTrue(screen, screen.matches("(?s).*\\rASDDDD -> x(x+)\b \b.*\\rASDDDD -> \\1y.*"));
    }

    @Test
    public void typingRedrawsTheLineDecodesUtf8AndBackspaceRemoves() throws InterruptedException {
        // 127 is Backspace and 0xC3 0xA9 is é in UTF-8. 0xFF cannot start a UTF-8 sequence, so the
        // decoder gives invalidKeyStr for it.
        byte[] keys = {'a', 'b', 127, (byte) 0xC3, (byte) 0xA9, (byte) 0xFF, 'c'};
        type(keys);
        await(() -> screen().contains("\r>aé" + terminal.invalidKeyStr + "c"));
        // Backspace shows as an erase of b followed by a redraw of the whole line.
        assertTrue(screen().contains("\r>ab\b \b\r>aé"));
    }

    @Test
    public void enterHandsTheLineSplitOnSingleSpacesAndEchoesIt() throws InterruptedException {
        type("ls  -la>out\n");
        await(() -> handled.size() == 1);
        // The double space gives an empty element, and > stays part of its word.
        assertEquals(List.of("ls", "", "-la>out"), handled.get(0));
        await(() -> screen().endsWith("ls  -la>out\n"));
    }

    @Test
    public void timestampGoesBeforeTheEcho() throws InterruptedException {
        terminal.setTimestampEnabled(true);
        type("hi\n");
        await(() -> screen().matches("(?s).*\\d\\d\\.\\d\\d\\.\\d{4} - \\d\\d:\\d\\d:\\d\\d > hi\n"));
    }

    @Test
    public void arrowUpBringsBackEarlierLinesAndLettersAfterItAreTyped() throws InterruptedException {
        // A, B, C and [ also follow ESC in the arrow sequences, yet typed on their own they must
        // land in the line.
        type("one\n\ntw" + RIGHT + "o\n" + UP + UP + "ABC[");
        await(() -> screen().contains("\r>twoABC["));
    }

    @Test
    public void historyPastItsEndLeavesAnEmptyLine() throws InterruptedException {
        type("one\n" + UP + UP + "x");
        // Because text() drops the erase pairs, the line must end up holding only x.
        await(() -> text().endsWith("\r>x"));
    }

    @Test
    public void clearEnabledClearsInsteadOfHandling() throws InterruptedException {
        terminal.setClearEnabled(true);
        type("clear\nCLS\nls\n");
        await(() -> handled.size() == 1);
        assertEquals(List.of("ls"), handled.get(0));
        assertFalse(screen().contains("clear\n"));
    }

    @Test
    public void pasteWithoutClipboardPrintsAnEmptyLineAndAddsNoHistory() throws InterruptedException {
        // \026 is Ctrl+V. With no clipboard it prints an empty line, and arrow up still brings
        // back "one".
        type("one\n\026" + UP + "x");
        await(() -> text().endsWith("one\n\none\r>onex"));
    }

    @Test
    public void writePrintsPromptAndValueAtOnceOrOnTheExecutor() throws InterruptedException {
        terminal.setPrompt("$ ");
        terminal.write(42, false);
        // Checked without await, because with false the value is printed before write returns.
        assertEquals("$ 42\n", screen());
        terminal.write("later", true);
        await(() -> screen().equals("$ 42\n$ later\n"));
    }

    @Test
    public void errorsAreShownOnTheScreenFollowedByTheTypedLine() throws InterruptedException {
        type("ab");
        await(() -> screen().endsWith("\r>ab"));
        // Text written to System.err shows after the prompt, and the typed "ab" is printed again
        // after it.
        System.err.print("boom");
        await(() -> screen().endsWith("\r>boom\nab"));
    }

    @Test
    public void pipedInputIsReadUntilItEndsAndNothingAfter() throws InterruptedException {
        type("x\n");
        await(() -> handled.size() == 1);
        // Gives the terminal time to read on, to show that nothing more is handled and no key is
        // left in the buffer.
        Thread.sleep(200);
        assertFalse(terminal.stdinIsConsole);
        assertEquals(1, handled.size());
        assertEquals(0, terminal.buffer.length());
    }

    @Test
    public void toLinesSplitsOnEveryLineEnd() {
        // \n, \r\n and \r each end a line, and a final line end adds no empty line; an empty
        // string gives no lines.
        assertEquals(List.of("a", "", "b", "c"), StringUtil.toLines("a\n\r\nb\rc\n"));
        assertEquals(List.of(), StringUtil.toLines(""));
    }
}
