/*
 * Everything starts from the constructor, which only opens the connection; a successful setup then
 * queries product details and current purchases. Purchase queries and store purchase callbacks
 * both end in update, which acknowledges new purchases and publishes only the purchased ones to
 * the purchases flow. Product details from both product types are collected in one shared map,
 * posted as LiveData. subscribeOrBuyProduct reads that map, so a purchase can only be launched
 * after the details query has answered.
 */
package com.dranonor.surahisra.billing.data.repository

import android.app.Activity
import android.content.Context
import androidx.lifecycle.MutableLiveData
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode.OK
import com.android.billingclient.api.BillingClient.ProductType
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.dranonor.surahisra.R
import com.dranonor.surahisra.billing.domain.repository.BillingRepository
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Connects to the store, loads the details of the products in R.array.product_ids (subscriptions
 * and one-time products) and keeps the purchases that the store reports, acknowledging new ones.
 */
class BillingRepositoryImpl(context: Context) : BillingRepository, PurchasesUpdatedListener, BillingClientStateListener {
    /**
     * Keyed by product id. Each details callback adds to this same map instance and posts it
     * again.
     */
    override val productsWithProductDetails = MutableLiveData<MutableMap<String, ProductDetails>>(mutableMapOf())
    override val purchases = MutableStateFlow<List<Purchase>>(emptyList())

    private val productIds = context.resources.getStringArray(R.array.product_ids)
    /**
     * The repository is its own purchase listener, so purchases made through launchBillingFlow
     * come back through onPurchasesUpdated.
     */
    private val client = BillingClient.newBuilder(context).setListener(this)
        .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()).build()

    init {
        // Nothing is queried here; queries wait for onBillingSetupFinished, which returns early
        // unless the result is OK.
        client.startConnection(this)
    }

    override fun onBillingSetupFinished(result: BillingResult) {
        if (result.responseCode != OK) return
        // The id array carries no type, so every id is queried once as a subscription and once as
        // a one-time product.
        for (type in listOf(ProductType.SUBS, ProductType.INAPP)) {
            val products = productIds.map {
                QueryProductDetailsParams.Product.newBuilder().setProductId(it).setProductType(type).build()
            }
            // associateByTo adds into the existing map and returns it, so the second answer keeps
            // the first one's entries. An id returned by both queries keeps the later details.
            client.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(products).build()) { _, details ->
                productsWithProductDetails.postValue(details.associateByTo(productsWithProductDetails.value!!) { it.productId })
            }
        }
        // The one-time query is nested in the subscription callback so both lists are at hand
        // together. update runs only if both succeed, with subscriptions first in the combined
        // list.
        client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(ProductType.SUBS).build()) { subsResult, subs ->
            client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(ProductType.INAPP).build()) { inAppResult, inApp ->
                if (subsResult.responseCode == OK && inAppResult.responseCode == OK) update(subs + inApp)
            }
        }
    }

    override fun onBillingServiceDisconnected() {}

    override fun onPurchasesUpdated(result: BillingResult, list: MutableList<Purchase>?) {
        // A null list becomes empty, which clears purchases. Any non-OK result leaves the flow as
        // it was.
        if (result.responseCode == OK) update(list.orEmpty())
    }

    private fun update(list: List<Purchase>) {
        // Entries in any other state, such as pending, are left out until the store reports them
        // purchased.
        val purchased = list.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }
        purchased.filterNot { it.isAcknowledged }.forEach {
            client.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(it.purchaseToken).build()) {}
        }
        // The flow is replaced, not merged: the latest list is the whole set. Acknowledgements are
        // sent without waiting, so published entries may still report isAcknowledged false.
        purchases.value = purchased
    }

    override fun subscribeOrBuyProduct(activity: Activity, productId: String) {
        // An unknown id, or a call before details have loaded, does nothing.
        val details = productsWithProductDetails.value?.get(productId) ?: return
        val params = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details)
        // A subscription is bought through its first offer's token. One-time products have no
        // subscription offers, so no token is set.
        details.subscriptionOfferDetails?.firstOrNull()?.let { params.setOfferToken(it.offerToken) }
        client.launchBillingFlow(activity, BillingFlowParams.newBuilder().setProductDetailsParamsList(listOf(params.build())).build())
    }
}
