/*
 * Turns each bundle into a temporary .apks archive, asks the bundle tool for that archive's sizes,
 * and emits one application_package_size_bytes metric for each reported size type. Each metric is
 * labelled with the bundle's file name and the normalized size type. The public function hands off
 * to the download-size helper. That helper calls generateApksFromAab before getSize and removes
 * the archive once the sizes are mapped. A failed build stops the whole collection through
 * error().
 */
package ru.tinkoff.plugins.buildmetrics.android.metrics

import java.io.File

import org.gradle.api.logging.Logger

import ru.tinkoff.plugins.buildmetrics.android.utils.BundleTool
import ru.tinkoff.plugins.buildmetrics.api.labels.Label
import ru.tinkoff.plugins.buildmetrics.api.metrics.Metric

/**
 * Contains package size metrics from aab file.
 *
 * Name of metrics:
 * - application_package_size_bytes
 */
fun androidAabMetrics(
    aabFiles: List<File>,
    bundleTool: BundleTool,
    logger: Logger
): List<Metric<*>> {
    val metrics = mutableListOf<Metric<*>>()
    metrics.addAll(aabDownloadSizeMetrics(aabFiles, bundleTool, logger))
    return metrics
}

private fun aabDownloadSizeMetrics(
    aabFiles: List<File>,
    bundleTool: BundleTool,
    logger: Logger
): List<Metric<Long>> {
    // The archive is deleted only after getSize has read it. A failed delete only logs a warning,
    // and generateApksFromAab removes the leftover file on the next run.
    return aabFiles.flatMap { aabFile ->
        val apks = generateApksFromAab(aabFile, bundleTool)
        val sizes = bundleTool.getSize(apksArchiveLocation = apks.path)

        // Size types are lowercased and trimmed, so " MAX " becomes the label value "max".
        val metrics = sizes.map { (sizeType: String, size: Long) ->
            Metric(
                name = "application_package_size_bytes",
                value = size,
                labels = listOf(
                    Label(
                        key = "file_name",
                        value = aabFile.name
                    ),
                    Label(
                        key = "size_type",
                        value = sizeType
                            .lowercase()
                            .trim()
                    )
                )
            )
        }
        if (!apks.delete()) {
            logger.warn("Failed to delete file $apks")
        }
        return@flatMap metrics
    }
}

private fun generateApksFromAab(aabFile: File, bundleTool: BundleTool): File {
    // The archive sits beside the bundle and shares its base name, so out/app-release.aab gives
    // out/app-release.apks. A stale archive is removed first, and if it can't be removed, error()
    // throws IllegalStateException.
    val apks = File(aabFile.parentFile, "${aabFile.nameWithoutExtension}.apks")
    if (apks.exists() && !apks.delete()) {
        error("Failed to delete file '$apks'.")
    }

    val buildApkResult = bundleTool.buildApks(aabFile.path, apks.path)
    // Any nonzero result from buildApks counts as failure and aborts metrics for every bundle, not
    // only this one.
    if (buildApkResult != 0) {
        error("Failed to generate apks file from bundle '$aabFile'.")
    }
    return apks
}
