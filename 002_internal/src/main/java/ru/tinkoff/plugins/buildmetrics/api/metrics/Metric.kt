package ru.tinkoff.plugins.buildmetrics.api.metrics

import ru.tinkoff.plugins.buildmetrics.api.labels.Label

/**
 * One measured value under a metric name, told apart from others of that name by its labels.
 */
public data class Metric<T>(
    val name: String,
    val value: T,
    val labels: List<Label> = emptyList()
)
