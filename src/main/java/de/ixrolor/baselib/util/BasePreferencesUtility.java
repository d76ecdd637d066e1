/*
 * Stores the app's settings in three SharedPreferences files ("ixrolor_prefs",
 * "ixrolor_statistics", "ixrolor_important") and in private internal files, and migrates older
 * layouts into that scheme. Three static key lists decide where a key lives: getPrefName picks its
 * preferences file, important keys are mirrored into a file named after the key, and file-only
 * keys exist only as files. Writes go through writeToPreferences, while preferencesContainKey
 * reconciles the preference and file copies of an important key each time it is queried. The
 * migration methods each move or clean up one group of keys, and none of them calls another.
 */
package de.ixrolor.baselib.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import de.ixrolor.baselib.logic.BaseApp;
import de.ixrolor.baselib.logic.objects.PaymentMethod;
import de.tormetra.tafdroid.Log;
import de.tormetra.tafdroid.file.InternalFile;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import preferences.PreferenceUtil;

public class BasePreferencesUtility {
	/**
	 * Used for most preference and file access; several migration methods read SharedPreferences
	 * through BaseApp.getInstance() instead.
	 */
	private Context context;
	/**
	 * Shared instance, created lazily by getInstance.
	 */
	private static BasePreferencesUtility instance;
	/**
	 * These keys belong in "ixrolor_statistics". writeStatisticsToSeperatePrefs reads them as ints.
	 */
	private final static ArrayList<String> LIST_STATISTIC_PREFS = new ArrayList<String>() {{
		add("connectionCounter");
		add("departureCounter");
		add("favCounter");
		add("mapCounter");
		add("newsCounter");
		add("newslistCounter");
		add("stationpackageCounter");
		add("teilregionCounter");
		add("ticketCounter");

		add("con01");
		add("con10");
		add("sm01");
		add("sm10");

		add("CONNECTION");
		add("FAVORITE");
		add("HISTORY");
		add("REBUY");
		add("SHORTCUT");
	}};
	/**
	 * These keys live in "ixrolor_important", with a copy in an internal file named after the key.
	 */
	private final static ArrayList<String> LIST_IMPORTANT_PREFS = new ArrayList<String>() {{
		add("ixrolor_client_id");
		add("install_date");
		add("update_date");
		add("last_update");
		add("version_code");
	}};
	/**
	 * These keys are kept only as internal files. writePrefsToFiles moves them out of
	 * "ixrolor_prefs".
	 */
	private final static ArrayList<String> LIST_ONLY_FILE = new ArrayList<String>() {{
		add("region_object");
		add("login");
		add("userPaymentMethods");
		add("tickets");
	}};

	public BasePreferencesUtility(Context context) {
		this.context = context;
	}

	public static BasePreferencesUtility getInstance(Context context) {
		// Created on the first call only; later calls ignore their context argument and return the
		// same object, which keeps the first caller's context.
		if (instance == null) instance = new BasePreferencesUtility(context);
		return instance;
	}

	public String getRegionString() {
		String tmp = null;
		try {
			// Returns null when the read throws an IOException, which is only printed.
			tmp = new InternalFile(context).readFile("region_object");
		} catch (IOException e) {
			e.printStackTrace();
		}
		return tmp;
	}

	public String getLoginString() {
		String tmp = null;
		try {
			tmp = new InternalFile(context).readFile("login");
		} catch (IOException e) {
			e.printStackTrace();
		}
		return tmp;
	}

