/*
 * Declares the backend's endpoints as a Retrofit interface, so each method only builds a request
 * and returns an unexecuted Call that the caller must execute or enqueue. Every response body is
 * parsed into ApiEnvelope around a typed payload, or around a raw JsonElement where no payload
 * type is set. GET methods send their arguments as URL query parameters, @FormUrlEncoded POSTs
 * send them as form fields, and @Multipart POSTs send RequestBody parts plus optional files. No
 * method takes a user id or token for the current user, so calls such as session, accountProfile
 * or myCommunes act on whatever identity the client supplies.
 */
package fr.cyviria.androidv4.api

import com.google.gson.JsonElement
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

interface ApiService {
    @FormUrlEncoded
    @POST("login.php")
    fun login(
        @Field("email") email: String,
        @Field("password") password: String
    ): Call<ApiEnvelope<LoginData>>

    @GET("session.php")
    fun session(): Call<ApiEnvelope<SessionData>>

    @POST("logout.php")
    fun logout(): Call<ApiEnvelope<Map<String, String>>>

    /**
     * The password and its confirmation are sent as two separate fields; nothing here compares
     * them.
     */
    @FormUrlEncoded
    @POST("inscription_start.php")
    fun signupStart(
        @Field("utilisateur_nom") nom: String,
        @Field("utilisateur_prenom") prenom: String,
        @Field("utilisateur_email") email: String,
        @Field("utilisateur_password") password: String,
        @Field("utilisateur_password_confirm") passwordConfirm: String,
        @Field("commune_id") communeId: Int
    ): Call<ApiEnvelope<JsonElement>>

    /**
     * Kotlin default arguments fill action, so signupConfirm(code) posts code plus action=confirm.
     */
    @FormUrlEncoded
    @POST("inscription_confirm.php")
    fun signupConfirm(
        @Field("code") code: String,
        @Field("action") action: String = "confirm"
    ): Call<ApiEnvelope<JsonElement>>

    /**
     * When the caller leaves siteWeb and website out, their default values are still posted as
     * fields.
     */
    @FormUrlEncoded
    @POST("contact_send.php")
    fun contactSend(
        @Field("contact_nom") nom: String,
        @Field("contact_email") email: String,
        @Field("contact_sujet") sujet: String,
        @Field("contact_message") message: String,
        @Field("contact_utilisateur_id") utilisateurId: Int,
        @Field("contact_site_web") siteWeb: String = "android_v4",
        @Field("contact_website") website: String = ""
    ): Call<ApiEnvelope<JsonElement>>

    @GET("my_communes.php")
    fun myCommunes(): Call<ApiEnvelope<MyCommunesData>>

    @GET("commune_search.php")
    fun communeSearch(@Query("q") query: String): Call<ApiEnvelope<CommuneSearchData>>

    @GET("commune_nearest.php")
    fun communeNearest(
        @Query("latitude") latitude: Double,
        @Query("longitude") longitude: Double
    ): Call<ApiEnvelope<CommuneNearestData>>

    @FormUrlEncoded
    @POST("commune_add.php")
    fun communeAdd(@Field("commune_id") communeId: Int): Call<ApiEnvelope<SimpleIdData>>

    @FormUrlEncoded
    @POST("commune_remove.php")
    fun communeRemove(@Field("commune_id") communeId: Int): Call<ApiEnvelope<SimpleIdData>>

    @FormUrlEncoded
    @POST("commune_set_active.php")
    fun communeSetActive(@Field("commune_id") communeId: Int): Call<ApiEnvelope<SimpleIdData>>

    /**
     * A null communeId makes Retrofit drop the commune_id parameter from the URL rather than send
     * an empty value.
     */
    @GET("commune_infos.php")
    fun communeInfos(@Query("commune_id") communeId: Int? = null): Call<ApiEnvelope<CommuneInfosData>>

    /**
     * limit is always sent, while q and auteur_id are left out of the URL whenever they are null.
     */
    @GET("feed.php")
    fun feed(
        @Query("limit") limit: Int,
        @Query("q") query: String? = null,
        @Query("auteur_id") auteurId: Int? = null
    ): Call<ApiEnvelope<FeedData>>

    @GET("account_profile.php")
    fun accountProfile(): Call<ApiEnvelope<AccountProfileData>>

    @FormUrlEncoded
    @POST("account_update.php")
    fun accountUpdate(
        @Field("utilisateur_prenom") prenom: String,
        @Field("utilisateur_nom") nom: String,
        @Field("utilisateur_email") email: String,
        @Field("utilisateur_telephone") telephone: String
    ): Call<ApiEnvelope<AccountProfileData>>

    @GET("followers.php")
    fun followers(): Call<ApiEnvelope<FollowersData>>

    @POST("account_activate_pro.php")
    fun accountActivatePro(): Call<ApiEnvelope<JsonElement>>

