/*
 * Represents a station with its name, place, distance and one list of journeys gathered from two
 * sources. The JSON constructor parses journeys.elements as non-VRN journeys and vrnStops as VRN
 * journeys, appends them in that order, then sorts the list by time through JourneyTimeComparator.
 * Equality uses stationId only.
 */
package transit

import org.json.JSONObject

class Station {

    val stationId: String
    var longName: String = ""
    var place: String = ""
    // -666 marks an unknown distance
    var distance: Double = -666.0
    var journeys: ArrayList<Journey> = ArrayList()

    constructor(id: String) {
        this.stationId = id
    }

    /**
     * Any JSONException thrown while parsing a journey propagates and stops the station from being
     * built.
     */
    constructor(json: JSONObject, distance: Double) : this(json.optString("id")) {
        this.longName = json.optString("longName")
        this.place = json.optString("place")
        this.distance = distance

        val hafasJourneys = json.optJSONObject("journeys")?.optJSONArray("elements")
        if (hafasJourneys != null) {
            for (i in 0 until hafasJourneys.length()) {
                val currentHafasJourney = hafasJourneys.getJSONObject(i)
                if (currentHafasJourney != null) {
                    val currentHafasJourneyParsed = Journey(currentHafasJourney, false)
                    this.journeys.add(currentHafasJourneyParsed)
                }
            }
        }

        val vrnJourneys = json.optJSONArray("vrnStops")
        if (vrnJourneys != null) {
            for (i in 0 until vrnJourneys.length()) {
                val currentVrnJourney = vrnJourneys.getJSONObject(i)
                val currentVrnJourneyParsed = Journey(currentVrnJourney, true)
                this.journeys.add(currentVrnJourneyParsed)
            }
        }

        // The sort is stable, so journeys with equal sort keys keep their order, with non-VRN ones
        // ahead of VRN ones.
        if (this.journeys.count() > 1) {
            this.journeys.sortWith(JourneyTimeComparator())
        }
    }

    constructor(
        id: String,
        longName: String,
        place: String,
        distance: Double,
        journeys: ArrayList<Journey>
    ) : this(id) {
        this.longName = longName
        this.place = place
        this.distance = distance
        // The caller's list is stored as is, so changes made through either reference are seen by
        // both.
        this.journeys = journeys
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Station) return false

        if (this.stationId != other.stationId) return false

        return true
    }

    override fun hashCode(): Int {
        var result = this.stationId.hashCode()
        return result
    }

    override fun toString(): String {
        return "Station(id=${this.stationId})"
    }

}
