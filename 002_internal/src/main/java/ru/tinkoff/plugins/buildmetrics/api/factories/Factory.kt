package ru.tinkoff.plugins.buildmetrics.api.factories

import ru.tinkoff.plugins.buildmetrics.api.metrics.Metric

public interface Factory {

    /**
     * Creates metrics at the end of a build. reinitialize() drops what was gathered for an earlier
     * build; factories that gather nothing keep the empty default.
     */
    public interface Metrics {
        /**
         * The plugin calls this once, in buildFinished, and logs every metric returned.
         */
        public fun create(): List<Metric<*>>

        public fun reinitialize() {}
    }
}
