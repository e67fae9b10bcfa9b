package fr.cyviria.androidv4

/** Recharge le fil depuis le popup de résultat d'un contact. */
class ContactResultPopupReload(
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        // Reloads the whole feed each time it is invoked.
        activity.loadFeed()
    }
}
