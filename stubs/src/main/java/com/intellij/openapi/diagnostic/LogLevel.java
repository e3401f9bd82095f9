// Stands in for the IntelliJ Platform's LogLevel.
package com.intellij.openapi.diagnostic;

import java.util.logging.Level;

public enum LogLevel {
    OFF(Level.OFF), ERROR(Level.SEVERE), WARNING(Level.WARNING), INFO(Level.INFO), DEBUG(Level.FINE), TRACE(Level.FINER), ALL(Level.ALL);

    private final Level level;

    LogLevel(Level level) { this.level = level; }

    public Level getLevel() { return level; }
}
