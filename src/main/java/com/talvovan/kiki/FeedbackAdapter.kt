/*
 * Renders each FeedbackItem as a fixed-size rounded tile with its name centred on top, treating
 * positions as a three-column grid. getView ignores rowView and builds a new FrameLayout on each
 * call. It stacks a background TextView and a label TextView that share the same size and top
 * margin, so the label fills the tile. Sizes come from the screen width in dp, and only the tile
 * at position 0 gets the highlight colour.
 */
package com.talvovan.kiki

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.TextView

import java.util.ArrayList

public class FeedbackAdapter (context: Context,
    resource: Int, list: ArrayList<FeedbackItem>) :
    ArrayAdapter<FeedbackItem?>(context, resource, list) {
    override fun getView(position: Int, rowView: View?, parent: ViewGroup): View {
        // 어떤 항목을 보여줄 것인지 결정
        val listviewItem: FeedbackItem? = getItem(position)
        // Three items per row, so position 4 gives row 1 and col 1. Only row 0 col 0, which is
        // position 0, changes the colour below.
        val col = position % 3
        val row = position / 3

        // 위 코드가 위치하고 있는 곳에서 화면 가로 길이 추출
        val width = context.resources.displayMetrics.widthPixels
        // 밀도 추출
        val density = context.resources.displayMetrics.density
        // Pixels divided by density gives the width in dp, for example 1080 at density 3 is 360.
        val widthDP = width / density



        // 위 코드가 위치하고 있는 곳에서 화면 세로 길이 추출
        val height = context.resources.displayMetrics.heightPixels
        // 단위 얻기 종료

        // 공통으로 사용되는 View를 동적으로 작성
        val inflater = LayoutInflater.from(context)
        val gridItem = inflater.inflate(R.layout.grid_item, null)

        //개별 요소 작성
        //main layout container
        var layout = FrameLayout(context);

        // The holder keeps the background view and is attached to the layout as its tag.
        val holder = FeedbackViewHolder();
        holder.item_bg = TextView(context)

        val gridparams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);
        FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);
        gridparams.leftMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            0* widthDP, context.resources.displayMetrics
        ).toInt()
        gridparams.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.03* widthDP).toFloat(), context.resources.displayMetrics
        ).toInt()
        // The tile is 0.24 by 0.1 of the width, 86.4 by 36 dp at 360 dp, with 0.03 of the width
        // above it and no left margin.
        gridparams.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.24* widthDP).toFloat(), context.resources.displayMetrics
        ).toInt()
        gridparams.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.1 * widthDP).toFloat(), context.resources.displayMetrics
        ).toInt()

        val bgshape = GradientDrawable()
        // Corners are rounded by 0.02 of the width, 7.2 dp at 360 dp, truncated to whole pixels.
        bgshape.cornerRadius = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.02* widthDP).toFloat(),
            context.getResources().getDisplayMetrics()
        ).toInt().toFloat()
        if (row == 0 && col == 0) {
            bgshape.setColor(Color.parseColor("#FCE24C"))
        } else {
            bgshape.setColor(Color.parseColor("#F1EFF9"))
        }
        holder.item_bg.setBackground(bgshape)

        val txt = TextView(context);
        // Items must not be null here: the !! throws NullPointerException, even though the
        // adapter's element type allows null.
        txt.setText(listviewItem!!.name)
        txt.setTextColor(Color.rgb(0, 4, 68));
        // Text size in sp, 14.4 at 360 dp.
        txt.setTextSize((0.04 * widthDP).toFloat());
        txt.gravity = Gravity.CENTER;
        val textparams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);
        textparams.leftMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            0* widthDP, context.resources.displayMetrics
        ).toInt()
        // Same margins and size as the background, so the centred text lines up with the tile.
        textparams.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.03* widthDP).toFloat(), context.resources.displayMetrics
        ).toInt()
        textparams.gravity = Gravity.LEFT
        textparams.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.24* widthDP).toFloat(), context.resources.displayMetrics
        ).toInt()
        textparams.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.1* widthDP).toFloat(), context.resources.displayMetrics
        ).toInt()

        layout.setTag(holder);
        layout.addView(holder.item_bg, gridparams)
        layout.addView(txt, textparams)

        return  layout
    }
}
