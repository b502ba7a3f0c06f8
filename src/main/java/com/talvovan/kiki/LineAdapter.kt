/*
 * Feeds a ListView of LineItem rows, each drawn in code as a rounded card. A card holds a flag
 * chosen from the item's cid, a one-line name, an optional VIP badge, and a tick whose image marks
 * the item whose id matches the stored area_id value. The list is held by reference, and setList
 * must run before the adapter is asked for anything. addData, deleteAll and delData change the
 * list without calling notifyDataSetChanged, so the caller has to do that. Horizontal sizes are
 * fractions of the screen width in dp, while vertical ones are also multiplied by heightRatio, so
 * taller screens get taller cards.
 */
package com.talvovan.kiki

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import java.util.ArrayList

class LineAdapter(private val mContext: Context) : BaseAdapter() {
    private lateinit var mList: ArrayList<LineItem>
    fun setList(list: ArrayList<LineItem>) {
        mList = list
    }

    fun addData(data: LineItem) {
        mList.add(data)
    }

    /**
     * Inserts at pos and shifts later rows down. pos must lie between 0 and the current size, or
     * ArrayList throws.
     */
    fun addData(pos: Int, data: LineItem) {
        mList.add(pos, data)
    }

    fun deleteAll() {
        //不要忘记吧原有数据清空
        mList.clear()
    }

    /**
     * Removes every item whose region equals the argument. It goes through the iterator so
     * removing during the loop does not throw ConcurrentModificationException. If nothing matches,
     * the list is unchanged.
     */
    fun delData(region: Int) {
        val it = mList.iterator()
        while (it.hasNext()) {
            val item = it.next()
            if (item.region == region) {
                it.remove()
            }
        }
    }

    override fun getCount(): Int {
        return mList.size
    }

    /**
     * Returns Any, so getView casts back to LineItem. An out-of-range position throws.
     */
    override fun getItem(position: Int): Any {
        return mList[position]
    }

