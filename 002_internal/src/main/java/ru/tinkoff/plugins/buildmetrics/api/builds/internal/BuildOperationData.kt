package ru.tinkoff.plugins.buildmetrics.api.builds.internal

/**
 * A finished Gradle build operation: its descriptor's ids, details and metadata, and its finish
 * event's times, result and failure.
 */
public class BuildOperationData(
    public val id: Long,
    public val parentId: Long,
    public val startTime: Long,
    public val endTime: Long,
    public val details: Any?,
    public val result: Any?,
    public val failure: Throwable?,
    public val metadata: Any?
) {
    /**
     * Both times come from the finish event, so only finished operations carry a duration.
     */
    public val durationMs: Long get() = endTime - startTime
}
