/*
 * Inflates the binding with the function given to the constructor, sets it as content and then
 * calls setupViews, so subclasses can use binding there. The two open hooks do nothing unless
 * overridden.
 */
package com.dranonor.surahisra.utils.base

import android.os.Bundle
import android.view.LayoutInflater
import androidx.appcompat.app.AppCompatActivity
import androidx.viewbinding.ViewBinding

abstract class BaseActivity<B : ViewBinding>(private val inflate: (LayoutInflater) -> B) : AppCompatActivity() {
    lateinit var binding: B

    open fun getNavControllerViewId(): Int? = null

    open fun backPressedCallback() {}

    abstract fun setupViews()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = inflate(layoutInflater)
        setContentView(binding.root)
        setupViews()
    }
}
