/*
 * Defines the wizard template that creates a Kotlin Multiplatform project with OHOS support. The
 * template builder declares three boolean options and a package-name widget. The two checkbox
 * parameters are captured into lateinit variables while the widget list is built. When the wizard
 * runs, the recipe reads their values, casts the template data to module data and passes the
 * choices to the project recipe.
 */
package org.lorvenor.kmp.tools.wizard.projectwizard

import com.android.tools.idea.wizard.template.BooleanParameter
import com.android.tools.idea.wizard.template.Category
import com.android.tools.idea.wizard.template.CheckBoxWidget
import com.android.tools.idea.wizard.template.FormFactor
import com.android.tools.idea.wizard.template.ModuleTemplateData
import com.android.tools.idea.wizard.template.PackageNameWidget
import com.android.tools.idea.wizard.template.Template
import com.android.tools.idea.wizard.template.TemplateConstraint
import com.android.tools.idea.wizard.template.WizardUiContext
import com.android.tools.idea.wizard.template.booleanParameter
import com.android.tools.idea.wizard.template.impl.defaultPackageNameParameter
import com.android.tools.idea.wizard.template.template
import org.lorvenor.kmp.tools.wizard.common.getImage
import org.lorvenor.kmp.tools.wizard.projectwizard.recipes.kotlinMultiplatformProjectRecipe

val kotlinMultiplatformTemplate: Template =
    template {
        name = "KMP OHOS Support"
        description = "Generate a Kotlin Multiplatform project"
        minApi = 23
        constraints = listOf(TemplateConstraint.AndroidX, TemplateConstraint.Kotlin)
        category = Category.Other
        formFactor = FormFactor.Mobile
        screens = listOf(WizardUiContext.NewProject, WizardUiContext.NewProjectExtraDetail)

        // Both variables are assigned inside the widgets call below, so reading either one before
        // that call runs would throw UninitializedPropertyAccessException.
        lateinit var isAndroidEnable: BooleanParameter
        lateinit var isIosEnable: BooleanParameter
        // Not shown as a widget, so the recipe always receives its default value.
        val isIncludeComposeUi =
            booleanParameter {
                name = "Include Compose UI(CMP)"
                default = false
                help =
                    "Checked: full OHOS Compose template (x64 + cinterop + extra deps). Unchecked (default): reduced arm64-only template."
            }
        widgets(
            CheckBoxWidget(
                booleanParameter {
                    name = "Android"
                    default = true
                    help = "Include Android target. UI: Compose Multiplatform (Jetpack Compose) or native."
                }.also {
                    // Keeps a reference to the same parameter object the checkbox edits, so the
                    // recipe later sees the user's choice through it.
                    isAndroidEnable = it
                },
            ),
            CheckBoxWidget(
                booleanParameter {
                    name = "iOS"
                    default = true
                    help = "Include iOS target. UI: Compose Multiplatform (SwiftUI-style) or native."
                }.also { isIosEnable = it },
            ),
            PackageNameWidget(
                defaultPackageNameParameter,
            ),
        )

        // The lambda defers loading the thumbnail image until the wizard calls it.
        thumb = { getImage("KMPTemplate", "ohos") }

        // The cast throws ClassCastException if the wizard supplies template data that is not
        // module data. Desktop is always passed as enabled, so the user cannot turn it off.
        recipe = {
            kotlinMultiplatformProjectRecipe(
                data = it as ModuleTemplateData,
                packageName = it.packageName,
                isAndroidEnable = isAndroidEnable.value,
                isIosEnable = isIosEnable.value,
                isDesktopEnable = true,
                isComposeUiEnable = isIncludeComposeUi.value,
            )
        }
    }
