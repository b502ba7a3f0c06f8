/*
 * Builds each row of a purchase-option list entirely in code: a full-width FrameLayout holding a
 * rounded yellow card that shows the item's name, mid description, sale price and struck-through
 * old price. Every call to getView creates a fresh row rather than reusing convertView. All
 * positions and sizes are fractions of the screen width in dp and of a row height h derived from
 * the screen's dp dimensions. Each fraction is converted to pixels with TypedValue.applyDimension.
 * The text sizes are set straight from h, so type grows with the row.
 */
package com.talvovan.kiki

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.TextView

class VipAdapter : ArrayAdapter<VipItem> {
    /**
     * Holds the card view of a row; an instance is stored as the row's tag so code holding the row
     * can reach the card.
     */
    class ViewHolder {
        lateinit var mBlockView: FrameLayout
    }

    private var defaultIndex = 0

    fun setDefaultIndex(defaultIndex: Int) {
        this.defaultIndex = defaultIndex
    }

    constructor(
        context: Context,
        resource: Int,
        vipList: ArrayList<VipItem>
    ) : super(context, resource, vipList)

    /**
     * Uses only index and the adapter's item list; the passed convertView is shadowed by the local
     * FrameLayout declared below.
     */
    override fun getView(
        index: Int,
        convertView: View?,
        parent: ViewGroup
    ): View {

        val convertView: FrameLayout
        val viewHolder: ViewHolder
        // The cast throws if the list holds null at this index.
        val item = getItem(index) as VipItem
        val displayMetrics: DisplayMetrics = getContext().getResources().getDisplayMetrics()
        // Dividing pixels by density gives dp; for example, a 1080 x 2340 px screen at density 3
        // gives dpWidth 360 and dpHeight 780.
        val dpWidth: Float = displayMetrics.widthPixels / displayMetrics.density
        val dpHeight: Float = displayMetrics.heightPixels / displayMetrics.density

        // Row height: a third of the space left below the header
        val h = (dpHeight * 0.8 - dpWidth * 0.7 * ((dpHeight / dpWidth) / 1.8)) / 3


        // With the 360 x 780 dp example, h = (624 - 252 × (2.167 / 1.8)) / 3 ≈ (624 - 303.3) / 3 ≈
        // 106.9 dp.
        convertView = FrameLayout(context)
        var drawable: Drawable


        // These are the card's params inside the row: 16% of h from the top plus 84% of h tall
        // ends exactly at the row's bottom, and 5% inset plus 90% width leaves an equal 5% on the
        // right.
        val layoutParams: FrameLayout.LayoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT
        )
        layoutParams.gravity = Gravity.LEFT
        // applyDimension multiplies dp by density, so 0.05 × 360 = 18 dp becomes 54 px at density
        // 3; toInt truncates the fraction.
        layoutParams.leftMargin =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.05 * dpWidth).toFloat(), getContext().resources.displayMetrics).toInt()
        layoutParams.topMargin =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.16 * h).toFloat(), getContext().resources.displayMetrics).toInt()
        layoutParams.width =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.9 * dpWidth).toFloat(), getContext().resources.displayMetrics).toInt()
        layoutParams.height =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.84 * h).toFloat(), getContext().resources.displayMetrics).toInt()

        drawable = GradientDrawable()
        // The radius is 2% of the screen width, truncated to whole pixels and then widened back to
        // float.
        drawable.cornerRadius =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.02 * dpWidth).toFloat(), getContext().resources.displayMetrics)
                .toInt()
                .toFloat()
        drawable.setColor(Color.parseColor("#FCE24C"));
        val card = FrameLayout(context)
        card.background = drawable


        val desc = TextView(context)
        desc.text = item.mid_desc
        desc.gravity = Gravity.CENTER_VERTICAL;
        // The textSize setter reads the value as sp, so size follows both h and the user's font
        // scale; for example, 0.14 × 106.9 ≈ 15 sp.
        desc.textSize = (0.14 * h).toFloat();
        desc.setTextColor(Color.parseColor("#020048"))
        desc.setBackgroundColor(Color.parseColor("#00000000"))
        // Margins here are relative to the card, because desc is added to the card, not the row;
        // the description band runs from 54% to 71% of h.
        var layoutParams2: FrameLayout.LayoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT
        )
        layoutParams2.leftMargin =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.05 * dpWidth).toFloat(), getContext().resources.displayMetrics).toInt()
        layoutParams2.topMargin =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.54 * h).toFloat(), getContext().resources.displayMetrics).toInt()
        layoutParams2.gravity = Gravity.LEFT
        layoutParams2.width =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.60 * dpWidth).toFloat(), getContext().resources.displayMetrics).toInt() - 2
        layoutParams2.height =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.17 * h).toFloat(), getContext().resources.displayMetrics).toInt()
        card.addView(desc, layoutParams2)

        // The title band spans 16% to 51% of h, ending just above the description at 54%, and
        // takes half the width on the left.
        val title = TextView(context)
        title.text = item.name
        title.gravity = Gravity.CENTER_VERTICAL;
        title.typeface = Typeface.defaultFromStyle(Typeface.BOLD)
        title.textSize = (0.3 * h).toFloat()
        title.setTextColor(Color.parseColor("#020048"))
        layoutParams2 = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT
        )
        layoutParams2.topMargin =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.16 * h).toFloat(), getContext().resources.displayMetrics).toInt()
        layoutParams2.gravity = Gravity.LEFT
        layoutParams2.leftMargin =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.05 * dpWidth).toFloat(), getContext().resources.displayMetrics).toInt()
        layoutParams2.width =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.5 * dpWidth).toFloat(), getContext().resources.displayMetrics).toInt() - 2
        layoutParams2.height =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.35 * h).toFloat(), getContext().resources.displayMetrics).toInt()
        card.addView(title, layoutParams2)


        // The sale price is the symbol joined to the integer with no separator; for example,
        // symbol "€" with sale_price 499 gives "€499".
        val sprice = TextView(context)
        sprice.text = item.symbol + item.sale_price.toString()
        // Gravity.CENTER already contains CENTER_VERTICAL, so the text is centered both ways in
        // its box.
        sprice.gravity = Gravity.CENTER_VERTICAL.or(Gravity.CENTER);
        sprice.textSize = (0.3 * h).toFloat()
        sprice.setTextColor(Color.parseColor("#020048"))
        sprice.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD))
        layoutParams2 = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT
        )
        layoutParams2.topMargin =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.18 * h).toFloat(), getContext().resources.displayMetrics).toInt()
        // The right-hand price column starts at 65% of the width and is 20% wide; the 2 px taken
        // from the width matches the other text views.
        layoutParams2.leftMargin =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.65 * dpWidth).toFloat(), getContext().resources.displayMetrics).toInt()
        layoutParams2.width =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.2 * dpWidth).toFloat(), getContext().resources.displayMetrics).toInt() - 2
        layoutParams2.height =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.35 * h).toFloat(), getContext().resources.displayMetrics).toInt()
        card.addView(sprice, layoutParams2)


        // The old price sits in the same column as the sale price, from 53% to 73% of h, just
        // under the sale price band (18% to 53%).
        val oprice = TextView(context)
        oprice.text =
            getContext().getString(R.string.Price) + item.symbol + item.old_price.toString()
        oprice.gravity = Gravity.CENTER_VERTICAL.or(Gravity.CENTER);
        oprice.textSize = (0.15 * h).toFloat()
        oprice.setTextColor(Color.parseColor("#020048"))
        oprice.setBackgroundColor(Color.parseColor("#00000000"))
        layoutParams2 = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT
        )
        layoutParams2.topMargin =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.53 * h).toFloat(), getContext().resources.displayMetrics).toInt()
        layoutParams2.leftMargin =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.65 * dpWidth).toFloat(), getContext().resources.displayMetrics).toInt()
        layoutParams2.width =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.2 * dpWidth).toFloat(), getContext().resources.displayMetrics).toInt() - 2
        layoutParams2.height =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.2 * h).toFloat(), getContext().resources.displayMetrics).toInt()
        // Old price is shown struck through
        oprice.paint.flags = oprice.paint.flags or Paint.STRIKE_THRU_TEXT_FLAG
        card.addView(oprice, layoutParams2)
        // The row itself is the full screen width and exactly h tall, both converted to pixels.
        val outerParams = FrameLayout.LayoutParams(
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpWidth, getContext().resources.displayMetrics)
                .toInt(),
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, h.toFloat(), getContext().resources.displayMetrics)
                .toInt()
        )
        convertView.setLayoutParams(outerParams);
        // The card gets the params built first, so its margins position it within the row.
        convertView.addView(card, layoutParams)
        viewHolder = ViewHolder()
        viewHolder.mBlockView = card
        convertView.setTag(viewHolder)


        return convertView
    }

    /**
     * The id is just the position, so ids do not follow items when the list changes.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }
}
