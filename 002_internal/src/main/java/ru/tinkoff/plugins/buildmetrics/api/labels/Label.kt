/*
 * One key and value of a metric, logged as key="value".
 */
package ru.tinkoff.plugins.buildmetrics.api.labels

public data class Label(
    val key: String,
    val value: String
)
