/*
 * Runs the whole app in one Activity: a login view and an app container whose sections are sibling
 * views, shown one at a time by switchScreen and filled by an action that openScreen picks. Each
 * network call in this class goes through ApiClient.service and is answered on a callback. readApi
 * and enqueueApiReadRunAttempt handle reads, send handles writes, and both keep the progress bar
 * and status line current. Session state lives in currentUser and activeCommune: checkSession,
 * login and refreshActiveCommune set them, and logout clears them. The create form keeps a joined
 * snapshot so that leaving it with unsaved edits asks first, and publishing chains one create call
 * with one upload call per photo.
 */
package fr.cyviria.androidv4

import android.Manifest
import android.app.*
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.GradientDrawable
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.text.InputType
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.*
import androidx.core.content.FileProvider
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import coil.imageLoader
import coil.load
import coil.request.ImageRequest
import com.github.chrisbanes.photoview.PhotoView
import com.google.gson.JsonParser
import fr.cyviria.androidv4.api.*
import kotlin.jvm.internal.Ref
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.osmdroid.config.Configuration
import org.osmdroid.events.MapEventsReceiver
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.MapEventsOverlay
import org.osmdroid.views.overlay.Marker
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.io.File
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.SocketException
import java.net.UnknownHostException
import java.util.Locale
import java.util.UUID

/**
 * Extends the plain platform Activity, so the action bar, dialogs, activity results and permission
 * requests below are the framework ones. Every view comes from activity_main, and the lateinit
 * fields are valid only once onCreate has run its findViewById calls.
 */
class MainActivity : Activity() {

    /**
     * Each value has one root view in screenViews and one action in openScreen's when. That when
     * is used as an expression and invoked, so a new value without a branch does not compile.
     */
    enum class Screen { FEED, CREATE, MAP, COMMUNES, MY_PUBLICATIONS, MY_DRAFTS, FRIENDS, MEDAILLES, LIKEPLUSPLUS, WALLET, ACCOUNT, CONTACT, HELP }

    /**
     * Public lateinit inputs. Reading them before onCreate assigns them throws
     * UninitializedPropertyAccessException.
     */
    lateinit var emailInput: EditText
    lateinit var passwordInput: EditText
    lateinit var createLatitudeInput: EditText
    lateinit var createLongitudeInput: EditText
    private lateinit var statusText: TextView
    private lateinit var progressBar: ProgressBar
    /**
     * One root view per screen. switchScreen shows only the matching entry and hides all the
     * others, so a screen left out of this map would never be shown or hidden.
     */
    private lateinit var screenViews: Map<Screen, View>

    /**
     * Null while logged out. showAppState sets it, and logout and handleAuthExpired clear it.
     * applyContactPrefill returns early while it is null.
     */
    var currentUser: UserDto? = null
    /**
     * refreshActiveCommune fills it asynchronously, so it stays null until that answer arrives. In
     * that state submitPublication refuses to send, and the coordinate defaults and the map picker
     * have no commune position to fall back on.
     */
    var activeCommune: CommuneDto? = null
    /**
     * Read by openScreen's leave guard, which only ever asks when this is CREATE.
     */
    var currentScreen = Screen.FEED
    /**
     * Joined snapshot of the create form at its last clean point. openScreen compares it with a
     * fresh snapshot to decide whether leaving CREATE needs a confirmation.
     */
    private var createFormBaseline = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Initialised before anything else because checkSession, at the end of this method, sends
        // through ApiClient.
        ApiClient.initialize(this)
        // osmdroid loads its settings from a private preferences file and is given a user agent.
        // Both happen before setContentView inflates the layout's MapViews.
        Configuration.getInstance().load(this, getSharedPreferences("osmdroid", MODE_PRIVATE))
        Configuration.getInstance().userAgentValue = packageName
        setContentView(R.layout.activity_main)
        // Makes the layout's toolbar the action bar, so the menu from onCreateOptionsMenu appears
        // on it.
        setActionBar(findViewById<Toolbar>(R.id.toolbar))
        title = getString(R.string.app_name)
        emailInput = findViewById(R.id.email_input)
        passwordInput = findViewById(R.id.password_input)
        createLatitudeInput = findViewById(R.id.create_latitude_input)
        createLongitudeInput = findViewById(R.id.create_longitude_input)
        statusText = findViewById(R.id.status_text)
        progressBar = findViewById(R.id.progress_bar)
        // Resolves each screen's root view once. switchScreen later toggles only these views.
        screenViews = mapOf(
            Screen.FEED to R.id.feed_screen, Screen.CREATE to R.id.create_screen, Screen.MAP to R.id.map_screen,
            Screen.COMMUNES to R.id.communes_screen, Screen.MY_PUBLICATIONS to R.id.my_publications_screen,
            Screen.MY_DRAFTS to R.id.my_drafts_screen, Screen.FRIENDS to R.id.friends_screen,
            Screen.MEDAILLES to R.id.medailles_screen, Screen.LIKEPLUSPLUS to R.id.likeplusplus_screen,
            Screen.WALLET to R.id.wallet_screen, Screen.ACCOUNT to R.id.account_screen,
            Screen.CONTACT to R.id.contact_screen, Screen.HELP to R.id.help_screen
        ).mapValues { findViewById<View>(it.value) }
        // Most screens have two buttons, a nav_ one and a fixed_nav_ one; MY_DRAFTS and WALLET
        // have only the fixed one. Every button goes through openScreen, so the unsaved-form guard
        // applies whichever button is tapped.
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
        // The setup calls attach every listener before checkSession runs. This way any screen that
        // its answer opens through showAppState is already wired.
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

