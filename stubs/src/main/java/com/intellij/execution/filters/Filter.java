// Stands in for the IntelliJ Platform's console Filter: finds links in console lines.
package com.intellij.execution.filters;

public interface Filter {
}
