// Stands in for Android Studio's template DSL (com.android.tools.idea.wizard.template): templates,
// parameters, widgets, thumbnails and the recipe executor that writes the new project's files.
package com.android.tools.idea.wizard.template

import java.io.File
import java.net.URL

typealias Recipe = RecipeExecutor.(TemplateData) -> Unit

enum class TemplateConstraint { AndroidX, Kotlin, Compose }

enum class Category { Activity, Fragment, Application, Other }

enum class FormFactor { Mobile, Wear, Tv, Automotive, Generic }

enum class WizardUiContext { NewProject, NewProjectExtraDetail, NewModule, MenuEntry, ActivityGallery, FragmentGallery }

class Thumb(val path: () -> URL)

abstract class Parameter<T>(val name: String, val help: String?, val default: T) {
    var value: T = default
}

class BooleanParameter(name: String, help: String?, default: Boolean) : Parameter<Boolean>(name, help, default)

/**
 * This stub's StringParameter holds only name, help and default, unlike Android Studio's, which
 * also carries constraints and a suggest function.
 */
class StringParameter(name: String, help: String?, default: String) : Parameter<String>(name, help, default)

sealed class Widget<T>(val parameter: Parameter<T>)

class CheckBoxWidget(parameter: BooleanParameter) : Widget<Boolean>(parameter)

class PackageNameWidget(parameter: StringParameter) : Widget<String>(parameter)

class BooleanParameterBuilder {
    var name: String = ""
    var help: String? = null
    var default: Boolean = false
}

fun booleanParameter(block: BooleanParameterBuilder.() -> Unit): BooleanParameter =
    BooleanParameterBuilder().apply(block).let { BooleanParameter(it.name, it.help, it.default) }

interface TemplateData

class ProjectTemplateData(val rootDir: File) : TemplateData

class ModuleTemplateData(
    val projectTemplateData: ProjectTemplateData,
    val rootDir: File,
    val packageName: String,
) : TemplateData

/** What a recipe may do to the new project; the stand-in writes files on disk. */
interface RecipeExecutor {
    /**
     * Only save and createDirectory are declared here, while Android Studio's RecipeExecutor also
     * declares further steps such as addDependency and mergeXml.
     */
    fun save(source: String, to: File)

    fun createDirectory(at: File)
}

interface Template {
    val name: String
    val description: String
    val minSdk: Int
    val constraints: Collection<TemplateConstraint>
    val category: Category
    val formFactor: FormFactor
    val uiContexts: Collection<WizardUiContext>
    val widgets: Collection<Widget<*>>
    val recipe: Recipe
    fun thumb(): Thumb
}

class TemplateBuilder {
    var name: String = ""
    var description: String = ""
    var minApi: Int = 1
    var constraints: Collection<TemplateConstraint> = listOf()
    var category: Category = Category.Other
    var formFactor: FormFactor = FormFactor.Generic
    var screens: Collection<WizardUiContext> = listOf()
    var thumb: () -> Thumb = { Thumb { URL("file:/") } }
    var recipe: Recipe? = null
    private val widgetList = mutableListOf<Widget<*>>()

    fun widgets(vararg widgets: Widget<*>) {
        widgetList += widgets
    }

    /** A thumbnail file beside the template's class. */
    fun thumb(block: () -> File) {
        thumb = { Thumb { block().toURI().toURL() } }
    }

    fun build(): Template = object : Template {
        override val name = this@TemplateBuilder.name
        override val description = this@TemplateBuilder.description
        override val minSdk = minApi
        override val constraints = this@TemplateBuilder.constraints
        override val category = this@TemplateBuilder.category
        override val formFactor = this@TemplateBuilder.formFactor
        override val uiContexts = screens
        override val widgets = widgetList.toList()
        override val recipe = requireNotNull(this@TemplateBuilder.recipe) { "template $name has no recipe" }
        private val thumbFactory = this@TemplateBuilder.thumb
        override fun thumb(): Thumb = thumbFactory()
    }
}

fun template(block: TemplateBuilder.() -> Unit): Template = TemplateBuilder().apply(block).build()

abstract class WizardTemplateProvider {
    abstract fun getTemplates(): List<Template>
}
