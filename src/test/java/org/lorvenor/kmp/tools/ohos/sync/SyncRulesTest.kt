/*
 * Checks the sync rules below the IDE: OhosConfigParser reading JSON5 module and app files, the
 * full validator against the pre-sync one imported as PreSyncValidator, OhosProjectPath resolving
 * local.ohos.path and DevEco paths, and, in a running StandInIde, the local.properties guard and
 * HarmonyLocalPropertiesSupport. Fixtures are written with put, which creates parent folders and
 * returns the file.
 */
package org.lorvenor.kmp.tools.ohos.sync

import com.intellij.idea.StandInIde
import com.intellij.notification.Notification
import com.intellij.openapi.project.Project
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.lorvenor.kmp.tools.ohos.harmonySample
import org.lorvenor.kmp.tools.ohos.poll
import org.lorvenor.kmp.tools.ohos.sync.parser.ModuleJson5Info
import org.lorvenor.kmp.tools.ohos.sync.parser.OhosConfigParser
import org.lorvenor.kmp.tools.ohos.sync.validation.OhosProjectValidator as PreSyncValidator
import java.io.File

class SyncRulesTest {
    private fun File.put(path: String, text: String) = File(this, path).apply { parentFile.mkdirs(); writeText(text) }

    @Test
    fun `JSON5 configs keep slashes and quotes inside strings, drop comments and trailing commas`(@TempDir dir: File) {
        // The text mixes single and double quotes, line and block comments, trailing commas, a //
        // inside a string, and escaped quotes.
        dir.put("entry/src/main/module.json5", """
            {
              // the entry module
              'module': {
                "name": "entry", /* block */
                "type": 'entry',
                "description": "see https://example.com/a \"b\"",
                "deviceTypes": ["phone", "tablet",],
                "pages": "${'$'}profile:main_pages",
                "abilities": [{"name": "MainAbility",},],
              },
            }""".trimIndent())
        // A module.json5 directly under entry is ignored, since the result comes from
        // src/main/module.json5.
        dir.put("entry/module.json5", """{"module": {"type": "har", "abilities": [{"name": "Legacy"}]}}""")
        // The pages string comes back as a one-element list.
        assertEquals(ModuleJson5Info("entry", "entry", listOf("phone", "tablet"), "", listOf("\$profile:main_pages"), listOf("MainAbility")),
            OhosConfigParser.parseModuleJson5(dir.toPath().resolve("entry")))
        // With no module.json5 at all, the ability name falls back to EntryAbility.
        assertEquals("EntryAbility", OhosConfigParser.parseAbilityName(dir.toPath().resolve("none")))
        // app.json5 is looked up in AppScope; the name is trimmed and a blank one is no name.
        dir.put("AppScope/app.json5", "{'app': {'bundleName': ' com.example.app ', // id\n}}")
        assertEquals("com.example.app", OhosConfigParser.parseBundleNameFromAppJson5(dir.toPath()))
        dir.put("AppScope/app.json5", "{'app': {'bundleName': ' '}}")
        assertNull(OhosConfigParser.parseBundleNameFromAppJson5(dir.toPath()))
    }

    @Test
    fun `both validators report every missing part, and the pre-sync one the broken build profile`(@TempDir dir: File) {
        val root = File(dir, "app").also { File("src/test/resources/sample/harmonyApp").copyRecursively(it) }
        // A URL value and a trailing line comment must still parse for the pre-sync check to pass.
        root.put("oh-package.json5", """{"modelVersion": "5.0.0", "repository": "https://example.com/app", // c
            |"dependencies": {}}""".trimMargin())
        assertEquals(PreSyncValidator.ValidationResult(true), PreSyncValidator().validate(root.toPath()))
        assertTrue(OhosProjectValidator.validateProject(root.toPath()).isValid)

        fun profileErrors(text: String) = root.put("build-profile.json5", text).let { PreSyncValidator().validate(root.toPath()).errors }
        // An empty products array and a missing modules array are both reported, app first.
        assertEquals(listOf("build-profile.json5: 'app.products' array is empty", "build-profile.json5: missing 'modules' array"),
            profileErrors("{'app': {'products': [],},}"))
        // A product needs targetSdkVersion or compatibleSdkVersion, and an empty modules array is
        // its own error.
        assertEquals(listOf("build-profile.json5: missing SDK version on first product (need 'targetSdkVersion' and/or 'compatibleSdkVersion')",
            "build-profile.json5: 'modules' array is empty, at least one module is required"),
            profileErrors("{'app': {'products': [{'name': 'default'}]}, 'modules': []}"))
        // With no app section only that error shows, though modules is empty too.
        assertEquals(listOf("build-profile.json5: missing 'app' section"), profileErrors("{'modules': []}"))
        // A top-level array is not accepted as the build profile.
        assertTrue(profileErrors("[1]").single().startsWith("build-profile.json5: invalid JSON5 format"))

        File(root, "hvigor").deleteRecursively()
        File(root, "oh-package.json5").renameTo(File(root, "oh-package.json"))
        File(root, "AppScope/app.json5").delete()
        // The renamed oh-package file is not among these missing files, unlike in the pre-sync
        // errors below.
        assertEquals(listOf("hvigor/ directory (or hvigor-config.json5)", "AppScope/app.json5"), OhosProjectValidator.validateProject(root.toPath()).missingFiles)
        // drop(1) skips the first error, which comes from build-profile.json5 still holding [1].
        assertEquals(listOf("Missing required file: oh-package.json5", "Missing required: hvigor/ directory or hvigor-config.json5",
            "Missing required file: AppScope/app.json5"), PreSyncValidator().validate(root.toPath()).errors.drop(1))
        assertFalse(OhosProjectValidator.validateProject(File(dir, "none").toPath()).isValid)
    }

