/*
 * Holds one stop of a journey: its destination, an optional platform, planned and realtime times,
 * and the sortKey used to order journeys. The JSON constructor reads four time objects and reduces
 * them to one planned and one realtime time, preferring departure over arrival. The four-argument
 * constructor takes those two times directly. The times are handled as seconds: formatRelativeTime
 * multiplies them by 1000 to compare them with timeOfRequest in milliseconds.
 */
package transit

import android.content.Context
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Calendar
import com.example.p83.R

class Stop {

    val stopId: String
    var destination: String = ""
    var platform: Platform? = null
    var plannedArrival: Long? = null
    var plannedDeparture: Long? = null
    var realtimeArrival: Long? = null
    var realtimeDeparture: Long? = null
    var plannedTime: Long? = null
    var realtimeTime: Long? = null
    var sortKey: Long = Long.MAX_VALUE

    constructor(id: String) {
        this.stopId = id
    }

    constructor(json: JSONObject) : this(json.optString("id")) {
        this.destination = json.optString("destinationLabel")
        this.platform = null

        val platformJson = json.optJSONObject("pole")?.optJSONObject("platform")
        if (platformJson != null) {
            this.platform = Platform(platformJson)
        }

        // -666 marks a missing timestamp
        this.plannedArrival = json.getJSONObject("plannedArrival").optLong("X", -666)
        // The enclosing object must exist or getJSONObject throws; only "X" may be absent, and the
        // same holds for the three reads below.
        if (this.plannedArrival == -666L) this.plannedArrival = null

        this.plannedDeparture = json.getJSONObject("plannedDeparture").optLong("X", -666)
        if (this.plannedDeparture == -666L) this.plannedDeparture = null

        this.realtimeArrival = json.getJSONObject("realtimeArrival").optLong("X", -666)
        if (this.realtimeArrival == -666L) this.realtimeArrival = null

        this.realtimeDeparture = json.getJSONObject("realtimeDeparture").optLong("X", -666)
        if (this.realtimeDeparture == -666L) this.realtimeDeparture = null

        this.plannedTime = this.plannedDeparture ?: this.plannedArrival
        this.realtimeTime = this.realtimeDeparture ?: this.realtimeArrival

        // A stop with no time gets Long.MAX_VALUE and sorts after timed stops; for example, no
        // realtime time and a planned time of 1000 give a key of 1000.
        this.sortKey = this.realtimeTime ?: this.plannedTime ?: Long.MAX_VALUE
    }

    constructor(id: String, destinationLabel: String, plannedTimeInMilliseconds: Long?, realtimeTimeInMilliseconds: Long?) : this(id) {
        this.destination = destinationLabel
        this.platform = null
        this.plannedArrival = null
        this.plannedDeparture = null
        this.realtimeArrival = null
        this.realtimeDeparture = null
        this.plannedTime = plannedTimeInMilliseconds
        this.realtimeTime = realtimeTimeInMilliseconds
        this.sortKey = this.realtimeTime ?: this.plannedTime ?: Long.MAX_VALUE
    }

    /**
     * Example: a timeOfRequest of 1_000_000_000_000 ms and a realtime time of 1_000_000_600 s give
     * 600 s. That is inside the 1800 s window, so the result is "10 Min.". A time in the past or
     * more than 1800 s ahead shows the planned clock time in the default time zone.
     */
    fun formatRelativeTime(context: Context, timeOfRequest: Long): String {
        // A stop that has only a realtime time still returns this text.
        if (this.plannedTime == null) return "Invalid time"
        val differenceToReference = ((this.realtimeTime ?: this.plannedTime!!) * 1000L) - timeOfRequest
        val differenceInSeconds = differenceToReference / 1000
        if (differenceInSeconds > 1800 || differenceInSeconds < 0) {
            val departureString = SimpleDateFormat("HH:mm").format(Calendar.getInstance().apply { timeInMillis = this@Stop.plannedTime!!*1000 }.time)
            if (this.realtimeTime != null) {
                if (((this.realtimeTime!!*1000L) - timeOfRequest) / 1000 > 0) {
                    // The delay is added only while the realtime time is still ahead. It is
                    // truncated to whole minutes by Long division before ceil, so 150 s late gives
                    // "HH:mm + 2".
                    val delay = Math.ceil(((this.realtimeTime!! - this.plannedTime!!) / 60).toDouble()).toInt()
                    return "${departureString} + $delay"
                }
            }
            return departureString
        } else {
            if (this.realtimeTime != null) {
                val actualDifference = ((this.realtimeTime!! *1000L) - timeOfRequest) / 1000
                // Under 60 s returns the "now" string; otherwise minutes are truncated, so 119 s
                // reads "1 Min.".
                if (actualDifference < 60) return context.getString(R.string.now)
                val actualDifferenceInMinutes = (actualDifference / 60).toString()
                return "$actualDifferenceInMinutes Min."
            } else {
                // Without realtime data, the planned clock time is shown even inside the window.
                val departureString = SimpleDateFormat("HH:mm").format(Calendar.getInstance().apply { timeInMillis = this@Stop.plannedTime!!*1000 }.time)
                return departureString
            }
        }
    }

    /**
     * Equality uses stopId only, so all stops built by Journey's VRN branch have an empty id and
     * compare equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Stop) return false

        if (this.stopId != other.stopId) return false

        return true
    }

    override fun hashCode(): Int {
        var result = this.stopId.hashCode()
        return result
    }

    override fun toString(): String {
        return "Stop(id=${this.stopId})"
    }

}
