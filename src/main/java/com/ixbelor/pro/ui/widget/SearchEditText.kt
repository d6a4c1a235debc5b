/*
 * An AppCompatEditText that can be inflated from XML, with no behaviour added.
 */
package com.ixbelor.pro.ui.widget

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText

class SearchEditText(context: Context, attrs: AttributeSet?) : AppCompatEditText(context, attrs)
