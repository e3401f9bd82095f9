/*
 * Holds one shared, mutable project reference, which is null until assigned;
 * Constant.getProjectDir reads it.
 */
package org.lorvenor.kmp.tools.ohos.log.global

import com.intellij.openapi.project.Project

object GlobalData {
    var project: Project? = null
}
