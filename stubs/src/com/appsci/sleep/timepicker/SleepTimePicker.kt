// Stand-in for the sleep-time-picker library: a round 24-hour dial for a time range. A drag on the
// dial moves the nearer end (in 5-minute steps) and reports the new range.
package com.appsci.sleep.timepicker

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import org.threeten.bp.LocalTime
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

class SleepTimePicker @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : View(context, attrs, defStyle) {

    var bedTime: LocalTime = LocalTime.of(22, 0)
        private set
    var wakeTime: LocalTime = LocalTime.of(7, 0)
        private set

    private var listener: ((LocalTime, LocalTime) -> Unit)? = null
    private var touchListener: ((MotionEvent) -> Unit)? = null
    private var touchesEnabled = true
    private var movingBedTime = true

    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; color = Color.LTGRAY }
    private val rangePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; color = Color.rgb(255, 152, 0) }
    private val thumbPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(33, 150, 243) }

    fun setTime(bedTime: LocalTime, wakeTime: LocalTime) {
        this.bedTime = bedTime
        this.wakeTime = wakeTime
        invalidate()
    }

    fun setListener(listener: (bedTime: LocalTime, wakeTime: LocalTime) -> Unit) {
        this.listener = listener
    }

    fun setTouchListener(listener: (event: MotionEvent) -> Unit) {
        touchListener = listener
    }

    fun setTouchesEnabled(enabled: Boolean) {
        touchesEnabled = enabled
    }

    private fun minutes(time: LocalTime) = time.hour * 60 + time.minute

    private fun angleOf(time: LocalTime) = minutes(time) / 1440f * 360f - 90f

    override fun onDraw(canvas: Canvas) {
        val stroke = min(width, height) / 10f
        val radius = min(width, height) / 2f - stroke
        trackPaint.strokeWidth = stroke
        rangePaint.strokeWidth = stroke
        val oval = RectF(width / 2f - radius, height / 2f - radius, width / 2f + radius, height / 2f + radius)
        canvas.drawOval(oval, trackPaint)
        val sweep = ((minutes(wakeTime) - minutes(bedTime) + 1440) % 1440) / 1440f * 360f
        canvas.drawArc(oval, angleOf(bedTime), sweep, false, rangePaint)
        for (time in listOf(bedTime, wakeTime)) {
            val rad = Math.toRadians(angleOf(time).toDouble())
            canvas.drawCircle(width / 2f + radius * cos(rad).toFloat(), height / 2f + radius * sin(rad).toFloat(), stroke * 0.7f, thumbPaint)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        touchListener?.invoke(event)
        if (!touchesEnabled) return false
        val angle = Math.toDegrees(atan2((event.y - height / 2f).toDouble(), (event.x - width / 2f).toDouble())) + 90.0
        val minute = (((angle + 360.0) % 360.0) / 360.0 * 1440.0).toInt() / 5 * 5 % 1440
        if (event.action == MotionEvent.ACTION_DOWN) {
            fun distance(time: LocalTime) = ((minutes(time) - minute + 1440) % 1440).let { min(it, 1440 - it) }
            movingBedTime = distance(bedTime) <= distance(wakeTime)
        }
        if (event.action == MotionEvent.ACTION_DOWN || event.action == MotionEvent.ACTION_MOVE) {
            val time = LocalTime.of(minute / 60, minute % 60)
            if (movingBedTime) bedTime = time else wakeTime = time
            invalidate()
            listener?.invoke(bedTime, wakeTime)
        }
        return true
    }
}
