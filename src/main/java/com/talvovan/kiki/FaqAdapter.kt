/*
 * Builds the rows of a collapsible question-and-answer list from FaqItem objects. Region 1 marks a
 * header row with a question and an arrow, and any other region marks an answer row rendered from
 * HTML. The items live in one list that setList must supply before any other call, because every
 * other method reads it. The add and delete methods change that list in place, and none of them
 * calls notifyDataSetChanged. getView builds a fresh view tree on every call, sizing everything
 * from the screen width in dp and from a height-to-width ratio, so taller screens get taller rows
 * and larger text.
 */
package com.talvovan.kiki

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.text.Html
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

class FaqAdapter(context: Context) : BaseAdapter() {
    /**
     * Must be assigned through setList before the adapter is used; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mList: ArrayList<FaqItem>
    private val context = context
    /**
     * Keeps the caller's list object rather than a copy, so changes made through either reference
     * are seen by both.
     */
    fun setList(list: ArrayList<FaqItem>) {
        mList = list
    }

    fun addData(item: FaqItem) {
        mList.add(item)
    }

    /**
     * Inserts at position and shifts later items down; position must be between 0 and the current
     * size, or ArrayList throws IndexOutOfBoundsException.
     */
    fun addData(position: Int, item: FaqItem) {
        mList.add(position, item)
    }

    fun deleteAll() {
        mList.clear()
    }

    /**
     * Index must be from 0 to size minus 1; every later item moves up by one.
     */
    fun delData(index: Int) {
        mList.removeAt(index)
    }

    override fun getCount(): Int {
        return mList.size
    }

    override fun getItem(position: Int): Any {
        return mList.get(position)
    }

