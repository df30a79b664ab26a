package ru.tinkoff.plugins.buildmetrics.android.utils

import java.io.File

/**
 * A file named directly must be an .apk or the call throws, but a directory is searched
 * recursively and non-apk files are skipped; paths that don't exist yield nothing.
 */
internal fun findApkFiles(files: List<File>): List<File> = files.flatMap { file ->
    when {
        // The extension check is case-sensitive, so "APP.APK" is rejected.
        file.isFile -> when {
            file.extension == "apk" -> listOf(file)
            else -> error("File '$file' is not apk.")
        }
        file.isDirectory -> {
            file.walkTopDown()
                .filter { childFile -> childFile.isFile && childFile.extension == "apk" }
                .toList()
        }
        else -> emptyList()
    }
}

/**
 * Same rules as findApkFiles for .aab bundles: a direct non-aab file throws, directories are
 * walked recursively.
 */
internal fun findAabFiles(files: List<File>): List<File> = files.flatMap { file ->
    when {
        file.isFile -> when {
            file.extension == "aab" -> listOf(file)
            else -> error("File '$file' is not aab.")
        }
        file.isDirectory -> {
            file.walkTopDown()
                .filter { childFile -> childFile.isFile && childFile.extension == "aab" }
                .toList()
        }
        else -> emptyList()
    }
}
