/*
 * On click, hides the FrameLayout held in the shared reference, then runs the cancel callback.
 */
package com.talvovan.kiki

import android.view.View
import android.widget.FrameLayout

import kotlin.jvm.internal.Ref

class BuildAlertCancelListener(
    private val loadingNodeBg: Ref.ObjectRef<*>,
    private val cancelCallback: () -> Unit
) : View.OnClickListener {
    override fun onClick(view: View?) {
        (loadingNodeBg.element as FrameLayout).visibility = View.GONE

        cancelCallback()
    }
}