    /**
     * Uses the position as the id, so an item's id changes whenever an item before it is inserted
     * or removed.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()

    }

    /**
     * Ignores rowView and builds a new view tree each time. An outer container sets the row's
     * margins and height and holds an inner layout, which carries the text, a one-dp divider and,
     * for headers, the arrow icon.
     */
    override fun getView(position: Int, rowView: View?, parent: ViewGroup): View {
        var item = getItem(position) as FaqItem

        var screenwidth = context.resources.displayMetrics.widthPixels / context.resources.displayMetrics.density
        var screenheight = context.resources.displayMetrics.heightPixels / context.resources.displayMetrics.density
        // Height-to-width ratio divided by 1.8, used to scale heights and text. For example, 1080
        // by 2340 pixels at density 3 gives screenwidth 360 and screenheight 780, so ratio is 780
        // / 360 / 1.8, about 1.20. A screen exactly 1.8 times as tall as it is wide gets ratio 1.
        var ratio = screenheight / screenwidth / 1.8

        var layout = FrameLayout(context)
        var question = TextView(context);
        question.setEllipsize(TextUtils.TruncateAt.END)
        question.setTextColor(Color.parseColor("#000444"));
        question.setGravity(Gravity.CENTER_VERTICAL)
        // Text size is in sp, the unit the one-argument setTextSize uses; with screenwidth 360 and
        // ratio 1.20 it is about 19.5.
        question.setTextSize((screenwidth * 0.045 * ratio).toFloat());
        var faqparams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT);
        // The text starts 0.05 of the screen width in from the inner layout's left edge and spans
        // 0.8 of it. Every dp value here is turned into pixels with applyDimension and truncated
        // to Int.
        faqparams.leftMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.05 * screenwidth).toFloat(), context.resources.displayMetrics
        ).toInt()
        faqparams.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenwidth * 0.8).toFloat(), context.resources.displayMetrics
        ).toInt()
        // Header height. Answer rows overwrite it further down with their computed height, and
        // that still takes effect because the question view already holds this same params object.
        faqparams.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenwidth * 0.16 * ratio).toFloat(), context.resources.displayMetrics
        ).toInt()
        layout.addView(question, faqparams)


        val shape1 = GradientDrawable()
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screenwidth * 0.03).toFloat(),context.getResources().getDisplayMetrics())
        shape1.setColor(Color.parseColor("#2D3344"))
        layout.setBackground(shape1)



        // Outer wrapper returned as the row. Its params place the inner layout 0.05 of the screen
        // width from the left and make it 0.9 wide, for example 18 dp and 324 dp at a width of 360
        // dp.
        var container = FrameLayout(context);

        var containerparams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT);
        containerparams.leftMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.05 * screenwidth).toFloat(), context.resources.displayMetrics
        ).toInt()
        containerparams.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenwidth * 0.9).toFloat(), context.resources.displayMetrics
        ).toInt()

        // Row height in dp, set by the branch below and reused to place the divider at the row's
        // bottom.
        var targetheight = 0.0
        // Used only as the fixed extra height added to answer rows, scaled by ratio.
        val arrow_position = screenwidth * 0.04
        // Region 1 is a header holding the question on a single line; any other value is treated
        // as an answer row.
        if (item!!.region == 1)  // question row
        {
            question.setText(item!!.q)
            question.setSingleLine()


            // The first row gets no top gap. Every later header is separated from the row above by
            // 0.03 of the width times ratio, about 13 dp at 360 dp and ratio 1.20.
            if (position == 0) {
                containerparams.topMargin = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    0f, context.resources.displayMetrics
                ).toInt()
            } else {
                containerparams.topMargin = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    (screenwidth * 0.03*ratio).toFloat(), context.resources.displayMetrics
                ).toInt()
            }

            // About 69 dp at screenwidth 360 and ratio 1.20. The container and the text share this
            // height, so the vertically centred text sits in the middle of the row.
            targetheight = screenwidth * 0.16*ratio


            containerparams.height = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                targetheight.toFloat(), context.resources.displayMetrics
            ).toInt()
        } else {

            question.setTextColor(Color.parseColor("#000444"));
            // FROM_HTML_MODE_COMPACT needs API 24; older versions use the one-argument form.
            if (Build.VERSION.SDK_INT >= 24) {
                question.setText(
                    Html.fromHtml(
                        item!!.a,
                        Html.FROM_HTML_MODE_COMPACT
                    )
                );
            } else {
                question.setText(Html.fromHtml(item!!.a));
            }
            // one line of height per 18 characters of the answer
            targetheight =
                arrow_position*ratio + screenwidth * 0.08 * ratio * (((item!!.a).length - 1) / 18 + 1)
            // The height is a fixed part plus one line for each started block of 18 characters of
            // the raw string, markup included. Integer division makes lengths 0 through 18 one
            // line and 19 through 36 two. For example, at screenwidth 360 and ratio 1.20, a
            // 40-character answer gives 14.4 × 1.20 plus 28.8 × 1.20 × 3, about 17.3 + 104, so 121
            // dp.
            faqparams.height = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                (targetheight).toFloat(), context.resources.displayMetrics
            ).toInt()


            // Answer rows have no top gap, so they touch the row above them.
            containerparams.topMargin = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                0f, context.resources.displayMetrics
            ).toInt()
            containerparams.height = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                (targetheight).toFloat(), context.resources.displayMetrics
            ).toInt()

        }


        // One-dp divider whose top margin is targetheight minus 1, so it covers the last dp of the
        // row; its width is the full screen width.
        var underline = TextView(context);
        underline.setBackgroundColor(Color.parseColor("#10000000"))
        var uparam = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        uparam.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (targetheight-1).toFloat(), context.resources.displayMetrics
        ).toInt()
        uparam.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            screenwidth, context.resources.displayMetrics
        ).toInt()
        uparam.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            1f, context.resources.displayMetrics
        ).toInt()
        layout.addView(underline, uparam)

        // Headers get a light rounded background and an arrow. State 1 shows the open arrow and
        // rounds only the top corners; any other state shows the closed arrow with all four
        // corners rounded.
        if (item!!.region == 1) {
            // arrow icon

            var shape = GradientDrawable()
            val corner = (screenwidth * 0.02).toFloat()
            // The radius is 0.02 of the width, 7.2 dp at 360 dp, converted to pixels and truncated
            // to a whole number.
            shape.cornerRadius = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                corner, context.resources.displayMetrics
            ).toInt().toFloat()
            shape.setColor(Color.parseColor("#F8F7FC"))
            layout.setBackground(shape)
            var iv = ImageView(context)
            if (item!!.state==1)
            {iv.setImageResource(R.drawable.arrow_open)


                // cornerRadii takes x and y radius pairs for top-left, top-right, bottom-right and
                // bottom-left, so the four zeros square off the bottom. This changes the same
                // drawable already set as the background.
                shape.cornerRadii = floatArrayOf(
                    TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        corner, context.resources.displayMetrics
                    ).toInt().toFloat(),
                    TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        corner, context.resources.displayMetrics
                    ).toInt().toFloat(),
                    TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        corner, context.resources.displayMetrics
                    ).toInt().toFloat(), TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        corner, context.resources.displayMetrics
                    ).toInt().toFloat(),0F,0F,0F,0F
                )
            }

            else
                iv.setImageResource(R.drawable.arrow_close)



            var ivParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT)
            // The arrow sits 0.06 of the width below the top, 21.6 dp at 360 dp, and is a square
            // 0.04 of the width on each side.
            ivParams.topMargin = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                (screenwidth * 0.06).toFloat(), context.resources.displayMetrics
            ).toInt()
            ivParams.leftMargin= TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                (0.9 * screenwidth).toFloat(), context.resources.displayMetrics
            ).toInt()
            ivParams.width= TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                (0.04 * screenwidth).toFloat(), context.resources.displayMetrics
            ).toInt()
            ivParams.height= TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                (0.04 * screenwidth).toFloat(), context.resources.displayMetrics
            ).toInt()
            layout.addView(iv, ivParams)
        } else {
            // Answer rows are the reverse of an open header: top corners square and bottom corners
            // rounded by the same radius. Under an open header, the two rows form one shape
            // rounded only at its outer corners.
            var shape = GradientDrawable()
            val corner = (screenwidth * 0.02).toFloat()
            shape.cornerRadii = floatArrayOf(0F,0F,0F,0F,TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,corner,context.getResources().getDisplayMetrics()).toInt().toFloat(),TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,corner,context.getResources().getDisplayMetrics()).toInt().toFloat(),TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,corner,context.getResources().getDisplayMetrics()).toInt().toFloat(),TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,corner,context.getResources().getDisplayMetrics()).toInt().toFloat())
            shape.setColor(Color.parseColor("#F1EFF9"))
            layout.setBackground(shape)
        }
        // The inner layout takes containerparams, so its margins and height are the ones set for
        // this row's region.
        container.addView(layout, containerparams)
        return container
    }
}
