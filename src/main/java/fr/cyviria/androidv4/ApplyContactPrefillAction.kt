/*
 * Callable wrapper that runs the activity's contact prefill when invoked.
 */
package fr.cyviria.androidv4

internal class ApplyContactPrefillAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.applyContactPrefill()
    }
}
