/*
 * Runs a thread that reads raw key codes from the console, edits a line buffer, keeps command
 * history and passes each entered line to an IngotAbstractHandler. The constructor routes
 * System.err into a TerminalErrorStream and starts the thread, so the terminal is live as soon as
 * it is built. Each key comes through read from WindowsHandler or LinuxHandler, chosen by os.name,
 * and Enter ends in sendEnter or clearScreen. The public buffer is shared with
 * TerminalErrorStream, which redraws it after printing error output. Console mode is restored on
 * exit only if registerShutdownHook is called.
 */
package de.lormevia.terminal;

import de.lormevia.commons.util.StringUtil;
import de.lormevia.terminal.abstracts.IngotAbstractHandler;
import de.lormevia.terminal.model.TerminalErrorStream;
import de.lormevia.terminal.model.terminal.handler.LinuxHandler;
import de.lormevia.terminal.model.terminal.handler.WindowsHandler;

import java.awt.HeadlessException;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class IngotTerminal extends Thread {

    public boolean initDone;
    public boolean stdinIsConsole;
    public boolean consoleModeAltered;
    public final int invalidKey = 0xFFFE;
    public final String invalidKeyStr = String.valueOf((char)invalidKey);
    /**
     * Text of the line being typed; it is replaced with a new builder after Enter or a history
     * move, never cleared in place.
     */
    public StringBuilder buffer = new StringBuilder();

    private final boolean isWindows = System.getProperty("os.name").startsWith("Windows");
    private final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM.dd.yyyy - HH:mm:ss");
    /**
     * Non-empty entered lines and pasted clipboard lines, in arrival order.
     */
    private final List<String> history = new ArrayList<>();
    private final LinuxHandler linuxHandler;
    private final WindowsHandler windowsHandler;
    private int historyIndex = 0;
    /**
     * Volatile so setters called from other threads are seen by the input thread.
     */
    private volatile boolean timestampEnabled = false;
    private volatile boolean isClearEnabled = false;
    private volatile String prompt = ">";
    private volatile IngotAbstractHandler abstractHandler;
    /**
     * Pool used by write when useExecutor is true; output from separate calls may appear out of
     * call order.
     */
    private ExecutorService executorService = Executors.newFixedThreadPool(256);


    /**
     * start comes last, so run sees every field already set.
     */
    public IngotTerminal(IngotAbstractHandler abstractHandler) {
        this.linuxHandler = new LinuxHandler(this);
        this.windowsHandler = new WindowsHandler(this);
        this.abstractHandler = abstractHandler;

        setStreams();
        start();
    }

    /**
     * Escape-sequence state for the non-Windows branch.
     */
    int lastAction = 0;
    boolean isArrow = false;

    public void run() {
        while (!isInterrupted()) {
            try {
                int action = read(true);
                char character = (char)action;
                this.lastAction = action;
                if (isWindows) {
                    // Ctrl+C arrives as an ordinary key here, so the program exits itself;
                    // System.exit still runs registered shutdown hooks.
                    if (action == 3) { //CTRL + C
                        System.exit(-1);
                    } else if (action == 22) { //CTRL + V
                        // Pasted text is added to history line by line and echoed, but is neither
                        // put in buffer nor sent to the handler; without a text clipboard it is
                        // empty and adds nothing.
                        String clipboard = getClipBoard();
                        history.addAll(StringUtil.toLines(clipboard));
                        System.out.println(clipboard);
                    } else if (action == 13) { // ENTER
                        String line = buffer.toString();
                        if (!line.isEmpty())
                            history.add(line);
                        // Each "\b \b" steps back, blanks a cell and steps back again, so
                        // line.length() repeats erase the typed text but not the prompt.
                        buffer = new StringBuilder();
                        for (int i = 0; i < line.length(); i++)
                            System.out.print("\b \b");
                        // With clearing enabled, only a whole line of cls or clear in any case
                        // clears the screen instead of reaching the handler: "Clear" clears,
                        // "clear all" is sent.
                        if (!isClearEnabled)
                            sendEnter(line);
                        else if ((line.equalsIgnoreCase("cls") || line.equalsIgnoreCase("clear"))) {
                            clearScreen();
                        } else  sendEnter(line);
                    } else if (action == 8) { // BACKSPACE
                        if (buffer.length() > 0) {
                            buffer.deleteCharAt(buffer.length() - 1);
                            System.out.print("\b \b");
                        }
                    } else if (action == 57419 || action == 57421) { //DISABLED RIGHT AND LEFT
                        //NOT SUPPORTED

                    } else if (action == 57416) { //ARROW UP
                        setHistory(true);
                    } else if (action == 57424) { //ARROW DOWN
                        setHistory(false);
                    } else {
                        // The whole line is redrawn from column zero so the prompt stays in front
                        // of it.
                        buffer.append(character);
                        System.out.print("\r" + getPrompt() + buffer);
                    }
                } else {
                    // Matches ESC [ then a letter: ESC (27) sets isArrow and is dropped, '[' (91)
                    // keeps it, then 65 moves up, 66 down, and 67 or 68 are dropped. Any other
                    // byte clears isArrow and is handled as a normal key, so a '[' with no ESC
                    // before it is typed as usual.
                    if (lastAction == 27) {
                        isArrow = true;
                    } else if (isArrow && lastAction == 91) {
                        isArrow = true;
                        continue; // escape sequence continues
                    } else if ((isArrow && lastAction == 68) || (isArrow && lastAction == 67)) {
                        isArrow = false;
                        continue;
                    } else if (isArrow && lastAction == 65) {
                        isArrow = false;
                        setHistory(true);
                        continue;
                    } else if (isArrow && lastAction == 66) {
                        isArrow = false;
                        setHistory(false);
                        continue;
                    } else {
                        isArrow = false;
                        if (action == 3) { //CTRL + C
                            System.exit(-1);
                        } else if (action == 22) { //CTRL + V
                            String clipboard = getClipBoard();
                            history.addAll(StringUtil.toLines(clipboard));
                            System.out.println(clipboard);
                        } else if (action == 10) { // ENTER
                            String line = buffer.toString();
                            if (!line.isEmpty())
                                history.add(line);
                            buffer = new StringBuilder();
                            for (int i = 0; i < line.length(); i++)
                                System.out.print("\b \b");
                            if (!isClearEnabled)
                                sendEnter(line);
                            else if ((line.equalsIgnoreCase("cls") || line.equalsIgnoreCase("clear"))) {
                                clearScreen();
                            } else  sendEnter(line);
                        } else if (action == 127) { // BACKSPACE
                            if (buffer.length() > 0) {
                                buffer.deleteCharAt(buffer.length() - 1);
                                System.out.print("\b \b");
                            }
                        } else {
                            buffer.append(character);
                            System.out.print("\r" + getPrompt() + buffer);
                        }
                    }
                }
            } catch (IOException ioException) {
                // The trace goes to System.err, which is the buffering TerminalErrorStream, and
                // the loop keeps reading.
                ioException.printStackTrace();
            }
        }
    }

    /**
     * Splits on single spaces, so "say  hi" gives ["say", "", "hi"] and an empty line gives one
     * empty string; with no handler the line is only echoed.
     */
    private void sendEnter(String line) {
        if (abstractHandler != null) {
            abstractHandler.handle(line.split(" "));
        }
        // The line is echoed only if buffer is still empty after the handler returns; run reset it
        // just before this call.
        if (buffer.toString().isEmpty()) {
            if (isTimestampEnabled()) {
                System.out.println(simpleDateFormat.format(new Date()) + " > " + line);
            } else System.out.println(line);
        }
    }

    /**
     * Erases up to 500 cells, shows history[historyIndex], then moves the index one up or down.
     * With history ["a", "b"] and index 0: up shows "a" (index 1), up shows "b" (index 2), and a
     * third up fails on get(2), leaving an empty buffer and index 0; an empty history fails at
     * once the same way.
     */
    private void setHistory(boolean up) {
        try {
            for (int i = 0; i < 500; i++)
                System.out.print("\b \b");
            buffer = new StringBuilder();
            buffer.append(history.get(historyIndex));
            if (up) {
                historyIndex++;
            } else {
                historyIndex--;
            }
            System.out.print(buffer);
        } catch (Exception ignored) {
            historyIndex = 0;
        }
    }

    /**
     * inheritIO lets the command write to this console, and waitFor holds the input thread until
     * it ends.
     */
    public void clearScreen() {
        try {
            if (isWindows) {
                new ProcessBuilder("cmd", "/c", "cls").inheritIO().start().waitFor();
            } else {
                new ProcessBuilder("clear" ).inheritIO().start().waitFor();
            }
        } catch (IOException | InterruptedException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * With the pool the caller doesn't wait for the print.
     */
    public <T> void write(T t, boolean useExecutor) {
        if (useExecutor) {
            executorService.execute(() -> {
                System.out.println(getPrompt() + t);
            });
        } else System.out.println(getPrompt() + t);
    }


    private void setStreams() {
        System.setErr(
                new TerminalErrorStream(this, System.out)
        );
    }

    private int read(boolean polling) throws IOException {
        if (this.isWindows) {
            return windowsHandler.readWindows(polling);
        }
        return linuxHandler.readUnix(polling);
    }


    private void resetConsoleMode() throws IOException {
        if (isWindows) {
            windowsHandler.resetConsoleModeWindows();
        } else {
            linuxHandler.resetConsoleModeUnix();
        }
    }


    public void registerShutdownHook() { // restores the console mode when the JVM exits
        Runtime.getRuntime().addShutdownHook(new Thread(this::shutdownHook));
    }

    private void shutdownHook() {
        try {
            resetConsoleMode();
        } catch (Exception ignored) {
            // ignore. no proper way to handle
        }
    }


    public boolean isClearEnabled() {
        return isClearEnabled;
    }

    public void setClearEnabled(boolean clearEnabled) {
        isClearEnabled = clearEnabled;
    }

    public IngotAbstractHandler getAbstractHandler() {
        return abstractHandler;
    }

    public void setAbstractHandler(IngotAbstractHandler abstractHandler) {
        this.abstractHandler = abstractHandler;
    }

    public void setPrompt(String prompt) {
        this.prompt = prompt;
    }

    public String getPrompt() {
        return prompt;
    }

    public boolean isTimestampEnabled() {
        return timestampEnabled;
    }

    public void setTimestampEnabled(boolean timestampEnabled) {
        this.timestampEnabled = timestampEnabled;
    }

    /**
     * Returns an empty string when there is no display, no text on the clipboard or a read error.
     */
    public String getClipBoard() {
        try {
            return (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
        } catch (HeadlessException | UnsupportedFlavorException | IOException e) {
            return "";
        }
    }

}
