/*
 * Keeps the value in currentValue and copies it, with maxValue, to the SeekBar each time the row's
 * view is bound, which is why setCurrentValue calls notifyChanged to get a rebind.
 */
package com.talveza.smartvolume.controls

import android.content.Context
import android.preference.Preference
import android.util.AttributeSet
import android.view.View
import android.widget.SeekBar

import com.talveza.smartvolume.R

/**
 * A preference that shows a SeekBar from 0 to maxValue. When the user moves it, the new value, an
 * Int, goes to the change listener, and the slider keeps it once the listener accepts it.
 */
class SeekBarPreference(context: Context, attrs: AttributeSet?) : Preference(context, attrs), SeekBar.OnSeekBarChangeListener {
    var maxValue: Int = 100
    private var currentValue: Int = 0

    init {
        layoutResource = R.layout.seekbar_preference
    }

    fun setCurrentValue(value: Int) {
        currentValue = value
        notifyChanged()
    }

    override fun onBindView(view: View) {
        super.onBindView(view)
        val seekBar = view.findViewById<SeekBar>(R.id.seekbar)
        seekBar.max = maxValue
        seekBar.progress = currentValue
        seekBar.setOnSeekBarChangeListener(this)
    }

    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        // Progress set by code is ignored; a change the listener refuses leaves currentValue as it
        // was, though the bar stays where it was dragged until the next bind.
        if (fromUser && callChangeListener(progress)) {
            currentValue = progress
        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {}

    override fun onStopTrackingTouch(seekBar: SeekBar) {}
}
