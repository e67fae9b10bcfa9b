// Stub API server: a stand-in for the app's PHP back end, for tests and local runs.
// Real in-memory state served by MockWebServer; every answer is computed from it.
package fr.cyviria.stub

import com.google.gson.*
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartReader
import okhttp3.mockwebserver.*
import okio.Buffer
import java.time.*
import java.time.format.DateTimeFormatter
import java.util.*
import kotlin.math.*

class StubServer {
  val log: MutableList<String> = Collections.synchronizedList(mutableListOf())
  var paymentSucceeds: Boolean = false
  private val srv = MockWebServer()
  private val api = Api(this)

  fun start(port: Int = 0): String {
    srv.dispatcher = api
    srv.start(java.net.InetAddress.getByName("127.0.0.1"), port)
    api.base = "http://127.0.0.1:${srv.port}"
    return api.base + "/api/"
  }

  fun shutdown() = srv.shutdown()
}

fun main(args: Array<String>) {
  println(StubServer().start(args.firstOrNull()?.toInt() ?: 8080))
  Thread.currentThread().join()
}

// Commune, Pub and Com are serialized as they are (field names = JSON keys), plus computed fields.
private class Commune(val id: Int, val nom: String, val code_postal: String, val code: String, val latitude: Double, val longitude: Double,
  val adresse_postale: String, val telephone: String, val email: String, val site_web: String, val horaires: List<Any>)
private class User(val id: Int, var nom: String, var prenom: String, var email: String, val pw: String, var on: Boolean = true) {
  var tel = ""; var pro = 0; var code = ""; var cid: Int? = null; var balance = 0.0
  val communes = linkedMapOf<Int, String>(); val entries = mutableListOf<Any>()
  val full get() = "$prenom $nom"
}
private class Pub(val publication_id: Int, val auteur_id: Int, @Transient val cid: Int, val id_type_publication: Int, val titre: String,
  val message: String, val latitude: Double, val longitude: Double, val cree_le: String, var statut: String, @Transient val req: String) {
  @Transient val imgs = mutableListOf<Int>()
  val id get() = publication_id
}
private class Com(val commentaire_id: Int, @Transient val pid: Int, val utilisateur_id: Int, val commentaire_parent_id: Int?,
  val commentaire_message: String, val commentaire_photo_url: String?, val commentaire_cree_le: String)
private class Pay(val uid: Int, val amount: Double, val desc: String, var paid: Boolean = false)
private typealias Votes = MutableMap<Pair<Int, Int>, Pair<Int, String>> // (target, user) -> (vote, date)

private val F = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
private fun now() = LocalDateTime.now().format(F)
private fun mime(b: ByteArray) = "image/" + if (b[1].toInt() == 80) "png" else "jpeg"
private fun label(m: String) = YearMonth.parse(m).format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale.FRENCH))
private val TYPES = listOf("Information", "Alerte", "Événement", "Travaux")
private const val PK = "pk_test_stub"

private class Api(val o: StubServer) : Dispatcher() {
  var base = ""
  var seq = 2
  val gson = GsonBuilder().serializeNulls().create()
  val communes = javaClass.getResource("/stub-communes.csv")!!.readText().lines().filter { ';' in it && it[0] != '#' }.map {
    val a = it.split(';')
    val h = "Lundi Mardi Mercredi Jeudi Vendredi Samedi Dimanche".split(' ').zip(a[9].split('|').runningReduce { p, x -> if (x == "=") p else x })
    Commune(a[0].toInt(), a[1], a[2], a[3], a[4].toDouble(), a[5].toDouble(), a[6], a[7], "mairie@" + a[8], "https://www." + a[8],
      h.map { (j, p) -> mapOf("jour" to j, "plages" to p.split(' ') - "") })
  }.associateBy { it.id }
  val users = linkedMapOf<Int, User>()
  val tokens = mutableMapOf<String?, Int>()
  val pubs = linkedMapOf<Int, Pub>()
  val coms = linkedMapOf<Int, Com>()
  val imgs = mutableMapOf<Int, ByteArray>()
  val pv: Votes = mutableMapOf()
  val cv: Votes = mutableMapOf()
  val follows = mutableSetOf<Pair<Int, Int>>() // (follower, author)
  val pays = mutableMapOf<String, Pay>()
  val contacts = mutableListOf<Any>()
  // The request being answered (dispatch is synchronized).
  var q = mutableMapOf<String, String>()
  val files = mutableListOf<Pair<String, ByteArray>>()
  var me: User? = null
  val u get() = me!!

