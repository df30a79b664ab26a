/*
 * Collects network statistics for a Gradle build by receiving each finished build operation,
 * sorting it by its Gradle operation type, and adding it to byte counters, request counters,
 * start/end interval lists and per-host totals. All of this state lives in one FactoryData
 * instance. Operations flow from onBuildOperationData into that instance, and create reads it back
 * as a flat list of metrics. reinitialize replaces the instance, so everything gathered before
 * that call is dropped at once.
 */
package ru.tinkoff.plugins.buildmetrics.gradle.metrics.internal

import org.gradle.caching.internal.operations.BuildCacheRemoteLoadBuildOperationType
import org.gradle.caching.internal.operations.BuildCacheRemoteStoreBuildOperationType
import org.gradle.internal.resource.ExternalResourceReadBuildOperationType
import org.gradle.internal.resource.ExternalResourceReadMetadataBuildOperationType
import org.gradle.internal.resource.ExternalResourceWriteBuildOperationType
import ru.tinkoff.plugins.buildmetrics.api.builds.internal.BuildOperationData
import ru.tinkoff.plugins.buildmetrics.api.builds.internal.BuildOperationDataListener
import ru.tinkoff.plugins.buildmetrics.api.factories.Factory
import ru.tinkoff.plugins.buildmetrics.api.labels.Label
import ru.tinkoff.plugins.buildmetrics.api.metrics.Metric
import ru.tinkoff.plugins.buildmetrics.gradle.internal.utils.hostNameFromUrl
import ru.tinkoff.plugins.buildmetrics.utils.wallClockTime

/**
 * Factory that collects and creates build metrics related to network external resource and remote build cache
 * downloads uploads, durations, failures, etc.
 */
internal class BuildNetworkMetricsFactory : Factory.Metrics, BuildOperationDataListener {

    /**
     * Marked transient so this field is left out of JVM serialization of the factory.
     */
    @Transient
    private var factoryData = FactoryData()

    /**
     * Swapping in a new FactoryData resets every counter, interval list and host entry together,
     * so no totals are carried over from data gathered before the call.
     */
    override fun reinitialize() {
        factoryData = FactoryData()
    }

    /**
     * Each operation is handed to the current FactoryData unchanged, so anything arriving after
     * reinitialize lands in the new instance.
     */
    override fun onBuildOperationData(data: BuildOperationData) {
        factoryData.onBuildOperationData(data)
    }

    /**
     * Reads the accumulated state without clearing it, so calling this twice gives the same totals
     * plus whatever arrived in between. The result is twelve fixed metrics followed by four per
     * host. The serial duration is a plain sum of durationMs, while the parallel and upload
     * durations come from wallClockTime applied to the start/end pairs. For example, two requests
     * of 100 ms each add 200 to the serial figure, however much they overlap.
     */
    override fun create(): List<Metric<*>> = factoryData.run {
        listOf(
            Metric("gradle_remote_build_cache_download_bytes", remoteBuildCacheDownloadBytes),
            Metric(
                "gradle_remote_build_cache_download_duration_ms",
                remoteBuildCacheDownloadDurations.wallClockTime()
            ),
            Metric("gradle_remote_build_cache_upload_bytes", remoteBuildCacheUploadBytes),
            Metric(
                "gradle_remote_build_cache_upload_duration_ms",
                remoteBuildCacheUploadDurations.wallClockTime()
            ),
            Metric("gradle_external_res_download_bytes", externalResReadBytes),
            Metric("gradle_external_res_download_files_count", externalResFilesDownloaded),
            Metric("gradle_external_res_download_requests_count", externalResReadRequests),
            Metric(
                "gradle_external_res_requests_parallel_duration_ms",
                externalResReadRequestsDurations.wallClockTime()
            ),
            Metric("gradle_external_res_requests_serial_duration_ms", externalResReadBytesSerialTime),
            Metric("gradle_external_res_upload_bytes", externalResWriteBytes),
            Metric("gradle_external_res_upload_files_count", externalResFilesUploaded),
            Metric(
                "gradle_external_res_upload_duration_ms",
                externalResWriteRequestsDurations.wallClockTime()
            )
        ) + externalResReadStatsByHost.toMetricsList()
    }


