/*
 * Draws LSP diagnostics as underline and wave highlighters on every editor that currently shows a
 * file's document. Highlighters are tracked per project base path plus file path. apply is the
 * core step: it disposes the previous highlighters for that key, paints new ones and records them.
 * When no editor shows the document yet, apply starts a one-shot series of timed retries, which
 * re-read the cached diagnostics from EtsLspDiagnosticService. The public schedule methods repeat
 * that cached repaint at fixed delays. Each repaint is posted to the EDT through invokeLater, and
 * positive delays first wait on the app scheduled executor.
 */
package org.lorvenor.kmp.tools.language.lsp.diagnostics;

import com.intellij.codeInsight.daemon.impl.HighlightInfoType;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.editor.colors.CodeInsightColors;
import com.intellij.openapi.editor.colors.EditorColorsManager;
import com.intellij.openapi.editor.markup.EffectType;
import com.intellij.openapi.editor.markup.HighlighterTargetArea;
import com.intellij.openapi.editor.markup.MarkupModel;
import com.intellij.openapi.editor.markup.RangeHighlighter;
import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.JBColor;
import com.intellij.util.concurrency.AppExecutorUtil;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.lorvenor.kmp.tools.language.util.LspDocumentOffsets;
import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.DiagnosticSeverity;
import org.eclipse.lsp4j.DiagnosticTag;
import org.eclipse.lsp4j.jsonrpc.messages.Either;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 将 LSP {@link Diagnostic} 以下划线/波浪线 {@link RangeHighlighter} 叠加到同一文件多开编辑器上。
 */
public final class EtsLspEditorHighlighter {

    /**
     * Holds the highlighters created by the last successful paint, across all editors of the file.
     * clearKey removes and disposes them, so every repaint must clear first or the old marks stay
     * on screen.
     */
    private static final ConcurrentHashMap<String, List<RangeHighlighter>> KEY_TO_HIGHLIGHTERS =
            new ConcurrentHashMap<>();

    /**
     * 标识符前缀为 {@code struct / class / interface / enum / namespace} 时视为类型名声明；其上的「未使用」诊断不铺线。
     */
    private static final java.util.regex.Pattern PREFIX_BEFORE_DECLARED_TYPE_NAME =
            java.util.regex.Pattern.compile(".*\\b(struct|class|interface|enum|namespace)\\s*$", java.util.regex.Pattern.DOTALL);

    /**
     * LSP 诊断标记所用的编辑器高亮层。
     */
    private static final int LSP_DIAG_LAYER = 5100;

    /**
     * 已排上「等待编辑器挂上文档后重铺」重试的 key，避免重复排程。
     */
    private static final ConcurrentHashMap<String, Boolean> EDITOR_ATTACH_RETRY_ARMED =
            new ConcurrentHashMap<>();

    /**
     * Tab 切回时从缓存重铺的延迟（毫秒）。
     */
    private static final long[] TAB_RESELECT_REAPPLY_DELAYS_MS = {0L, 40, 150, 400, 1000, 2200};

    /**
     * 文档尚无编辑器时，从缓存重试铺线的延迟（毫秒）。
     */
    private static final long[] EDITOR_ATTACH_RETRY_DELAYS_MS = {80, 200, 500, 1200, 2500, 4000};

    private EtsLspEditorHighlighter() {
    }

    /**
     * The key joins the base path (empty when null) and the file path with a pipe, e.g.
     * "/work/app|/work/app/src/a.ets".
     */
    private static @NotNull String key(@NotNull Project project, @NotNull VirtualFile vf) {
        String base = project.getBasePath() != null ? project.getBasePath() : "";
        return base + "|" + vf.getPath();
    }

    /**
     * 在当前线程同步铺一层，再 {@code invokeLater} 补刷一轮。
     */
    public static void applyDeferred(
            @NotNull Project project,
            @NotNull VirtualFile vf,
            @NotNull List<Diagnostic> diagnostics) {
        // The first pass runs on the caller's thread. The second runs on the EDT in non-modal
        // state and reuses the same captured list rather than reading the cache again.
        apply(project, vf, diagnostics);
        ApplicationManager.getApplication().invokeLater(() -> {
            if (!project.isDisposed()) {
                apply(project, vf, diagnostics);
            }
        }, ModalityState.NON_MODAL);
    }

