/*
 * Callable wrapper that runs the activity's loadMedailles when invoked.
 */
package fr.cyviria.androidv4

internal class LoadMedaillesAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.loadMedailles()
    }
}
