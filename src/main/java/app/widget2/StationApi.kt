/*
 * Wraps a token endpoint and a GraphQL endpoint used to find transit stations and their
 * departures. fetchAccessToken obtains a client-credentials token and caches it with its expiry in
 * the object's shared fields; every GraphQL request then sends that token as a Bearer header, so a
 * successful fetch has to come before the other calls. getNearbyStations merges two location
 * queries into one list without duplicates, sorted by distance, on a background thread.
 * getStationDepartures and getVrnStation block the calling thread and return the parsed response,
 * or null on any exception. Both base URLs can be overridden through system properties.
 */
package app.widget2

import android.location.Location
import android.util.Log
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

object StationApi {
  val clientId = "YOUR_CLIENT_ID"
  val tenantId = "YOUR_TENANT_ID"
  val clientSecret = "YOUR_CLIENT_SECRET"
  val resource = "YOUR_RESOURCE_ID"
  val graphqlUrl = "https://graphql.transit.example"
  val tokenUrl = "https://login.microsoftonline.com/$tenantId/oauth2/token"

  /**
   * Shared cache filled only by fetchAccessToken and read by every request. A null expiry forces a
   * fetch, and accessToken is inserted into each Authorization header as it stands.
   */
  var tokenExpiry: Date? = null
  var accessToken: String? = null

  init {
    Log.i("p83", "setting dds environments for widgets to: prod")
  }

  /**
   * Runs synchronously on the caller's thread and reports through the callback rather than a
   * return value. It reports true at once while the cached expiry is still in the future.
   * Otherwise it posts the form body and stores the new token and expiry. Any exception reports
   * false and leaves the previous token and expiry in place.
   */
  fun fetchAccessToken(callback: (Boolean) -> Unit) {
    val currentDate = Date()
    if (tokenExpiry != null) {
      if (tokenExpiry!!.after(currentDate)) {
        // Current Access Token is still valid. No need to fetch
        callback(true)
        return
      }
    }

    try {
      // The system property lets another token endpoint be substituted without changing tokenUrl.
      val url = URL(System.getProperty("p83.tokenUrl", tokenUrl))

      val connection = url.openConnection() as HttpURLConnection
      connection.requestMethod = "POST"
      connection.doOutput = true

      // Form-encoded client-credentials body. The values are URL encoded before they are
      // appended.
      val postData =
        "grant_type=client_credentials&client_id=" + URLEncoder.encode(clientId, "UTF-8") + "&client_secret=" + URLEncoder.encode(clientSecret, "UTF-8") + "&resource=" + URLEncoder.encode(resource, "UTF-8")
      val wr = OutputStreamWriter(connection.outputStream)
      wr.write(postData)
      wr.flush()

      // Only the first line of the response is parsed, so the JSON body has to arrive on a single
      // line.
      BufferedReader(InputStreamReader(connection.inputStream)).use { br ->
        val token = JSONObject(br.readLine())

        // expires_on is read as epoch seconds and turned into milliseconds for Date. For example,
        // 1000 becomes Date(1000000). A missing field yields "null", whose toLong() throws, so the
        // catch below reports false.
        val expiresOn = token.optString("expires_on", "null").toLong() * 1000
        tokenExpiry = Date(expiresOn)
        accessToken = token.optString("access_token", "null")

        // If everything went fine till here then return true to the callback
        callback(true)
      }

    } catch (e: Exception) {
      // Network, HTTP-status or parsing errors all end up here as a plain false, with no detail
      // passed on.
      callback(false)
    }
  }

  val stationsByLocationQuery = """query queryStationFromLocation(${'$'}lat: Float, ${'$'}long: Float, ${'$'}distance: Float){
stations(lat: ${'$'}lat, long: ${'$'}long, distance: ${'$'}distance) {
  elements {
    ... on Station{
      id
      location {
        lat
        long
      }
    }
  }
}
}
""".trimIndent()

  val vrnStationsByLocationQuery = """query queryVrnStationFromLocation(${'$'}lat: Float, ${'$'}long: Float, ${'$'}distance: Float){
vrnStations(lat: ${'$'}lat, long: ${'$'}long, distance: ${'$'}distance) {
  elements {
    ...on VRNStation{
      point{
        __typename
        ... on StopPoint {
          ref
          station{
            globalID
          }
          stopPointName
        }
      }
      place
      location{
        lat
        long
      }
    }
  }
}
}
""".trimIndent()