    /**
     * Holds all mutable totals for one collection period; every setter is private, so it changes
     * only through onBuildOperationData.
     */
    private class FactoryData {

        // Remote build cache download
        var remoteBuildCacheDownloadBytes: Long = 0
            private set
        // Pair of start and end time for single remote build cache download request
        val remoteBuildCacheDownloadDurations = mutableListOf<Pair<Long, Long>>()

        // Remote build cache upload
        var remoteBuildCacheUploadBytes: Long = 0
            private set
        // Pair of start and end time for single remote build cache upload request
        val remoteBuildCacheUploadDurations = mutableListOf<Pair<Long, Long>>()

        // External dependencies download: total downloaded files, total bytes
        var externalResFilesDownloaded = 0
            private set
        var externalResFilesUploaded = 0
            private set
        var externalResReadRequests = 0
            private set
        var externalResReadBytes = 0L
            private set
        var externalResWriteBytes = 0L
            private set
        // Total time of all download requests aka as each would be executed serially
        var externalResReadBytesSerialTime: Long = 0
            private set
        // Pair of start and end time for single external resource download request
        val externalResReadRequestsDurations = mutableListOf<Pair<Long, Long>>()
        // Pair of start and end time for single external resource upload request
        val externalResWriteRequestsDurations = mutableListOf<Pair<Long, Long>>()

        // External resources statistics per host
        val externalResReadStatsByHost = mutableMapOf<String, HostRequestsInfo>()


        /**
         * The first matching branch wins. A remote cache load is recognised by its result type,
         * and a remote cache store by its details type. A resource read or write is handled only
         * when both its details and its result have the expected types. For example, a read whose
         * result is not a read Result matches none of the branches and is ignored.
         */
        fun onBuildOperationData(data: BuildOperationData) {
            val details = data.details
            val result = data.result

            when {
                result is BuildCacheRemoteLoadBuildOperationType.Result ->
                    handleBuildCacheLoad(
                        data, result
                    )
                details is BuildCacheRemoteStoreBuildOperationType.Details -> handleBuildCacheStore(data, details)
                details is ExternalResourceReadBuildOperationType.Details
                        && result is ExternalResourceReadBuildOperationType.Result -> handleExternalResRead(
                    data, details, result
                )
                details is ExternalResourceReadMetadataBuildOperationType.Details -> handleExternalResReadMetadata(
                    data
                )
                details is ExternalResourceWriteBuildOperationType.Details
                        && result is ExternalResourceWriteBuildOperationType.Result -> handleExternalResWrite(
                    data,
                    result
                )
                else -> Unit
            }
        }

        private fun handleBuildCacheLoad(
            data: BuildOperationData,
            result: BuildCacheRemoteLoadBuildOperationType.Result
        ) {
            // The interval is recorded for every load, even when archiveSize is zero or negative.
            // Bytes are added only for positive sizes.
            remoteBuildCacheDownloadDurations += data.startTime to data.endTime
            result.archiveSize.takeIf { it > 0 }?.run {
                remoteBuildCacheDownloadBytes += this
            }
        }

        private fun handleBuildCacheStore(
            data: BuildOperationData,
            details: BuildCacheRemoteStoreBuildOperationType.Details
        ) {
            // As with loads, every store adds an interval, but only a positive archiveSize adds to
            // the upload bytes.
            remoteBuildCacheUploadDurations += data.startTime to data.endTime
            details.archiveSize.takeIf { it > 0 }?.run {
                remoteBuildCacheUploadBytes += this
            }
        }

