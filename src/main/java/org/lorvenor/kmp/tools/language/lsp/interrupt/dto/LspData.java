/*
 * Immutable record of one cached LSP override: request id, method, data (null for
 * onTypeFormatting) and its creation time in epoch milliseconds.
 */
package org.lorvenor.kmp.tools.language.lsp.interrupt.dto;

import java.util.Date;

public class LspData {
    public final String id;
    public final String method;
    public final String data;
    public final long time;

    public LspData(String id, String method, String data) {
        this.id = id;
        this.method = method;
        this.data = data;
        this.time = new Date().getTime();
    }
}
