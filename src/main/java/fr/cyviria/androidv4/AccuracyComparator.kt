/*
 * Orders locations by reported accuracy radius, with the smallest, most precise fix first.
 */
package fr.cyviria.androidv4

import android.location.Location

internal class AccuracyComparator : Comparator<Location> {
    override fun compare(first: Location, second: Location): Int {
        // A fix without accuracy counts as Float.MAX_VALUE, so it sorts last.
        val firstAccuracy = if (!first.hasAccuracy()) Float.MAX_VALUE else first.accuracy
        val secondAccuracy = if (!second.hasAccuracy()) Float.MAX_VALUE else second.accuracy
        return firstAccuracy.compareTo(secondAccuracy)
    }
}
