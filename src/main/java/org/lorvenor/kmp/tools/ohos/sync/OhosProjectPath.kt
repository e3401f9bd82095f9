/*
 * Resolves the filesystem locations a Kotlin Multiplatform project needs from its
 * local.properties: the HarmonyOS sub-project directory, the OHOS SDK and the DevEco Studio
 * install root. When a value is not set, it falls back to conventional folder names or per-OS
 * default install directories. Properties are read from disk on every call, and the IDE's virtual
 * file is read only when the disk read yields nothing. Relative configured paths are resolved
 * against project.basePath and normalized. The OHOS path must exist as a directory, but a
 * configured DevEco path is returned even when it is missing on disk. Nothing is cached, so each
 * call reflects the current file, and the refresh helpers near the end resync the VFS and editor
 * after an external write.
 */
package org.lorvenor.kmp.tools.ohos.sync

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import java.io.File
import java.io.FileInputStream
import java.nio.file.Path
import java.nio.file.Paths
import java.util.Properties

/**
 * HarmonyOS 工程路径辅助工具（与 KMM 主工程「双子工程」中的 **harmonyApp**）。
 *
 * 解析优先级（仅用于「默认加载哪个鸿蒙工程」）：
 *  1) 读取 `local.properties` 的 `local.ohos.path`（仅支持单路径；逗号分隔多个时视为配置错误）
 *  2) 未配置时回退：KMM 工程根下的 `harmonyApp` / `harmonyapp` 等目录名
 */
object OhosProjectPath {

    private val LOG = Logger.getInstance(OhosProjectPath::class.java)
    private const val LOCAL_PROPERTIES_FILE = "local.properties"
    private const val OHOS_PATH_PROPERTY = "local.ohos.path"
    private const val OHOS_SDK_PROPERTY = "ohos.sdk.path"
    private const val HARMONYOS_SDK_PROPERTY = "harmonyos.sdk.path"
    private const val DEV_ECO_PATH_PROPERTY = "local.deveco.path"
    /**
     * Probed in list order; on a case-sensitive filesystem harmonyApp wins when both folders
     * exist.
     */
    private val DEFAULT_OHOS_DIR_CANDIDATES = listOf("harmonyApp", "harmonyapp")
    /** 盘符相对路径（如 `D:`、`D:foo`），在 Windows 上与当前工程解析易不一致，视为误配。 */
    private val WINDOWS_DRIVE_RELATIVE_CONFIGURED_PATH = Regex("""^[A-Za-z]:(?:$|[^\\/].*)""")

    // DevEco 默认安装路径
    private const val DEFAULT_DEV_ECO_PATH_MAC = "/Applications/DevEco-Studio.app/Contents"
    /**
     * Probed in this order by getDefaultDevEcoPath, while getDefaultDevEcoPathString uses only the
     * first entry.
     */
    private val DEFAULT_DEV_ECO_PATHS_WINDOWS = listOf(
        "C:\\Program Files\\Huawei\\DevEco Studio",
        "D:\\Program Files\\Huawei\\DevEco Studio",
        "C:\\Program Files\\DevEco Studio",
        "D:\\Program Files\\DevEco Studio",
        "D:\\Huawei\\DevEco Studio"
    )

    /**
     * 获取鸿蒙工程路径（单路径兼容）
     */
    fun getOhosProjectPath(project: Project): Path? {
        // getOhosProjectPaths returns at most one element, so this is that single resolved path or
        // null.
        return getOhosProjectPaths(project).firstOrNull()
    }

