package ru.tinkoff.plugins.buildmetrics.android.utils

/**
 * The bundletool command-line tool.
 */
public interface BundleTool {

    /**
     * Builds an .apks archive from the bundle and returns the tool's exit code.
     */
    public fun buildApks(aabLocation: String, apksLocation: String): Int

    /**
     * Download sizes of the .apks archive by size type, e.g. MIN and MAX.
     */
    public fun getSize(apksArchiveLocation: String): Map<String, Long>
}

internal class BundleToolImpl(
    private val bundleToolPath: String? = null,
    private val bundleToolOpts: String? = null,
    private val timeoutMs: Long = 600_000
) : BundleTool {

    /**
     * This call does not throw on failure; the caller gets the exit code. Extra options follow the
     * subcommand's own flags.
     */
    override fun buildApks(aabLocation: String, apksLocation: String): Int =
        runCommandLineTool(
            TOOL_NAME,
            bundleToolPath,
            listOf("build-apks", "--bundle=$aabLocation", "--output=$apksLocation") + optionsList(bundleToolOpts),
            timeoutMs
        ).exitCode

    /**
     * get-size prints a CSV header of size types and a row of sizes, e.g. "MIN,MAX" and "912,1176".
     */
    override fun getSize(apksArchiveLocation: String): Map<String, Long> {
        // Destructuring takes the first two non-blank lines, and output with fewer than two lines
        // throws.
        val (sizeTypes, sizes) = runCommandLineTool(
            TOOL_NAME,
            bundleToolPath,
            listOf("get-size", "total", "--apks=$apksArchiveLocation"),
            timeoutMs
        ).outputOrThrow(TOOL_NAME)
            .lines()
            .filter { it.isNotBlank() }
            .map { line -> line.trim().split(',') }
        // Types and sizes are paired by position, and zip drops extra columns on either side. A
        // size that isn't a number throws.
        return sizeTypes.zip(sizes.map { it.toLong() }).toMap()
    }

    private companion object {
        const val TOOL_NAME = "bundletool"
    }
}
