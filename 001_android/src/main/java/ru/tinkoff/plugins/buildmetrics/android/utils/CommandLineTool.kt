package ru.tinkoff.plugins.buildmetrics.android.utils

import java.io.File
import java.util.concurrent.TimeUnit

internal class CommandLineToolResult(
    val exitCode: Int,
    val output: String,
    val errorOutput: String
)

/**
 * Runs a command-line tool: its path, or the command of that name on PATH when the path is null.
 * The process is killed once timeoutMs has passed.
 */
internal fun runCommandLineTool(
    toolName: String,
    toolPath: String?,
    arguments: List<String>,
    timeoutMs: Long
): CommandLineToolResult {
    /**
     * Output goes to files rather than pipes, so a tool that writes a lot cannot block on a full
     * pipe while it is being waited on.
     */
    val outputFile = File.createTempFile(toolName, ".out")
    val errorFile = File.createTempFile(toolName, ".err")
    try {
        val process = ProcessBuilder(listOf(toolPath ?: toolName) + arguments)
            .redirectOutput(outputFile)
            .redirectError(errorFile)
            .start()
        if (!process.waitFor(timeoutMs, TimeUnit.MILLISECONDS)) {
            // Waiting after the kill ensures the process has exited before its output files are
            // deleted.
            process.destroyForcibly().waitFor()
            error("'$toolName' did not finish in $timeoutMs ms.")
        }
        return CommandLineToolResult(process.exitValue(), outputFile.readText(), errorFile.readText())
    } finally {
        // Runs on success, on failure and on timeout alike.
        outputFile.delete()
        errorFile.delete()
    }
}

/**
 * The tool's standard output; a nonzero exit throws with the tool's error output.
 */
internal fun CommandLineToolResult.outputOrThrow(toolName: String): String {
    check(exitCode == 0) { "'$toolName' failed with exit code $exitCode: ${errorOutput.trim()}" }
    return output
}

/**
 * Splits on single spaces and drops empty pieces, so "-a  -b" gives two options. A quoted value
 * that contains spaces is split too.
 */
internal fun optionsList(options: String?): List<String> =
    options?.split(' ')?.filter { it.isNotBlank() }.orEmpty()
