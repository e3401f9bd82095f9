// Stands in for the IntelliJ Platform's AsyncFormattingRequest.
package com.intellij.formatting.service;

import com.intellij.formatting.FormattingContext;

public interface AsyncFormattingRequest {
    String getDocumentText();

    FormattingContext getContext();

    void onTextReady(String updatedText);

    void onError(String title, String message);
}
