// Stands in for the IntelliJ Platform's ConsoleViewContentType: the kinds of console text.
package com.intellij.execution.ui;

public class ConsoleViewContentType {
    public static final ConsoleViewContentType NORMAL_OUTPUT = new ConsoleViewContentType("NORMAL_OUTPUT");
    public static final ConsoleViewContentType ERROR_OUTPUT = new ConsoleViewContentType("ERROR_OUTPUT");
    public static final ConsoleViewContentType SYSTEM_OUTPUT = new ConsoleViewContentType("SYSTEM_OUTPUT");
    public static final ConsoleViewContentType USER_INPUT = new ConsoleViewContentType("USER_INPUT");

    /**
     * Only a name; the platform's type also carries the text attributes the console draws it with.
     */
    private final String name;

    public ConsoleViewContentType(String name) { this.name = name; }

    @Override public String toString() { return name; }
}
