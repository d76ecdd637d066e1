/*
 * Stores the app's offline transit data and user lists in one SQLite database: stations with
 * coordinates, lines, the ordered stations of each line, favorites, and two capped history lists.
 * Callers get the single instance through getInstance, and every query shares one static handle.
 * Read methods open that handle on demand, while most write methods expect it to be open already,
 * after openWritableDatabase. Free search text is escaped and embedded in a LIKE pattern.
 * Favorites are trimmed to 50 rows and each history to 20, newest first, by deleting every row
 * whose _id is below the oldest row kept.
 */
package de.tormetra.rnv.util.db;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.location.Location;

import de.tormetra.rnv.object.DatabaseStation;
import de.tormetra.rnv.object.Favorite;
import de.tormetra.rnv.object.HistoryJourney;
import de.tormetra.rnv.object.HistoryStation;
import de.tormetra.rnv.object.IHistoryEntry;
import de.tormetra.rnv.object.Line;
import de.tormetra.rnv.object.LineJourney;
import de.tormetra.rnv.object.NextStation;
import de.tormetra.tafdroid.GeoUtils;
import de.tormetra.tafdroid.Log;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class DBHelper extends SQLiteOpenHelper {
    /**
     * Created lazily under the lock in getInstance; volatile makes the assigned reference visible
     * to other threads.
     */
    private static volatile DBHelper instance;

    /**
     * Static, so it is shared by every method and by any other DBHelper built through the
     * package-private constructor. A value of null means closed, and the next read method that
     * needs it reopens it.
     */
    private static SQLiteDatabase myDB = null; // shared database handle

    DBHelper(final Context context) {
        // Opens the database file named "rnvDB" at schema version 9; an existing file with a lower
        // stored version goes through onUpgrade.
        super(context, "rnvDB", null, 9);
    }

    /**
     * Synchronized so that concurrent first calls build only one helper. Only the context from the
     * first call is used; later callers get the existing instance and their context is ignored.
     */
    public static synchronized DBHelper getInstance(final Context context) {
        if (instance == null) {
            instance = new DBHelper(context);
        }
        return instance;
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        // Every create statement uses IF NOT EXISTS, so this can run again on an existing
        // database, and onUpgrade relies on that. No table references another, so the order does
        // not matter.
        createStationTable(db);
        createLineTable(db);
        createJourneyTable(db);
        createStationHistoryTable(db);
        createFavoritesTable(db);
        createJourneyHistoryTable(db);
    }

    @Override
    public void onOpen(final SQLiteDatabase db) {

    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        // create all database tables if not exist
        onCreate(db);
        // The column migration runs only for the exact step from version 8 to 9; any other pair
        // runs only the create pass above.
        if (oldVersion == 8 && newVersion == 9) {
            addTimeColumnToStationHistoryTable(db);
            createJourneyHistoryTable(db);
        }
    }

    /**
     * The _id key is text. The longitude and latitude columns hold degrees, and the two _km
     * columns hold values derived from them by GeoUtils in saveStations.
     */
    private void createStationTable(final SQLiteDatabase db) {
        String sqlStations = "CREATE TABLE IF NOT EXISTS stations";
        sqlStations += " (_id VARCHAR PRIMARY KEY,";
        sqlStations += "  shortName VARCHAR,";
        sqlStations += "  longName VARCHAR,";
        sqlStations += "  longitude REAL,";
        sqlStations += "  latitude REAL,";
        sqlStations += "  longitude_km REAL,";
        sqlStations += "  latitude_km REAL);";
        db.execSQL(sqlStations);
    }

    private void createLineTable(final SQLiteDatabase db) {
        String sqlQuery = "CREATE TABLE IF NOT EXISTS lines";
        sqlQuery += " (_id VARCHAR PRIMARY KEY,";
        sqlQuery += "  lineType VARCHAR,";
        sqlQuery += "  iconName VARCHAR,";
        sqlQuery += "  hexcolor VARCHAR);";
        db.execSQL(sqlQuery);
    }

    /**
     * The composite key allows a station to appear at most once per line, and journeyOrder is its
     * position along that line as assigned in saveJourneys.
     */
    private void createJourneyTable(final SQLiteDatabase db) {
        String sqlQuery = "CREATE TABLE IF NOT EXISTS journeys";
        sqlQuery += " (lineId VARCHAR,";
        sqlQuery += "  stationId VARCHAR,";
        sqlQuery += "  journeyOrder INTEGER,";
        sqlQuery += "  PRIMARY KEY (lineId,";
        sqlQuery += "               stationId));";
        db.execSQL(sqlQuery);
    }

    /**
     * AUTOINCREMENT never reuses ids, so a larger _id always means a later insert; the trimming
     * and the newest-first ordering depend on this.
     */
    private void createStationHistoryTable(final SQLiteDatabase db) {
        String sqlQuery = "CREATE TABLE IF NOT EXISTS station_history";
        sqlQuery += " (_id INTEGER PRIMARY KEY AUTOINCREMENT,";
        sqlQuery += "  hafasID VARCHAR,";
        sqlQuery += "  lineID VARCHAR,";
        sqlQuery += "  timeStamp INTEGER);";
        db.execSQL(sqlQuery);
    }

    /**
     * The time column holds text that createTimeStringForJourney has prefixed with a date, and it
     * is part of the duplicate check in deleteJourneyHistoryEntry.
     */
    private void createJourneyHistoryTable(final SQLiteDatabase db) {
        String sqlQuery = "CREATE TABLE IF NOT EXISTS journey_history";
        sqlQuery += " (_id INTEGER PRIMARY KEY AUTOINCREMENT,";
        sqlQuery += "  hafasID VARCHAR,";
        sqlQuery += "  lineID VARCHAR,";
        sqlQuery += "  positionInTour VARCHAR,";
        sqlQuery += "  kindOfTour VARCHAR,";
        sqlQuery += "  tourId VARCHAR,";
        sqlQuery += "  time VARCHAR,";
        sqlQuery += "  direction VARCHAR,";
        sqlQuery += "  timeStamp INTEGER);";
        db.execSQL(sqlQuery);
    }

    /**
     * Only the station id is stored; names come from joining stations when the list is read.
     */
    private void createFavoritesTable(final SQLiteDatabase db) {
        String sqlQuery = "CREATE TABLE IF NOT EXISTS favorites";
        sqlQuery += " (_id INTEGER PRIMARY KEY AUTOINCREMENT,";
        sqlQuery += "  hafasID VARCHAR);";
        db.execSQL(sqlQuery);
    }

    /**
     * Adds timeStamp to a station_history table built under the old schema without it.
     */
    private void addTimeColumnToStationHistoryTable(final SQLiteDatabase db) {
        String sqlQuery = "ALTER TABLE station_history";
        sqlQuery += " ADD timeStamp INTEGER NOT NULL DEFAULT";
        // SQLite requires a non-null default when an added column is NOT NULL. The default is
        // fixed at the moment of upgrade, so every existing history row gets that same upgrade
        // time.
        sqlQuery += "(" +
                    String.valueOf(System.currentTimeMillis()) + ");";
        db.execSQL(sqlQuery);
    }

    // open the data base
    public synchronized void openDatabase() {
        // Replaces the shared handle. getReadableDatabase normally returns the same writable
        // database and only falls back to read-only if it cannot be opened for writing.
        myDB = this.getReadableDatabase();
    }

    // open the data base writable
    public synchronized void openWritableDatabase() {
        myDB = this.getWritableDatabase();
    }

    // close the data base
    public synchronized void closeDatabase() {
        // The handle is set to null even when close throws, so later calls reopen it instead of
        // using a broken handle.
        if (myDB != null) {
            try {
                myDB.close();
            } catch (final Exception ex) {
                Log.e("DATABASE", "Failed to close the database", ex);
            }
            myDB = null;
        }
    }

    /**
     * Returns the lines whose id contains args, or all lines when args is null or empty. Opens the
     * database on demand, and gives an empty list if it still cannot be opened.
     */
    public List<Line> getLineCursor(final String args) {
        final List<Line> lines = new ArrayList<>();
        if (myDB == null) openDatabase();
        if (myDB != null) {
            String searchString = args == null ? "" : args;
            // sqlEscapeString wraps the text in single quotes and doubles any inner quote.
            // Stripping the outer pair lets the rest sit inside the '%…%' literal, so a'b becomes
            // a''b. The characters % and _ in args still act as LIKE wildcards.
            searchString = DatabaseUtils.sqlEscapeString(searchString);
            searchString = searchString.substring(1, searchString.length()-1);
            String sqlQuery = " SELECT *";
            // Numeric ids sort by value. Ids that cast to 0, such as names with no leading digits,
            // get 99999 and fall behind, ordered by text through the second sort key. For ids 10,
            // 2 and N1 the result is 2, 10, N1.
            sqlQuery +=  " , CASE WHEN CAST(_id AS INTEGER) == 0 THEN 99999 ELSE CAST(_id AS INTEGER) END AS s";
            sqlQuery +=  " FROM lines";
            sqlQuery +=  " WHERE _id LIKE '%" + searchString + "%' ";
            sqlQuery +=  " ORDER BY s,_id";
            final Cursor result = myDB.rawQuery(sqlQuery, null);
            Line line = null;
            while (result.moveToNext()) {
                line = new Line();
                // Indexes 0 to 3 follow the column order of createLineTable because of SELECT *;
                // the computed sort column s is index 4 and is not read.
                line.setID(result.getString(0));
                line.setLineType(result.getString(1));
                line.setIcon(result.getString(2));
                line.setHexColor(result.getString(3));
                lines.add(line);
            }
            result.close();
        }
        return lines;
    }

    /**
     * Lists the ids of lines that stop at stationId whose id contains args. The station id is
     * bound as a parameter, and the search text is embedded the same way as in getLineCursor.
     */
    public ArrayList<String> getStationLines(final String stationId, final String args) {
        final ArrayList<String> lines = new ArrayList<>();
        if (myDB == null) openDatabase();
        if (myDB != null) {
            String searchString = args == null ? "" : args;
            searchString = DatabaseUtils.sqlEscapeString(searchString);
            searchString = searchString.substring(1, searchString.length()-1);
            String sqlQuery = " SELECT CAST(lineId as text) as lineId, ";
            sqlQuery +=  " CASE";
            sqlQuery +=  " WHEN CAST(lineId as number) = 0 THEN lineId";
            // The sort key is the number for numeric ids and the original text otherwise. SQLite
            // orders numbers before text, so numeric lines come first in ascending order and named
            // lines follow alphabetically.
            sqlQuery +=  " WHEN CAST(lineId as number) <>0 THEN CAST(lineId as number)";
            sqlQuery +=  " END as sorting";
            sqlQuery +=  " FROM journeys";
            sqlQuery +=  " WHERE stationId = ? ";
            sqlQuery +=  " AND lineId LIKE '%" + searchString + "%' ";
            sqlQuery +=  " ORDER BY sorting";
            final Cursor result = myDB.rawQuery(sqlQuery, new String[] {stationId});
            while (result.moveToNext()) {
                final String lineId = result.getString(0);
                lines.add(lineId);
            }
            result.close();
        }
        return lines;
    }

    /**
     * Inserts or overwrites lines by _id in a single transaction on the shared handle, which must
     * already be open for writing. A null list returns false. An empty list commits nothing and
     * returns true.
     */
    public boolean saveLines(final ArrayList<Line> lines) {
        boolean status = false;
        if (lines != null) {
            final int cnt = lines.size();

            // begin transaction
            myDB.beginTransaction();
            try {
                for (int i = 0; i < cnt; i++) {
                    final Line tmpLine = lines.get(i);
                    final String line_id = tmpLine.getID();
                    final String line_type = tmpLine.getLineType();
                    final String line_icon = tmpLine.getIcon();
                    final String line_hexcolor = tmpLine.getHexColor();
                    String sqlQuery = "INSERT OR REPLACE ";
                    sqlQuery +=  "INTO lines( ";
                    sqlQuery +=  "_id, ";
                    sqlQuery +=  "lineType, ";
                    sqlQuery +=  "iconName, ";
                    sqlQuery +=  "hexcolor) ";
                    sqlQuery +=  "VALUES ( ";
                    sqlQuery +=  "?, ";
                    sqlQuery +=  "?, ";
                    sqlQuery +=  "?, ";
                    sqlQuery +=  "?); ";

                    // Values are bound rather than concatenated, so ids, icon names and colors can
                    // hold any characters.
                    myDB.execSQL(sqlQuery, new Object[] {line_id, line_type, line_icon, line_hexcolor});
                }

                myDB.setTransactionSuccessful();
                status = true;
            } catch (final Exception e) {
                status = false;
                Log.i("DATABASE", "DATABASE: Linien konnten nicht gespeichert werden", e);
            } finally {
                myDB.endTransaction();
            }
        }
        return status;
    }

    /**
     * Empties the lines table. Like the other bulk deletes, it needs an open handle.
     */
    public void deleteLines() {
        final String sqlQuery = "DELETE FROM lines";
        myDB.execSQL(sqlQuery);
    }

    /**
     * Deleting the station first and inserting it again gives it a new, highest _id, so adding an
     * existing favorite moves it to the top. Nothing happens while the handle is closed.
     */
    public void addFavoriteEntry(final String stationId) {
        if (myDB != null) {
            deleteFavoritesEntry(stationId);
            String sqlQuery = "INSERT INTO favorites (";
            sqlQuery +=  "hafasID) ";
            sqlQuery +=  "VALUES (?)";
            myDB.execSQL(sqlQuery, new Object[] {stationId});
            checkMaxFavoriteNumber();
        }
    }

    /**
     * Reads at most the 50 newest ids. When exactly 50 come back, the last one is the oldest to
     * keep, and everything below it is deleted. With ids 1 to 51, the rows read are 51 down to 2,
     * so only id 1 is removed. With exactly 50 rows, nothing is older and nothing is deleted.
     */
    private void checkMaxFavoriteNumber() {
        final int maxNumber = 50;
        String sqlQuery = "SELECT _id FROM favorites ";
        sqlQuery +=  "ORDER BY _id DESC ";
        sqlQuery +=  "LIMIT " + maxNumber;

        final Cursor result = myDB.rawQuery(sqlQuery, null);
        final int cnt = result.getCount();
        if (cnt == maxNumber) {
            result.moveToLast();
            final long id = result.getLong(0);
            deleteFavoritesEntries(id);
        }
        result.close();
    }

    /**
     * Removes every favorite row for the station, since duplicates would all match.
     */
    public void deleteFavoritesEntry(final String stationId) {
        String sqlQuery = "DELETE FROM favorites ";
        sqlQuery +=  "WHERE hafasID = ?; ";
        myDB.execSQL(sqlQuery, new Object[] {stationId});
    }

    /**
     * Returns favorites newest first, with station names, filtered by a name substring. The inner
     * join drops favorites whose station id is not in stations. Returns an empty list while the
     * handle is closed.
     */
    public ArrayList<Favorite> getFavorites(final String args) {
        final ArrayList<Favorite> resultList = new ArrayList<>();
        if (myDB != null) {
            int cnt = 0;
            String searchString = args == null ? "" : args;
            searchString = DatabaseUtils.sqlEscapeString(searchString);
            searchString = searchString.substring(1, searchString.length()-1);
            long id = -1;
            String sqlQuery = " SELECT h._id, ";
            sqlQuery +=  "hafasID, ";
            sqlQuery +=  "longName";
            sqlQuery +=  " FROM favorites h";
            sqlQuery +=  " JOIN stations s";
            sqlQuery +=  " ON h.hafasID = s._id";
            sqlQuery +=  " WHERE longName LIKE '%" + searchString + "%' ";
            sqlQuery +=  " ORDER BY h._id DESC ";
            final Cursor result = myDB.rawQuery(sqlQuery, null);
            Favorite tmpFavorite;
            while (result.moveToNext()) {
                // When a 51st row appears, id still holds the 50th row's _id, and all older rows
                // are deleted. The cut is taken from the rows this query returned, so with a
                // search text it counts only matching favorites.
                if (cnt == 50) {
                    deleteFavoritesEntries(id);
                    break;
                }
                id = result.getLong(0);
                final String stationId = result.getString(1);
                final String stationName = result.getString(2);
                tmpFavorite = new Favorite(id, stationId, stationName);
                resultList.add(tmpFavorite);
                cnt++;
            }
            result.close();
        }
        return resultList;
    }

    /**
     * The comparison is strictly less-than, so the row with this id is kept.
     */
    public void deleteFavoritesEntries(final long id) {
        final String sqlQuery = "DELETE FROM favorites WHERE _id < " + id;
        myDB.execSQL(sqlQuery);
    }

    public void deleteFavorites() {
        final String sqlQuery = "DELETE FROM favorites";
        myDB.execSQL(sqlQuery);
    }

    /**
     * Writes the station batch in one transaction and returns true only if every row was stored. A
     * null list, or a handle that is not open, returns false without touching the table.
     */
    public boolean saveStations(final ArrayList<DatabaseStation> stations) {
        boolean status = false;
        if (stations != null) {
            final int stationCnt = stations.size();

            if (myDB != null) {
                // begin transaction
                myDB.beginTransaction();
                try {
                for (int i = 0; i < stationCnt; i++) {
                    final DatabaseStation tmpStation = stations.get(i);
                    final String station_id = tmpStation.getStationId();
                    final String station_code = tmpStation.getCode();
                    final String station_name = tmpStation.getStationName();
                    double station_lon;
                    double station_lat = 0;
                    double station_lat_km;
                    double station_lon_km;

                    // A parse failure on either value stores both coordinates as 0. If the
                    // latitude fails after the longitude succeeded, the longitude is reset in the
                    // catch and the latitude keeps its initial 0. The nearby-station queries skip
                    // such rows.
                    try {
                        station_lon = Double.valueOf(tmpStation.getLongitude());
                        station_lat = Double.valueOf(tmpStation.getLatitude());
                    } catch (final NumberFormatException e) {
                        station_lon = 0;
                    }
                    station_lat_km = GeoUtils.latitude2km(station_lat);
                    // The longitude conversion takes the latitude too, so the latitude must be
                    // known first.
                    station_lon_km = GeoUtils.longitude2km(station_lon, station_lat);

                    String sqlQuery = "INSERT OR REPLACE ";
                    sqlQuery += "INTO stations( ";
                    sqlQuery += "_id, ";
                    sqlQuery += "shortName, ";
                    sqlQuery += "longName, ";
                    sqlQuery += "longitude, ";
                    sqlQuery += "latitude, ";
                    sqlQuery += "longitude_km, ";
                    sqlQuery += "latitude_km) ";
                    sqlQuery += "VALUES ( ";
                    sqlQuery += "?, ";
                    sqlQuery += "?, ";
                    sqlQuery += "?, ";
                    sqlQuery += "?, ";
                    sqlQuery += "?, ";
                    sqlQuery += "?, ";
                    sqlQuery += "?); ";


                    myDB.execSQL(sqlQuery, new Object[] {station_id, station_code, station_name,
                            station_lon, station_lat, station_lon_km, station_lat_km});
                }
                // Reached only when every insert succeeded; otherwise endTransaction in the
                // finally block rolls the whole batch back.
                myDB.setTransactionSuccessful();
                status = true;
                } catch(final Exception e){
                    status = false;
                    Log.i("DATABASE", "DATABASE: Haltestellenpaket konnte nicht gespeichert werden", e);
                } finally {
                    myDB.endTransaction();
                }
            }
        }
        return status;
    }


    public void deleteStations() {
        final String sqlQuery = "DELETE FROM stations";
        myDB.execSQL(sqlQuery);
    }

    /**
     * Builds an index of first letters for the alphabetical station list. Each entry holds the
     * letter, the first position and the last position of its stations. With counts A=3 and B=2
     * the entries are [A,0,2] and [B,3,4]. The positions match the station list only if the groups
     * come back in the same order as longName COLLATE NOCASE.
     */
    public ArrayList<Object[]> getIndexforStations(){
        final ArrayList<Object[]> tmpIndexList = new ArrayList<>();
        int tmpPos = 0;
        String sqlQuery = "SELECT letter, count(letter) ";
        sqlQuery +=  "FROM (SELECT substr(longName,1,1) as letter ";
        sqlQuery +=  "      FROM stations) ";
        // COLLATE NOCASE merges upper- and lower-case initials into one group, and the letter
        // shown is whichever one SQLite returns for that group.
        sqlQuery +=  "GROUP BY letter COLLATE NOCASE";
        if (myDB  == null) openDatabase();
        if (myDB  != null) {
            final Cursor result = myDB.rawQuery(sqlQuery, null);
            while (result != null && result.moveToNext()){
                final Object[] tmpIndexItem = new Object[3];
                tmpIndexItem[0] = result.getString(0);
                tmpIndexItem[1] = tmpPos;
                // Moves tmpPos from the group's first row to its last row; the increment below
                // then points at the next group's first row.
                tmpPos += result.getInt(1) - 1;
                tmpIndexItem[2] = tmpPos;
                tmpPos++;
                tmpIndexList.add(tmpIndexItem);
            }
            if (result != null) result.close();
        }

        return tmpIndexList;
    }

    /**
     * Pages through stations sorted by name, filtered by a name substring. toPosition is bound as
     * the LIMIT row count, not as an end index, and fromPosition as the OFFSET. Null values
     * default to 32768 rows from offset 0.
     */
    public ArrayList<String[]> getStationCursor(final String args, final String fromPosition, final String toPosition) {
        final ArrayList<String[]> stations = new ArrayList<>();
        String searchString = args == null ? "" : args;
        searchString = DatabaseUtils.sqlEscapeString(searchString);
        searchString = searchString.substring(1, searchString.length()-1);
        String sqlQuery = " SELECT _id, ";
        sqlQuery +=  "longName";
        sqlQuery +=  " FROM stations";
        sqlQuery +=  " WHERE longName LIKE '%" + searchString + "%' ";
        sqlQuery +=  " ORDER BY longName COLLATE NOCASE";
        sqlQuery +=  " LIMIT ?";
        sqlQuery +=  " OFFSET ?";
        if (myDB == null) openDatabase();
        if (myDB != null) {
            final Cursor result = myDB.rawQuery(sqlQuery, new String[] {
                    toPosition == null ? "32768" : toPosition,
                    fromPosition == null ? "0" : fromPosition});
            String[] tmp;
            while (result.moveToNext()) {
                tmp = new String[2];
                tmp[0] = result.getString(0);
                tmp[1] = result.getString(1);
                stations.add(tmp);
            }
            result.close();
        }

        return stations;
    }

    /**
     * Returns [id, name] pairs for the stations of lineId whose name contains args. If the
     * database cannot be opened, result stays null and the list comes back empty.
     */
    public ArrayList<String[]> getStationCursorForLine(final String lineId, final String args) {
        String[] tmp;
        Cursor result = null;
        if (myDB == null) openDatabase();
        if (myDB != null) {
            String searchString = args == null ? "" : args;
            searchString = DatabaseUtils.sqlEscapeString(searchString);
            searchString = searchString.substring(1, searchString.length()-1);
            String sqlQuery = " SELECT _id, ";
            sqlQuery +=  "longName AS name ";
            sqlQuery +=  " FROM stations";
            sqlQuery +=  " INNER JOIN journeys";
            sqlQuery +=  " ON _id = stationId";
            sqlQuery +=  " WHERE lineId = ?";
            sqlQuery +=  " AND longName LIKE '%" + searchString + "%' ";
            // ASC weil die Haltestellen in der richtigen Reihenfolge
            // gespeichert wurden
            sqlQuery +=  " ORDER BY journeyOrder";

            result = myDB.rawQuery(sqlQuery, new String[] {lineId});
        }

        final ArrayList<String[]> stationsForLine = new ArrayList<>();
        while ((result != null) && (result.moveToNext())) {
            tmp = new String[2];
            tmp[0] = result.getString(0);
            tmp[1] = result.getString(1);
            stationsForLine.add(tmp);
        }
        if (result != null) result.close();

        return stationsForLine;
    }

    /**
     * Returns the stored longitude in degrees, or 0 when the id is unknown or the database cannot
     * be opened. A 0 is therefore ambiguous with a station saved with unparsable coordinates.
     */
    public double getLongitudeForStationId(final String stationId) {
        double longitude = 0;
        if (myDB == null) openWritableDatabase();
        if (myDB != null) {
            String sqlQuery = " SELECT longitude";
            sqlQuery +=  " FROM stations";
            sqlQuery +=  " WHERE _id = ?";
            final Cursor result = myDB.rawQuery(sqlQuery, new String[] {stationId});
            if (result.moveToFirst()) {
                longitude = result.getDouble(0);
            }
            result.close();
        }
        return longitude;
    }

    /**
     * Same lookup as getLongitudeForStationId but for latitude, with the same 0 result for a
     * missing row.
     */
    public double getLatitudeForStationId(final String stationId) {
        double latitude = 0;
        if (myDB == null) openWritableDatabase();
        if (myDB != null) {
            String sqlQuery = " SELECT latitude";
            sqlQuery += " FROM stations";
            sqlQuery += " WHERE _id = ?";
            final Cursor result = myDB.rawQuery(sqlQuery, new String[] {stationId});
            if (result.moveToFirst()) {
                latitude = result.getDouble(0);
            }
            result.close();
        }
        return latitude;
    }

    /**
     * Computes the distance and bearing from loc to every station with nonzero coordinates. It
     * sorts them by NextStation's natural order, keeps the first maxNumber, and only then loads
     * their line lists, one query per kept station. Returns null when loc is null or the database
     * cannot be opened.
     */
    public ArrayList<NextStation> getNextStations(final Location loc, final int maxNumber) {
        ArrayList<NextStation> stations = null;
        // One Location is reused for every row; only its coordinates are set before each distance
        // and bearing call.
        final Location tmpLocation = new Location("RNV");
        if (loc != null) {
            if (myDB == null) openWritableDatabase();
            if (myDB != null) {
                String sqlQuery = " SELECT _id, ";
                sqlQuery +=  "longName AS name, ";
                sqlQuery +=  "latitude, ";
                sqlQuery +=  "longitude";
                sqlQuery +=  " FROM stations";
                sqlQuery +=  " WHERE longitude <> 0.0 ";
                sqlQuery +=  " AND latitude <> 0.0 ";

                final Cursor result = myDB.rawQuery(sqlQuery, null);
                stations = new ArrayList<>();
                String tmp;
                NextStation tmpStation;
                while (result != null && result.moveToNext()) {
                    tmp = result.getString(0);
                    final String stationId = tmp;
                    tmp = result.getString(1);
                    final String stationName = tmp;
                    double lat;
                    lat = result.getDouble(2);
                    final double stationLat = lat;
                    double lon;
                    lon = result.getDouble(3);
                    final double stationLon = lon;

                    tmpLocation.setLongitude(stationLon);
                    tmpLocation.setLatitude(stationLat);
                    final double distance = loc.distanceTo(tmpLocation);
                    final double bearing = loc.bearingTo(tmpLocation);

                    tmpStation = new NextStation(stationId, stationName, distance, bearing, stationLat, stationLon);
                    stations.add(tmpStation);
                }
                if (result != null) result.close();
            }
        }
        if (stations != null) {
            Collections.sort(stations);
            int numberOfStations = stations.size();
            if (numberOfStations > maxNumber) {
                // Clearing the subList view cuts the backing list in place. A negative maxNumber
                // would make subList throw.
                stations.subList(maxNumber, numberOfStations).clear();
            }
            numberOfStations = (stations == null) ? 0 : stations.size();
            for (int i = 0; i < numberOfStations; i++) {
                final String stationId = stations.get(i).getStationId();
                final String lines = getStationLinesAsStr(stationId);
                stations.get(i).setLines(lines);
            }
        }
        return stations;
    }

    /**
     * Selects and trims stations exactly as getNextStations does, then returns the largest
     * absolute latitude and longitude differences, in degrees, between loc and the kept stations.
     * With loc at (49.48, 8.46) and stations at (49.49, 8.47) and (49.47, 8.44), the result is
     * [0.01, 0.02]. A null loc yields [0, 0].
     */
    public double[] getMaxBoundingBox(final Location loc, final int maxNumber) {
        ArrayList<NextStation> stations = null;
        final Location tmpLocation = new Location("RNV");
        if (loc != null) {
            if (myDB == null) openWritableDatabase();
            if (myDB != null) {
                String sqlQuery = " SELECT _id, ";
                sqlQuery +=  "longName AS name, ";
                sqlQuery +=  "latitude, ";
                sqlQuery +=  "longitude";
                sqlQuery +=  " FROM stations";
                sqlQuery +=  " WHERE longitude <> 0.0 ";
                sqlQuery +=  " AND latitude <> 0.0 ";
                final Cursor result = myDB.rawQuery(sqlQuery, null);
                stations = new ArrayList<>();
                double lon;
                double lat;
                String tmp;
                NextStation tmpStation;
                while (result != null && result.moveToNext()) {
                    tmp = result.getString(0);
                    final String stationId = tmp;
                    tmp = result.getString(1);
                    final String stationName = tmp;
                    lat = result.getDouble(2);
                    final double stationLat = lat;
                    lon = result.getDouble(3);
                    final double stationLon = lon;

                    tmpLocation.setLongitude(0.0 + stationLon);
                    tmpLocation.setLatitude(0.0 + stationLat);
                    final double distance = loc.distanceTo(tmpLocation);
                    final double bearing = loc.bearingTo(tmpLocation);

                    tmpStation = new NextStation(stationId, stationName, distance, bearing, stationLat, stationLon);
                    stations.add(tmpStation);
                }
                if (result != null) result.close();
            }
        }
        int numberOfStations = 0;
        String lines;
        if (stations != null) {
            Collections.sort(stations);
            numberOfStations = stations.size();
            if (numberOfStations > maxNumber) {
                stations.subList(maxNumber, numberOfStations).clear();
            }
            numberOfStations = (stations == null) ? 0 : stations.size();
            for (int i = 0; i < numberOfStations; i++) {
                final String stationId = stations.get(i).getStationId();
                lines = getStationLinesAsStr(stationId);
                stations.get(i).setLines(lines);
            }
        }
        double deltaLat;
        double deltaLon;
        double maxDeltaLat = 0;
        double maxDeltaLon = 0;
        // numberOfStations is 0 when stations is null, so the loop never touches loc or the list
        // in that case.
        for (int i = 0; i < numberOfStations; i++) {
            deltaLat = Math.abs(stations.get(i).getLatitude() - loc.getLatitude());
            if (deltaLat > maxDeltaLat) maxDeltaLat = deltaLat;
            deltaLon = Math.abs(stations.get(i).getLongitude() - loc.getLongitude());
            if (deltaLon > maxDeltaLon) maxDeltaLon = deltaLon;

            final String stationId = stations.get(i).getStationId();
            lines = getStationLinesAsStr(stationId);
            stations.get(i).setLines(lines);
        }
        final double[] maxBB = new double[2];
        maxBB[0] = maxDeltaLat;
        maxBB[1] = maxDeltaLon;

        return maxBB;
    }

    /**
     * Synchronized lookup of the stations inside a latitude and longitude box, in degrees, with
     * distance and bearing left at 0. Returns null when the database cannot be opened.
     */
    public synchronized ArrayList<NextStation> getNextStations(final double lat_min, final double lat_max, final double lon_min, final double lon_max) {
        ArrayList<NextStation> stations = null;
        if (myDB == null) openWritableDatabase();
        String sqlQuery = " SELECT _id, ";
        sqlQuery += "longName AS name, ";
        sqlQuery += "latitude, ";
        sqlQuery += "longitude";
        sqlQuery += " FROM stations";
        sqlQuery += " WHERE longitude <> 0.0 ";
        sqlQuery += " AND latitude <> 0.0 ";
        // The bounds are Java doubles turned into SQL numeric literals by concatenation, so they
        // need no quoting. A value printed in exponent form is still read as a number by SQLite.
        sqlQuery += " AND latitude <= " + (lat_max - 0.0) + " ";
        sqlQuery += " AND latitude >= " + (lat_min - 0.0) + " ";
        sqlQuery += " AND longitude <= " + (lon_max - 0.0) + " ";
        sqlQuery += " AND longitude >= " + (lon_min - 0.0) + " ";
        if (myDB != null) {
            final Cursor result = myDB.rawQuery(sqlQuery, null);
            stations = new ArrayList<>();
            double lon;
            double lat;
            NextStation tmpStation;
            // The cursor advances before cnt is checked, and cnt runs from 0 through 50, so at
            // most 51 stations are returned.
            for (int cnt = 0; (result != null && result.moveToNext()) && cnt <= 50; cnt++) {
                final String stationId = result.getString(0);
                final String stationName = result.getString(1);
                lat = result.getDouble(2);
                lon = result.getDouble(3);

                tmpStation = new NextStation(stationId, stationName, 0, 0, lat, lon);
                stations.add(tmpStation);
            }
            if (result != null) result.close();
        }

        // Attaches each station's comma-separated line list with one extra query per station; a
        // null list passes through unchanged.
        stations = getStationWithLines(stations);

        return stations;
    }

    /**
     * Looks up one station by id with its line list and zero distance and bearing. Returns null
     * when no row matches or the database cannot be opened.
     */
    public NextStation getNextStation(final String stationId) {
        NextStation station = null;
        if (myDB == null) openWritableDatabase();
        if (myDB != null) {
            String sqlQuery = " SELECT _id, ";
            sqlQuery +=  "longName AS name, ";
            sqlQuery +=  "latitude, ";
            sqlQuery +=  "longitude";
            sqlQuery +=  " FROM stations";
            sqlQuery +=  " WHERE _id = ?";
            final Cursor result = myDB.rawQuery(sqlQuery, new String[] {stationId});
            // An empty result returns early after closing the cursor. The loop below reads only
            // the first row, because _id is the primary key.
            if ((result != null) && (result.getCount()== 0)){
                result.close();
                return station;
            }
            NextStation tmpStation = null;
            while (result != null && result.moveToNext()) {
                String tmp;
                tmp = result.getString(0);
                final String resultId = tmp;
                tmp = result.getString(1);
                final String stationName = tmp;
                final double lat = result.getDouble(2);
                final double lon = result.getDouble(3);

                tmpStation = new NextStation(resultId, stationName, 0, 0, lat, lon);
                final String lines = getStationLinesAsStr(resultId);
                tmpStation.setLines(lines);
                break;
            }
            if (result != null) result.close();
            station = tmpStation;
        }
        return station;
    }

    /**
     * Resolves a display name to a station id, using the first row found. The second condition
     * also matches when the input equals the stored name with all spaces removed, so a stored
     * "Main Street" is found by "MainStreet". Returns null when nothing matches.
     */
    public String getStationId(final String stationName) {
        String stationId = null;
        if (myDB == null) openDatabase();
        if (myDB != null) {
            String sqlQuery = " SELECT _id";
            sqlQuery +=  " FROM stations";
            sqlQuery +=  " WHERE longName = ?";
            sqlQuery +=  " OR replace(longName, ' ', '') = ?;";

            final Cursor result = myDB.rawQuery(sqlQuery, new String[] {stationName, stationName});
            if (result != null && result.moveToFirst()) {
                stationId = result.getString(0);
            }
            if (result != null) result.close();
        }
        return stationId;
    }

    /**
     * Returns the station's line ids joined as text, sorted like getStationLines, for example "1,
     * 5, 10, N1". The result depends on GROUP_CONCAT keeping the order of the inner query.
     */
    public String getStationLinesAsStr(final String stationId) {
        String lines = null;
        if (myDB == null) openDatabase();
        if (myDB != null) {
            String sqlInnerQuery = " SELECT CAST(lineId as text) as lineId, ";
            sqlInnerQuery +=  " CASE";
            sqlInnerQuery +=  " WHEN CAST(lineId as number) = 0 THEN lineId";
            sqlInnerQuery +=  " WHEN CAST(lineId as number) <>0 THEN CAST(lineId as number)";
            sqlInnerQuery +=  " END as sorting";
            sqlInnerQuery +=  " FROM journeys";
            sqlInnerQuery +=  " WHERE stationId = ? ";
            sqlInnerQuery +=  " ORDER BY sorting";

            // An aggregate always returns one row. With no matching lines GROUP_CONCAT gives NULL,
            // so lines stays null for a station without journeys.
            String sqlQuery = " SELECT GROUP_CONCAT(lineId, ', ') ";
            sqlQuery +=  " FROM (" + sqlInnerQuery + ")";
            final Cursor result = myDB.rawQuery(sqlQuery, new String[] {stationId});

            if (result != null && result.moveToNext()) {
                lines = result.getString(0);
            }
            if (result != null) result.close();
        }
        return lines;
    }

    /**
     * Fills in the lines of each station in place and returns the same list.
     */
    private ArrayList<NextStation> getStationWithLines(final ArrayList<NextStation> stations) {
        if (stations != null) {
            final int stations_size = stations.size();
            for (int i = 0; i < stations_size; i++) {
                final String stationId = stations.get(i).getStationId();
                final String lines = getStationLinesAsStr(stationId);
                stations.get(i).setLines(lines);
            }
        }
        return stations;
    }

    /**
     * Stores each line's stations with journeyOrder 0, 1, 2 and so on in list order, in one
     * transaction on an already-open writable handle. A station listed twice for one line is
     * overwritten by the key, so [A, B, A] leaves A at 2. Rows from earlier saves stay unless
     * deleteJourneys runs first.
     */
    public boolean saveJourneys(final ArrayList<LineJourney> journeys) {
        boolean status = false;
        if (journeys != null) {
            final int cnt = journeys.size();

            // begin transaction
            myDB.beginTransaction();
            try {
                for (int i = 0; i < cnt; i++) {
                    final LineJourney tmpJourney = journeys.get(i);
                    final String line_id = tmpJourney.getLineId();
                    final ArrayList<String> stationIds = tmpJourney.getStationIds();
                    // A journey without station ids stores nothing for its line but does not fail
                    // the batch.
                    if (stationIds != null) {
                        int order = 0;
                        for (final String station_id : stationIds) {
                            String sqlQuery = "INSERT OR REPLACE ";
                            sqlQuery +=  "INTO journeys( ";
                            sqlQuery +=  "lineId, ";
                            sqlQuery +=  "stationId, ";
                            sqlQuery +=  "journeyOrder) ";
                            sqlQuery +=  "VALUES ( ";
                            sqlQuery +=  "?, ";
                            sqlQuery +=  "?, ";
                            sqlQuery +=  "?); ";

                            myDB.execSQL(sqlQuery, new Object[] {line_id, station_id, order});

                            order++;
                        }
                    }
                }
                myDB.setTransactionSuccessful();
                status = true;
            } catch (final Exception e) {
                status = false;
                Log.i("DATABASE", "DATABASE: Linienverl\u00e4ufe konnten nicht gespeichert werden", e);
            } finally {
                myDB.endTransaction();
            }
        }
        return status;
    }

    public void deleteJourneys() {
        final String sqlQuery = "DELETE FROM journeys";
        myDB.execSQL(sqlQuery);
    }

    /**
     * Removes the same station and line pair first, so a repeat visit becomes the newest row with
     * a fresh timeStamp. The list is then trimmed to 20 rows. Nothing happens while the handle is
     * closed.
     */
    public void addStationHistoryEntry(final String stationId, final String lineId) {
        if (myDB != null) {
            deleteStationHistoryEntry(stationId, lineId);
            String sqlQuery = "INSERT INTO station_history (";
            sqlQuery +=  "hafasID, ";
            sqlQuery +=  "lineID, ";
            sqlQuery +=  "timeStamp) ";
            sqlQuery +=  "VALUES (?, ?, ?)";
            myDB.execSQL(sqlQuery, new Object[] {stationId, lineId, System.currentTimeMillis()});
            checkMaxStationHistoryNumber();
        }
    }

    /**
     * Adds a journey to the history after removing any entry with the same station, line,
     * direction and dated time, then trims the list to 20 rows.
     */
    public void addJourneyHistoryEntry(final String stationId,
                                       final String lineId,
                                       final String positionInTour,
                                       final String kindOfTour,
                                       final String tourId,
                                       String time,
                                       final String direction
                                       ) {
        if (myDB != null) {
            // The date is added before the delete so that the duplicate check compares the same
            // text format that gets stored.
            String timeWithDate = createTimeStringForJourney(time);
            deleteJourneyHistoryEntry(stationId, lineId, direction, timeWithDate);
            String sqlQuery = "INSERT INTO journey_history (";
            sqlQuery +=  "hafasID, ";
            sqlQuery +=  "lineID, ";
            sqlQuery +=  "positionInTour, ";
            sqlQuery +=  "kindOfTour, ";
            sqlQuery +=  "tourId, ";
            sqlQuery +=  "time, ";
            sqlQuery +=  "direction, ";
            sqlQuery +=  "timeStamp) ";
            sqlQuery +=  "VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
            myDB.execSQL(sqlQuery, new Object[] {stationId, lineId, positionInTour, kindOfTour,
                    tourId, timeWithDate, direction, System.currentTimeMillis()});
            checkMaxJourneyHistoryNumber();
        }
    }

    /**
     * Same trimming as checkMaxFavoriteNumber, but it keeps the 20 newest station history rows.
     */
    private void checkMaxStationHistoryNumber() {
        final int maxNumber = 20;
        String sqlQuery = "SELECT _id FROM station_history ";
        sqlQuery +=  "ORDER BY _id DESC ";
        sqlQuery +=  "LIMIT " + maxNumber;

        final Cursor result = myDB.rawQuery(sqlQuery, null);
        final int cnt = result.getCount();
        if (cnt == maxNumber) {
            result.moveToLast();
            final long id = result.getLong(0);
            deleteStationHistoryEntries(id);
        }
        result.close();
    }

    /**
     * Same trimming as checkMaxFavoriteNumber, but it keeps the 20 newest journey history rows.
     */
    private void checkMaxJourneyHistoryNumber() {
        final int maxNumber = 20;
        String sqlQuery = "SELECT _id FROM journey_history ";
        sqlQuery +=  "ORDER BY _id DESC ";
        sqlQuery +=  "LIMIT " + maxNumber;

        final Cursor result = myDB.rawQuery(sqlQuery, null);
        final int cnt = result.getCount();
        if (cnt == maxNumber) {
            result.moveToLast();
            final long id = result.getLong(0);
            deleteJourneyHistoryEntries(id);
        }
        result.close();
    }

    /**
     * Stations without a line are matched with IS NULL, because in SQL a comparison with NULL
     * using = is never true.
     */
    public void deleteStationHistoryEntry(final String stationId, final String lineId) {
        String sqlQuery = "DELETE FROM station_history ";
        sqlQuery +=  "WHERE hafasID = ? ";
        if (lineId == null) {
            sqlQuery +=  "AND lineID is null;";
            myDB.execSQL(sqlQuery, new Object[] {stationId});
        } else {
            sqlQuery += "AND lineID = ?;";
            myDB.execSQL(sqlQuery, new Object[] {stationId, lineId});
        }
    }

    /**
     * Deletes journey history rows that match all four values exactly; the time must be in the
     * dated form stored by addJourneyHistoryEntry.
     */
    public void deleteJourneyHistoryEntry(final String stationId,
                                          final String lineId,
                                          final String direction,
                                          final String time
                                          ) {
        String sqlQuery = "DELETE FROM journey_history ";
        sqlQuery +=  "WHERE hafasID = ? ";
        sqlQuery +=  "AND lineID = ?";
        sqlQuery +=  " AND direction = ?";
        sqlQuery +=  " AND time = ?;";
        myDB.execSQL(sqlQuery, new Object[] {stationId, lineId, direction, time});
    }

    /**
     * Returns journey history newest first, joined with stations for the name and filtered by a
     * name substring. On a 21st row it deletes everything older than the 20th row read and stops.
     * The cut, as in getFavorites, counts only rows matching the search.
     */
    public ArrayList<IHistoryEntry> getHistoryJourneys(final String args) {
        final ArrayList<IHistoryEntry> resultList = new ArrayList<>();
        if (myDB != null) {
            int cnt = 0;
            long id = -1;
            String searchString = args == null ? "" : args;
            searchString = DatabaseUtils.sqlEscapeString(searchString);
            searchString = searchString.substring(1, searchString.length()-1);
            String sqlQuery = " SELECT h._id, ";
            sqlQuery +=  "hafasID, ";
            sqlQuery +=  "longName, ";
            sqlQuery +=  "lineID, ";
            sqlQuery +=  "positionInTour, ";
            sqlQuery +=  "kindOfTour, ";
            sqlQuery +=  "tourId, ";
            sqlQuery +=  "time, ";
            sqlQuery +=  "direction, ";
            sqlQuery +=  "timeStamp";
            sqlQuery +=  " FROM journey_history h";
            sqlQuery +=  " JOIN stations s";
            sqlQuery +=  " ON h.hafasID = s._id";
            sqlQuery +=  " WHERE longName LIKE '%" + searchString + "%' ";
            sqlQuery +=  " ORDER BY h._id DESC ";
            final Cursor result = myDB.rawQuery(sqlQuery, null);

            while (result != null && result.moveToNext()) {
                if (cnt == 20) {
                    deleteJourneyHistoryEntries(id);
                    break;
                }
                id = result.getLong(0);
                final String stationId = result.getString(1);
                final String stationName = result.getString(2);
                final String lineId = result.getString(3);
                final String positionInTour = result.getString(4);
                final String kindOfTour = result.getString(5);
                final String tourId = result.getString(6);
                final String time = result.getString(7);
                final String direction = result.getString(8);
                final long timeStamp = result.getLong(9);
                final HistoryJourney tmpHistoryJourney = new HistoryJourney(id, stationId, lineId,
                        positionInTour, kindOfTour, tourId, time, direction, stationName, timeStamp);
                resultList.add(tmpHistoryJourney);
                cnt++;
            }
            if (result != null) result.close();
        }
        return resultList;
    }

    /**
     * Returns station history newest first, with names, filtered and capped at 20 in the same way
     * as getHistoryJourneys, deleting older rows when a 21st row appears.
     */
    public ArrayList<IHistoryEntry> getHistoryStations(final String args) {
        final ArrayList<IHistoryEntry> resultList = new ArrayList<>();
        if (myDB != null) {
            int cnt = 0;
            long id = -1;
            String searchString = args == null ? "" : args;
            searchString = DatabaseUtils.sqlEscapeString(searchString);
            searchString = searchString.substring(1, searchString.length()-1);
            String sqlQuery = " SELECT h._id, ";
            sqlQuery +=  "hafasID, ";
            sqlQuery +=  "longName, ";
            sqlQuery +=  "lineID, ";
            sqlQuery +=  "timeStamp";
            sqlQuery +=  " FROM station_history h";
            sqlQuery +=  " JOIN stations s";
            sqlQuery +=  " ON h.hafasID = s._id";
            sqlQuery +=  " WHERE longName LIKE '%" + searchString + "%' ";
            sqlQuery +=  " ORDER BY h._id DESC ";
            final Cursor result = myDB.rawQuery(sqlQuery, null);

            while (result != null && result.moveToNext()) {
                if (cnt == 20) {
                    deleteStationHistoryEntries(id);
                    break;
                }
                id = result.getLong(0);
                final String stationId = result.getString(1);
                final String stationName = result.getString(2);
                final String lineId = result.getString(3);
                final long timeStamp = result.getLong(4);
                final HistoryStation tmpHistoryStation = new HistoryStation(id, stationId, stationName, lineId, timeStamp);
                resultList.add(tmpHistoryStation);
                cnt++;
            }
            if (result != null) result.close();
        }
        return resultList;
    }

    /**
     * Deletes every station history row older than id, keeping id itself.
     */
    public void deleteStationHistoryEntries(final long id) {
        final String sqlQuery = "DELETE FROM station_history WHERE _id < " + id;
        myDB.execSQL(sqlQuery);
    }

    /**
     * Deletes a single station history row by its key.
     */
    public void deleteStationHistoryEntry(final long id) {
        final String sqlQuery = "DELETE FROM station_history WHERE _id = " + id;
        myDB.execSQL(sqlQuery);
    }

    /**
     * Deletes a single journey history row by its key.
     */
    public void deleteJourneyHistoryEntry(final long id) {
        final String sqlQuery = "DELETE FROM journey_history WHERE _id = " + id;
        myDB.execSQL(sqlQuery);
    }

    /**
     * Deletes every journey history row older than id, keeping id itself.
     */
    public void deleteJourneyHistoryEntries(final long id) {
        final String sqlQuery = "DELETE FROM journey_history WHERE _id < " + id;
        myDB.execSQL(sqlQuery);
    }

    /**
     * Text containing a space is treated as already dated and returned unchanged. Otherwise
     * today's date as dd.MM.yyyy and a space are put in front, so "14:05" becomes "<today> 14:05".
     * Empty input gives the date and a trailing space, and null gives the date followed by "null".
     * The date uses the device's default time zone.
     */
    private String createTimeStringForJourney(String time) {
        if (StringUtils.isEmpty(time) || !time.contains(" ")) {
            final Date today = new Date(System.currentTimeMillis());
            final SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy", Locale.US);
            time = sdf.format(today) + " " + time;
        }

        return time;
    }
}
