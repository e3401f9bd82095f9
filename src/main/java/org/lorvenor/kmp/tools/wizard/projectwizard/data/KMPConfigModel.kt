/*
 * Holds the project wizard's choices as Compose state: three platform flags, a Compose UI flag and
 * a package name, all starting off or empty.
 */
package org.lorvenor.kmp.tools.wizard.projectwizard.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.android.tools.idea.wizard.model.WizardModel

class KMPConfigModel : WizardModel() {
    var isAndroidEnable by mutableStateOf(false)
    var isIOSEnable by mutableStateOf(false)
    var isHarmonyEnable by mutableStateOf(false)
    var isIncludeComposeUi by mutableStateOf(false)
    var packageName by mutableStateOf("")

    override fun handleFinished() {

    }
}