        private fun handleExternalResRead(
            data: BuildOperationData,
            details: ExternalResourceReadBuildOperationType.Details,
            result: ExternalResourceReadBuildOperationType.Result
        ) {
            // bytesRead and the timing are added whether or not the operation failed; only the
            // files-downloaded count depends on success.
            externalResReadBytes += result.bytesRead
            externalResReadRequestsDurations += data.startTime to data.endTime
            externalResReadBytesSerialTime += data.durationMs
            externalResReadRequests += 1

            // The number of downloaded artifacts is approximated by counting the number of successful
            // external resource read requests.
            if (data.failure == null) {
                externalResFilesDownloaded += 1
            }
            // Per-host totals receive the same bytes and duration, with the request counted as
            // failed when a failure is present.
            saveReadRequestStatsByHost(
                details.location, result.bytesRead, data.durationMs, data.failure != null
            )
        }

        /**
         * Metadata requests count toward the request total and both duration figures. They add no
         * bytes and no downloaded files, and they are left out of the per-host statistics.
         */
        private fun handleExternalResReadMetadata(data: BuildOperationData) {
            externalResReadRequestsDurations += data.startTime to data.endTime
            externalResReadBytesSerialTime += data.durationMs
            externalResReadRequests += 1
        }

        private fun handleExternalResWrite(
            data: BuildOperationData,
            result: ExternalResourceWriteBuildOperationType.Result
        ) {
            // Bytes written are added even for failed writes, and writes add nothing to the serial
            // read time.
            externalResWriteRequestsDurations += data.startTime to data.endTime
            externalResWriteBytes += result.bytesWritten
            if (data.failure == null) {
                externalResFilesUploaded += 1
            }
        }

        /**
         * Emits four metrics per host, each labeled with the host name, in the map's iteration
         * order. For example, two hosts give eight metrics, and an empty map gives an empty list.
         */
        fun Map<String, HostRequestsInfo>.toMetricsList(): List<Metric<*>> {
            val metrics = mutableListOf<Metric<*>>()
            for ((hostName, data) in this) {
                val hostLabel = Label("gradle_external_res_host_name", hostName)
                metrics.addAll(
                    listOf(
                        Metric("gradle_external_res_download_bytes_by_host", data.downloadBytes, listOf(hostLabel)),
                        Metric("gradle_external_res_download_duration_ms_by_host", data.downloadTimeMs, listOf(hostLabel)),
                        Metric(
                            "gradle_external_res_success_requests_by_host",
                            data.successfulRequests,
                            listOf(hostLabel)
                        ),
                        Metric(
                            "gradle_external_res_fail_requests_by_host",
                            data.failedRequests,
                            listOf(hostLabel)
                        )
                    )
                )
            }

            return metrics
        }

        /**
         * Mutable per-host totals, updated in place by saveReadRequestStatsByHost after the entry
         * is first created.
         */
        class HostRequestsInfo(
            var successfulRequests: Int,
            var downloadBytes: Long,
            var downloadTimeMs: Long,
            var failedRequests: Int
        )

        /**
         * The first request for a host creates its entry with one success or one failure; later
         * requests add to that same object. For example, a successful read of 500 bytes taking 20
         * ms followed by a failed read of 0 bytes taking 30 ms leaves successfulRequests 1,
         * failedRequests 1, downloadBytes 500 and downloadTimeMs 50.
         */
        private fun saveReadRequestStatsByHost(resLocation: String, bytesRead: Long, durationMs: Long, isFailure: Boolean) {
            /**
             * Locations that give the same host string share one entry, whatever their paths.
             */
            val hostName = hostNameFromUrl(resLocation)
            val existingHostInfo = externalResReadStatsByHost[hostName]
            if (existingHostInfo != null) {
                existingHostInfo.run {
                    downloadBytes += bytesRead
                    downloadTimeMs += durationMs
                    if (isFailure) {
                        failedRequests++
                    } else {
                        successfulRequests++
                    }
                }
            } else {
                externalResReadStatsByHost[hostName] = HostRequestsInfo(
                    if (isFailure) 0 else 1,
                    bytesRead,
                    durationMs,
                    if (isFailure) 1 else 0
                )
            }
        }

    }
}
