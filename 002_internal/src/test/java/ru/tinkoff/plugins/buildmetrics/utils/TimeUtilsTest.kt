/*
 * Checks wallClockTime and serialTime on overlapping, nested, disjoint and empty interval lists.
 */
package ru.tinkoff.plugins.buildmetrics.utils

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class TimeUtilsTest {

    @Test
    fun `wall clock time counts overlapping time once, serial time sums the intervals`() {
        val overlapping = listOf(0L to 100L, 50L to 150L)
        val nested = listOf(0L to 100L, 20L to 30L)
        val disjoint = listOf(200L to 300L, 0L to 100L)

        // Overlapping gives 100 + 50 = 150. The nested interval adds nothing. The disjoint list is
        // unsorted, so it is sorted first.
        assertEquals(listOf(150L, 100L, 200L, 0L), listOf(overlapping, nested, disjoint, emptyList()).map { it.wallClockTime() })
        assertEquals(listOf(200L, 110L, 200L, 0L), listOf(overlapping, nested, disjoint, emptyList()).map { it.serialTime() })
    }
}
