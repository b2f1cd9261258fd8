/*
 * Drives the device-facing native modules through Robolectric: document picking and OCR, contacts,
 * game sounds, pulse measurement and the torch. Each test builds its module on the harness context
 * and settles its promise through RecordingPromise or the call helper, reading value or errorCode.
 * It then checks side effects through shadows of the activity, content resolver, camera manager
 * and tone generator. Camera tests register fake cameras with addCamera and grant permissions only
 * after checking the refusal. The pulse tests use reflection on the module's private fields to
 * push frames or to hold its camera thread.
 */
package com.welletia

import android.Manifest
import android.app.Activity
import android.content.ContentProviderResult
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.ImageReader
import android.media.ToneGenerator
import android.net.Uri
import android.os.Handler
import android.os.HandlerThread
import android.provider.ContactsContract
import com.facebook.react.bridge.JavaOnlyMap
import com.welletia.stubs.ShadowCameraFrame
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import org.apache.pdfbox.rendering.PDFRenderer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowToneGenerator
import org.robolectric.util.ReflectionHelpers
import java.io.File
import javax.imageio.ImageIO

@RunWith(AppTestRunner::class)
class DeviceModulesTest {
  private val harness = ReactHarness()
  /**
   * The app's CameraManager, whose shadow receives the fake cameras.
   */
  private val cameras = harness.app.getSystemService(Context.CAMERA_SERVICE) as CameraManager

