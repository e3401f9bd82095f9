// Stands in for the IntelliJ Platform's XValuePlace.
package com.intellij.xdebugger.frame;

public enum XValuePlace { TREE, TOOLTIP }