    /**
     * 获取鸿蒙工程路径列表
     *  - 若未配置 local.ohos.path，则按约定回退到 <project>/harmonyApp 或 harmonyapp
     *  - local.ohos.path 为逗号多值时返回空列表
     */
    fun getOhosProjectPaths(project: Project): List<Path> {
        // The disk value wins; the VFS copy is read only when the disk value is absent or blank,
        // because readPropertyFromDisk maps blank to null.
        val ohosPathStr = readPropertyFromDisk(project, OHOS_PATH_PROPERTY)
            ?: findLocalPropertiesFile(project)?.let { readProperty(it, OHOS_PATH_PROPERTY) }
        if (ohosPathStr.isNullOrBlank()) {
            // Only an unset or blank property reaches this fallback; a set but unresolvable value
            // returns empty below instead of harmonyApp.
            val fallback = getDefaultOhosPath(project)
            if (fallback != null) {
                LOG.info("local.ohos.path not set, falling back to default OHOS dir: $fallback")
            }
            return listOfNotNull(fallback)
        }
        
        // Example: "a, ,b" becomes ["a","b"] and is rejected below, while " harmonyApp , " becomes
        // ["harmonyApp"] and is accepted.
        val paths = ohosPathStr.split(",").map { it.trim() }.filter { it.isNotEmpty() }
        if (paths.size > 1) {
            // A comma list also suppresses the default-folder fallback, so no path is returned at
            // all.
            return emptyList() // 配置错误时返回空列表
        }
        
        // Yields an empty list when the single entry fails validation or its directory is missing.
        return paths.mapNotNull { validateAndResolvePath(it, project) }
    }
    
    /**
     * 获取 OHOS SDK 路径
     */
    fun getOhosSdkPath(project: Project): Path? {
        // Precedence is ohos.sdk.path, then harmonyos.sdk.path on disk, then the same two keys in
        // the VFS copy; the final elvis returns null from the whole function.
        val sdkPathStr = readPropertyFromDisk(project, OHOS_SDK_PROPERTY)
            ?: readPropertyFromDisk(project, HARMONYOS_SDK_PROPERTY)
            ?: findLocalPropertiesFile(project)?.let { localPropertiesFile ->
                readProperty(localPropertiesFile, OHOS_SDK_PROPERTY)
                    ?: readProperty(localPropertiesFile, HARMONYOS_SDK_PROPERTY)
            }
            ?: return null
        
        // The string is not resolved against the project root, so a relative value is checked
        // against the JVM working directory.
        val sdkPath = Paths.get(sdkPathStr)
        return if (File(sdkPath.toString()).exists() && File(sdkPath.toString()).isDirectory) sdkPath else null
    }

    /**
     * 获取 DevEco Studio 的 deveco 字段路径
     * 
     * 直接返回 local.properties 中配置的 local.deveco.path，不计算子目录。
     * 有配置就用配置，无配置就用默认值（默认路径不存在时为 null）。
     * 
     * macOS 平台：如果用户配置的路径以 .app 结尾，自动追加 /Contents。
     *   macOS 应用包结构为 DevEco-Studio.app/Contents/MacOS、JBR 在 Contents/jbr 等，
     *   实际根目录为 .app/Contents。用户通常只配到 .app 层级，自动补全以对齐现有语义。
     */
    fun getDevEcoPath(project: Project): Path? {
        // Without a project root, local.properties is never consulted and only the per-OS default
        // is tried.
        val basePath = project.basePath
        if (basePath == null) {
            LOG.info("getDevEcoPath: project.basePath is null, using default")
            return getDefaultDevEcoPath()
        }

        // 直接从 local.properties 读取 local.deveco.path
        val localPropsFile = java.io.File(basePath, "local.properties")
        if (!localPropsFile.exists()) {
            LOG.info("getDevEcoPath: local.properties not found, using default")
            return getDefaultDevEcoPath()
        }

        // Read or parse failures are logged and treated like an unset key, which leads to the
        // default below.
        val devEcoPathStr = try {
            val props = java.util.Properties()
            localPropsFile.inputStream().use { props.load(it) }
            props.getProperty(DEV_ECO_PATH_PROPERTY)?.trim()
        } catch (e: Exception) {
            LOG.warn("getDevEcoPath: failed to read local.properties: ${e.message}")
            null
        }

        if (devEcoPathStr.isNullOrBlank()) {
            LOG.info("getDevEcoPath: local.deveco.path not set in local.properties, using default")
            return getDefaultDevEcoPath()
        }

        // macOS 平台：.app 路径自动追加 /Contents
        val resolved = normalizeDevEcoPath(devEcoPathStr)

        return try {
            // An InvalidPathException from Paths.get lands in the catch and falls back to the
            // default; a missing directory is only logged and still returned.
            val path = resolveAgainstProject(Paths.get(resolved), basePath)
            if (!File(path.toString()).exists()) {
                LOG.warn("getDevEcoPath: configured path '$resolved' does not exist on disk (will use it anyway)")
            }
            LOG.info("getDevEcoPath: resolved from local.properties -> $path")
            path
        } catch (e: Exception) {
            LOG.warn("getDevEcoPath: invalid path '$resolved'")
            getDefaultDevEcoPath()
        }
    }

