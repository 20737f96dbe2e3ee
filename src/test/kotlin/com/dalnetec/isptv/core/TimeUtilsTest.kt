/*
 * Checks TimeUtils' text: a zero time gives blank clock and range text, and remaining() counts
 * whole minutes from nowSeconds(), blank once past.
 */
package com.dalnetec.isptv.core

import org.junit.Assert.assertEquals
import org.junit.Test

class TimeUtilsTest {
    @Test
    fun unknownTimesGiveBlankAndRemainingTruncatesToMinutes() {
        assertEquals("", TimeUtils.clock(0))
        assertEquals("", TimeUtils.range(100, 0))
        val now = TimeUtils.nowSeconds()
        // 4799 s is 79 min 59 s, cut to 79 min and shown as 1 h 19 m.
        assertEquals("quedan 1 h 19 m", TimeUtils.remaining(now + 4799))
        assertEquals("quedan 40 min", TimeUtils.remaining(now + 40 * 60 + 30))
        assertEquals("termina ya", TimeUtils.remaining(now + 59))
        assertEquals("", TimeUtils.remaining(now - 1))
    }
}
