// Stands in for the IntelliJ Platform's Logger: categories over java.util.logging, so a level set on
// "#org.lorvenor.kmp.tools" governs every logger below it, as in the IDE's log.
package com.intellij.openapi.diagnostic;

import java.util.logging.ConsoleHandler;
import java.util.logging.Level;
import java.util.logging.SimpleFormatter;

public class Logger {
    static {
        // Every root handler is swapped for a single console handler that prints all levels. The
        // platform writes its log to idea.log instead.
        java.util.logging.Logger root = java.util.logging.Logger.getLogger("");
        for (var h : root.getHandlers()) root.removeHandler(h);
        ConsoleHandler handler = new ConsoleHandler();
        handler.setLevel(Level.ALL);
        System.setProperty("java.util.logging.SimpleFormatter.format", "[log] %4$s - %3$s - %5$s%6$s%n");
        handler.setFormatter(new SimpleFormatter());
        root.addHandler(handler);
    }

    private final java.util.logging.Logger jul;

    protected Logger(String category) { jul = java.util.logging.Logger.getLogger(category); }

    public static Logger getInstance(String category) { return new Logger(category); }

    public static Logger getInstance(Class<?> cl) { return new Logger("#" + cl.getName()); }

    public void setLevel(LogLevel level) { jul.setLevel(level.getLevel()); }

    public boolean isDebugEnabled() { return jul.isLoggable(Level.FINE); }

    public boolean isTraceEnabled() { return jul.isLoggable(Level.FINER); }

    public void trace(String message) { jul.log(Level.FINER, message); }

    public void debug(String message) { jul.log(Level.FINE, message); }

    public void debug(String message, Throwable t) { jul.log(Level.FINE, message, t); }

    public void debug(Throwable t) { jul.log(Level.FINE, String.valueOf(t), t); }

    public void info(String message) { jul.log(Level.INFO, message); }

    public void info(String message, Throwable t) { jul.log(Level.INFO, message, t); }

    public void warn(String message) { jul.log(Level.WARNING, message); }

    public void warn(String message, Throwable t) { jul.log(Level.WARNING, message, t); }

    public void warn(Throwable t) { jul.log(Level.WARNING, String.valueOf(t), t); }

    public void error(String message) { jul.log(Level.SEVERE, message); }

    public void error(String message, Throwable t) { jul.log(Level.SEVERE, message, t); }

    public void error(Throwable t) { jul.log(Level.SEVERE, String.valueOf(t), t); }

    public void error(String message, String... details) { jul.log(Level.SEVERE, message + " " + String.join(" ", details)); }
}
