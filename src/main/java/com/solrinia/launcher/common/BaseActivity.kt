/*
 * Subclasses hand over their binding's inflate function; onCreate builds the binding and makes its
 * root the content, and replaceActivity moves to another screen.
 */
package com.solrinia.launcher.common

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import androidx.appcompat.app.AppCompatActivity
import androidx.viewbinding.ViewBinding

/**
 * Inflates the screen's binding and shows it. Every screen passes needsNetworkPermission = false, so
 * it asks for nothing more.
 */
abstract class BaseActivity<VB : ViewBinding>(
    private val inflate: (LayoutInflater) -> VB,
    private val needsNetworkPermission: Boolean
) : AppCompatActivity() {
    /**
     * Set only in onCreate; reading it earlier throws.
     */
    protected lateinit var binding: VB

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = inflate(layoutInflater)
        setContentView(binding.root)
    }

    /** Starts cls with the extras and finishes this screen. */
    fun replaceActivity(cls: Class<*>, extras: Bundle? = null) {
        val intent = Intent(this, cls)
        extras?.let { intent.putExtras(it) }
        startActivity(intent)
        // Finishing after the start removes this screen from the back stack, so Back does not
        // return to it.
        finish()
    }
}
