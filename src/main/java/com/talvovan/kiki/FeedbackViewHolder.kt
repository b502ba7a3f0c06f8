/*
 * Keeps the background view FeedbackAdapter attaches to each tile's tag.
 */
package com.talvovan.kiki

import android.widget.TextView

class FeedbackViewHolder {
    lateinit var item_bg: TextView
}
