// Stub API server, a stand-in for the app's PHP back end for tests and local runs: answers computed from in-memory state.
package fr.cyviria.stub

import com.google.gson.*
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MultipartReader
import okhttp3.mockwebserver.*
import okio.Buffer
import java.time.*
import java.time.format.DateTimeFormatter
import java.util.*
import kotlin.math.*

class StubServer {
  val log: MutableList<String> = Vector()
  @Volatile var paymentSucceeds = false
  private val srv = MockWebServer()
  private val api = Api(this)

  fun start(port: Int = 0): String {
    srv.dispatcher = api; srv.start(java.net.InetAddress.getByName("127.0.0.1"), port)
    api.base = "http://127.0.0.1:${srv.port}"; return api.base + "/api/"
  }

  fun shutdown() = srv.shutdown()
}
fun main(args: Array<String>) {
  println(StubServer().start(args.firstOrNull()?.toInt() ?: 8080))
  Thread.currentThread().join()
}

// Commune, Pub, Com: field names are JSON keys.
private class Commune(a: List<String>) {
  val id = a[0].toInt(); val nom = a[1]; val code_postal = a[2]; val code = a[3]; val latitude = a[4].toDouble(); val longitude = a[5].toDouble()
  val adresse_postale = "Hôtel de Ville"; val telephone = a[6]; val email = "mairie@" + a[7]; val site_web = "https://www." + a[7]
  val horaires = "Lundi Mardi Mercredi Jeudi Vendredi Samedi Dimanche".split(' ')
    .zip(a[8].split('|').let { List(5) { _ -> it[0] } + it[1] + "" }) { j, p -> mapOf("jour" to j, "plages" to p.split(' ') - "") }
}
private class User(val id: Int, var nom: String, var prenom: String, var email: String, val pw: String, var cid: Int?, var on: Boolean = true) {
  var tel = ""; var pro = 0; var code = ""; var balance = 0.0
  val communes = linkedMapOf(cid to now()); val entries = mutableListOf<Any>()
  val full get() = "$prenom $nom"
}
private class Pub(val publication_id: Int, val auteur_id: Int, @Transient val cid: Int, val id_type_publication: Int, val titre: String,
  val message: String, val latitude: Double, val longitude: Double, val cree_le: String, var statut: String, @Transient val req: String) {
  @Transient val imgs = mutableListOf<Int>()
  val id get() = publication_id
}
private class Com(val commentaire_id: Int, @Transient val pid: Int, val utilisateur_id: Int, val commentaire_parent_id: Int?,
  val commentaire_message: String, val commentaire_photo_url: String?, val commentaire_cree_le: String)
private val F = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
private fun now() = LocalDateTime.now().format(F)
private fun label(m: String) = YearMonth.parse(m).format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale.FRENCH))
private val TYPES = "Information Alerte Événement Travaux".split(' ')

private class Api(val o: StubServer) : Dispatcher() {
  var base = ""; var seq = 2
  val gson = Gson()
  val communes = javaClass.getResource("/stub-communes.csv")!!.readText().lines().filter { ';' in it }
    .map { Commune(it.split(';')) }.associateBy { it.id }
  val users = linkedMapOf<Int, User>()
  val tokens = mutableMapOf<String?, Int>()
  val pubs = linkedMapOf<Int, Pub>()
  val coms = linkedMapOf<Int, Com>()
  val imgs = mutableMapOf<Int, ByteArray>()
  val votes = mutableMapOf<Pair<Int, Int>, Pair<Int, String>>() // (target, user) -> (vote, date)
  val follows = mutableSetOf<Pair<Int, Int>>()
  val pays = mutableMapOf<String, Triple<Int, Double, String>>()
  val paid = mutableSetOf<String>()
  var q = mutableMapOf<String, String>()
  var files = listOf<ByteArray>()
  var me: User? = null
  val u get() = me!!

  init {
    val c = communes.values.first()
    users += listOf(User(1, "Martin", "Camille", "demo@cyviria.test", "demo1234", c.id), User(2, "Bernard", "Lucas", "lucas@cyviria.test", "lucas1234", c.id))
      .associateBy { it.id }
    val png = Buffer().also { javax.imageio.ImageIO.write(java.awt.image.BufferedImage(64, 48, 1), "png", it.outputStream()) }.readByteArray()
    listOf("Travaux rue Royale", "Marché de producteurs", "Lampadaire en panne").forEachIndexed { k, t ->
      val p = Pub(++seq, 2, c.id, 4 - k, t, "Voir en mairie.", c.latitude + k * .004, c.longitude - k * .003,
        LocalDateTime.now().minusMinutes(3L - k).format(F), "publie", "")
      for (j in 0..k % 2) p.imgs += store(png)
      pubs[p.id] = p
    }
  }

