/*
 * Resets the create form, switches to the feed screen, then reloads the feed.
 */
package fr.cyviria.androidv4

internal class ResetToFeedAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.resetCreateForm()
        activity.switchScreen(MainActivity.Screen.FEED)
        activity.loadFeed()
    }
}
