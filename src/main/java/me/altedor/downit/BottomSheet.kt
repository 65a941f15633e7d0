/*
 * Shows a sheet layout over a container and slides it away. show first runs hide, so any open
 * sheet finishes its 100 ms slide-down and is removed before a new one is inflated, added, filled
 * by the caller's callback and slid up. A non-null view marks a sheet on screen, and a tap on the
 * outer view hides it.
 */
package me.altedor.downit

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

class BottomSheet(val context: Context, val container: ViewGroup) {
    var view: ViewGroup? = null

    val isShow: Boolean get() = view != null

    fun show(onshow: (ViewGroup) -> Unit) {
        hide {
            if (view == null) {
                view = LayoutInflater.from(context).inflate(R.layout.bottom_sheet_, container, false) as ViewGroup
                container.addView(view)
                view?.run {
                    setOnClickListener {
                        hide {}
                    }
                    onshow(findViewById(R.id.sheet))
                    animate().setDuration(100).translationY(0f).setListener(OnShowAnimation {}).start()
                }
            }
        }
    }

    fun hide(onhide: () -> Unit) {
        view?.let {
            try {
                it.animate().setDuration(100).translationY(1000f).setListener(OnShowAnimation {
                    try { container.removeView(view) } catch (e: Exception) {}
                    view = null
                    onhide()
                }).start()
            } catch (e: Exception) {}
        } ?: onhide()
    }

    inner class OnShowAnimation(val action: () -> Unit): AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator) {
            super.onAnimationEnd(animation)
            action()
        }
    }
}
