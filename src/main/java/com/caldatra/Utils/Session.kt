/*
 * Persists a signed-in user's profile and session values in one private SharedPreferences file,
 * one key per field. init opens the file and a single shared Editor, and it must run before any
 * getter or setter touches the lateinit properties. Each setter writes its key through that shared
 * editor and commits at once, which also saves anything create left pending. Getters read straight
 * from the preferences, each with its own default. clear wipes every key, after which the getters
 * return those defaults.
 */
package com.caldatra.Utils

import android.content.Context
import android.content.SharedPreferences

class Session {



    /**
     * Backing store that every getter reads; it is assigned only in init.
     */
    lateinit var sessionVariables: SharedPreferences
    /**
     * One editor is shared by every writer: puts queue in it until a commit, so any setter's
     * commit also saves earlier uncommitted puts, such as those made by create.
     */
    lateinit var editor: SharedPreferences.Editor
    private val preferencesName = "KelderApp-Session"
    /**
     * Each private string below is a preference key name, not a value; renaming one leaves data
     * saved under the old key unreachable.
     */
    private val isActive: String = "isActive"
    private val id: String = "id"
    private val code: String = "code"
    private val message: String = "message"
    private val facebookId: String = "facebookId"
    private val profilePhotoId: String = "profilePhotoId"
    private val walletId: String = "walletId"
    private val shoeSizeId: String = "shoeSizeId"
    private val genderId: String = "genderId"
    private val favoriteAddressId: String = "favoriteAddressId"
    private val birthday: String = "birthday"
    private val name: String = "name"
    private val firstLastName: String = "firstLastName"
    private val secondLastName: String = "secondLastName"
    private val username: String = "username"
    private val email: String = "email"
    private val phone: String = "phone"
    private val cellphone: String = "cellphone"
    private val reference: String = "reference"
    private val lastOrderId: String = "lastOrderId"
    private val token: String = "token"
    private val zipCode: String = "zipCode"
    private val zipCodeFavoriteAddress: String = "zipCodeFavoriteAddress"
    private val stateName: String = "stateName"
    private val municipalityName: String = "municipalityName"
    private val viewPreference: String = "viewPreference"
    private val FIREBASE_TOKEN: String = "FIREBASE_TOKEN"
    private val newsletter: String = "newsletter"
    private val businessUnit: String = "businessUnit"
    /**
     * Kept so that getAnalyticsId can initialize an InstanceConfig later.
     */
    lateinit var context: Context

