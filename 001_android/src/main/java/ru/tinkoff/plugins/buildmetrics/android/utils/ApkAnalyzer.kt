package ru.tinkoff.plugins.buildmetrics.android.utils

/**
 * The Android SDK's apkanalyzer command-line tool.
 */
public interface ApkAnalyzer {

    /**
     * Method reference count by dex file name.
     */
    public fun dexReferences(apkLocation: String): Map<String, Int>

    /**
     * Count of packages (P), classes (C), methods (M) and fields (F) in the apk's dex files.
     */
    public fun dexPackages(apkLocation: String): Map<Char, Int>

    /**
     * Count of the apk's files by extension.
     */
    public fun filesTypeCount(apkLocation: String): Map<String, Int>
}

internal class ApkAnalyzerImpl(
    private val apkAnalyzerPath: String? = null,
    private val apkAnalyzerOpts: String? = null,
    private val timeoutMs: Long = 600_000
) : ApkAnalyzer {

    /**
     * Each line is a dex name, a tab and a count, e.g. "classes.dex\t1200". A count that isn't a
     * number throws, and for a repeated name the last line wins.
     */
    override fun dexReferences(apkLocation: String): Map<String, Int> =
        run("dex", "references", apkLocation).associate { line ->
            line.substringBefore('\t') to line.substringAfter('\t').trim().toInt()
        }

    /**
     * Lines are keyed by their first character, so each output line counts once under its kind
     * letter. Blank lines were already dropped, so first() has a character to read.
     */
    override fun dexPackages(apkLocation: String): Map<Char, Int> =
        run("dex", "packages", apkLocation).groupingBy { line -> line.first() }.eachCount()

    /**
     * Paths ending in '/' are folders and are skipped. "res/raw/a.txt" counts under "txt", and a
     * name with no dot counts as having no extension.
     */
    override fun filesTypeCount(apkLocation: String): Map<String, Int> =
        run("files", "list", apkLocation)
            .filterNot { path -> path.endsWith('/') }
            .groupingBy { path -> path.substringAfterLast('/').substringAfterLast('.', "") }
            .eachCount()

    /**
     * Options from apkAnalyzerOpts go before the subcommand. A nonzero exit throws before any
     * parsing, and blank lines never reach the parsers.
     */
    private fun run(vararg arguments: String): List<String> =
        runCommandLineTool(TOOL_NAME, apkAnalyzerPath, optionsList(apkAnalyzerOpts) + arguments, timeoutMs)
            .outputOrThrow(TOOL_NAME)
            .lines()
            .filter { it.isNotBlank() }

    private companion object {
        const val TOOL_NAME = "apkanalyzer"
    }
}
