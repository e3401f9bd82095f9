/*
 * Keeps LspData entries keyed by LSP request id in one shared ItemCache; set wraps the id, method
 * and content, and get runs the cache's expiry check before calling pop for that id.
 */
package org.lorvenor.kmp.tools.language.lsp.interrupt.cache;

import org.lorvenor.kmp.tools.language.cross.cache.ItemCache;
import org.lorvenor.kmp.tools.language.lsp.interrupt.dto.LspData;

public class LspContentCache {
    public static final ItemCache<LspData> LSP_MAP = new ItemCache<>(20_000L, 5_000L);

    public static void set(String id, String method, String lspContent) {
        LspData lspData = new LspData(id, method, lspContent);
        LSP_MAP.set(id, lspData);
    }

    public static LspData get(String id) {
        LSP_MAP.checkExpire();
        return LSP_MAP.pop(id);
    }
}
