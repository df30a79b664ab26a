/*
 * Metrics factory that gathers .apk files from its locations when create() runs and reports their
 * raw sizes through androidApkMetrics.
 */
package ru.tinkoff.plugins.buildmetrics.android.metrics

import java.io.File

import ru.tinkoff.plugins.buildmetrics.android.utils.findFilesWithExtension
import ru.tinkoff.plugins.buildmetrics.api.factories.Factory
import ru.tinkoff.plugins.buildmetrics.api.metrics.Metric

internal class AndroidApkMetricsFactory(
    private val apkLocations: List<File>
) : Factory.Metrics {

    override fun create(): List<Metric<*>> {
        return androidApkMetrics(
            apkFiles = apkLocations.findFilesWithExtension("apk")
        )
    }
}
