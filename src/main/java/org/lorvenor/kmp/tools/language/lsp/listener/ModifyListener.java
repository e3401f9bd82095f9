/*
 * Reacts to file edits by invalidating cross-language parser caches and rebuilding definition
 * links. filter queues didChange paths in PENDING. A 500 ms debounced task drains the queue and,
 * on the app executor, reprocesses affected files through FileOpenEvent for TS or C++ paths, or
 * requests a full project refresh for Kotlin paths. A periodic task also clears every parser cache
 * and refreshes all open projects. Project refreshes are serialized per project through the
 * REFRESH_REQUESTED and REFRESH_RUNNING flag maps, and PENDING and the periodic cache clearing
 * share LOCK.
 */
package org.lorvenor.kmp.tools.language.lsp.listener;

import com.google.gson.JsonObject;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.util.Pair;
import com.intellij.util.concurrency.AppExecutorUtil;

import java.io.File;
import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.lorvenor.kmp.tools.language.cross.CrossService;
import org.lorvenor.kmp.tools.language.cross.dto.scaninfo.CrossDependency;
import org.lorvenor.kmp.tools.language.cross.dto.scaninfo.CrossPackageJson;
import org.lorvenor.kmp.tools.language.cross.parser.DependencyParser;
import org.lorvenor.kmp.tools.language.cross.parser.KotlinParser;
import org.lorvenor.kmp.tools.language.cross.parser.PackageJsonParser;
import org.lorvenor.kmp.tools.language.lsp.protocol.parser.PositionParser;
import org.lorvenor.kmp.tools.language.util.FileFindUtil;
import org.lorvenor.kmp.tools.language.util.FileInfoUtil;
import org.lorvenor.kmp.tools.language.util.ProjectUtil;

public class ModifyListener {
    private static final Logger LOG = Logger.getInstance(ModifyListener.class);

    /**
     * Each new path restarts this wait, so a burst of edits is handled in one batch.
     */
    private static final long DEBOUNCE_MS = 500;
    /**
     * 10,000,000 ms is about 2.8 hours between full cache clears.
     */
    private static final long PERIODIC_CACHE_REFRESH_MS = 10_000_000;

    /**
     * Guarded by LOCK; addPath appends to it and getPaths drains it. Duplicates are kept.
     */
    private static final List<Pair<Project, String>> PENDING = new ArrayList<>();
    private static final Object LOCK = new Object();
    private static final Object DEBOUNCE_LOCK = new Object();
    /**
     * Per-project flag set by every refreshProject call and consumed by the running pass;
     * REFRESH_RUNNING marks whether a pass is active, so at most one pass runs per project.
     */
    private static final ConcurrentHashMap<Project, AtomicBoolean> REFRESH_REQUESTED = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<Project, AtomicBoolean> REFRESH_RUNNING = new ConcurrentHashMap<>();

    /**
     * Volatile so the unlocked fast-path read in ensureInitialized sees the write made under the
     * class lock.
     */
    private static volatile boolean initialized = false;
    private static ScheduledExecutorService scheduler;
    private static ScheduledFuture<?> debouncedTask;

    static {
        ensureInitialized();
    }

    /**
     * Double-checked: the second test under the lock keeps two racing callers from scheduling the
     * periodic task twice.
     */
    public static void ensureInitialized() {
        if (initialized) {
            return;
        }

        synchronized (ModifyListener.class) {
            if (initialized) {
                return;
            }

            scheduler = AppExecutorUtil.getAppScheduledExecutorService();
            scheduler.scheduleWithFixedDelay(ModifyListener::runPeriodicCacheRefresh,
                    PERIODIC_CACHE_REFRESH_MS,
                    PERIODIC_CACHE_REFRESH_MS,
                    TimeUnit.MILLISECONDS);

            initialized = true;
        }
    }

