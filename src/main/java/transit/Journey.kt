/*
 * Turns one departure record, in either of two JSON shapes, into a journey with a cancel flag, a
 * load type, a line and its first stop. The isVrn flag picks the shape in the JSON constructor and
 * is also part of identity, so the same id from the two sources gives two unequal journeys. For
 * the non-VRN shape, Line and Stop do the nested parsing; for the VRN shape they are built from
 * flat service fields.
 */
package transit

import org.json.JSONObject

class Journey {

    val journeyId: String
    val isVrn: Boolean
    var canceled: Boolean = false
    var loadType: String = "NA"
    var line: Line? = null
    var stop: Stop? = null

    constructor(id: String, isVrn: Boolean) {
        this.journeyId = id
        this.isVrn = isVrn
    }

    constructor(json: JSONObject, isVrn: Boolean) : this(json.optString("id"), isVrn) {
        if (isVrn) {
            // Without a service object the journey keeps canceled false, load type "NA", and a
            // null line and stop.
            val serviceJson = json.optJSONObject("service")
            if (serviceJson != null) {
                this.canceled = serviceJson.optBoolean("cancelled", false)
                this.loadType = "NA"

                val lineName = serviceJson.optString("name")
                val lineType = serviceJson.optString("type")
                val lineLabel = serviceJson.optString("label")
                val lineSubtitle = serviceJson.optString("productType")
                this.line = Line(
                    id = "",
                    type = lineType,
                    name = lineName,
                    label = lineLabel,
                    subtitle = lineSubtitle
                )
                val firstStopId = ""
                val firstStopDestination = serviceJson.optString("destinationLabel")
                // Both time objects must exist or getJSONObject throws a JSONException; a missing
                // "X" key gives 0 rather than null.
                val firstStopPlannedTime = json.getJSONObject("timetabledTime").optLong("X")
                val firstStopRealtimeTime = json.getJSONObject("estimatedTime").optLong("X")
                this.stop = Stop(
                    id = firstStopId,
                    destinationLabel = firstStopDestination,
                    plannedTimeInMilliseconds = firstStopPlannedTime,
                    realtimeTimeInMilliseconds = firstStopRealtimeTime
                )
            }

        } else {
            this.canceled = json.optBoolean("canceled", false)
            // Only the first entry of "loads" is read; a missing array, entry or key falls back to
            // "NA".
            this.loadType = json.optJSONArray("loads")?.optJSONObject(0)?.optString("loadType") ?: "NA"
            // A record without a "line" object makes getJSONObject throw, and the journey is not
            // built.
            val lineJson = json.getJSONObject("line")
            this.line = Line(lineJson)
            val stopsJson = json.optJSONArray("stops")
            // Only the first stop is kept; a missing or empty array gives a null stop, which the
            // comparator sorts first.
            this.stop = if (stopsJson != null && stopsJson.length() > 0) Stop(stopsJson.getJSONObject(0)) else null
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Journey) return false

        if (this.journeyId != other.journeyId) return false
        if (this.isVrn != other.isVrn) return false

        return true
    }

    override fun hashCode(): Int {
        var result = this.journeyId.hashCode()
        result = 31 * result + (this.isVrn.hashCode())
        return result
    }

    override fun toString(): String {
        return "Journey(id=${this.journeyId}, isVRN=${this.isVrn})"
    }

}
