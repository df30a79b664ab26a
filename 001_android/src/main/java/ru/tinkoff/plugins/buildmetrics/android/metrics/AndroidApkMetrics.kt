/*
 * Produces one raw-size metric per apk file. Each metric holds the byte count from Files.size and
 * is labelled with the file name and size_type "raw".
 */
package ru.tinkoff.plugins.buildmetrics.android.metrics

import java.io.File
import java.nio.file.Files

import ru.tinkoff.plugins.buildmetrics.api.labels.Label
import ru.tinkoff.plugins.buildmetrics.api.metrics.Metric

/**
 * Contains apk raw size metrics.
 *
 * Name of metrics:
 * - application_package_size_bytes
 */
fun androidApkMetrics(apkFiles: List<File>): List<Metric<*>> {
    return mutableListOf<Metric<*>>()
        .apply {
            addAll(androidApkRawSizeMetrics(apkFiles))
        }
}

private fun androidApkRawSizeMetrics(apkFiles: List<File>): List<Metric<Long>> {
    return apkFiles.map(::apkFileToRawSizeMetric)
}

private fun apkFileToRawSizeMetric(apkFile: File): Metric<Long> {
    // Each input must be an existing regular file whose extension is exactly "apk", and the match
    // is case-sensitive, so "APP.APK" fails. A failing file makes check throw
    // IllegalStateException, so no metrics are returned for the whole list.
    check(apkFile.extension == "apk" && apkFile.isFile) {
        "Failed to get apk size, because file '$apkFile' is not apk."
    }

    return Metric(
        name = "application_package_size_bytes",
        value = Files.size(apkFile.toPath()),
        labels = listOf(
            Label(
                key = "file_name",
                value = apkFile.name
            ),
            Label(
                key = "size_type",
                value = "raw"
            )
        )
    )
}
