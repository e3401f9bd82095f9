/*
 * Unit tests for each parser of the cross-language index, run on small files written into a
 * temporary folder. The write helper creates parent folders before writing. The project is built
 * lazily because dir is only injected after the instance is constructed. The tests follow the
 * chain from an ArkTS import through oh-package.json5 dependencies, the module's Index.d.ts, the
 * C++ Init descriptor table and header declarations, to a Kotlin function annotated @CName.
 */
package org.lorvenor.kmp.tools.language

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiManager
import org.jetbrains.kotlin.psi.KtFile
import org.lorvenor.kmp.tools.language.cross.parser.ArktsParser
import org.lorvenor.kmp.tools.language.cross.parser.CppInitParser
import org.lorvenor.kmp.tools.language.cross.parser.DependencyParser
import org.lorvenor.kmp.tools.language.cross.parser.DtsParser
import org.lorvenor.kmp.tools.language.cross.parser.HeaderParser
import org.lorvenor.kmp.tools.language.cross.parser.KotlinParser
import org.lorvenor.kmp.tools.language.cross.parser.PackageJsonParser
import org.lorvenor.kmp.tools.language.util.FileInfoUtil
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.util.function.BiFunction

/** The parsers of the cross-language index (C11–C13): import → oh-package.json5 → Index.d.ts → C++ Init → header → Kotlin @CName. */
class CrossIndexRulesTest {
    @TempDir
    lateinit var dir: File
    private val project by lazy { Project("p", dir.path) }

    private fun write(path: String, text: String) = File(dir, path).apply { parentFile.mkdirs(); writeText(text) }

    @Test
    fun `imports of a native library are read in the default and the named form`() {
        // Both the default form and the named form (with odd spacing and a trailing comma) are
        // read, while the namespace import "import * as ns" is not listed.
        val page = write("Index.ets", "import testNapi from 'libnative.so';\n  import { add , sub, } from \"libmath.so\"\nimport * as ns from 'libns.so'\n")
        assertEquals(listOf("[testNapi] libnative.so", "[add, sub] libmath.so"),
            ArktsParser.getOriginImportInfos(project, page.path).map { "${it.names} ${it.specifier}" })
    }

    @Test
    fun `only file dependencies that are folders resolve, and the module name is the package name without the leading lib and trailing so`() {
        // The JSON5 text holds a line comment and trailing commas, which the parser has to accept.
        val pkg = write("entry/oh-package.json5", "{\n  // native part\n  \"dependencies\": {\n    \"libnative.so\": \"file:./src/main/cpp/types/libnative\",\n" +
            "    \"har\": \"file:./libs/x.har\",\n    \"remote\": \"^1.0.0\",\n  },\n}\n")
        val types = File(dir, "entry/src/main/cpp/types/libnative")
        write("entry/src/main/cpp/types/libnative/oh-package.json5", "{ \"name\": \"libnative.so\", \"types\": \"./Index.d.ts\" }")
        write("entry/src/main/cpp/types/libnative/Index.d.ts", "")
        write("entry/libs/x.har", "")
        assertEquals(mapOf("libnative.so" to types.path), PackageJsonParser.getDependencyMap(project, pkg.path))
        val module = DependencyParser.getModuleInfo(project, types.path)
        // libnative.so yields the module name native, the d.ts path comes from the package's types
        // field, and scanDir is the cpp folder two levels above the types folder.
        assertEquals(listOf("native", File(types, "Index.d.ts").toPath(), File(dir, "entry/src/main/cpp").path),
            listOf(module.libName, File(module.dtsName).toPath().normalize(), module.scanDir))
    }

    @Test
    fun `exports, the Init descriptor table of the module and header functions are found by name and position`() {
        val dts = write("Index.d.ts", "export const add: (a: number, b: number) => number;\nexport function sub(a: number): number;\n")
        // Positions are 0-based: add starts at character 13 after "export const ", and sub at
        // character 16 after "export function ".
        assertEquals(listOf("add 0:13", "sub 1:16"), DtsParser.getFunctions(FileInfoUtil.getFileInfo(dts.path)).map { "${it.str} ${it.line}:${it.character}" })
        // A second module named other, with its own descriptor table in InitOther, comes first, so
        // the lookup for the module entry must skip it.
        val cpp = write("napi_init.cpp", """
            static napi_module otherModule = { .nm_register_func = InitOther, .nm_modname = "other", };
            static napi_value InitOther(napi_env env, napi_value exports) { napi_property_descriptor d[] = {{"mul", nullptr, Mul, nullptr, nullptr, nullptr, napi_default, nullptr}}; }
            static napi_value Init(napi_env env, napi_value exports)
            {
                napi_property_descriptor desc[] = {
                    {"add", nullptr, Add, nullptr, nullptr, nullptr, napi_default, nullptr},
                    { "sub", nullptr, Sub, nullptr, nullptr, nullptr, napi_default, nullptr }
                };
            }
            static napi_module demoModule = {
                .nm_register_func = Init,
                .nm_modname = "entry",
                .reserved = { 0 },
            };
        """.trimIndent())
        val link = CppInitParser.getMap(FileInfoUtil.getFileInfo(cpp.path), "entry").single()
        // Rows with and without inner spaces are both read, mapping the exported names add and sub
        // to the C++ functions Add and Sub.
        assertEquals(listOf("entry", "Init", mapOf("add" to "Add", "sub" to "Sub")), listOf(link.moduleName, link.registerName, link.exportMethods))
        val h = write("api.h", "#ifdef __cplusplus\nextern \"C\" {\n#endif\nextern int add(int a, int b);\n")
        assertEquals(listOf("add 3:11"), HeaderParser.getFunctions(FileInfoUtil.getFileInfo(h.path)).map { "${it.str} ${it.line}:${it.character}" })
    }

    @Test
    fun `a Kotlin function in an object links its @CName literal to its name, other annotations do not`() {
        // Installs a file factory so that PsiManager yields a KtFile for the written Kotlin file.
        PsiManager.fileFactory = BiFunction { p, vf -> KtFile(p, vf) }
        val kt = write("Native.kt", "object Native {\n    @Suppress(\"x\")\n    fun plain() = 1\n    @CName(\"sub\")\n    fun sub(a: Int): Int = -a\n}\n")
        val link = KotlinParser.getLinks(project, FileInfoUtil.getFileInfo(kt.path)).single()
        // The link's source is the @CName literal at 3:12 (after four spaces and @CName(") and its
        // target is the function name at 4:8 (after "    fun ").
        assertEquals(listOf("sub 3:12", "sub 4:8"), listOf(link.src, link.dst).map { "${it.str} ${it.line}:${it.character}" })
    }
}