    /**
     * Must be called first, because reading any of the lateinit fields before this throws
     * UninitializedPropertyAccessException.
     */
    fun init(context: Context) {
        this.context = context
        sessionVariables = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE)
        editor = sessionVariables.edit()
    }

    /**
     * Queues a default for every key without committing, so the defaults reach disk only when a
     * later setter commits. genderId is queued as 0 here, while getGenderId falls back to 1 only
     * when the key is absent.
     */
    fun create() {
        editor.putBoolean(isActive, false)
        editor.putBoolean(newsletter, false)
        editor.putInt(id, -1)
        editor.putString(code, "")
        editor.putString(message, "")
        editor.putString(facebookId, "")
        editor.putString(profilePhotoId, "")
        editor.putString(walletId, "")
        editor.putString(shoeSizeId, "")
        editor.putInt(genderId, 0)
        editor.putString(favoriteAddressId, "")
        editor.putString(birthday, "")
        editor.putString(name, "")
        editor.putString(firstLastName, "")
        editor.putString(secondLastName, "")
        editor.putString(username, "")
        editor.putString(email, "")
        editor.putString(phone, "")
        editor.putString(cellphone, "")
        editor.putString(reference, "")
        editor.putString(lastOrderId, "")
        editor.putString(token, "")
        editor.putString(zipCode, "")
        editor.putString(zipCodeFavoriteAddress, "")
        editor.putString(stateName, "")
        editor.putString(municipalityName, "")
        editor.putString(viewPreference, "")
        editor.putString(FIREBASE_TOKEN, "")
        editor.putInt(businessUnit, 0)
    }

    /**
     * Each setter commits synchronously right after its put, so the value is on disk before the
     * call returns.
     */
    fun setBusinessUnit(received: Int) {
        editor.putInt(businessUnit, received)
        editor.commit()
    }

    fun setIsActive(received: Boolean) {
        editor.putBoolean(isActive, received)
        editor.commit()
    }

    fun setNewsletter(received: Boolean) {
        editor.putBoolean(newsletter, received)
        editor.commit()
    }

    /**
     * A null id is stored as the sentinel -1, which getId turns back into null.
     */
    fun setId(received: Int?) {
        editor.putInt(id, received ?: -1)
        editor.commit()
    }

    /**
     * toString on a null String? yields the text "null", so setCode(null) stores "null" rather
     * than an empty string. The other String? setters behave the same way.
     */
    fun setCode(received: String?) {
        editor.putString(code, received.toString())
        editor.commit()
    }

    fun setMessage(received: String?) {
        editor.putString(message, received.toString())
        editor.commit()
    }

    fun setFacebookId(received: String?) {
        editor.putString(facebookId, received.toString())
        editor.commit()
    }

    fun setProfilePhotoId(received: String?) {
        editor.putString(profilePhotoId, received.toString())
        editor.commit()
    }

    fun setWalletId(received: String?) {
        editor.putString(walletId, received.toString())
        editor.commit()
    }

    fun setShoeSizeId(received: String?) {
        editor.putString(shoeSizeId, received.toString())
        editor.commit()
    }

    fun setGenderId(received: Int) {
        editor.putInt(genderId, received)
        editor.commit()
    }

    fun setFavoriteAddressId(received: String?) {
        editor.putString(favoriteAddressId, received.toString())
        editor.commit()
    }

    fun setBirthday(received: String?) {
        editor.putString(birthday, received.toString())
        editor.commit()
    }

    fun setName(received: String?) {
        editor.putString(name, received.toString())
        editor.commit()
    }

    fun setFirstLastName(received: String?) {
        editor.putString(firstLastName, received.toString())
        editor.commit()
    }

    fun setSecondLastName(received: String?) {
        editor.putString(secondLastName, received.toString())
        editor.commit()
    }

    fun setUserName(received: String?) {
        editor.putString(username, received.toString())
        editor.commit()
    }

    fun setEmail(received: String?) {
        editor.putString(email, received.toString())
        editor.commit()
    }

    fun setPhone(received: String?) {
        editor.putString(phone, received.toString())
        editor.commit()
    }

    fun setCellphone(received: String?) {
        editor.putString(cellphone, received.toString())
        editor.commit()
    }

    fun setReference(received: String?) {
        editor.putString(reference, received.toString())
        editor.commit()
    }

    fun setLastOrderId(received: String?) {
        editor.putString(lastOrderId, received.toString())
        editor.commit()
    }

    fun setToken(received: String?) {
        editor.putString(token, received.toString())
        editor.commit()
    }

    fun setZipCode(received: String?) {
        editor.putString(zipCode, received.toString())
        editor.commit()
    }

    fun setZipCodeFavorite(received: String?) {
        editor.putString(zipCodeFavoriteAddress, received.toString())
        editor.commit()
    }

    fun setStateName(received: String?) {
        editor.putString(stateName, received.toString())
        editor.commit()
    }

    fun setMunicipalityName(received: String?) {
        editor.putString(municipalityName, received.toString())
        editor.commit()
    }

    fun setViewPreference(received: String) {
        editor.putString(viewPreference, received.toString())
        editor.commit()
    }

    fun setTokenFirebase(received: String?) {
        editor.putString(FIREBASE_TOKEN, received.toString())
        editor.commit()
    }

    /**
     * Returns 0 when the key has never been written.
     */
    fun getBusinessUnit(): Int {
        return sessionVariables.getInt(businessUnit, 0)
    }

    fun getIsActive(): Boolean {
        return sessionVariables.getBoolean(isActive, false)
    }

    fun getNewsletter(): Boolean {
        return sessionVariables.getBoolean(newsletter, false)
    }

    /**
     * Reads the key twice. A value of -1, whether stored or absent, maps to null: setId(null)
     * followed by getId() gives null, while setId(42) gives 42. A real id of -1 therefore cannot
     * be told apart from no id.
     */
    fun getId(): Int? {
        return if (sessionVariables.getInt(id, -1) == -1) null else sessionVariables.getInt(id, -1)
    }

    /**
     * The String? getters return the stored text unchanged, which can be "null" after a setter
     * received null. An absent key yields the empty default.
     */
    fun getCode(): String? {
        return sessionVariables.getString(code, "")
    }

    fun getMessage(): String? {
        return sessionVariables.getString(message, "")
    }

    fun getFacebookId(): String? {
        return sessionVariables.getString(facebookId, "")
    }

    fun getProfilePhotoId(): String? {
        return sessionVariables.getString(profilePhotoId, "")
    }

    fun getWalletId(): String? {
        return sessionVariables.getString(walletId, "")
    }

    fun getShoeSizeId(): String? {
        return sessionVariables.getString(shoeSizeId, "")
    }

    /**
     * The default of 1 applies only when the key is absent, for example after clear. After create,
     * the stored 0 is returned instead.
     */
    fun getGenderId(): Int? {
        return sessionVariables.getInt(genderId, 1)
    }

    fun getFavoriteAddressId(): String? {
        return sessionVariables.getString(favoriteAddressId, "")
    }

    fun getbirthday(): String? {
        return sessionVariables.getString(birthday, "")
    }

    fun getName(): String? {
        return sessionVariables.getString(name, "")
    }

    fun getFirstLastName(): String? {
        return sessionVariables.getString(firstLastName, "")
    }

    fun getSecondLastName(): String? {
        return sessionVariables.getString(secondLastName, "")
    }

    fun getUserName(): String? {
        return sessionVariables.getString(username, "")
    }

    fun getEmail(): String? {
        return sessionVariables.getString(email, "")
    }

    fun getPhone(): String? {
        return sessionVariables.getString(phone, "")
    }

    fun getCellphone(): String? {
        return sessionVariables.getString(cellphone, "")
    }

    fun getReference(): String? {
        return sessionVariables.getString(reference, "")
    }

    fun getLastOrderId(): String? {
        return sessionVariables.getString(lastOrderId, "")
    }

    /**
     * These non-null getters add ?: "" to turn the platform String? into a String. A missing key
     * already yields the "" default.
     */
    fun getToken(): String {
        return sessionVariables.getString(token, "") ?: ""
    }

    fun getZipCode(): String {
        return sessionVariables.getString(zipCode, "") ?: ""
    }

    fun getZipCodeFavorite(): String {
        return sessionVariables.getString(zipCodeFavoriteAddress, "") ?: ""
    }

    fun getStateName(): String {
        return sessionVariables.getString(stateName, "") ?: ""
    }

    fun getMunicipalityName(): String {
        return sessionVariables.getString(municipalityName, "") ?: ""
    }

    /**
     * The fallback literal is used only if getString returns null. A missing key returns the ""
     * default instead, so callers get an empty string when nothing was set.
     */
    fun getViewPreference(): String {
        return sessionVariables.getString(viewPreference, "") ?: "MOSAICO"
    }

    fun getFIREBASE_TOKEN(): String? {
        return sessionVariables.getString(FIREBASE_TOKEN, "")
    }

    // Uses the stored user code, or the device UUID when no code is set
    fun getAnalyticsId(): String {
        val code: String = getCode() ?: ""
        // A fresh InstanceConfig is built on every call from the context saved by init, so init
        // must have run first.
        val config = InstanceConfig()
        config.init(context)
        val phoneUUID = config.getPhoneUUID()
        // The "null" test catches a code saved through setCode(null). A stored "" or "null"
        // returns the device UUID, while a stored "ABC" returns "ABC".
        return if (code.isNullOrEmpty() || code == "null") phoneUUID else code
    }

    /**
     * Removes every key in this preferences file, not only the ones listed here, and commits.
     * Afterwards getId returns null and getGenderId returns 1.
     */
    fun clear() {
        editor.clear()
        editor.commit()
    }
}
