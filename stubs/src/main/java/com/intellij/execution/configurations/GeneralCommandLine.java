// Stands in for the IntelliJ Platform's GeneralCommandLine: an executable, its parameters, working directory and
// extra environment, started as a real process on top of the IDE's environment.
package com.intellij.execution.configurations;

import java.io.File;
import java.io.IOException;
import java.util.*;

public class GeneralCommandLine {
    private String exePath;
    private final List<String> parameters = new ArrayList<>();
    private File workDirectory;
    private final Map<String, String> environment = new LinkedHashMap<>();

    private ParentEnvironmentType parentEnvironmentType = ParentEnvironmentType.CONSOLE;

    public GeneralCommandLine() { }

    public GeneralCommandLine(String... command) { this(Arrays.asList(command)); }

    public GeneralCommandLine(List<String> command) {
        if (!command.isEmpty()) {
            exePath = command.get(0);
            parameters.addAll(command.subList(1, command.size()));
        }
    }

    public String getExePath() { return exePath; }

    public void setExePath(String exePath) { this.exePath = exePath; }

    public void addParameters(List<String> params) { parameters.addAll(params); }

    public void addParameters(String... params) { parameters.addAll(Arrays.asList(params)); }

    public File getWorkDirectory() { return workDirectory; }

    public void setWorkDirectory(File dir) { workDirectory = dir; }

    public void setWorkDirectory(String dir) { workDirectory = dir == null ? null : new File(dir); }

    public GeneralCommandLine withWorkDirectory(File dir) { workDirectory = dir; return this; }

    public GeneralCommandLine withWorkDirectory(String dir) { setWorkDirectory(dir); return this; }

    /** The environment added to the IDE's own for this command. */
    public Map<String, String> getEnvironment() { return environment; }

    public GeneralCommandLine withEnvironment(String key, String value) { environment.put(key, value); return this; }

    public GeneralCommandLine withEnvironment(Map<String, String> env) { environment.putAll(env); return this; }

    private List<String> getCommandLineList(String exe) {
        List<String> all = new ArrayList<>();
        all.add(exe != null ? exe : exePath);
        all.addAll(parameters);
        return all;
    }

    /**
     * Joins the parts with single spaces and no quoting, unlike the platform, which quotes
     * parameters that contain spaces.
     */
    public String getCommandLineString() { return String.join(" ", getCommandLineList(null)); }

    public GeneralCommandLine withParentEnvironmentType(ParentEnvironmentType type) { parentEnvironmentType = type; return this; }

    public Process createProcess() throws com.intellij.execution.ExecutionException {
        if (exePath == null || exePath.isEmpty()) throw new com.intellij.execution.ExecutionException("Executable is not specified");
        ProcessBuilder builder = new ProcessBuilder(getCommandLineList(null));
        if (workDirectory != null) builder.directory(workDirectory);
        // SYSTEM and CONSOLE both keep this JVM's environment here, while the platform's CONSOLE
        // can use the login shell's environment instead.
        if (parentEnvironmentType == ParentEnvironmentType.NONE) builder.environment().clear();
        builder.environment().putAll(environment);
        try {
            return builder.start();
        } catch (IOException e) {
            throw new com.intellij.execution.ExecutionException("Cannot run program \"" + exePath + "\": " + e.getMessage(), e);
        }
    }

    /** Which of the IDE's environment the process inherits. */
    public enum ParentEnvironmentType { NONE, SYSTEM, CONSOLE }

    @Override public String toString() { return getCommandLineString(); }
}
