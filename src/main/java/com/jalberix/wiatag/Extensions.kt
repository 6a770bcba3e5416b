/*
 * Small helpers shared by the app's screens: showing and hiding views, drawing a drawable at a set
 * height, inflating into a parent and converting dp to pixels. Every visibility helper ends in
 * visible() or gone(), so a hidden view never keeps the space that INVISIBLE would reserve.
 */
package com.jalberix.wiatag

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.DrawableRes
import androidx.annotation.LayoutRes
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toBitmap
import kotlin.math.roundToInt

fun View.gone() {
    visibility = View.GONE
}

fun View.visible() {
    visibility = View.VISIBLE
}

fun setVisible(isVisible: Boolean, view: View) = view.setVisibilityVisibleOrGone(isVisible)

fun View.setVisibilityVisibleOrGone(isVisible: Boolean) = if (isVisible) visible() else gone()

/**
 * Draws the drawable at the given height in dp, keeping its aspect ratio.
 */
fun Context.resizeResourceByHeight(@DrawableRes resId: Int, heightDp: Float): Bitmap {
    // The !! throws a NullPointerException when the drawable cannot be loaded.
    val drawable = ContextCompat.getDrawable(this, resId)!!
    val height = heightDp.dpToPx()
    // With no intrinsic height the bitmap is square. Otherwise the width scales with the height: a
    // 48x24 drawable at 24 dp on density 2 gets height 48 px and width 48 * 48 / 24 = 96 px, using
    // integer division.
    val width = if (drawable.intrinsicHeight > 0) drawable.intrinsicWidth * height / drawable.intrinsicHeight else height
    return drawable.toBitmap(width, height)
}

fun ViewGroup._inflate(@LayoutRes layoutRes: Int, attachToRoot: Boolean): View =
    LayoutInflater.from(context).inflate(layoutRes, this, attachToRoot)

/**
 * Uses the system display density rather than a context's, and rounds to the nearest pixel: 1.5 dp
 * at density 2.625 gives 3.9375, so 4.
 */
fun Float.dpToPx(): Int = (this * Resources.getSystem().displayMetrics.density).roundToInt()
