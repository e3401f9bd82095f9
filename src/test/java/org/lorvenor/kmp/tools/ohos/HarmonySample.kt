package org.lorvenor.kmp.tools.ohos

import com.intellij.idea.StandInIde
import java.io.File

/**
 * A copy of the sample KMP project in [dir] whose local.deveco.path is [deveco] (the DevEco stand-in by default),
 * and a fresh copy of the device state where HDC_STATE_DIR points (set for the tests in pom.xml).
 */
fun harmonySample(dir: File, deveco: String = File("stubs/deveco").absolutePath): File {
    File("src/test/resources/sample").copyRecursively(dir, overwrite = true)
    File(dir, "local.properties").apply { writeText(readText().replace("@DEVECO@", deveco)) }
    File(System.getenv("HDC_STATE_DIR")).apply { deleteRecursively(); File("src/test/resources/device").copyRecursively(this) }
    return dir
}

/** Runs [command] until its output satisfies [done] (at most 5 s) and returns the last output. */
fun StandInIde.poll(command: String, done: (String) -> Boolean): String {
    val end = System.currentTimeMillis() + 5000
    while (true) {
        val out = quietly { run(command) }
        if (done(out) || System.currentTimeMillis() > end) return out
        Thread.sleep(200)
    }
}
