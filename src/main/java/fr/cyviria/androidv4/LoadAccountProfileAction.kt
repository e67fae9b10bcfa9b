/*
 * Callable wrapper that runs the activity's loadAccountProfile when invoked.
 */
package fr.cyviria.androidv4

internal class LoadAccountProfileAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.loadAccountProfile()
    }
}