  val vrnStationByIdQuery = """query queryStationWithID(${'$'}idString: String!, ${'$'}time: String){
vrnStops(globalID: ${'$'}idString, time: ${'$'}time) {
    timetabledTime {
        X
    }
    estimatedTime {
        X
    }
    service {
        name
        vrnType
        type
        description
        destinationLabel
        cancelled
        productType
        label
    }
}
}""".trimIndent()

  /**
   * stationID is bound to both $idString and $id. $id restricts loads and stops to this station,
   * and at most 15 journeys are requested between the start and end times.
   */
  val stationDeparturesQuery =
    """ query queryStationWithID(${'$'}idString: String!, ${'$'}id: ID, ${'$'}startTime: String, ${'$'}endTime: String, ${'$'}lineIDs: [ID], ${'$'}platformIDs: [ID]){
 station(id: ${'$'}idString) {
   id
   longName
place
   vrnStops(time: ${'$'}startTime) {
     timetabledTime {
       X
     }
     estimatedTime {
         X
     }
     service {
       name
       vrnType
       type
       description
       destinationLabel
       cancelled
       productType
       label
     }
   }
   journeys(startTime: ${'$'}startTime, endTime: ${'$'}endTime, first: 15, timetable: ESTIMATED, lineIDs: ${'$'}lineIDs, platformIDs: ${'$'}platformIDs) {
     elements {
       ... on Journey {
         id
         canceled
         line {
             id
             style {
           	    primary {
             	    hex
           	    }
             }
             lineGroup {
                 label
                 type
                 style {
                     primary {
                         hex
                     }
                 }
             }
         }
         loads(only: ${'$'}id) {
             loadType
         }
         stops(only: ${'$'}id) {
             id
             destinationLabel
             plannedDeparture {
                 X
             }
             realtimeDeparture{
                 X
             }
             plannedArrival {
                 X
             }
             realtimeArrival{
                 X
             }
             pole {
                 platform {
                     id
                     type
                     label
                     barrierFreeType
                 }
             }
         }
       }
     }
   }
 }
 }""".trimIndent()

  // Fetches all stops near a GPS location
  // Estimates the distance from the station through using the location property
  private class DistanceComparator : Comparator<JSONObject> {
    // Orders the merged station objects by their "distance" value, nearest first. A null argument
    // or a missing "distance" key throws, which loadNearbyStations catches as a failure.
    override fun compare(o1: JSONObject?, o2: JSONObject?): Int {
      return compareValues(o1!!.getDouble("distance"), o2!!.getDouble("distance"))
    }
  }

  /**
   * Returns at once. A one-thread executor runs the two queries, and the callback is invoked on
   * that worker thread, not on the caller's thread.
   */
  fun getNearbyStations(location: Location, callback: (Boolean, List<JSONObject>) -> Unit) {
    var stations: ArrayList<JSONObject> = ArrayList()
    val handler = Executors.newSingleThreadExecutor()
    handler.execute {
      loadNearbyStations(stations, callback, location)
    }
    // shutdown lets the task already submitted finish and stops the executor from accepting more,
    // so its thread ends after the callback.
    handler.shutdown()
  }

