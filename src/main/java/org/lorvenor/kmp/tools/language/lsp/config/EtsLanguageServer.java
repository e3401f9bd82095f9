/*
 * Builds what is needed to start the ArkTS language server as a Node process and to answer its
 * settings requests. createCommandLine extracts the bundled JavaScript, runs npm install in it,
 * and launches server.js from the dist subdirectory. It throws IllegalStateException when the
 * install fails or dist cannot be used as a directory. The Node executable comes from
 * resolveNodeCommand's fallback chain. createInitializationOptions reads plugin settings and
 * resolves the TypeScript and OpenHarmony SDK paths into a nested map, which
 * createWorkspaceConfigurationSettings reuses.
 */
package org.lorvenor.kmp.tools.language.lsp.config;

import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import org.lorvenor.kmp.tools.language.global.Constant;
import org.lorvenor.kmp.tools.language.lsp.settings.EtsSettingsData;
import org.lorvenor.kmp.tools.language.util.ArkTsLspDebug;
import org.lorvenor.kmp.tools.language.util.JsResourceExtractor;
import org.lorvenor.kmp.tools.language.util.NpmInstallExecutor;
import org.lorvenor.kmp.tools.language.util.PluginNode20Runtime;
import org.lorvenor.kmp.tools.language.util.SysUtil;
import org.lorvenor.kmp.tools.ohos.sync.OhosProjectPath;
import org.jetbrains.annotations.NotNull;

/**
 * ArkTS 语言服务器（server.js）进程的启动配置：命令行、工作目录、环境变量与 LSP initializationOptions。
 * <p>路径约定：{@code server.js} 位于 {@code dist/} 下，工作目录为 {@code dist/}。
 */
public final class EtsLanguageServer {

    private static final Logger LOG = Logger.getInstance(EtsLanguageServer.class);

    private EtsLanguageServer() {}

    /**
     * 以插件释放出的 {@code dist/} 为工作目录，使用 {@link #resolveNodeCommand} 解析出的 Node 启动 {@code server.js}。
     */
    public static @NotNull GeneralCommandLine createCommandLine(@NotNull Project project) {
        // Extraction and npm install are invoked on every call, before the Node path is resolved;
        // npm install runs in the extraction root, while the server runs from its dist child.
        File jsTempDir = JsResourceExtractor.extractAllJsFiles(); // 提取所有 JS 文件到临时目录
        if (!NpmInstallExecutor.executeNpmInstall(jsTempDir)) {
            throw new IllegalStateException("npm install failed in " + jsTempDir);
        }
        jsTempDir = new File(jsTempDir, "dist");
        String nodeCommand = resolveNodeCommand(project);
        // server.js is a relative name, resolved against the work directory set below, so the two
        // must stay in step.
        GeneralCommandLine commandLine = new GeneralCommandLine(nodeCommand, "server.js", "--stdio");
        File workDirFile;
        try {
            // The canonical form resolves symbolic links and dot segments before the directory
            // check.
            workDirFile = jsTempDir.getCanonicalFile();
        } catch (IOException e) {
            throw new IllegalStateException("Cannot canonicalize LSP server work directory: " + jsTempDir, e);
        }
        if (!workDirFile.isDirectory()) {
            throw new IllegalStateException("LSP server work directory is missing or not a directory: " + workDirFile);
        }
        commandLine.withWorkDirectory(workDirFile.getPath());
        // The child inherits the parent environment as a console would see it, so variables such
        // as PATH reach the Node process.
        commandLine.withParentEnvironmentType(GeneralCommandLine.ParentEnvironmentType.CONSOLE);
        if (!ArkTsLspDebug.isEnabled()) {
            // 关闭 consola 日志（仅 debug 时不设置以便输出 LSP 日志）
            commandLine.withEnvironment("CONSOLA_LEVEL", "0");
        }
        return commandLine;
    }

