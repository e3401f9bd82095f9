/*
 * Holds a snapshot of a project's build settings (bundle name, version, SDK versions, selected
 * product, build mode, output paths) together with its per-module models, as an immutable data
 * class. The defaults mark values not yet read, such as a version code of -1. Module lookups scan
 * the modules list on each call rather than keeping an index. toString prints a short summary
 * instead of every field.
 */
package org.lorvenor.kmp.tools.ohos.sync.model

import com.intellij.openapi.project.Project

/**
 * 鸿蒙项目完整模型（整合工程级 + 模块级信息）
 */
data class OhosProjectModel(
    // ========== 工程级信息 ==========

    /** 项目对象 */
    val project: Project? = null,

    /** 项目名称 */
    val projectName: String = "",

    /** 项目路径 */
    val projectPath: String = "",

    /** App 包名 */
    val outputJsonBundleName: String = "",

    /** 当前生效版本号（-1 表示无效） */
    val outputJsonVersionCode: Int = -1,

    /** 当前生效版本名称 */
    val outputJsonVersionName: String = "",

    /** 包类型 */
    val bundleType: String = "app",

    /** 编译 SDK 版本信息 */
    val compileSdkVersion: ApiVersion = ApiVersion(),

    /** 兼容 SDK 版本信息 */
    val compatibleSdkVersion: ApiVersion = ApiVersion(),

    /** 目标 SDK 版本信息 */
    val targetSdkVersion: ApiVersion = ApiVersion(),

    /** 是否跨平台 */
    val isCrossPlatform: Boolean = false,

    /** 参数文件 */
    val parameterFile: String = "",

    /** 工程中的依赖组件 */
    val dependencies: List<OhosDependency> = emptyList(),

    /** 当前选择的产品（默认 default） */
    val selectProductName: String = "default",

    /** 当前构建模式（debug release） */
    val buildMode: String = "debug",

    /** 当前模块 build 目录 */
    val moduleBuildDir: String = "",

    /** 打包产物输出完整路径 */
    val buildPath: String = "",

    /** 生成的构建缓存文件目录 */
    val buildCacheDir: String = "",

    /** 总工程的路径 */
    val overallProjectPaths: List<String> = emptyList(),

    // ========== 模块级信息列表 ==========

    /** 模块属性列表 */
    val modules: List<OhosModuleModel> = emptyList()
) {
    // ========== 工具方法 ==========

    /**
     * 根据模块名称获取模块信息
     */
    fun findModule(name: String): OhosModuleModel? {
        // Linear scan with an exact, case-sensitive match. If several modules share the name, the
        // first in list order wins, and null is returned when none matches.
        return modules.find { it.moduleName == name }
    }

    /**
     * 获取所有入口模块（moduleType = entry）
     */
    fun entryModules(): List<OhosModuleModel> {
        // Exact match on "entry", so a type spelled with other casing is left out. Keeps list
        // order and returns an empty list when no module qualifies.
        return modules.filter { it.moduleType == "entry" }
    }

    /**
     * Leaves out the Project reference, paths, SDK versions and dependencies, and shows modules
     * only by name, for example version=1.0.0(1000000) and modules=[entry, library].
     */
    override fun toString(): String {
        return buildString {
            append("OhosProjectModel(")
            append("name=$projectName, ")
            append("bundle=$outputJsonBundleName, ")
            append("version=$outputJsonVersionName($outputJsonVersionCode), ")
            append("product=$selectProductName, ")
            append("buildMode=$buildMode, ")
            append("modules=${modules.map { it.moduleName }}")
            append(")")
        }
    }
}