    /**
     * Only the contact and account items are handled here and report true. Any other item is
     * passed to the framework's default handling.
     */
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
        // Cancelled picks and captures are dropped here, so the handlers below only ever see
        // RESULT_OK. A cancelled camera capture therefore adds no photo.
        if (resultCode != RESULT_OK) return
        when (requestCode) {
            REQUEST_COMMENT_PHOTO -> onCommentPhotoPicked(data?.data)
            REQUEST_CREATE_CAMERA -> onCreateCameraResult()
            REQUEST_CREATE_GALLERY -> onCreateGalleryResult(data)
        }
    }

    /**
     * The id must exist in the inflated layout. Otherwise findViewById yields null and setting the
     * listener throws.
     */
    fun onClick(id: Int, action: () -> Unit) = findViewById<View>(id).setOnClickListener { action() }

    /**
     * Trimmed text of any TextView, so an input holding only spaces reads as empty in the checks
     * that look for "".
     */
    fun text(id: Int) = findViewById<TextView>(id).text.toString().trim()

    fun showBusy(busy: Boolean) {
        progressBar.visibility = if (busy) View.VISIBLE else View.GONE
    }

    fun setStatusMessage(message: String) {
        statusText.text = message
    }

    /**
     * Takes a string resource id, shows the progress bar and puts that text in the status line.
     * The bar stays visible until a showBusy(false) elsewhere.
     */
    fun busy(text: Int) {
        showBusy(true)
        setStatusMessage(getString(text))
    }

    fun toast(message: String) = Toast.makeText(this, message, Toast.LENGTH_LONG).show()

    /**
     * Appends the throwable's message in brackets. For example, fallback "Network error" with
     * message "timeout" gives "Network error (timeout)". A null or blank message gives the
     * fallback alone.
     */
    fun networkErrorMessage(t: Throwable, fallback: String): String =
        t.localizedMessage?.takeIf { it.isNotBlank() }?.let { "$fallback ($it)" } ?: fallback

    /** The envelope's message from the body or, on an HTTP error, from the error body. */
    fun apiErrorMessage(response: Response<*>, fallback: String): String =
        (response.body() as? ApiEnvelope<*>)?.message ?: runCatching {
            // The error body's string() consumes the stream, so it can be read only once. A
            // missing body, invalid JSON, a non-object or a missing "message" key all throw inside
            // runCatching and end at fallback.
            JsonParser.parseString(response.errorBody()?.string().orEmpty()).asJsonObject.get("message").asString
        }.getOrNull() ?: fallback

    /**
     * Timeouts (SocketTimeoutException is an InterruptedIOException), refused connections, failed
     * host lookups and socket errors count as transient. Anything else, such as a parse error,
     * does not.
     */
    fun isTransientNetworkError(t: Throwable) =
        t is InterruptedIOException || t is ConnectException || t is UnknownHostException || t is SocketException

    /**
     * Only HTTP 401 counts as an expired session; 403 and other codes are treated as ordinary
     * failures.
     */
    fun isAuthExpiredResponse(response: Response<*>) = response.code() == 401

    /**
     * Drops the stored session, forgets the user and shows the login view. A null message falls
     * back to the login-required text.
     */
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
        // The unchecked casts erase T so that one non-generic callback class can serve every read.
        // The factory is passed along, not just a Call, because a Retrofit Call can be executed
        // only once and another attempt needs a fresh one. remainingRetries defaults to 2.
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
        // The progress bar is turned on here and switched off in both handlers, whichever way the
        // read ends.
        showBusy(true)
        enqueueApiReadRunAttempt(request, this, { response ->
            showBusy(false)
            val body = response.body()
            // Data counts only when the HTTP status is a success and the envelope's ok is true.
            // The data itself may still be null, so onData takes T? and every caller must handle
            // null.
            if (response.isSuccessful && body?.ok == true) onData(body.data)
            else setStatusMessage(apiErrorMessage(response, getString(failText)))
        }, { t ->
            showBusy(false)
            setStatusMessage(networkErrorMessage(t, getString(R.string.message_network_error)))
        })
    }

    /** Enqueues a write; onDone gets the envelope of a successful answer, else onFail the message (shown by default). */
    fun <T> send(call: Call<ApiEnvelope<T>>, failText: Int, onFail: (String) -> Unit = { setStatusMessage(it) }, onDone: (ApiEnvelope<T>) -> Unit) {
        // onFail defaults to the status line. activateModePro and sendContact pass their own
        // onFail to show errors in a feedback view instead.
        showBusy(true)
        call.enqueue(object : Callback<ApiEnvelope<T>> {
            override fun onResponse(call: Call<ApiEnvelope<T>>, response: Response<ApiEnvelope<T>>) {
                showBusy(false)
                val body = response.body()
                // The 401 test comes before the success test. In that case onFail is not called,
                // and the login view with its default message takes over.
                if (isAuthExpiredResponse(response)) handleAuthExpired(null)
                else if (response.isSuccessful && body?.ok == true) onDone(body)
                else onFail(apiErrorMessage(response, getString(failText)))
            }

            // The call is enqueued once and a transport failure goes straight to onFail with no
            // new attempt, unlike the reads.
            override fun onFailure(call: Call<ApiEnvelope<T>>, t: Throwable) {
                showBusy(false)
                onFail(networkErrorMessage(t, getString(R.string.message_network_error)))
            }
        })
    }

    /**
     * Decides on start-up between the login view and the app. A network failure lands on the login
     * view with the error text.
     */
    private fun checkSession() {
        busy(R.string.message_session_check)
        enqueueApiReadRunAttempt({ ApiClient.service.session() }, this, { response: Response<ApiEnvelope<SessionData>> ->
            showBusy(false)
            val user = response.body()?.data?.user
            // Only connected == true together with a non-null user opens the app. Any other
            // answer, including an error status, shows the login prompt.
            if (response.body()?.data?.connected == true && user != null) showAppState(user)
            else showLoginState(getString(R.string.message_login_prompt))
        }, { t ->
            showBusy(false)
            showLoginState(networkErrorMessage(t, getString(R.string.message_network_error)))
        })
    }

    private fun login() {
        // The email is trimmed but the password is sent exactly as typed, spaces included.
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
                // The token is stored before showAppState starts its reads, and the password field
                // is emptied once login succeeds.
                ApiClient.saveAuthToken(user.auth_token)
                passwordInput.setText("")
                showAppState(user)
            }
        }
    }

    private fun logout() {
        busy(R.string.message_logout_in_progress)
        // The local session ends whatever the server answers.
        val done = { _: Any? ->
            showBusy(false)
            ApiClient.clearSession()
            currentUser = null
            activeCommune = null
            showLoginState(getString(R.string.message_logout_done))
        }
        // Both callbacks feed the same Any?-typed lambda, so the outcome of the call does not
        // change what happens locally.
        ApiClient.service.logout().enqueue(object : Callback<ApiEnvelope<Map<String, String>>> {
            override fun onResponse(call: Call<ApiEnvelope<Map<String, String>>>, response: Response<ApiEnvelope<Map<String, String>>>) = done(response)
            override fun onFailure(call: Call<ApiEnvelope<Map<String, String>>>, t: Throwable) = done(t)
        })
    }

    /**
     * Hides the app container and shows the login form with the message. It also stops the
     * progress bar, because several failure paths end here.
     */
    fun showLoginState(message: String) {
        showBusy(false)
        findViewById<View>(R.id.login_container).visibility = View.VISIBLE
        findViewById<View>(R.id.app_container).visibility = View.GONE
        setStatusMessage(message)
    }

    /**
     * refreshActiveCommune answers later than the FEED screen opens, so anything FEED needs from
     * activeCommune sees the previous value or null at first.
     */
    private fun showAppState(user: UserDto) {
        currentUser = user
        findViewById<View>(R.id.login_container).visibility = View.GONE
        findViewById<View>(R.id.app_container).visibility = View.VISIBLE
        refreshActiveCommune()
        openScreen(Screen.FEED)
    }

    /** Opens a section and runs its action, asking first when the create form has unsaved changes. */
    fun openScreen(screen: Screen) {
        // The guard runs only when leaving CREATE for another screen, and reopening CREATE never
        // asks. Any change to the title, message, coordinates, type, draft box or number of photos
        // makes the snapshot differ from the baseline.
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
            // Choosing Close keeps the user on CREATE with nothing switched.
            return
        }
        switchScreen(screen)
        // Each branch builds an action object bound to this activity; the chosen one is invoked
        // once, right after the screen is shown.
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

    fun switchScreen(screen: Screen) {
        currentScreen = screen
        // Hides every other screen and scrolls the shared main_scroll_view back to the top, so a
        // newly shown screen does not start partway down.
        screenViews.forEach { (key, view) -> view.visibility = if (key == screen) View.VISIBLE else View.GONE }
        findViewById<View>(R.id.main_scroll_view).scrollTo(0, 0)
    }

    /** Loads the user's communes to show the active one on the app and create sections. */
    fun refreshActiveCommune() {
        // The failure handler is empty. A failed read keeps the previous activeCommune and the
        // previous texts.
        enqueueApiReadRunAttempt({ ApiClient.service.myCommunes() }, this, { response: Response<ApiEnvelope<MyCommunesData>> ->
            val data = response.body()?.data
            // Picks the commune whose id equals active_commune_id. Null data or no match gives
            // null and the unknown-commune text.
            activeCommune = data?.communes?.firstOrNull { it.commune_id == data.active_commune_id }
            val line = activeCommune?.let { getString(R.string.active_commune_value, communeLabel(it)) }
                ?: getString(R.string.active_commune_unknown)
            // The same line goes to the app header and to the create screen, so both always show
            // the same commune.
            findViewById<TextView>(R.id.active_commune_text).text = line
            findViewById<TextView>(R.id.create_active_commune_text).text = line
        }, {})
    }

    /**
     * Name and bracketed postal code joined by a space. For example, "Ville" with "12345" gives
     * "Ville (12345)", a null code gives "Ville", and both null give an empty string.
     */
    fun communeLabel(commune: CommuneDto) = listOfNotNull(commune.commune_nom, commune.commune_code_postal?.let { "($it)" }).joinToString(" ")

    // ---- Create form baseline (leave guard) ----

    private fun createFormSnapshot() = listOf(
        text(R.id.create_title_input), text(R.id.create_message_input), text(R.id.create_latitude_input),
        text(R.id.create_longitude_input), findViewById<Spinner>(R.id.type_spinner).selectedItemPosition,
        findViewById<CheckBox>(R.id.create_draft_checkbox).isChecked, findViewById<LinearLayout>(R.id.create_photos_preview).childCount
    ).joinToString("\u0001")

    /**
     * Called after the form is filled by code (the permission result, loadTypes, resetCreateForm),
     * so those fills do not count as user edits for the leave guard.
     */
    fun snapshotCreateFormBaseline() {
        createFormBaseline = createFormSnapshot()
    }

    fun formatCoordinate(value: Double) = String.format(Locale.US, "%.6f", value)

    // region Signup
    private fun setupSignup() = onClick(R.id.signup_button) { openSignupDialog() }

    private fun openSignupDialog() {
        val form = panel(null)
        // An EditText gets the resource as its hint; any other TextView, buttons included, gets it
        // as its text. Each view is appended to form in call order, which is also the display
        // order.
        fun <V : TextView> add(v: V, t: Int) = v.also { if (it is EditText) it.setHint(t) else it.setText(t); form.addView(it) }
        // The order is fixed: nom, prenom, email, password, confirmation. Indexes 3 and 4 become
        // password inputs, and the submit handler passes v[0] to v[4] to signupStart in this same
        // order.
        val fields = listOf(R.string.hint_signup_nom, R.string.hint_signup_prenom, R.string.hint_email, R.string.hint_password, R.string.hint_signup_password_confirm)
            .mapIndexed { i, hint -> add(EditText(this), hint).apply { if (i > 2) inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD } }
        add(TextView(this), R.string.label_signup_password_rules)
        val search = add(EditText(this), R.string.hint_signup_commune)
        val searchButton = add(Button(this), R.string.action_search_commune)
        // Search results go into their own panel inside the form. CommuneSearchCallback gets it to
        // fill.
        val results = panel(form)
        val selectedText = add(TextView(this), R.string.message_signup_search_commune)
        val errorText = add(TextView(this), R.string.message_signup_fill_all).apply { visibility = View.GONE }
        // A mutable reference shared between the search callback, which sets the chosen commune,
        // and the submit handler, which reads it.
        val selected = Ref.ObjectRef<CommuneDto?>()
        fun formError(t: Int) = errorText.apply { setText(t); visibility = View.VISIBLE }
        searchButton.setOnClickListener {
            val query = search.text.toString().trim()
            // An empty query only shows the inline error and sends nothing.
            if (query.isEmpty()) formError(R.string.message_commune_search_required)
            else { busy(R.string.message_commune_search_loading); ApiClient.service.communeSearch(query).enqueue(CommuneSearchCallback(this, results, selected, selectedText, errorText)) }
        }
        // The positive button gets a null listener and is rewired after show(). A tap then runs
        // the checks below without the dialog closing by itself, since getButton returns the
        // button only once the dialog is shown.
        val dialog = AlertDialog.Builder(this).setTitle(R.string.signup_title).setMessage(R.string.signup_subtitle)
            .setView(ScrollView(this).apply { addView(form) }).setPositiveButton(R.string.action_create_account, null).show()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            val v = fields.map { it.text.toString().trim() }
            val commune = selected.element
            // The checks run in order: first any empty field, then no commune picked. Only when
            // both pass is the request sent.
            if (v.any { it.isEmpty() }) formError(R.string.message_signup_fill_all)
            else if (commune == null) formError(R.string.message_signup_select_commune)
            else { busy(R.string.message_signup_in_progress); ApiClient.service.signupStart(v[0], v[1], v[2], v[3], v[4], commune.commune_id)
                .enqueue(SignupSubmitCallback(this, dialog, v[2], errorText)) }
        }
    }

    /**
     * Same pattern as signup: both buttons are rewired after show(), so a tap does not close the
     * dialog.
     */
    fun openSignupConfirmDialog(email: String) {
        val code = EditText(this).apply { setHint(R.string.hint_signup_code) }
        val dialog = AlertDialog.Builder(this).setTitle(R.string.signup_confirm_title).setView(code)
            .setMessage(getString(R.string.label_signup_code_help) + "\n" + email)
            .setPositiveButton(R.string.action_confirm_code, null).setNeutralButton(R.string.action_resend_code, null).show()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            val value = code.text.toString().trim()
            // An empty code only shows a toast and sends nothing.
            if (value.isEmpty()) toast(getString(R.string.message_signup_code_required))
            else { busy(R.string.message_signup_confirm_in_progress); ApiClient.service.signupConfirm(value).enqueue(SignupConfirmCallback(this, dialog)) }
        }
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener {
            busy(R.string.message_signup_resend_in_progress)
            // Resend goes through signupConfirm with an empty code and "resend" as the second
            // argument. Its answer goes to SignupPendingCallback, not to the confirm callback.
            ApiClient.service.signupConfirm("", "resend").enqueue(SignupPendingCallback(this))
        }
    }

    /**
     * The request codes are matched in onActivityResult and must stay distinct from one another.
     */
    companion object {
        const val REQUEST_COMMENT_PHOTO = 11
        const val REQUEST_CREATE_CAMERA = 12
        const val REQUEST_CREATE_GALLERY = 13

        /**
         * Lives in the companion so that code holding only the activity can call it.
         * with(activity) brings the activity's helpers into scope.
         */
        fun renderSignupCommuneResults(
            communeResults: LinearLayout,
            activity: MainActivity,
            selectedCommune: Ref.ObjectRef<CommuneDto?>,
            communeSelectedText: TextView,
            formErrorText: TextView,
            communes: List<CommuneDto>
        ) = with(activity) {
            fillRows(communeResults, communes, R.string.message_commune_search_empty) { c ->
                communeRow(communeLabel(c), null, R.string.action_select_commune to {
                    // Picking a row stores that commune for the submit check, shows its label and
                    // hides any form error left from an earlier attempt.
                    selectedCommune.element = c
                    communeSelectedText.text = getString(R.string.label_signup_selected_commune, communeLabel(c))
                    formErrorText.visibility = View.GONE
                })
            }
        }
    }
    // endregion

    // region Feed
    var feedAuthorFilterId = 0
    /**
     * Author name shown in the feed status and notification while feedAuthorFilterId is above 0.
     */
    var feedAuthorFilterLabel = ""
    /**
     * Highest publication id rendered so far. It is 0 until the first feed arrives, so the first
     * load never notifies.
     */
    private var newestSeenId = 0
    /**
     * Both getters look the view up again on each access instead of caching it.
     */
    private val feedList get() = findViewById<LinearLayout>(R.id.feed_list)
    private val feedSwipe get() = findViewById<SwipeRefreshLayout>(R.id.feed_swipe_refresh)

    private fun setupFeed() {
        onClick(R.id.feed_search_button) { loadFeed() }
        onClick(R.id.feed_refresh_button) { loadFeed() }
        feedSwipe.setOnRefreshListener { loadFeed() }
        // In the ScrollView it would measure 0 high: it takes feed_list's height.
        feedSwipe.viewTreeObserver.addOnGlobalLayoutListener {
            // feed_list is measured at the swipe layout's width with unbounded height to get its
            // full content height. The height is written only when it differs, because
            // requestLayout fires this listener again and an unconditional write would repeat
            // forever.
            feedList.measure(View.MeasureSpec.makeMeasureSpec(feedSwipe.width, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED)
            if (feedSwipe.layoutParams.height != feedList.measuredHeight) feedSwipe.layoutParams.height = feedList.measuredHeight.also { feedSwipe.requestLayout() }
        }
    }

    fun loadFeed() {
        busy(R.string.message_feed_loading)
        val failText = getString(R.string.message_feed_unavailable)
        // Stops both spinners. A null message keeps the status that renderFeed sets; on failure
        // the error text replaces it.
        val loaded = { message: String? ->
            showBusy(false)
            feedSwipe.isRefreshing = false
            message?.let(::setStatusMessage)
        }
        // An empty search box is passed as null, not as an empty string.
        enqueueApiReadRunAttempt(FeedRequest(text(R.id.feed_search_input).ifEmpty { null }, this), this, { response ->
            val body = response.body()?.takeIf { response.isSuccessful && it.ok }
            loaded(if (body == null) apiErrorMessage(response, failText) else null)
            body?.let { renderFeed(it.data?.publications.orEmpty()) }
        }, { loaded(networkErrorMessage(it, failText)) })
    }

    private fun renderFeed(publications: List<PublicationDto>) {
        feedList.removeAllViews()
        // The empty text wins over the author text, which wins over the count. An author filter
        // that yields no publications therefore still shows the empty message.
        setStatusMessage(when {
            publications.isEmpty() -> getString(R.string.message_feed_empty)
            feedAuthorFilterId > 0 -> getString(R.string.message_author_feed_loaded, feedAuthorFilterLabel)
            else -> getString(R.string.message_feed_loaded, publications.size)
        })
        // For example, newestSeenId 120 and loaded ids 118, 121 and 125 give fresh = 2.
        val fresh = publications.count { it.publication_id > newestSeenId }
        // A notification needs an earlier load (newestSeenId > 0) and at least one newer id.
        if (newestSeenId > 0 && fresh > 0) {
            val body = if (feedAuthorFilterId > 0) getString(R.string.notification_feed_author_body, feedAuthorFilterLabel, fresh)
            else getString(R.string.notification_feed_body, fresh)
            getSystemService(NotificationManager::class.java).run {
                // Creating a channel that already exists with the same id does not add a second
                // one, so this can run on every load.
                createNotificationChannel(NotificationChannel("feed", getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_DEFAULT)
                    .apply { description = getString(R.string.notification_channel_description) })
                // Notification id 1 is reused, so each new notice replaces the previous one
                // instead of stacking.
                notify(1, Notification.Builder(this@MainActivity, "feed").setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(getString(R.string.notification_feed_title)).setContentText(body).build())
            }
        }
        // maxOf keeps the mark from going down when a search or author filter returns only older
        // publications.
        newestSeenId = maxOf(newestSeenId, publications.maxOfOrNull { it.publication_id } ?: 0)
        // Maps each publication id to its card's comments container. Fetching comments is left to
        // loadInlineComments.
        loadInlineComments(publications.associate { it.publication_id to listOf(feedCard(it)) })
    }

    // Returns the inline comments container, tagged with the publication id.
    private fun feedCard(p: PublicationDto): LinearLayout {
        val card = panel(feedList, R.color.cyviria_panel, R.color.cyviria_commune_border)
        // A null or blank title shows the no-title text.
        label(card, p.titre?.ifBlank { null } ?: getString(R.string.publication_without_title), color = R.color.cyviria_blue_dark).textSize = 17f
        (listOfNotNull(p.type_libelle) + p.pro_reservation_labels.orEmpty())
            .forEach { label(card, it, R.color.cyviria_tag_background, R.color.cyviria_tag_border, R.color.cyviria_tag_text) }
        label(card, listOfNotNull(p.commune_nom, p.auteur_nom, p.cree_le).joinToString(" · "))
        label(card, p.message)
        // The card shows mobile_url when present; a tap zooms on url, or on the shown address when
        // url is null. An image with neither address is skipped.
        p.images.orEmpty().forEach { i -> (i.mobile_url ?: i.url)?.let { image(card, it, i.url ?: it) } }
        val row = panel(card, horizontal = true)
        var vote = p.reactions?.user_vote ?: 0
        // Declared before the thumbs so the vote callback can refer to it. It is assigned once the
        // buttons exist.
        lateinit var show: (Int?, Int?) -> Unit
        val thumbs = thumbs(row) { value ->
            send(ApiClient.service.reactionPublication(p.publication_id, value), R.string.message_generic_failure) {
                // Tapping the current vote clears it, and any other vote replaces it. For example,
                // with vote 1, tapping 1 gives 0 and tapping -1 gives -1. The counts come from the
                // server's answer.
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
        // Passing 0 as the text leaves the button blank until showFollowing sets the label and
        // icon. Later it follows the server's following flag.
        button(row, 0) { follow ->
            send(ApiClient.service.followToggle(p.auteur_id ?: 0), R.string.message_generic_failure) {
                follow.showFollowing(it.data.following == true)
                setStatusMessage(getString(R.string.message_follow_saved))
            }
        }.showFollowing(p.is_following_author == true)
        val actions = panel(card, horizontal = true)
        // The location button exists only when both coordinates are present. It opens a geo: URI
        // that carries the point both as the position and as the query.
        if (p.latitude != null && p.longitude != null) button(actions, R.string.action_open_location, R.drawable.ic_location_compact) {
            val point = "${p.latitude},${p.longitude}"
            open("geo:$point?q=$point")
        }
        // Sets the author filter and reloads. The filter stays set until something else changes
        // feedAuthorFilterId.
        button(actions, R.string.action_open_author_feed) {
            feedAuthorFilterId = p.auteur_id ?: 0
            feedAuthorFilterLabel = p.auteur_nom.orEmpty()
            loadFeed()
        }
        button(actions, R.string.action_comments, R.drawable.ic_comment_compact) { openComments(p) }
        // The returned container is tagged with the publication id. renderInlineComments casts
        // that tag and refreshPublicationCommentsInFeed finds the container by it.
        return panel(card).apply { tag = p.publication_id }
    }

    private fun open(uri: String) = startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)))

    /**
     * The dialog shows straight away with a loading label; the image request fills the PhotoView
     * afterwards.
     */
    private fun zoom(url: String) {
        val box = panel(null)
        val loading = label(box, getString(R.string.message_feed_loading))
        val photo = PhotoView(this).into(box)
        AlertDialog.Builder(this).setView(box).setPositiveButton(R.string.action_close, null).show()
        imageLoader.enqueue(ImageRequest.Builder(this).data(url).target(ImageLoadTarget(loading, photo, loading, this, photo, loading, photo)).build())
    }

    /**
     * Shared by every builder. It adds an optional rounded background with a 2px stroke, fixed
     * padding, and appends the view to parent when that is not null. border is read only when bg
     * is set. It returns the receiver for chaining.
     */
    private fun <V : View> V.into(parent: LinearLayout?, bg: Int = 0, border: Int = 0) = apply {
        if (bg != 0) background = GradientDrawable().apply { setColor(getColor(bg)); setStroke(2, getColor(border)); cornerRadius = 8f }
        setPadding(12, 6, 12, 6)
        parent?.addView(this)
    }

    /**
     * color 0 keeps the default text color; a non-zero value must be a color resource.
     */
    private fun label(parent: LinearLayout?, text: CharSequence?, bg: Int = 0, border: Int = 0, color: Int = 0) =
        TextView(this).apply { this.text = text; if (color != 0) setTextColor(getColor(color)) }.into(parent, bg, border)

    private fun panel(parent: LinearLayout?, bg: Int = 0, border: Int = 0, horizontal: Boolean = false) =
        LinearLayout(this).apply { orientation = if (horizontal) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL }.into(parent, bg, border)

    /**
     * A text of 0 means no label, for icon-only buttons or a label set later. The click hands the
     * button itself to action.
     */
    private fun button(parent: LinearLayout?, text: Int, icon: Int = 0, action: (Button) -> Unit) = Button(this).apply {
        if (text != 0) setText(text)
        isAllCaps = false
        textSize = 12f
        minWidth = 0
        setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0)
        setOnClickListener { action(this) }
    }.into(parent)

    /**
     * Always two buttons: [0] sends 1 and [1] sends -1. Callers index them that way.
     */
    private fun thumbs(row: LinearLayout, onVote: (Int) -> Unit) =
        listOf(1 to R.drawable.ic_thumb_up_compact, -1 to R.drawable.ic_thumb_down_compact).map { (v, icon) -> button(row, 0, icon) { onVote(v) } }

    /**
     * The preview loads url; a tap opens zoomUrl, which defaults to the same address.
     */
    private fun image(parent: LinearLayout, url: String, zoomUrl: String = url) = ImageView(this).apply {
        adjustViewBounds = true
        load(url) { listener(RemoteImageListener(this@apply)) }
        setOnClickListener { zoom(zoomUrl) }
    }.into(parent)
    // endregion

    // region Comments
    val inlineCommentsCache = mutableMapOf<Int, List<CommentDto>>()
    /**
     * One picked photo shared by all comment forms. openCommentForm shows it in each new form's
     * preview.
     */
    var selectedCommentPhotoUri: Uri? = null
    /**
     * Where a newly picked photo is shown. It is set when the add-photo button is tapped, before
     * the picker opens.
     */
    var currentCommentPhotoPreviewContainer: LinearLayout? = null

    /**
     * Comments come from the cache only when every id is cached. Otherwise only the missing ids
     * are fetched in one call. For example, with ids 3, 5 and 8 and only 5 cached, the request
     * asks for "3,8". Only the first container per id is used.
     */
    private fun loadInlineComments(containers: Map<Int, List<LinearLayout>>) {
        val ids = containers.keys.toList()
        val missing = ids.filter { it !in inlineCommentsCache }
        if (missing.isEmpty()) containers.forEach { (id, views) -> renderInlineComments(views[0], inlineCommentsCache.getValue(id)) }
        else ApiClient.service.commentsBulk(missing.joinToString(",")).enqueue(InlineCommentsBatchCallback(missing, ids, this, containers))
    }

    fun renderInlineComments(container: LinearLayout, comments: List<CommentDto>) {
        // An empty list shows the small inline empty text instead of clearing to nothing.
        if (comments.isEmpty()) return renderCommentsState(container, getString(R.string.message_comments_empty), true)
        container.removeAllViews()
        // The container must carry an Int tag, as feedCard's does, or this cast throws.
        val publicationId = container.tag as Int
        comments.forEach { container.addView(buildCommentView(it, 0, publicationId, InlineCommentsRefresh(this, publicationId))) }
    }

    fun renderCommentsState(container: LinearLayout, text: String, isInline: Boolean) {
        container.removeAllViews()
        label(container, text).textSize = if (isInline) 12f else 14f
    }

    /**
     * Builds a comment and, recursively, its replies. The replies go inside the parent's box, so
     * nesting follows depth, and only depth above 0 gets the reply colours and badge.
     */
    fun buildCommentView(comment: CommentDto, depth: Int, publicationId: Int, onChanged: () -> Unit): View {
        val reply = depth > 0
        val box = panel(null, if (reply) R.color.comment_reply_background else R.color.comment_background,
            if (reply) R.color.comment_reply_border else R.color.comment_border)
        if (reply) label(box, getString(R.string.comment_reply_badge), color = R.color.cyviria_blue)
        val author = label(box, listOfNotNull(comment.auteur_nom, comment.commentaire_cree_le).joinToString(" · "), color = R.color.cyviria_blue_dark)
        // The author line becomes clickable only when the comment has a website.
        comment.auteur_site_web?.let { site -> author.setOnClickListener { open(site) } }
        label(box, comment.commentaire_message)
        comment.commentaire_photo_url?.let { image(box, it) }
        label(box, getString(R.string.comment_reactions, comment.likes ?: 0, comment.dislikes ?: 0))
        val row = panel(box, horizontal = true)
        // The reaction's answer goes to ReactToCommentCallback with onChanged, which tells the
        // surrounding list that it changed.
        val thumbs = thumbs(row) { ApiClient.service.reactionComment(comment.commentaire_id, it).enqueue(ReactToCommentCallback(this, onChanged)) }
        thumbs[0].setText(R.string.action_like)
        thumbs[1].setText(R.string.action_dislike)
        button(row, R.string.comment_reply_badge) {
            // A reply uses this comment's id as parent and has no top section above the input.
            openCommentForm(publicationId, comment.commentaire_id, R.string.comment_reply_badge, {}) { _, _, dialog -> ReplyDialogResetAction(this, onChanged, dialog) }
        }
        comment.replies.orEmpty().forEach { box.addView(buildCommentView(it, depth + 1, publicationId, onChanged)) }
        return box
    }

    /**
     * The top section builds a panel for the full list and loads it. The comment is sent with
     * parent id 0.
     */
    private fun openComments(p: PublicationDto) =
        openCommentForm(p.publication_id, 0, R.string.comments_section_title, { loadComments(p.publication_id, panel(it)) }) { input, preview, dialog ->
            CommentFormResetAction(input, this, preview, p, dialog)
        }

    // reset makes the action run once the comment is sent.
    private fun openCommentForm(publicationId: Int, parentId: Int, title: Int, top: (LinearLayout) -> Unit, reset: (EditText, LinearLayout, AlertDialog) -> () -> Unit) {
        val box = panel(null)
        top(box)
        // The text input is the first view below the optional top section.
        val input = EditText(this).apply { setHint(R.string.hint_comment) }.into(box)
        val preview = panel(box)
        // Shows the shared picked photo, or a no-photo label, as soon as the form opens.
        renderCommentPhotoPreview(preview)
        val row = panel(box, horizontal = true)
        button(row, R.string.action_add_photo_comment) {
            // Records this form's preview so that onCommentPhotoPicked draws the result into it.
            currentCommentPhotoPreviewContainer = preview
            startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_COMMENT_PHOTO)
        }
        // Captured by the send button's listener and assigned on the last line of this method,
        // before any tap can happen.
        lateinit var dialog: AlertDialog
        button(row, R.string.action_send_comment) {
            val message = input.text.toString().trim()
            // An empty message only shows a toast and sends nothing.
            if (message.isEmpty()) return@button toast(getString(R.string.message_comment_required))
            val photo = selectedCommentPhotoUri?.let { uri ->
                val bytes = contentResolver.openInputStream(uri)!!.use { it.readBytes() }
                // The MIME type comes from the content resolver. When it has none, the part is
                // sent with no media type.
                MultipartBody.Part.createFormData("commentaire_photo", "photo.jpg", bytes.toRequestBody(contentResolver.getType(uri)?.toMediaType()))
            }
            // Ids and message go as plain request bodies; parentId 0 marks a top-level comment.
            // reset builds the action that the callback runs once the comment is sent.
            ApiClient.service.commentAdd("$publicationId".toRequestBody(), message.toRequestBody(), "$parentId".toRequestBody(), photo)
                .enqueue(SubmitCommentCallback(this, reset(input, preview, dialog)))
        }
        dialog = AlertDialog.Builder(this).setTitle(title).setView(ScrollView(this).apply { addView(box) }).setNegativeButton(R.string.action_close, null).show()
    }

    /**
     * The loading text is shown first; CommentsCallback, in its non-inline mode, then fills the
     * same container.
     */
    fun loadComments(publicationId: Int, container: LinearLayout) {
        renderCommentsState(container, getString(R.string.message_comments_loading), false)
        ApiClient.service.comments(publicationId).enqueue(CommentsCallback(false, this, publicationId, container))
    }

    fun refreshPublicationCommentsInFeed(publicationId: Int) {
        // Nothing happens when the publication's card is not in the current feed list, for example
        // after another search.
        val container = feedList.findViewWithTag<LinearLayout>(publicationId) ?: return
        ApiClient.service.comments(publicationId).enqueue(CommentsCallback(true, this, publicationId, container))
    }

    fun renderCommentPhotoPreview(container: LinearLayout?) {
        // A null container, meaning no form has asked for a photo yet, is ignored.
        container ?: return
        container.removeAllViews()
        // A picked URI is shown through the image loader; otherwise a no-photo label is shown.
        selectedCommentPhotoUri?.let { image(container, it.toString()) } ?: label(container, getString(R.string.message_no_photo_selected))
    }

    /**
     * Called only for RESULT_OK. A null Uri clears the selection and the preview shows the
     * no-photo label again.
     */
    private fun onCommentPhotoPicked(uri: Uri?) {
        selectedCommentPhotoUri = uri
        renderCommentPhotoPreview(currentCommentPhotoPreviewContainer)
    }
    // endregion

    // region Create and map
    private val requestLocation = 14
    /**
     * Spinner positions index into this list, so the two are replaced together in loadTypes.
     */
    private var createTypes = listOf<PublicationTypeDto>()
    /**
     * Photos waiting to be sent, in pick order. The preview and the photo count in the form
     * snapshot both follow it.
     */
    private val createPhotos = mutableListOf<Uri>()
    /**
     * The file the camera writes into. onCreateCameraResult reads it back as a file Uri.
     */
    private var createCameraFile: File? = null
    /**
     * Kept from one submit attempt to the next until resetCreateForm clears it. A resubmission
     * after a failure therefore sends the same request id.
     */
    private var createRequestId: String? = null
    /**
     * True from the create call until the chain ends in success or failure. It blocks a second
     * submission meanwhile.
     */
    private var createSubmitting = false

    private fun setupCreate() {
        onClick(R.id.create_pick_map_button) { openMapPicker() }
        onClick(R.id.create_pick_photos_button) {
            // Each capture gets a new file named after the current milliseconds, in a photos
            // folder under the app cache that is created when missing.
            val file = File(File(cacheDir, "photos").apply { mkdirs() }, "photo_${System.currentTimeMillis()}.jpg").also { createCameraFile = it }
            // The authority string must match the FileProvider declared for the app, and the write
            // grant lets the camera app save into the file.
            startActivityForResult(Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, "fr.cyviria.androidv4.fileprovider", file))
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION), REQUEST_CREATE_CAMERA)
        }
        onClick(R.id.create_pick_gallery_button) {
            // EXTRA_ALLOW_MULTIPLE lets the picker return several items through clipData.
            startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*").putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true), REQUEST_CREATE_GALLERY)
        }
        // Both submit buttons, top and bottom, run the same submit.
        listOf(R.id.create_submit_button, R.id.create_submit_top_button).forEach { onClick(it) { submitPublication() } }
    }

    fun applyPreferredCreateCoordinates() {
        val permissions = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // Without either location permission, a dialog offers to request them and the commune is
        // used for now. Otherwise the last known fix of every enabled provider is collected, and
        // the smallest one under the comparator built on AccuracyComparator wins.
        val best = if (permissions.none { checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }) {
            AlertDialog.Builder(this).setTitle(R.string.location_dialog_title).setMessage(R.string.location_dialog_message)
                .setPositiveButton(android.R.string.ok) { _, _ -> requestPermissions(permissions, requestLocation) }
                .setNegativeButton(R.string.action_close, null).show()
            null
        } else getSystemService(LocationManager::class.java).run { getProviders(true).mapNotNull { getLastKnownLocation(it) } }
            .minWithOrNull(ThenByTimeDescendingComparator(AccuracyComparator()))
        // Uses the fix when there is one, else the active commune. With neither, it returns and
        // the inputs keep their text. A non-null fix supplies both values, so latitude and
        // longitude always come from the same source.
        val latitude = best?.latitude ?: activeCommune?.latitude ?: return
        val longitude = best?.longitude ?: activeCommune?.longitude ?: return
        createLatitudeInput.setText(formatCoordinate(latitude))
        createLongitudeInput.setText(formatCoordinate(longitude))
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Any granted entry is enough. The coordinates are filled in again and the baseline is
        // retaken, so this fill is not an unsaved edit.
        if (requestCode == requestLocation && PackageManager.PERMISSION_GRANTED in grantResults) {
            applyPreferredCreateCoordinates()
            snapshotCreateFormBaseline()
        }
    }

    private fun openMapPicker() {
        val map = MapView(this)
        // The picker follows the main map's setting on whether tiles may be fetched over the
        // network.
        map.setUseDataConnection(findViewById<MapView>(R.id.publications_map_view).useDataConnection())
        val marker = Marker(map).apply {
            icon = getDrawable(R.drawable.ic_location_compact)
            // The marker starts at the typed coordinates, else at the active commune, else at 0,0;
            // each axis falls back on its own.
            position = GeoPoint(text(R.id.create_latitude_input).toDoubleOrNull() ?: activeCommune?.latitude ?: 0.0,
                text(R.id.create_longitude_input).toDoubleOrNull() ?: activeCommune?.longitude ?: 0.0)
        }
        map.controller.setZoom(15.0)
        map.controller.setCenter(marker.position)
        // MapPickerOverlay gets the marker and the activity to react to taps on the map.
        map.overlays += listOf(marker, MapPickerOverlay(marker, this))
        AlertDialog.Builder(this).setMessage(R.string.message_map_pick_hint).setView(map).setPositiveButton(R.string.action_close, null).show()
    }

    fun loadTypes() = readApi({ ApiClient.service.types() }, R.string.message_generic_failure) { data ->
        val clean = createFormSnapshot() == createFormBaseline
        createTypes = data?.types.orEmpty()
        findViewById<Spinner>(R.id.type_spinner).adapter =
            ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, createTypes.map { it.libelle.orEmpty() })
        // Filling the spinner selects its first item: an untouched form stays untouched.
        if (clean) snapshotCreateFormBaseline()
    }

    /**
     * Empties the texts, the draft box and the photos, then retakes the baseline so the empty form
     * counts as clean.
     */
    fun resetCreateForm() {
        listOf(R.id.create_title_input, R.id.create_message_input, R.id.create_latitude_input, R.id.create_longitude_input)
            .forEach { findViewById<TextView>(it).text = "" }
        findViewById<CheckBox>(R.id.create_draft_checkbox).isChecked = false
        createPhotos.clear()
        renderCreatePhotos()
        // A fresh request id will be generated on the next submit.
        createRequestId = null
        snapshotCreateFormBaseline()
    }

    // The app reads its own file directly; the content Uri was for the camera app.
    private fun onCreateCameraResult() = addCreatePhotos(listOfNotNull(createCameraFile?.let(Uri::fromFile)))

    private fun onCreateGalleryResult(data: Intent?) {
        // Multiple selection arrives in clipData and a single pick in data. With neither, nothing
        // is added.
        val clip = data?.clipData
        addCreatePhotos(if (clip != null) (0 until clip.itemCount).map { clip.getItemAt(it).uri } else listOfNotNull(data?.data))
    }

    private fun addCreatePhotos(uris: List<Uri>) {
        // Appends without checking for duplicates, so picking the same photo twice adds it twice.
        createPhotos += uris
        renderCreatePhotos()
        setStatusMessage(getString(R.string.message_selected_photos, createPhotos.size))
    }

    private fun renderCreatePhotos() {
        val preview = findViewById<LinearLayout>(R.id.create_photos_preview)
        // 72dp in pixels; at density 2.0 each thumbnail is 144 by 144.
        val size = (72 * resources.displayMetrics.density).toInt()
        preview.removeAllViews()
        createPhotos.forEach { uri ->
            preview.addView(ImageView(this).apply { scaleType = ImageView.ScaleType.CENTER_CROP; load(uri) }, LinearLayout.LayoutParams(size, size))
        }
    }

    private fun submitPublication() {
        // A second tap during a submission only shows the in-progress text.
        if (createSubmitting) return setStatusMessage(getString(R.string.message_publication_submit_in_progress))
        // getOrNull covers an empty type list, where the spinner reports position -1.
        val type = createTypes.getOrNull(findViewById<Spinner>(R.id.type_spinner).selectedItemPosition)
        val fields = listOf(R.id.create_title_input, R.id.create_message_input, R.id.create_latitude_input, R.id.create_longitude_input).map { text(it) }
        // Title, message and both coordinates are required, trimmed; any empty one stops the
        // submission.
        if (type == null || "" in fields) return setStatusMessage(getString(R.string.message_publication_fields_required))
        val commune = activeCommune ?: return setStatusMessage(getString(R.string.message_no_active_commune))
        // Every photo is read before anything is sent. A failure on any of them stops the
        // submission, and no request goes out.
        val photos = runCatching {
            createPhotos.mapIndexed { i, uri ->
                val bytes = contentResolver.openInputStream(uri)!!.use { it.readBytes() }
                // image/jpeg is used when the resolver gives no type.
                MultipartBody.Part.createFormData("publication_photo", "photo_$i.jpg", bytes.toRequestBody((contentResolver.getType(uri) ?: "image/jpeg").toMediaType()))
            }
        }.getOrElse { return setStatusMessage(getString(R.string.message_publication_photo_prepare_failed)) }
        val requestId = createRequestId ?: UUID.randomUUID().toString().also { createRequestId = it }
        fun part(value: String) = value.toRequestBody("text/plain".toMediaType())
        createSubmitting = true
        busy(R.string.message_publication_saving)
        // The create call carries the type, the texts, the commune id, the photo count, the
        // request id, an "app" part and, only when the draft box is ticked, "1". The photos follow
        // one by one, starting at index 0, under the publication_id it returns.
        createStep(ApiClient.service.publicationCreate(part(type.id.toString()), part(fields[0]), part(fields[1]), part(fields[2]), part(fields[3]),
            part(commune.commune_id.toString()), part(photos.size.toString()), part(requestId), part("app"),
            if (findViewById<CheckBox>(R.id.create_draft_checkbox).isChecked) part("1") else null)) { uploadCreatePhotos(it.publication_id!!, photos, 0) }
    }

    private fun uploadCreatePhotos(publicationId: Int, photos: List<MultipartBody.Part>, index: Int) {
        // The end of the chain: with 3 photos the uploads run at 0, 1 and 2, and this branch runs
        // at 3. With no photos it runs straight after the create call.
        if (index == photos.size) {
            createSubmitting = false
            showBusy(false)
            toast(getString(R.string.message_publication_saved))
            return ResetToFeedAction(this)()
        }
        // The status shows the total and then the current position, 1-based.
        setStatusMessage(getString(R.string.message_publication_uploading_photos, photos.size) + " " +
            getString(R.string.message_publication_uploading_detail, index + 1, photos.size))
        // Each upload's success starts the next index, so the uploads run one after another and
        // never in parallel.
        createStep(ApiClient.service.publicationAddPhoto(publicationId, publicationPhoto = photos[index])) { uploadCreatePhotos(publicationId, photos, index + 1) }
    }

    /** One call of the submit chain; a failure ends the chain and keeps the form. */
    private fun createStep(call: Call<ApiEnvelope<SimpleIdData>>, onDone: (SimpleIdData) -> Unit) = call.enqueue(object : Callback<ApiEnvelope<SimpleIdData>> {
        override fun onResponse(call: Call<ApiEnvelope<SimpleIdData>>, response: Response<ApiEnvelope<SimpleIdData>>) {
            val body = response.body()
            if (response.isSuccessful && body?.ok == true) return onDone(body.data)
            // The empty fallback tells an absent server message apart from a real one. A message
            // gets the not-saved prefix; without one the generic failure text is shown.
            failed(apiErrorMessage(response, "").ifEmpty { null }?.let { getString(R.string.message_publication_not_saved_prefix) + it }
                ?: getString(R.string.message_publication_failed))
            // On 401 the status message is written first and then the login view replaces it.
            if (isAuthExpiredResponse(response)) handleAuthExpired(null)
        }

        override fun onFailure(call: Call<ApiEnvelope<SimpleIdData>>, t: Throwable) =
            failed(networkErrorMessage(t, getString(R.string.message_publication_network_failed)))

        // Clears the submitting flag so the user can submit again. The request id is kept.
        fun failed(message: String) {
            createSubmitting = false
            showBusy(false)
            setStatusMessage(message)
        }
    })

    fun loadMapPublications() {
        val map = findViewById<MapView>(R.id.publications_map_view)
        val unavailable = { _: Any? -> setStatusMessage(getString(R.string.message_map_unavailable)) }
        // Asks the feed for 40 publications and keeps only those with both coordinates.
        enqueueApiReadRunAttempt({ ApiClient.service.feed(40) }, this, { response: Response<ApiEnvelope<FeedData>> ->
            val located = response.body()?.takeIf { it.ok }?.data?.publications?.filter { it.latitude != null && it.longitude != null }
            // A missing body or ok false shows the unavailable text and leaves the map as it was.
            if (located == null) return@enqueueApiReadRunAttempt unavailable(response)
            // Removes the overlays matched by CommuneMarkerFilter before the new markers are
            // added.
            map.overlays.removeAll(CommuneMarkerFilter)
            located.forEach { publication ->
                map.overlays += Marker(map).apply {
                    position = GeoPoint(publication.latitude!!, publication.longitude!!)
                    title = publication.titre ?: getString(R.string.publication_without_title)
                    snippet = publication.message
                }
            }
            // Centres on the first located publication at zoom 13. With none located, the view
            // stays where it was.
            located.firstOrNull()?.let { map.controller.setZoom(13.0); map.controller.setCenter(GeoPoint(it.latitude!!, it.longitude!!)) }
            map.invalidate()
            findViewById<TextView>(R.id.publications_map_count).text =
                if (located.isEmpty()) getString(R.string.map_count_empty) else getString(R.string.map_count_value, located.size)
        }, unavailable)
    }
    // endregion

    // region Communes
    val communeMapTaps = object : MapEventsReceiver {
        // A tap asks for the nearest commune to the point and opens its infos when the answer has
        // an id.
        override fun singleTapConfirmedHelper(p: GeoPoint): Boolean {
            setStatusMessage(getString(R.string.message_commune_map_searching))
            readApi({ ApiClient.service.communeNearest(p.latitude, p.longitude) }, R.string.message_commune_map_failed) { data ->
                data?.commune?.let { setStatusMessage(getString(R.string.message_commune_map_selected, it.nom)); it.id?.let(::openCommuneInfos) }
            }
            // Returning true marks the tap as handled. A long press returns false and is left to
            // other overlays.
            return true
        }

        override fun longPressHelper(p: GeoPoint) = false
    }

    private fun setupCommunes() {
        findViewById<MapView>(R.id.commune_infos_map_view).overlays.add(MapEventsOverlay(communeMapTaps))
        // Any editor action, not only search, runs the query. The results replace the content of
        // my_communes_list.
        findViewById<EditText>(R.id.commune_search_input).setOnEditorActionListener { _, _, _ ->
            val query = text(R.id.commune_search_input)
            if (query.isEmpty()) setStatusMessage(getString(R.string.message_commune_search_required))
            else readApi({ ApiClient.service.communeSearch(query) }, R.string.message_generic_failure) { data ->
                fillRows(findViewById(R.id.my_communes_list), data?.communes.orEmpty(), R.string.message_commune_search_empty) { c ->
                    communeRow(communeLabel(c), null, R.string.action_add_commune to { changeCommune(ApiClient.service.communeAdd(c.commune_id), R.string.message_commune_added) })
                }
            }
            // Returning true consumes the editor action.
            true
        }
    }

    /**
     * Clears the list first. An empty list gets only the empty label; otherwise it gets one view
     * per item, in order.
     */
    fun <T> fillRows(list: LinearLayout, items: List<T>, emptyText: Int, row: (T) -> View) {
        list.removeAllViews()
        if (items.isEmpty()) label(list, getString(emptyText))
        items.forEach { list.addView(row(it)) }
    }

    /**
     * A null onTap leaves the label inert. Each pair adds one button with that text and action, in
     * the order given.
     */
    fun communeRow(text: String, onTap: (() -> Unit)?, vararg actions: Pair<Int, () -> Unit>) =
        panel(null, R.color.cyviria_commune_background, R.color.cyviria_commune_border, true).apply {
            label(this, text, color = R.color.cyviria_commune_text).setOnClickListener { onTap?.invoke() }
            actions.forEach { (t, action) -> button(this, t) { action() } }
        }

    /**
     * After a successful change, both the commune list and the active commune are loaded again, so
     * the header matches the server.
     */
    private fun <T> changeCommune(call: Call<ApiEnvelope<T>>, text: Int) = send(call, R.string.message_generic_failure) {
        toast(getString(text))
        loadMyCommunes()
        refreshActiveCommune()
    }

    fun loadMyCommunes() {
        setStatusMessage(getString(R.string.message_communes_loading))
        // MyCommunesRequest is passed where a request factory is expected, so it must itself be a
        // function that returns a new Call.
        readApi(MyCommunesRequest, R.string.message_communes_unavailable) { data ->
            val communes = data?.communes.orEmpty()
            fillRows(findViewById(R.id.my_communes_list), communes, R.string.message_communes_empty) { c ->
                val id = c.commune_id
                val label = communeLabel(c)
                // The active commune is marked through the active_commune_item text, and tapping
                // any row opens its infos.
                communeRow(if (c.is_active == true) getString(R.string.active_commune_item, label) else label, { openCommuneInfos(id) },
                    R.string.action_set_active to { changeCommune(ApiClient.service.communeSetActive(id), R.string.message_active_commune_saved) },
                    R.string.action_remove to { changeCommune(ApiClient.service.communeRemove(id), R.string.message_commune_removed) })
            }
            // The count is that of the communes received, 0 when data is null.
            setStatusMessage(getString(R.string.message_communes_loaded, communes.size))
        }
    }

    fun openCommuneInfos(communeId: Int) = readApi(CommuneInfosRequest(communeId), R.string.message_generic_failure) { data ->
        val infos = data?.commune_infos ?: return@readApi
        fun show(id: Int, value: String?) = findViewById<TextView>(id).setText(value)
        show(R.id.commune_infos_title, infos.commune_nom)
        show(R.id.commune_infos_adresse_value, getString(R.string.label_commune_adresse) + " : " + infos.adresse_postale.orEmpty())
        show(R.id.commune_infos_telephone_value, infos.telephone)
        show(R.id.commune_infos_email_value, infos.email)
        // The layout's autoLink opens the site.
        show(R.id.commune_infos_site_web_value, getString(R.string.label_commune_site_web) + " : " + infos.site_web.orEmpty())
        // An empty schedule shows the closure text once, and a day with no time ranges shows that
        // text after its name.
        fillRows(findViewById(R.id.commune_infos_horaires_list), infos.horaires.orEmpty(), R.string.label_commune_horaires_fermeture) { h ->
            label(null, h.jour + " : " + h.plages.orEmpty().joinToString(", ").ifEmpty { getString(R.string.label_commune_horaires_fermeture) })
        }
        val map = findViewById<MapView>(R.id.commune_infos_map_view)
        // Without coordinates it returns here, after the texts and schedule are updated but before
        // the map changes.
        val point = GeoPoint(infos.latitude ?: return@readApi, infos.longitude ?: return@readApi)
        map.overlays.removeAll(CommuneMarkerFilter)
        map.overlays.add(Marker(map).apply { position = point; title = infos.commune_nom })
        map.controller.run { setZoom(13.0); setCenter(point) }
    }
    // endregion

    // region Account, followers, contact, help
    private var profile: AccountProfileDto? = null

    private fun setupAccount() {
        onClick(R.id.account_refresh_button) { loadAccountProfile() }
        onClick(R.id.account_mode_pro_info_button) { popup(R.string.message_mode_pro_info_title, getString(R.string.message_mode_pro_info_body)) }
        onClick(R.id.account_mode_pro_activate_button) { activateModePro() }
        // The edit button is appended to account_screen, which must therefore be a LinearLayout.
        button(findViewById(R.id.account_screen), R.string.account_edit_title) { editAccount() }
        listOf(R.id.contact_send_top_button, R.id.contact_send_button).forEach { onClick(it) { sendContact() } }
        // The help list is built once, from fixed strings, at start-up.
        listOf(R.string.message_contact_intro, R.string.message_mode_pro_info_body, R.string.message_wallet_info_body, R.string.label_signup_password_rules,
            R.string.message_map_pick_hint, R.string.message_commune_map_hint).forEach { label(findViewById(R.id.help_list), getString(it)) }
    }

    fun popup(title: Int, message: String) =
        AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton(R.string.action_close, null).show()

    fun loadAccountProfile() {
        setStatusMessage(getString(R.string.message_profile_loading))
        // A read that succeeds but has no profile also shows the unavailable text.
        readApi({ ApiClient.service.accountProfile() }, R.string.message_profile_unavailable) {
            it?.profile?.let(::renderProfile) ?: setStatusMessage(getString(R.string.message_profile_unavailable))
        }
    }

    fun renderProfile(p: AccountProfileDto) {
        // Cached for editAccount's prefill and for activateModePro's check.
        profile = p
        fun show(id: Int, label: Int, value: String?) {
            // A null or blank value shows the not-available text, for example "Email : " followed
            // by that text.
            findViewById<TextView>(id).text = "${getString(label)} : ${value?.ifBlank { null } ?: getString(R.string.value_not_available)}"
        }
        show(R.id.account_full_name_value, R.string.label_full_name, listOfNotNull(p.utilisateur_prenom, p.utilisateur_nom).joinToString(" "))
        show(R.id.account_email_value, R.string.label_email, p.utilisateur_email)
        show(R.id.account_phone_value, R.string.label_phone, p.utilisateur_telephone)
        show(R.id.account_commune_value, R.string.label_commune, listOfNotNull(p.commune_code_postal, p.commune_nom).joinToString(" "))
        // Only 1 counts as active; any other value, null included, shows inactive.
        show(R.id.account_mode_pro_status, R.string.label_mode_pro, getString(if (p.utilisateur_mode_pro == 1) R.string.value_active else R.string.value_inactive))
        setStatusMessage(getString(R.string.message_profile_ready))
    }

    fun editAccount() {
        // Uses the cached profile, so the fields start empty when no profile has loaded yet.
        val p = profile
        val form = panel(null)
        val fields = listOf(R.string.hint_signup_prenom to p?.utilisateur_prenom, R.string.hint_signup_nom to p?.utilisateur_nom,
            R.string.hint_email to p?.utilisateur_email, R.string.label_phone to p?.utilisateur_telephone
        ).map { (hint, value) -> EditText(this).apply { setHint(hint); setText(value); form.addView(this) } }
        val dialog = AlertDialog.Builder(this).setTitle(R.string.account_edit_title).setView(form)
            .setPositiveButton(R.string.action_confirm_code, null).setNegativeButton(R.string.action_close, null).show()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            val v = fields.map { "${it.text}".trim() }
            // First name, last name and email are required; the phone may be empty.
            if ("" in v.take(3)) return@setOnClickListener setStatusMessage(getString(R.string.message_profile_update_required))
            busy(R.string.message_profile_update_saving)
            ApiClient.service.accountUpdate(v[0], v[1], v[2], v[3]).enqueue(AccountEditCallback(this, dialog))
        }
    }

    fun activateModePro() {
        val feedback = findViewById<TextView>(R.id.account_mode_pro_feedback)
        // A locally cached active status stops the request and shows a locked message.
        if (profile?.utilisateur_mode_pro == 1) return feedback.setText(R.string.message_mode_pro_active_locked)
        feedback.setText(R.string.message_mode_pro_activating)
        // Errors go to the feedback view, not the status line, and a success reloads the profile
        // to show the new status.
        send(ApiClient.service.accountActivatePro(), R.string.message_mode_pro_activation_failed, { feedback.text = it }) {
            feedback.text = it.message
            loadAccountProfile()
        }
    }

    fun loadFollowers() {
        val list = findViewById<LinearLayout>(R.id.friends_list)
        setStatusMessage(getString(R.string.message_followers_loading))
        readApi({ ApiClient.service.followers() }, R.string.message_generic_failure) {
            list.removeAllViews()
            it?.followers.orEmpty().forEach { f ->
                label(list, listOf(f.nom_complet, f.email, f.telephone, f.commune_nom).filterNot { it.isNullOrBlank() }.joinToString("\n"))
            }
            // The list's child count decides between the empty text and the title.
            setStatusMessage(getString(if (list.childCount == 0) R.string.message_followers_empty else R.string.friends_title))
        }
    }

    fun applyContactPrefill() {
        val user = currentUser ?: return
        findViewById<EditText>(R.id.contact_name_input).setText(listOfNotNull(user.prenom, user.nom).joinToString(" "))
        findViewById<EditText>(R.id.contact_email_input).setText(user.email)
    }

    fun sendContact() {
        val v = listOf(R.id.contact_name_input, R.id.contact_email_input, R.id.contact_subject_input, R.id.contact_message_input).map { text(it) }
        val feedback = findViewById<TextView>(R.id.contact_feedback)
        // All four fields are required, trimmed, before the email format is checked.
        if ("" in v) return feedback.setText(R.string.message_contact_fields_required)
        // The email must match Android's EMAIL_ADDRESS pattern.
        if (!android.util.Patterns.EMAIL_ADDRESS.matcher(v[1]).matches()) return feedback.setText(R.string.message_contact_email_invalid)
        feedback.setText(R.string.message_contact_sending)
        // Used for both success and failure: the text goes to the feedback view and a popup, and
        // closing the popup runs ContactResultPopupReload.
        val result = { text: String ->
            feedback.text = text
            popup(R.string.contact_title, text).setOnDismissListener { ContactResultPopupReload(this).invoke() }
        }
        send(ApiClient.service.contactSend(v[0], v[1], v[2], v[3], currentUser!!.utilisateur_id), R.string.message_contact_failed, result) {
            result(getString(R.string.message_contact_sent))
        }
    }
    // endregion

    // region My publications, drafts, medals, like++, wallet
    private fun setupMyPublications() {
        listOf(R.id.my_publications_search_button, R.id.my_publications_refresh_button).forEach { onClick(it) { loadMyPublications() } }
        listOf(R.id.my_drafts_search_button, R.id.my_drafts_refresh_button).forEach { onClick(it) { loadMyDrafts() } }
        onClick(R.id.wallet_info_button) { popup(R.string.message_wallet_info_title, getString(R.string.message_wallet_info_body)) }
        onClick(R.id.wallet_recharge_button) { rechargeWallet() }
    }

    /**
     * The texts follow loadOwnPublications' order, and reload reopens the same screen action after
     * a status change or delete.
     */
    fun loadMyPublications() = loadOwnPublications(MyPublicationsRequest(text(R.id.my_publications_search_input)), R.id.my_publications_list,
        intArrayOf(R.string.message_my_publications_loading, R.string.message_my_publications_empty,
            R.string.message_my_publications_unavailable, R.string.message_my_publications_loaded), LoadMyPublicationsAction(this))

    fun loadMyDrafts() = loadOwnPublications(MyDraftsRequest(text(R.id.my_drafts_search_input)), R.id.my_drafts_list,
        intArrayOf(R.string.message_my_drafts_loading, R.string.message_my_drafts_empty,
            R.string.message_my_drafts_unavailable, R.string.message_my_drafts_loaded), LoadMyDraftsAction(this))

    fun loadMedailles() = readIntoList({ ApiClient.service.medailles() }, R.id.medailles_list, R.string.message_medailles_loading,
        R.string.message_medailles_empty, R.string.message_generic_failure) { data ->
        findViewById<TextView>(R.id.medailles_title).text = dashJoined(getString(R.string.medailles_title), data?.active_commune_nom)
        // One label per row. readIntoList adds them or shows the empty text when there are none.
        data?.rows.orEmpty().map { label(null, dashJoined(it.auteur_label, it.month_label, it.publications_count)) }
    }

    fun loadLikePlusPlus() = readIntoList({ ApiClient.service.likePlusPlus() }, R.id.likeplusplus_list, R.string.message_likeplusplus_loading,
        R.string.message_likeplusplus_empty, R.string.message_generic_failure) { data ->
        findViewById<TextView>(R.id.likeplusplus_title).text =
            dashJoined(getString(R.string.likeplusplus_title), data?.month_label, data?.active_commune_nom)
        data?.rows.orEmpty().map { label(null, dashJoined(it.auteur_label, it.likes_count)) }
    }

    fun loadWallet() = readIntoList(WalletRequest, R.id.wallet_entries_list, R.string.message_wallet_loading,
        R.string.message_wallet_empty, R.string.message_wallet_unavailable) { wallet ->
        findViewById<TextView>(R.id.wallet_balance_value).text = getString(R.string.label_wallet_balance, euros(wallet?.wallet_balance ?: 0.0))
        // Only 1 counts as pro, and it alone enables the recharge button.
        val pro = wallet?.has_mode_pro == 1
        findViewById<View>(R.id.wallet_recharge_button).isEnabled = pro
        if (!pro) setStatusMessage(getString(R.string.message_wallet_pro_required))
        // A credit or debit that is null, zero or negative is left out of the entry line.
        wallet?.entries.orEmpty().map { e ->
            label(null, dashJoined(e.date_heure, e.description,
                e.credit?.takeIf { it > 0 }?.let { getString(R.string.label_wallet_entry_credit, euros(it)) },
                e.debit?.takeIf { it > 0 }?.let { getString(R.string.label_wallet_entry_debit, euros(it)) },
                e.solde_progressif?.let { getString(R.string.label_wallet_entry_balance, euros(it)) }))
        }
    }

    private fun rechargeWallet() {
        val amount = text(R.id.wallet_amount_input)
        val description = text(R.id.wallet_description_input)
        // A comma decimal is accepted, so "12,50" parses as 12.5. The amount is sent as typed, not
        // as the parsed number.
        if ((amount.replace(',', '.').toDoubleOrNull() ?: 0.0) <= 0 || description.isEmpty()) {
            setStatusMessage(getString(R.string.message_wallet_checkout_failed))
            return
        }
        setStatusMessage(getString(R.string.message_wallet_checkout_in_progress))
        // A two-step flow: create the payment intent, then confirm it with the returned id. A
        // failure at either step shows the checkout-failed text.
        send(ApiClient.service.walletCreatePaymentIntent(amount, description), R.string.message_wallet_checkout_failed) { intent ->
            send(ApiClient.service.walletConfirmPaymentIntent(intent.data.payment_intent_id.orEmpty()), R.string.message_wallet_checkout_failed) {
                findViewById<TextView>(R.id.wallet_feedback).text = dashJoined(it.data.payment_status,
                    it.data.wallet_balance?.let { b -> getString(R.string.label_wallet_balance, euros(b)) })
                // The wallet is reloaded after the confirm, so the list and balance reflect the
                // server.
                loadWallet()
            }
        }
    }

    /**
     * French format with a comma: 12.5 becomes "12,50 €".
     */
    private fun euros(value: Double) = String.format(Locale.FRANCE, "%.2f €", value)

    /**
     * Nulls are dropped and the rest joined with dashes: ("A", null, 3) gives "A — 3".
     */
    private fun dashJoined(vararg parts: Any?) = parts.filterNotNull().joinToString(" — ")

    /** Reads into a list: loading text in the status, then the rows (or the empty text) with the status cleared. */
    private fun <T> readIntoList(request: () -> Call<ApiEnvelope<T>>, listId: Int, loading: Int, empty: Int, failText: Int, rows: (T?) -> List<View>) {
        // Cleared before the request, so old rows are not shown while loading.
        findViewById<LinearLayout>(listId).removeAllViews()
        setStatusMessage(getString(loading))
        readApi(request, failText) { data ->
            setStatusMessage("")
            // rows() runs after the status is cleared, so any status it sets stays visible. The
            // views it builds are added as they are.
            fillRows(findViewById(listId), rows(data), empty) { it }
        }
    }

    /** texts: loading, empty, unavailable, loaded (%d). */
    private fun loadOwnPublications(request: () -> Call<ApiEnvelope<MyPublicationsData>>, listId: Int,
                                    texts: IntArray, reload: () -> Unit) =
        readIntoList(request, listId, texts[0], texts[1], texts[2]) { data ->
            val publications = data?.publications.orEmpty()
            // Replaces the status that readIntoList has just cleared with the loaded count.
            setStatusMessage(getString(texts[3], publications.size))
            publications.map { p ->
                val published = p.statut == "publie"
                panel(null).apply {
                    label(this, p.titre ?: getString(R.string.publication_without_title))
                    label(this, p.statut?.let { getString(R.string.label_status_current, it) } ?: getString(R.string.label_publication_status))
                    button(this, if (published) R.string.action_draft else R.string.action_publish) {
                        setStatusMessage(getString(R.string.message_publication_status_saving))
                        // Sends the opposite status and reloads the list when it succeeds.
                        send(ApiClient.service.publicationStatus(p.publication_id, if (published) "brouillon" else "publie"),
                            R.string.message_publication_status_failed) {
                            toast(getString(R.string.message_publication_status_saved))
                            reload()
                        }
                    }
                    button(this, R.string.action_delete) {
                        // Deleting asks for confirmation first, with the publication's title as
                        // the message.
                        AlertDialog.Builder(this@MainActivity).setTitle(R.string.action_delete).setMessage(p.titre)
                            .setPositiveButton(R.string.action_delete) { _, _ ->
                                send(ApiClient.service.publicationDelete(p.publication_id), R.string.message_generic_failure) { reload() }
                            }
                            .setNegativeButton(R.string.action_close, null).show()
                    }
                }
            }
        }
    // endregion
}
