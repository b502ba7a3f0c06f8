/*
 * Builds each cell of a picture grid from a list of ImageItem objects. An item named "ImageAdd"
 * shows a fixed add graphic. Any other item shows the bitmap loaded from its uri, plus a small
 * close icon that deletes that item. Every call builds a new FrameLayout, and all sizes are
 * fractions of the screen width in dp, so cells scale with the device rather than with the parent
 * view.
 */
package com.talvovan.kiki

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.provider.MediaStore
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.TextView

class ImageAdapter(context: Context, resource: Int, objects: ArrayList<ImageItem>) : ArrayAdapter<ImageItem>(
    context, resource, objects
) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // The !! makes a null item at this position throw instead of producing an empty cell.
        val imageItem = getItem(position)!!
        val row = position / 4
        val col = position % 4
        // Screen width in dp: 1080 px at density 3 gives 360. Each size below is a fraction of
        // this value, turned back into pixels by applyDimension.
        val width: Double = (context.resources.displayMetrics.widthPixels / context.resources.displayMetrics.density).toDouble()
        val height = context.resources.displayMetrics.heightPixels.toFloat() / context.resources.displayMetrics.density

        LayoutInflater.from(context).inflate(R.layout.grid_item, null)
        val fl = FrameLayout(context)
        val image = TextView(context)
        if (imageItem.getName() == "ImageAdd") {
            image.setBackgroundResource(R.drawable.image_add)
        } else {
            // getBitmap reads the image for the item's uri through the content resolver and throws
            // out of getView if it cannot be opened. An unassigned lateinit uri also throws here.
            val bitmap = MediaStore.Images.Media
                .getBitmap(context.contentResolver, imageItem.uri)
            image.setBackgroundDrawable(BitmapDrawable(bitmap))
        }
        val params = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        // The image is a square of 0.18·width dp under a 0.01·width top margin. At width 360 that
        // is 64.8 dp, or 194 px at density 3 once toInt truncates.
        params.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (width * 0.01).toFloat(),
            context.resources.displayMetrics
        ).toInt()
        params.gravity = Gravity.LEFT
        params.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (width * 0.18).toFloat(),
            context.resources.displayMetrics
        ).toInt()
        params.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (width * 0.18).toFloat(),
            context.resources.displayMetrics
        ).toInt()
        fl.addView(image, params)

        // The close icon spans 0.11 to 0.17 of width and starts 0.02 down, so it sits inside the
        // top-right corner of the image's 0 to 0.18 square.
        val remove = TextView(context)
        remove.setBackgroundResource(R.drawable.close)
        val removeParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        removeParams.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (width * 0.02).toFloat(), context.resources.displayMetrics
        ).toInt()
        removeParams.leftMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (width * 0.11).toFloat(), context.resources.displayMetrics
        ).toInt()
        removeParams.gravity = Gravity.LEFT
        removeParams.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (width * 0.06).toFloat(), context.resources.displayMetrics
        ).toInt()
        removeParams.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (width * 0.06).toFloat(), context.resources.displayMetrics
        ).toInt()
        // Only real pictures get the close icon; the add tile has none, so it cannot be removed
        // from here.
        if (imageItem.getName() != "ImageAdd") {
            fl.addView(remove, removeParams)

            // The listener captures this cell's imageItem, so a tap removes that object from the
            // adapter's list and then redraws the grid.
            remove.setOnClickListener(object : View.OnClickListener {
                override fun onClick(p0: View?) {
                    this@ImageAdapter.remove(imageItem)
                    this@ImageAdapter.notifyDataSetChanged()

                }

            })
        }

        return fl
    }
}
