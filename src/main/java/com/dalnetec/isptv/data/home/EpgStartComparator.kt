/*
 * Orders Xtream EPG entries ascending by start time, converting each startTimestamp through asLong
 * and then the repository's epgSeconds.
 */
package com.dalnetec.isptv.data.home

import com.dalnetec.isptv.data.xtream.XtreamEpgEntry
import com.dalnetec.isptv.data.xtream.asLong

class EpgStartComparator(private val repository: HomeRepository) : Comparator<XtreamEpgEntry> {
    /**
     * Both sides get the same conversion, so ordering follows epgSeconds output.
     */
    override fun compare(left: XtreamEpgEntry, right: XtreamEpgEntry): Int =
        compareValues(
            repository.epgSeconds(left.startTimestamp.asLong()),
            repository.epgSeconds(right.startTimestamp.asLong()),
        )
}