    /**
     * 从 {@link EtsLspDiagnosticService} 读取该文件缓存的诊断并铺线（切换到已开标签等，无新 publish 时用）。
     */
    public static void applyFromCachedDiagnostics(@NotNull Project project, @NotNull VirtualFile vf) {
        if (project.isDisposed() || !vf.isValid()) {
            return;
        }
        List<Diagnostic> d = EtsLspDiagnosticService.getInstance(project).getDiagnosticsForVirtualFile(vf);
        // An empty cache still goes through apply, which removes any marks left for the file and
        // disarms the editor-attach retry.
        if (d.isEmpty()) {
            apply(project, vf, Collections.emptyList());
            return;
        }
        apply(project, vf, d);
    }

    /**
     * 按固定的毫秒间隔多次 {@link #applyFromCachedDiagnostics}。
     */
    public static void scheduleStaggeredReapplyFromCache(@NotNull Project project, @NotNull VirtualFile vf) {
        scheduleReapplyFromCacheWithDelays(project, vf,
                new long[]{0, 80, 280, 600, 1200, 2200, 3500});
    }

    /**
     * 按给定延迟多次 {@link #applyFromCachedDiagnostics}；延迟不大于 0 时立即排入 {@code invokeLater}。
     */
    public static void scheduleReapplyFromCacheWithDelays(
            @NotNull Project project,
            @NotNull VirtualFile vf,
            @NotNull long[] delaysMs) {
        if (project.isDisposed() || !vf.isValid()) {
            return;
        }
        // Each delay is scheduled on its own. A delay of 0 or less posts to the EDT straight from
        // the caller's thread, while a positive one waits on a pool thread first. Disposal is
        // checked only here and again inside applyFromCachedDiagnostics.
        for (long d : delaysMs) {
            Runnable run = () -> ApplicationManager.getApplication().invokeLater(
                    () -> applyFromCachedDiagnostics(project, vf),
                    ModalityState.NON_MODAL);
            if (d <= 0) {
                run.run();
            } else {
                AppExecutorUtil.getAppScheduledExecutorService().schedule(run, d, TimeUnit.MILLISECONDS);
            }
        }
    }