  init {
    val c = communes.values.first()
    val t = LocalDateTime.now()
    listOf(User(1, "Martin", "Camille", "demo@cyviria.test", "demo1234"), User(2, "Bernard", "Lucas", "lucas@cyviria.test", "lucas1234"))
      .forEach { it.communes[c.id] = now(); it.cid = c.id; users[it.id] = it }
    listOf("Travaux rue Royale", "Marché de producteurs", "Lampadaire en panne").forEachIndexed { k, ti ->
      val at = t.minusMinutes(30L * (3 - k)).coerceAtLeast(t.toLocalDate().withDayOfMonth(1).atStartOfDay()).format(F)
      val p = Pub(++seq, 2, c.id, 4 - k, ti, "$ti : détails à la mairie.", c.latitude + k * .004, c.longitude - k * .003, at, "publie", "")
      repeat(k % 2 + 1) { j ->
        val png = java.awt.image.BufferedImage(64, 48, 1).apply { setRGB(0, 0, 64, 48, IntArray(3072) { 0x3D85C6 + 0x404000 * (k + j) }, 0, 64) }
        p.imgs += store(Buffer().also { javax.imageio.ImageIO.write(png, "png", it.outputStream()) }.readByteArray())
      }
      pubs[p.id] = p
    }
  }

  fun say(m: String) { o.log += m; println(m) }
  fun store(b: ByteArray): Int { imgs[++seq] = b; return seq }
  fun url(id: Int) = "$base/uploads/$id." + mime(imgs[id]!!).drop(6)
  // The envelope; a message means failure.
  fun res(d: Any?, m: String? = null, code: Int = 200) = MockResponse().setResponseCode(code)
    .setHeader("Content-Type", "application/json; charset=utf-8").setBody(gson.toJson(mapOf("ok" to (m == null), "message" to m, "data" to d)))
  fun ok(vararg d: Pair<String, Any?>) = res(mapOf(*d))
  // An object's JSON fields plus extra ones (an extra replaces a field of the same name).
  fun obj(o: Any, vararg x: Pair<String, Any?>) = (gson.toJsonTree(o) as JsonObject).apply { x.forEach { add(it.first, gson.toJsonTree(it.second)) } }
  fun s(k: String) = q[k]?.trim().orEmpty()
  fun i(k: String) = s(k).toIntOrNull()
  fun d(k: String) = s(k).replace(',', '.').toDoubleOrNull() ?: error("Coordonnées invalides.")
  fun req(vararg k: String) = check(k.all { s(it) != "" }) { "Veuillez remplir tous les champs." }
  fun mail(e: String) = check(users.values.none { it != me && it.email.equals(e, true) }) { "Adresse e-mail déjà utilisée." }
  fun commune() = communes[i("commune_id")] ?: error("Commune introuvable.")
  fun pub() = pubs[i("publication_id")] ?: error("Publication introuvable.")
  fun user(x: User, t: String?) =
    mapOf("utilisateur_id" to x.id, "nom" to x.nom, "prenom" to x.prenom, "email" to x.email, "utilisateur_commune_id" to x.cid, "auth_token" to t)
  fun communeJson(c: Commune, vararg x: Pair<String, Any?>) = obj(c, "commune_id" to c.id, "commune_nom" to c.nom, "commune_code_postal" to c.code_postal,
    "selection_le" to me?.communes?.get(c.id), "is_active" to (me?.cid == c.id), *x)
  fun profile() = ok("profile" to mapOf("id" to u.id, "prenom" to u.prenom, "nom" to u.nom, "email" to u.email, "telephone" to u.tel,
    "mode_pro" to u.pro, "est_actif" to 1, "commune_id" to u.cid).mapKeys { "utilisateur_" + it.key } +
    mapOf("commune_code_postal" to communes[u.cid]?.code_postal, "commune_nom" to communes[u.cid]?.nom))
  fun react(m: Votes, id: Int) = arrayOf("likes" to m.count { it.key.first == id && it.value.first == 1 },
    "dislikes" to m.count { it.key.first == id && it.value.first == -1 }, "user_vote" to (m[id to u.id]?.first ?: 0))
  fun vote(m: Votes, id: Int): MockResponse {
    val v = i("reaction_valeur")
    check(v == 1 || v == -1) { "Réaction invalide." }
    if (m[id to u.id]?.first == v) m.remove(id to u.id) else m[id to u.id] = v to now()
    return ok(*react(m, id))
  }
  fun list(f: (Pub) -> Boolean) = ok("publications" to pubs.values.filter { f(it) && "${it.titre} ${it.message}".contains(s("q"), true) }
    .reversed().take(i("limit") ?: 40).map { p -> obj(p, "type_libelle" to TYPES[p.id_type_publication - 1], "commune_nom" to communes[p.cid]?.nom,
      "auteur_nom" to users[p.auteur_id]?.full, "reactions" to mapOf(*react(pv, p.id)), "is_following_author" to (u.id to p.auteur_id in follows),
      "images" to p.imgs.map { mapOf("id" to it, "url" to url(it), "mobile_url" to url(it)) }, "pro_reservation_labels" to listOf<Any>()) })
  fun comments(pid: Int, parent: Int? = null): List<JsonObject> = coms.values.filter { it.pid == pid && it.commentaire_parent_id == parent }
    .map { obj(it, "auteur_nom" to users[it.utilisateur_id]?.full, *react(cv, it.commentaire_id), "replies" to comments(pid, it.commentaire_id)) }
  fun code(x: User) { x.code = "%06d".format((0..999_999).random()); say("Code d'inscription pour ${x.email} : ${x.code}") }
  // medailles and like_plus_plus: items (author, date, publication) counted per author and month, rows with the key names of both.
  fun rank(l: List<Triple<Int, String, Int>>) = ok(*communes[u.cid]!!.let { arrayOf("active_commune_id" to it.id, "active_commune_nom" to it.nom,
    "active_commune_code_postal" to it.code_postal) }, "month" to s("month"), "month_label" to label(s("month")), "rows" to
    l.groupBy { it.first to it.second.take(7) }.entries.sortedByDescending { it.value.size }.map { (k, e) -> val d = e.maxOf { it.second }
      mapOf("utilisateur_id" to k.first, "auteur_id" to k.first, "auteur_label" to users[k.first]?.full, "month_raw" to k.second,
        "month_label" to label(k.second), "publications_count" to e.distinctBy { it.third }.size, "likes_count" to e.size,
        "derniere_publication_le" to d, "dernier_like_le" to d) })

