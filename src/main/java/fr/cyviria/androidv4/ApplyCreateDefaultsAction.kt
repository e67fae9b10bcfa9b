/*
 * Applies the preferred create coordinates, snapshots the form baseline, then loads types, in that
 * order.
 */
package fr.cyviria.androidv4

internal class ApplyCreateDefaultsAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.applyPreferredCreateCoordinates()
        activity.snapshotCreateFormBaseline()
        activity.loadTypes()
    }
}
