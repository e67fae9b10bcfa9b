/*
 * Callable wrapper that runs the activity's loadFollowers when invoked.
 */
package fr.cyviria.androidv4

internal class LoadFollowersAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.loadFollowers()
    }
}
