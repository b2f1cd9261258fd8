/*
 * Exposes to JavaScript a camera measurement that turns on the back-camera torch, samples small
 * YUV frames and emits averaged colour values as events. startMeasurement checks permission,
 * starts a background handler thread and opens a back camera with flash. The open callback builds
 * the capture session, and only the session's configured callback starts the repeating torch
 * request and resolves the promise. Each frame arrives on that same handler thread, is throttled
 * and reduced to average RGB plus red ratio, spread and a confidence score, then sent as a
 * LivelongPulseSample event; lifecycle changes go out as LivelongPulseStatus events. Failure paths
 * and stopMeasurement funnel through stopMeasurementInternal, which tears down session, device,
 * reader and thread and clears cameraId.
 */
package com.welletia

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.media.Image
import android.media.ImageReader
import android.os.Handler
import android.os.HandlerThread
import androidx.core.content.ContextCompat
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.nio.ByteBuffer
import kotlin.math.max
import kotlin.math.min

class LivelongPulseMeasureModule(
  private val reactContext: ReactApplicationContext
) : ReactContextBaseJavaModule(reactContext) {

  /**
   * Created in startCameraThread and dropped in stopCameraThread; the handler is passed to the
   * camera callbacks, the image listener and the repeating request, so all of them run on this one
   * thread.
   */
  private var cameraThread: HandlerThread? = null
  private var cameraHandler: Handler? = null
  private var cameraDevice: CameraDevice? = null
  private var captureSession: CameraCaptureSession? = null
  private var imageReader: ImageReader? = null
  /**
   * Set true only once the repeating request is running and cleared first in
   * stopMeasurementInternal; isMeasuring reports it.
   */
  private var measuring = false
  /**
   * Set as soon as a camera is chosen, before it finishes opening, so it also marks a start still
   * in progress; the start promise resolves with this value.
   */
  private var cameraId: String? = null
  /**
   * Wall-clock time of the last processed frame, used by the throttle in processImage; reset to 0
   * on each session start so the first frame passes.
   */
  private var lastSampleAt = 0L

  override fun getName(): String = "LivelongPulseMeasure"

  @ReactMethod
  fun startMeasurement(promise: Promise) {
    // Prevents a second session while one is active or its camera is still opening (cameraId is
    // set until the start fails or the measurement stops).
    if (measuring || cameraId != null) {
      promise.resolve("already_running")
      return
    }

    if (
      ContextCompat.checkSelfPermission(reactContext, Manifest.permission.CAMERA) !=
      PackageManager.PERMISSION_GRANTED
    ) {
      promise.reject("camera_permission_missing", "Camera permission is required.")
      return
    }

    // Only errors thrown synchronously land in the catch; results of the asynchronous camera open
    // and session setup settle the promise from the callbacks instead.
    try {
      startCameraThread()
      openCamera(promise)
    } catch (error: Exception) {
      stopMeasurementInternal()
      promise.reject("pulse_measure_start_failed", error.message, error)
    }
  }

  @ReactMethod
  fun stopMeasurement(promise: Promise) {
    stopMeasurementInternal()
    promise.resolve(true)
  }

  @ReactMethod
  fun isMeasuring(promise: Promise) {
    promise.resolve(measuring)
  }

  @ReactMethod
  fun addListener(eventName: String) {
    // No-op; events are sent through RCTDeviceEventEmitter.
  }

  @ReactMethod
  fun removeListeners(count: Int) {
    // No-op; events are sent through RCTDeviceEventEmitter.
  }

  private fun startCameraThread() {
    if (cameraThread != null) {
      return
    }
    // The looper exists only after start(), so the Handler is built afterwards.
    cameraThread = HandlerThread("LivelongPulseMeasureCamera").also { it.start() }
    cameraHandler = Handler(cameraThread!!.looper)
  }

  private fun stopCameraThread() {
    // quitSafely lets messages that are already due run before the looper stops.
    cameraThread?.quitSafely()
    cameraThread = null
    cameraHandler = null
  }

  private fun openCamera(promise: Promise) {
    val manager = reactContext.getSystemService(Context.CAMERA_SERVICE) as? CameraManager
    if (manager == null) {
      promise.reject("camera_manager_missing", "CameraManager is not available.")
      return
    }

    // Takes the first camera, in CameraManager order, that faces back, reports a flash unit and
    // lists at least one capability; a missing capabilities entry counts as empty and excludes the
    // camera.
    val selectedCameraId = manager.cameraIdList.firstOrNull { candidateId ->
      val characteristics = manager.getCameraCharacteristics(candidateId)
      val lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING)
      val flashAvailable =
        characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true
      val capabilities = characteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES)
        ?: IntArray(0)

      lensFacing == CameraMetadata.LENS_FACING_BACK &&
        flashAvailable &&
        capabilities.isNotEmpty()
    }

    if (selectedCameraId.isNullOrBlank()) {
      promise.reject("pulse_measure_camera_missing", "No back camera with flash was found.")
      return
    }

    // Stored before openCamera so a repeated startMeasurement call is refused while the device is
    // still opening.
    cameraId = selectedCameraId
    manager.openCamera(
      selectedCameraId,
      object : CameraDevice.StateCallback() {
        override fun onOpened(device: CameraDevice) {
          cameraDevice = device
          createCaptureSession(device, promise)
        }

        // Before the session is configured these settle the start; after it they do nothing to
        // the already resolved promise.
        override fun onDisconnected(device: CameraDevice) {
          emitStatus("disconnected", "Camera disconnected.")
          device.close()
          stopMeasurementInternal()
          promise.reject("pulse_measure_camera_disconnected", "Camera disconnected.")
        }

        override fun onError(device: CameraDevice, error: Int) {
          emitStatus("error", "Camera open error: $error")
          device.close()
          stopMeasurementInternal()
          promise.reject("pulse_measure_camera_error", "Camera open error: $error")
        }
      },
      cameraHandler
    )
  }

  private fun createCaptureSession(device: CameraDevice, promise: Promise) {
    // Small 320x240 frames keep per-frame work low. With at most two images held,
    // acquireLatestImage drops older frames, and each image must be closed, which the finally does
    // even for frames the throttle skips; otherwise the reader stops delivering.
    val reader = ImageReader.newInstance(320, 240, ImageFormat.YUV_420_888, 2)
    imageReader = reader
    reader.setOnImageAvailableListener({ imageReader ->
      val image = imageReader.acquireLatestImage() ?: return@setOnImageAvailableListener
      try {
        processImage(image)
      } finally {
        image.close()
      }
    }, cameraHandler)

    device.createCaptureSession(
      listOf(reader.surface),
      object : CameraCaptureSession.StateCallback() {
        override fun onConfigured(session: CameraCaptureSession) {
          captureSession = session
          try {
            // Auto exposure stays on, FLASH_MODE_TORCH keeps the flash lit on every frame of the
            // repeating request, and autofocus is off.
            val request = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).apply {
              addTarget(reader.surface)
              set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO)
              set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON)
              set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH)
              set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF)
            }.build()
            session.setRepeatingRequest(request, null, cameraHandler)
            // Set only after setRepeatingRequest succeeds, so isMeasuring stays false if the
            // request throws.
            measuring = true
            lastSampleAt = 0L
            emitStatus("started", "Camera session started.")
            // Resolves with the chosen camera id; the fallback string applies only if cameraId was
            // cleared in the meantime.
            promise.resolve(cameraId ?: "started")
          } catch (error: Exception) {
            emitStatus("error", "Capture request failed: ${error.message}")
            stopMeasurementInternal()
            promise.reject("pulse_measure_capture_failed", error.message, error)
          }
        }

        override fun onConfigureFailed(session: CameraCaptureSession) {
          emitStatus("error", "Camera session configuration failed.")
          stopMeasurementInternal()
          promise.reject("pulse_measure_session_failed", "Camera session configuration failed.")
        }
      },
      cameraHandler
    )
  }

  private fun processImage(image: Image) {
    val now = System.currentTimeMillis()
    // Processes at most one frame per 220 ms of wall-clock time, about 4.5 per second: with
    // lastSampleAt at 1000, a frame at 1100 is skipped and one at 1230 is processed and becomes
    // the new mark.
    if (now - lastSampleAt < 220L) {
      return
    }
    lastSampleAt = now

    val width = image.width
    val height = image.height
    val planes = image.planes
    // Fewer than three planes cannot supply Y, U and V, so such frames are ignored rather than
    // read.
    if (planes.size < 3) {
      return
    }

    val yBuffer = planes[0].buffer
    val uBuffer = planes[1].buffer
    val vBuffer = planes[2].buffer
    val yRowStride = planes[0].rowStride
    val yPixelStride = planes[0].pixelStride
    val uRowStride = planes[1].rowStride
    val uPixelStride = planes[1].pixelStride
    val vRowStride = planes[2].rowStride
    val vPixelStride = planes[2].pixelStride

    // Samples a grid of about 32 by 32 points: for 320x240, xStep is 10 and yStep is 7, giving 32
    // columns and 35 rows (y from 0 to 238), so 1120 samples.
    val xStep = max(1, width / 32)
    val yStep = max(1, height / 32)

    var totalRed = 0.0
    var totalGreen = 0.0
    var totalBlue = 0.0
    var samples = 0
    var maxRed = 0
    var minRed = 255

    for (y in 0 until height step yStep) {
      for (x in 0 until width step xStep) {
        val yValue = getPlaneByte(yBuffer, x, y, yRowStride, yPixelStride)
        // Chroma is read at half the luma coordinates because U and V are subsampled by two in
        // both directions in 4:2:0.
        val uValue = getPlaneByte(uBuffer, x / 2, y / 2, uRowStride, uPixelStride)
        val vValue = getPlaneByte(vBuffer, x / 2, y / 2, vRowStride, vPixelStride)

        // Fixed-point YUV-to-RGB conversion: the coefficients are scaled by 256, the +128 rounds
        // before shr 8, and results are clamped to 0..255; luma below 16 is treated as 16.
        val c = (yValue - 16).coerceAtLeast(0)
        val d = uValue - 128
        val e = vValue - 128

        val r = ((298 * c + 409 * e + 128) shr 8).coerceIn(0, 255)
        val g = ((298 * c - 100 * d - 208 * e + 128) shr 8).coerceIn(0, 255)
        val b = ((298 * c + 516 * d + 128) shr 8).coerceIn(0, 255)

        totalRed += r.toDouble()
        totalGreen += g.toDouble()
        totalBlue += b.toDouble()
        samples += 1
        maxRed = max(maxRed, r)
        minRed = min(minRed, r)
      }
    }

    // Guards the divisions below; a zero width or height leaves the loops without samples.
    if (samples <= 0) {
      return
    }

    val avgRed = totalRed / samples
    val avgGreen = totalGreen / samples
    val avgBlue = totalBlue / samples
    // Red is compared with the mean of green and blue, and that mean is floored at 1.0 so a dark
    // frame cannot divide by zero: avgRed 200, avgGreen 40 and avgBlue 20 give 200 / 30 ≈ 6.67.
    val redRatio = avgRed / max(1.0, (avgGreen + avgBlue) / 2.0)
    val redSpread = (maxRed - minRed) / 255.0
    // Weights red excess over the green-blue mean at 0.7 and red spread at 0.3: with the averages
    // above and reds from 179 to 230, (200 - 30) / 255 ≈ 0.667 gives 0.467, spread 51 / 255 = 0.2
    // gives 0.06, so confidence ≈ 0.527.
    val confidence = ((((avgRed - max(1.0, (avgGreen + avgBlue) / 2.0)) / 255.0).coerceIn(0.0, 1.0) * 0.7) +
      (redSpread * 0.3)).coerceIn(0.0, 1.0)

    val payload = Arguments.createMap().apply {
      putDouble("time", now.toDouble())
      putDouble("avgRed", avgRed)
      putDouble("avgGreen", avgGreen)
      putDouble("avgBlue", avgBlue)
      putDouble("redRatio", redRatio)
      putDouble("brightness", (avgRed + avgGreen + avgBlue) / 3.0)
      putDouble("confidence", confidence)
      putDouble("redSpread", redSpread)
    }

    sendEvent("LivelongPulseSample", payload)
  }

  private fun getPlaneByte(
    buffer: ByteBuffer,
    x: Int,
    y: Int,
    rowStride: Int,
    pixelStride: Int
  ): Int {
    // Absolute index built from row and pixel strides; get(index) does not move the buffer
    // position, so repeated reads need no rewind. An index outside the limit reads as 0 instead of
    // throwing, and the mask turns the signed byte into 0..255.
    val bufferIndex = (y * rowStride) + (x * pixelStride)
    return if (bufferIndex in 0 until buffer.limit()) {
      buffer.get(bufferIndex).toInt() and 0xFF
    } else {
      0
    }
  }

  private fun emitStatus(status: String, message: String) {
    val payload = Arguments.createMap().apply {
      putString("status", status)
      putString("message", message)
    }
    sendEvent("LivelongPulseStatus", payload)
  }

  private fun sendEvent(name: String, payload: WritableMap) {
    reactContext
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit(name, payload)
  }

  /**
   * Each step tolerates a null field or a failing close, so this can run at any stage of a partial
   * start and more than once.
   */
  private fun stopMeasurementInternal() {
    measuring = false
    try {
      captureSession?.stopRepeating()
    } catch (_: Throwable) {
      // Ignore camera teardown errors.
    }
    try {
      captureSession?.close()
    } catch (_: Throwable) {
      // Ignore camera teardown errors.
    }
    try {
      cameraDevice?.close()
    } catch (_: Throwable) {
      // Ignore camera teardown errors.
    }
    try {
      imageReader?.close()
    } catch (_: Throwable) {
      // Ignore camera teardown errors.
    }
    captureSession = null
    cameraDevice = null
    imageReader = null
    // Clearing cameraId lets the next startMeasurement pass its already-running check.
    cameraId = null
    stopCameraThread()
  }
}
