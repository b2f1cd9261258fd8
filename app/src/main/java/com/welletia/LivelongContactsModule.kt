/*
 * Exposes two contact operations to JavaScript: a write that inserts a new device contact with a
 * phone number and an optional name and email in one batch, and a picker that opens the system
 * chooser and later resolves with the chosen entry's name and number. Picking spans two calls.
 * pickPhoneContact parks its promise in pendingPromise and starts an activity. onActivityResult,
 * reached through the listener registered at construction, takes that promise back, clears the
 * field and settles it via resolveContact. Because only one promise can be parked, a second pick
 * while one is open is rejected rather than queued.
 */
package com.welletia

import android.Manifest
import android.app.Activity
import android.content.ContentProviderOperation
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.provider.ContactsContract
import androidx.core.content.ContextCompat
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap

class LivelongContactsModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext),
    ActivityEventListener {

    /**
     * Holds the promise of the single open picker, so non-null means busy. It is cleared before
     * the promise is settled, so a late or repeated result cannot settle it twice.
     */
    private var pendingPromise: Promise? = null
    /**
     * Passed to startActivityForResult and compared in onActivityResult, so results meant for
     * other listeners on the same activity are ignored.
     */
    private val requestCode = 4107

    init {
        // This registration routes the picker's result to onActivityResult; without it, a promise
        // from pickPhoneContact would never settle.
        reactContext.addActivityEventListener(this)
    }

    override fun getName(): String = "LivelongContacts"

    @ReactMethod
    fun savePhoneContact(name: String?, phone: String?, email: String?, promise: Promise) {
        // Null and whitespace-only input both become an empty string and are rejected here, before
        // any permission check. For example, phone "  " trims to "".
        val normalizedPhone = phone?.trim().orEmpty()
        if (normalizedPhone.isEmpty()) {
            promise.reject("INVALID_PHONE", "Phone number is required")
            return
        }

        val writePermission = ContextCompat.checkSelfPermission(
            reactContext,
            Manifest.permission.WRITE_CONTACTS
        )
        // The permission is only checked, never requested, so the caller must already hold
        // WRITE_CONTACTS.
        if (writePermission != PackageManager.PERMISSION_GRANTED) {
            promise.reject("WRITE_CONTACTS_DENIED", "WRITE_CONTACTS permission not granted")
            return
        }

        try {
            val operations = ArrayList<ContentProviderOperation>()
            // The first operation creates the raw contact row with no account type or name. Its
            // generated id is what every later row in this batch refers to.
            operations.add(
                ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                    .build()
            )

            // A blank or missing name falls back to a fixed display name, so the contact always
            // gets a name row. withValueBackReference(..., 0) fills RAW_CONTACT_ID with the id
            // produced by operation 0 of this batch, so each data row must come after the raw
            // contact insert.
            val normalizedName = name?.trim()?.takeIf { it.isNotEmpty() }
            operations.add(
                ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(
                        ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE
                    )
                    .withValue(
                        ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
                        normalizedName ?: "Acil Kontak"
                    )
                    .build()
            )

            operations.add(
                ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(
                        ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
                    )
                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, normalizedPhone)
                    .withValue(
                        ContactsContract.CommonDataKinds.Phone.TYPE,
                        ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE
                    )
                    .build()
            )

            // Email is the only optional row and is added only when the trimmed address is
            // non-empty, so a batch holds three or four operations.
            val normalizedEmail = email?.trim().orEmpty()
            if (normalizedEmail.isNotEmpty()) {
                operations.add(
                    ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                        .withValue(
                            ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE
                        )
                        .withValue(ContactsContract.CommonDataKinds.Email.ADDRESS, normalizedEmail)
                        .withValue(
                            ContactsContract.CommonDataKinds.Email.TYPE,
                            ContactsContract.CommonDataKinds.Email.TYPE_OTHER
                        )
                        .build()
                )
            }

            // The operations are sent in list order. Any exception from applyBatch, including
            // provider or permission errors, falls into the catch and rejects with
            // CONTACT_SAVE_FAILED.
            reactContext.contentResolver.applyBatch(ContactsContract.AUTHORITY, operations)
            promise.resolve(true)
        } catch (error: Exception) {
            promise.reject("CONTACT_SAVE_FAILED", error)
        }
    }

    @ReactMethod
    fun pickPhoneContact(promise: Promise) {
        val activity = currentActivity
        if (activity == null) {
            promise.reject("NO_ACTIVITY", "No foreground activity available")
            return
        }
        if (pendingPromise != null) {
            promise.reject("PICKER_BUSY", "Contact picker already open")
            return
        }

        // The promise is stored before launching so onActivityResult can find it. If launching
        // throws, the catch clears the field again so the picker is not left marked busy.
        pendingPromise = promise
        try {
            val intent = Intent(Intent.ACTION_PICK).apply {
                // Filtering on the phone content type makes the picker return a phone data row,
                // which is why resolveContact can read NUMBER straight from the returned URI.
                type = ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE
            }
            activity.startActivityForResult(
                Intent.createChooser(intent, "Rehberden sec"),
                requestCode
            )
        } catch (error: Exception) {
            pendingPromise = null
            promise.reject("PICK_FAILED", error)
        }
    }

    override fun onActivityResult(activity: Activity?, requestCode: Int, resultCode: Int, data: Intent?) {
        // Results carrying other request codes belong to other listeners and are left untouched.
        if (requestCode != this.requestCode) return
        // The field is taken and cleared first, which frees the picker for the next call even if
        // resolving below throws.
        val promise = pendingPromise
        pendingPromise = null
        if (promise == null) return

        val contactUri = data?.data
        // A cancel, or a result without a URI, resolves with null rather than rejecting.
        if (resultCode != Activity.RESULT_OK || contactUri == null) {
            promise.resolve(null)
            return
        }

        try {
            promise.resolve(resolveContact(contactUri))
        } catch (error: Exception) {
            promise.reject("CONTACT_RESOLVE_FAILED", error)
        }
    }

    override fun onNewIntent(intent: Intent?) = Unit

    /**
     * Reads the first row of the picked URI, requesting only the display name and number columns.
     * A missing row or column yields empty strings, so the map always has both keys; an empty
     * cursor gives {name: "", phone: ""}. The cursor is closed in finally even when the query or a
     * read throws, and that exception reaches onActivityResult, which rejects.
     */
    private fun resolveContact(uri: Uri): WritableMap {
        val result = Arguments.createMap()
        var cursor: Cursor? = null

        try {
            cursor = reactContext.contentResolver.query(
                uri,
                arrayOf(
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NUMBER
                ),
                null,
                null,
                null
            )

            if (cursor != null && cursor.moveToFirst()) {
                val nameIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)
                val phoneIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)

                result.putString("name", if (nameIndex >= 0) cursor.getString(nameIndex) else "")
                result.putString("phone", if (phoneIndex >= 0) cursor.getString(phoneIndex) else "")
            } else {
                result.putString("name", "")
                result.putString("phone", "")
            }
        } finally {
            cursor?.close()
        }

        return result
    }
}
