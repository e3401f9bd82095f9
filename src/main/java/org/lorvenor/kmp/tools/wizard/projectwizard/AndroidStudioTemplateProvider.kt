/*
 * Registers the Kotlin Multiplatform project template with the Android Studio new-project wizard
 * through a template provider.
 */
package org.lorvenor.kmp.tools.wizard.projectwizard

import com.android.tools.idea.wizard.template.Template
import com.android.tools.idea.wizard.template.WizardTemplateProvider

class AndroidStudioTemplateProvider : WizardTemplateProvider() {
    override fun getTemplates(): List<Template> {
        return listOf(kotlinMultiplatformTemplate)
    }
}
