/*
 * Card view kept as tall as it is wide by measuring with the width spec for both dimensions.
 */
package com.dorratro.sandbox.sandbox.widgets

import android.content.Context
import android.support.v7.widget.CardView
import android.util.AttributeSet

class SquareCardView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    CardView(context, attrs, defStyleAttr) {

    // The width is used for both dimensions to keep the card square
    protected override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, w, oldw, oldh)
    }

    protected override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // A parent offering 300px of width and 500px of height gets a 300 by 300 card.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec)
    }
}
