/*
 * Shows the help title string as the activity's status message.
 */
package fr.cyviria.androidv4

internal class ShowHelpTitleAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.setStatusMessage(activity.getString(R.string.help_title))
    }
}