    /**
     * 解析 ArkTS LSP 所用的 Node 可执行文件路径：
     * <ol>
     *   <li>优先使用插件自持 Node：{@link PluginNode20Runtime#ensureAndGetNodeBinary()}</li>
     *   <li>兜底：DevEco Studio 自带 Node（{@code OhosProjectPath.getDevEcoPath(project)/tools/node}）</li>
     *   <li>最终兜底：直接返回 {@code node}（依赖系统 PATH）</li>
     * </ol>
     */
    private static @NotNull String resolveNodeCommand(@NotNull Project project) {
        // 1) Preferred: plugin-managed Node runtime.
        String pluginNode = PluginNode20Runtime.ensureAndGetNodeBinary();
        // A null result means the plugin runtime could not be provided, and the DevEco lookup is
        // tried next.
        if (pluginNode != null) {
            return pluginNode;
        }

        // 2) Fallback: DevEco Studio's Node (when OhosProjectPath can resolve).
        Path devEcoPath;
        // Any failure while locating DevEco, including errors, counts as not found.
        try {
            devEcoPath = OhosProjectPath.INSTANCE.getDevEcoPath(project);
        } catch (Throwable t) {
            devEcoPath = null;
        }
        if (devEcoPath != null) {
            boolean isWindows = SysUtil.isWindows();
            // Support both layouts:
            // 1) <DevEco>/tools/node/node(.exe)
            // 2) <DevEco>/tools/node/bin/node(.exe)
            Path candidate1 = isWindows
                    ? devEcoPath.resolve("tools").resolve("node").resolve("node.exe")
                    : devEcoPath.resolve("tools").resolve("node").resolve("bin").resolve("node");
            // The order of the two layouts differs by OS: on Windows tools/node/node.exe is tried
            // first, elsewhere tools/node/bin/node is tried first.
            Path candidate2 = isWindows
                    ? devEcoPath.resolve("tools").resolve("node").resolve("bin").resolve("node.exe")
                    : devEcoPath.resolve("tools").resolve("node").resolve("node");
            if (Files.isRegularFile(candidate1)) {
                return candidate1.toAbsolutePath().toString();
            }
            if (Files.isRegularFile(candidate2)) {
                return candidate2.toAbsolutePath().toString();
            }
            // This warning is logged only when a DevEco path resolved but neither candidate is a
            // regular file.
            LOG.warn("DevEco node not found under: " + devEcoPath + ", tried: " + candidate1 + " and " + candidate2
                    + ". Falling back to system node.");
        }

        // 3) Final fallback: system PATH
        if (SysUtil.isWindows()) {
            // A bare command name is returned on every platform, so the operating system looks it
            // up through PATH when the process starts.
            return "node";
        }
        return "node";
    }

    /**
     * LSP 初始化选项（initializationOptions）：ohos.sdkPath 与 typescript.tsdk。
     */
    public static @NotNull Map<String, Object> createInitializationOptions(@NotNull Project project) {
        EtsSettingsData settings = EtsSettingsData.getInstance();
        // Both SDK paths pass through Constant resolvers with the raw setting and the project;
        // whatever they return is placed in the map unchanged.
        String tsSdkPath = Constant.resolveTsSdkPath(settings.getTsSdkPath(), project);
        String rawOhSdkPath = settings.getOhSdkPath();
        String ohSdkPath = Constant.resolveOhSdkPath(rawOhSdkPath, project);
        // LinkedHashMap keeps insertion order, so the result is shaped {typescript:{tsdk},
        // ohos:{sdkPath}} with typescript first.
        Map<String, Object> typescript = new LinkedHashMap<>();
        typescript.put("tsdk", tsSdkPath);
        Map<String, Object> ohos = new LinkedHashMap<>();
        ohos.put("sdkPath", ohSdkPath);
        Map<String, Object> root = new LinkedHashMap<>();
        root.put("typescript", typescript);
        root.put("ohos", ohos);
        return root;
    }

    /**
     * {@code workspace/configuration} 默认返回值（与 {@link #createInitializationOptions} 同形，
     * 供 {@link EtsLanguageClient#configuration} 按 item 数量复制）。
     */
    public static @NotNull Map<String, Object> createWorkspaceConfigurationSettings(@NotNull Project project) {
        // Each call builds a fresh map by re-reading settings, so later configuration replies
        // reflect changed settings.
        return createInitializationOptions(project);
    }
}