	public boolean writeLoginString(String loginString) {
		// True only when writeFile finished without an IOException.
		boolean erg = false;
		try {
			new InternalFile(context).writeFile("login", loginString);
			erg = true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return erg;
	}

	/**
	 * Reads the user payment methods from internal storage
	 */
	public ArrayList<PaymentMethod> getUserPaymentMethods() {
		// Stays null if reading or parsing fails, because every Exception is caught, including
		// Gson's JSON errors.
		ArrayList<PaymentMethod> userPaymentMethods = null;
		try {
			String result = new InternalFile(context).readFile("userPaymentMethods");
			// The anonymous TypeToken subclass keeps the generic element type, so Gson builds
			// PaymentMethod objects instead of generic maps.
			Type type = new TypeToken<ArrayList<PaymentMethod>>() {
			}.getType();
			userPaymentMethods = new Gson().fromJson(result, type);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return userPaymentMethods;
	}

	/**
	 * Returns the stored JSON text unparsed, or null on any exception.
	 */
	public String getUserPaymentMethodsString() {
		String tmp = null;
		try {
			tmp = new InternalFile(context).readFile("userPaymentMethods");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return tmp;
	}

	public boolean removeUserPaymentMethods() {
		// Deletes through Context.deleteFile, which returns false when no file was removed.
		return context.deleteFile("userPaymentMethods");
	}

	public boolean containsUserPaymentMethods() {
		String tmp = null;
		try {
			tmp = new InternalFile(context).readFile("userPaymentMethods");
		} catch (IOException e) {
			e.printStackTrace();
		}
		// True only when readFile returned a non-null string without throwing, so an unreadable
		// file counts as absent.
		return tmp != null;
	}

	public boolean writeUserPaymentMethodsString(ArrayList<PaymentMethod> userMethodsString) {
		// Serializes the list to JSON with Gson and stores it through the String overload; the
		// argument's static type decides which overload runs.
		return writeUserPaymentMethodsString(new Gson().toJson(userMethodsString));
	}

	public boolean writeUserPaymentMethodsString(String userMethodsString) {
		boolean erg = false;
		try {
			new InternalFile(context).writeFile("userPaymentMethods", userMethodsString);
			erg = true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return erg;
	}


	/**
	 * Writes one value to the preferences file chosen by getPrefName, picking the writer by
	 * runtime type. A null value removes the key instead; a null key or a type other than String,
	 * Boolean, Long, Float or Integer (for example a Double) writes nothing and returns false.
	 */
	private boolean writeToPreferences(String key, Object value) {
		boolean erg = false;
		if (key != null) {

			String prefsName = getPrefName(key);
			if (value == null) return new PreferenceUtil(context).removeKey(prefsName, key);

			if (value instanceof String) {
				erg = new PreferenceUtil(context).writeString(prefsName, key, (String) value);
				// String values of important keys are also mirrored into their internal file; the
				// mirror's result does not change erg, which reports only the preference write.
				if (erg) checkForFileWrite(key, (String) value);
			} else if (value instanceof Boolean)
				erg = new PreferenceUtil(context).writeBoolean(prefsName, key, (Boolean) value);
			else if (value instanceof Long)
				erg = new PreferenceUtil(context).writeLong(prefsName, key, (Long) value);
			else if (value instanceof Float)
				erg = new PreferenceUtil(context).writeFloat(prefsName, key, (Float) value);
			else if (value instanceof Integer)
				erg = new PreferenceUtil(context).writeInt(prefsName, key, (Integer) value);
		}
		return erg;
	}

	public boolean writeBooleanToPreferences(String key, boolean value) {
		// The primitive is boxed to Boolean, so writeToPreferences takes its writeBoolean branch.
		return writeToPreferences(key, value);
	}

	public boolean writeStringToPreferences(String key, String value) {
		return writeToPreferences(key, value);
	}

	/**
	 * Important is checked first. A key in neither list goes to "ixrolor_prefs".
	 */
	private String getPrefName(String key) {
		// Example: "install_date" gives "ixrolor_important", "favCounter" gives
		// "ixrolor_statistics", and "login" falls through to "ixrolor_prefs".
		if (LIST_IMPORTANT_PREFS.contains(key)) return "ixrolor_important";
		else if (LIST_STATISTIC_PREFS.contains(key)) return "ixrolor_statistics";
		return "ixrolor_prefs";
	}


	/**
	 * Returns true for keys outside LIST_IMPORTANT_PREFS because nothing has to be mirrored; for
	 * important keys it is false only when the file write throws.
	 */
	private Boolean checkForFileWrite(String key, String value) {
		boolean erg;
		if (LIST_IMPORTANT_PREFS.contains(key)) {
			InternalFile file = new InternalFile(context);
			try {
				file.writeFile(key, value);
				erg = true;
			} catch (IOException e) {
				e.printStackTrace();
				erg = false;
			}
		} else erg = true;
		return erg;
	}


	public String getStringFromPreferences(String key, String defaultValue) {
		String prefsName = getPrefName(key);
		// preferencesContainKey may move or restore an important key first, so this read then
		// finds it in "ixrolor_important".
		if (preferencesContainKey(key))
			return new PreferenceUtil(context).readString(prefsName, key, defaultValue);
		// Reached when preferencesContainKey finds the key in no store, so no read is attempted.
		return defaultValue;
	}

	// Important keys are kept in sync between their own preferences and an internal file
	public boolean preferencesContainKey(String key) {
		boolean erg;
		// For important keys this query has side effects: it may move, restore or overwrite stored
		// values before it answers.
		if (LIST_IMPORTANT_PREFS.contains(key)) {
			String value = new PreferenceUtil(context).readString("ixrolor_important", key, null);
			// Legacy location: a value still in "ixrolor_prefs" is removed there and rewritten
			// below into the new stores.
			if (value == null) {
				value = new PreferenceUtil(context).readString("ixrolor_prefs", key, null);
				if (value != null) new PreferenceUtil(context).removeKey("ixrolor_prefs", key);
			}
			String fileValue = null;
			try {
				// A failed read leaves fileValue null, so the preference value is then treated as
				// the only copy.
				fileValue = new InternalFile(context).readFile(key);
			} catch (IOException e) {
				e.printStackTrace();
			}
			// The internal file wins: when it exists, its content overwrites the
			// "ixrolor_important" entry, and a legacy value removed above is discarded.
			if (fileValue != null)
				new PreferenceUtil(context).writeString("ixrolor_important", key, fileValue);
			// Only a preference value exists, so it is written to both stores. The preference is
			// written first, so if the file write throws, the value is still saved in
			// "ixrolor_important".
			if (fileValue == null && value != null) {
				try {
					new PreferenceUtil(context).writeString("ixrolor_important", key, value);
					new InternalFile(context).writeFile(key, value);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// Example: with no file and a value only in "ixrolor_prefs", the value is moved and
			// the result is true; with both absent, nothing is written and the result is false.
			erg = fileValue != null || value != null;
		} else erg = new PreferenceUtil(context).containsKey(getPrefName(key), key);
		return erg;
	}

	/**
	 * Moves the contents of the "<key>.dat" files into "ixrolor_prefs". The files are deleted only
	 * after a successful commit.
	 */
	public void writeFileDataToSharedPreferences() {
		// Mode 0 is Context.MODE_PRIVATE.
		SharedPreferences prefs = context.getSharedPreferences("ixrolor_prefs", 0);
		SharedPreferences.Editor editor = prefs.edit();
		InternalFile file = new InternalFile(context);
		// A single failed read aborts the whole method before commit, so nothing is written and no
		// file is deleted.
		try {
			editor.putString("ixrolor_client_id", file.readFile("ixrolor_client_id" + ".dat"));
			editor.putString("install_date", file.readFile("install_date" + ".dat"));
			editor.putString("update_date", file.readFile("update_date" + ".dat"));
			editor.putString("region", file.readFile("region" + ".dat"));
			editor.putString("region_id", file.readFile("region_id" + ".dat"));
			editor.putString("subregion", file.readFile("subregion" + ".dat"));
			editor.putString("subregion_name", file.readFile("subregion_name" + ".dat"));
			editor.putString("agb_ixrolor", file.readFile("agb_ixrolor" + ".dat"));
			editor.putString("agb", file.readFile("agb" + ".dat"));
			editor.putString("impressum", file.readFile("impressum" + ".dat"));
			editor.putString("number", file.readFile("number" + ".dat"));
			editor.putString("username", file.readFile("username" + ".dat"));
			// The file "useridnew.dat" is stored under the key "customerid", not under its own
			// name; the deletion below uses the file name.
			editor.putString("customerid", file.readFile("useridnew" + ".dat"));
			editor.putString("userid", file.readFile("userid" + ".dat"));
			editor.putString("controlcode", file.readFile("controlcode" + ".dat"));
			editor.putString("regstatus", file.readFile("regstatus" + ".dat"));
			editor.putString("pw_enabled", file.readFile("pw_enabled" + ".dat"));
			editor.putString("provider", file.readFile("provider" + ".dat"));
			editor.putString("package", file.readFile("package" + ".dat"));
			editor.putString("package_id", file.readFile("package_id" + ".dat"));
			editor.putString("connection_last_departure", file.readFile("connection_last_departure" + ".dat"));
			editor.putString("connection_last_departure_city", file.readFile("connection_last_departure_city" + ".dat"));
			editor.putString("connection_last_departure_city_address", file.readFile("connection_last_departure_city_address" + ".dat"));
			editor.putString("connection_last_destination", file.readFile("connection_last_destination" + ".dat"));
			editor.putString("connection_last_destination_city", file.readFile("connection_last_destination_city" + ".dat"));
			editor.putString("connection_last_destination_city_address", file.readFile("connection_last_destination_city_address" + ".dat"));
			editor.putString("connection_departure_last_city", file.readFile("connection_departure_last_city" + ".dat"));
			editor.putString("last_update", file.readFile("last_update" + ".dat"));
			editor.putString("version_code", file.readFile("version_code" + ".dat"));
			editor.putString("tickets", file.readFile("tickets" + ".dat"));
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		// commit writes synchronously and reports success; the files are deleted only when it
		// succeeded, so after a failed commit they remain for a later run.
		boolean erg = editor.commit();
		if (erg) {
			context.deleteFile("ixrolor_client_id" + ".dat");
			context.deleteFile("install_date" + ".dat");
			context.deleteFile("update_date" + ".dat");
			context.deleteFile("region" + ".dat");
			context.deleteFile("region_id" + ".dat");
			context.deleteFile("subregion" + ".dat");
			context.deleteFile("subregion_name" + ".dat");
			context.deleteFile("agb_ixrolor" + ".dat");
			context.deleteFile("agb" + ".dat");
			context.deleteFile("impressum" + ".dat");
			context.deleteFile("number" + ".dat");
			context.deleteFile("username" + ".dat");
			context.deleteFile("useridnew" + ".dat");
			context.deleteFile("userid" + ".dat");
			context.deleteFile("controlcode" + ".dat");
			context.deleteFile("regstatus" + ".dat");
			context.deleteFile("pw_enabled" + ".dat");
			context.deleteFile("provider" + ".dat");
			context.deleteFile("package" + ".dat");
			context.deleteFile("package_id" + ".dat");
			context.deleteFile("connection_last_departure" + ".dat");
			context.deleteFile("connection_last_departure_city" + ".dat");
			context.deleteFile("connection_last_departure_city_address" + ".dat");
			context.deleteFile("connection_last_destination" + ".dat");
			context.deleteFile("connection_last_destination_city" + ".dat");
			context.deleteFile("connection_last_destination_city_address" + ".dat");
			context.deleteFile("connection_departure_last_city" + ".dat");
			context.deleteFile("last_update" + ".dat");
			context.deleteFile("last_update" + ".dat");
			context.deleteFile("version_code" + ".dat");
			context.deleteFile("tickets" + ".dat");
		}
	}

	/**
	 * Moves every statistic key out of "ixrolor_prefs". Each is read as an int, with 0 for a
	 * missing key, so all eighteen keys are passed to writeMapToPreferences. Example: favCounter 5
	 * stays 5, and an absent sm01 becomes 0.
	 */
	public void writeStatisticsToSeperatePrefs() {
		SharedPreferences oldPrefs = BaseApp.getInstance().getSharedPreferences("ixrolor_prefs", 0);
		Map<String, Object> tmpMap = new HashMap<>();
		for (String tmpKey : LIST_STATISTIC_PREFS)
			tmpMap.put(tmpKey, oldPrefs.getInt(tmpKey, 0));
		new PreferenceUtil(context).writeMapToPreferences("ixrolor_statistics", tmpMap);
		// The removal does not depend on the result of the write above.
		new PreferenceUtil(context).removeKeys("ixrolor_prefs", LIST_STATISTIC_PREFS);
	}

	/**
	 * Copies the important keys from "ixrolor_prefs" into "ixrolor_important" in one commit, then
	 * removes them from the old file.
	 */
	public void writeImportantToSeperatePrefs() {
		SharedPreferences oldPrefs = BaseApp.getInstance().getSharedPreferences("ixrolor_prefs", 0);
		SharedPreferences newPrefs = BaseApp.getInstance().getSharedPreferences("ixrolor_important", 0);
		SharedPreferences.Editor newPrefsEditor = newPrefs.edit();
		for (String tmpKey : LIST_IMPORTANT_PREFS) {
			// Only existing string values are copied. Missing keys are not created in
			// "ixrolor_important".
			String tmpValue = oldPrefs.getString(tmpKey, null);
			if (tmpValue != null) newPrefsEditor.putString(tmpKey, tmpValue);
		}
		newPrefsEditor.commit();
		// The commit's return value is not checked before this removal.
		new PreferenceUtil(context).removeKeys("ixrolor_prefs", LIST_IMPORTANT_PREFS);
	}

	/**
	 * Copies important and file-only keys into internal files. Only the file-only keys are removed
	 * from "ixrolor_prefs". Important keys stay there until preferencesContainKey moves them.
	 */
	public void writePrefsToFiles() {
		// Reads through BaseApp.getInstance() rather than the stored context.
		SharedPreferences prefs = BaseApp.getInstance().getSharedPreferences("ixrolor_prefs", 0);
		for (String tmpKey : LIST_IMPORTANT_PREFS) {
			if (prefs.contains(tmpKey)) {
				try {
					// The contains check skips missing keys, so the "" default is never returned
					// here.
					new InternalFile(BaseApp.getInstance()).writeFile(tmpKey, prefs.getString(tmpKey, ""));
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// The same copy is made for file-only keys; a failed write is only printed, and the key is
		// still removed below.
		for (String tmpKey : LIST_ONLY_FILE) {
			if (prefs.contains(tmpKey)) {
				try {
					new InternalFile(BaseApp.getInstance()).writeFile(tmpKey, prefs.getString(tmpKey, ""));
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		new PreferenceUtil(context).removeKeys("ixrolor_prefs", LIST_ONLY_FILE);
	}

	/**
	 * All trims go into one editor and are saved by a single commit at the end.
	 */
	public void trimPreferences() {
		SharedPreferences prefs = BaseApp.getInstance().getSharedPreferences("ixrolor_prefs", 0);
		SharedPreferences.Editor editor = prefs.edit();
		Log.i("UPDATE", "trim preferences");
		// Covers the same keys as writeFileDataToSharedPreferences, with "customerid" in place of
		// the file name "useridnew".
		trimPreference(prefs, editor, "ixrolor_client_id");
		trimPreference(prefs, editor, "install_date");
		trimPreference(prefs, editor, "update_date");
		trimPreference(prefs, editor, "region");
		trimPreference(prefs, editor, "region_id");
		trimPreference(prefs, editor, "subregion");
		trimPreference(prefs, editor, "subregion_name");
		trimPreference(prefs, editor, "agb_ixrolor");
		trimPreference(prefs, editor, "agb");
		trimPreference(prefs, editor, "impressum");
		trimPreference(prefs, editor, "number");
		trimPreference(prefs, editor, "username");
		trimPreference(prefs, editor, "customerid");
		trimPreference(prefs, editor, "userid");
		trimPreference(prefs, editor, "controlcode");
		trimPreference(prefs, editor, "regstatus");
		trimPreference(prefs, editor, "pw_enabled");
		trimPreference(prefs, editor, "provider");
		trimPreference(prefs, editor, "package");
		trimPreference(prefs, editor, "package_id");
		trimPreference(prefs, editor, "connection_last_departure");
		trimPreference(prefs, editor, "connection_last_departure_city");
		trimPreference(prefs, editor, "connection_last_departure_city_address");
		trimPreference(prefs, editor, "connection_last_destination");
		trimPreference(prefs, editor, "connection_last_destination_city");
		trimPreference(prefs, editor, "connection_last_destination_city_address");
		trimPreference(prefs, editor, "connection_departure_last_city");
		trimPreference(prefs, editor, "last_update");
		trimPreference(prefs, editor, "version_code");
		trimPreference(prefs, editor, "tickets");
		editor.commit();
	}

	private void trimPreference(SharedPreferences prefs, SharedPreferences.Editor editor, String key) {
		String tmp = prefs.getString(key, "");
		// Missing and empty values are skipped, so no key is created. Example: "  abc " is stored
		// as "abc".
		if (!TextUtils.isEmpty(tmp)) editor.putString(key, tmp.trim());
	}

	/**
	 * Uses the file name the caller gives; getPrefName is not applied here.
	 */
	public boolean writeStringArrayToPreferences(String prefsname, String key, ArrayList<String> valueList) {
		return new PreferenceUtil(context).putStringArray(prefsname, key, valueList);

	}

	public ArrayList<String> getStringArrayFromPreferences(String prefsname, String key) {
		// Reads from the named file as given, so keys in the static lists are not redirected to
		// their usual file.
		return new PreferenceUtil(context).getStringArray(prefsname, key);

	}

}
