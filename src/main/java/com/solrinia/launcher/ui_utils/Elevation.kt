/*
 * Walks the tree depth first, keeping the largest child elevation; since max starts at 0, only
 * positive elevations can raise it, and root's own is never counted.
 */
package com.solrinia.launcher.ui_utils

import android.view.ViewGroup

object Elevation {
    /** The highest elevation among the views inside root, at any depth; 0 when it has none. */
    fun findMaxElevation(root: ViewGroup): Float {
        var max = 0f
        for (i in 0 until root.childCount) {
            val child = root.getChildAt(i)
            max = maxOf(max, child.elevation)
            if (child is ViewGroup) max = maxOf(max, findMaxElevation(child))
        }
        return max
    }
}