    /**
     * 将配置框中的原始字符串解析为 [Path]，与 [getDevEcoPath] 对单串配置的解析一致。
     * 空白时返回 [getDefaultDevEcoPath]；无法解析时返回 null。
     */
    fun resolveDevEcoPathForPropertyValue(raw: String?, basePath: String?): Path? {
        // Trims the input, and blank input means "use the default", matching getDevEcoPath.
        val trimmed = raw?.trim().orEmpty()
        if (trimmed.isEmpty()) {
            return getDefaultDevEcoPath()
        }
        val resolved = normalizeDevEcoPath(trimmed)
        return try {
            // With a null basePath, a relative path is returned unresolved, whereas getDevEcoPath
            // returns the default in that case.
            Paths.get(resolved).let { if (basePath == null) it else resolveAgainstProject(it, basePath) }
        } catch (e: Exception) {
            null
        }
    }

    /** A relative DevEco path is taken from the project root, as isValidDevEcoPath checks it. */
    private fun resolveAgainstProject(path: Path, basePath: String): Path =
        if (path.isAbsolute) path else Paths.get(basePath).resolve(path).normalize()

    /** 与 [getDevEcoPath] 中的 macOS `.app` → `Contents` 规则一致。 */
    private fun normalizeDevEcoPath(input: String): String {
        // 动态检测操作系统
        val osName = System.getProperty("os.name").lowercase()
        // 打印系统信息
        val systemInfo = "Detected operating system for DevEco path resolution: $osName"
        println(systemInfo)
        // Only a trailing ".app" or ".app/" triggers the rewrite, and trimEnd strips every
        // trailing slash before "/Contents" is appended.
        if (osName.contains("mac") || osName.contains("darwin")) {
            if (input.endsWith(".app") || input.endsWith(".app/")) {
                val normalized = input.trimEnd('/') + "/Contents"
                LOG.info("normalizeDevEcoPath: auto-appended /Contents -> $normalized")
                return normalized
            }
        }
        return input
    }

    /**
     * 获取 DevEco Studio 的默认安装路径。
     *
     * macOS：仅当默认安装路径在本机存在时返回。
     *
     * Windows：返回第一个在本机上存在的默认安装目录。
     */
    fun getDefaultDevEcoPath(): Path? {
        // 动态检测操作系统
        val osName = System.getProperty("os.name").lowercase()
        // The mac branch must be tested first because "darwin" contains "win" and would otherwise
        // match the Windows branch; other systems get null.
        return when {
            osName.contains("mac") || osName.contains("darwin") -> {
                // Returned only when the fixed macOS bundle path exists, so a machine without that
                // install yields null.
                Paths.get(DEFAULT_DEV_ECO_PATH_MAC).takeIf { File(it.toString()).exists() }
            }
            osName.contains("win") -> {
                DEFAULT_DEV_ECO_PATHS_WINDOWS.firstNotNullOfOrNull { defaultPath ->
                    val path = Paths.get(defaultPath)
                    if (File(path.toString()).exists()) path else null
                }
            }
            else -> null
        }
    }

    /**
     * 默认安装根目录的建议文本：始终给出与当前 OS 对应的默认安装根目录字符串，
     * 不要求磁盘上已安装（与 [getDefaultDevEcoPath] 的仅已存在路径略有区别）。
     */
    fun getDefaultDevEcoPathString(): String {
        val osName = System.getProperty("os.name").lowercase()
        return when {
            osName.contains("mac") || osName.contains("darwin") -> DEFAULT_DEV_ECO_PATH_MAC
            // Unlike getDefaultDevEcoPath, nothing is checked on disk, and systems that are
            // neither macOS nor Windows get the macOS string.
            osName.contains("win") -> DEFAULT_DEV_ECO_PATHS_WINDOWS.first()
            else -> DEFAULT_DEV_ECO_PATH_MAC
        }
    }

    /**
     * 检查工程中是否配置并存在鸿蒙工程路径
     */
    fun hasOhosPath(project: Project): Boolean {
        // True only when a configured or conventional directory actually exists, since both
        // resolution routes check the disk.
        return getOhosProjectPath(project) != null
    }

