package preferences;

import android.content.Context;
import android.content.SharedPreferences;

import de.tormetra.tafdroid.Log;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Reads and writes values in the private SharedPreferences file named by each call. Every write
 * is committed at once and reports the commit's result.
 */
public class PreferenceUtil {

	private Context context;

	public PreferenceUtil(Context context) {
		this.context = context;
	}

	private SharedPreferences getPrefs(String prefsName) {
		return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
	}

	public boolean removeKey(String prefsName, String key) {
		return getPrefs(prefsName).edit().remove(key).commit();
	}

	public boolean removeKeys(String prefsName, ArrayList<String> keys) {
		SharedPreferences.Editor editor = getPrefs(prefsName).edit();
		for (String key : keys) editor.remove(key);
		return editor.commit();
	}

	public boolean containsKey(String prefsName, String key) {
		return getPrefs(prefsName).contains(key);
	}

	public String readString(String prefsName, String key, String defaultValue) {
		return getPrefs(prefsName).getString(key, defaultValue);
	}

	public boolean writeString(String prefsName, String key, String value) {
		return getPrefs(prefsName).edit().putString(key, value).commit();
	}

	public boolean writeBoolean(String prefsName, String key, boolean value) {
		return getPrefs(prefsName).edit().putBoolean(key, value).commit();
	}

	public boolean writeLong(String prefsName, String key, long value) {
		return getPrefs(prefsName).edit().putLong(key, value).commit();
	}

	public boolean writeFloat(String prefsName, String key, float value) {
		return getPrefs(prefsName).edit().putFloat(key, value).commit();
	}

	public boolean writeInt(String prefsName, String key, int value) {
		return getPrefs(prefsName).edit().putInt(key, value).commit();
	}

	/**
	 * Writes all entries in one commit. String, Boolean, Long, Float and Integer values are
	 * stored with their type; a null value removes the key; other types are skipped.
	 */
	public boolean writeMapToPreferences(String prefsName, Map<String, Object> values) {
		SharedPreferences.Editor editor = getPrefs(prefsName).edit();
		for (Map.Entry<String, Object> entry : values.entrySet()) {
			String key = entry.getKey();
			Object value = entry.getValue();
			if (value == null) editor.remove(key);
			else if (value instanceof String) editor.putString(key, (String) value);
			else if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
			else if (value instanceof Long) editor.putLong(key, (Long) value);
			else if (value instanceof Float) editor.putFloat(key, (Float) value);
			else if (value instanceof Integer) editor.putInt(key, (Integer) value);
			else Log.w("PreferenceUtil", "Unsupported type for " + key + ": " + value.getClass());
		}
		return editor.commit();
	}

	/**
	 * Stores the list as one JSON array string, so order and any text (commas, '#', quotes)
	 * survive.
	 */
	public boolean putStringArray(String prefsName, String key, ArrayList<String> values) {
		return writeString(prefsName, key, new JSONArray(values).toString());
	}

	/**
	 * Returns null when the key is missing or does not hold a JSON array.
	 */
	public ArrayList<String> getStringArray(String prefsName, String key) {
		String stored = readString(prefsName, key, null);
		if (stored == null) return null;
		try {
			JSONArray array = new JSONArray(stored);
			ArrayList<String> result = new ArrayList<String>();
			for (int i = 0; i < array.length(); i++) result.add(array.getString(i));
			return result;
		} catch (JSONException e) {
			Log.e("PreferenceUtil", "No string array under " + key, e);
			return null;
		}
	}
}
