/*
 * Callable wrapper that runs the activity's loadWallet when invoked.
 */
package fr.cyviria.androidv4

internal class LoadWalletAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.loadWallet()
    }
}
