/*
 * Callable wrapper that runs the activity's loadMyCommunes when invoked.
 */
package fr.cyviria.androidv4

internal class LoadMyCommunesAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.loadMyCommunes()
    }
}
