package com.welletia

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.Promise
import org.junit.runners.model.FrameworkMethod
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.internal.AndroidSandbox
import org.robolectric.internal.bytecode.Sandbox
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.util.concurrent.CountDownLatch

/**
 * Plays the JavaScript caller's part: a bridge context over the application whose event emitter
 * records what the modules emit, and promises that record how they settle.
 */
class ReactHarness {
  val app = RuntimeEnvironment.getApplication()
  val events = mutableListOf<Pair<String, Any?>>()

  val context: BridgeReactContext = object : BridgeReactContext(app) {
    @Suppress("UNCHECKED_CAST")
    override fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T =
      Proxy.newProxyInstance(jsInterface.classLoader, arrayOf(jsInterface)) { _, method, args ->
        if (method.name == "emit") events += (args[0] as String) to args[1]
        null
      } as T
  }

  /** Makes an activity the current one, as React Native does when its host resumes. */
  fun resumeActivity(): Activity =
    Robolectric.buildActivity(Activity::class.java).setup().get().also { context.onHostResume(it) }

  fun grant(vararg permissions: String) = shadowOf(app).grantPermissions(*permissions)

  fun deny(vararg permissions: String) = shadowOf(app).denyPermissions(*permissions)
}

class RecordingPromise {
  private val latch = CountDownLatch(1)
  @Volatile var value: Any? = null
  @Volatile var errorCode: String? = null

  val promise = Proxy.newProxyInstance(Promise::class.java.classLoader, arrayOf(Promise::class.java)) { _, method, args ->
    if (latch.count > 0L) {
      if (method.name == "resolve") value = args[0] else errorCode = args[0] as? String ?: "error"
      latch.countDown()
    }
    null
  } as Promise

  val settled: Boolean get() = latch.count == 0L

  /** Runs the main looper until the promise settles, for modules that answer from callbacks or coroutines. */
  fun await(tries: Int = 500): RecordingPromise {
    repeat(tries) {
      shadowOf(Looper.getMainLooper()).idle()
      if (settled) return this
      Thread.sleep(10)
    }
    throw AssertionError("promise never settled")
  }
}

/** Calls a module method with a fresh recording promise and waits for it. */
fun call(block: (Promise) -> Unit): RecordingPromise = RecordingPromise().also { block(it.promise) }.await()

/** A device's content provider (call log, contacts): answers every query with the rows a test puts in [rows]. */
class TestRowsProvider : ContentProvider() {
  companion object {
    val rows = mutableListOf<Map<String, Any?>>()
  }

  override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor =
    MatrixCursor(projection).apply { rows.forEach { row -> addRow(projection!!.map { row[it] }) } }

  override fun onCreate() = true
  override fun getType(uri: Uri): String? = null
  override fun insert(uri: Uri, values: ContentValues?): Uri? = null
  override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
  override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}

/**
 * Starts the application as Android does, with the manifest's content providers (ML Kit's
 * initialiser among them) installed; Robolectric leaves them out unless its environment is told.
 * Each test is a new process: ML Kit's process-wide context from an earlier test is cleared first.
 */
class AppTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
  private var environment: Any? = null

  override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
    val mlKitContext = sandbox.robolectricClassLoader.loadClass("com.google.mlkit.common.sdkinternal.MlKitContext")
    mlKitContext.declaredFields.single { it.type == mlKitContext }.apply { isAccessible = true }.set(null, null)
    environment = (sandbox as AndroidSandbox).testEnvironment
    installContentProviders(true)
    super.beforeTest(sandbox, method, bootstrappedMethod)
  }

  override fun finallyAfterTest(method: FrameworkMethod) {
    installContentProviders(false)
    super.finallyAfterTest(method)
  }

  private fun installContentProviders(install: Boolean) {
    environment!!.javaClass.getMethod("setInstallContentProviders", Boolean::class.java).invoke(environment, install)
  }
}