    /**
     * The id is just the position, so a row's id changes whenever earlier rows are inserted or
     * removed.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val item = getItem(position) as LineItem
        // Screen width in dp, for example 360 for 1080 px at density 3.
        val width: Double =
            (mContext.resources.displayMetrics.widthPixels / mContext.resources.displayMetrics.density).toDouble()
        // screen aspect ratio relative to 1.8, used to scale vertical sizes
        val heightRatio: Double =
            mContext.resources.displayMetrics.heightPixels / mContext.resources.displayMetrics.density / width.toFloat() / 1.8


        // On a 1080×2340 screen at density 3, heightRatio is 780 / 360 / 1.8 ≈ 1.2, so a
        // 0.16·width card becomes about 69 dp tall instead of 57.6 dp. fl is the card itself, and
        // its children draw in the order they are added, later ones over earlier ones.
        val fl = FrameLayout(mContext)

        val flag = TextView(mContext)
        val flagp = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )

        //线路名称
        val name = TextView(mContext)
        name.text = item.name
        name.isSingleLine = true
        name.ellipsize = TextUtils.TruncateAt.END
        name.setTextColor(Color.parseColor("#000444"))
        // setTextSize without a unit takes sp, so at width 360 the name is 16.2 sp.
        name.setTextSize((width * 0.045).toFloat())
        name.gravity = Gravity.CENTER_VERTICAL
        val namep = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )

        //国旗
        val rid = "c" + item.cid
        // The resource name is "c" followed by cid, so cid 86 looks up drawable c86. getIdentifier
        // returns 0 when no such drawable exists, and then c0 is shown.
        if (mContext.resources.getIdentifier(rid, "drawable", mContext.packageName) > 0) flag.setBackgroundResource(
            mContext.resources.getIdentifier(rid, "drawable", mContext.packageName)
        ) else flag.setBackgroundResource(R.drawable.c0)
        // The flag is a square of 0.07·width·heightRatio placed 0.045·width·heightRatio down. Its
        // vertical centre therefore sits at 0.08·width·heightRatio, the middle of the 0.16-tall
        // card, while its left margin is not scaled.
        flagp.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, (width * 0.045 * heightRatio).toFloat(),
            mContext.resources.displayMetrics
        ).toInt()
        flagp.leftMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, (width * 0.05).toFloat(),
            mContext.resources.displayMetrics
        ).toInt()
        flagp.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, (width * 0.07 * heightRatio).toFloat(),
            mContext.resources.displayMetrics
        ).toInt()
        flagp.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, (width * 0.07 * heightRatio).toFloat(),
            mContext.resources.displayMetrics
        ).toInt()
        val flagBg = GradientDrawable()
        flagBg.setCornerRadius(
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, (width * 0.01).toFloat(),
                mContext.resources.displayMetrics
            ).toInt().toFloat()
        )
        // The name box runs from 0.18 to 0.68 of width and is as tall as the card, so
        // CENTER_VERTICAL puts the text level with the flag. Longer names end in an ellipsis.
        namep.leftMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, (width * 0.18).toFloat(),
            mContext.resources.displayMetrics
        ).toInt()
        namep.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (width * 0.5).toFloat(),
            mContext.resources.displayMetrics
        ).toInt()
        namep.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, (width * 0.16 * heightRatio).toFloat(),
            mContext.resources.displayMetrics
        ).toInt()
        fl.addView(flag, flagp)

        //vip
        val vipline = TextView(mContext)
        vipline.setBackgroundResource(R.drawable.vip_line)
        val vipliner = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        // The badge spans 0.6 to 0.69 of width and is 0.04·width·heightRatio tall starting 0.06
        // down, so it is centred at 0.08 like the flag.
        vipliner.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, (width * 0.06 * heightRatio).toFloat(),
            mContext.resources.displayMetrics
        ).toInt()
        vipliner.leftMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, (width * 0.6).toFloat(),
            mContext.resources.displayMetrics
        ).toInt()
        vipliner.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, (width * 0.09).toFloat(),
            mContext.resources.displayMetrics
        ).toInt()
        vipliner.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, (width * 0.04 * heightRatio).toFloat(),
            mContext.resources.displayMetrics
        ).toInt()
        // The badge is added only when isVip is exactly 1. The name is added after it, so where
        // the name box overlaps the badge, from 0.6 to 0.68 of width, the name text draws on top.
        if (item.isVip == 1) fl.addView(vipline, vipliner)
        fl.addView(name, namep)

        //选中
        val check = ImageView(mContext)
        // A null, empty or negative area_id counts as 0, and a non-numeric value makes toInt
        // throw. The row whose id equals the result gets the yes image and every other row gets
        // yes_black. With no stored value, any row with id 0 is the one marked.
        val area = CommUrlApi.getLocalKV(mContext, "area_id")
        var areaId = 0
        if (area == null || area == "" || area.toInt() < 0) areaId = 0 else areaId = area.toInt()
        if (areaId == item.id) {
            check.setImageResource(R.drawable.yes)
        } else {
            check.setImageResource(R.drawable.yes_black)
        }
        val checkp = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        // The tick is a square of 0.06·width·heightRatio, 0.05·heightRatio down (centre again at
        // 0.08) and 0.75 of width from the left.
        checkp.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, (width * 0.05 * heightRatio).toFloat(),
            mContext.resources.displayMetrics
        ).toInt()
        checkp.leftMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, (width * 0.75).toFloat(),
            mContext.resources.displayMetrics
        ).toInt()
        checkp.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, (width * 0.06 * heightRatio).toFloat(),
            mContext.resources.displayMetrics
        ).toInt()
        checkp.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, (width * 0.06 * heightRatio).toFloat(),
            mContext.resources.displayMetrics
        ).toInt()
        fl.addView(check, checkp)

        //线路内容
        val l = FrameLayout(mContext)
        val flk = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )

        // A 0.05 left margin and a 0.9 width leave equal 0.05·width gaps on both sides of the card
        // inside the outer frame l. The card's height matches its children's
        // 0.16·width·heightRatio, with 0.04·width·heightRatio above it.
        flk.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, (width * 0.04 * heightRatio).toFloat(),
            mContext.resources.displayMetrics
        ).toInt()
        flk.leftMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, (width * 0.05).toFloat(),
            mContext.resources.displayMetrics
        ).toInt()
        flk.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, (width * 0.9).toFloat(),
            mContext.resources.displayMetrics
        ).toInt()
        flk.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, (width * 0.16 * heightRatio).toFloat(),
            mContext.resources.displayMetrics
        ).toInt()
        // The rounded background goes on the card fl; the outer frame l gets no background of its
        // own, so the gaps around the card take none of this colour.
        val cardBg = GradientDrawable()
        cardBg.setCornerRadius(
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, (width * 0.02).toFloat(),
                mContext.resources.displayMetrics
            ).toInt().toFloat()
        )
        cardBg.setColor(Color.parseColor("#F8F7FC"))
        fl.setBackground(cardBg)
        // Returning the outer frame l rather than fl is what lets flk's margins take effect around
        // the card.
        l.addView(fl, flk)
        return l
    }
}