  fun say(m: String) { o.log += m; println(m) }
  fun store(b: ByteArray) = (++seq).also { imgs[it] = b }
  fun url(id: Int) = "$base/uploads/$id"
  fun res(d: Any?, m: String? = null, code: Int = 200) = MockResponse().setResponseCode(code).setBody(gson.toJson(mapOf("ok" to (m == null), "message" to m, "data" to d)))
  fun ok(vararg d: Pair<String, Any?>) = res(mapOf(*d))
  fun obj(o: Any, vararg x: Pair<String, Any?>) = (gson.toJsonTree(o) as JsonObject).apply { x.forEach { add(it.first, gson.toJsonTree(it.second)) } }
  fun s(k: String) = q[k].orEmpty().trim()
  fun i(k: String) = s(k).toIntOrNull()
  fun d(k: String) = s(k).replace(',', '.').toDouble()
  fun req(vararg k: String) = k.map { s(it) }.also { check("" !in it) { "Champs requis." } }
  fun mail(e: String) = check(users.values.none { it != me && it.email == e }) { "E-mail déjà utilisé." }
  fun commune() = communes[i("commune_id")] ?: error("Commune introuvable.")
  fun active() = communes[u.cid] ?: error("Aucune commune active.")
  fun pub() = pubs[i("publication_id")]!!
  // Keys of UserDto, AccountProfileDto, FollowerDto.
  fun who(x: User, t: String? = null) = mapOf("id" to x.id, "prenom" to x.prenom, "nom" to x.nom, "email" to x.email, "telephone" to x.tel,
    "mode_pro" to x.pro, "commune_id" to x.cid).let { m -> m.mapKeys { "utilisateur_" + it.key } + m + mapOf("auth_token" to t,
    "nom_complet" to x.full, "commune_nom" to communes[x.cid]?.nom, "commune_code_postal" to communes[x.cid]?.code_postal) }
  fun communeJson(c: Commune, vararg x: Pair<String, Any?>) = obj(c, "commune_id" to c.id, "commune_nom" to c.nom, "commune_code_postal" to c.code_postal,
    "selection_le" to me?.communes?.get(c.id), "is_active" to (me?.cid == c.id), *x)
  fun react(id: Int) = votes.filterKeys { it.first == id }.values.let { v ->
    arrayOf("likes" to v.count { it.first > 0 }, "dislikes" to v.count { it.first < 0 }, "user_vote" to (votes[id to u.id]?.first ?: 0)) }
  fun vote(id: Int): MockResponse {
    val v = i("reaction_valeur"); check(v == 1 || v == -1) { "Réaction invalide." }
    if (votes[id to u.id]?.first == v) votes.remove(id to u.id) else votes[id to u.id] = v to now()
    return ok(*react(id))
  }
  fun list(f: (Pub) -> Boolean) = ok("publications" to pubs.values.filter { f(it) && "${it.titre} ${it.message}".contains(s("q"), true) }
    .reversed().take(i("limit") ?: 40).map { p -> obj(p, "type_libelle" to TYPES[p.id_type_publication - 1], "commune_nom" to communes[p.cid]?.nom,
      "auteur_nom" to users[p.auteur_id]?.full, "reactions" to mapOf(*react(p.id)), "is_following_author" to (u.id to p.auteur_id in follows),
      "images" to p.imgs.map { mapOf("id" to it, "url" to url(it), "mobile_url" to url(it)) }, "pro_reservation_labels" to listOf<Any>()) })
  fun comments(pid: Int, parent: Int? = null): List<JsonObject> = coms.values.filter { it.pid == pid && it.commentaire_parent_id == parent }
    .map { obj(it, "auteur_nom" to users[it.utilisateur_id]?.full, *react(it.commentaire_id), "replies" to comments(pid, it.commentaire_id)) }
  fun code(x: User) { x.code = "${(100000..999999).random()}"; say("Code d'inscription pour ${x.email} : ${x.code}") }

