// Stand-in for the BlurView library (not served by any registry here; RenderScript does not run on
// the JVM): a plain view with the members the launcher calls. No blur is drawn.
package eightbitlab.com.blurview

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.FrameLayout

class BlurView(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    var blurRoot: ViewGroup? = null
        private set

    fun setupWith(rootView: ViewGroup, algorithm: RenderScriptBlur): BlurView {
        blurRoot = rootView
        return this
    }

    fun setFrameClearDrawable(drawable: Drawable?): BlurView = this

    fun setBlurRadius(radius: Float): BlurView = this
}

/**
 * This class is empty here, while the library's RenderScriptBlur creates a RenderScript context
 * from the given one.
 */
class RenderScriptBlur(context: Context)
