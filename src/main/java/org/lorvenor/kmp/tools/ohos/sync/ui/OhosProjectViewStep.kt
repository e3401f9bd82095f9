/*
 * Shows or hides the HarmonyOS project tree through a single IDE module named HarmonyOSApp, whose
 * .iml sits under the KMP project's .idea/modules. showView validates the OHOS directory first.
 * Inside a write action it then finds or creates the module, clears its content entries and, when
 * the structure is valid and the directory is in the VFS, adds that directory as the only content
 * root with build and dependency folders excluded. An invalid structure leaves the module with no
 * content root, and an error dialog is queued on the EDT afterwards. hideView deletes the .iml and
 * disposes the module.
 */
package org.lorvenor.kmp.tools.ohos.sync.ui

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.module.EmptyModuleType
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ContentEntry
import com.intellij.openapi.roots.ModuleRootManager
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vfs.StandardFileSystems
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFileManager
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import org.lorvenor.kmp.tools.ohos.sync.OhosProjectValidator

object OhosProjectViewStep {
    private val LOG = Logger.getInstance(OhosProjectViewStep::class.java)

    /** 项目根目录下需要排除的目录名（相对于 ohosProjectPath） */
    private val PROJECT_EXCLUDE_DIRS = setOf(
        "node_modules",
        "oh_modules",
        "build",
        ".hvigor",
        ".arkui-x/android/.gradle",
        ".arkui-x/android/app/build",
        ".arkui-x/android/library/build",
        ".arkui-x/android/app/.cxx",
        ".arkui-x/android/library/.cxx",
        ".arkui-x/ios/build",
        ".appanalyzer"
    )

    /** 子模块目录下需要排除的目录名（相对于每个模块目录） */
    private val MODULE_EXCLUDE_DIRS = setOf(
        "node_modules",
        "oh_modules",
        "build",
        ".test",
        ".cxx",
        ".preview"
    )

    /**
     * The module name serves as both the lookup key and the .iml filename, so showView and
     * hideView must use the same value.
     */
    private const val DEVECO_PROJECT_VIEW_NAME = "HarmonyOSApp"

    fun showView(project: Project, kmpProjectPath: Path, ohosProjectPath: Path) {
        // 1. 判断项目结构是否合法
        val validationResult = OhosProjectValidator.validateProject(ohosProjectPath)
        // Validation runs before the write action, and the same result decides whether the error
        // dialog is shown after it.
        val isValid = validationResult.isValid

        //  Must run in write thread
        ApplicationManager.getApplication().runWriteAction {
            try {
                val moduleManager = ModuleManager.getInstance(project)
                // Reusing an existing module keeps repeated showView calls from creating
                // duplicates; only its content entries are rebuilt below.
                var m = moduleManager.findModuleByName(DEVECO_PROJECT_VIEW_NAME)
                if (m == null) {
                    //  新建 HarmonyOSApp.iml 前确保 .idea/modules 存在（Windows 上若缺失会导致 Kotlin IDE 生成脚本写文件失败）
                    val imlPath = kmpProjectPath.toAbsolutePath().normalize()
                        .resolve(".idea/modules/$DEVECO_PROJECT_VIEW_NAME.iml")
                    try {
                        Files.createDirectories(imlPath.parent)
                    } catch (e: IOException) {
                        LOG.error(
                            "Cannot create .idea/modules for $DEVECO_PROJECT_VIEW_NAME (.iml parent missing causes Kotlin/IDE file generators to fail on Windows). Path: ${imlPath.parent}",
                            e
                        )
                        // Leaves the whole write action, so no module is created and nothing is
                        // committed. The error dialog below still appears if validation failed.
                        return@runWriteAction
                    }
                    m = moduleManager.newModule(imlPath, EmptyModuleType.getInstance().id)
                }

                // Root changes are staged on this model and take effect only when it is committed
                // below.
                val modifiableModel = ModuleRootManager.getInstance(m).modifiableModel

                // 2. 清空之前的内容入口
                modifiableModel.contentEntries.forEach { entry ->
                    modifiableModel.removeContentEntry(entry)
                }

                // 3. 添加 content root（文件不存在时 VfsUtil.findFile 返回 null）
                if (isValid) {
                    // refreshIfNeeded is true, so a directory that exists on disk but is not yet
                    // known to the VFS can still be found.
                    val ohosSdkRoot = VfsUtil.findFile(ohosProjectPath, true)
                    if (ohosSdkRoot == null) {
                        LOG.warn("Cannot find ohosProjectPath in VFS, skip step")
                    } else {
                        val contentEntry = modifiableModel.addContentEntry(ohosSdkRoot)
                        //  排除构建产物等目录
                        addProjectExcludeDirs(ohosProjectPath, contentEntry)
                        addSubModuleExcludeDirs(ohosProjectPath, contentEntry)
                    }
                }

                // 4. 提交修改
                modifiableModel.commit()

                // This is logged even when validation failed or the directory was missing from the
                // VFS, because those cases still commit a module with its entries cleared.
                LOG.info("HarmonyOS project view added successfully")
            } catch (e: Exception) {
                LOG.error("Error showing HarmonyOS project view", e)
            }
        }

        // 5. 如果不合法，显示警告（必须在 EDT 上执行）
        if (!isValid) {
            ApplicationManager.getApplication().invokeLater {
                val missingInfo = validationResult.getMissingFilesMessage()
                Messages.showErrorDialog(
                    project,
                    "The HarmonyOS project structure is invalid: $ohosProjectPath\n\n" +
                            "Missing files:\n$missingInfo",
                    "Project Structure Error"
                )
            }
        }
    }

