/*
 * Tests the three Android metric factories on real files built in the temporary folder. dex()
 * compiles classes taken from the test class path into a dex file, zip() packs named byte arrays
 * into an archive, and run() starts an external tool in the folder and fails on a nonzero exit.
 * The dex test computes its expected counts on its own by reading the dex files with the Dex
 * library. The aab test makes a bundle with aapt2 and bundletool, and these tools must be on PATH.
 */
package ru.tinkoff.plugins.buildmetrics.android.metrics

import com.android.dex.Dex
import com.android.dx.command.dexer.DxContext
import com.android.dx.command.dexer.Main
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import ru.tinkoff.plugins.buildmetrics.api.metrics.Metric

/**
 * The factories with the real tools: bundletool and aapt2, and the apkanalyzer stand-in, found on
 * PATH (stubs/ first). Packages are made here: dex files by dalvik-dx from Kotlin's own classes.
 */
class AndroidMetricsFactoriesTest {

    /**
     * JUnit gives each test a fresh folder, and every helper writes under it. run() also uses it
     * as the working directory, so relative outputs such as "linked.apk" and "bundles/app.aab"
     * land here.
     */
    @TempDir
    lateinit var dir: File

    /**
     * Copies each class's bytecode into "<name>-classes", keeping its package folders, then runs
     * dx on that folder and returns dir/name. A class that is not on the test class path fails on
     * the !! below.
     */
    private fun dex(name: String, vararg classNames: String): File {
        val classesDir = File(dir, "$name-classes")
        classNames.forEach { className ->
            val path = className.replace('.', '/') + ".class"
            // "kotlin.Pair" becomes "kotlin/Pair.class", which is both the resource path and the
            // file under classesDir; mkdirs creates the "kotlin" folder first.
            File(classesDir, path).apply { parentFile.mkdirs() }
                .writeBytes(javaClass.classLoader.getResource(path)!!.readBytes())
        }
        val context = DxContext()
        Main(context).runDx(Main.Arguments(context).apply {
            // The output name and the input folders are set before makeOptionsObjects() is called
            // inside apply.
            outName = File(dir, name).path
            fileNames = arrayOf(classesDir.path)
            makeOptionsObjects()
        })
        return File(dir, name)
    }

    /**
     * Entries go in the map's iteration order. use() closes the stream, which finishes the archive
     * before the caller reads it.
     */
    private fun zip(file: File, entries: Map<String, ByteArray>): File {
        ZipOutputStream(file.outputStream()).use { zip ->
            entries.forEach { (name, bytes) ->
                zip.putNextEntry(ZipEntry(name))
                zip.write(bytes)
            }
        }
        return file
    }

    /**
     * Tool output goes to the test's own console. waitFor() has no timeout, and a nonzero exit
     * fails with the full command line in the message.
     */
    private fun run(vararg command: String, workDir: File = dir) {
        val process = ProcessBuilder(*command).directory(workDir).inheritIO().start()
        check(process.waitFor() == 0) { "${command.joinToString(" ")} failed" }
    }

    /**
     * Keys each metric by its label values, e.g. listOf("first.apk", "raw") to 100. If two metrics
     * have the same labels, associate keeps the last one.
     */
    private fun List<Metric<*>>.values() = associate { metric -> metric.labels.map { it.value } to metric.value }

    @Test
    fun `apk raw size of every apk in a folder`() {
        // The files are a 100-byte apk at the top, a 7-byte apk one level down, and a text file
        // that must be skipped.
        val apks = File(dir, "apks").apply { mkdirs() }
        val first = File(apks, "first.apk").apply { writeBytes(ByteArray(100)) }
        val second = File(apks, "nested/second.apk").apply { parentFile.mkdirs(); writeBytes(ByteArray(7)) }
        File(apks, "notes.txt").writeText("not an apk")

        val metrics = AndroidApkMetricsFactory(listOf(apks)).create()

        assertEquals(setOf("application_package_size_bytes"), metrics.map { it.name }.toSet())
        // The keys use bare file names, so the nested apk is found but its folder does not show in
        // the label.
        assertEquals(
            mapOf(listOf("first.apk", "raw") to first.length(), listOf("second.apk", "raw") to second.length()),
            metrics.values()
        )
    }

