/*
 * Breaks ties left by another location comparator by ordering on fix time, newest first.
 */
package fr.cyviria.androidv4

import android.location.Location

internal class ThenByTimeDescendingComparator(private val previous: Comparator<Location>) : Comparator<Location> {
    override fun compare(first: Location, second: Location): Int {
        val byPrevious = previous.compare(first, second)
        if (byPrevious != 0) return byPrevious
        // The operands are swapped to give descending order, so a time of 200 sorts before 100.
        return second.time.compareTo(first.time)
    }
}