  @Synchronized
  override fun dispatch(r: RecordedRequest): MockResponse {
    val path = r.requestUrl!!.encodedPath
    if (path.startsWith("/uploads/")) return imgs[path.drop(9).toIntOrNull()]
      ?.let { MockResponse().setHeader("Content-Type", "image/" + if (it[1].toInt() == 80) "png" else "jpeg").setBody(Buffer().write(it)) } ?: MockResponse().setResponseCode(404)
    val ct = r.getHeader("Content-Type").orEmpty()
    val all = "http://x/?${r.requestUrl!!.encodedQuery.orEmpty()}&${if ("urlencoded" in ct) r.body.readUtf8() else ""}".toHttpUrl()
    q = all.queryParameterNames.associateWith { all.queryParameter(it).orEmpty() }.toMutableMap()
    files = if ("multipart" !in ct) listOf() else MultipartReader(r.body, ct.substringAfter("boundary=")).use { mr ->
      generateSequence { mr.nextPart() }.mapNotNull { val cd = it.headers["Content-Disposition"]!!
        if ("filename=" in cd) it.body.readByteArray() else null.also { _ -> q[cd.substringAfter("name=\"").substringBefore('"')] = it.body.readUtf8() }
      }.toList()
    }
    val tok = r.getHeader("Authorization")?.removePrefix("Bearer "); me = users[tokens[tok]]
    val name = path.removePrefix("/api/").removeSuffix(".php")
    if (me == null && name !in "login session logout inscription_start inscription_confirm commune_search")
      return res(null, "Session expirée, veuillez vous reconnecter.", 401)
    return try { route(name, tok) } catch (e: Exception) { res(null, (e as? IllegalStateException)?.message ?: "Requête invalide.") }
  }
}

