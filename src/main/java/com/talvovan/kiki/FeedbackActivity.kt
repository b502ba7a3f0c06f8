/*
 * Builds a feedback form entirely in code inside a fragment: a header with a back icon and title,
 * a grid of categories parsed from a locally stored JSON list, a text field, a grid of up to four
 * picked images, a submit button and a hidden loading overlay. onCreateView must call head_layout,
 * list_layout and loading_layout in that order, because each adds views to main_layout and the
 * overlay added last sits above the form. Submitting goes through doCommit, which requires
 * non-empty text, shows the overlay and starts FeedbackCommitTask. On a background thread the task
 * uploads each picked image, joins the returned names and posts the form. It reads the fragment's
 * imageNodes, categoryNodes, select_index and feedbackEdit directly. onPostExecute hides the
 * overlay and shows either a success alert that closes the page or a busy alert.
 */
package com.talvovan.kiki

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.LinearInterpolator
import android.view.animation.TranslateAnimation
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.net.URLEncoder
import java.util.UUID

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class FeedbackActivity :Fragment() {
    /**
     * Request code that onRequestPermissionsResult compares against before it acts on a grant.
     */
    private val COMMIT_PERMISSION_REQUEST = 7

    /**
     * Header strip across the top; it holds the back icon and the title.
     */
    private lateinit var head_bg:FrameLayout
    /**
     * Full-screen overlay whose visibility is switched by showLoading and hideLoading around a
     * submit.
     */
    private lateinit var loading_node_bg:FrameLayout
    /**
     * Looked up from the host activity at the end of head_layout rather than from this fragment's
     * own layout.
     */
    private lateinit var fragment_content:FrameLayout

    private lateinit var categoryList:GridView
    private lateinit var imageList:GridView
    private lateinit var feedbackEdit: EditText
    private lateinit var bottom_line:TextView
    /**
     * Adapter position of the highlighted category. It starts at 0, each tap in the category grid
     * updates it, and commitFeedback reads it from the background thread to pick the title.
     */
    private var select_index = 0
    lateinit var listAdapter: FeedbackAdapter
    lateinit var imageAdapter: ImageAdapter
    /**
     * Backs the image grid. The entry named "ImageAdd" is the add tile, and the other entries
     * carry a picked uri. commitFeedback overwrites their names with the names the server returns.
     */
    lateinit var imageNodes:ArrayList<ImageItem>
    /**
     * Root container from the inflated layout; every view built in this class is added to it or to
     * one of its children.
     */
    private lateinit var main_layout:FrameLayout
    /**
     * Category entries shown in the first grid, filled once in list_layout from the stored
     * "feedback_items" JSON.
     */
    private lateinit var categoryNodes:ArrayList<FeedbackItem>

    /**
     * Slides the whole form down by its own height over 400 ms and pops the fragment only from
     * onAnimationEnd, so removal from the back stack waits for the slide instead of happening
     * here.
     */
    fun finish(){
        // The Y end value of 1 relative to self moves the view down by exactly its own height,
        // which takes it off its current position entirely.
        val animation = TranslateAnimation(
            Animation.RELATIVE_TO_SELF, 0f,Animation.RELATIVE_TO_SELF,0f,
            Animation.RELATIVE_TO_SELF,0f,Animation.RELATIVE_TO_SELF,1f)
        animation.setDuration(400);//动画持续时间
        animation.setAnimationListener(object: Animation.AnimationListener{
            override fun onAnimationRepeat(animation: Animation?) {

            }

            override fun onAnimationEnd(animation: Animation?) {
                // The !! assumes the fragment still has a fragment manager when the slide ends.
                fragmentManager!!.popBackStack()
            }

            override fun onAnimationStart(animation: Animation?) {

            }
        })
        main_layout!!.setAnimation(animation);
        main_layout!!.setVisibility(View.GONE);
    }

    /**
     * Builds the header. Sizes are taken as percentages of the screen measured in dp and turned
     * back into pixels with applyDimension. For example, a 1080x1920 px screen at density 3 is
     * 360x640 dp, so the header is 10% of 640 = 64 dp, which is 192 px.
     */
    fun head_layout(){
        // Pixels divided by density gives the screen size in dp; every percentage below is applied
        // to these values.
        val screen_width = resources.displayMetrics.widthPixels/resources.displayMetrics.density
        val screen_height = resources.displayMetrics.heightPixels/resources.displayMetrics.density

        head_bg = FrameLayout(activity)
        head_bg.setBackgroundColor(Color.parseColor("#FFFFFF"))
        var rlp = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT)
        rlp.gravity = Gravity.LEFT
        rlp.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,screen_width,resources.displayMetrics).toInt()
        rlp.height =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screen_height*0.1).toFloat(),resources.displayMetrics).toInt()
        main_layout!!.addView(head_bg,rlp)


        //back
        var backIcon = ImageView(activity)
        backIcon.setImageResource(R.drawable.back)
        backIcon.setOnClickListener(View.OnClickListener {
            finish();
        })
        rlp = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT)
        rlp.gravity = Gravity.LEFT
        // The back icon uses 4% of screen height for both width and height so it stays square; on
        // a 640 dp tall screen that is 25.6 dp each way.
        rlp.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screen_height*0.03).toFloat(),resources.displayMetrics).toInt()
        rlp.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screen_width*0.05).toFloat(),resources.displayMetrics).toInt()
        rlp.width =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screen_height*0.04).toFloat(),resources.displayMetrics).toInt()
        rlp.height =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screen_height*0.04).toFloat(),resources.displayMetrics).toInt()
        head_bg.addView(backIcon,rlp)

        //head_text
        var textView = TextView(activity)
        textView.setText(getString(R.string.Feedback))
        textView.setTextColor(Color.parseColor("#000444"))
        textView.setGravity(Gravity.CENTER)
        // setTextSize with one argument is in sp, so the title scales with screen width: 5% of 360
        // dp gives 18 sp.
        textView.setTextSize((screen_width*0.05).toFloat())
        textView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD))
        rlp = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT)
        rlp.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screen_height*0.01).toFloat(),resources.displayMetrics).toInt()
        // A 35% left margin plus a 30% width leaves 35% on the right, which centres the title
        // horizontally.
        rlp.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screen_width*0.35).toFloat(),resources.displayMetrics).toInt()
        rlp.gravity = Gravity.LEFT
        rlp.width =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screen_width*0.3).toFloat(),resources.displayMetrics).toInt()
        rlp.height =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screen_height*0.08).toFloat(),resources.displayMetrics).toInt()
        head_bg.addView(textView,rlp)

        fragment_content = activity!!.findViewById<FrameLayout>(R.id.fragment_content)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // The override only reacts to the request code; super is still called afterwards for every
        // code.
        Log.e("TAG", "onRequestPermissionsResult")
        // The code 7 matches COMMIT_PERMISSION_REQUEST. A grant goes straight on to
        // submitting, and a denial only shows a toast.
        if (requestCode == COMMIT_PERMISSION_REQUEST) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                doCommit()
            } else {
                Toast.makeText(activity!!,"Permission Denied",Toast.LENGTH_SHORT).show()
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }
    /**
     * Request code 10025 matches the picker started from the add tile in the image grid. A null
     * intent, as when the picker is backed out of, is ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 10025){
            if (data == null){
                return
            }
            var imgItem = ImageItem();
            // An empty name keeps the new entry from being mistaken for the add tile;
            // commitFeedback uploads every entry not named "ImageAdd".
            imgItem.setName("")
            imgItem.uri = data!!.getData()
            // New images are inserted just before the add tile, so it stays last. Starting from
            // [Add], three picks give [a,b,c,Add]. A fourth pick hits this branch: it drops the
            // tile at index 3 and appends, giving [a,b,c,d], so no add tile is left and no further
            // picks are possible.
            if (imageNodes!!.size>=4){
                imageNodes!!.removeAt(3)
                imageNodes!!.add(imgItem)
            }
            else{
                imageNodes!!.add(imageNodes!!.size-1,imgItem)
            }
            // The grid redraws from imageNodes only after this notification.
            imageAdapter!!.notifyDataSetChanged()
        }
    }

    /**
     * Builds the body below the header and stacks it by top margins measured from the 10% header.
     * With a 360x640 dp screen the category grid starts at 64 dp and is 108 dp tall. The text
     * field starts at 172 dp and is 198 dp tall. The image grid starts at 388 dp and is 72 dp
     * tall, and the button starts at 478 dp.
     */
    fun list_layout(){
        val screen_width = resources.displayMetrics.widthPixels/resources.displayMetrics.density
        val screen_height = resources.displayMetrics.heightPixels/resources.displayMetrics.density
        //bottom line
        bottom_line = TextView(activity)
        var rlp = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT)
        rlp.gravity = Gravity.BOTTOM
        rlp.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,screen_width,resources.displayMetrics).toInt()
        // A zero-height line pinned to the bottom, so it takes up no space.
        rlp.height =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,0f,resources.displayMetrics).toInt()
        main_layout!!.addView(bottom_line,rlp)

        categoryList = GridView(activity)
        categoryList!!.setBackgroundColor(Color.parseColor("#FF0000"))
        categoryList!!.selector = activity!!.getDrawable(R.drawable.transparent)
        // Three columns with STRETCH_COLUMN_WIDTH widen the 28% columns to fill the grid's 84%
        // width.
        categoryList!!.columnWidth =  TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screen_width*0.28).toFloat(),resources.displayMetrics).toInt()
        categoryList.numColumns=3
        categoryList.stretchMode= GridView.STRETCH_COLUMN_WIDTH
        categoryList.horizontalSpacing =5
        categoryList.verticalSpacing  =5
        categoryList.setBackgroundColor(Color.parseColor("#FFFFFF"))

        // System bar heights, looked up by name among the framework's dimens and converted to dp.
        var navResId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        var statusResId = getResources().getIdentifier("status_bar_height", "dimen", "android");

        var navHeight = getResources().getDimensionPixelSize(navResId) / getResources().getDisplayMetrics().density;
        var statusHeight = getResources().getDimensionPixelSize(statusResId) / getResources().getDisplayMetrics().density;

        rlp = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT)
        rlp.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screen_width*0.1).toFloat(),resources.displayMetrics).toInt()
        rlp.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screen_height*0.1).toFloat(),resources.displayMetrics).toInt()
        rlp.gravity = Gravity.TOP
        rlp.width =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screen_width*0.84).toFloat(),resources.displayMetrics).toInt()
        // The grid's height is 30% of screen width rather than of height, so it scales together
        // with its column widths.
        rlp.height =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screen_width*0.3).toFloat(),resources.displayMetrics).toInt()

        main_layout!!.addView(categoryList,rlp)

        categoryNodes = ArrayList<FeedbackItem>(0)

        // The stored value is expected to be a JSON array of objects whose "key" field becomes a
        // category name. If the text is not a JSON array, the exception is only logged and the
        // grid stays empty.
        val feedbackItems = CommUrlApi.getLocalKV(activity!!,"feedback_items")
        if(feedbackItems!!.length>0){
            try{
                var item_array = JSONArray(feedbackItems)
                Log.e("TAG","feedbackitems...res"+item_array.length())
                for (i in 0 until item_array.length()){
                    var fb_obj =item_array.get(i) as JSONObject
                    var fb_item = FeedbackItem()
                    // An object without "key" is still added, keeping whatever name FeedbackItem
                    // starts with, so grid positions stay aligned with array indices.
                    if(fb_obj.has("key")){
                        fb_item.name = fb_obj.get("key").toString()
                    }
                    Log.e("TAG","item..."+fb_item.name)
                    categoryNodes.add(fb_item)
                }
            } catch (e: JSONException) {
                e.printStackTrace();
            }
        }

        listAdapter = FeedbackAdapter(activity!!,R.layout.grid_items,categoryNodes)
        categoryList.adapter = listAdapter


        // Each tap parses the stored list again and uses it to check that the tapped position
        // exists. The highlight is then moved on the grid's visible child views, not in the
        // adapter data.
        categoryList.setOnItemClickListener{ parent, view, position, id ->
            val feedbackItems = CommUrlApi.getLocalKV(activity!!,"feedback_items")!!
            var fb_items = ArrayList<FeedbackItem>(0)
            if(feedbackItems!!.length>0){
                try{
                    var item_array = JSONArray(feedbackItems)
                for (i in 0 until item_array.length()){
                    var fb_obj =item_array.get(i) as JSONObject
                    var fb_item = FeedbackItem()
                    if(fb_obj.has("key")){
                        fb_item.name = fb_obj.get("key").toString()
                    }
                    Log.e("TAG","item..."+fb_item.name)
                    fb_items.add(fb_item)
                }
                } catch (e: JSONException) {
                e.printStackTrace();
            }
            }
            Log.e("TAG",(position+1).toString())
            if (fb_items!!.size>=position+1){
                Log.e("TAG",String.format("Click %s",fb_items!!.get(position).name))
                // getChildAt counts only visible children, so adapter positions are offset by
                // firstVisiblePosition. With select_index 4 and first visible 3, the child is 1.
                // If the previous item has scrolled off, the result is null and the safe calls
                // skip resetting it.
                var viewLast = categoryList.getChildAt(select_index - categoryList.firstVisiblePosition)
                var fb_holder = viewLast?.getTag() as FeedbackViewHolder?
                var drawable = GradientDrawable()
                // Converting to Int and back to Float rounds the corner radius down to whole
                // pixels.
                var radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screen_width*0.02).toFloat(),activity!!.resources.displayMetrics).toInt().toFloat()
                drawable.setCornerRadius(radius)
                // The previous item returns to the idle colour before the tapped item gets the
                // highlight colour, so at most one visible item is highlighted.
                drawable.setColor(Color.parseColor("#F1EFF9"))
                fb_holder?.item_bg?.setBackground(drawable)

                drawable = GradientDrawable()
                drawable.setCornerRadius(radius)
                drawable.setColor(Color.parseColor("#FCE24C"))
                var view = categoryList.getChildAt(position - categoryList.firstVisiblePosition)
                // The tapped view is always visible, so its tag is cast without a null check.
                fb_holder = view.getTag() as FeedbackViewHolder
                fb_holder.item_bg.setBackground(drawable)
                select_index = position
            }
        }

        //feedback text
        feedbackEdit = EditText(activity)
        feedbackEdit.setHint(getString(R.string.PlaceHolderFeedback))
        feedbackEdit.setHintTextColor(Color.parseColor("#626875"))
        feedbackEdit.setTextColor(Color.parseColor("#000444"))
        feedbackEdit.setTextSize((screen_width*0.045).toFloat())
        feedbackEdit.setGravity(Gravity.LEFT)
        feedbackEdit.setPadding(0,0,0,0)

        var radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screen_width*0.02).toFloat(),activity!!.resources.displayMetrics).toInt()
        var drawable = GradientDrawable()
        drawable.setCornerRadius(radius.toFloat())
        // A 1 px outline with rounded corners, in raw pixels rather than dp.
        drawable!!.setStroke(1,Color.parseColor("#677D87"))
        feedbackEdit!!.setBackground(drawable)

        rlp = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT)
        // The top margin is the header height plus the category grid height, which places the text
        // field right under the grid.
        rlp.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screen_width*0.3 + screen_height*0.1).toFloat(),resources.displayMetrics).toInt()
        rlp.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screen_width*0.1).toFloat(),resources.displayMetrics).toInt()
        rlp.gravity = Gravity.LEFT
        rlp.width =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screen_width*0.8).toFloat(),resources.displayMetrics).toInt()
        rlp.height =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screen_width*0.55).toFloat(),resources.displayMetrics).toInt()

        main_layout!!.addView(feedbackEdit,rlp)

        //image list
        imageList = GridView(activity)
        imageList!!.setBackgroundColor(Color.parseColor("#FF0000"))
        imageList!!.selector = activity!!.getDrawable(R.drawable.transparent)
        imageList!!.columnWidth =  TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screen_width*0.2).toFloat(),resources.displayMetrics).toInt()
        // Four columns match the four entries imageNodes can hold at most, and the 20%-of-width
        // height fits a single row.
        imageList.numColumns=4
        imageList.stretchMode= GridView.STRETCH_COLUMN_WIDTH
        imageList.horizontalSpacing =5
        imageList.verticalSpacing  =5
        imageList.setBackgroundColor(Color.parseColor("#FFFFFF"))

        rlp = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT)
        rlp.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screen_width*0.1).toFloat(),resources.displayMetrics).toInt()
        rlp.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screen_width*0.9 + screen_height*0.1).toFloat(),resources.displayMetrics).toInt()
        rlp.gravity = Gravity.TOP
        rlp.width =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screen_width*0.8).toFloat(),resources.displayMetrics).toInt()
        rlp.height =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screen_width*0.2).toFloat(),resources.displayMetrics).toInt()
        main_layout!!.addView(imageList,rlp)

        // The list is seeded with only the add tile; picked images are placed before it by
        // onActivityResult.
        imageNodes = ArrayList<ImageItem>(0)

        var imgItem = ImageItem();
        imgItem.setName("ImageAdd")
        imageNodes.add(imgItem)

        imageAdapter = ImageAdapter(activity!!,R.layout.grid_items,imageNodes)
        imageList.adapter = imageAdapter

        // Only a tap on the add tile opens the system content picker, restricted to openable
        // images and returned to onActivityResult with code 10025. Taps on picked images do
        // nothing.
        imageList.setOnItemClickListener{ parent, view, position, id ->
            Log.e("TAG",(position+1).toString())
            if(imageNodes!!.size>=position+1){
                if (imageNodes!![position].getName() == "ImageAdd"){
                    val intent = Intent(Intent.ACTION_GET_CONTENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("image/*");
                    startActivityForResult(intent, 10025);
                }
            }

        }

        //confirm
        var confirmBtn = TextView(activity)
        confirmBtn!!.setText(getString(R.string.FeedbackCommit))
        confirmBtn!!.setGravity(Gravity.CENTER)
        confirmBtn!!.setTextSize((screen_width*0.05).toFloat())
        confirmBtn!!.setTextColor(Color.parseColor("#000444"))
        rlp = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT)
        // Placed 5% of width below the bottom of the image grid (90% + 20% of width, plus the
        // header).
        rlp.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screen_width*1.15 + screen_height*0.1).toFloat(),resources.displayMetrics).toInt()
        rlp.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screen_width*0.1).toFloat(),resources.displayMetrics).toInt()
        rlp.gravity = Gravity.LEFT
        rlp.width =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screen_width*0.8).toFloat(),resources.displayMetrics).toInt()
        rlp.height =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screen_height*0.08).toFloat(),resources.displayMetrics).toInt()

        radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screen_width*0.02).toFloat(),resources.displayMetrics).toInt()
        drawable = GradientDrawable()
        drawable.setCornerRadius(radius.toFloat())
        drawable.setColor(Color.parseColor("#FCE24C"))

        confirmBtn.setBackground(drawable)
        // Tapping the button runs the same doCommit that a permission grant runs.
        confirmBtn!!.setOnClickListener(View.OnClickListener {
            doCommit()
        })
        main_layout!!.addView(confirmBtn,rlp)
    }

    /**
     * Builds a full-screen dim overlay that starts hidden, with a centred black rounded square
     * holding a spinning image. Because the overlay is clickable, while it is visible it absorbs
     * touches meant for the form beneath, so the button cannot be tapped again during a submit.
     */
    fun loading_layout(){
        val screen_width = resources.displayMetrics.widthPixels/resources.displayMetrics.density
        val screen_height = resources.displayMetrics.heightPixels/resources.displayMetrics.density

        loading_node_bg = FrameLayout(activity!!)
        // Alpha 160 out of 255 dims the form to roughly 63% black.
        loading_node_bg!!.setBackgroundColor(Color.argb(160,0,0,0))
        loading_node_bg.setVisibility(View.GONE)
        loading_node_bg.setClickable(true)

        var rlp = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT)
        rlp.gravity = Gravity.CENTER
        main_layout!!.addView(loading_node_bg,rlp)

        var loading_node = FrameLayout(activity)
        loading_node.setBackgroundColor(Color.argb(160,0,0,0))
        loading_node.setClickable(true)
        loading_node.setVisibility(View.VISIBLE)

        val node_rlp = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT)
        node_rlp.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,0f,resources.displayMetrics).toInt()
        // The explicit width and height replace the MATCH_PARENT values given above, so the inner
        // box is a 24%-of-width square.
        node_rlp.width =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screen_width*0.24).toFloat(),resources.displayMetrics).toInt()
        node_rlp.height =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screen_width*0.24).toFloat(),resources.displayMetrics).toInt()
        node_rlp.gravity = Gravity.CENTER

        var drawable = GradientDrawable()
        val radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screen_width*0.02).toFloat(),resources.displayMetrics).toInt()
        drawable.setCornerRadius(radius.toFloat())
        drawable.setColor(Color.parseColor("#000000"))
        loading_node.setBackground(drawable)

        var loading_gif = ImageView(activity)
        loading_gif!!.setBackgroundResource(R.drawable.loading)
        rlp = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT)
        rlp!!.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,0f,resources.displayMetrics).toInt()
        rlp.gravity = Gravity.CENTER
        rlp.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screen_width*0.10).toFloat(),resources.displayMetrics).toInt()
        rlp.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screen_width*0.10).toFloat(),resources.displayMetrics).toInt()

        // The rotation starts now, while the overlay is still hidden; the linear interpolator
        // keeps the spin at a constant speed.
        var animation = AnimationUtils.loadAnimation(activity,R.drawable.rotate_ani_slow);
        animation.setInterpolator(LinearInterpolator());
        loading_gif.startAnimation(animation);

        loading_node.addView(loading_gif,rlp)

        var tips = TextView(activity)
        tips.setText("")
        tips.setTextColor(Color.rgb(255,255,255))
        tips.setTextSize((screen_height*0.015).toFloat())
        tips.setGravity(Gravity.CENTER)
        rlp = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT)
        rlp!!.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screen_width*0.095).toFloat(),resources.displayMetrics).toInt()
        rlp.gravity = Gravity.CENTER
        rlp.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screen_width*0.25).toFloat(),resources.displayMetrics).toInt()
        rlp.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screen_width*0.10).toFloat(),resources.displayMetrics).toInt()

        loading_node_bg.addView(loading_node,node_rlp)


    }
    /**
     * Called by doCommit just before the task starts; onPostExecute hides the overlay again.
     */
    fun showLoading(){
        loading_node_bg.setVisibility(View.VISIBLE)
    }
    fun hideLoading(){
        loading_node_bg.setVisibility(View.GONE)
    }
    /**
     * A nested class, not an inner one, so it reaches the fragment only through _this, which is
     * set from the first execute argument in doInBackground. jsonObj keeps the last response that
     * was parsed.
     */
    class FeedbackCommitTask: AsyncTask<Fragment, Void, String>() {
        lateinit var context:Context
        lateinit var jsonObj: JSONObject
        lateinit var _this:FeedbackActivity
        override fun onPreExecute() {
        }
        //此方法在后台线程执行，完成任务的主要工作，通常需要较长的时间。
        override fun doInBackground(vararg params: Fragment): String? {
            Log.e("TAG","doInBackground")
            // If the fragment is no longer attached, the task returns before _this is set;
            // onPostExecute then sees _this uninitialized and returns without touching the UI.
            context = (params!![0]!!.activity) ?: return ""
            _this = params!![0]!! as FeedbackActivity
            // Runs on the background thread and reads the fragment's lists and text field from
            // there.
            return commitFeedback(context!!);
        }




        /**
         * Decodes the picture at fileUri into a Bitmap and re-encodes it as JPEG at quality 90 in
         * memory. It then posts the bytes as a single multipart/form-data part named
         * "upload_file". On HTTP 200 it returns the "img" field of the JSON reply. A non-200
         * status, a reply without "img", a malformed URL or an IOException all end in an empty
         * string, which commitFeedback treats as failure.
         */
        fun uploadImg( fileUri:Uri,  url:String):String{
            try {
                var bitmap = MediaStore.Images.Media.getBitmap(context!!.getContentResolver(), fileUri);
                var baos = ByteArrayOutputStream()
                bitmap!!.compress(Bitmap.CompressFormat.JPEG, 90, baos);
                var bais = ByteArrayInputStream(baos.toByteArray());

                var topSb = StringBuffer()
                var lineEnd = "\r\n"
                var twoHyphens = "--"
                // A random UUID serves as the part boundary, so it is very unlikely to occur
                // inside the image bytes.
                var boundary = UUID.randomUUID().toString()

                topSb.append(twoHyphens + boundary + lineEnd);
                topSb.append("Content-Disposition: form-data; name=\"" + "upload_file" + "\"; filename=\""
                    + "img.png" + "\"" + lineEnd);
                topSb.append("Content-Type: " + "application/octet-stream" + lineEnd);
                topSb.append(lineEnd);

                var bottomSb = StringBuffer()
                // The closing boundary is the same marker with "--" appended, which ends the
                // multipart body.
                bottomSb.append(lineEnd + twoHyphens + boundary + twoHyphens + lineEnd);

                // Kotlin's toByteArray encodes in UTF-8, and the ASCII-only header strings give
                // one byte per character.
                var btTop:ByteArray = topSb.toString().toByteArray()
                var btBottom:ByteArray = bottomSb.toString().toByteArray()

                val httpUrl: URL = URL(url)
                val httpURLConnection: HttpURLConnection = httpUrl.openConnection() as HttpURLConnection
                httpURLConnection.setDoOutput(true)
                httpURLConnection.setDoInput(true)
                httpURLConnection.setUseCaches(false)
                httpURLConnection.setRequestMethod("POST")
                httpURLConnection.setRequestProperty("Charset", "UTF-8")
                httpURLConnection.setRequestProperty("Content-Type","multipart/form-data; boundary=" + boundary);

                // The length is header plus trailer plus image. The header is always 154 bytes: 40
                // for the boundary line, 72 for the disposition line, 40 for the type line and 2
                // for the blank line. The trailer is 44 bytes, so a 200000-byte JPEG gives 200198.
                var szLen:String = (btTop.size + btBottom.size + baos.toByteArray().size).toString();
                httpURLConnection.setRequestProperty("Content-Length", szLen);

                var out:OutputStream? = null
                out = httpURLConnection.getOutputStream()
                out!!.write(btTop)
                // write image
                Log.e("TAG","filesize:"+baos.toByteArray().size)

                var isread:Int = 0
                val buffer:ByteArray = ByteArray(1024);
                // also stores the read count in isread before the comparison, so each chunk of up
                // to 1024 bytes is written with its real length until read returns -1.
                while ((bais.read(buffer).also({ isread = it })) != -1) {
                    out!!.write(buffer , 0, isread);
                }
                bais.close()

                out!!.write(btBottom);
                out!!.close();

                if (httpURLConnection.getResponseCode() == 200) {
                    var bodyResult = httpURLConnection.getInputStream().use { stream ->
                        stream.reader().use { reader ->
                            reader.readText()
                        }
                    }
                    var jsonObj = JSONObject(bodyResult)
                    if (jsonObj!!.has("img")){
                        return jsonObj!!.get("img").toString()
                    }
                    return ""
                }

            } catch (e: MalformedURLException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            }
            return ""
        }
        /**
         * Returns the raw response of the feedback post, or an empty string on any failure. Both
         * endpoints come from the local store, and an empty value for either one stops the submit.
         * Images are uploaded in list order, and the first failed upload stops the whole submit
         * before anything is posted.
         */
        fun commitFeedback(context: Context): String {
            var urlStr:String = CommUrlApi.getLocalKV(context!!,"api_feedback")!!
            Log.e("TAG",urlStr!!)
            if (urlStr!!.length == 0){
                return ""
            }
            var uploadUrlStr:String = CommUrlApi.getLocalKV(context!!,"api_uploadimg")!!
            Log.e("TAG",uploadUrlStr!!)
            if (uploadUrlStr!!.length == 0){
                return ""
            }
            var imgName:String = ""
            for (i in 0..(_this!!.imageNodes!!.size-1)){
                if (_this!!.imageNodes!![i].getName() != "ImageAdd"){
                    Log.e("TAG","filename:"+_this!!.imageNodes!![i].getFileName())
                    // The name is overwritten with the upload result. A failed entry is left with
                    // an empty name, which is still not "ImageAdd", so a later submit uploads it
                    // again.
                    _this!!.imageNodes!![i].setName(uploadImg(_this!!.imageNodes!![i].uri!!,uploadUrlStr))
                    if (_this!!.imageNodes!![i].getName() == ""){
                        return ""
                    }
                    else{
                        // Each name is prefixed with ";", so uploads returning "a.jpg" and "b.jpg"
                        // give ";a.jpg;b.jpg". The string is appended to the parameters without
                        // URL encoding.
                        imgName = imgName+";"+_this!!.imageNodes!![i].getName()
                    }
                }
                Log.e("TAG","Name:"+_this!!.imageNodes!![i].getName())
            }
            // The title is the name of the highlighted category. select_index starts at 0, so the
            // first category is sent if the user never taps one; with no categories it is empty.
            var urlParams = "code=" + CommUrlApi.getLocalKV(context!!,"code") + "&unicode=" + CommUrlApi.getUniqueId(context!!)+"&title="+URLEncoder.encode(_this.categoryNodes!!.getOrNull(_this!!.select_index)?.name ?: "", "UTF-8") + "&desc="+URLEncoder.encode(_this!!.feedbackEdit!!.text.toString(), "UTF-8")+"&imgs="+imgName;

            // The result goes to onPostExecute as returned, except that a non-empty reply which is
            // not JSON is replaced by an empty string below.
            var responseStr  = CommUrlApi.postContents(context, urlStr, urlParams!!);
            Log.e("TAG",responseStr)
            if (responseStr.length > 0) {
                try {
                    jsonObj = JSONObject(responseStr)

                } catch (e: JSONException) {
                    e.printStackTrace()
                    return ""
                }
            }
            return  responseStr
        }
        /**
         * Success is only a JSON reply whose "status" parses to 1. An empty result, a missing
         * status, any other code or unparseable JSON all fall through to the busy alert at the
         * end.
         */
        override fun onPostExecute(result: String) {
            // The overlay is hidden before either alert, so the alert is not covered by the
            // loading screen.
            // a page already closed gets nothing
            if (!::_this.isInitialized || _this.activity == null) return
            _this.hideLoading()
            if (result.length > 0) {
                try {
                    jsonObj = JSONObject(result)
                    jsonObj?.let {
                        if (it.has("status")) {
                            var ret_code = Integer.parseInt(it!!.get("status").toString())
                            if (ret_code == 1) {
                                CommUrlApi.build_alert(
                                    _this.activity!!,
                                    _this.activity!!.getString(R.string.Tips),
                                    _this.activity!!.getString(R.string.CommitSucc),
                                    _this.activity!!.getString(R.string.Confirm),
                                    {
                                        // Confirming the success alert closes the form with the
                                        // same slide-down used by the back icon.
                                        _this.finish()
                                    }
                                )
                                return
                            }
                        }
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

            }
            CommUrlApi.build_alert(_this.activity!!,
                _this.activity!!.getString(R.string.Tips),
                _this.activity!!.getString(R.string.ServerBusy),
                _this.activity!!.getString(R.string.Confirm),{})
        }
    }

    /**
     * The text is the only required input; with no category tapped the first one is sent, and with
     * no images the imgs value is empty. Empty text shows an alert and starts nothing.
     */
    fun doCommit(){
        val feedbackDesc = feedbackEdit!!.text
        if (feedbackDesc!!.length == 0){
            CommUrlApi.build_alert(activity!!,
                getString(R.string.Tips),
                getString(R.string.EmptyFeedback),
                getString(R.string.Confirm),{})
            return
        }
        showLoading()

        // A new task is created for every submit, since one AsyncTask instance can only be
        // executed once. The fragment itself is passed as params[0].
        FeedbackCommitTask().execute(this)
    }
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ):View {
        // The view is inflated without attaching; the fragment manager adds the returned root to
        // the container.
        var layoutView = inflater.inflate(R.layout.layout_fragment,container,false)
        // The views built by the three layout methods go into this container rather than directly
        // into the inflated root.
        main_layout = layoutView.findViewById<FrameLayout>(R.id.kiki_fragment_main)
        main_layout!!.setBackgroundColor(Color.parseColor("#FFFFFF"))
        head_layout()
        list_layout()
        loading_layout()
        return layoutView
    }
    /**
     * A task that is still running is not cancelled here; its onPostExecute checks whether the
     * fragment still has an activity before it shows anything.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