  /**
   * Fills stations from two queries sent in a fixed order: plain stations first, then VRN
   * stations. It then drops repeated ids and sorts by distance. Both queries are sent with the
   * same coordinates and the same distance value.
   */
  private fun loadNearbyStations(
    stations: ArrayList<JSONObject>,
    callback: (Boolean, List<JSONObject>) -> Unit,
    location: Location
  ) {
    try {
      val url = URL(System.getProperty("p83.graphqlUrl", graphqlUrl))
      // Get stations
      run {

        val connection = url.openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        // Uses whatever accessToken holds at this moment, so fetchAccessToken should have
        // succeeded before this runs.
        connection.setRequestProperty("Authorization", "Bearer $accessToken")
        connection.setRequestProperty("Content-Type", "application/json")


        val variables = JSONObject()
        variables.put("lat", location.latitude)
        variables.put("long", location.longitude)
        // The value 2 is passed to the server unchanged. The distances computed below come from
        // the device, not from this radius.
        variables.put("distance", 2)

        val postData = JSONObject()
        postData.put("query", stationsByLocationQuery)
        postData.put("variables", variables)


        val wr = OutputStreamWriter(connection.outputStream)
        wr.write(postData.toString())
        wr.flush()

        BufferedReader(InputStreamReader(connection.inputStream)).use { br ->
          val stationsJSON = JSONObject(br.readLine()).getJSONObject("data")
            .getJSONObject("stations").getJSONArray("elements")
          for (i in 0 until stationsJSON.length()) {
            val element = stationsJSON.getJSONObject(i)
            val stationId = element.getString("id")
            var stationLocation = element.getJSONObject("location")
            val lat = stationLocation.getDouble("lat")
            val lon = stationLocation.getDouble("long")
            // Calculate the distance between the given location and the station
            val locationA = Location("locationA")
            locationA.latitude = location.latitude
            locationA.longitude = location.longitude

            val locationB = Location("locationB")
            locationB.latitude = lat
            locationB.longitude = lon
            // Location.distanceTo returns the distance in meters as a Float. That value is what
            // the comparator later sorts on.
            val distance = locationA.distanceTo(locationB)
            // Add to the array
            val station = JSONObject()
            station.put("id", stationId)
            station.put("distance", distance)
            stations.add(station)
          }
        }
      }
      // Get VRN stations
      run {
        // Get nearby stations
        val connection = url.openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Authorization", "Bearer $accessToken")
        connection.setRequestProperty("Content-Type", "application/json")


        val variables = JSONObject()
        variables.put("lat", location.latitude)
        variables.put("long", location.longitude)
        variables.put("distance", 2)

        val postData = JSONObject()
        postData.put("query", vrnStationsByLocationQuery)
        postData.put("variables", variables)


        val wr = OutputStreamWriter(connection.outputStream)
        wr.write(postData.toString())
        wr.flush()

        BufferedReader(InputStreamReader(connection.inputStream)).use { br ->
          val stationsJSON = JSONObject(br.readLine()).getJSONObject("data")
            .getJSONObject("vrnStations").getJSONArray("elements")
          for (i in 0 until stationsJSON.length()) {
            val element = stationsJSON.getJSONObject(i)
            val point = element.getJSONObject("point")
            val place = element.getString("place")
            val refStation = point.getString("ref")
            // If the vrn station points to a stop of a station, skip it.
            val station = point.optJSONObject("station")
            // Only VRN points with no linked station are kept, and they carry extra fields
            // (coordinates, name, place, isVRN) that the plain entries lack.
            if (station == null) {
              var stationLocation = element.getJSONObject("location")
              val lat = stationLocation.getDouble("lat")
              val lon = stationLocation.getDouble("long")
              // Calculate the distance between the given location and the station
              val locationA = Location("locationA")
              locationA.latitude = location.latitude
              locationA.longitude = location.longitude

              val locationB = Location("locationB")
              locationB.latitude = lat
              locationB.longitude = lon
              val distance = locationA.distanceTo(locationB)
              // Add to the array
              val vrnstation = JSONObject()
              vrnstation.put("id", refStation)
              vrnstation.put("lat", lat)
              vrnstation.put("long", lon)
              vrnstation.put("distance", distance)
              vrnstation.put("name", point.optString("stopPointName"))
              vrnstation.put("place", place)
              vrnstation.put("isVRN", true)
              stations.add(vrnstation)
            }
          }
        }
      }
      // If we receive duplicates, this will remove them.
      val listOfStationsWithoutDuplicates = java.util.ArrayList<JSONObject>()
      var ids = java.util.HashSet<String>()
      for (station in stations) {
        // HashSet.add returns false for an id it already holds, so the first occurrence is kept.
        // Because plain stations are added first, they win over a VRN entry with the same id.
        if (ids.add(station.getString("id"))) {
          listOfStationsWithoutDuplicates.add(station)
        }
      }
      // Sort stations by distance
      val stationsSortedByDistance =
        listOfStationsWithoutDuplicates.sortedWith(DistanceComparator())
      // If everything went fine then return true
      callback(true, stationsSortedByDistance)
    } catch (exception: Exception) {
      // A failure in either query discards any partial results, so callers get either the full
      // merged list or an empty list with false.
      stations.clear()
      callback(false, ArrayList())
    }
  }

