package com.talvovan.kiki.preference

import android.content.Context
import android.util.AttributeSet

import androidx.preference.ListPreference

/** A list preference; App registers BottomSheetPreferenceDialogFragment as its dialog. */
class IconListPreference(context: Context, attrs: AttributeSet? = null) : ListPreference(context, attrs)