    @Test
    fun `local ohos path resolves one relative path, no comma list, and a casing of harmonyApp`(@TempDir dir: File) {
        val project = Project("p", dir.path)
        File(dir, "harmonyApp").mkdirs()
        // Each call rewrites local.properties with the value and resolves it again.
        fun ohosPath(value: String) = dir.put("local.properties", "local.ohos.path=$value\n").let { OhosProjectPath.getOhosProjectPath(project) }
        assertEquals(File(dir, "harmonyApp").toPath(), ohosPath("x/../harmonyApp"))
        // A value differing only in case resolves to the existing harmonyApp folder.
        assertEquals(File(dir, "harmonyApp").toPath(), ohosPath("HarmonyApp"))
        // A comma-separated list resolves to nothing.
        assertNull(ohosPath("harmonyApp, other"))
        assertEquals("local.ohos.path is invalid or project structure incomplete.", OhosProjectPath.describeOhosPathUnavailable(project))
        assertEquals(File(dir, "harmonyApp").toPath(), ohosPath(""))
        assertTrue(OhosProjectPath.isAbsolutePathUnderOhosProject(project, "$dir/harmonyApp/../harmonyApp/entry/a.ets"))
        // harmonyApp2 shares the text prefix but is a sibling, so the check compares path parts.
        assertFalse(OhosProjectPath.isAbsolutePathUnderOhosProject(project, "$dir/harmonyApp2/a.ets"))
        assertTrue(OhosProjectPath.isValidDevEcoPath(File("stubs/deveco").absolutePath, project))
        assertFalse(OhosProjectPath.isValidDevEcoPath("harmonyApp", project))
        assertFalse(OhosProjectPath.isValidDevEcoPath("/no/such/deveco", project))
    }

    @Test
    fun `the local properties guard ignores comments and reverts an invalid HarmonyOS path, Harmony keys are only appended`(@TempDir dir: File) {
        val ide = StandInIde.start(harmonySample(dir))
        ide.run("wait")
        val shown = { Notification.SHOWN.filter { it.project == ide.project }.map { "${it.title}: ${it.content}" } }
        // A commented key is not checked, so no notification appears.
        ide.run("insert local.properties end \"#local.ohos.path=old\\n\"")
        ide.run("save local.properties")
        assertEquals(listOf<String>(), shown())
        // The two ^ positions bound the value, so this edit and the next insert change harmonyApp
        // to composeApp.
        ide.run("delete local.properties ^local.ohos.path= ^local.ohos.path=harmonyApp")
        ide.run("insert local.properties ^local.ohos.path= composeApp")
        ide.run("save local.properties")
        val text = ide.poll("text local.properties") { "=harmonyApp" in it }
        assertEquals(listOf("local.ohos.path=harmonyApp", "#local.ohos.path=old"), text.lines().filter { "local.ohos.path" in it })
        // The notice lists what composeApp lacks, starting with build-profile.json5.
        assertTrue(shown().single().startsWith("Invalid HarmonyOS Path: local.ohos.path is invalid and has been reverted.\nMissing files:\n- build-profile.json5\n"))
        ide.run("save local.properties")

        // Keys in the text, commented ones too, are not appended again.
        val props = File(dir, "local.properties")
        // Written straight to disk: a set module key and a commented debug task key.
        props.appendText("kmpHarmonyGradleModule=shared\n# harmonyPublishDebugTask=x\n")
        HarmonyLocalPropertiesSupport.ensureInProject(ide.project)
        // Lets the queued append run before the file is read.
        StandInIde.drainDispatch()
        // Only the release task is appended, so a key counts as present even when it is commented.
        assertEquals(listOf("harmonyPublishReleaseTask=publishReleaseBinariesToHarmonyApp"), props.readLines().takeLastWhile { !it.startsWith("#") })
        // The commented debug key gives no value, so the default debug task is returned.
        assertEquals(listOf("shared", "publishDebugBinariesToHarmonyApp"),
            listOf(HarmonyLocalPropertiesSupport.getKmpGradleModule(ide.project), HarmonyLocalPropertiesSupport.getPublishDebugTask(ide.project)))
    }
}
