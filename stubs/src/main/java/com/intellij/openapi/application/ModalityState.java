// Stands in for the IntelliJ Platform's ModalityState; the stand-in runs every dispatch in one queue.
package com.intellij.openapi.application;

public final class ModalityState {
    private static final ModalityState ANY = new ModalityState();
    public static final ModalityState NON_MODAL = ANY;

    public static ModalityState defaultModalityState() { return ANY; }

    public static ModalityState nonModal() { return ANY; }

    public static ModalityState any() { return ANY; }

    public static ModalityState current() { return ANY; }

    public static ModalityState stateForComponent(java.awt.Component component) { return ANY; }
}
