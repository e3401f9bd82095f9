// Stands in for the IntelliJ Platform's GeneralCommandLine: starts a real process.
package com.intellij.execution.configurations;

import com.intellij.execution.ExecutionException;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GeneralCommandLine {
    private String exePath;
    private final List<String> parameters = new ArrayList<>();
    private final Map<String, String> environment = new LinkedHashMap<>();
    private File workDirectory;
    private ParentEnvironmentType parentEnvironmentType = ParentEnvironmentType.CONSOLE;

    public GeneralCommandLine(String... command) { this(List.of(command)); }

    public GeneralCommandLine(List<String> command) {
        if (!command.isEmpty()) { exePath = command.get(0); parameters.addAll(command.subList(1, command.size())); }
    }

    public String getExePath() { return exePath; }

    public GeneralCommandLine withExePath(String path) { exePath = path; return this; }

    public File getWorkDirectory() { return workDirectory; }

    public GeneralCommandLine withWorkDirectory(String path) { workDirectory = path == null ? null : new File(path); return this; }

    public GeneralCommandLine withWorkDirectory(File dir) { workDirectory = dir; return this; }

    public GeneralCommandLine withParameters(String... ps) { parameters.addAll(List.of(ps)); return this; }

    public GeneralCommandLine withParentEnvironmentType(ParentEnvironmentType type) { parentEnvironmentType = type; return this; }

    public GeneralCommandLine withEnvironment(String key, String value) { environment.put(key, value); return this; }

    public Map<String, String> getEnvironment() { return environment; }

    public List<String> getParametersList() { return parameters; }

    public String getCommandLineString() { return String.join(" ", toCommand()); }

    private List<String> toCommand() {
        List<String> c = new ArrayList<>();
        c.add(exePath);
        c.addAll(parameters);
        return c;
    }

    public Process createProcess() throws ExecutionException {
        ProcessBuilder b = new ProcessBuilder(toCommand()).directory(workDirectory);
        if (parentEnvironmentType == ParentEnvironmentType.NONE) b.environment().clear();
        b.environment().putAll(environment);
        try {
            return b.start();
        } catch (IOException e) {
            throw new ExecutionException("Cannot run program \"" + exePath + "\": " + e.getMessage(), e);
        }
    }

    @Override public String toString() { return getCommandLineString(); }

    public enum ParentEnvironmentType { NONE, SYSTEM, CONSOLE }
}
