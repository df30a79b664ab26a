package ru.tinkoff.plugins.buildmetrics.android.utils

import java.io.File

/**
 * A file named directly must have the extension or the call throws, but a directory is searched
 * recursively and files with other extensions are skipped; paths that don't exist yield nothing.
 */
internal fun List<File>.findFilesWithExtension(extension: String): List<File> = flatMap { file ->
    when {
        // The extension check is case-sensitive, so "APP.APK" is rejected.
        file.isFile -> when {
            file.extension == extension -> listOf(file)
            else -> error("File '$file' is not $extension.")
        }
        file.isDirectory -> {
            // walkTopDown also yields the directory itself and its subfolders, and the isFile
            // check drops them.
            file.walkTopDown()
                .filter { childFile -> childFile.isFile && childFile.extension == extension }
                .toList()
        }
        else -> emptyList()
    }
}

/**
 * Throws for a file named directly without the apk extension. A folder yields every .apk beneath
 * it, at any depth.
 */
internal fun findApkFiles(files: List<File>): List<File> = files.findFilesWithExtension("apk")

/**
 * Same rules as findApkFiles for .aab bundles: a direct non-aab file throws, directories are
 * walked recursively.
 */
internal fun findAabFiles(files: List<File>): List<File> = files.findFilesWithExtension("aab")
