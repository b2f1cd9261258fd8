/*
 * Bridges document intake and text recognition to JavaScript. Two pickers, one for gallery images
 * and one for PDF or image documents, share a busy check over galleryPromise and documentPromise,
 * so only one pick can be open at a time. Their results come back through onActivityResult, which
 * copies the picked content into the app cache via handlePickedUri and resolves with the copy's
 * file URI, name, type, size and source tag. belgeOcrCalistir takes such a URI, or a plain path,
 * and runs ML Kit text recognition on the image or on rendered PDF pages, resolving with the text
 * and a page count.
 */
package com.welletia

import android.app.Activity
import android.content.Intent
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream

class LivelongDocumentModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext), ActivityEventListener {

    /**
     * At most one of these two is non-null at a time, because each picker rejects while either is
     * set. Each one is cleared in onActivityResult before its promise is settled.
     */
    private var galleryPromise: Promise? = null
    private var documentPromise: Promise? = null

    init {
        // This registration routes picker results to onActivityResult; without it, neither
        // picker's promise would settle.
        reactContext.addActivityEventListener(this)
    }

    override fun getName(): String = "LivelongDocumentModule"

    @ReactMethod
    fun galeridenGorselSec(promise: Promise) {
        val activity = currentActivity
        if (activity == null) {
            promise.reject("NO_ACTIVITY", "Etkin ekran bulunamadi")
            return
        }
        if (galleryPromise != null || documentPromise != null) {
            promise.reject("PICKER_BUSY", "Baska bir belge secme islemi devam ediyor")
            return
        }
        galleryPromise = promise
        val intent = Intent(Intent.ACTION_PICK).apply { type = "image/*" }
        activity.startActivityForResult(intent, REQUEST_GALLERY)
    }

