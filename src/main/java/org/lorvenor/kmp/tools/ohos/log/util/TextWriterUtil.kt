/*
 * Appends styled text to the end of a JTextPane and keeps the view scrolled to the newest text.
 */
package org.lorvenor.kmp.tools.ohos.log.util

import javax.swing.JTextPane
import javax.swing.text.BadLocationException
import javax.swing.text.Style

object TextWriterUtil {


    fun append(textArea: JTextPane, style: Style?, text: String) {
        try {
            textArea.document.insertString(textArea.document.length, text, style)
            //滚动到最底部
            textArea.caretPosition = textArea.document.length

        } catch (e: BadLocationException) {
            // When the insert fails, no text is added and the caret stays where it was.
            e.printStackTrace()
        }
    }

}
