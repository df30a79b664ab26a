/*
 * Metrics factory that finds apk files in the configured locations when create() runs. It passes
 * them, together with its apk analyzer and extended-metrics flag, to androidDexMetrics.
 */
package ru.tinkoff.plugins.buildmetrics.android.metrics

import java.io.File

import ru.tinkoff.plugins.buildmetrics.android.utils.ApkAnalyzer
import ru.tinkoff.plugins.buildmetrics.android.utils.ApkAnalyzerImpl
import ru.tinkoff.plugins.buildmetrics.android.utils.findFilesWithExtension
import ru.tinkoff.plugins.buildmetrics.api.factories.Factory
import ru.tinkoff.plugins.buildmetrics.api.metrics.Metric

internal class AndroidDexMetricsFactory(
    private val apkLocations: List<File>,
    private val apkAnalyzer: ApkAnalyzer = ApkAnalyzerImpl(),
    private val addExtendedMetrics: Boolean = false
) : Factory.Metrics {

    /**
     * Builds an ApkAnalyzerImpl from an optional path, options and a timeout that defaults to
     * 600_000 ms, or ten minutes. Extended metrics stay off unless requested.
     */
    constructor(
        apkLocations: List<File>,
        apkAnalyzerPath: String? = null,
        apkAnalyzerOpts: String? = null,
        timeoutMs: Long = 600_000,
        addExtendedMetrics: Boolean = false
    ) : this(
        apkLocations,
        ApkAnalyzerImpl(
            apkAnalyzerPath,
            apkAnalyzerOpts,
            timeoutMs
        ),
        addExtendedMetrics
    )

    /**
     * Because the search runs here, apk files that appear after construction are picked up, and
     * finding no files yields an empty metrics list.
     */
    override fun create(): List<Metric<*>> {
        return androidDexMetrics(
            apkFiles = apkLocations.findFilesWithExtension("apk"),
            apkAnalyzer = apkAnalyzer,
            addExtendedMetrics = addExtendedMetrics
        )
    }
}
