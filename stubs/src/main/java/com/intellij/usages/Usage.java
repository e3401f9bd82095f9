// Stands in for the IntelliJ Platform's Usage.
package com.intellij.usages;

public interface Usage {
    boolean isValid();
}
