package fr.cyviria.androidv4

private class LoadFollowersAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.loadFollowers()
    }
}
