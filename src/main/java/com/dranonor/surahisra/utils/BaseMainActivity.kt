package com.dranonor.surahisra.utils

import android.os.Bundle
import android.view.LayoutInflater
import androidx.appcompat.app.AppCompatActivity
import androidx.viewbinding.ViewBinding
import com.dranonor.surahisra.R

/**
 * Inflates the binding, sets it as content, then sets up views, navigation and click listeners in
 * that order. Holds the saved ad-free flag that the screens read.
 */
abstract class BaseMainActivity<B : ViewBinding> : AppCompatActivity() {
    lateinit var binding: B

    abstract fun getActivityBinding(inflater: LayoutInflater): B
    abstract fun setupViews()
    abstract fun setupNavigation()
    abstract fun setupClickListeners()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = getActivityBinding(layoutInflater)
        setContentView(binding.root)
        setupViews()
        setupNavigation()
        setupClickListeners()
    }

    private val prefs get() = getSharedPreferences(getString(R.string.app_pref), MODE_PRIVATE)

    fun isAdFree(): Boolean = prefs.getBoolean(getString(R.string.pref_remove_ads_key), false)

    fun setAdFree(isAdFree: Boolean) = prefs.edit().putBoolean(getString(R.string.pref_remove_ads_key), isAdFree).apply()
}
