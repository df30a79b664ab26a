package ru.tinkoff.plugins.buildmetrics.api.handlers

/**
 * Runs once at the end of a build, e.g. to write a report.
 */
public interface BuildHandler {
    /**
     * Called in buildFinished, after every metric has been logged.
     */
    public fun handle()
}
