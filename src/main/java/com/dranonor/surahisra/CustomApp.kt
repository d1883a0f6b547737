/*
 * Creates the one billing repository when the process starts and keeps it in a companion field
 * that screens read; the field is null until onCreate runs.
 */
package com.dranonor.surahisra

import android.app.Application
import com.dranonor.surahisra.billing.data.repository.BillingRepositoryImpl
import com.dranonor.surahisra.billing.domain.repository.BillingRepository

class CustomApp : Application() {

    override fun onCreate() {
        super.onCreate()
        billingRepository = BillingRepositoryImpl(this)
    }

    companion object {
        var billingRepository: BillingRepository? = null
    }
}
