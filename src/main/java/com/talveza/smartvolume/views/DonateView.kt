/*
 * Inflates the donate layout into itself at construction, giving a RelativeLayout that has no
 * other behaviour.
 */
package com.talveza.smartvolume.views

import android.content.Context
import android.view.View
import android.widget.RelativeLayout

import com.talveza.smartvolume.R

class DonateView(context: Context) : RelativeLayout(context) {
    init {
        init(context)
    }

    private fun init(context: Context) {
        View.inflate(context, R.layout.donate, this)
    }
}
