/*
 * Building a subclass inflates its binding via the binding class's static inflate and lays it over
 * the running GTASA at full size; receivePacket and sendPacket carry the traffic.
 */
package com.solrinia.game.ui

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.viewbinding.ViewBinding
import com.solrinia.game.GTASA
import kotlin.reflect.KClass

/**
 * An in-game screen that the game creates inside the running GTASA and drives with packets; it
 * answers with packets of its own.
 */
abstract class NativeGui<T : ViewBinding>(bindingClass: KClass<T>) {
    /**
     * Throws unless a GTASA already exists, so screens are built only after the game activity.
     */
    val activity: GTASA = GTASA.instance!!

    @Suppress("UNCHECKED_CAST")
    val binding: T = bindingClass.java.getMethod("inflate", LayoutInflater::class.java)
        .invoke(null, activity.layoutInflater) as T

    init {
        activity.addContentView(
            binding.root,
            ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        )
    }

    abstract fun receivePacket(actionId: Int, json: String)

    fun sendPacket(actionId: Int, json: String = "") {
        // The class's simple name names the screen, so renaming a subclass changes what the game
        // receives.
        activity.receiveGuiPacket(javaClass.simpleName, actionId, json)
    }
}