  @Synchronized
  override fun dispatch(r: RecordedRequest): MockResponse {
    val path = r.requestUrl!!.encodedPath
    if (path.startsWith("/uploads/")) {
      val b = imgs[path.drop(9).substringBefore('.').toIntOrNull()] ?: return MockResponse().setResponseCode(404)
      return MockResponse().setHeader("Content-Type", mime(b)).setBody(Buffer().write(b))
    }
    val ct = r.getHeader("Content-Type").orEmpty()
    val all = "http://x/?${r.requestUrl!!.encodedQuery.orEmpty()}&${if ("urlencoded" in ct) r.body.readUtf8() else ""}".toHttpUrl()
    q = all.queryParameterNames.associateWith { all.queryParameter(it).orEmpty() }.toMutableMap()
    files.clear()
    if ("multipart" in ct) MultipartReader(r.body, ct.toMediaType().parameter("boundary")!!).use {
      while (true) {
        val part = it.nextPart() ?: break
        val cd = part.headers["Content-Disposition"].orEmpty()
        val n = cd.substringAfter("name=\"").substringBefore('"')
        if ("filename=" in cd) files += n to part.body.readByteArray() else q[n] = part.body.readUtf8()
      }
    }
    val tok = r.getHeader("Authorization")?.substringAfter("Bearer ")?.trim()
    me = users[tokens[tok]]
    val name = path.removePrefix("/api/").removeSuffix(".php")
    if (me == null && name !in "login session logout inscription_start inscription_confirm commune_search".split(' '))
      return res(null, "Session expirée, veuillez vous reconnecter.", 401)
    return try {
      route(name, tok)
    } catch (e: Exception) {
      if (e !is IllegalStateException) say("Erreur $path : $e")
      res(null, if (e is IllegalStateException) e.message else "Requête invalide.")
    }
  }