    /**
     * 诊断发布后，按多个延迟再从缓存铺线。
     */
    public static void scheduleFollowUpPaintFromCacheAfterPublish(@NotNull Project project, @NotNull VirtualFile vf) {
        if (project.isDisposed() || !vf.isValid()) {
            return;
        }
        // These five delays always go through the scheduler, even the smallest, so none of them
        // paints synchronously.
        final long[] delaysMs = {60, 280, 700, 1600, 3200};
        for (long d : delaysMs) {
            final long fd = d;
            AppExecutorUtil.getAppScheduledExecutorService().schedule(() -> {
                ApplicationManager.getApplication().invokeLater(
                        () -> applyFromCachedDiagnostics(project, vf),
                        ModalityState.NON_MODAL);
            }, fd, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * 重新选中已开文件的 Tab 时，清掉挂编辑器重试标记并按多梯延迟从缓存重铺。
     */
    public static void scheduleRepaintFromCacheForTabReselect(
            @NotNull Project project,
            @NotNull VirtualFile vf) {
        if (project.isDisposed() || !vf.isValid()) {
            return;
        }
        // Disarming lets a later apply that finds no editor start a fresh retry series. Otherwise
        // it would be blocked by an older series still inside its 4500 ms window.
        EDITOR_ATTACH_RETRY_ARMED.remove(key(project, vf));
        scheduleReapplyFromCacheWithDelays(project, vf, TAB_RESELECT_REAPPLY_DELAYS_MS);
    }

    /**
     * 切换 Tab 后先立刻铺一次，再按短间隔多梯及发布后的延迟从缓存重铺。
     */
    public static void scheduleRepaintAfterTabSwitch(@NotNull Project project, @NotNull VirtualFile vf) {
        if (project.isDisposed() || !vf.isValid()) {
            return;
        }
        EDITOR_ATTACH_RETRY_ARMED.remove(key(project, vf));
        // One immediate paint, eight laddered ones and five post-publish ones: 14 attempts in
        // total for a single tab switch.
        applyFromCachedDiagnostics(project, vf);
        scheduleReapplyFromCacheWithDelays(
                project, vf, new long[]{0, 15, 45, 120, 300, 700, 1_500, 3_000});
        scheduleFollowUpPaintFromCacheAfterPublish(project, vf);
    }

    public static void apply(
            @NotNull Project project,
            @NotNull VirtualFile vf,
            @NotNull List<Diagnostic> diagnostics) {
        if (project.isDisposed()) {
            return;
        }
        final String k = key(project, vf);
        Document doc = FileDocumentManager.getInstance().getDocument(vf);
        // Without a loaded document nothing is painted and no retry is scheduled.
        if (doc == null) {
            return;
        }
        // Clearing happens before the editor lookup, so an empty result removes the old marks even
        // when no editor is open.
        if (diagnostics.isEmpty()) {
            clearKey(k);
            EDITOR_ATTACH_RETRY_ARMED.remove(k);
            return;
        }
        Editor[] editors = EditorFactory.getInstance().getEditors(doc, project);
        // Existing highlighters for the key are left in place while waiting for an editor to
        // appear.
        if (editors.length == 0) {
            scheduleEditorAttachRetriesFromCacheOnce(project, vf, k);
            return;
        }
        // Editors exist now, so any pending attach series no longer needs to be armed; its
        // already-queued attempts still run.
        EDITOR_ATTACH_RETRY_ARMED.remove(k);
        clearKey(k);
        List<RangeHighlighter> created = paintDiagnosticsOnOpenEditors(project, vf, doc, diagnostics);
        // The list is stored even when every diagnostic was filtered out, so the next clearKey
        // finds nothing stale.
        KEY_TO_HIGHLIGHTERS.put(k, created);
    }

    private static @NotNull List<RangeHighlighter> paintDiagnosticsOnOpenEditors(
            @NotNull Project project,
            @NotNull VirtualFile vf,
            @NotNull Document doc,
            @NotNull List<Diagnostic> diagnostics) {
        List<RangeHighlighter> created = new ArrayList<>();
        // Creates one highlighter per kept diagnostic per editor: two editors and three
        // diagnostics yield six entries. A null message is treated as empty so that the filters
        // and the tooltip check do not fail.
        for (Editor editor : EditorFactory.getInstance().getEditors(doc, project)) {
            MarkupModel mm = editor.getMarkupModel();
            for (Diagnostic d : diagnostics) {
                if (d == null || d.getRange() == null) {
                    continue;
                }
                String msg = d.getMessage();
                if (msg == null) {
                    msg = "";
                }
                // 跳过「是否要…」类提示和相对导入的误报
                if (ArkTsDidYouMeanParser.parse(msg) != null
                        || EtsLspRelativeImportFalsePositiveFilter.shouldSuppressDiagnostic(vf, doc, d)) {
                    continue;
                }
                // Turns the LSP line and character range into document offsets through
                // LspDocumentOffsets. The same range is used for the type-name test and for the
                // highlighter.
                TextRange tr = LspDocumentOffsets.clampedTextRangeFromLspRange(doc, d.getRange());
                if (looksLikeUnusedVariableDiagnostic(d)
                        && isUnusedDiagnosticOnDeclaredTypeName(doc, tr)) {
                    continue;
                }
                // Unused diagnostics keep the scheme's gray foreground and also get the severity
                // wave. All others get only the wave.
                TextAttributes ta = looksLikeUnusedVariableDiagnostic(d)
                        ? attributesForUnusedWithWave(d.getSeverity())
                        : attributesFor(d.getSeverity());
                // EXACT_RANGE marks just the diagnosed characters rather than whole lines, on the
                // fixed LSP layer.
                RangeHighlighter rh = mm.addRangeHighlighter(
                        tr.getStartOffset(),
                        tr.getEndOffset(),
                        LSP_DIAG_LAYER,
                        ta,
                        HighlighterTargetArea.EXACT_RANGE);
                // Only non-empty messages become error-stripe tooltips.
                if (!msg.isEmpty()) {
                    rh.setErrorStripeTooltip(msg);
                }
                created.add(rh);
            }
            // 显式重绘编辑器内容区
            editor.getContentComponent().repaint();
        }
        return created;
    }

    /**
     * 文档尚无编辑器时，按固定延迟从缓存重试铺线；同一 key 只排一次，稍后自动解除标记。
     */
    private static void scheduleEditorAttachRetriesFromCacheOnce(
            @NotNull Project project,
            @NotNull VirtualFile vf,
            @NotNull String k) {
        // putIfAbsent makes arming atomic, so concurrent callers for the same key schedule only
        // one series. Each retry ends in apply, which, if there is still no editor, comes back
        // here and returns early.
        if (EDITOR_ATTACH_RETRY_ARMED.putIfAbsent(k, Boolean.TRUE) != null) {
            return;
        }
        // Retries run at 80, 200, 500, 1200, 2500 and 4000 ms. If the project or file is gone by
        // then, the attempt disarms the key and paints nothing.
        for (long d : EDITOR_ATTACH_RETRY_DELAYS_MS) {
            AppExecutorUtil.getAppScheduledExecutorService().schedule(() -> {
                ApplicationManager.getApplication().invokeLater(() -> {
                    if (project.isDisposed() || !vf.isValid()) {
                        EDITOR_ATTACH_RETRY_ARMED.remove(k);
                        return;
                    }
                    applyFromCachedDiagnostics(project, vf);
                }, ModalityState.NON_MODAL);
            }, d, TimeUnit.MILLISECONDS);
        }
        // Disarming at 4500 ms, after the last retry at 4000 ms, keeps duplicate series blocked
        // for the whole run and then allows a new one.
        AppExecutorUtil.getAppScheduledExecutorService().schedule(() -> {
            EDITOR_ATTACH_RETRY_ARMED.remove(k);
        }, 4500, TimeUnit.MILLISECONDS);
    }

    /** 标识符在同一行中位于 {@code interface|struct …} 等关键字之后时，视为类型名声明。 */
    private static boolean isUnusedDiagnosticOnDeclaredTypeName(
            @NotNull com.intellij.openapi.editor.Document doc,
            @NotNull TextRange idRange) {
        // An identifier at offset 0 or at the start of its line has no prefix, so it is never
        // treated as a type name.
        int idStart = idRange.getStartOffset();
        if (idStart <= 0) {
            return false;
        }
        int line = doc.getLineNumber(idStart);
        final int lineStart = doc.getLineStartOffset(line);
        if (idStart <= lineStart) {
            return false;
        }
        // Only text on the same line is examined. For "export class Foo {" with the range on Foo,
        // the prefix "export class " matches. For "let Foo", the prefix "let " does not.
        String prefix = doc.getText(new TextRange(lineStart, idStart));
        return PREFIX_BEFORE_DECLARED_TYPE_NAME.matcher(prefix).matches();
    }

    /**
     * 判定「已声明未使用」类诊断：依据 {@code Unnecessary} 标签、诊断码 6133/6192 或消息文案。
     */
    private static boolean looksLikeUnusedVariableDiagnostic(@NotNull Diagnostic d) {
        // The checks run from cheapest to loosest: an Unnecessary tag first, then code 6133 or
        // 6192 as either a string or an integer, then message wording.
        if (d.getTags() != null) {
            for (DiagnosticTag t : d.getTags()) {
                if (t == DiagnosticTag.Unnecessary) {
                    return true;
                }
            }
        }
        if (d.getCode() != null) {
            Either<String, Integer> code = d.getCode();
            if (code.isLeft()) {
                String s = code.getLeft();
                if ("6133".equals(s) || "6192".equals(s)) {
                    return true;
                }
            } else if (code.isRight()) {
                Integer n = code.getRight();
                if (n != null && (n == 6133 || n == 6192)) {
                    return true;
                }
            }
        }
        final String msg = d.getMessage();
        if (msg == null || msg.isEmpty()) {
            return false;
        }
        // Lowercasing with Locale.ROOT makes the English phrases match regardless of letter case;
        // the Chinese phrases are unaffected.
        String m = msg.toLowerCase(Locale.ROOT);
        if (m.contains("is declared but its value is never read")) {
            return true;
        }
        if (m.contains("is declared but never read")) {
            return true;
        }
        if (m.contains("已声明") && (m.contains("从未读取") || m.contains("未使用"))) {
            return true;
        }
        return false;
    }

    /**
     * 未使用元素的灰色前景，加上按严重级别的波浪线效果。
     */
    private static @NotNull TextAttributes attributesForUnusedWithWave(@Nullable DiagnosticSeverity severity) {
        // The foreground comes from the scheme's unused-element style and the effect type and
        // color from the severity wave. The clone keeps the gray base unchanged.
        TextAttributes gray = grayUnusedForeground();
        TextAttributes wave = attributesFor(severity);
        TextAttributes m = gray.clone();
        m.setEffectType(wave.getEffectType());
        m.setEffectColor(wave.getEffectColor());
        return m;
    }

    /** 尽量取当前编辑器方案里未用元素的前景（深色/浅色各自），再扁平化。 */
    private static @NotNull TextAttributes grayUnusedForeground() {
        // When the global scheme gives the unused style a foreground, a clone is kept with effect
        // and background removed, so only the color carries over. Otherwise a light and dark gray
        // pair is used.
        TextAttributes base = EditorColorsManager.getInstance().getGlobalScheme()
                .getAttributes(CodeInsightColors.NOT_USED_ELEMENT_ATTRIBUTES);
        if (base != null && base.getForegroundColor() != null) {
            TextAttributes t = base.clone();
            t.setEffectType(null);
            t.setEffectColor(null);
            t.setBackgroundColor(null);
            return t;
        }
        return new TextAttributes(
                new JBColor(new Color(0x8c, 0x8c, 0x8c), new Color(0x78, 0x78, 0x78)),
                null, null, null, 0);
    }

    private static void clearKey(@NotNull String k) {
        // The entry is removed before disposing, so a concurrent apply cannot dispose the same
        // list twice. Highlighters that are already invalid are skipped.
        List<RangeHighlighter> old = KEY_TO_HIGHLIGHTERS.remove(k);
        if (old == null || old.isEmpty()) {
            return;
        }
        for (RangeHighlighter rh : old) {
            if (rh.isValid()) {
                rh.dispose();
            }
        }
    }

    /**
     * 按严重级别取 WARNING/ERROR/INFO 在配色方案中的效果色，生成 {@link EffectType#WAVE_UNDERSCORE} 属性；方案中无效果色时用后备色。
     */
    private static @NotNull TextAttributes attributesFor(@Nullable DiagnosticSeverity s) {
        // A missing severity counts as Error. Warning maps to WARNING, Information and Hint to
        // INFO, and everything else to ERROR.
        DiagnosticSeverity severity = s != null ? s : DiagnosticSeverity.Error;
        HighlightInfoType type;
        if (severity == DiagnosticSeverity.Warning) {
            type = HighlightInfoType.WARNING;
        } else if (severity == DiagnosticSeverity.Information || severity == DiagnosticSeverity.Hint) {
            type = HighlightInfoType.INFO;
        } else {
            type = HighlightInfoType.ERROR;
        }
        final TextAttributes fromScheme = com.intellij.openapi.editor.colors.EditorColorsManager
                .getInstance().getGlobalScheme().getAttributes(type.getAttributesKey());
        Color effect = fromScheme != null ? fromScheme.getEffectColor() : null;
        if (effect == null) {
            effect = fallbackWaveEffectColor(severity);
        }
        // The result carries no foreground, background or font style, only the wave effect, so the
        // text's own coloring stays visible underneath.
        TextAttributes m = new TextAttributes(null, null, null, EffectType.WAVE_UNDERSCORE, 0);
        m.setEffectColor(effect);
        return m;
    }

    /**
     * Each JBColor pairs a light-theme color with a dark-theme color. Information and Hint share
     * plain gray.
     */
    private static @NotNull Color fallbackWaveEffectColor(@NotNull DiagnosticSeverity s) {
        if (s == DiagnosticSeverity.Warning) {
            return new JBColor(new Color(0xc8a000), new Color(0xd2b450));
        }
        if (s == DiagnosticSeverity.Information || s == DiagnosticSeverity.Hint) {
            return JBColor.GRAY;
        }
        return new JBColor(new Color(0xc80000), new Color(0xff6464));
    }
}
