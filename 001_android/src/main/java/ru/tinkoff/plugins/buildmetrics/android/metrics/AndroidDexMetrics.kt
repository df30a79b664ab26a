/*
 * Runs apk analyzer queries on each apk and turns the results into metrics. The base metrics,
 * total method references and dex file count, come from a single dexReferences call per apk. When
 * addExtendedMetrics is set, two more passes call dexPackages and filesTypeCount, so each apk is
 * analyzed up to three times. The output lists all base metrics for every apk first, then package
 * counts, then file type counts.
 */
package ru.tinkoff.plugins.buildmetrics.android.metrics

import java.io.File

import ru.tinkoff.plugins.buildmetrics.android.utils.ApkAnalyzer
import ru.tinkoff.plugins.buildmetrics.api.labels.Label
import ru.tinkoff.plugins.buildmetrics.api.metrics.Metric

/**
 * Contains apk dex references metrics.
 *
 * Name of metrics:
 * - application_package_methods_count
 * - application_dex_files_count
 * - application_dex_packages_count (extended)
 * - application_package_files_type_count (extended)
 */
fun androidDexMetrics(
    apkFiles: List<File>,
    apkAnalyzer: ApkAnalyzer,
    addExtendedMetrics: Boolean = false
): List<Metric<*>> {
    return mutableListOf<Metric<*>>()
        .apply {
            addAll(dexMetrics(apkFiles, apkAnalyzer))
            if (addExtendedMetrics) {
                addAll(dexPackagesMetrics(apkFiles, apkAnalyzer))
                addAll(apkFilesCountMetrics(apkFiles, apkAnalyzer))
            }
        }
}

/**
 * Both metrics for an apk come from the same map, whose keys are dex files and whose values are
 * method counts. For example, {classes.dex=60000, classes2.dex=12000} gives a methods count of
 * 72000 and a dex files count of 2.
 */
private fun dexMetrics(apkFiles: List<File>, apkAnalyzer: ApkAnalyzer): List<Metric<Int>> {
    return apkFiles
        .flatMap { apkFile ->
            apkAnalyzer
                .dexReferences(apkFile.path)
                .let { dexToMethodsCount ->
                    listOf(
                        dexMethodsCountMetric(apkFile, dexToMethodsCount),
                        dexFilesCountMetric(apkFile, dexToMethodsCount.keys)
                    )
                }
        }
}

/**
 * An empty map sums to 0, so an apk with no reported dex files still gets a metric with value 0.
 */
private fun dexMethodsCountMetric(apkFile: File, dexToMethodsCount: Map<String, Int>): Metric<Int> {
    return Metric(
        name = "application_package_methods_count",
        value = dexToMethodsCount
            .values
            .sum(),
        labels = listOf(
            Label(
                key = "file_name",
                value = apkFile.name
            )
        )
    )
}

private fun dexFilesCountMetric(apkFile: File, dexFiles: Set<String>): Metric<Int> {
    return Metric(
        name = "application_dex_files_count",
        value = dexFiles.size,
        labels = listOf(
            Label(
                key = "file_name",
                value = apkFile.name
            )
        )
    )
}

/**
 * The map returned by dexPackages is turned into (type, count) pairs, and each pair becomes one
 * metric labelled by content type.
 */
private fun dexPackagesMetrics(apkFiles: List<File>, apkAnalyzer: ApkAnalyzer): List<Metric<Int>> {
    return apkFiles
        .flatMap { apkFile ->
            apkAnalyzer.dexPackages(apkLocation = apkFile.path).toList()
                .map { (type: Char, count: Int) ->
                    dexPackagesCountMetric(
                        apkFile = apkFile,
                        type = type,
                        count = count
                    )
                }
        }
}

private fun dexPackagesCountMetric(apkFile: File, type: Char, count: Int): Metric<Int> {
    // Single-letter codes map to label values. Any other letter becomes "undefined", so distinct
    // unknown codes for the same apk end up with identical labels.
    val metricValueType = when (type) {
        'P' -> "packages"
        'C' -> "classes"
        'M' -> "methods"
        'F' -> "fields"
        else -> "undefined"
    }
    return Metric(
        name = "application_dex_packages_count",
        value = count,
        labels = listOf(
            Label(
                key = "file_name",
                value = apkFile.name
            ),
            Label(
                key = "content_type",
                value = metricValueType
            )
        )
    )
}

private fun apkFilesCountMetrics(apkFiles: List<File>, apkAnalyzer: ApkAnalyzer): List<Metric<Int>> {
    return apkFiles.flatMap { apkFile ->
        apkFilesCountMetric(apkFile, apkAnalyzer)
    }
}

/**
 * Emits one metric per entry from filesTypeCount, using the type string unchanged as the
 * files_type label.
 */
private fun apkFilesCountMetric(apkFile: File, apkAnalyzer: ApkAnalyzer): List<Metric<Int>> {
    return apkAnalyzer.filesTypeCount(apkLocation = apkFile.path)
        .map { (type, count) ->
            Metric(
                name = "application_package_files_type_count",
                value = count,
                labels = listOf(
                    Label(
                        key = "file_name",
                        value = apkFile.name
                    ),
                    Label(
                        key = "files_type",
                        value = type
                    )
                )
            )
        }
}