    /**
     * Copies and clears under one lock, so each queued pair is returned by exactly one call.
     */
    public static List<Pair<Project, String>> getPaths() {
        synchronized (LOCK) {
            List<Pair<Project, String>> ps = new ArrayList<>(PENDING);
            PENDING.clear();
            return ps;
        }
    }

    /**
     * A null project or a null or empty path is dropped; every accepted path restarts the debounce
     * timer.
     */
    public static void addPath(Project project, String path) {
        if (project == null) {
            return;
        }

        if (path == null || path.isEmpty()) {
            return;
        }

        synchronized (LOCK) {
            PENDING.add(Pair.create(project, path));
        }

        scheduleDebouncedProcessing();
    }

    /**
     * Acts only on textDocument/didChange with params.textDocument.uri; the uri must convert to a
     * local file path, otherwise URI.create or File throws and the failure is logged at info.
     */
    public static void filter(Project project, JsonObject json) {
        if (project == null || json == null) {
            return;
        }

        if (!PositionParser.existMethod(json)) {
            return;
        }

        // 判断为文件更改事件
        if (!"textDocument/didChange".equals(PositionParser.getMethod(json))) {
            return;
        }

        if (!json.has("params")) {
            return;
        }
        JsonObject params = json.getAsJsonObject("params");
        if (params == null) {
            return;
        }

        if (!params.has("textDocument")) {
            return;
        }
        JsonObject textDocument = params.getAsJsonObject("textDocument");
        if (textDocument == null) {
            return;
        }

        if (!textDocument.has("uri")) {
            return;
        }

        String uri = textDocument.get("uri").getAsString();
        try {
            String path = new File(URI.create(uri)).getPath();

            if (path.isEmpty()) {
                return;
            }

            addPath(project, path);
        } catch (Exception ignored) {
            LOG.info(String.valueOf(ignored.getMessage()));
        }
    }

