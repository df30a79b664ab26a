package ru.tinkoff.plugins.buildmetrics.utils.system

/**
 * An interface, so a fixed clock can take the place of the system clock.
 */
public interface SystemTime {
    public fun currentTimeMillis(): Long
}

public class SystemTimeImpl : SystemTime {
    override fun currentTimeMillis(): Long = System.currentTimeMillis()
}
