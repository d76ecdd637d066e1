package de.tormetra.rnv.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import de.ixrolor.base.types.objects.Station;
import de.tormetra.rnv.R;
import de.tormetra.rnv.object.Line;
import de.tormetra.rnv.ui.adapter.SelectLinesDialogAdapter;
import de.tormetra.rnv.util.db.LineDBHelper;
import de.tormetra.tafdroid.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Diese Klasse dient zum Öffenen eines Dialogs, in welchem der User eine beliebige Menge von Linien selektieren kann.
 */
public abstract class SelectLinesDialog {
	
	private AlertDialog lineChooseDialog = null;
	
	/**
	 * Öffnet Dialog, in welchem der User eine beliebige Menge von Linien selektieren kann.
	 * Alle gewählten Linien speicher er unter einem frei wählbaren Namen in der {@link SharedPreferences}.
	 * @param prefsNameForSelectedLines Name unter welchen er die gewählten Linie abspeichert
	 * @param context Aufrufer
	 * @param title Überschrift die im Dialog angezeigt weden soll
	 */
	public void openLineSelectionDialog(final String prefsNameForSelectedLines, final Context context, final String title) {
		// Without a station, every line from the database is offered.
		openLineSelectionDialog(prefsNameForSelectedLines, context, title, null, "");
	}
	
	/**
	 * Diese Methode kann genutzt werden, um eine Aktion nach dem Schließen des Dialogs durchzuführen.
	 */
	protected abstract void actionAfterDialogDismiss();
	
	/**
	 * @see {@link #openLineSelectionDialog(String, Context, String)}
	 * @param station Station für welche die Linien angezeigt werden sollen
	 * @param lableBeforeText Textfeld, welches vor die Liste der Linien ausgegeben wird
	 */
	public void openLineSelectionDialog(final String prefsNameForSelectedLines, final Context context, final String title,
			final Station station, final String lableBeforeText) {
		// Preconditions: the preferences key and the title must be non-empty and the context
		// non-null, otherwise IllegalArgumentException.
		if (StringUtils.isEmpty(prefsNameForSelectedLines)) {
			throw new IllegalArgumentException("Preferences name is null or empty!");
		}
		if (context == null) {
			throw new IllegalArgumentException("Activity is null!");
		}
		if (StringUtils.isEmpty(title)) {
			throw new IllegalArgumentException("Title is null or empty!");
		}
		
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.view_filter_dialog_content, null);
		List<Line> lines = new LineDBHelper(context.getApplicationContext()).getLineList("");
		
		if (station != null) {
			TextView stationLable = (TextView)layout.findViewById(R.id.filterHeadlineText);
			stationLable.setText(station.getName());
			stationLable.setVisibility(View.VISIBLE);
			// The result keeps the station's line order; station line IDs missing from the full
			// list are logged and dropped.
			List<String> stationLines = new LineDBHelper(context).getStationLines(station.getId(), "");
			lines = getLinesToStationline(lines, stationLines);
		}
		
		final SharedPreferences prefs = context.getSharedPreferences("rnv_prefs", 0);
		String pref = prefs.getString(prefsNameForSelectedLines, "");
		// && binds before ||. All offered lines are preselected when nothing is stored and the
		// title lacks "abonnieren", or when "noSelectedFilter" is stored and a station is given.
		if (StringUtils.isEmpty(pref) && !StringUtils.contains(title, "abonnieren")
		        || !StringUtils.isEmpty(pref) && pref.equals("noSelectedFilter") && station != null) {
			pref = convertLineListInString(lines);
		}
		// Stored format is line IDs joined by ";", or "noSelectedFilter" when nothing was picked.
		// A blank value splits into an empty list, which checks the all-lines box below.
		// Arrays.asList returns a fixed-size list.
		final List<String> oldSelectedItems = Arrays.asList(StringUtils.split(pref, ";"));
		
		CheckBox allLinesChkBx = (CheckBox)layout.findViewById(R.id.allEntryFilterCheckBox);
		allLinesChkBx.setChecked(CollectionUtils.isEmpty(oldSelectedItems));
		
		final SelectLinesDialogAdapter lineAdapter = new SelectLinesDialogAdapter(context.getApplicationContext(), lines, oldSelectedItems, allLinesChkBx, lableBeforeText);
		
		ListView listView = (ListView)layout.findViewById(R.id.lineFilterListView);
		listView.setAdapter(lineAdapter);
		layout.findViewById(R.id.submitFilterButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				
				List<String> currentFilter = lineAdapter.getSelectedItems();
				SharedPreferences.Editor editor = prefs.edit();
				if (CollectionUtils.isEmpty(currentFilter)) {
					editor.putString(prefsNameForSelectedLines, "noSelectedFilter");
				} else {
					// Example: selected IDs 1, 5 and 22 are stored as "1;5;22".
					String currentFilterToString = StringUtils.join(currentFilter.toArray(new String[currentFilter.size()]), ";");
					editor.putString(prefsNameForSelectedLines, currentFilterToString);
				}
				
				// apply() exists from API 9 and writes asynchronously; older platforms fall back
				// to the synchronous commit().
				if (Build.VERSION.SDK_INT > 8) {
					editor.apply();
				} else {
					editor.commit();
				}
				
				// The dialog is dismissed before the subclass callback runs.
				lineChooseDialog.dismiss();
				actionAfterDialogDismiss();
			}
		});
		
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
		dialogBuilder.setView(layout);
		lineChooseDialog = dialogBuilder.create();
		lineChooseDialog.setTitle(title);
		lineChooseDialog.show();
	}
	
	/**
	 * Linear search with a null-safe comparison; returns null when no line has the ID.
	 */
	private Line findLine(String lineID, List<Line> lines) {
		for (Line line : lines) {
			if (StringUtils.equals(lineID, line.getID())) {
				return line;
			}
		}
		return null;
	}
	
	private List<Line> getLinesToStationline(List<Line> alllines, List<String> stationLines) {
		List<Line> lineToStationLines = new ArrayList<>();
		for (String stationLine : stationLines) {
			Line line = findLine(stationLine, alllines);
			if (line != null) {
				lineToStationLines.add(line);
				
			} else {
				Log.e("FindLine", "Line " + stationLine + "does not exits!");
			}
		}
		return lineToStationLines;
	}
	
	/**
	 * Wandelt eine Liste von Linien in einen String aus ihren IDs um. Verwendet wird ";" als Delimiter.
	 * @param lineList
	 * @return String aus den IDs der Linien
	 */
	private String convertLineListInString(List<Line> lineList) {
		// An empty list yields an empty string.
		List<String> selectedItemsAsString = new ArrayList<>();
		for (Line line : lineList) {
			selectedItemsAsString.add(line.getID());
		}
		
		return StringUtils.join(selectedItemsAsString.toArray(new String[selectedItemsAsString.size()]), ";");
	}
	
}
