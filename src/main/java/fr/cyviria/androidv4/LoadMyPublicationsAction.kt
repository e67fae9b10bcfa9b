/*
 * Callable wrapper that runs the activity's loadMyPublications when invoked.
 */
package fr.cyviria.androidv4

internal class LoadMyPublicationsAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.loadMyPublications()
    }
}
