/*
 * Adds a guide step's checklist to a caller's vertical layout, with reference images from app
 * assets that start hidden. Tapping an image opens it in a full-screen dialog, where it can be
 * dragged and pinch-zoomed. The panel tracks only one enlarged dialog at a time, and dismiss
 * closes it. The nested zoom view builds one matrix from a fit-to-view scale times a user zoom
 * factor of 1 to 6, and clamps the translation again after each change.
 */
package cn.torrotra.capture.ui

import android.app.Activity
import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import cn.torrotra.capture.data.GuideVisualStep

class GuideVisualPanel(private val activity: Activity) {
    /**
     * The enlarged dialog that is open now, or null. enlarge replaces it, and the dialog's dismiss
     * listener clears it.
     */
    private var enlarged: Dialog? = null

    fun dismiss() {
        enlarged?.dismiss()
        enlarged = null
    }

    private fun label(value: String, size: Float = 16f) = TextView(activity).apply {
        text = value; textSize = size; setTextColor(Color.rgb(31, 65, 54)); setPadding(0, 12, 0, 12)
    }

    /**
     * The notice goes at the end of the hidden image section, so it appears only once the toggle
     * opens that section.
     */
    fun append(parent: LinearLayout, step: GuideVisualStep, notice: String) {
        parent.addView(label(step.title, 20f))
        if (step.deliverable.isNotBlank()) parent.addView(label(step.deliverable))
        if (step.target.isNotBlank()) parent.addView(label("拍哪些设备\n${step.target}", 14f))
        parent.addView(label("按这张清单拍", 17f))
        step.actions.forEachIndexed { index, action -> parent.addView(label("${index + 1}. $action")) }
        parent.addView(label("拍完确认\n" + step.mustSee.joinToString("\n") { "• $it" }, 14f))

        val detail = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; visibility = View.GONE }
        val toggle = Button(activity).apply {
            text = "看位置参考图"
            setOnClickListener {
                // The open or closed state is read from the detail view on each click, so the view
                // holds no separate flag.
                val open = detail.visibility != View.VISIBLE
                detail.visibility = if (open) View.VISIBLE else View.GONE
                text = if (open) "收起位置参考图" else "看位置参考图"
            }
        }
        parent.addView(toggle)
        parent.addView(detail)
        step.frames.forEach { frame ->
            detail.addView(label(frame.caption, 15f))
            // Any failure to open or decode the asset becomes null, so the frame shows a fallback
            // line instead of throwing.
            val bitmap = runCatching { activity.assets.open(frame.image).use(BitmapFactory::decodeStream) }.getOrNull()
            if (bitmap == null) {
                detail.addView(label("图片暂时打不开，请按上面的清单找设备。"))
                // This skips only the current frame, and the frames after it still load.
                return@forEach
            }
            val image = ImageView(activity).apply {
                setImageBitmap(bitmap); adjustViewBounds = true; scaleType = ImageView.ScaleType.FIT_CENTER
                contentDescription = "${frame.alt}，点击放大"
                setOnClickListener { enlarge(bitmap, frame.alt) }
            }
            // Width matches the parent and height wraps the image; together with adjustViewBounds,
            // this keeps the aspect ratio.
            detail.addView(image, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
            detail.addView(Button(activity).apply {
                text = "放大这张图"
                setOnClickListener { enlarge(bitmap, frame.alt) }
            })
        }
        detail.addView(label(notice, 12f))
    }

