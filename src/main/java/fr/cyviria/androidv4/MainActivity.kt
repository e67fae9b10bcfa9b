package fr.cyviria.androidv4

import android.app.Activity
import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import android.widget.Toolbar
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import coil.imageLoader
import coil.load
import coil.request.ImageRequest
import com.github.chrisbanes.photoview.PhotoView
import com.google.gson.JsonParser
import fr.cyviria.androidv4.api.AccountProfileDto
import fr.cyviria.androidv4.api.ApiClient
import fr.cyviria.androidv4.api.ApiEnvelope
import fr.cyviria.androidv4.api.CommentDto
import fr.cyviria.androidv4.api.CommuneDto
import fr.cyviria.androidv4.api.MyCommunesData
import fr.cyviria.androidv4.api.PublicationDto
import fr.cyviria.androidv4.api.SessionData
import fr.cyviria.androidv4.api.UserDto
import kotlin.jvm.internal.Ref
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.osmdroid.config.Configuration
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.SocketException
import java.net.UnknownHostException
import java.util.Locale

class MainActivity : Activity() {

    enum class Screen { FEED, CREATE, MAP, COMMUNES, MY_PUBLICATIONS, MY_DRAFTS, FRIENDS, MEDAILLES, LIKEPLUSPLUS, WALLET, ACCOUNT, CONTACT, HELP }

    lateinit var emailInput: EditText
    lateinit var passwordInput: EditText
    lateinit var createLatitudeInput: EditText
    lateinit var createLongitudeInput: EditText
    private lateinit var statusText: TextView
    private lateinit var progressBar: ProgressBar
    private lateinit var screenViews: Map<Screen, View>

