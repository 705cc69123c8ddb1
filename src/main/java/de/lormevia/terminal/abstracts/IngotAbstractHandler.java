/*
 * Receives each line entered in IngotTerminal, already split on single spaces.
 */
package de.lormevia.terminal.abstracts;

public abstract class IngotAbstractHandler {

    public abstract void handle(String commands[]);

}
