// Stands in for the IntelliJ Platform's ProjectActivity (postStartupActivity).
package com.intellij.openapi.startup

import com.intellij.openapi.project.Project

interface ProjectActivity {
    suspend fun execute(project: Project): Any?
}
