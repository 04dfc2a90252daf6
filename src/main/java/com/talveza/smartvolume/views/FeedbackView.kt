/*
 * Inflates the feedback layout at construction and reads back the text typed into its
 * feedback_content field.
 */
package com.talveza.smartvolume.views

import android.content.Context
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

import com.talveza.smartvolume.R

class FeedbackView(context: Context) : RelativeLayout(context) {
    init {
        init(context)
    }

    private fun init(context: Context) {
        View.inflate(context, R.layout.feedback, this)
    }

    /**
     * Returns an empty string rather than null when the field holds no text.
     */
    fun getContent(): String {
        val editText = findViewById<TextView>(R.id.feedback_content)
        if (editText.text == null) return ""
        return editText.text.toString()
    }
}
