/*
 * A toggle switch that inflates its layout into the given container, slides the inner button with
 * an Animate transition and picks one of two background drawables to match. Clicks on the widget
 * or the button both go through toggleState, which reports the new state to the current callback.
 */
package me.altedor.kt.tools

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import me.altedor.downit.R

class SwitchButton(val inflater: LayoutInflater, container: ViewGroup, initialState: Boolean = false, onChange: (Boolean, SwitchButton) -> Unit) {
    private var mOnChange: (Boolean, SwitchButton) -> Unit = onChange
    private val widget: View = inflater.inflate(R.layout.switch_widget, container, false)
    private val button: View = widget.findViewById(R.id.button)
    /**
     * There is no separate boolean field, so the switch state is always read back from this
     * animation.
     */
    private val anime: Animate.TransX = Animate(button, 150, false, Tools.dpToPx(15).toFloat(), true).to()

    init {
        container.addView(widget)
        setOnChangeState(onChange)
        // Starting the animation once at setup makes its state match a true initialState.
        if (initialState) {
            anime.start()
        }
        changeBack(initialState)
    }

    private fun changeBack(state: Boolean) {
        if (state) {
            widget.background = ContextCompat.getDrawable(inflater.context, R.drawable.circle_border_background2)
        } else {
            widget.background = ContextCompat.getDrawable(inflater.context, R.drawable.circle_border_background4)
        }
    }

    fun setOnChangeState(onChange: (Boolean, SwitchButton) -> Unit) {
        mOnChange = onChange
        widget.setOnClickListener { toggleState() }
        button.setOnClickListener { toggleState() }
    }

    fun toggleState() {
        anime.start()
        // The state is read after start, so both the background and the callback get the new
        // value.
        changeBack(anime.state())
        mOnChange(anime.state(), this)
    }

    fun toggleState(state: Boolean) {
        // Asking for the current state does nothing, so the callback never fires for a repeated
        // value.
        if (state != anime.state()) {
            anime.start()
            changeBack(state)
            mOnChange(state, this)
        }
    }

    fun toggleStateWithoutAction(state: Boolean) {
        if (state != anime.state()) {
            // The background is not redrawn here, but the animation and the callback still run.
            anime.start()
            mOnChange(state, this)
        }
    }

}
