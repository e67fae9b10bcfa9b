/*
 * Callable wrapper that runs the activity's loadLikePlusPlus when invoked.
 */
package fr.cyviria.androidv4

internal class LoadLikePlusPlusAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.loadLikePlusPlus()
    }
}