    /**
     * 判断虚拟文件是否位于已配置的鸿蒙子工程目录。
     */
    fun isVirtualFileUnderOhosProject(project: Project, file: VirtualFile): Boolean {
        val root = getOhosProjectPath(project) ?: return false
        return isNormalizedPathUnderRoot(file.path, root)
    }

    /**
     * 判断绝对路径是否位于已配置的鸿蒙子工程目录内。
     */
    fun isAbsolutePathUnderOhosProject(project: Project, absolutePath: String): Boolean {
        val root = getOhosProjectPath(project) ?: return false
        return isNormalizedPathUnderRoot(absolutePath, root)
    }

    /**
     * Both sides are made absolute, normalized and, when they exist, canonicalized;
     * Path.startsWith compares whole name elements, so /p/harmonyApp2 is not under /p/harmonyApp,
     * while the root itself counts as under.
     */
    private fun isNormalizedPathUnderRoot(absolutePath: String, root: Path): Boolean {
        return try {
            val candidateRaw = Paths.get(absolutePath).toAbsolutePath().normalize()
            val baseRaw = root.toAbsolutePath().normalize()
            val candidate = resolveExistingToRealPath(candidateRaw)
            val base = resolveExistingToRealPath(baseRaw)
            candidate.startsWith(base)
        } catch (_: Exception) {
            // Any failure, such as a malformed input string, reports the path as outside the
            // project.
            false
        }
    }

    /** 尽量与 VFS 所在真实路径一致（如 macOS `/private/var` 与 `/var`），宽松比较用。 */
    private fun resolveExistingToRealPath(path: Path): Path =
        try {
            // toRealPath throws for missing files, so only existing paths are canonicalized and a
            // missing path is compared by its lexical form.
            if (path.toFile().exists()) path.toRealPath() else path
        } catch (_: Exception) {
            path
        }

    /**
     * 判断路径是否看起来像 DevEco Studio 的安装目录
     */
    fun looksLikeDevEcoInstallation(path: Path): Boolean {
        val dir = path.toFile()
        // A missing path or a regular file is rejected before any name or layout test.
        if (!dir.exists() || !dir.isDirectory) return false
        
        // Any existing directory whose full path contains "deveco" in any case passes without the
        // layout checks, including a match on a parent folder name.
        val pathStr = path.toString().lowercase()
        // 检查路径是否包含 "deveco" 关键字
        if (pathStr.contains("deveco")) return true
        
        // 检查目录结构是否符合 DevEco Studio 安装
        // Windows 平台结构
        val hasBin = dir.resolve("bin").isDirectory
        val hasPlugins = dir.resolve("plugins").isDirectory
        
        // macOS 平台结构
        val hasInfoPlist = dir.resolve("Info.plist").isFile
        val hasMacOS = dir.resolve("MacOS").isDirectory
        
        // 符合以下任一结构即可
        return (hasBin && hasPlugins) || (hasInfoPlist && hasMacOS)
    }
    
    /**
     * 验证用户配置的 DevEco 路径是否有效
     */
    fun isValidDevEcoPath(pathStr: String, project: Project): Boolean {
        // Blank counts as valid because an empty setting means the default install location is
        // used.
        if (pathStr.isBlank()) return true
        if (!isWellFormedConfiguredPath(pathStr)) return false

        // A relative path cannot be checked without a project root, so a null basePath makes any
        // non-blank value invalid.
        val basePath = project.basePath ?: return false
        val resolvedPath = try {
            val rel = Paths.get(pathStr)
            // Relative values are taken from the project root, the same rule resolveAgainstProject
            // applies when the path is read.
            val abs = if (rel.isAbsolute) rel else Paths.get(basePath).resolve(rel)
            abs.normalize()
        } catch (_: Exception) {
            return false
        }

        val file = resolvedPath.toFile()
        // Beyond existing as a directory, the path must also pass the layout heuristic below.
        if (!file.exists() || !file.isDirectory) return false

        // 必须为 DevEco 安装目录结构，拒绝 SDK/JDK 根等误填路径。
        return looksLikeDevEcoInstallation(resolvedPath)
    }
    