  /**
   * Registers a fake camera with the given lens facing and flash flag and a single capability
   * entry.
   */
  private fun addCamera(id: String, facing: Int, flash: Boolean) {
    val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
    shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, facing)
    shadowOf(characteristics).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash)
    shadowOf(characteristics).set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, intArrayOf(0))
    shadowOf(cameras).addCamera(id, characteristics)
  }

  /** Picks copy into the cache under a safe name; busy, unsupported and cancelled picks. */
  @Test
  fun pickedDocumentsAreCopiedIntoTheCache() {
    val module = LivelongDocumentModule(harness.context)
    val activity = harness.resumeActivity()
    val picked = File(harness.app.filesDir, "rapor 1.pdf").apply { writeText("%PDF-1.4 rapor") }

    val document = RecordingPromise()
    module.dosyaSec(document.promise)
    // The pick stays pending until onActivityResult is fed the request code taken from the
    // activity shadow.
    val request = shadowOf(activity).nextStartedActivityForResult
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
    // A second pick while one is open is refused at once.
    assertEquals("PICKER_BUSY", call { module.galeridenGorselSec(it) }.errorCode)
    harness.context.onActivityResult(activity, request.requestCode, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
    val result = (document.await().value as JavaOnlyMap).toHashMap()
    // The space in the source name becomes an underscore in the cached copy's name.
    assertEquals("rapor_1.pdf", result["dosyaAdi"])
    assertEquals("application/pdf", result["mimeType"])
    // boyut is the byte count as a double: "%PDF-1.4 rapor" is 14 bytes.
    assertEquals(14.0, result["boyut"])
    assertEquals("dosya", result["kaynak"])
    // The returned uri points at a copy holding the same content.
    assertEquals("%PDF-1.4 rapor", File(Uri.parse(result["uri"] as String).path!!).readText())

    val gallery = RecordingPromise()
    module.galeridenGorselSec(gallery.promise)
    val galleryRequest = shadowOf(activity).nextStartedActivityForResult
    assertEquals("image/*", galleryRequest.intent.type)
    val text = File(harness.app.filesDir, "notlar.txt").apply { writeText("x") }
    harness.context.onActivityResult(activity, galleryRequest.requestCode, Activity.RESULT_OK, Intent().setData(Uri.fromFile(text)))
    // The gallery pick accepts only images, so a picked text file is rejected.
    assertEquals("UNSUPPORTED_FILE", gallery.await().errorCode)

    val cancelled = RecordingPromise()
    module.galeridenGorselSec(cancelled.promise)
    harness.context.onActivityResult(activity, shadowOf(activity).nextStartedActivityForResult.requestCode, Activity.RESULT_CANCELED, null)
    // A cancelled pick resolves with null rather than rejecting.
    assertTrue(cancelled.await().settled)
    assertNull(cancelled.value)
  }

  /** Text read from an image, and from a PDF's pages with the blank one skipped; a missing file fails. */
  @Test
  fun documentTextIsRecognized() {
    val module = LivelongDocumentModule(harness.context)
    // React Native calls module methods off the main thread, and Tasks.await refuses the main one.
    fun recognize(path: String, mimeType: String) = RecordingPromise()
      .also { Thread { module.belgeOcrCalistir(path, mimeType, it.promise) }.start() }.await(3000)
    // Splits the recognized text on runs of whitespace so spacing differences do not matter.
    fun words(result: RecordingPromise) = ((result.value as JavaOnlyMap).getString("text") ?: "").split(Regex("\\s+"))
    val pdf = File(harness.app.cacheDir, "rapor.pdf")
    val image = File(harness.app.cacheDir, "olcum.png")
    // Builds three pages: text, blank, text.
    PDDocument().use { document ->
      for (line in listOf("Blood pressure", null, "Paracetamol tablet")) {
        val page = PDPage().also { document.addPage(it) }
        if (line != null) PDPageContentStream(document, page).use {
          it.beginText()
          it.setFont(PDType1Font(Standard14Fonts.FontName.HELVETICA), 28f)
          it.newLineAtOffset(72f, 600f)
          it.showText(line)
          it.endText()
        }
      }
      document.save(pdf)
      // Renders only the third page, at scale 2, into the PNG that the image case reads.
      ImageIO.write(PDFRenderer(document).renderImage(2, 2f), "png", image)
    }

    val fromImage = recognize(image.path, "image/png")
    assertEquals(listOf("Paracetamol", "tablet"), words(fromImage))
    // An image counts as one page.
    assertEquals(1, (fromImage.value as JavaOnlyMap).getInt("pageCount"))
    val fromPdf = recognize(Uri.fromFile(pdf).toString(), "application/pdf")
    assertEquals(listOf("Blood", "pressure", "Paracetamol", "tablet"), words(fromPdf))
    // The blank page adds no words but still counts toward pageCount.
    assertEquals(3, (fromPdf.value as JavaOnlyMap).getInt("pageCount"))
    // A path to a file that does not exist fails with OCR_FAILED.
    assertEquals("OCR_FAILED", recognize(File(harness.app.cacheDir, "yok.png").path, "image/png").errorCode)
  }

  /** The saved contact's batch, its refusals, and the picked contact. */
  @Test
  fun contactsAreSavedAndPicked() {
    val module = LivelongContactsModule(harness.context)
    // The first save runs before WRITE_CONTACTS is granted.
    assertEquals("WRITE_CONTACTS_DENIED", call { module.savePhoneContact("Ali", "555", null, it) }.errorCode)
    harness.grant(Manifest.permission.WRITE_CONTACTS)
    // A phone that is blank after trimming is rejected.
    assertEquals("INVALID_PHONE", call { module.savePhoneContact("Ali", "  ", null, it) }.errorCode)
    // Name and phone are saved trimmed.
    assertEquals(true, call { module.savePhoneContact(" Ali Veli ", " 5551112233 ", "ali@example.com", it) }.value)

    // The shadow content resolver records the batch; its first operation inserts the raw contact.
    val batch = shadowOf(harness.app.contentResolver).getContentProviderOperations(ContactsContract.AUTHORITY)
    assertEquals(ContactsContract.RawContacts.CONTENT_URI, batch[0].uri)
    val rawContact = arrayOf(ContentProviderResult(Uri.withAppendedPath(ContactsContract.RawContacts.CONTENT_URI, "7")))
    // Resolving the back-references against a fake raw contact id 7 shows each of the other three
    // rows points at the inserted raw contact.
    val rows = batch.drop(1).map { it.resolveValueBackReferences(rawContact, 1)!! }
    assertEquals(listOf(7L, 7L, 7L), rows.map { it.getAsLong(ContactsContract.Data.RAW_CONTACT_ID) })
    // DATA1 holds the name, the phone and the email, in that order.
    assertEquals(listOf("Ali Veli", "5551112233", "ali@example.com"), rows.map { it.getAsString(ContactsContract.Data.DATA1) })

    val activity = harness.resumeActivity()
    TestRowsProvider.rows.clear()
    // The row the pick's query returns for the picked data uri.
    TestRowsProvider.rows += mapOf(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME to "Ayse", ContactsContract.CommonDataKinds.Phone.NUMBER to "5559998877")
    Robolectric.setupContentProvider(TestRowsProvider::class.java, ContactsContract.AUTHORITY)
    val pick = RecordingPromise()
    module.pickPhoneContact(pick.promise)
    val request = shadowOf(activity).nextStartedActivityForResult
    // The contact picker is started through a chooser.
    assertEquals(Intent.ACTION_CHOOSER, request.intent.action)
    harness.context.onActivityResult(
      activity, request.requestCode, Activity.RESULT_OK,
      Intent().setData(Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, "5")),
    )
    assertEquals(mapOf("name" to "Ayse", "phone" to "5559998877"), (pick.await().value as JavaOnlyMap).toHashMap())

    val cancelled = RecordingPromise()
    module.pickPhoneContact(cancelled.promise)
    harness.context.onActivityResult(activity, shadowOf(activity).nextStartedActivityForResult.requestCode, Activity.RESULT_CANCELED, null)
    assertNull(cancelled.await().value)
  }

  @Test
  fun gameSoundsPlayTheirTones() {
    val module = LivelongGameSoundModule(harness.context)
    call { module.play("success", it) }
    call { module.play("bilinmeyen", it) }
    // The two plays together give these three tones, compared as tone type with duration in
    // milliseconds.
    assertEquals(
      listOf(ToneGenerator.TONE_PROP_ACK to 120, ToneGenerator.TONE_PROP_BEEP2 to 160, ToneGenerator.TONE_PROP_BEEP to 50),
      ShadowToneGenerator.getPlayedTones().map { it.type() to it.duration().toMillis().toInt() },
    )
  }

  /** The back camera with flash measures, reports its status and samples a red frame, one per 220 ms. */
  @Test
  fun pulseMeasurementStartsAndStops() {
    val module = LivelongPulseMeasureModule(harness.context)
    // Refused before CAMERA is granted.
    assertEquals("camera_permission_missing", call { module.startMeasurement(it) }.errorCode)
    addCamera("0", CameraCharacteristics.LENS_FACING_FRONT, true)
    addCamera("1", CameraCharacteristics.LENS_FACING_BACK, true)
    harness.grant(Manifest.permission.CAMERA)

    // Start resolves with the id of the back camera with flash; front camera 0 is passed over.
    assertEquals("1", call { module.startMeasurement(it) }.value)
    assertEquals(true, call { module.isMeasuring(it) }.value)
    val status = harness.events.single { it.first == "LivelongPulseStatus" }.second as JavaOnlyMap
    assertEquals("started", status.getString("status"))

    // A finger on the lens, lit by the torch: two frames in a row, the second within 220 ms.
    ShadowCameraFrame.scene = Color.rgb(200, 40, 30)
    val reader = ReflectionHelpers.getField<ImageReader>(module, "imageReader")
    val cameraLooper = ReflectionHelpers.getField<Handler>(module, "cameraHandler").looper
    repeat(2) {
      // Posting an empty canvas to the reader's surface produces a frame, and idling the camera
      // looper delivers it to the module.
      reader.surface.unlockCanvasAndPost(reader.surface.lockCanvas(null))
      shadowOf(cameraLooper).idle()
    }
    val sample = harness.events.single { it.first == "LivelongPulseSample" }.second as JavaOnlyMap
    // avgRed above 180 follows from the red channel of 200; redRatio above 1 means red dominates
    // the frame.
    assertTrue(sample.getDouble("avgRed") > 180)
    assertTrue(sample.getDouble("redRatio") > 1)
    assertTrue(sample.getDouble("confidence") > 0)
    call { module.stopMeasurement(it) }
    // Stopping clears the measuring flag.
    assertEquals(false, call { module.isMeasuring(it) }.value)
  }

  /** While the camera opens, a second start opens no other camera, and a disconnect rejects the start. */
  @Test
  fun pulseStartSettlesWhileTheCameraOpens() {
    val module = LivelongPulseMeasureModule(harness.context)
    addCamera("1", CameraCharacteristics.LENS_FACING_BACK, true)
    harness.grant(Manifest.permission.CAMERA)
    // The camera's callbacks wait on a held thread until the test lets them run.
    val cameraThread = HandlerThread("camera").apply { start() }
    shadowOf(cameraThread.looper).pause()
    // The module's thread and handler are replaced so its camera open runs on the held looper.
    ReflectionHelpers.setField(module, "cameraThread", cameraThread)
    ReflectionHelpers.setField(module, "cameraHandler", Handler(cameraThread.looper))

    val start = RecordingPromise()
    module.startMeasurement(start.promise)
    // A second start while the camera is still opening resolves at once without opening another
    // camera.
    assertEquals("already_running", call { module.startMeasurement(it) }.value)
    shadowOf(cameras).triggerDisconnect()
    shadowOf(cameraThread.looper).unPause()
    // The disconnect raised before the held callbacks run makes the first start reject.
    assertEquals("pulse_measure_camera_disconnected", start.await().errorCode)
  }

  /** A preferred camera only when it is a back camera with flash. */
  @Test
  fun torchUsesABackCameraWithFlash() {
    val module = LivelongTorchModule(harness.context)
    // Fails while no camera is registered.
    assertEquals("torch_camera_unavailable", call { module.setTorchEnabled(null, true, it) }.errorCode)
    addCamera("0", CameraCharacteristics.LENS_FACING_BACK, true)
    addCamera("1", CameraCharacteristics.LENS_FACING_FRONT, true)
    addCamera("2", CameraCharacteristics.LENS_FACING_BACK, true)
    addCamera("3", CameraCharacteristics.LENS_FACING_BACK, false)

    // A preferred back camera with flash is used as asked.
    assertEquals("2", call { module.setTorchEnabled("2", true, it) }.value)
    assertTrue(shadowOf(cameras).getTorchMode("2"))
    // A front camera or one without flash is not used; the module falls back to camera 0.
    assertEquals("0", call { module.setTorchEnabled("1", true, it) }.value)
    assertEquals("0", call { module.setTorchEnabled("3", true, it) }.value)
    assertEquals("2", call { module.setTorchEnabled("2", false, it) }.value)
    // Turning the torch off clears the torch mode of the camera used.
    assertEquals(false, shadowOf(cameras).getTorchMode("2"))
  }
}
