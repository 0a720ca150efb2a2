/*
 * Holds a daily notification window as two UTC instants whose time of day is what matters. Screens
 * read and set it as wall-clock LocalTime through localTimeStart and localTimeEnd, which convert
 * through the device default zone, while stringify and fromString persist it as JSON epoch millis.
 * getDefaultPeriod supplies a first window, and isTheSameAs compares windows by time of day alone.
 */
package com.branotor.branotor.Models

import com.google.gson.Gson
import com.google.gson.JsonObject
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.threeten.bp.LocalTime
import java.io.Serializable
import java.util.Calendar

class NotificationsPeriod : Serializable {

    var startTimeUTC: DateTime
    var endTimeUTC: DateTime

    constructor(startTimeUTC: DateTime, endTimeUTC: DateTime) {
        this.startTimeUTC = startTimeUTC
        this.endTimeUTC = endTimeUTC
    }

    // Compares only the time of day, ignoring the date
    fun isTheSameAs(otherPeriod: NotificationsPeriod): Boolean {
        // Uses the millisecond of day in each DateTime's own zone, so 09:00 UTC today and 09:00
        // UTC next week compare equal.
        return startTimeUTC.millisOfDay().get() == otherPeriod.startTimeUTC.millisOfDay()
            .get() && endTimeUTC.millisOfDay().get() == otherPeriod.endTimeUTC.millisOfDay().get()
    }

    companion object {

        // Nine-hour period starting at the beginning of the current hour
        fun getDefaultPeriod(): NotificationsPeriod {
            // For example at 14:37 local time the start is 14:00 and the end 23:00, both then held
            // in UTC.
            val startTime = Calendar.getInstance()
            startTime.set(Calendar.MINUTE, 0)
            startTime.set(Calendar.SECOND, 0)
            startTime.set(Calendar.MILLISECOND, 0)
            val start = DateTime(startTime.time).withZone(DateTimeZone.UTC)
            val end = start.plusHours(9)

            return NotificationsPeriod(start, end)
        }

        fun fromString(value: String): NotificationsPeriod {

            // Expects the shape stringify writes, with millis stored as strings; a missing key or
            // a non-numeric value throws.
            val jsonObject = Gson().fromJson(value, JsonObject::class.java)

            val start = DateTime(jsonObject.get("start").asString.toLong(), DateTimeZone.UTC)
            val end = DateTime(jsonObject.get("end").asString.toLong(), DateTimeZone.UTC)

            return NotificationsPeriod(start, end)
        }
    }

    var localTimeStart: LocalTime
        get() {
            // Shifts the stored instant into the device zone and keeps only hour and minute,
            // dropping the date and seconds.
            val localTime = startTimeUTC.withZone(DateTimeZone.getDefault())
            return LocalTime.of(localTime.hourOfDay, localTime.minuteOfHour)
        }
        set(value) {
            val calendar: Calendar = Calendar.getInstance()
            calendar[Calendar.HOUR_OF_DAY] = 0
            calendar[Calendar.MINUTE] = 0
            calendar[Calendar.SECOND] = 0
            calendar[Calendar.MILLISECOND] = 0

            // Anchors the value to today's local midnight, so the old date is discarded; the other
            // bound is not touched, so end can fall before start, e.g. start 22:00 and end 06:00.
            val start = DateTime(calendar.time)
                .plusHours(value.hour)
                .plusMinutes(value.minute)
                .withZone(DateTimeZone.UTC)

            startTimeUTC = start
        }

    var localTimeEnd: LocalTime
        get() {
            val localTime = endTimeUTC.withZone(DateTimeZone.getDefault())
            return LocalTime.of(localTime.hourOfDay, localTime.minuteOfHour)
        }
        set(value) {
            val calendar: Calendar = Calendar.getInstance()
            calendar[Calendar.HOUR_OF_DAY] = 0
            calendar[Calendar.MINUTE] = 0
            calendar[Calendar.SECOND] = 0
            calendar[Calendar.MILLISECOND] = 0

            val end = DateTime(calendar.time)
                .plusHours(value.hour)
                .plusMinutes(value.minute)
                .withZone(DateTimeZone.UTC)

            endTimeUTC = end
        }

    fun stringify(): String {

        val obj = JsonObject()

        // Writing millis as strings matches fromString, which reads them with asString and then
        // toLong.
        obj.addProperty("start", this.startTimeUTC.millis.toString())
        obj.addProperty("end", this.endTimeUTC.millis.toString())

        return obj.toString()
    }

}
