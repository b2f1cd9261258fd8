/*
 * Shows a static, scrollable screen with a title and a paragraph explaining how health data is
 * used, built entirely in code without a layout file.
 */
package com.welletia

import android.app.Activity
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

class HealthConnectRationaleActivity : Activity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // Converts 24dp to pixels; at density 2.0 this gives 48 px, and the title's bottom padding is
    // half of that.
    val padding = (24 * resources.displayMetrics.density).toInt()
    val title = TextView(this).apply {
      text = "WelleTia Health Connect"
      textSize = 22f
      setPadding(0, 0, 0, padding / 2)
    }

    val body = TextView(this).apply {
      text =
        "WelleTia, adim ve nabiz gibi saglik verilerini sadece uygulama icinde gostermek ve aktivite takibi yapmak icin okur. Veriler cihazdaki saglik kaynagi uzerinden alin\u0131r."
      textSize = 16f
    }

    val container = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      setPadding(padding, padding, padding, padding)
      addView(title)
      addView(body)
    }

    // A ScrollView takes a single direct child, so the LinearLayout groups both texts and long
    // text can scroll on small screens.
    val scroll = ScrollView(this).apply {
      addView(container)
    }

    setContentView(scroll)
  }
}
