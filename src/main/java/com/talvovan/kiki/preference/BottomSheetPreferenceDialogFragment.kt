package com.talvovan.kiki.preference

import androidx.preference.ListPreferenceDialogFragmentCompat

/** The dialog of IconListPreference: picks one of its entries. */
class BottomSheetPreferenceDialogFragment : ListPreferenceDialogFragmentCompat()