    /**
     * 获取默认鸿蒙工程路径：仅当项目根下存在与约定目录名一致的文件夹时（默认 harmonyApp / harmonyapp）返回；
     * 不得杜撰不存在的路径。
     */
    fun getDefaultOhosPath(project: Project): Path? {
        // Exact candidate names are tried first, then a case-insensitive scan of the project root;
        // the scan returns the first match in listFiles order.
        val basePath = project.basePath ?: return null
        val baseDir = Paths.get(basePath).toFile()
        if (!baseDir.isDirectory) {
            return null
        }
        for (name in DEFAULT_OHOS_DIR_CANDIDATES) {
            val candidate = Paths.get(basePath, name)
            val f = candidate.toFile()
            if (f.exists() && f.isDirectory) {
                return candidate.normalize()
            }
        }
        // 兼容大小写不一致的目录名（如 HarmonyApp）
        return baseDir.listFiles()
            ?.firstOrNull { it.isDirectory && it.name.equals("harmonyapp", ignoreCase = true) }
            ?.toPath()
            ?.normalize()
    }

    /**
     * 改写 `local.properties` 后，编辑器里若仍是旧文档，磁盘与缓冲会不一致。
     * 在 UI 线程上执行；仅当当前文档**没有未保存修改**时才 [FileDocumentManager.reloadFromDisk]，避免覆盖用户未保存内容。
     */
    fun reloadLocalPropertiesEditorIfUnmodified(project: Project?, file: VirtualFile) {
        // The work is deferred to the UI thread, and disposal is rechecked inside because the
        // project may close before the runnable runs; a null project skips that check.
        ApplicationManager.getApplication().invokeLater {
            if (project != null && project.isDisposed) return@invokeLater
            val docManager = FileDocumentManager.getInstance()
            val document = docManager.getDocument(file) ?: return@invokeLater
            // Documents with unsaved edits are left alone so the reload never discards the user's
            // typing.
            if (docManager.isDocumentUnsaved(document)) return@invokeLater
            docManager.reloadFromDisk(document)
        }
    }

    /**
     * 告知 VFS `local.properties` 的外部写入，并在文档未修改时重新加载编辑器内容。
     */
    fun refreshLocalPropertiesVfs(project: Project) {
        val basePath = project.basePath ?: return
        val f = File(basePath, LOCAL_PROPERTIES_FILE)
        if (!f.isFile) return
        // refreshAndFindFileByIoFile makes the VFS pick up the external write first, so the reload
        // sees the new content.
        val vf = LocalFileSystem.getInstance().refreshAndFindFileByIoFile(f) ?: return
        reloadLocalPropertiesEditorIfUnmodified(project, vf)
    }

    /**
     * 每次从磁盘读取 `local.properties`，避免依赖 `project.baseDir` 的 VFS 缓存在外部编辑后与磁盘不一致。
     */
    private fun loadLocalPropertiesFromDisk(project: Project): Properties? {
        val basePath = project.basePath ?: return null
        val f = File(basePath, LOCAL_PROPERTIES_FILE)
        // A missing or non-regular file yields null, which lets callers fall through to the VFS
        // read.
        if (!f.isFile) return null
        return try {
            Properties().apply {
                FileInputStream(f).use { load(it) }
            }
        } catch (e: Exception) {
            // Load failures are logged and also treated as no properties.
            LOG.warn("loadLocalPropertiesFromDisk: ${e.message}")
            null
        }
    }

    private fun readPropertyFromDisk(project: Project, propertyName: String): String? {
        // Values that are blank after trimming become null, so the elvis chains in callers move on
        // to the next source.
        return loadLocalPropertiesFromDisk(project)?.getProperty(propertyName)?.trim()?.takeIf { it.isNotEmpty() }
    }
    
    /**
     * 查找 local.properties 文件
     */
    private fun findLocalPropertiesFile(project: Project): VirtualFile? {
        val basePath = project.basePath ?: return null
        val localPropertiesPath = Paths.get(basePath, LOCAL_PROPERTIES_FILE)
        
        val file = File(localPropertiesPath.toString())
        // Existence is checked on disk first, then the VFS child is looked up, which can still be
        // null if the VFS has not seen the file.
        if (!file.exists() || !file.isFile) return null
        
        val baseDir = project.baseDir ?: return null
        return baseDir.findChild(LOCAL_PROPERTIES_FILE)
    }
    
