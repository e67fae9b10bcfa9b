/*
 * Callable wrapper that runs the activity's loadMapPublications when invoked.
 */
package fr.cyviria.androidv4

internal class LoadMapPublicationsAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.loadMapPublications()
    }
}
