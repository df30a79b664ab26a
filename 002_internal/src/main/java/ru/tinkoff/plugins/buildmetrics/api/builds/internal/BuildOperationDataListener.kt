/*
 * Callback the plugin invokes under a lock for every finished build operation.
 */
package ru.tinkoff.plugins.buildmetrics.api.builds.internal

public interface BuildOperationDataListener {
    public fun onBuildOperationData(data: BuildOperationData)
}
