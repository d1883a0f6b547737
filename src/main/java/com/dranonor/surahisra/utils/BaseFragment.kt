/*
 * Keeps the subclass's binding from onCreateView until onDestroyView. It calls setupTheme and then
 * setupClickListeners once the view exists, so both can reach the views. The ad-free flag is read
 * and written through the host activity, which must be a BaseMainActivity.
 */
package com.dranonor.surahisra.utils

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import androidx.viewbinding.ViewBinding

/**
 * Holds the view's binding while the view exists and sets up the screen once it does. The ad-free
 * flag is the hosting activity's.
 */
abstract class BaseFragment<B : ViewBinding> : Fragment() {
    var binding: B? = null

    val navController: NavController get() = NavHostFragment.findNavController(this)

    abstract fun getFragmentBinding(inflater: LayoutInflater, container: ViewGroup): B
    abstract fun setupTheme()
    abstract fun setupClickListeners()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // A container is required; a fragment created without a container view throws here.
        binding = getFragmentBinding(inflater, container!!)
        return binding!!.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupTheme()
        setupClickListeners()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // After this, binding is null until the next view is created, which is why subclasses
        // reach it with ?.
        binding = null
    }

    /**
     * Throws ClassCastException when the host is not a BaseMainActivity; setAdFree has the same
     * rule.
     */
    fun isAdFree() = (requireActivity() as BaseMainActivity<*>).isAdFree()

    fun setAdFree(isAdFree: Boolean) = (requireActivity() as BaseMainActivity<*>).setAdFree(isAdFree)
}