    fun hideView(project: Project, kmpProjectPath: Path) {
        try {
            val moduleManager = ModuleManager.getInstance(project)
            // Returns before touching the disk when no module with that name is loaded, so an .iml
            // file on its own is left in place.
            val m = moduleManager.findModuleByName(DEVECO_PROJECT_VIEW_NAME) ?: return

            // 1. 删除 HarmonyOSApp.iml 文件
            val imlFilePath = kmpProjectPath.resolve(".idea/modules/$DEVECO_PROJECT_VIEW_NAME.iml")
            if (imlFilePath.toFile().exists()) {
                imlFilePath.toFile().delete()
            }

            // 2. 从模块管理器中移除模块
            moduleManager.disposeModule(m)

            LOG.info("HarmonyOS project view hidden")
        } catch (e: Exception) {
            LOG.error("Error hiding HarmonyOS project view", e)
        }
    }

    /**
     * 根据 PROJECT_EXCLUDE_DIRS 列表添加排除目录。
     */
    private fun addProjectExcludeDirs(
        projectPath: Path,
        contentEntry: com.intellij.openapi.roots.ContentEntry,
    ) {
        // Entries with slashes, such as .arkui-x/android/app/build, resolve to nested paths under
        // the project root.
        for (relPath in PROJECT_EXCLUDE_DIRS) {
            val excludePath = projectPath.resolve(relPath)
            if (excludePath.toFile().exists()) {
                contentEntry.addExcludeFolder(pathToDefaultUrl(excludePath))
            }
        }
    }

    /**
     * 为所有子模块添加排除目录。
     * 扫描 ohosProjectPath 下的一级非隐藏子目录，若含模块标识文件则为其配置排除。
     */
    private fun addSubModuleExcludeDirs(
        projectPath: Path,
        contentEntry: com.intellij.openapi.roots.ContentEntry,
    ) {
        val projectDir = projectPath.toFile()
        // Only the immediate children that are not hidden are scanned. listFiles returns null when
        // the path cannot be listed, and the safe call then skips all module exclusions.
        projectDir.listFiles()?.filter { it.isDirectory && !it.name.startsWith(".") }?.forEach { moduleDir ->
            // 检测是否是鸿蒙模块（包含 module.json5、oh-package.json5 或 build-profile.json5）
            val isModuleDir =
                moduleDir.resolve("module.json5").exists() ||
                    moduleDir.resolve("oh-package.json5").exists() ||
                    moduleDir.resolve("build-profile.json5").exists()

            // For example, a child named entry that holds module.json5 gets entry/build and
            // entry/oh_modules excluded when those folders exist.
            if (isModuleDir) {
                addModuleExcludeDirs(moduleDir.toPath(), contentEntry)
            }
        }
    }

    /**
     * 为单个模块目录添加排除目录。
     * 直接在 ohosProjectPath 的 content entry 上添加模块目录下的排除。
     */
    private fun addModuleExcludeDirs(
        modulePath: Path,
        contentEntry: com.intellij.openapi.roots.ContentEntry,
    ) {
        // All module exclusions go onto the one project-level content entry, because every module
        // directory scanned lies inside that root.
        for (excludeRel in MODULE_EXCLUDE_DIRS) {
            val excludePath = modulePath.resolve(excludeRel)
            if (excludePath.toFile().exists()) {
                contentEntry.addExcludeFolder(pathToDefaultUrl(excludePath))
            }
        }
    }

    /**
     * 将绝对文件系统路径转为 IDEA URL（如 file:///D:/.../lib）。
     */
    private fun pathToDefaultUrl(path: Path): String =
        VirtualFileManager.constructUrl(StandardFileSystems.FILE_PROTOCOL, FileUtil.toSystemIndependentName(path.toString()))
}
