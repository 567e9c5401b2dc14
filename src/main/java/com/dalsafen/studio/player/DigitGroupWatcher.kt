/*
 * Runs as an Android TextWatcher and acts only in afterTextChanged.
 */
package com.dalsafen.studio.player

import android.text.Editable
import android.text.TextWatcher

/**
 * Keeps a field to at most 6 digits, grouped as `NNN-NNN`. Non-digits and anything past
 * the 6th digit are dropped, and the dash is inserted.
 */
class DigitGroupWatcher : TextWatcher {
    /**
     * Guards against re-entry: s.replace fires afterTextChanged again, and that nested call
     * returns at once.
     */
    var editing = false

    override fun afterTextChanged(s: Editable?) {
        if (editing || s == null) return
        editing = true
        val digits = s.filter { it.isDigit() }.take(6)
        // For example 12a34567 gives 123456 and then 123-456, while 1234 gives 123-4 and 123 stays
        // as it is.
        val grouped = if (digits.length > 3) "${digits.subSequence(0, 3)}-${digits.subSequence(3, digits.length)}" else digits.toString()
        if (grouped != s.toString()) s.replace(0, s.length, grouped) // dropped chars or added the dash
        editing = false
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
}
