// Stands in for the IntelliJ Platform's EvaluationMode.
package com.intellij.xdebugger.evaluation;

public enum EvaluationMode { EXPRESSION, CODE_FRAGMENT }
