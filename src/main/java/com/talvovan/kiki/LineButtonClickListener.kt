/*
 * Decides what a tap on the line button does, based on the activity's connection state.
 */
package com.talvovan.kiki

import android.view.View

import com.talvovan.kiki.bg.BaseService

/**
 * While connected, asks to disconnect first: Cancel pairs with a no-op and DisconnectNow with
 * toggle. Otherwise shows the lines directly.
 */
public class LineButtonClickListener(val activity: MainActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        // The state is read at tap time, so Connecting and Stopping fall through to the line list.
        if (activity.state == BaseService.State.Connected) {
            // With no arguments, String.format returns the text unchanged except that "%%" becomes
            // "%".
            val text: String = String.format(
                activity.getString(R.string.NeedDisconnect)
            )
            activity.build_alert(
                text,
                activity.getString(R.string.Cancel),
                activity.getString(R.string.DisconnectNow),
                DisconnectCancelCallback,
                DisconnectNowCallback(this)



            )
        } else {
            activity.showLines()
        }

    }
}