  fun route(name: String, tok: String?): MockResponse = when (name) {
    "login" -> {
      req("email", "password")
      val x = users.values.find { it.email.equals(s("email"), true) && it.pw == s("password") && it.on } ?: error("Identifiants invalides.")
      ok("user" to user(x, UUID.randomUUID().toString().also { tokens[it] = x.id }))
    }
    "session" -> ok("connected" to (me != null), "user" to me?.let { user(it, tok) })
    "logout" -> { tokens.remove(tok); ok() }
    "inscription_start" -> {
      val e = s("utilisateur_email"); val pw = s("utilisateur_password")
      req("utilisateur_nom", "utilisateur_prenom", "utilisateur_email")
      mail(e)
      check(pw.length >= 8) { "Mot de passe : 8 caractères minimum." }
      check(pw == s("utilisateur_password_confirm")) { "Les mots de passe ne correspondent pas." }
      val c = commune()
      val x = User(++seq, s("utilisateur_nom"), s("utilisateur_prenom"), e, pw, false).apply { communes[c.id] = now(); cid = c.id }
      users[x.id] = x; code(x)
      ok("email" to e)
    }
    "inscription_confirm" -> {
      if (s("action") == "resend") code(users.values.lastOrNull { !it.on && s("email") in listOf("", it.email) } ?: error("Aucune inscription en attente."))
      else (users.values.find { !it.on && it.code == s("code") } ?: error("Code invalide.")).on = true
      ok()
    }
    "commune_search" -> {
      req("q")
      ok("communes" to communes.values.filter { it.nom.contains(s("q"), true) || it.code_postal.startsWith(s("q")) }.map { communeJson(it) })
    }
    "my_communes" -> ok("active_commune_id" to u.cid, "communes" to u.communes.keys.map { communeJson(communes[it]!!) })
    "commune_add", "commune_remove", "commune_set_active" -> {
      val c = commune().id
      check((c in u.communes) != name.endsWith("add")) { if (c in u.communes) "Commune déjà ajoutée." else "Commune absente de votre liste." }
      when (name[8]) { 'a' -> u.communes[c] = now(); 'r' -> { u.communes.remove(c); if (u.cid == c) u.cid = null } else -> u.cid = c }
      ok("active_commune_id" to u.cid)
    }
    "commune_infos" -> ok("commune_infos" to communeJson(communes[i("commune_id") ?: u.cid] ?: error("Commune introuvable.")))
    "commune_nearest" -> {
      val la = Math.toRadians(d("latitude")); val lo = d("longitude")
      ok("commune" to communes.values.map { c ->
        val a = Math.toRadians(c.latitude)
        c to 12742 * asin(sqrt(sin((a - la) / 2).pow(2) + cos(la) * cos(a) * sin(Math.toRadians(c.longitude - lo) / 2).pow(2)))
      }.minBy { it.second }.let { (c, km) -> communeJson(c, "distance_km" to round(km * 100) / 100) })
    }
    "feed" -> list { it.statut == "publie" && (i("auteur_id") ?: it.auteur_id) == it.auteur_id }
    "my_publications" -> list { it.auteur_id == u.id && s("statut") in listOf("", it.statut) }
    "reaction_publication" -> vote(pv, pub().id)
    "reaction_comment" -> vote(cv, (coms[i("commentaire_id")] ?: error("Commentaire introuvable.")).commentaire_id)
    "follow_toggle" -> {
      val k = u.id to (users[i("auteur_id")] ?: error("Utilisateur introuvable.")).id
      check(k.first != k.second) { "Vous ne pouvez pas vous suivre." }
      if (!follows.add(k)) follows.remove(k)
      ok("following" to (k in follows))
    }
    "comments" -> ok("comments" to comments(pub().id))
    "comments_bulk" -> ok("items" to s("publication_ids").split(',').mapNotNull { it.trim().toIntOrNull() }.filter { id -> coms.values.any { it.pid == id } }
      .map { mapOf("publication_id" to it, "comments" to comments(it)) })
    "comment_add" -> {
      val p = pub(); val par = i("commentaire_parent_id")?.takeIf { it > 0 }
      req("commentaire_message")
      check(par == null || coms[par]?.pid == p.id) { "Commentaire parent introuvable." }
      val c = Com(++seq, p.id, u.id, par, s("commentaire_message"), files.find { "photo" in it.first }?.let { url(store(it.second)) }, now())
      coms[c.commentaire_id] = c
      ok("publication_id" to p.id, "commentaire_id" to c.commentaire_id)
    }
    "types" -> ok("types" to TYPES.mapIndexed { k, l -> mapOf("id" to k + 1, "libelle" to l) })
    "publication_create" -> {
      val c = communes[u.cid] ?: error("Aucune commune active."); val rq = s("publication_client_request_id")
      val p = pubs.values.find { rq != "" && it.auteur_id == u.id && it.req == rq } ?: run {
        req("publication_titre", "publication_message")
        val t = i("id_type_publication")?.takeIf { it in 1..TYPES.size } ?: error("Type de publication invalide.")
        Pub(++seq, u.id, c.id, t, s("publication_titre"), s("publication_message"), d("publication_latitude"), d("publication_longitude"),
          now(), if (s("publication_brouillon") == "1") "brouillon" else "publie", rq).also { p -> files.forEach { p.imgs += store(it.second) }; pubs[p.id] = p }
      }
      ok("publication_id" to p.id)
    }
    "publication_add_photo", "publication_status", "publication_delete" -> {
      val p = pub()
      check(p.auteur_id == u.id) { "Action non autorisée." }
      when (name[12]) {
        'a' -> p.imgs += store(files.firstOrNull()?.second ?: error("Aucune photo reçue."))
        's' -> p.statut = s("publication_statut").takeIf { it == "publie" || it == "brouillon" } ?: error("Statut invalide.")
        else -> { pubs.remove(p.id); coms.values.removeIf { it.pid == p.id } }
      }
      ok("publication_id" to p.id)
    }
    "account_profile" -> profile()
    "account_update" -> {
      req("utilisateur_prenom", "utilisateur_nom", "utilisateur_email")
      mail(s("utilisateur_email"))
      u.prenom = s("utilisateur_prenom"); u.nom = s("utilisateur_nom"); u.email = s("utilisateur_email"); u.tel = s("utilisateur_telephone")
      profile()
    }
    "account_activate_pro" -> { check(u.pro == 0) { "Le mode pro est déjà actif." }; u.pro = 1; ok() }
    "followers" -> ok("followers" to follows.filter { it.second == u.id }.map { users[it.first]!! }.map {
      mapOf("utilisateur_id" to it.id, "nom_complet" to it.full, "email" to it.email, "telephone" to it.tel, "commune_nom" to communes[it.cid]?.nom)
    })
    "contact_send" -> {
      req("contact_nom", "contact_email", "contact_sujet", "contact_message")
      check(Regex("\\S+@\\S+\\.\\w+").matches(s("contact_email"))) { "Adresse e-mail invalide." }
      contacts += q
      say("Contact de ${s("contact_nom")} <${s("contact_email")}> : ${s("contact_sujet")} — ${s("contact_message")}")
      ok()
    }
    "medailles", "like_plus_plus" -> {
      val c = u.cid ?: error("Aucune commune active.")
      q["month"] = s("month").ifEmpty { now().take(7) }
      rank(if (name[0] == 'm') pubs.values.filter { it.cid == c && it.statut == "publie" }.map { Triple(it.auteur_id, it.cree_le, it.id) }
      else pv.mapNotNull { (k, v) -> pubs[k.first]?.takeIf { v.first == 1 && v.second.startsWith(s("month")) && it.cid == c }?.let { Triple(it.auteur_id, v.second, it.id) } })
    }
    "wallet_summary" -> ok("has_mode_pro" to u.pro, "wallet_balance" to u.balance, "publishable_key" to PK, "entries" to u.entries.reversed())
    "wallet_create_payment_intent" -> {
      check(u.pro == 1) { "Le mode pro est requis." }
      val a = s("amount_eur").takeIf { Regex("\\d+([.,]\\d{1,2})?").matches(it) }?.replace(',', '.')?.toDouble()?.takeIf { it >= 1 }
        ?: error("Montant invalide (1 € minimum).")
      req("description")
      val id = "pi_stub_${++seq}"
      pays[id] = Pay(u.id, a, s("description"))
      ok("payment_intent_id" to id, "client_secret" to id + "_secret", "publishable_key" to PK)
    }
    "wallet_confirm_payment_intent" -> {
      val p = pays[s("payment_intent_id")]?.takeIf { it.uid == u.id } ?: error("Paiement introuvable.")
      if (o.paymentSucceeds && !p.paid) {
        p.paid = true; u.balance = round((u.balance + p.amount) * 100) / 100
        u.entries += mapOf("date_heure" to now(), "description" to p.desc, "credit" to p.amount, "debit" to 0.0, "solde_progressif" to u.balance)
      }
      ok("wallet_balance" to u.balance, "payment_status" to if (p.paid) "succeeded" else "requires_payment_method")
    }
    else -> res(null, "Service introuvable.", 404)
  }
}
