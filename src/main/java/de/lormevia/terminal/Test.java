/*
 * Starts a terminal with no handler and a custom prompt; its non-daemon thread keeps running after
 * main returns.
 */
package de.lormevia.terminal;

public class Test {
    public static void main(String[] args) {
        IngotTerminal ingotTerminal = new IngotTerminal(null);
        ingotTerminal.setPrompt("ASDDDD -> ");
    }
}
