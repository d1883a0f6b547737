/*
 * Declares the billing contract: a live map of product details keyed by id, a stream of current
 * purchases, and a call that starts a purchase flow from an activity.
 */
package com.dranonor.surahisra.billing.domain.repository

import android.app.Activity
import androidx.lifecycle.MutableLiveData
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import kotlinx.coroutines.flow.StateFlow

interface BillingRepository {

    val productsWithProductDetails: MutableLiveData<MutableMap<String, ProductDetails>>
    val purchases: StateFlow<List<Purchase>>

    fun subscribeOrBuyProduct(activity: Activity,productId:String)

}
