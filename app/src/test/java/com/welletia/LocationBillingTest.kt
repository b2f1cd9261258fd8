/*
 * Tests two independent React modules: location reads against the shadow location service, and
 * subscription listing, purchase and restore against a shadowed billing client. The billing
 * shadow's catalogue, queued purchases and acknowledged tokens are shared statics, so setUp
 * empties all three before each test. The billing test runs in order: listing, then a purchase
 * with no activity, a cancelled flow, a paid flow, and finally a restore, each step relying on the
 * state left by the one before it.
 */
package com.welletia

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import com.android.billingclient.api.Purchase
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.welletia.stubs.ShadowBillingClientBuilder
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LocationBillingTest {
  private val harness = ReactHarness()

  @Before
  fun setUp() {
    ShadowBillingClientBuilder.catalogue.clear()
    ShadowBillingClientBuilder.purchases.clear()
    ShadowBillingClientBuilder.acknowledged.clear()
  }

  @Test
  fun locationOfTheDevicesFix() {
    val module = LivelongLocationModule(harness.context)
    // Without a location permission the fix request is rejected; coarse location alone is enough
    // afterwards.
    assertEquals("LOCATION_PERMISSION_DENIED", call { module.getCurrentLocation(it) }.errorCode)
    harness.grant(Manifest.permission.ACCESS_COARSE_LOCATION)
    // With the permission granted but no fix simulated yet, the last known location resolves to
    // null.
    assertNull(call { module.getLastKnownLocation(it) }.value)

    shadowOf(harness.app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(
      Location(LocationManager.NETWORK_PROVIDER).apply { latitude = 39.93; longitude = 32.86; accuracy = 12f },
    )
    val fix = (call { module.getCurrentLocation(it) }.value as JavaOnlyMap).toHashMap()
    // Accuracy, a Float on the fix, comes back widened to the Double 12.0.
    assertEquals(mapOf("latitude" to 39.93, "longitude" to 32.86, "accuracy" to 12.0), fix)
  }

  /**
   * Builds product JSON in the billing library's serialized shape, with one monthly offer and one
   * pricing phase; 99_990_000 micros gives the formatted price "TRY 99" by integer division.
   */
  private fun product(id: String, price: Long) = JSONObject()
    .put("productId", id).put("type", "subs").put("title", "$id (WelleTia)").put("name", id).put("description", "Abonelik")
    .put(
      "subscriptionOfferDetails",
      JSONArray().put(
        JSONObject().put("basePlanId", "monthly").put("offerIdToken", "$id-offer").put("offerTags", JSONArray())
          .put(
            "pricingPhases",
            JSONArray().put(
              JSONObject().put("formattedPrice", "TRY ${price / 1_000_000}").put("billingPeriod", "P1M")
                .put("priceAmountMicros", price).put("priceCurrencyCode", "TRY").put("recurrenceMode", 1),
            ),
          ),
      ),
    ).toString()

  /** The catalogue's products; an unpaid flow is cancelled; a test's purchase resolves and is acknowledged. */
  @Test
  fun subscriptionsListBuyAndRestore() {
    val module = LivelongBillingModule(harness.context)
    ShadowBillingClientBuilder.catalogue += listOf(product("kill_gold_monthly", 99_990_000), product("kill_silver_monthly", 49_990_000))

    // The ids are trimmed and the blank one is dropped, so only the gold product is queried, and
    // silver in the catalogue is not returned.
    val products = call { module.getSubscriptions(JavaOnlyArray.of(" kill_gold_monthly ", ""), it) }.value as JavaOnlyArray
    assertEquals(1, products.size())
    val offer = products.getMap(0).getArray("offers")!!.getMap(0)
    assertEquals("kill_gold_monthly", products.getMap(0).getString("productId"))
    assertEquals("kill_gold_monthly-offer", offer.getString("offerToken"))
    val phase = offer.getArray("pricingPhases")!!.getMap(0)
    assertEquals(99_990_000.0, phase.getDouble("priceAmountMicros"), 0.0)
    assertEquals("P1M", phase.getString("billingPeriod"))
    // A list that holds only blank ids is rejected with billing_invalid_products.
    assertEquals("billing_invalid_products", call { module.getSubscriptions(JavaOnlyArray.of(" "), it) }.errorCode)

    // No resumed activity means the purchase flow cannot launch.
    assertEquals("billing_no_activity", call { module.purchaseSubscription("kill_gold_monthly", null, null, it) }.errorCode)
    harness.resumeActivity()
    // With an activity but no queued purchase, the flow ends with billing_cancelled.
    assertEquals("billing_cancelled", call { module.purchaseSubscription("kill_gold_monthly", null, "hesap-1", it) }.errorCode)

    val purchase = JSONObject().put("orderId", "GPA.1").put("packageName", "com.welletia").put("productId", "kill_gold_monthly")
      .put("purchaseTime", 1_700_000_000_000L).put("purchaseState", 0).put("purchaseToken", "token-1").put("acknowledged", false)
    // A queued unacknowledged purchase (acknowledged false) makes the next flow succeed.
    ShadowBillingClientBuilder.purchases += Purchase(purchase.toString(), "signature")
    val bought = (call { module.purchaseSubscription("kill_gold_monthly", "kill_gold_monthly-offer", null, it) }.value as JavaOnlyMap)
    assertEquals("token-1", bought.getString("purchaseToken"))
    assertEquals("kill_gold_monthly", bought.getString("productId"))
    // The module acknowledges the purchase by its token before resolving.
    assertEquals(listOf("token-1"), ShadowBillingClientBuilder.acknowledged)

    // Restore returns the owned purchases, identified here by order id.
    val restored = call { module.restorePurchases(it) }.value as JavaOnlyArray
    assertEquals(listOf("GPA.1"), (0 until restored.size()).map { restored.getMap(it).getString("orderId") })
  }
}
