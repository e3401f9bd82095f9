/*
 * Works out where DevEco and its bundled SDKs live on disk. resolveDevEcoBase picks the DevEco
 * root from the given project, then from any other open project, then from the OhosProjectPath
 * defaults. The UnderDevEco helpers append fixed subfolders to that root and turn backslashes into
 * forward slashes. The resolve methods prefer a non-blank stored path and fall back to these
 * defaults.
 */
package org.lorvenor.kmp.tools.language.global;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.lorvenor.kmp.tools.ohos.sync.DevEcoPathService;
import org.lorvenor.kmp.tools.ohos.sync.OhosProjectPath;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 跨文件依赖扫描：默认 SDK 路径（优先 {@linkplain org.lorvenor.kmp.tools.ohos.sync.DevEcoPathService 项目级 DevEco}）。
 * <p>传入带工程上下文的 {@link Project} 可按该工程解析默认路径。</p>
 */
public final class Constant {
    public static final boolean DEFINITION_SKIP_TO_KOTLIN = false;

    private Constant() {
    }

    /**
     * 按顺序解析 DevEco 安装根：传入工程（项目级解析）→ 其它已打开项目 → OS 默认配置路径。
     */
    @NotNull
    public static String resolveDevEcoBase(@Nullable Project preferredProject) {
        // Default or disposed projects are skipped here and in the loop below, so passing null or
        // such a project goes straight to the other open projects.
        if (preferredProject != null && !preferredProject.isDefault() && !preferredProject.isDisposed()) {
            String fromProject = devEcoBaseFromProject(preferredProject);
            if (fromProject != null) {
                return fromProject;
            }
        }
        // The first open project that yields a root wins, in the order ProjectManager lists them.
        for (Project p : ProjectManager.getInstance().getOpenProjects()) {
            if (p.isDefault() || p.isDisposed()) {
                continue;
            }
            String fromProject = devEcoBaseFromProject(p);
            if (fromProject != null) {
                return fromProject;
            }
        }
        Path defaultPath = OhosProjectPath.INSTANCE.getDefaultDevEcoPath();
        // When no default Path is available, the string form from OhosProjectPath is the last
        // fallback.
        if (defaultPath != null) {
            return defaultPath.toString();
        }
        return OhosProjectPath.INSTANCE.getDefaultDevEcoPathString();
    }

    /**
     * @return 工程的 DevEco 根路径：先取 {@link DevEcoPathService}，再取 {@link OhosProjectPath}；均无法解析时为 {@code null}。
     */
    @Nullable
    private static String devEcoBaseFromProject(@NotNull Project project) {
        // Any Throwable from the service, including failure to obtain it, is swallowed, so the
        // lookup falls through to OhosProjectPath instead of aborting resolution.
        try {
            Path fromService = DevEcoPathService.getInstance(project).getPath();
            if (fromService != null) {
                return fromService.toString();
            }
        } catch (Throwable ignored) {
        }
        try {
            Path fromProps = OhosProjectPath.INSTANCE.getDevEcoPath(project);
            if (fromProps == null) {
                return null;
            }
            return fromProps.toString();
        } catch (Throwable ignored) {
            return null;
        }
    }

    @NotNull
    public static String tsSdkPathUnderDevEco(@NotNull String devEcoBase) {
        // Example on Windows: base C:\DevEco gives
        // C:/DevEco/tools/ohpm/node_modules/typescript/lib; on Unix-like systems the separators
        // are already slashes.
        return toForwardSlashes(Paths.get(devEcoBase, "tools", "ohpm", "node_modules", "typescript", "lib").toString());
    }

    @NotNull
    public static String ohSdkPathUnderDevEco(@NotNull String devEcoBase) {
        return toForwardSlashes(Paths.get(devEcoBase, "sdk", "default", "openharmony").toString());
    }

    /**
     * 统一使用 /。
     */
    @NotNull
    private static String toForwardSlashes(@NotNull String path) {
        return path.replace('\\', '/');
    }

    /**
     * 基于 {@link #resolveDevEcoBase(Project)} 解析出的 DevEco 根（不指定工程）。
     */
    @NotNull
    public static String getDefaultTsSdkPath() {
        // Passing null skips the preferred-project step, so the root comes from open projects or
        // the OS defaults.
        return getDefaultTsSdkPath(null);
    }

    @NotNull
    public static String getDefaultOhSdkPath() {
        return getDefaultOhSdkPath(null);
    }

    @NotNull
    public static String getDefaultTsSdkPath(@Nullable Project project) {
        return tsSdkPathUnderDevEco(resolveDevEcoBase(project));
    }

    @NotNull
    public static String getDefaultOhSdkPath(@Nullable Project project) {
        return ohSdkPathUnderDevEco(resolveDevEcoBase(project));
    }

    @NotNull
    public static String resolveTsSdkPath(@Nullable String stored, @Nullable Project project) {
        // A blank or whitespace-only stored value counts as unset. Otherwise the stored path is
        // trimmed and its slashes normalized, e.g. "  D:\sdk " becomes "D:/sdk", without checking
        // that the path exists.
        if (stored == null || stored.trim().isEmpty()) {
            return getDefaultTsSdkPath(project);
        }
        return toForwardSlashes(stored.trim());
    }

    @NotNull
    public static String resolveOhSdkPath(@Nullable String stored, @Nullable Project project) {
        // Same rule as resolveTsSdkPath, with the default pointing at sdk/default/openharmony
        // under the DevEco root.
        if (stored == null || stored.trim().isEmpty()) {
            return getDefaultOhSdkPath(project);
        }
        return toForwardSlashes(stored.trim());
    }
}