    @GET("types.php")
    fun types(): Call<ApiEnvelope<TypesData>>

    @GET("medailles.php")
    fun medailles(): Call<ApiEnvelope<MedalsData>>

    /**
     * Same null rule as feed: statut and q are only added when non-null.
     */
    @GET("my_publications.php")
    fun myPublications(@Query("limit") limit: Int, @Query("q") query: String? = null, @Query("statut") statut: String? = null): Call<ApiEnvelope<MyPublicationsData>>

    @FormUrlEncoded
    @POST("publication_status.php")
    fun publicationStatus(@Field("publication_id") publicationId: Int, @Field("publication_statut") statut: String): Call<ApiEnvelope<SimpleIdData>>

    @FormUrlEncoded
    @POST("publication_delete.php")
    fun publicationDelete(@Field("publication_id") publicationId: Int): Call<ApiEnvelope<SimpleIdData>>

    @GET("comments.php")
    fun comments(@Query("publication_id") publicationId: Int): Call<ApiEnvelope<CommentsData>>

    /**
     * All ids travel in one string parameter, formatted by the caller; the reply holds one
     * CommentsBulkRowDto per publication.
     */
    @GET("comments_bulk.php")
    fun commentsBulk(@Query("publication_ids") publicationIds: String): Call<ApiEnvelope<CommentsBulkData>>

    /**
     * Text values must be wrapped in RequestBody by the caller; parentId is non-null so it is
     * always sent, while a null photo part is skipped and the comment goes out without an image.
     */
    @Multipart
    @POST("comment_add.php")
    fun commentAdd(
        @Part("publication_id") publicationId: RequestBody,
        @Part("commentaire_message") message: RequestBody,
        @Part("commentaire_parent_id") parentId: RequestBody,
        @Part commentairePhoto: MultipartBody.Part? = null
    ): Call<ApiEnvelope<SimpleIdData>>

    @FormUrlEncoded
    @POST("reaction_publication.php")
    fun reactionPublication(
        @Field("publication_id") publicationId: Int,
        @Field("reaction_valeur") reactionValue: Int
    ): Call<ApiEnvelope<ReactionActionData>>

    @FormUrlEncoded
    @POST("reaction_comment.php")
    fun reactionComment(
        @Field("commentaire_id") commentaireId: Int,
        @Field("reaction_valeur") reactionValue: Int
    ): Call<ApiEnvelope<ReactionActionData>>

    @FormUrlEncoded
    @POST("follow_toggle.php")
    fun followToggle(@Field("auteur_id") auteurId: Int): Call<ApiEnvelope<ReactionActionData>>

    @GET("wallet_summary.php")
    fun walletSummary(): Call<ApiEnvelope<WalletData>>

    @GET("like_plus_plus.php")
    fun likePlusPlus(@Query("month") month: String? = null): Call<ApiEnvelope<LikePlusPlusData>>

    /**
     * The amount is a String, so the caller controls its decimal formatting before it is posted.
     */
    @FormUrlEncoded
    @POST("wallet_create_payment_intent.php")
    fun walletCreatePaymentIntent(
        @Field("amount_eur") amountEur: String,
        @Field("description") description: String
    ): Call<ApiEnvelope<WalletPaymentIntentData>>

    @FormUrlEncoded
    @POST("wallet_confirm_payment_intent.php")
    fun walletConfirmPaymentIntent(@Field("payment_intent_id") paymentIntentId: String): Call<ApiEnvelope<WalletConfirmData>>

    /**
     * A null draft part is left out, and the default empty photo list sends no file parts, so a
     * publication can be created with text fields only.
     */
    @Multipart
    @POST("publication_create.php")
    fun publicationCreate(
        @Part("id_type_publication") typeId: RequestBody,
        @Part("publication_titre") title: RequestBody,
        @Part("publication_message") message: RequestBody,
        @Part("publication_latitude") latitude: RequestBody,
        @Part("publication_longitude") longitude: RequestBody,
        @Part("commune_id") communeId: RequestBody,
        @Part("publication_expected_photo_count") expectedPhotoCount: RequestBody,
        @Part("publication_client_request_id") clientRequestId: RequestBody,
        @Part("publication_origin") publicationOrigin: RequestBody,
        @Part("publication_brouillon") draft: RequestBody? = null,
        @Part publicationPhotos: List<MultipartBody.Part> = emptyList()
    ): Call<ApiEnvelope<SimpleIdData>>

    /**
     * Mixes query and multipart: the id and origin go in the URL, and the single photo is the only
     * body part; origin defaults to app.
     */
    @Multipart
    @POST("publication_add_photo.php")
    fun publicationAddPhoto(
        @Query("publication_id") publicationId: Int,
        @Query("publication_origin") publicationOrigin: String = "app",
        @Part publicationPhoto: MultipartBody.Part
    ): Call<ApiEnvelope<SimpleIdData>>
}
