/*
 * A plain TextView subclass, inflatable from layouts through its attribute-set constructor.
 */
package com.fenrenex.alshaarawy.customView

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView

class CustomTextView(context: Context, attrs: AttributeSet?) : TextView(context, attrs)