    /**
     * 从 local.properties 读取属性
     */
    private fun readProperty(localPropertiesFile: VirtualFile, propertyName: String): String? {
        // Any read or parse error yields null, the same as an absent key.
        return try {
            val properties = Properties()
            localPropertiesFile.inputStream.use { stream ->
                properties.load(stream)
            }
            properties.getProperty(propertyName)?.trim()
        } catch (e: Exception) {
            null
        }
    }
    
    /**
     * Windows 下配置项须可供 [Paths.get] 安全解析；盘符相对的 `D:xxx` 形式、路径中的控制字符等视为误配。
     * 非 Windows 不拦截（恒 true）。
     */
    fun isWellFormedConfiguredPath(pathStr: String): Boolean {
        // Blank input passes, and every non-Windows system passes without inspection.
        if (pathStr.isBlank()) return true
        val os = System.getProperty("os.name").lowercase()
        if (!os.contains("win")) return true
        val t = pathStr.trim()
        if (t.any { it == '\u0000' || it == '\t' }) return false
        // Example: "D:" and "D:foo" are rejected, while "D:\foo" and "D:/foo" pass.
        if (WINDOWS_DRIVE_RELATIVE_CONFIGURED_PATH.matches(t)) return false
        return true
    }

    /**
     * 按本插件的 Explicit 规则解析鸿蒙子工程路径字符串（相对路径相对于工程根）。非规范误配将返回 null。
     * 与 [getOhosProjectPath] 的单路径解析完全一致。
     */
    fun resolveExplicitOhosPath(pathStr: String, project: Project): Path? {
        return validateAndResolvePath(pathStr, project)
    }

    /**
     * 在已知「无法作为当前工程的鸿蒙子工程」的前提下，说明 [getOhosProjectPath] 为 null 的主因，
     * 供用户可操作（区别于从未填写）。
     */
    fun describeOhosPathUnavailable(project: Project): String {
        // Uses the same disk-then-VFS lookup as getOhosProjectPaths, so a comma list or a missing
        // folder counts as configured but invalid.
        val raw = readPropertyFromDisk(project, OHOS_PATH_PROPERTY)
            ?: findLocalPropertiesFile(project)?.let { readProperty(it, OHOS_PATH_PROPERTY) }
        return if (raw.isNullOrBlank()) {
            "HarmonyOS project path not configured in local.properties"
        } else {
            "local.ohos.path is invalid or project structure incomplete."
        }
    }
    
    /**
     * 验证并解析路径
     */
    private fun validateAndResolvePath(pathStr: String, project: Project): Path? {
        // Blank values, malformed Windows forms, a missing project root and strings that Paths.get
        // rejects all yield null.
        if (pathStr.isBlank()) return null
        if (!isWellFormedConfiguredPath(pathStr)) return null
        
        val basePath = project.basePath
        if (basePath == null) return null
        
        val path = try {
            Paths.get(pathStr)
        } catch (e: Exception) {
            return null
        }
        
        // 如果是相对路径，相对于项目根目录解析
        val resolvedPath = if (path.isAbsolute) {
            path.normalize()
        } else {
            Paths.get(basePath).resolve(path).normalize()
        }

        // The configured directory must exist; its value is returned normalized and, for relative
        // input, anchored at the project root.
        if (File(resolvedPath.toString()).exists() && File(resolvedPath.toString()).isDirectory) {
            return resolvedPath
        }
        // Example: a configured "HarmonyApp" that does not exist while the folder on disk is
        // "harmonyapp" still resolves through the case-insensitive default search; a trailing
        // slash still counts as one segment.
        if (!path.isAbsolute && path.nameCount == 1) {
            val seg = pathStr.trim().trim('/', '\\')
            if (seg.isNotEmpty() && seg.equals("harmonyapp", ignoreCase = true)) {
                return getDefaultOhosPath(project)
            }
        }
        return null
    }
    
    /**
     * 获取 local.properties 文件
     */
    fun getLocalPropertiesFile(project: Project): VirtualFile? {
        // Null when local.properties is missing on disk or the VFS cannot find it under
        // project.baseDir.
        return findLocalPropertiesFile(project)
    }
}
