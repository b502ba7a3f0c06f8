/*
 * Renders each ShareItem as a tile in a two-column grid: a rounded background, an icon looked up
 * by name among the app's drawables, and a white name label. getView ignores rowView and builds a
 * new FrameLayout on each call. It adds the three views in that order, so the label is drawn last,
 * on top. The column decides the left margins of the background and the icon. All sizes come from
 * the screen width in dp except the text size, which comes from the height.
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
import android.widget.ImageView
import android.widget.TextView

import java.util.ArrayList

public class GridAdapter (context: Context,
     resource: Int, list: ArrayList<ShareItem>) :
    ArrayAdapter<ShareItem?>(context, resource, list) {
    override fun getView(position: Int, rowView: View?, parent: ViewGroup): View {
        // 단위 얻기 시작

        // 어떤 항목을 보여줄 것인지 결정
        val listviewItem = getItem(position)
        // Two items per row, so even positions go in the left column and odd ones in the right.
        val col = position % 2
        val row = position / 2

        // 위 코드가 위치하고 있는 곳에서 화면 가로 길이 추출
        val width = context.resources.displayMetrics.widthPixels
        // 밀도 추출
        val density = context.resources.displayMetrics.density
        val widthDP = width / density



        // 위 코드가 위치하고 있는 곳에서 화면 세로 길이 추출
        val height = context.resources.displayMetrics.heightPixels
        // Only the label's text size uses heightDP.
        val heightDP = height / density
        // 단위 얻기 종료

        // 공통으로 사용되는 View를 동적으로 작성
        val inflater = LayoutInflater.from(context)
        val itemView = inflater.inflate(R.layout.grid_item, null)

        //개별 요소 작성
        var layout = FrameLayout(context);
        var item_bg = TextView(context)

        item_bg.setBackgroundColor(Color.parseColor("#F1EFF9"))
        val gridparams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT)

        val iconparams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT)


            // Left tiles start 0.1 of the width in, right ones 0.03. In both columns the icon sits
            // 0.06 of the width further right than its background, for example 36 and 57.6 dp for
            // a left tile at 360 dp.
            if (col == 0) {
                gridparams.leftMargin = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    (0.1 * widthDP).toFloat(), context.resources.displayMetrics
                ).toInt()


                iconparams.leftMargin = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    (0.16 * widthDP).toFloat(), context.resources.displayMetrics
                ).toInt()
            } else {
                gridparams.leftMargin = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    (0.03 * widthDP).toFloat(), context.resources.displayMetrics
                ).toInt()


                iconparams.leftMargin = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    (0.09 * widthDP).toFloat(), context.resources.displayMetrics
                ).toInt()
            }
        gridparams.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, (0.03 * widthDP).toFloat(),
            context.resources.displayMetrics
        ).toInt()
            // The background is 0.38 by 0.12 of the width, 136.8 by 43.2 dp at 360 dp, and starts
            // 10.8 dp below the top.
            gridparams.width = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, (0.38 * widthDP).toFloat(),
                context.resources.displayMetrics
            ).toInt()
            gridparams.height = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, (0.12 * widthDP).toFloat(),
                context.resources.displayMetrics
            ).toInt()

            val shape = GradientDrawable()
            shape.cornerRadius = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                (0.02 * widthDP).toFloat(),
                context.getResources().getDisplayMetrics()
            ).toInt().toFloat()
            shape.setColor(Color.parseColor("#F1EFF9"))
            item_bg!!.setBackground(shape)
            layout.addView(item_bg, gridparams)


            val icon = ImageView(context)
            // The item must not be null, and its icon string, once lowercased, is looked up as a
            // drawable name in this app's package.
            val iconName = listviewItem!!.icon
            val resourceID =
                context.resources.getIdentifier(
                    iconName.lowercase(),
                    "drawable",
                    context.packageName
                )
            // getIdentifier returns 0 when no drawable has that name, and then the icon view is
            // still added but with no image.
            if (resourceID > 0) {
                icon.setBackgroundResource(
                    context.resources.getIdentifier(
                        iconName.lowercase(),
                        "drawable",
                        context.packageName
                    )
                )
            }

            // The icon is 0.26 by 0.055 of the width, 93.6 by 19.8 dp at 360 dp, and starts 23.4
            // dp below the top. That keeps it inside the background's span of 10.8 to 54 dp.
            iconparams.topMargin = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, (0.065 * widthDP).toFloat(),
                context.resources.displayMetrics
            ).toInt()
            iconparams.gravity = Gravity.LEFT
            iconparams.width = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, (0.26 * widthDP).toFloat(),
                context.resources.displayMetrics
            ).toInt()
            iconparams.height = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, (0.055 * widthDP).toFloat(),
                context.resources.displayMetrics
            ).toInt()
            layout.addView(icon, iconparams)


        // White label, drawn over the background and icon because it is added last.
        val txt = TextView(context);
        txt.setText(listviewItem!!.name)
        txt.setTextColor(Color.rgb(255, 255, 255));
        // Text size in sp comes from the screen height: 0.015 of 780 dp gives 11.7.
        txt.setTextSize((0.015 * heightDP).toFloat());
        txt.gravity = Gravity.CENTER;
        val textparams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);
        // Unlike the background and icon, the label's margins do not change with the column. It is
        // always 0.12 of the width from the left and 0.01 from the top, with a box of 0.22 by 0.14
        // of the width.
        textparams.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.01* widthDP).toFloat(), context.resources.displayMetrics
        ).toInt()
        textparams.leftMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.12* widthDP).toFloat(), context.resources.displayMetrics
        ).toInt()
        textparams.gravity = Gravity.LEFT
        textparams.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.22* widthDP).toFloat(), context.resources.displayMetrics
        ).toInt()
        textparams.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.14* widthDP).toFloat(), context.resources.displayMetrics
        ).toInt()
        layout.addView(txt, textparams)

        return layout;
    }
}