    /**
     * Cancels the previous pending task without interrupting one that is already running, then
     * schedules a new one. For example, edits at 0, 200 and 400 ms give a single run at about 900
     * ms that drains all three paths. The work itself moves to the app executor so the scheduler
     * thread isn't held by file scanning.
     */
    private static void scheduleDebouncedProcessing() {
        ensureInitialized();
        synchronized (DEBOUNCE_LOCK) {
            if (debouncedTask != null) {
                debouncedTask.cancel(false);
            }

            debouncedTask = scheduler.schedule(() -> {
                List<Pair<Project, String>> pairs = getPaths();
                if (pairs.isEmpty()) {
                    return;
                }

                AppExecutorUtil.getAppExecutorService().execute(() -> {
                    try {
                        processPendingModificationPairs(pairs);
                    } catch (Exception t) {
                        LOG.info("error processing file modifications", t);
                    }
                });
            }, DEBOUNCE_MS, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Drops disposed projects from REFRESH_REQUESTED and clears all five parser and link caches
     * under LOCK, which also holds off addPath and getPaths meanwhile. It then requests a refresh
     * of each open project, with the set removing duplicate projects.
     */
    private static void runPeriodicCacheRefresh() {
        ProjectManager pm = ProjectManager.getInstance();
        if (pm == null) {
            return;
        }

        Set<Project> projects = new HashSet<>();
        Collections.addAll(projects, pm.getOpenProjects());
        REFRESH_REQUESTED.keySet().removeIf(Project::isDisposed);

        synchronized (LOCK) {
            PackageJsonParser.CACHE.clear();
            DependencyParser.CACHE.clear();
            CrossService.LINK_CACHE.clear();
            KotlinParser.FILES_CACHE.clear();
            KotlinParser.CACHE.clear();
        }

        for (Project project : projects) {
            refreshProject(project);
        }
    }

    /**
     * Pairs with a null or disposed project are skipped, as are paths that are neither TS, C++ nor
     * Kotlin; a path queued twice is processed twice.
     */
    private static void processPendingModificationPairs(List<Pair<Project, String>> pairs) {
        for (Pair<Project, String> pair : pairs) {
            Project project = pair.first;
            String path = pair.second;
            if (project == null || project.isDisposed()) {
                continue;
            }

            if (FileInfoUtil.isTs(path) || FileInfoUtil.isCpp(path)) {
                processTsOrCppModification(project, path);
            } else if (FileInfoUtil.isKt(path)) {
                processKtModification(project, path);
            }
        }
    }

    private static void processKtModification(Project project, String path) {
        // A Kotlin edit removes this file's Kotlin entries and the project's dependency,
        // package.json and link caches, then asks for a full project refresh instead of
        // reprocessing single files.
        KotlinParser.CACHE.remove(project, path);
        KotlinParser.FILES_CACHE.remove(project, "");

        DependencyParser.invalidateCachesForProject(project);
        PackageJsonParser.CACHE.remove(project);
        CrossService.LINK_CACHE.remove(project);

        refreshProject(project);
    }

    /**
     * Finds the package.json files affected by the edit, first through cached dependencies whose
     * scan dir contains the path, and otherwise by package.json directory. The edited file and
     * every TS file found under those package.json paths are then reprocessed: TS files first,
     * each with its link cache entry removed, then C++ files. For example, an edited C++ file
     * under a dependency's scanDir that package P uses reprocesses P's TS files and then the C++
     * file itself.
     */
    private static void processTsOrCppModification(Project project, String path) {
        // ---- 依赖图扫描（cheap in-memory walk）----
        Set<String> modifyPackageJsons = new HashSet<>();
        collectModifyPackageJsonsFromDependencyScan(path, modifyPackageJsons);

        // 兜底：packageDir 扫描没找到 packageJson 时，走 packageJson 目录前缀匹配
        if (modifyPackageJsons.isEmpty()) {
            collectModifyPackageJsonsFromModulePath(path, modifyPackageJsons);
        }

        // ---- 收集需要重开的文件 ----
        Set<String> reopenFiles = new HashSet<>();
        reopenFiles.add(path);
        for (String modifyPackageJson : modifyPackageJsons) {
            List<String> paths = FileFindUtil.innerFind(modifyPackageJson, FileInfoUtil::isTs);
            reopenFiles.addAll(paths);
        }

        for (String reopenFile : reopenFiles) {
            if (!FileInfoUtil.isTs(reopenFile)) {
                continue;
            }
            CrossService.LINK_CACHE.remove(project, reopenFile);
            FileOpenEvent.processPath(project, reopenFile);
        }

        // 重新处理 cpp 文件
        for (String reopenFile : reopenFiles) {
            if (!FileInfoUtil.isCpp(reopenFile)) {
                continue;
            }
            FileOpenEvent.processPath(project, reopenFile);
        }
    }

    /**
     * For each cached dependency whose scanDir is a string prefix of the path, removes that
     * dependency and every cached package.json whose dependencyMap values include its packageDir,
     * and records those package.json paths.
     */
    private static void collectModifyPackageJsonsFromDependencyScan(String path, Set<String> modifyPackageJsons) {
        for (String dependencyKey : DependencyParser.CACHE.keySet()) {
            CrossDependency dependency = DependencyParser.CACHE.get(dependencyKey);
            if (dependency == null) {
                continue;
            }
            if (!path.startsWith(dependency.moduleInfo.scanDir)) {
                continue;
            }
            DependencyParser.CACHE.remove(dependencyKey);

            String dependencyPackageDir = dependency.moduleInfo.packageDir;
            for (String packageKey : PackageJsonParser.CACHE.keySet()) {
                CrossPackageJson crossPackageJson = PackageJsonParser.CACHE.get(packageKey);
                if (crossPackageJson == null) {
                    continue;
                }

                if (crossPackageJson.dependencyMap.containsValue(dependencyPackageDir)) {
                    // 该 package 使用了变更的 dependency，需要重新提取 packageJson 缓存
                    PackageJsonParser.CACHE.remove(packageKey);
                    modifyPackageJsons.add(crossPackageJson.packageJsonPath);
                }
            }
        }
    }

    private static void collectModifyPackageJsonsFromModulePath(String path, Set<String> modifyPackageJsons) {
        // 按 packageJson 所在目录做前缀匹配
        for (String packageKey : PackageJsonParser.CACHE.keySet()) {
            CrossPackageJson crossPackageJson = PackageJsonParser.CACHE.get(packageKey);
            if (crossPackageJson == null) {
                continue;
            }
            String packageJsonPath = crossPackageJson.packageJsonPath;
            // The module path is the package.json's parent directory: for "/p/m/package.json" it
            // is "/p/m", which a path such as "/p/m/src/x" matches by plain string prefix.
            String modulePath = Path.of(packageJsonPath).getParent().toString();
            if (path.startsWith(modulePath)) {
                modifyPackageJsons.add(packageJsonPath);
                PackageJsonParser.CACHE.remove(packageKey);
            }
        }
    }

    /**
     * Requests a background rebuild for one project.
     *
     * <p>Refresh is serialized per project: if a refresh for this project is already running, the
     * request is only marked and picked up by the running pass, and this method returns without
     * waiting.</p>
     */
    public static void refreshProject(Project project) {
        if (project == null || project.isDisposed()) {
            return;
        }

        // The request flag is set before trying to become the runner, so a pass that is already
        // running, or its finally block, sees this request.
        REFRESH_REQUESTED.computeIfAbsent(project, ignored -> new AtomicBoolean()).set(true);
        AtomicBoolean running = REFRESH_RUNNING.computeIfAbsent(project, ignored -> new AtomicBoolean());
        // Only the caller that flips running from false to true starts a worker; the others return
        // and leave their request for that worker.
        if (!running.compareAndSet(false, true)) {
            return;
        }

        AppExecutorUtil.getAppExecutorService().execute(() -> {
            try {
                AtomicBoolean requested = REFRESH_REQUESTED.computeIfAbsent(project, ignored -> new AtomicBoolean());
                // Consuming the flag before each pass means requests arriving during a pass cause
                // exactly one more pass, however many there are.
                while (requested.getAndSet(false) && !project.isDisposed()) {
                    refreshProjectOnBackgroundThread(project);
                }
            } finally {
                // The remove only drops the entry if it still holds this worker's flag. A request
                // can set the flag after the loop's last check, see running still true and return
                // early; re-checking here after clearing running starts a new worker for it
                // instead of losing it.
                REFRESH_RUNNING.remove(project, running);
                running.set(false);
                AtomicBoolean requested = REFRESH_REQUESTED.get(project);
                if (requested != null && requested.get() && !project.isDisposed()) {
                    refreshProject(project);
                }
            }
        });
    }

    /**
     * Reprocesses the TS and C++ files under the project's HarmonyOS scan roots.
     *
     * <p>Each file's entries are applied on the EDT by {@link FileOpenEvent}.</p>
     */
    private static void refreshProjectOnBackgroundThread(Project project) {
        if (project.isDisposed()) {
            return;
        }

        List<String> scanRoots = ProjectUtil.getOhosScanRoots(project);
        if (scanRoots.isEmpty()) {
            LOG.info("refreshProject skipped: no HarmonyOS scan roots for project " + project.getName());
            return;
        }

        // All TS files are reprocessed before any C++ file, and disposal is checked before each
        // file, so closing the project stops the pass partway through.
        List<String> paths = FileFindUtil.innerFindInRoots(scanRoots, FileInfoUtil::isTs);
        for (String path : paths) {
            if (project.isDisposed()) {
                return;
            }
            FileOpenEvent.processPath(project, path);
        }
        paths = FileFindUtil.innerFindInRoots(scanRoots, FileInfoUtil::isCpp);
        for (String path : paths) {
            if (project.isDisposed()) {
                return;
            }
            FileOpenEvent.processPath(project, path);
        }
    }
}