    /** The signed-in user, from login or the session check. */
    var currentUser: UserDto? = null
    /** The active commune of the signed-in user, from my_communes.php; null when there is none. */
    var activeCommune: CommuneDto? = null
    var currentScreen = Screen.FEED
    private var createFormBaseline = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ApiClient.initialize(this)
        Configuration.getInstance().load(this, getSharedPreferences("osmdroid", MODE_PRIVATE))
        Configuration.getInstance().userAgentValue = packageName
        setContentView(R.layout.activity_main)
        setActionBar(findViewById<Toolbar>(R.id.toolbar))
        title = getString(R.string.app_name)
        emailInput = findViewById(R.id.email_input)
        passwordInput = findViewById(R.id.password_input)
        createLatitudeInput = findViewById(R.id.create_latitude_input)
        createLongitudeInput = findViewById(R.id.create_longitude_input)
        statusText = findViewById(R.id.status_text)
        progressBar = findViewById(R.id.progress_bar)
        screenViews = mapOf(
            Screen.FEED to R.id.feed_screen, Screen.CREATE to R.id.create_screen, Screen.MAP to R.id.map_screen,
            Screen.COMMUNES to R.id.communes_screen, Screen.MY_PUBLICATIONS to R.id.my_publications_screen,
            Screen.MY_DRAFTS to R.id.my_drafts_screen, Screen.FRIENDS to R.id.friends_screen,
            Screen.MEDAILLES to R.id.medailles_screen, Screen.LIKEPLUSPLUS to R.id.likeplusplus_screen,
            Screen.WALLET to R.id.wallet_screen, Screen.ACCOUNT to R.id.account_screen,
            Screen.CONTACT to R.id.contact_screen, Screen.HELP to R.id.help_screen
        ).mapValues { findViewById<View>(it.value) }
        mapOf(
            Screen.FEED to listOf(R.id.nav_feed, R.id.fixed_nav_feed),
            Screen.CREATE to listOf(R.id.nav_create, R.id.fixed_nav_create),
            Screen.MAP to listOf(R.id.nav_map, R.id.fixed_nav_map),
            Screen.COMMUNES to listOf(R.id.nav_communes, R.id.fixed_nav_communes),
            Screen.MY_PUBLICATIONS to listOf(R.id.nav_my_publications, R.id.fixed_nav_my_publications),
            Screen.MY_DRAFTS to listOf(R.id.fixed_nav_my_drafts),
            Screen.FRIENDS to listOf(R.id.nav_friends, R.id.fixed_nav_friends),
            Screen.MEDAILLES to listOf(R.id.nav_medailles, R.id.fixed_nav_medailles),
            Screen.LIKEPLUSPLUS to listOf(R.id.nav_likeplusplus, R.id.fixed_nav_likeplusplus),
            Screen.WALLET to listOf(R.id.fixed_nav_wallet),
            Screen.ACCOUNT to listOf(R.id.nav_account, R.id.fixed_nav_account),
            Screen.CONTACT to listOf(R.id.nav_contact, R.id.fixed_nav_contact),
            Screen.HELP to listOf(R.id.nav_help, R.id.fixed_nav_help)
        ).forEach { (screen, ids) -> ids.forEach { id -> onClick(id) { openScreen(screen) } } }
        onClick(R.id.login_button) { login() }
        onClick(R.id.logout_button) { logout() }
        setupSignup()
        setupFeed()
        setupCreate()
        setupCommunes()
        setupAccount()
        setupMyPublications()
        checkSession()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_contact -> openScreen(Screen.CONTACT)
            R.id.menu_mon_compte -> openScreen(Screen.ACCOUNT)
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != RESULT_OK) return
        when (requestCode) {
            REQUEST_COMMENT_PHOTO -> onCommentPhotoPicked(data?.data)
            REQUEST_CREATE_CAMERA -> onCreateCameraResult()
            REQUEST_CREATE_GALLERY -> onCreateGalleryResult(data)
        }
    }

    fun onClick(id: Int, action: () -> Unit) = findViewById<View>(id).setOnClickListener { action() }

    fun text(id: Int) = findViewById<TextView>(id).text.toString().trim()

    fun showBusy(busy: Boolean) {
        progressBar.visibility = if (busy) View.VISIBLE else View.GONE
    }

    fun setStatusMessage(message: String) {
        statusText.text = message
    }

    fun toast(message: String) = Toast.makeText(this, message, Toast.LENGTH_LONG).show()

    // ---- Errors and reads ----

    fun networkErrorMessage(t: Throwable, fallback: String): String =
        t.localizedMessage?.takeIf { it.isNotBlank() }?.let { "$fallback ($it)" } ?: fallback

    /** The envelope's message from the body or, on an HTTP error, from the error body. */
    fun apiErrorMessage(response: Response<*>, fallback: String): String =
        (response.body() as? ApiEnvelope<*>)?.message ?: runCatching {
            JsonParser.parseString(response.errorBody()?.string().orEmpty()).asJsonObject.get("message").asString
        }.getOrNull() ?: fallback

    fun isTransientNetworkError(t: Throwable) =
        t is InterruptedIOException || t is ConnectException || t is UnknownHostException || t is SocketException

    fun isAuthExpiredResponse(response: Response<*>) = response.code() == 401

    fun handleAuthExpired(message: String?) {
        ApiClient.clearSession()
        currentUser = null
        showLoginState(message ?: getString(R.string.message_login_required))
    }

    /** Runs a read through ApiReadAttemptCallback: retried on transient failures, 401 drops to login. */
    @Suppress("UNCHECKED_CAST")
    fun <T> enqueueApiReadRunAttempt(
        requestFactory: () -> Call<T>,
        activity: MainActivity,
        onResponseHandler: (Response<T>) -> Unit,
        onFailureHandler: (Throwable) -> Unit,
        remainingRetries: Int = 2
    ) {
        requestFactory().enqueue(
            ApiReadAttemptCallback(
                activity,
                onResponseHandler as (Response<Any?>) -> Unit,
                remainingRetries,
                onFailureHandler,
                requestFactory as () -> Call<Any?>
            ) as Callback<T>
        )
    }

    /** A read whose envelope is handled by onData; a failed read shows failText or the network message. */
    fun <T> readApi(request: () -> Call<ApiEnvelope<T>>, failText: Int, onData: (T?) -> Unit) {
        showBusy(true)
        enqueueApiReadRunAttempt(request, this, { response ->
            showBusy(false)
            val body = response.body()
            if (response.isSuccessful && body?.ok == true) onData(body.data)
            else setStatusMessage(apiErrorMessage(response, getString(failText)))
        }, { t ->
            showBusy(false)
            setStatusMessage(networkErrorMessage(t, getString(R.string.message_network_error)))
        })
    }

    /** Enqueues a write; onDone gets the envelope of a successful answer, else the message is shown. */
    fun <T> send(call: Call<ApiEnvelope<T>>, failText: Int, onDone: (ApiEnvelope<T>) -> Unit) {
        showBusy(true)
        call.enqueue(object : Callback<ApiEnvelope<T>> {
            override fun onResponse(call: Call<ApiEnvelope<T>>, response: Response<ApiEnvelope<T>>) {
                showBusy(false)
                val body = response.body()
                if (isAuthExpiredResponse(response)) handleAuthExpired(null)
                else if (response.isSuccessful && body?.ok == true) onDone(body)
                else setStatusMessage(apiErrorMessage(response, getString(failText)))
            }

            override fun onFailure(call: Call<ApiEnvelope<T>>, t: Throwable) {
                showBusy(false)
                setStatusMessage(networkErrorMessage(t, getString(R.string.message_network_error)))
            }
        })
    }

    // ---- Session, login, logout ----

    private fun checkSession() {
        showBusy(true)
        setStatusMessage(getString(R.string.message_session_check))
        enqueueApiReadRunAttempt({ ApiClient.service.session() }, this, { response: Response<ApiEnvelope<SessionData>> ->
            showBusy(false)
            val user = response.body()?.data?.user
            if (response.body()?.data?.connected == true && user != null) showAppState(user)
            else showLoginState(getString(R.string.message_login_prompt))
        }, { t ->
            showBusy(false)
            showLoginState(networkErrorMessage(t, getString(R.string.message_network_error)))
        })
    }

    private fun login() {
        val email = emailInput.text.toString().trim()
        val password = passwordInput.text.toString()
        if (email.isEmpty() || password.isEmpty()) {
            setStatusMessage(getString(R.string.message_login_fields_required))
            return
        }
        setStatusMessage(getString(R.string.message_login_in_progress))
        send(ApiClient.service.login(email, password), R.string.message_login_failed) { body ->
            val user = body.data.user
            if (user == null) {
                setStatusMessage(body.message ?: getString(R.string.message_login_failed))
            } else {
                ApiClient.saveAuthToken(user.auth_token)
                passwordInput.setText("")
                showAppState(user)
            }
        }
    }

    private fun logout() {
        setStatusMessage(getString(R.string.message_logout_in_progress))
        showBusy(true)
        // The local session ends whatever the server answers.
        val done = { _: Any? ->
            showBusy(false)
            ApiClient.clearSession()
            currentUser = null
            activeCommune = null
            showLoginState(getString(R.string.message_logout_done))
        }
        ApiClient.service.logout().enqueue(object : Callback<ApiEnvelope<Map<String, String>>> {
            override fun onResponse(call: Call<ApiEnvelope<Map<String, String>>>, response: Response<ApiEnvelope<Map<String, String>>>) = done(response)
            override fun onFailure(call: Call<ApiEnvelope<Map<String, String>>>, t: Throwable) = done(t)
        })
    }

    fun showLoginState(message: String) {
        showBusy(false)
        findViewById<View>(R.id.login_container).visibility = View.VISIBLE
        findViewById<View>(R.id.app_container).visibility = View.GONE
        setStatusMessage(message)
    }

    private fun showAppState(user: UserDto) {
        currentUser = user
        findViewById<View>(R.id.login_container).visibility = View.GONE
        findViewById<View>(R.id.app_container).visibility = View.VISIBLE
        refreshActiveCommune()
        openScreen(Screen.FEED)
    }

    // ---- Navigation ----

    /** Opens a section and runs its action, asking first when the create form has unsaved changes. */
    fun openScreen(screen: Screen) {
        if (currentScreen == Screen.CREATE && screen != Screen.CREATE && createFormSnapshot() != createFormBaseline) {
            AlertDialog.Builder(this)
                .setTitle(R.string.message_create_leave_confirm)
                .setMessage(R.string.message_create_leave_confirm_detail)
                .setPositiveButton(R.string.action_leave_without_saving) { _, _ ->
                    createFormBaseline = createFormSnapshot()
                    openScreen(screen)
                }
                .setNegativeButton(R.string.action_close, null)
                .show()
            return
        }
        switchScreen(screen)
        when (screen) {
            Screen.FEED -> ResetFeedFilterAction(this)
            Screen.CREATE -> ApplyCreateDefaultsAction(this)
            Screen.MAP -> LoadMapPublicationsAction(this)
            Screen.COMMUNES -> LoadMyCommunesAction(this)
            Screen.MY_PUBLICATIONS -> LoadMyPublicationsAction(this)
            Screen.MY_DRAFTS -> LoadMyDraftsAction(this)
            Screen.FRIENDS -> LoadFollowersAction(this)
            Screen.MEDAILLES -> LoadMedaillesAction(this)
            Screen.LIKEPLUSPLUS -> LoadLikePlusPlusAction(this)
            Screen.WALLET -> LoadWalletAction(this)
            Screen.ACCOUNT -> LoadAccountProfileAction(this)
            Screen.CONTACT -> ApplyContactPrefillAction(this)
            Screen.HELP -> ShowHelpTitleAction(this)
        }.invoke()
    }

    /** Shows one section and hides the others. */
    fun switchScreen(screen: Screen) {
        currentScreen = screen
        screenViews.forEach { (key, view) -> view.visibility = if (key == screen) View.VISIBLE else View.GONE }
        findViewById<View>(R.id.main_scroll_view).scrollTo(0, 0)
    }

    /** Loads the user's communes to show the active one on the app and create sections. */
    fun refreshActiveCommune() {
        enqueueApiReadRunAttempt({ ApiClient.service.myCommunes() }, this, { response: Response<ApiEnvelope<MyCommunesData>> ->
            val data = response.body()?.data
            activeCommune = data?.communes?.firstOrNull { it.commune_id == data.active_commune_id }
            val line = activeCommune?.let { getString(R.string.active_commune_value, communeLabel(it)) }
                ?: getString(R.string.active_commune_unknown)
            findViewById<TextView>(R.id.active_commune_text).text = line
            findViewById<TextView>(R.id.create_active_commune_text).text = line
        }, {})
    }

    fun communeLabel(commune: CommuneDto) = listOfNotNull(commune.commune_nom, commune.commune_code_postal?.let { "($it)" }).joinToString(" ")

    // ---- Create form baseline (leave guard) ----

    private fun createFormSnapshot() = listOf(
        text(R.id.create_title_input), text(R.id.create_message_input), text(R.id.create_latitude_input),
        text(R.id.create_longitude_input), findViewById<Spinner>(R.id.type_spinner).selectedItemPosition,
        findViewById<CheckBox>(R.id.create_draft_checkbox).isChecked, findViewById<LinearLayout>(R.id.create_photos_preview).childCount
    ).joinToString("\u0001")

    fun snapshotCreateFormBaseline() {
        createFormBaseline = createFormSnapshot()
    }

    fun formatCoordinate(value: Double) = String.format(Locale.US, "%.6f", value)

    // region Signup (J6)
    private fun setupSignup() {}

    fun openSignupConfirmDialog(email: String) {}

    companion object {
        const val REQUEST_COMMENT_PHOTO = 11
        const val REQUEST_CREATE_CAMERA = 12
        const val REQUEST_CREATE_GALLERY = 13

        fun renderSignupCommuneResults(
            communeResults: LinearLayout,
            activity: MainActivity,
            selectedCommune: Ref.ObjectRef<CommuneDto?>,
            communeSelectedText: TextView,
            formErrorText: TextView,
            communes: List<CommuneDto>
        ) {
        }
    }
    // endregion

    // region Feed (J7, J8)
    var feedAuthorFilterId = 0
    var feedAuthorFilterLabel = ""
    private var newestSeenId = 0
    private val feedList get() = findViewById<LinearLayout>(R.id.feed_list)
    private val feedSwipe get() = findViewById<SwipeRefreshLayout>(R.id.feed_swipe_refresh)

    private fun setupFeed() {
        onClick(R.id.feed_search_button) { loadFeed() }
        onClick(R.id.feed_refresh_button) { loadFeed() }
        feedSwipe.setOnRefreshListener { loadFeed() }
        // In the ScrollView it would measure 0 high: it takes feed_list's height.
        feedSwipe.viewTreeObserver.addOnGlobalLayoutListener {
            feedList.measure(View.MeasureSpec.makeMeasureSpec(feedSwipe.width, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED)
            if (feedSwipe.layoutParams.height != feedList.measuredHeight) feedSwipe.layoutParams.height = feedList.measuredHeight.also { feedSwipe.requestLayout() }
        }
    }

    fun loadFeed() {
        setStatusMessage(getString(R.string.message_feed_loading))
        showBusy(true)
        val failText = getString(R.string.message_feed_unavailable)
        val loaded = { message: String? ->
            showBusy(false)
            feedSwipe.isRefreshing = false
            message?.let(::setStatusMessage)
        }
        enqueueApiReadRunAttempt(FeedRequest(text(R.id.feed_search_input).ifEmpty { null }, this), this, { response ->
            val body = response.body()?.takeIf { response.isSuccessful && it.ok }
            loaded(if (body == null) apiErrorMessage(response, failText) else null)
            body?.let { renderFeed(it.data?.publications.orEmpty()) }
        }, { loaded(networkErrorMessage(it, failText)) })
    }

    private fun renderFeed(publications: List<PublicationDto>) {
        feedList.removeAllViews()
        setStatusMessage(when {
            publications.isEmpty() -> getString(R.string.message_feed_empty)
            feedAuthorFilterId > 0 -> getString(R.string.message_author_feed_loaded, feedAuthorFilterLabel)
            else -> getString(R.string.message_feed_loaded, publications.size)
        })
        val fresh = publications.count { it.publication_id > newestSeenId }
        if (newestSeenId > 0 && fresh > 0) {
            val body = if (feedAuthorFilterId > 0) getString(R.string.notification_feed_author_body, feedAuthorFilterLabel, fresh)
            else getString(R.string.notification_feed_body, fresh)
            getSystemService(NotificationManager::class.java).run {
                createNotificationChannel(NotificationChannel("feed", getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_DEFAULT)
                    .apply { description = getString(R.string.notification_channel_description) })
                notify(1, Notification.Builder(this@MainActivity, "feed").setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(getString(R.string.notification_feed_title)).setContentText(body).build())
            }
        }
        newestSeenId = maxOf(newestSeenId, publications.maxOfOrNull { it.publication_id } ?: 0)
        loadInlineComments(publications.associate { it.publication_id to listOf(feedCard(it)) })
    }

    // Returns the inline comments container, tagged with the publication id.
    private fun feedCard(p: PublicationDto): LinearLayout {
        val card = panel(feedList, R.color.cyviria_panel, R.color.cyviria_commune_border)
        label(card, p.titre?.ifBlank { null } ?: getString(R.string.publication_without_title), color = R.color.cyviria_blue_dark).textSize = 17f
        (listOfNotNull(p.type_libelle) + p.pro_reservation_labels.orEmpty())
            .forEach { label(card, it, R.color.cyviria_tag_background, R.color.cyviria_tag_border, R.color.cyviria_tag_text) }
        label(card, listOfNotNull(p.commune_nom, p.auteur_nom, p.cree_le).joinToString(" · "))
        label(card, p.message)
        p.images.orEmpty().forEach { i -> (i.mobile_url ?: i.url)?.let { image(card, it, i.url ?: it) } }
        val row = panel(card, horizontal = true)
        var vote = p.reactions?.user_vote ?: 0
        lateinit var show: (Int?, Int?) -> Unit
        val thumbs = thumbs(row) { value ->
            send(ApiClient.service.reactionPublication(p.publication_id, value), R.string.message_generic_failure) {
                vote = if (vote == value) 0 else value
                show(it.data.likes, it.data.dislikes)
                setStatusMessage(getString(R.string.message_reaction_saved))
            }
        }
        show = { likes, dislikes ->
            thumbs[0].text = getString(R.string.action_like_count, likes ?: 0)
            thumbs[1].text = getString(R.string.action_dislike_count, dislikes ?: 0)
            thumbs.forEachIndexed { i, b -> b.setTextColor(getColor(if (vote == 1 - 2 * i) R.color.cyviria_orange else R.color.cyviria_blue_dark)) }
        }
        show(p.reactions?.likes, p.reactions?.dislikes)
        fun Button.showFollowing(following: Boolean) {
            text = getString(if (following) R.string.action_unfollow else R.string.action_follow)
            setCompoundDrawablesWithIntrinsicBounds(if (following) R.drawable.ic_following_compact else R.drawable.ic_follow_compact, 0, 0, 0)
        }
        button(row, 0) { follow ->
            send(ApiClient.service.followToggle(p.auteur_id ?: 0), R.string.message_generic_failure) {
                follow.showFollowing(it.data.following == true)
                setStatusMessage(getString(R.string.message_follow_saved))
            }
        }.showFollowing(p.is_following_author == true)
        val actions = panel(card, horizontal = true)
        if (p.latitude != null && p.longitude != null) button(actions, R.string.action_open_location, R.drawable.ic_location_compact) {
            val point = "${p.latitude},${p.longitude}"
            open("geo:$point?q=$point")
        }
        button(actions, R.string.action_open_author_feed) {
            feedAuthorFilterId = p.auteur_id ?: 0
            feedAuthorFilterLabel = p.auteur_nom.orEmpty()
            loadFeed()
        }
        button(actions, R.string.action_comments, R.drawable.ic_comment_compact) { openComments(p) }
        return panel(card).apply { tag = p.publication_id }
    }

    private fun open(uri: String) = startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)))

    private fun zoom(url: String) {
        val box = panel(null)
        val loading = label(box, getString(R.string.message_feed_loading))
        val photo = PhotoView(this).into(box)
        AlertDialog.Builder(this).setView(box).setPositiveButton(R.string.action_close, null).show()
        imageLoader.enqueue(ImageRequest.Builder(this).data(url).target(ImageLoadTarget(loading, photo, loading, this, photo, loading, photo)).build())
    }

    private fun <V : View> V.into(parent: LinearLayout?, bg: Int = 0, border: Int = 0) = apply {
        if (bg != 0) background = GradientDrawable().apply { setColor(getColor(bg)); setStroke(2, getColor(border)); cornerRadius = 8f }
        setPadding(12, 6, 12, 6)
        parent?.addView(this)
    }

    private fun label(parent: LinearLayout, text: CharSequence?, bg: Int = 0, border: Int = 0, color: Int = 0) =
        TextView(this).apply { this.text = text; if (color != 0) setTextColor(getColor(color)) }.into(parent, bg, border)

    private fun panel(parent: LinearLayout?, bg: Int = 0, border: Int = 0, horizontal: Boolean = false) =
        LinearLayout(this).apply { orientation = if (horizontal) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL }.into(parent, bg, border)

    private fun button(parent: LinearLayout, text: Int, icon: Int = 0, action: (Button) -> Unit) = Button(this).apply {
        if (text != 0) setText(text)
        isAllCaps = false
        textSize = 12f
        minWidth = 0
        setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0)
        setOnClickListener { action(this) }
    }.into(parent)

    private fun thumbs(row: LinearLayout, onVote: (Int) -> Unit) =
        listOf(1 to R.drawable.ic_thumb_up_compact, -1 to R.drawable.ic_thumb_down_compact).map { (v, icon) -> button(row, 0, icon) { onVote(v) } }

    private fun image(parent: LinearLayout, url: String, zoomUrl: String = url) = ImageView(this).apply {
        adjustViewBounds = true
        load(url) { listener(RemoteImageListener(this@apply)) }
        setOnClickListener { zoom(zoomUrl) }
    }.into(parent)
    // endregion

    // region Comments (J9)
    val inlineCommentsCache = mutableMapOf<Int, List<CommentDto>>()
    var selectedCommentPhotoUri: Uri? = null
    var currentCommentPhotoPreviewContainer: LinearLayout? = null

    private fun loadInlineComments(containers: Map<Int, List<LinearLayout>>) {
        val ids = containers.keys.toList()
        val missing = ids.filter { it !in inlineCommentsCache }
        if (missing.isEmpty()) containers.forEach { (id, views) -> renderInlineComments(views[0], inlineCommentsCache.getValue(id)) }
        else ApiClient.service.commentsBulk(missing.joinToString(",")).enqueue(InlineCommentsBatchCallback(missing, ids, this, containers))
    }

    fun renderInlineComments(container: LinearLayout, comments: List<CommentDto>) {
        if (comments.isEmpty()) return renderCommentsState(container, getString(R.string.message_comments_empty), true)
        container.removeAllViews()
        val publicationId = container.tag as Int
        comments.forEach { container.addView(buildCommentView(it, 0, publicationId, InlineCommentsRefresh(this, publicationId))) }
    }

    fun renderCommentsState(container: LinearLayout, text: String, isInline: Boolean) {
        container.removeAllViews()
        label(container, text).textSize = if (isInline) 12f else 14f
    }

    fun buildCommentView(comment: CommentDto, depth: Int, publicationId: Int, onChanged: () -> Unit): View {
        val reply = depth > 0
        val box = panel(null, if (reply) R.color.comment_reply_background else R.color.comment_background,
            if (reply) R.color.comment_reply_border else R.color.comment_border)
        if (reply) label(box, getString(R.string.comment_reply_badge), color = R.color.cyviria_blue)
        val author = label(box, listOfNotNull(comment.auteur_nom, comment.commentaire_cree_le).joinToString(" · "), color = R.color.cyviria_blue_dark)
        comment.auteur_site_web?.let { site -> author.setOnClickListener { open(site) } }
        label(box, comment.commentaire_message)
        comment.commentaire_photo_url?.let { image(box, it) }
        label(box, getString(R.string.comment_reactions, comment.likes ?: 0, comment.dislikes ?: 0))
        val row = panel(box, horizontal = true)
        val thumbs = thumbs(row) { ApiClient.service.reactionComment(comment.commentaire_id, it).enqueue(ReactToCommentCallback(this, onChanged)) }
        thumbs[0].setText(R.string.action_like)
        thumbs[1].setText(R.string.action_dislike)
        button(row, R.string.comment_reply_badge) {
            openCommentForm(publicationId, comment.commentaire_id, R.string.comment_reply_badge, {}) { _, _, dialog -> ReplyDialogResetAction(this, onChanged, dialog) }
        }
        comment.replies.orEmpty().forEach { box.addView(buildCommentView(it, depth + 1, publicationId, onChanged)) }
        return box
    }

    private fun openComments(p: PublicationDto) =
        openCommentForm(p.publication_id, 0, R.string.comments_section_title, { loadComments(p.publication_id, panel(it)) }) { input, preview, dialog ->
            CommentFormResetAction(input, this, preview, p, dialog)
        }

    // reset makes the action run once the comment is sent.
    private fun openCommentForm(publicationId: Int, parentId: Int, title: Int, top: (LinearLayout) -> Unit, reset: (EditText, LinearLayout, AlertDialog) -> () -> Unit) {
        val box = panel(null)
        top(box)
        val input = EditText(this).apply { setHint(R.string.hint_comment) }.into(box)
        val preview = panel(box)
        renderCommentPhotoPreview(preview)
        val row = panel(box, horizontal = true)
        button(row, R.string.action_add_photo_comment) {
            currentCommentPhotoPreviewContainer = preview
            startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_COMMENT_PHOTO)
        }
        lateinit var dialog: AlertDialog
        button(row, R.string.action_send_comment) {
            val message = input.text.toString().trim()
            if (message.isEmpty()) return@button toast(getString(R.string.message_comment_required))
            val photo = selectedCommentPhotoUri?.let { uri ->
                val bytes = contentResolver.openInputStream(uri)!!.use { it.readBytes() }
                MultipartBody.Part.createFormData("commentaire_photo", "photo.jpg", bytes.toRequestBody(contentResolver.getType(uri)?.toMediaType()))
            }
            ApiClient.service.commentAdd("$publicationId".toRequestBody(), message.toRequestBody(), "$parentId".toRequestBody(), photo)
                .enqueue(SubmitCommentCallback(this, reset(input, preview, dialog)))
        }
        dialog = AlertDialog.Builder(this).setTitle(title).setView(ScrollView(this).apply { addView(box) }).setNegativeButton(R.string.action_close, null).show()
    }

    fun loadComments(publicationId: Int, container: LinearLayout) {
        renderCommentsState(container, getString(R.string.message_comments_loading), false)
        ApiClient.service.comments(publicationId).enqueue(CommentsCallback(false, this, publicationId, container))
    }

    fun refreshPublicationCommentsInFeed(publicationId: Int) {
        val container = feedList.findViewWithTag<LinearLayout>(publicationId) ?: return
        ApiClient.service.comments(publicationId).enqueue(CommentsCallback(true, this, publicationId, container))
    }

    fun renderCommentPhotoPreview(container: LinearLayout?) {
        container ?: return
        container.removeAllViews()
        selectedCommentPhotoUri?.let { image(container, it.toString()) } ?: label(container, getString(R.string.message_no_photo_selected))
    }

    private fun onCommentPhotoPicked(uri: Uri?) {
        selectedCommentPhotoUri = uri
        renderCommentPhotoPreview(currentCommentPhotoPreviewContainer)
    }
    // endregion

    // region Create and map (J10, J11)
    private fun setupCreate() {}

    fun applyPreferredCreateCoordinates() {}

    fun loadTypes() {}

    fun resetCreateForm() {}

    private fun onCreateCameraResult() {}

    private fun onCreateGalleryResult(data: Intent?) {}

    fun loadMapPublications() {}
    // endregion

    // region Communes (J12, J13)
    private fun setupCommunes() {}

    fun loadMyCommunes() {}
    // endregion

    // region Account, followers, contact, help (J14, J15, J20, J21)
    private fun setupAccount() {}

    fun loadAccountProfile() {}

    fun renderProfile(profile: AccountProfileDto) {}

    fun loadFollowers() {}

    fun applyContactPrefill() {}
    // endregion

    // region My publications, drafts, medals, like++, wallet (J16-J19)
    private fun setupMyPublications() {}

    fun loadMyPublications() {}

    fun loadMyDrafts() {}

    fun loadMedailles() {}

    fun loadLikePlusPlus() {}

    fun loadWallet() {}
    // endregion
}
