// Stands in for the IntelliJ Platform's XDebuggerEditorsProvider: documents for expressions typed in the debugger.
package com.intellij.xdebugger.evaluation;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.xdebugger.XSourcePosition;

public abstract class XDebuggerEditorsProvider {
    public abstract FileType getFileType();

    public Document createDocument(Project project, String text, XSourcePosition sourcePosition, EvaluationMode mode) { return null; }
}
