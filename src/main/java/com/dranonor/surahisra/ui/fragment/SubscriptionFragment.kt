/*
 * Rebuilds a list of buttons each time the billing repository posts its product map, one button
 * per product, and each button starts the purchase of its product id. Nothing is observed if the
 * repository has not been created yet.
 */
package com.dranonor.surahisra.ui.fragment

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.dranonor.surahisra.CustomApp
import com.dranonor.surahisra.databinding.FragmentSubscriptionBinding
import com.dranonor.surahisra.utils.BaseFragment

/** Lists the products that billing has details of, each bought by a tap. */
class SubscriptionFragment : BaseFragment<FragmentSubscriptionBinding>() {

    override fun getFragmentBinding(inflater: LayoutInflater, container: ViewGroup) =
        FragmentSubscriptionBinding.inflate(inflater, container, false)

    override fun setupTheme() {
        val repository = CustomApp.billingRepository ?: return
        // The observer is bound to the view's lifecycle, so it stops before BaseFragment clears
        // binding.
        repository.productsWithProductDetails.observe(viewLifecycleOwner) { products ->
            val list = binding?.products ?: return@observe
            // Child 0 is kept and every later child is removed, so a repeated post does not
            // duplicate buttons.
            list.removeViews(1, list.childCount - 1)
            binding?.tvEmpty?.visibility = if (products.isEmpty()) View.VISIBLE else View.GONE
            for (details in products.values) {
                // One-time products show their price. Subscriptions use the first phase of their
                // first offer, and with neither the label shows null.
                val price = details.oneTimePurchaseOfferDetails?.formattedPrice
                    ?: details.subscriptionOfferDetails?.firstOrNull()?.pricingPhases?.pricingPhaseList?.firstOrNull()?.formattedPrice
                list.addView(Button(requireContext()).apply {
                    text = "${details.name}: $price"
                    setOnClickListener { repository.subscribeOrBuyProduct(requireActivity(), details.productId) }
                })
            }
        }
    }

    override fun setupClickListeners() {}
}
