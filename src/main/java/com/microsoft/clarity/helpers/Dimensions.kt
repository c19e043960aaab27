package com.microsoft.clarity.helpers

import android.content.Context
import com.microsoft.clarity.d5.l0

/** This many dp in pixels on the context's screen (see l0.o0). */
fun Number.dpToPx(context: Context): Int = l0.o0(toFloat(), context)
