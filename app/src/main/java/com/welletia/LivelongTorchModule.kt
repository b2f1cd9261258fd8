/*
 * Switches the flash torch of a back camera on or off for JavaScript without opening the camera.
 * It lists back-facing cameras with a flash and uses the caller's preferred id when it is among
 * them, otherwise the first one. It then calls setTorchMode and resolves with the id used; any
 * exception from listing or switching rejects with torch_toggle_failed.
 */
package com.welletia

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class LivelongTorchModule(
  private val reactContext: ReactApplicationContext
) : ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String = "LivelongTorch"

  @ReactMethod
  fun setTorchEnabled(preferredCameraId: String?, enabled: Boolean, promise: Promise) {
    try {
      val manager = reactContext.getSystemService(Context.CAMERA_SERVICE) as? CameraManager
      if (manager == null) {
        promise.reject("torch_manager_unavailable", "CameraManager is not available.")
        return
      }

      val torchCameraIds = manager.cameraIdList.filter { candidateId ->
        val characteristics = manager.getCameraCharacteristics(candidateId)
        val hasFlash = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true
        val lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING)
        hasFlash && lensFacing == CameraCharacteristics.LENS_FACING_BACK
      }

      // A preferred id that is blank or not a back camera with flash falls back silently:
      // preferring "2" when only "0" qualifies switches camera "0".
      val targetCameraId = when {
        !preferredCameraId.isNullOrBlank() && torchCameraIds.contains(preferredCameraId) -> preferredCameraId
        torchCameraIds.isNotEmpty() -> torchCameraIds.first()
        else -> null
      }

      if (targetCameraId.isNullOrBlank()) {
        promise.reject("torch_camera_unavailable", "No back camera with flash was found.")
        return
      }

      manager.setTorchMode(targetCameraId, enabled)
      promise.resolve(targetCameraId)
    } catch (error: Exception) {
      promise.reject("torch_toggle_failed", error.message, error)
    }
  }
}
