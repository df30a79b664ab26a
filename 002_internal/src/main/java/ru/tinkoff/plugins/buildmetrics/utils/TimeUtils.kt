package ru.tinkoff.plugins.buildmetrics.utils

/**
 * Length of the union of the start/end intervals: two 100 ms intervals at the same time give 100.
 */
public fun List<Pair<Long, Long>>.wallClockTime(): Long {
    var total = 0L
    var coveredUntil = Long.MIN_VALUE
    // Sorted by start, each interval adds only the part past coveredUntil: (0,100) then (50,150)
    // adds 100, then 50.
    for ((start, end) in sortedBy { it.first }) {
        if (end > coveredUntil) {
            total += end - maxOf(start, coveredUntil)
            coveredUntil = end
        }
    }
    return total
}

/**
 * Sum of the intervals' lengths: two 100 ms intervals at the same time give 200.
 */
public fun List<Pair<Long, Long>>.serialTime(): Long = sumOf { (start, end) -> end - start }