    @ReactMethod
    fun dosyaSec(promise: Promise) {
        val activity = currentActivity
        if (activity == null) {
            promise.reject("NO_ACTIVITY", "Etkin ekran bulunamadi")
            return
        }
        if (galleryPromise != null || documentPromise != null) {
            promise.reject("PICKER_BUSY", "Baska bir belge secme islemi devam ediyor")
            return
        }
        documentPromise = promise
        // A wildcard type plus EXTRA_MIME_TYPES restricts the chooser to PDFs and images while
        // allowing both kinds in one picker. ACTION_OPEN_DOCUMENT is also what lets
        // onActivityResult try to take a persistable read grant.
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "*/*"
            putExtra(
                Intent.EXTRA_MIME_TYPES,
                arrayOf("application/pdf", "image/*")
            )
        }
        activity.startActivityForResult(intent, REQUEST_DOCUMENT)
    }

    @ReactMethod
    fun belgeOcrCalistir(uriString: String, mimeType: String, promise: Promise) {
        try {
            val uri = normalizeUri(uriString)
            val result = if (mimeType.contains("pdf") || uri.toString().lowercase().endsWith(".pdf")) {
                ocrPdf(uri)
            } else {
                ocrImage(uri)
            }
            val payload = Arguments.createMap().apply {
                putString("text", result.first)
                putInt("pageCount", result.second)
            }
            promise.resolve(payload)
        } catch (error: Exception) {
            // Any failure in URI parsing, decoding, rendering or recognition rejects here with the
            // exception's message.
            promise.reject("OCR_FAILED", error.message, error)
        }
    }

    override fun onActivityResult(
        activity: Activity,
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        // The request code selects which stored promise to take; also returns the old value while
        // clearing the field. Unknown codes return early, and an empty field, meaning nothing is
        // pending, ends the handler through the elvis return.
        val promise = when (requestCode) {
            REQUEST_GALLERY -> {
                galleryPromise.also { galleryPromise = null }
            }
            REQUEST_DOCUMENT -> {
                documentPromise.also { documentPromise = null }
            }
            else -> return
        } ?: return

        // A cancel, or a result without a URI, resolves with null instead of rejecting.
        if (resultCode != Activity.RESULT_OK || data?.data == null) {
            promise.resolve(null)
            return
        }

        // The elvis branch only satisfies the compiler's nullability check; a null URI was already
        // handled just above.
        val pickedUri = data.data ?: run {
            promise.resolve(null)
            return
        }

        if (requestCode == REQUEST_DOCUMENT) {
            // Keeping long-term read access is optional; ignore providers that refuse it
            try {
                reactContext.contentResolver.takePersistableUriPermission(
                    pickedUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                )
            } catch (_: Exception) {
            }
        }

        try {
            // The source tag tells JavaScript which picker produced the file. Any exception while
            // copying rejects with PICK_FAILED.
            handlePickedUri(pickedUri, if (requestCode == REQUEST_GALLERY) "galeri" else "dosya", promise)
        } catch (error: Exception) {
            promise.reject("PICK_FAILED", error.message, error)
        }
    }

    override fun onNewIntent(intent: Intent?) = Unit

    private fun handlePickedUri(uri: Uri, source: String, promise: Promise) {
        // The provider's reported type wins, and the extension guess runs only when it reports
        // none. A URI ending in .jpeg becomes image/jpeg; an unknown ending becomes
        // application/octet-stream, which the next check rejects.
        val mimeType = reactContext.contentResolver.getType(uri) ?: guessMimeType(uri)
        if (!(mimeType.startsWith("image/") || mimeType == "application/pdf")) {
            promise.reject("UNSUPPORTED_FILE", "Desteklenmeyen dosya turu")
            return
        }

        // When no display name is found, a timestamped name is built, such as belge-<millis>.pdf.
        // Any image type other than PNG gets .jpg.
        val fileName = queryFileName(uri)
            ?: ("belge-" + System.currentTimeMillis() + defaultExtensionForMime(mimeType))
        // The returned URI points at this cache copy, which belgeOcrCalistir can open as a plain
        // file, and the reported size is measured on the copy.
        val copiedFile = copyIntoCache(uri, fileName)

        promise.resolve(Arguments.createMap().apply {
            putString("uri", Uri.fromFile(copiedFile).toString())
            putString("dosyaAdi", copiedFile.name)
            putString("mimeType", mimeType)
            putDouble("boyut", copiedFile.length().toDouble())
            putString("kaynak", source)
        })
    }

    private fun queryFileName(uri: Uri): String? {
        // A non-content URI, such as a file URI, takes its name from the last path segment. A
        // content URI is queried for OpenableColumns.DISPLAY_NAME, and a missing row or column
        // gives null so the caller builds a fallback name.
        if (uri.scheme != "content") return uri.lastPathSegment?.substringAfterLast('/')

        var cursor: Cursor? = null
        return try {
            cursor = reactContext.contentResolver.query(uri, null, null, null, null)
            if (cursor != null && cursor.moveToFirst()) {
                val index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (index >= 0) cursor.getString(index) else null
            } else {
                null
            }
        } finally {
            cursor?.close()
        }
    }

    private fun guessMimeType(uri: Uri): String {
        val raw = uri.toString().lowercase()
        return when {
            raw.endsWith(".pdf") -> "application/pdf"
            raw.endsWith(".png") -> "image/png"
            raw.endsWith(".jpg") || raw.endsWith(".jpeg") -> "image/jpeg"
            else -> "application/octet-stream"
        }
    }

    private fun defaultExtensionForMime(mimeType: String): String = when (mimeType) {
        "application/pdf" -> ".pdf"
        "image/png" -> ".png"
        else -> ".jpg"
    }

    private fun copyIntoCache(uri: Uri, fileName: String): File {
        // Every character other than letters, digits, dot, underscore and hyphen becomes an
        // underscore, so "scan 1 (ç).pdf" becomes "scan_1____.pdf". Slashes are replaced too,
        // which keeps the file directly inside cacheDir. An existing cache file with the same name
        // is overwritten.
        val sanitizedName = fileName.replace(Regex("[^a-zA-Z0-9._-]"), "_")
        val outputFile = File(reactContext.cacheDir, sanitizedName)
        // openInputStream may return null; copy turns that into an IllegalArgumentException, and
        // use closes whichever streams were opened.
        reactContext.contentResolver.openInputStream(uri).use { input ->
            FileOutputStream(outputFile).use { output ->
                copy(input, output)
            }
        }
        return outputFile
    }

    /**
     * Copies in DEFAULT_BUFFER_SIZE chunks until read returns -1. Only the bytes actually read are
     * written from each chunk, because the last chunk is usually partial.
     */
    private fun copy(input: InputStream?, output: FileOutputStream) {
        requireNotNull(input) { "Dosya okunamadi" }
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        while (true) {
            val read = input.read(buffer)
            if (read == -1) break
            output.write(buffer, 0, read)
        }
        output.flush()
    }

    private fun normalizeUri(uriString: String): Uri {
        return if (uriString.startsWith("file://") || uriString.startsWith("content://")) {
            Uri.parse(uriString)
        } else {
            Uri.fromFile(File(uriString))
        }
    }

    private fun ocrImage(uri: Uri): Pair<String, Int> {
        val image = InputImage.fromFilePath(reactContext, uri)
        val recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
        // Tasks.await blocks the calling thread until recognition finishes. The recognizer is
        // closed in finally whether it succeeds or throws.
        val result = try {
            Tasks.await(recognizer.process(image))
        } finally {
            recognizer.close()
        }
        return result.text.orEmpty() to 1
    }

    private fun ocrPdf(uri: Uri): Pair<String, Int> {
        val fileDescriptor = openFileDescriptor(uri)
        val renderer = PdfRenderer(fileDescriptor)
        val recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
        val output = StringBuilder()
        // Everything opened here is closed in the finally blocks, also when one page fails.
        try {
            val pageCount = renderer.pageCount
            // Only the first 8 pages are recognized; the full page count is still reported
            val maxPages = minOf(pageCount, 8)

            for (index in 0 until maxPages) {
                val page = renderer.openPage(index)
                // Each page is rendered at twice its own size, but at least 1200 by 1600 pixels. A
                // 595 by 842 page gives 1190, raised to 1200, by 1684.
                val bitmap = Bitmap.createBitmap(
                    (page.width * 2).coerceAtLeast(1200),
                    (page.height * 2).coerceAtLeast(1600),
                    Bitmap.Config.ARGB_8888
                )
                try {
                    // render draws the page content over whatever the bitmap already holds, so the
                    // white fill gives the text an opaque background instead of a transparent one.
                    bitmap.eraseColor(Color.WHITE)
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                    val image = InputImage.fromBitmap(bitmap, 0)
                    val result = Tasks.await(recognizer.process(image))
                    // Pages with blank results are skipped, and each kept page's text is followed
                    // by a blank line; the final trim removes the trailing separator.
                    if (!result.text.isNullOrBlank()) {
                        output.append(result.text.trim()).append("\n\n")
                    }
                } finally {
                    page.close()
                    bitmap.recycle()
                }
            }

            return output.toString().trim() to pageCount
        } finally {
            recognizer.close()
            renderer.close()
            fileDescriptor.close()
        }
    }

    /**
     * A content URI opens through the resolver, where a null descriptor becomes an
     * IllegalArgumentException. Any other URI is opened read-only as a local file from its path.
     */
    private fun openFileDescriptor(uri: Uri): ParcelFileDescriptor {
        return if (uri.scheme == "content") {
            requireNotNull(reactContext.contentResolver.openFileDescriptor(uri, "r"))
        } else {
            ParcelFileDescriptor.open(File(requireNotNull(uri.path)), ParcelFileDescriptor.MODE_READ_ONLY)
        }
    }

    companion object {
        private const val REQUEST_GALLERY = 48101
        private const val REQUEST_DOCUMENT = 48102
    }
}
