// Stands in for the IntelliJ Platform's StringUtil.
package com.intellij.openapi.util.text;

public final class StringUtil {
    public static String convertLineSeparators(String text) { return text.replace("\r\n", "\n").replace('\r', '\n'); }
}
