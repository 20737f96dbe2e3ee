/*
 * Orders HomeRepository.EpgProgram values ascending by their start field, using compareValues.
 */
package com.dalnetec.isptv.data.home

class EpgProgramStartComparator : Comparator<HomeRepository.EpgProgram> {
    override fun compare(left: HomeRepository.EpgProgram, right: HomeRepository.EpgProgram): Int =
        compareValues(left.start, right.start)
}
