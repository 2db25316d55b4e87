/*
 * A clickable, focusable bottom-sheet row that inflates a layout into itself and then finds its
 * parts by position. Child 0 of this frame is a LinearLayout whose children 0, 1 and 2 are the
 * ImageView, TextView and CompoundButton. Every constructor runs init, which fills the icon and
 * label from XML attributes. The text property, setText, setImageResource and setSwitchListener
 * later read or change those same children, so reordering the layout breaks every cast.
 */
package com.bravazo.dropfolio

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

class BottomSheetItem : FrameLayout {

    constructor(context: Context) : super(context) {
        init(null)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        init(attrs)
    }

    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int,
        defStyleRes: Int
    ) : super(context, attrs, defStyleAttr, defStyleRes) {
        init(attrs)
    }

    /**
     * Must run before any accessor is used, because the children exist only after this inflation.
     */
    private fun init(attrs: AttributeSet?) {
        val inflater = LayoutInflater.from(context)
        inflater.inflate(R.layout.bottomsheetitem, this)
        isClickable = true
        isFocusable = true
        background = resources.getDrawable(R.drawable.focused)
        // Focus stays on the row itself, so children such as the switch never take focus from the
        // row.
        descendantFocusability = FOCUS_BLOCK_DESCENDANTS

        // With no attributes, as in the one-argument constructor, the icon and label stay as the
        // layout defines them.
        if (attrs != null) {
            val a = context.obtainStyledAttributes(attrs, R.styleable.BottomSheetItem)
            // styleable index 1 holds the label, index 0 the icon
            val text = a.getString(1)
            val image = a.getDrawable(0)
            (getChildAt(0) as LinearLayout).getChildAt(0).let { img ->
                (img as ImageView).setImageDrawable(image)
            }
            (getChildAt(0) as LinearLayout).getChildAt(1).let { view ->
                (view as TextView).text = text
            }
            a.recycle()
        }

    }

    val text: CharSequence
        get() = ((getChildAt(0) as LinearLayout).getChildAt(1) as TextView).text

    fun setText(text: String) {
        ((getChildAt(0) as LinearLayout).getChildAt(1) as TextView).text = text
    }

    fun setImageResource(id: Int) {
        // Id 0 clears the icon instead of being passed on as a resource id.
        if (id == 0) {
            ((getChildAt(0) as LinearLayout).getChildAt(0) as ImageView).setImageDrawable(null)
        } else {
            ((getChildAt(0) as LinearLayout).getChildAt(0) as ImageView).setImageResource(id)
        }
    }

    /**
     * The checked state is set before the listener is attached, so applying startingValue does not
     * call the new listener.
     */
    fun setSwitchListener(listener: CompoundButton.OnCheckedChangeListener, startingValue: Boolean) {
        ((getChildAt(0) as LinearLayout).getChildAt(2) as CompoundButton).let { sw ->
            sw.isChecked = startingValue
            sw.visibility = VISIBLE
            sw.setOnCheckedChangeListener(listener)
        }
    }
}
