package com.dranonor.surahisra.ui.fragment

import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.dranonor.surahisra.databinding.FragmentInfoBinding
import com.dranonor.surahisra.utils.BaseFragment

/**
 * A text screen (argument "text") or, with the argument "pkg", the in-app screen of another app:
 * it says which app it is and opens the app's store page.
 */
class InfoFragment : BaseFragment<FragmentInfoBinding>() {
    private val packageName get() = requireArguments().getInt("pkg").let { if (it == 0) null else getString(it) }

    override fun getFragmentBinding(inflater: LayoutInflater, container: ViewGroup) =
        FragmentInfoBinding.inflate(inflater, container, false)

    override fun setupTheme() {
        val app = packageName
        binding?.tv?.text = if (app == null) getString(requireArguments().getInt("text"))
        else "${navController.currentDestination?.label} is the app $app. It is not installed: get it from the store."
        binding?.btnStore?.visibility = if (app == null) View.GONE else View.VISIBLE
    }

    override fun setupClickListeners() {
        binding?.btnStore?.setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName")))
        }
    }
}
