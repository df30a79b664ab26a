/*
 * Metrics factory that, each time create() runs, gathers .aab files from the configured locations
 * and passes them to androidAabMetrics along with its bundle tool and a Gradle logger.
 */
package ru.tinkoff.plugins.buildmetrics.android.metrics

import java.io.File

import org.gradle.api.logging.Logging

import ru.tinkoff.plugins.buildmetrics.android.utils.BundleTool
import ru.tinkoff.plugins.buildmetrics.android.utils.BundleToolImpl
import ru.tinkoff.plugins.buildmetrics.android.utils.findFilesWithExtension
import ru.tinkoff.plugins.buildmetrics.api.factories.Factory
import ru.tinkoff.plugins.buildmetrics.api.metrics.Metric

internal class AndroidAabMetricsFactory(
    private val aabLocations: List<File>,
    private val bundleTool: BundleTool = BundleToolImpl()
) : Factory.Metrics {

    /**
     * Builds a BundleToolImpl from an optional path, options and timeout. The timeout defaults to
     * 600_000 ms, which is ten minutes.
     */
    constructor(
        aabLocations: List<File>,
        bundleToolPath: String? = null,
        bundleToolOpts: String? = null,
        timeoutMs: Long = 600_000
    ) : this(
        aabLocations,
        BundleToolImpl(
            bundleToolPath,
            bundleToolOpts,
            timeoutMs
        )
    )

    /**
     * The file search runs here rather than in the constructor, so bundles produced after
     * construction are included.
     */
    override fun create(): List<Metric<*>> {
        return androidAabMetrics(
            aabFiles = aabLocations.findFilesWithExtension("aab"),
            bundleTool = bundleTool,
            logger = Logging.getLogger(AndroidAabMetricsFactory::class.java)
        )
    }
}
