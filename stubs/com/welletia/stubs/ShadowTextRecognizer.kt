package com.welletia.stubs

import android.content.ContentResolver
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore
import com.google.mlkit.common.MlKitException
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.internal.TextRecognizerTaskWithResource
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.awt.image.BufferedImage
import java.io.File
import java.nio.file.Files
import javax.imageio.ImageIO

/**
 * Stand-in for ML Kit's text recognizer engine, which is native and cannot load on the JVM. ML Kit's
 * own Java code still runs around it (the detector's checks, its task queue, load before the first
 * image, release on close). Each image's pixels are handed on to Tesseract (Debian's tesseract-ocr,
 * English and Turkish, both Latin script like the default recognizer), and what it reads becomes
 * the Text of the task. Release deletes the engine's working folder. Tied to the obfuscated
 * names of play-services-mlkit-text-recognition-common 19.1.0.
 */
@Implements(TextRecognizerTaskWithResource::class, isInAndroidSdk = false)
class ShadowTextRecognizer {
  private var workDir: File? = null

  @Implementation
  @Synchronized
  fun load() {
    if (workDir == null) workDir = Files.createTempDirectory("text-recognizer").toFile()
  }

  /** The task's run is a synthetic bridge, which Robolectric leaves alone; it hands on to zze. */
  @Implementation
  fun zze(input: InputImage): Text {
    val bitmap = input.bitmapInternal
      ?: throw MlKitException("Only bitmap images are read here", MlKitException.INVALID_ARGUMENT)
    val file = File.createTempFile("image", ".png", workDir)
    ImageIO.write(bitmap.toBufferedImage(BufferedImage.TYPE_INT_RGB), "png", file)
    val tesseract = ProcessBuilder("tesseract", file.path, "stdout", "-l", "eng+tur")
      .redirectError(ProcessBuilder.Redirect.DISCARD)
      .start()
    val text = tesseract.inputStream.bufferedReader().readText()
    file.delete()
    if (tesseract.waitFor() != 0) throw MlKitException("Tesseract failed", MlKitException.INTERNAL)
    return Text(text.trim(), emptyList<Text.TextBlock>())
  }

  @Implementation
  @Synchronized
  fun release() {
    workDir?.deleteRecursively()
    workDir = null
  }
}

/** The bitmap's pixels as a Java image of the given type, for the tools that the stand-ins hand on to. */
internal fun Bitmap.toBufferedImage(type: Int): BufferedImage {
  val pixels = IntArray(width * height)
  getPixels(pixels, 0, width, 0, 0, width, height)
  return BufferedImage(width, height, type).apply { setRGB(0, 0, width, height, pixels, 0, width) }
}

/**
 * MediaStore's getBitmap as the phone runs it, decoding the picture that the resolver opens;
 * Robolectric's own answers a blank bitmap whatever the file holds.
 */
@Implements(MediaStore.Images.Media::class)
class ShadowMediaBitmap {
  companion object {
    @JvmStatic
    @Implementation
    fun getBitmap(resolver: ContentResolver, uri: Uri): Bitmap? =
      resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
  }
}
