package org.lorvenor.kmp.tools.language.lsp.config;

import com.google.gson.GsonBuilder;

import org.eclipse.lsp4j.Position;

/**
 * Applies LSP-specific Gson type adapters for the same {@link com.google.gson.GsonBuilder}
 * that LSP4J uses for JSON-RPC.
 */
public final class LspProtocolGson {
  private LspProtocolGson() {}

  /**
   * Passed to Launcher.createIoLauncher in EtsLspProjectService, so it applies to all JSON-RPC
   * traffic.
   */
  public static void configure(GsonBuilder gsonBuilder) {
    gsonBuilder.registerTypeAdapter(Position.class, new LspPositionTypeAdapter());
  }
}
