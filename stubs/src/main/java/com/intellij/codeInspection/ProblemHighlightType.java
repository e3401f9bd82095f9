// Stands in for the IntelliJ Platform's ProblemHighlightType.
package com.intellij.codeInspection;

public enum ProblemHighlightType { GENERIC_ERROR_OR_WARNING, GENERIC_ERROR, WARNING, ERROR, WEAK_WARNING, INFORMATION, LIKE_UNUSED_SYMBOL }
