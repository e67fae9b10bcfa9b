/*
 * Callable wrapper that runs the activity's loadMyDrafts when invoked.
 */
package fr.cyviria.androidv4

internal class LoadMyDraftsAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.loadMyDrafts()
    }
}
