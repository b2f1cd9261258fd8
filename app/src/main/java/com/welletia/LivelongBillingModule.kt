/*
 * Exposes Google Play subscription billing to React Native JavaScript: listing subscription
 * products, buying one, and listing the user's current subscription purchases. Every bridged
 * method runs its work through ensureReady. That method reuses a ready BillingClient or builds and
 * connects a new one, then either runs the work or rejects the caller's promise. Pending
 * product-query and purchase promises are kept in fields and settled later from billing callbacks.
 * The purchase promise is settled in onPurchasesUpdated, which acknowledges the purchase before
 * resolving. Billing objects become bridge maps through productDetailToMap and purchaseToMap.
 */
package com.welletia

import android.app.Activity
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Registers itself as the client's PurchasesUpdatedListener, so the result of a launched billing
 * flow arrives in onPurchasesUpdated rather than in purchaseSubscription.
 */
class LivelongBillingModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext),
    PurchasesUpdatedListener {

    /**
     * Null until the first bridged call; ensureReady replaces it with a new client whenever the
     * stored one is not ready.
     */
    private var billingClient: BillingClient? = null
    /**
     * True from startConnection until a setup callback runs; calls arriving in that window are
     * rejected, not queued.
     */
    private val connecting = AtomicBoolean(false)
    /**
     * Set just before launchBillingFlow and cleared on every path that settles it, so non-null
     * means a launched flow is waiting for onPurchasesUpdated.
     */
    private var purchasePromise: Promise? = null
    /**
     * Trimmed id of the product being bought; reported as productId in preference to the ids
     * carried by the Purchase.
     */
    private var pendingProductId: String? = null
    /**
     * Holds the getSubscriptions promise between the query and its callback; while set, further
     * product queries get billing_busy.
     */
    private var productQueryPromise: Promise? = null

    override fun getName(): String = "LivelongBilling"

    @ReactMethod
    fun getSubscriptions(productIds: ReadableArray, promise: Promise) {
        ensureReady(onReady = { client ->
            if (productQueryPromise != null) {
                promise.reject("billing_busy", "Product query already active.")
                return@ensureReady
            }

            val ids = ArrayList<String>()
            for (index in 0 until productIds.size()) {
                // Null and blank entries are dropped and the rest trimmed, so [" a ", "", null]
                // becomes ["a"].
                val value = productIds.getString(index)?.trim().orEmpty()
                if (value.isNotEmpty()) {
                    ids.add(value)
                }
            }

            if (ids.isEmpty()) {
                promise.reject("billing_invalid_products", "No product ids provided.")
                return@ensureReady
            }

            productQueryPromise = promise
            val products = ids.map { productId ->
                QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(productId)
                    .setProductType(BillingClient.ProductType.SUBS)
                    .build()
            }

            val params = QueryProductDetailsParams.newBuilder()
                .setProductList(products)
                .build()

            client.queryProductDetailsAsync(params) { billingResult, productDetailsList: MutableList<ProductDetails> ->
                val activePromise = productQueryPromise
                // Cleared before settling so the next getSubscriptions call is accepted once this
                // callback has run.
                productQueryPromise = null

                if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                    activePromise?.reject(
                        "billing_query_failed",
                        billingResult.debugMessage.ifBlank { "Product query failed." }
                    )
                    return@queryProductDetailsAsync
                }

                // One map per returned detail, in the order Play returns them; the array can be
                // shorter than the requested id list.
                val resultArray: WritableArray = Arguments.createArray()
                productDetailsList.forEach { detail: ProductDetails ->
                    resultArray.pushMap(productDetailToMap(detail))
                }
                activePromise?.resolve(resultArray)
            }
        }, onFailure = { promise })
    }

    /**
     * On success the promise is not settled here: it is stored and settled by onPurchasesUpdated.
     * The activity is checked first because launchBillingFlow needs one.
     */
    @ReactMethod
    fun purchaseSubscription(productId: String, offerToken: String?, obfuscatedAccountId: String?, promise: Promise) {
        val activity = currentActivity
        if (activity == null) {
            promise.reject("billing_no_activity", "Current activity is not available.")
            return
        }

        ensureReady(onReady = { client ->
            if (purchasePromise != null) {
                promise.reject("billing_busy", "Another purchase is already active.")
                return@ensureReady
            }

            val cleanProductId = productId.trim()
            if (cleanProductId.isEmpty()) {
                promise.reject("billing_invalid_product", "Product id is required.")
                return@ensureReady
            }

            val queryParams = QueryProductDetailsParams.newBuilder()
                .setProductList(
                    listOf(
                        QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(cleanProductId)
                            .setProductType(BillingClient.ProductType.SUBS)
                            .build()
                    )
                )
                .build()

            client.queryProductDetailsAsync(queryParams) { result, details: MutableList<ProductDetails> ->
                if (result.responseCode != BillingClient.BillingResponseCode.OK || details.isEmpty()) {
                    // A failed query and an empty result are both reported as
                    // billing_product_not_found.
                    promise.reject(
                        "billing_product_not_found",
                        result.debugMessage.ifBlank { "Subscription product not found." }
                    )
                    return@queryProductDetailsAsync
                }

                // Only one id was queried, so the first detail is that product.
                val productDetails = details.first()
                val resolvedOfferToken = resolveOfferToken(productDetails, offerToken)
                if (resolvedOfferToken == null) {
                    promise.reject("billing_offer_missing", "Subscription offer token not found.")
                    return@queryProductDetailsAsync
                }

                // Stored only after the offer is resolved, so the earlier rejections leave no
                // pending purchase state behind.
                purchasePromise = promise
                pendingProductId = cleanProductId

                val params = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(
                        listOf(
                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(productDetails)
                                .setOfferToken(resolvedOfferToken)
                                .build()
                        )
                    )
                    .apply {
                        // Null or blank values leave the account id unset instead of sending an
                        // empty string.
                        val accountId = obfuscatedAccountId?.trim().orEmpty()
                        if (accountId.isNotEmpty()) {
                            setObfuscatedAccountId(accountId)
                        }
                    }
                    .build()

                // OK only means the flow started; the outcome still comes through
                // onPurchasesUpdated.
                val launchResult = client.launchBillingFlow(activity, params)
                if (launchResult.responseCode != BillingClient.BillingResponseCode.OK) {
                    // Clears the stored state so later purchases are not refused as busy.
                    val toReject = purchasePromise
                    purchasePromise = null
                    pendingProductId = null
                    toReject?.reject(
                        "billing_launch_failed",
                        launchResult.debugMessage.ifBlank { "Billing flow could not be launched." }
                    )
                }
            }
        }, onFailure = { promise })
    }

    /**
     * Resolves with every subscription purchase Play returns, each mapped with its own first
     * product id; nothing is acknowledged here.
     */
    @ReactMethod
    fun restorePurchases(promise: Promise) {
        ensureReady(onReady = { client ->
            val params = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.SUBS)
                .build()

            client.queryPurchasesAsync(params) { result, purchases: MutableList<Purchase> ->
                if (result.responseCode != BillingClient.BillingResponseCode.OK) {
                    promise.reject(
                        "billing_restore_failed",
                        result.debugMessage.ifBlank { "Unable to restore purchases." }
                    )
                    return@queryPurchasesAsync
                }

                val payload = Arguments.createArray()
                purchases.forEach { purchase ->
                    payload.pushMap(purchaseToMap(purchase, null))
                }

                promise.resolve(payload)
            }
        }, onFailure = { promise })
    }

    /**
     * onFailure supplies the caller's promise, so setup failures reject the same promise the
     * bridged method received.
     */
    private fun ensureReady(onReady: (BillingClient) -> Unit, onFailure: () -> Promise) {
        val existingClient = billingClient
        if (existingClient != null && existingClient.isReady) {
            onReady(existingClient)
            return
        }

        // getAndSet claims the connecting slot atomically; a second call during setup is rejected
        // with billing_connecting and its work is never run.
        if (connecting.getAndSet(true)) {
            onFailure().reject("billing_connecting", "Billing service is connecting.")
            return
        }

        // Builds a fresh client whenever the old one is missing or not ready; setListener(this)
        // routes purchase results to onPurchasesUpdated.
        val client = BillingClient.newBuilder(reactContext)
            .setListener(this)
            .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
            .build()

        // Stored before connecting, so acknowledgeIfNeeded and later calls use the newest client.
        billingClient = client
        client.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                // Reset on both outcomes so the next call can try to connect again.
                connecting.set(false)
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    onReady(client)
                } else {
                    onFailure().reject(
                        "billing_setup_failed",
                        billingResult.debugMessage.ifBlank { "Billing setup failed." }
                    )
                }
            }

            // Only clears the flag; billingClient stays set with isReady false, so the next call
            // builds a new client.
            override fun onBillingServiceDisconnected() {
                connecting.set(false)
            }
        })
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        // Updates with no stored promise return here, before acknowledgeIfNeeded, so they are
        // neither reported nor acknowledged.
        val activePromise = purchasePromise ?: return

        if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            purchasePromise = null
            pendingProductId = null
            activePromise.reject("billing_cancelled", "User cancelled billing flow.")
            return
        }

        // An OK result with a null or empty list is treated as a failure as well.
        if (billingResult.responseCode != BillingClient.BillingResponseCode.OK || purchases.isNullOrEmpty()) {
            purchasePromise = null
            pendingProductId = null
            activePromise.reject(
                "billing_purchase_failed",
                billingResult.debugMessage.ifBlank { "Purchase failed." }
            )
            return
        }

        // Only the first purchase in the update is acknowledged and reported.
        val purchase = purchases.first()
        // Falls back to the purchase's own first product id when no pending id was recorded.
        val expectedProductId = pendingProductId ?: purchase.products.firstOrNull()
        pendingProductId = null

        // Acknowledgement is started without waiting for it. The resolved map is built from this
        // same Purchase, so isAcknowledged shows its state when the update arrived.
        acknowledgeIfNeeded(purchase)

        purchasePromise = null
        activePromise.resolve(purchaseToMap(purchase, expectedProductId))
    }

    /**
     * Skips purchases that are not PURCHASED (for example pending ones) and those already
     * acknowledged; the acknowledgement callback is empty, so its result is not examined.
     */
    private fun acknowledgeIfNeeded(purchase: Purchase) {
        if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) return
        if (purchase.isAcknowledged) return

        val client = billingClient ?: return
        val params = AcknowledgePurchaseParams.newBuilder()
            .setPurchaseToken(purchase.purchaseToken)
            .build()

        client.acknowledgePurchase(params) { }
    }

    /**
     * Returns the preferred token only if it matches an offer exactly after trimming, else the
     * first offer. With offers [t1, t2], " t2 " gives t2, "x" gives t1, and no offers gives null.
     */
    private fun resolveOfferToken(detail: ProductDetails, preferredToken: String?): String? {
        val offers = detail.subscriptionOfferDetails ?: emptyList()
        if (offers.isEmpty()) return null

        val cleanPreferred = preferredToken?.trim().orEmpty()
        if (cleanPreferred.isNotEmpty()) {
            val matched = offers.firstOrNull { it.offerToken == cleanPreferred }
            if (matched != null) return matched.offerToken
        }

        return offers.firstOrNull()?.offerToken
    }

    /**
     * Products without subscription offers get an empty offers array rather than a missing key.
     */
    private fun productDetailToMap(detail: ProductDetails): WritableMap {
        val output = Arguments.createMap().apply {
            putString("productId", detail.productId)
            putString("name", detail.name)
            putString("title", detail.title)
            putString("description", detail.description)
        }

        val offers = Arguments.createArray()
        detail.subscriptionOfferDetails?.forEach { offer ->
            val offerMap = Arguments.createMap().apply {
                putString("basePlanId", offer.basePlanId)
                putString("offerId", offer.offerId)
                putString("offerToken", offer.offerToken)
            }

            val phases = Arguments.createArray()
            offer.pricingPhases.pricingPhaseList.forEach { phase ->
                val phaseMap = Arguments.createMap().apply {
                    putString("formattedPrice", phase.formattedPrice)
                    putString("billingPeriod", phase.billingPeriod)
                    // Bridge maps have no long type, so micros go over as a double: 4990000 micros
                    // (4.99 units) becomes 4990000.0, exact for integers up to 2^53.
                    putDouble("priceAmountMicros", phase.priceAmountMicros.toDouble())
                    putString("priceCurrencyCode", phase.priceCurrencyCode)
                    // Passed as the billing library's raw integer constant; JavaScript must
                    // interpret it.
                    putInt("recurrenceMode", phase.recurrenceMode)
                }
                phases.pushMap(phaseMap)
            }

            offerMap.putArray("pricingPhases", phases)
            offers.pushMap(offerMap)
        }

        output.putArray("offers", offers)
        return output
    }

    private fun purchaseToMap(purchase: Purchase, overrideProductId: String?): WritableMap {
        return Arguments.createMap().apply {
            // The override wins; otherwise the purchase's first product id, or an empty string
            // when its product list is empty.
            putString("productId", overrideProductId ?: purchase.products.firstOrNull().orEmpty())
            putString("purchaseToken", purchase.purchaseToken)
            putString("orderId", purchase.orderId)
            // Raw billing PurchaseState integer, the same value acknowledgeIfNeeded compares
            // against PURCHASED.
            putInt("purchaseState", purchase.purchaseState)
            putBoolean("isAcknowledged", purchase.isAcknowledged)
            putString("packageName", reactContext.packageName)
            // Purchase time in epoch milliseconds, sent as a double for the same lack of a long
            // type.
            putDouble("purchaseTime", purchase.purchaseTime.toDouble())
        }
    }
}
