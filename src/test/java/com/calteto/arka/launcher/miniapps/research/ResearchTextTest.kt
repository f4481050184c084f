package com.calteto.arka.launcher.miniapps.research

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ResearchTextTest {
    @Test
    fun statsTakeMedianAndRangeOfThePositiveValuesAndFlagOutliersByTheirIndex() {
        assertEquals(Stats(20.0, 5.0, 100.0, 5, setOf(0, 4)), ResearchText.stats(listOf(5.0, 18.0, 20.0, 22.0, 100.0)))
        // An even count takes the mean of the middle pair; zero, negative and infinite values are left out of it,
        // while the outlier indices still point into the list as given.
        assertEquals(Stats(15.0, 10.0, 20.0, 2, setOf(3)), ResearchText.stats(listOf(0.0, 10.0, -3.0, Double.POSITIVE_INFINITY, 20.0)))
        assertNull(ResearchText.stats(listOf(0.0, -1.0)))
    }

    @Test
    fun confidenceCountsTheValuesWithinAQuarterOfTheMedian() {
        assertEquals("Tinggi", ResearchText.confidence(listOf(90.0, 100.0, 125.0, 300.0), 100.0))
        assertEquals("Sedang", ResearchText.confidence(listOf(100.0, 75.0, 74.0, 126.0), 100.0))
        assertEquals("Rendah", ResearchText.confidence(listOf(100.0, 200.0, 0.0), 100.0))
    }
}
