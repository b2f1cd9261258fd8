package com.welletia.stubs

import android.telephony.SmsManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSmsManager

/**
 * Stand-in for the phone's SMS service in SmsManager.divideMessage, which asks that service for
 * its subscription; the JVM has none. It splits the text as a GSM 7-bit message is split: one
 * part up to 160 characters, otherwise parts of 153. Robolectric's own shadow still records what
 * is sent.
 */
@Implements(SmsManager::class)
class ShadowSmsDivider : ShadowSmsManager() {
  @Implementation
  protected fun divideMessage(text: String): ArrayList<String> =
    if (text.length <= 160) arrayListOf(text) else ArrayList(text.chunked(153))
}