private fun Api.route(name: String, tok: String?) = when (name) {
  "login" -> {
    val (e, pw) = req("email", "password"); val x = users.values.find { it.email == e && it.pw == pw && it.on } ?: error("Identifiants invalides.")
    ok("user" to who(x, UUID.randomUUID().toString().also { tokens[it] = x.id }))
  }
  "session" -> ok("connected" to (me != null), "user" to me?.let { who(it, tok) })
  "logout" -> { tokens.remove(tok); ok() }
  "inscription_start" -> {
    val (n, p, e) = req("utilisateur_nom", "utilisateur_prenom", "utilisateur_email"); val pw = s("utilisateur_password")
    mail(e); check(pw == s("utilisateur_password_confirm")) { "Les mots de passe ne correspondent pas." }
    check(pw.length >= 8) { "Mot de passe trop court." }
    val x = User(++seq, n, p, e, pw, commune().id, false); users[x.id] = x; code(x); ok("email" to e)
  }
  "inscription_confirm" -> {
    if (s("action") == "resend") code(users.values.last { !it.on })
    else (users.values.find { !it.on && it.code == s("code") } ?: error("Code invalide.")).on = true; ok()
  }
  "commune_search" -> { val (t) = req("q")
    ok("communes" to communes.values.filter { it.nom.contains(t, true) || it.code_postal.startsWith(t) }.map { communeJson(it) }) }
  "my_communes" -> ok("active_commune_id" to u.cid, "communes" to u.communes.keys.map { communeJson(communes[it]!!) })
  "commune_add" -> { val c = commune().id; check(c !in u.communes) { "Commune déjà ajoutée." }; u.communes[c] = now(); ok() }
  "commune_remove" -> { val c = commune().id; u.communes.remove(c); if (u.cid == c) u.cid = null; ok() }
  "commune_set_active" -> { u.cid = commune().id; ok("active_commune_id" to u.cid) }
  "commune_infos" -> ok("commune_infos" to communeJson(if (s("commune_id") == "") active() else commune()))
  "commune_nearest" -> {
    fun km(c: Commune) = listOf(d("latitude"), c.latitude, c.longitude - d("longitude")).map { it * PI / 180 }.let { (a, b, l) ->
      12742 * asin(sqrt(sin((b - a) / 2).pow(2) + cos(a) * cos(b) * sin(l / 2).pow(2))) }
    val c = communes.values.minBy(::km); ok("commune" to communeJson(c, "distance_km" to km(c)))
  }
  "feed" -> list { it.statut == "publie" && (i("auteur_id") ?: it.auteur_id) == it.auteur_id }
  "my_publications" -> list { it.auteur_id == u.id && s("statut") in listOf("", it.statut) }
  "reaction_publication" -> vote(pub().id)
  "reaction_comment" -> vote(coms[i("commentaire_id")]!!.commentaire_id)
  "follow_toggle" -> {
    val k = u.id to users[i("auteur_id")]!!.id; check(k.first != k.second) { "Vous ne pouvez pas vous suivre." }
    if (!follows.add(k)) follows.remove(k); ok("following" to (k in follows))
  }
  "comments" -> ok("comments" to comments(pub().id))
  "comments_bulk" -> ok("items" to s("publication_ids").split(',').mapNotNull { it.toIntOrNull() }.filter { id -> coms.values.any { it.pid == id } }
    .map { mapOf("publication_id" to it, "comments" to comments(it)) })
  "comment_add" -> {
    val p = pub(); val (m) = req("commentaire_message"); val par = i("commentaire_parent_id")?.takeIf { it > 0 }
    check(par == null || coms[par]?.pid == p.id) { "Parent introuvable." }
    val c = Com(++seq, p.id, u.id, par, m, files.firstOrNull()?.let { url(store(it)) }, now())
    coms[c.commentaire_id] = c; ok("publication_id" to p.id, "commentaire_id" to c.commentaire_id)
  }
  "types" -> ok("types" to TYPES.mapIndexed { k, l -> mapOf("id" to k + 1, "libelle" to l) })
  "publication_create" -> {
    val c = active().id; val rq = s("publication_client_request_id")
    ok("publication_id" to (pubs.values.find { rq != "" && it.auteur_id == u.id && it.req == rq } ?: run {
      val (t, m) = req("publication_titre", "publication_message")
      Pub(++seq, u.id, c, i("id_type_publication")?.takeIf { it in 1..4 } ?: error("Type invalide."), t, m, d("publication_latitude"),
        d("publication_longitude"), now(), if (s("publication_brouillon") == "1") "brouillon" else "publie", rq)
        .also { p -> files.forEach { p.imgs += store(it) }; pubs[p.id] = p }
    }).id)
  }
  "publication_add_photo", "publication_status", "publication_delete" -> {
    val p = pub(); check(p.auteur_id == u.id) { "Action non autorisée." }; when (name[12]) {
      'a' -> p.imgs += store(files.first())
      's' -> p.statut = s("publication_statut").takeIf { it == "publie" || it == "brouillon" } ?: error("Statut invalide.")
      else -> { pubs.remove(p.id); coms.values.removeIf { it.pid == p.id } }
    }; ok("publication_id" to p.id)
  }
  "account_profile", "account_update" -> {
    if (name[8] == 'u') {
      val (p, n, e) = req("utilisateur_prenom", "utilisateur_nom", "utilisateur_email")
      mail(e); with(u) { prenom = p; nom = n; email = e; tel = s("utilisateur_telephone") }
    }
    ok("profile" to who(u))
  }
  "account_activate_pro" -> { check(u.pro == 0) { "Mode pro déjà actif." }; u.pro = 1; ok() }
  "followers" -> ok("followers" to follows.filter { it.second == u.id }.map { who(users[it.first]!!) })
  "contact_send" -> { val (n, e, t, m) = req("contact_nom", "contact_email", "contact_sujet", "contact_message")
    say("Contact de $n <$e> : $t — $m"); ok() }
  // Rows per author and month, keys of both DTOs.
  "medailles", "like_plus_plus" -> {
    val c = active(); val m = s("month").ifEmpty { now().take(7) }
    val l = pubs.values.filter { it.cid == c.id }.flatMap { p ->
      if (name[0] == 'm') listOf(p.cree_le to p).filter { p.statut == "publie" }
      else votes.filter { (k, v) -> k.first == p.id && v.first > 0 && v.second.startsWith(m) }.map { it.value.second to p }
    }
    ok("active_commune_id" to c.id, "active_commune_nom" to c.nom, "active_commune_code_postal" to c.code_postal, "month" to m, "month_label" to label(m),
      "rows" to l.groupBy { it.second.auteur_id to it.first.take(7) }.entries.sortedByDescending { it.value.size }.map { (k, e) ->
        mapOf("utilisateur_id" to k.first, "auteur_id" to k.first, "auteur_label" to users[k.first]?.full, "month_raw" to k.second,
          "month_label" to label(k.second), "publications_count" to e.distinctBy { it.second }.size, "likes_count" to e.size)
      })
  }
  "wallet_summary" -> ok("has_mode_pro" to u.pro, "wallet_balance" to u.balance, "publishable_key" to "pk_test_stub", "entries" to u.entries)
  "wallet_create_payment_intent" -> {
    check(u.pro == 1) { "Mode pro requis." }
    val a = s("amount_eur").replace(',', '.').toBigDecimalOrNull()?.toDouble()?.takeIf { it >= 1 } ?: error("Montant invalide.")
    val id = "pi_stub_${++seq}"; pays[id] = Triple(u.id, a, req("description")[0])
    ok("payment_intent_id" to id, "publishable_key" to "pk_test_stub")
  }
  "wallet_confirm_payment_intent" -> {
    val id = s("payment_intent_id"); val (_, a, t) = pays[id]?.takeIf { it.first == u.id }!!
    if (o.paymentSucceeds && paid.add(id)) { u.balance = round((u.balance + a) * 100) / 100
      u.entries += mapOf("date_heure" to now(), "description" to t, "credit" to a, "debit" to 0.0, "solde_progressif" to u.balance)
    }
    ok("wallet_balance" to u.balance, "payment_status" to if (id in paid) "succeeded" else "requires_payment_method")
  }
  else -> error("Service introuvable.")
}