    @Test
    fun `dex metrics count what the dex files hold, extended metrics only when asked for`() {
        // classes.dex holds Pair, and classes2.dex holds Triple and Unit.
        val dexFiles = listOf(dex("classes.dex", "kotlin.Pair"), dex("classes2.dex", "kotlin.Triple", "kotlin.Unit"))
        // The apk holds both dex files plus one .txt entry, which gives the expected file-type
        // counts of dex 2 and txt 1.
        val apk = zip(
            File(dir, "app.apk"),
            dexFiles.associate { it.name to it.readBytes() } + ("res/raw/notes.txt" to ByteArray(1))
        )
        val dexes = dexFiles.map { Dex(it) }
        // Each method is keyed by declaring class, name, return type and parameter types, so the
        // toSet() at the assertion counts a method that sits in both dex files only once.
        val methods = dexes.flatMap { dex ->
            val types = dex.typeNames()
            dex.methodIds().map { id ->
                val proto = dex.protoIds()[id.protoIndex]
                listOf(types[id.declaringClassIndex], dex.strings()[id.nameIndex], types[proto.returnTypeIndex]) +
                    dex.readTypeList(proto.parametersOffset).types.map { types[it.toInt()] }
            }
        }
        val fields = dexes.flatMap { dex ->
            dex.fieldIds().map { id ->
                listOf(dex.typeNames()[id.declaringClassIndex], dex.strings()[id.nameIndex], dex.typeNames()[id.typeIndex])
            }
        }
        // Only descriptors that start with "L" are class types; primitives and arrays ("[...") are
        // dropped. The set removes classes named in both dex files.
        val classes = dexes.flatMap { it.typeNames() }.filter { it.startsWith("L") }.toSet()
        // Every enclosing package counts. "Lkotlin/jvm/internal/Foo;" gives the parts [kotlin,
        // jvm, internal] and yields "kotlin", "kotlin.jvm" and "kotlin.jvm.internal".
        val packages = classes.flatMap { descriptor ->
            val parts = descriptor.drop(1).split('/').dropLast(1)
            parts.indices.map { parts.take(it + 1).joinToString(".") }
        }

        val base = AndroidDexMetricsFactory(listOf(apk), apkAnalyzerPath = null).create()
        val extended = AndroidDexMetricsFactory(listOf(apk), apkAnalyzerPath = null, addExtendedMetrics = true).create()

        assertEquals(listOf("application_package_methods_count", "application_dex_files_count"), base.map { it.name })
        // The expected method count is the sum of the per-dex method ids, not deduplicated, unlike
        // the extended "methods" value.
        assertEquals(listOf(dexes.sumOf { it.methodIds().size }, 2), base.map { it.value })
        // The extended run must begin with exactly the two base metrics; only the metrics after
        // them are the per-apk counts.
        assertEquals(base, extended.take(2))
        assertEquals(
            mapOf(
                listOf("app.apk", "packages") to packages.toSet().size,
                listOf("app.apk", "classes") to classes.size,
                listOf("app.apk", "methods") to methods.toSet().size,
                listOf("app.apk", "fields") to fields.toSet().size,
                listOf("app.apk", "dex") to 2,
                listOf("app.apk", "txt") to 1
            ),
            extended.drop(2).values()
        )
    }

    @Test
    fun `aab download sizes through bundletool, and a file that is no bundle fails`() {
        val manifest = File(dir, "AndroidManifest.xml").apply {
            writeText(
                """<manifest xmlns:android="http://schemas.android.com/apk/res/android" """ +
                    """package="com.example" android:versionCode="1"><application/></manifest>"""
            )
        }
        // --proto-format writes the compiled manifest as protobuf, the form a bundle module holds.
        // -I points at the platform's framework resources.
        run(
            "aapt2", "link", "--proto-format", "-I", "/usr/share/android-framework-res/framework-res.apk",
            "--manifest", manifest.path, "-o", "linked.apk"
        )
        val protoManifest = java.util.zip.ZipFile(File(dir, "linked.apk")).use { linked ->
            linked.getInputStream(linked.getEntry("AndroidManifest.xml")).readBytes()
        }
        // Lays out the base module as bundletool build-bundle reads it: the manifest under
        // manifest/ and the code under dex/.
        zip(
            File(dir, "base.zip"),
            mapOf("manifest/AndroidManifest.xml" to protoManifest, "dex/classes.dex" to dex("classes.dex", "kotlin.Pair").readBytes())
        )
        // The output folder must exist before bundletool writes into it.
        val bundles = File(dir, "bundles").apply { mkdirs() }
        run("bundletool", "build-bundle", "--modules=base.zip", "--output=bundles/app.aab")

        val metrics = AndroidAabMetricsFactory(listOf(bundles), bundleToolPath = null).create()

        // Each bundle gives a min and a max size, in that order, labelled by the bundle's file
        // name.
        assertEquals(listOf(listOf("app.aab", "min"), listOf("app.aab", "max")), metrics.map { m -> m.labels.map { it.value } })
        assertEquals(true, metrics.all { (it.value as Long) > 0 })
        // The intermediate .apks archive must not be left beside the bundle.
        assertFalse(File(bundles, "app.apks").exists())

        // A text file with the .aab extension, named directly rather than through a folder, must
        // make create() throw with this exact message.
        val notBundle = File(dir, "broken.aab").apply { writeText("not a bundle") }
        assertEquals(
            "Failed to generate apks file from bundle '$notBundle'.",
            assertThrows<IllegalStateException> {
                AndroidAabMetricsFactory(listOf(notBundle), bundleToolPath = null).create()
            }.message
        )
    }
}
