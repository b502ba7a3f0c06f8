/*
 * Builds each row of a ListItem list in code: a white frame holding a rounded card, an icon looked
 * up by the item's icon name, a one-line title and, when the item's action is not empty, an arrow
 * at the right. setList stores the list by reference and must be called before the adapter is
 * used; nothing here changes the list or calls notifyDataSetChanged. All sizes are fractions of
 * the screen width in dp with no height scaling. The card, icon, title and arrow all have their
 * vertical centres at 0.09·width.
 */
package com.talvovan.kiki

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import java.util.ArrayList

class ListAdapter(private val mContext: Context) : BaseAdapter() {
    private lateinit var mList: ArrayList<ListItem>


    fun setList(list: ArrayList<ListItem>) {
        mList = list
    }

    override fun getCount(): Int {
        return mList.size
    }

    override fun getItem(position: Int): Any {
        return mList[position]
    }

    /**
     * The position doubles as the id, so ids are not stable across changes to the list.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val item = getItem(position) as ListItem
        // Screen width in dp. At 360, the card below is 324 dp wide and 50.4 dp tall.
        val width: Double =
            (mContext.resources.displayMetrics.widthPixels.toFloat() / mContext.resources.displayMetrics.density).toDouble()
        val height: Double =
            (mContext.resources.displayMetrics.heightPixels.toFloat() / mContext.resources.displayMetrics.density).toDouble()


        var bgs: Array<String> = arrayOf(
            "#E74C3C",
            "#8E44AD",
            "#16A085",
            "#E67E22",
            "#2C3E50",
            "#3498DB"
        )
        val l = FrameLayout(mContext)
        val ltv = TextView(mContext)
        ltv.setBackgroundColor(Color.parseColor("#F1EFF9"))
        val flv = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        // The card spans 0.05 to 0.95 of width, leaving equal side gaps, and 0.02 to 0.16 of width
        // vertically.
        flv.leftMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, (width * 0.05).toFloat(),
            mContext.resources.displayMetrics
        ).toInt()
        flv.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, (width * 0.02).toFloat(),
            mContext.resources.displayMetrics
        ).toInt()
        flv.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (width * 0.9).toFloat(),
            mContext.resources.displayMetrics
        ).toInt()
        flv.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, (width * 0.14).toFloat(),
            mContext.resources.displayMetrics
        ).toInt()

        // The corner radius is 0.02·width dp, which is 7.2 dp at width 360, converted to whole
        // pixels before being passed on as a float.
        val l3 = GradientDrawable()
        l3.setCornerRadius(
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, (width * 0.02).toFloat(),
                mContext.resources.displayMetrics
            ).toInt().toFloat()
        )
        l3.setColor(Color.parseColor("#F1EFF9"))
        ltv.setBackground(l3)


        l.addView(ltv, flv)

        //图标
        val icon = ImageView(mContext)
        // getIdentifier returns 0 when item.icon names no drawable, and then setting_default is
        // shown. The name and id are written to the log under TAG on every bind.
        val resId = mContext.resources.getIdentifier(item.icon, "drawable", mContext.packageName)
        Log.e("TAG", item.icon + " | " + resId.toString())
        if (resId == 0) icon.setImageResource(R.drawable.setting_default) else icon.setImageResource(
            resId
        )

        val iconp = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        // The icon occupies 0.1 to 0.16 of width and 0.06 to 0.12 vertically, inside the left part
        // of the card. At width 360 it is 21.6 dp square.
        iconp.leftMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, (width * 0.1).toFloat(),
            mContext.resources.displayMetrics
        ).toInt()
        iconp.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, (width * 0.06).toFloat(),
            mContext.resources.displayMetrics
        ).toInt()
        iconp.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, (width * 0.06).toFloat(),
            mContext.resources.displayMetrics
        ).toInt()
        iconp.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, (width * 0.06).toFloat(),
            mContext.resources.displayMetrics
        ).toInt()
        l.addView(icon, iconp)


        //渐变
        val lc = TextView(mContext)
        val lcp = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        lcp.leftMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, (width * 0.11).toFloat(),
            mContext.resources.displayMetrics
        ).toInt()
        lcp.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, (width * 0.08).toFloat(),
            mContext.resources.displayMetrics
        ).toInt()
        lcp.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, (width * 0.02).toFloat(),
            mContext.resources.displayMetrics
        ).toInt()
        lcp.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, (width * 0.02).toFloat(),
            mContext.resources.displayMetrics
        ).toInt()

        val l2 = GradientDrawable()
        l2.setCornerRadius(
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, (width * 0.01).toFloat(),
                mContext.resources.displayMetrics
            ).toInt().toFloat()
        )
        l2.setColor(Color.parseColor("#FFFFFF"))
        lc.setBackground(l2)


        //标题
        val ltt = TextView(mContext)
        // A single line with an end ellipsis keeps long names inside the 0.4·width box that starts
        // at 0.2.
        ltt.text = item.name
        ltt.isSingleLine = true
        ltt.ellipsize = TextUtils.TruncateAt.END
        ltt.setTextColor(Color.parseColor("#000000"))
        ltt.gravity = Gravity.CENTER_VERTICAL
        val ltp = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        // The row frame itself is white, so the gaps around the card show white.
        l.setBackgroundColor(Color.parseColor("#FFFFFF"))
        ltp.leftMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, (width * 0.2).toFloat(),
            mContext.resources.displayMetrics
        ).toInt()
        ltp.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (width * 0.4).toFloat(),
            mContext.resources.displayMetrics
        ).toInt()
        // With no top margin and a 0.18·width height, the title box is the tallest child and sets
        // the row's wrapped height. This leaves 0.02·width below the card, matching the gap above
        // it.
        ltp.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, (width * 0.18).toFloat(),
            mContext.resources.displayMetrics
        ).toInt()

        // Text size is in sp: 16.2 at width 360.
        ltt.setTextSize((width * 0.045).toFloat())
        l.addView(ltt, ltp)


        //线
        val lcc = TextView(mContext)
        lcc.setBackgroundColor(Color.parseColor("#10000000"))
        val lccp = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        lccp.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, (width * 0.18 - 1).toFloat(),
            mContext.resources.displayMetrics
        ).toInt()
        lccp.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (width * 1).toFloat(),
            mContext.resources.displayMetrics
        ).toInt()
        lccp.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f,
            mContext.resources.displayMetrics
        ).toInt()

        //更多
        if (item.action != "") {
            // Shown only when action is not the empty string. The arrow spans 0.88 to 0.92 of
            // width, inside the card's right edge at 0.95, and its 0.04 square starts 0.07 down.
            val lGo = ImageView(mContext)
            lGo.setImageResource(R.drawable.arrow_close)
            val lGop = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            lGop.topMargin = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, (width * 0.07).toFloat(),
                mContext.resources.displayMetrics
            ).toInt()
            lGop.leftMargin = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, (width * 0.88).toFloat(),
                mContext.resources.displayMetrics
            ).toInt()
            lGop.width = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, (width * 0.04).toFloat(),
                mContext.resources.displayMetrics
            ).toInt()
            lGop.height = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, (width * 0.04).toFloat(),
                mContext.resources.displayMetrics
            ).toInt()

            l.addView(lGo, lGop)
        }
        // The white frame l is the row view the list shows, and a new one is built on every call.
        return l
    }
}