  /**
   * Blocks while the request runs. It asks for departures from now until 24 hours ahead, and may
   * filter them by line and platform ids. It returns the data.station object, or null when the
   * request or parsing fails or that path is absent.
   */
  fun getStationDepartures(
    stationID: String, lines: ArrayList<String>?, platforms: ArrayList<String>?
  ): JSONObject? {
    try {
      val tz = TimeZone.getTimeZone("GMT")
      // Use GMT timezone
      val df: DateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ")
      df.timeZone = tz
      // Create now and change Date object to 24 hours in the future
      val now = Date()
      val end = Date()
      // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, which still fits in an Int before it is
      // added to the Long time.
      end.time = now.time + 24 * 60 * 60 * 1000
      // Format date objects
      val nowStr = df.format(now)
      val endStr = df.format(end)
      val url = URL(System.getProperty("p83.graphqlUrl", graphqlUrl))

      val connection = url.openConnection() as HttpURLConnection
      connection.requestMethod = "POST"
      connection.doOutput = true
      connection.setRequestProperty("Authorization", "Bearer $accessToken")
      connection.setRequestProperty("Content-Type", "application/json")

      // Create JSON Object of graphQL Query
      val variables = JSONObject()
      variables.put("idString", stationID)
      // The same id fills both query variables, one used to look up the station and one used to
      // filter loads and stops.
      variables.put("id", stationID)
      variables.put("startTime", nowStr)
      variables.put("endTime", endStr)
      // Line and platform filters are only sent when they are not empty
      if (lines != null && lines.isNotEmpty()) {
        // Empty or null filters are left out of the variables, so the query's $lineIDs and
        // $platformIDs stay unset and no filter is applied.
        variables.put("lineIDs", JSONArray(lines))
      }
      if (platforms != null && platforms.isNotEmpty()) {
        variables.put("platformIDs", JSONArray(platforms))
      }
      val postData = JSONObject()
      postData.put("query", stationDeparturesQuery)
      postData.put("variables", variables)

      val wr = OutputStreamWriter(connection.outputStream)
      wr.write(postData.toString())
      wr.flush()

      val br = BufferedReader(InputStreamReader(connection.inputStream))

      br.use {
        val departures = JSONObject(it.readLine())
        // A response without data or station gives null here, the same result as a network
        // failure.
        return departures.optJSONObject("data")?.optJSONObject("station")
      }
    } catch (exception: Exception) {
      // send null indicating network failure.
    }
    return null
  }

  /**
   * Fetches the stops of a VRN station at the current time, as a blocking call. It returns the
   * response's data object tagged with the requested id, or null on any failure.
   */
  fun getVrnStation(stationID: String): JSONObject? {
    try {
      val now = Date()
      val df: DateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ")
      df.timeZone = TimeZone.getTimeZone("GMT")
      val nowStr = df.format(now)
      val url = URL(System.getProperty("p83.graphqlUrl", graphqlUrl))
      Log.i("widget", "get vrn station with id: $stationID")
      val connection = url.openConnection() as HttpURLConnection
      connection.requestMethod = "POST"
      connection.doOutput = true
      connection.setRequestProperty("Authorization", "Bearer $accessToken")
      connection.setRequestProperty("Content-Type", "application/json")

      // Create JSON Object of graphQL Query
      val variables = JSONObject()
      variables.put("idString", stationID)
      variables.put("time", nowStr)

      val postData = JSONObject()
      postData.put("query", vrnStationByIdQuery)
      postData.put("variables", variables)

      val wr = OutputStreamWriter(connection.outputStream)
      wr.write(postData.toString())
      wr.flush()

      val br = BufferedReader(InputStreamReader(connection.inputStream))

      br.use {
        val departures = JSONObject(it.readLine())
        val result = departures.optJSONObject("data")
        // The id is written into the returned data so the caller can tell which station the result
        // belongs to. If data is absent, null is returned.
        result?.put("id", stationID)
        return result
      }
    } catch (exception: Exception) {
      // send null indicating network failure.
    }
    return null
  }
}
