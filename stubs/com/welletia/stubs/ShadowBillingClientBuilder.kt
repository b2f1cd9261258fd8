package com.welletia.stubs

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetailsResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

/**
 * Stand-in for the Play Store's billing service, which the JVM does not have (the real client
 * reports BILLING_UNAVAILABLE). The builder gives a client that connects at once, answers product
 * queries from [catalogue] (product details JSON that a test's own call puts there), and answers
 * unpaid: a billing flow ends USER_CANCELED and no purchase is owned, unless a test's own call puts
 * one in [purchases]. Acknowledged tokens are kept in [acknowledged].
 */
@Implements(BillingClient.Builder::class, isInAndroidSdk = false)
class ShadowBillingClientBuilder {
  companion object {
    val catalogue = mutableListOf<String>()
    val purchases = mutableListOf<Purchase>()
    val acknowledged = mutableListOf<String>()
  }

  @RealObject
  private lateinit var realBuilder: BillingClient.Builder
  private var listener: PurchasesUpdatedListener? = null

  @Implementation
  fun setListener(listener: PurchasesUpdatedListener): BillingClient.Builder {
    this.listener = listener
    return realBuilder
  }

  @Implementation
  fun build(): BillingClient = PlayStoreStandIn(requireNotNull(listener))
}

class PlayStoreStandIn(private val listener: PurchasesUpdatedListener) : BillingClient() {
  private val mainHandler = Handler(Looper.getMainLooper())
  private var connected = false

  private fun result(code: Int) = BillingResult.newBuilder().setResponseCode(code).build()

  override fun isReady() = connected

  override fun startConnection(listener: BillingClientStateListener) {
    connected = true
    listener.onBillingSetupFinished(result(BillingResponseCode.OK))
  }

  override fun endConnection() {
    connected = false
  }

  /** Filters the catalogue by the requested ids; zza() are the library's getters of the product list and a product's id. */
  override fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) {
    val ids = params.zza().map { (it as QueryProductDetailsParams.Product).zza() }
    val constructor = ProductDetails::class.java.getDeclaredConstructor(String::class.java).apply { isAccessible = true }
    val details = ShadowBillingClientBuilder.catalogue.map { constructor.newInstance(it) }.filter { it.productId in ids }
    listener.onProductDetailsResponse(result(BillingResponseCode.OK), details.toMutableList())
  }

  override fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
    val owned = ShadowBillingClientBuilder.purchases.toMutableList()
    mainHandler.post {
      if (owned.isEmpty()) {
        listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null)
      } else {
        listener.onPurchasesUpdated(result(BillingResponseCode.OK), owned)
      }
    }
    return result(BillingResponseCode.OK)
  }

  override fun queryPurchasesAsync(params: QueryPurchasesParams, listener: PurchasesResponseListener) =
    listener.onQueryPurchasesResponse(result(BillingResponseCode.OK), ShadowBillingClientBuilder.purchases.toMutableList())

  override fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {
    ShadowBillingClientBuilder.acknowledged += params.purchaseToken
    listener.onAcknowledgePurchaseResponse(result(BillingResponseCode.OK))
  }

  override fun getConnectionState() = if (connected) ConnectionState.CONNECTED else ConnectionState.DISCONNECTED
  override fun isFeatureSupported(feature: String) = throw UnsupportedOperationException()
  override fun showAlternativeBillingOnlyInformationDialog(a: Activity, l: com.android.billingclient.api.AlternativeBillingOnlyInformationDialogListener) = throw UnsupportedOperationException()
  override fun showExternalOfferInformationDialog(a: Activity, l: com.android.billingclient.api.ExternalOfferInformationDialogListener) = throw UnsupportedOperationException()
  override fun showInAppMessages(a: Activity, p: com.android.billingclient.api.InAppMessageParams, l: com.android.billingclient.api.InAppMessageResponseListener) = throw UnsupportedOperationException()
  override fun consumeAsync(p: com.android.billingclient.api.ConsumeParams, l: com.android.billingclient.api.ConsumeResponseListener) = throw UnsupportedOperationException()
  override fun createAlternativeBillingOnlyReportingDetailsAsync(l: com.android.billingclient.api.AlternativeBillingOnlyReportingDetailsListener) = throw UnsupportedOperationException()
  override fun createExternalOfferReportingDetailsAsync(l: com.android.billingclient.api.ExternalOfferReportingDetailsListener) = throw UnsupportedOperationException()
  override fun getBillingConfigAsync(p: com.android.billingclient.api.GetBillingConfigParams, l: com.android.billingclient.api.BillingConfigResponseListener) = throw UnsupportedOperationException()
  override fun isAlternativeBillingOnlyAvailableAsync(l: com.android.billingclient.api.AlternativeBillingOnlyAvailabilityListener) = throw UnsupportedOperationException()
  override fun isExternalOfferAvailableAsync(l: com.android.billingclient.api.ExternalOfferAvailabilityListener) = throw UnsupportedOperationException()
  override fun queryPurchaseHistoryAsync(p: com.android.billingclient.api.QueryPurchaseHistoryParams, l: com.android.billingclient.api.PurchaseHistoryResponseListener) = throw UnsupportedOperationException()
  override fun queryPurchaseHistoryAsync(t: String, l: com.android.billingclient.api.PurchaseHistoryResponseListener) = throw UnsupportedOperationException()
  override fun queryPurchasesAsync(t: String, l: PurchasesResponseListener) = throw UnsupportedOperationException()
  override fun querySkuDetailsAsync(p: com.android.billingclient.api.SkuDetailsParams, l: com.android.billingclient.api.SkuDetailsResponseListener) = throw UnsupportedOperationException()
}
