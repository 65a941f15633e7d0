/*
 * Runs view-property animations on one view, either a one-shot scale or a horizontal translation
 * held in a TransX. The secondary constructors install a closure in animation and run it at once
 * when startAnimation is true; start() sets the flag and replays it.
 */
package me.altedor.kt.tools

import android.view.View

/**
 * Describes an animation for view.
 * @param view is an view to animate.
 * @param time is an animation duration
 * @param type is an animation texture.
 * @param startAnimation flag to start animation onCreate.
 *
 */
class Animate(private val view: View,
              private val time: Long = 200,
              private var startAnimation: Boolean = true) {

    /**
     * Does nothing until a secondary constructor replaces it, so start() on an instance built by
     * the primary constructor animates nothing.
     */
    private var animation: () -> Unit = { ->}
    /**
     * Only the translation constructor stores a TransX here; otherwise obj is a bare Any and to()
     * with any other type throws ClassCastException.
     */
    private var obj: Any = Any()

    constructor(type: AnimateType, view: View, time: Long = 200, startAnimation: Boolean = true):
            this(view, time, startAnimation) {
        animation = {
            if (this.startAnimation) {
                // Each call builds a new ScaleIn or ScaleOut, and its init block starts the
                // animation.
                if (type == AnimateType.SCALE_IN) ScaleIn() else ScaleOut()
            }
        }
        animation()
    }

    constructor(view: View, time: Long = 200, startAnimation: Boolean = true, translationX: Float = 0f,
                reflect: Boolean = false): this(view, time, startAnimation) {
        val transX = TransX(translationX, reflect)
        obj = transX
        animation = { transX.animate() }
        if (startAnimation) {
            animation()
        }
    }

    fun start(): Animate {
        startAnimation = true
        animation()
        return this
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> to(): T {
        return obj as T
    }

    inner class TransX(val x: Float, val reflect: Boolean) {

        private var state: Boolean = true

        /**
         * True after an odd number of reflected animate() calls, when the last target was x.
         */
        fun state() = !state

        fun animate() {
            view.animate()
                    .translationX(if (reflect) {
                        if (state) {
                            state = false
                            x
                        } else {
                            state = true
                            x * -1
                        }
                    } else x)
                    .setDuration(time)
                    .start()
        }

        fun start(): TransX = this@Animate.start().to()
    }


    private inner class ScaleIn() {
        init {
            view.scaleX = 1f
            view.scaleY = 1f

            view.animate()
                    .scaleY(0f)
                    .scaleX(0f)
                    .setDuration(time)
                    .start()
        }
    }

    private inner class ScaleOut() {
        init {
            view.scaleX = 0f
            view.scaleY = 0f

            view.animate()
                    .scaleY(1f)
                    .scaleX(1f)
                    .setDuration(time)
                    .start()
        }
    }

}