    private fun enlarge(bitmap: Bitmap, description: String) {
        // The previous dialog is closed first, so at most one enlarged dialog exists.
        dismiss()
        // The dismiss listener may fire after a newer dialog is already stored in enlarged, and
        // the identity check keeps that newer one tracked.
        val dialog = Dialog(activity).also { shown -> enlarged = shown; shown.setOnDismissListener { if (enlarged === shown) enlarged = null } }
        val layout = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(Color.rgb(237, 242, 238)) }
        layout.addView(TextView(activity).apply { text = "拖动查看 · 双指缩放"; textSize = 18f; setPadding(16, 16, 16, 16) })
        val zoom = ZoomImage(activity, bitmap).apply { contentDescription = description }
        // A zero height with weight 1 gives the image all the space left between the title and the
        // buttons.
        layout.addView(zoom, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        val actions = LinearLayout(activity)
        // The buttons zoom around the view centre. Starting from factor 1, zoom in gives 1.5 and
        // then 2.25, while zoom out at 1 stays at 1 because of the clamp.
        listOf("放大＋" to { zoom.zoom(1.5f) }, "缩小−" to { zoom.zoom(1f / 1.5f) }, "关闭" to { dialog.dismiss() }).forEach { (title, run) ->
            actions.addView(Button(activity).apply { text = title; setOnClickListener { run() } }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        }
        layout.addView(actions); dialog.setContentView(layout); dialog.show(); dialog.window?.setLayout(MATCH_PARENT, MATCH_PARENT)
    }

    private class ZoomImage(activity: Activity, private val bitmap: Bitmap) : ImageView(activity) {
        private val transform = Matrix()
        /**
         * fit is the scale that fits the whole bitmap in the view, and factor is the user's zoom
         * on top of it.
         */
        private var fit = 1f
        private var factor = 1f
        private var lastX = 0f
        private var lastY = 0f
        /**
         * This is the finger whose movement drags the image.
         */
        private var activePointer = MotionEvent.INVALID_POINTER_ID
        private val detector = ScaleGestureDetector(activity, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
            override fun onScale(scaleDetector: ScaleGestureDetector): Boolean {
                zoom(scaleDetector.scaleFactor, scaleDetector.focusX, scaleDetector.focusY)
                return true
            }
        })

        init {
            setImageBitmap(bitmap)
            scaleType = ImageView.ScaleType.MATRIX
        }

        override fun onSizeChanged(w: Int, h: Int, ow: Int, oh: Int) {
            super.onSizeChanged(w, h, ow, oh)
            // For example, a 1080x1920 view with a 2000x1000 bitmap gives min(0.54, 1.92) = 0.54,
            // so the width fills the view. A resize also resets the zoom.
            fit = minOf(w / bitmap.width.toFloat(), h / bitmap.height.toFloat())
            factor = 1f
            transform.setScale(fit, fit)
            constrain()
        }

        fun zoom(ratio: Float, x: Float = width / 2f, y: Float = height / 2f) {
            // For example, factor 5 with ratio 1.5 gives 7.5, clamped to 6. Post-scaling by 6/5
            // around the focus keeps the matrix scale equal to fit times factor.
            val next = (factor * ratio).coerceIn(1f, 6f)
            transform.postScale(next / factor, next / factor, x, y)
            factor = next
            constrain()
        }

        // Centers the image when smaller than the view, otherwise keeps its edges from leaving the view.
        private fun constrain() {
            val value = FloatArray(9)
            transform.getValues(value)
            // These are the scaled image's width and height, taken from fit and factor rather than
            // read from the matrix.
            val right = bitmap.width * fit * factor
            val bottom = bitmap.height * fit * factor
            // For a 1080-wide view, a 540-wide image is centred at tx 270. A 2160-wide image has
            // its tx clamped to between -1080 and 0.
            val tx = if (right < width) (width - right) / 2f else value[Matrix.MTRANS_X].coerceIn(width - right, 0f)
            val ty = if (bottom < height) (height - bottom) / 2f else value[Matrix.MTRANS_Y].coerceIn(height - bottom, 0f)
            transform.postTranslate(tx - value[Matrix.MTRANS_X], ty - value[Matrix.MTRANS_Y])
            imageMatrix = transform
        }

        override fun onTouchEvent(motion: MotionEvent): Boolean {
            // The detector sees every event first, so isInProgress is current before the drag
            // check below.
            detector.onTouchEvent(motion)
            if (motion.actionMasked == MotionEvent.ACTION_DOWN) {
                activePointer = motion.getPointerId(0)
            }
            // When the tracked finger lifts, tracking moves to the other finger and the last
            // position resets, so the drag does not jump.
            if (motion.actionMasked == MotionEvent.ACTION_POINTER_UP && motion.getPointerId(motion.actionIndex) == activePointer) {
                val newIndex = if (motion.actionIndex == 0) 1 else 0
                activePointer = motion.getPointerId(newIndex)
                lastX = motion.getX(newIndex)
                lastY = motion.getY(newIndex)
                return true
            }
            val index = motion.findPointerIndex(activePointer)
            if (index >= 0) {
                // The image is dragged only with one finger and while no scale gesture is running.
                if (motion.actionMasked == MotionEvent.ACTION_MOVE && motion.pointerCount == 1 && !detector.isInProgress) {
                    transform.postTranslate(motion.getX(index) - lastX, motion.getY(index) - lastY)
                    constrain()
                }
                // The last position updates on every event, including down, so the next move's
                // delta starts from here.
                lastX = motion.getX(index)
                lastY = motion.getY(index)
            }
            // Every final finger lift counts as a click, even after a drag or pinch. Returning
            // true consumes all touch events.
            if (motion.actionMasked == MotionEvent.ACTION_UP) performClick()
            return true
        }

        override fun performClick(): Boolean {
            super.performClick()
            return true
        }
    }
}
