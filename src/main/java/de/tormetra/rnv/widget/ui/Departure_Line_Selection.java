/*
 * Shows the lines serving a station as a radio list headed by an "all lines" entry, marks the line
 * the caller passed in, and on a tap returns the chosen line id to the caller and closes. onCreate
 * reads the station_name, station_id and line_id extras, showListView loads the lines from
 * LineDBHelper, and LineAdapter renders each row and handles its click.
 */
package de.tormetra.rnv.widget.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import de.tormetra.rnv.R;
import de.tormetra.rnv.ui.RNVBaseActivity;
import de.tormetra.rnv.ui.fragment.departure.DepartureTimesFragment;
import de.tormetra.rnv.util.db.LineDBHelper;

import java.util.List;

public class Departure_Line_Selection extends RNVBaseActivity {

	private String stationId;
	private String lineId;
	private List<String> lines;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.departure_line_selection);

		// Intents
		Intent parentIntent = getIntent();
		String stationName = parentIntent.getStringExtra("station_name");

		// Text
		TextView text_stationName = (TextView) findViewById(de.tormetra.rnv.R.id.text_stationName);
		text_stationName.setText(stationName);

		// Variables
		this.stationId = parentIntent.getStringExtra("station_id");
		// A null line id means no single line is chosen, which selects the leading "all lines"
		// row.
		this.lineId = parentIntent.getStringExtra("line_id");

		showListView();
	}

	/**
	 * Programmatische anbindung der LinienId's an den Layout
	 */
	private void showListView() {
		LineDBHelper dbHelper = new LineDBHelper(this);
		lines = dbHelper.getStationLines(stationId, "");
		// The empty string at index 0 stands for all lines; the list returned by the helper must
		// be mutable for this insert.
		lines.add(0, "");

		ListView list_lines = (ListView) findViewById(de.tormetra.rnv.R.id.list_lines);
		LineAdapter adapter = new LineAdapter(this,
				de.tormetra.rnv.R.layout.spinner_dropdown_line_item, lines);

		list_lines.setAdapter(adapter);
	}

	private class LineAdapter extends ArrayAdapter<String> {

		private List<String> items;
		/**
		 * The radio button that currently shows the selection; a tap on it is ignored, so choosing
		 * the current line again does not return.
		 */
		private RadioButton checked_rb = null;

		public LineAdapter(Context context, int textViewResourceId,
				List<String> items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}

		@Override
		public View getView(final int position, View v, ViewGroup parent) {
			// Rows are recycled, so every branch below sets the checked state explicitly.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.spinner_dropdown_line_item, null, false);
			}

			RadioButton rb_lineId = (RadioButton) v
					.findViewById(R.id.rbLineSpinner);

			// get lineID
			String tmpLineId = items.get(position);

			// checking if radiobutton is checked
			if (Departure_Line_Selection.this.lineId == null && position == 0) {// linienid
																				// nicht
																				// gesetzt
				rb_lineId.setChecked(true);
				checked_rb = rb_lineId;
			} else if (tmpLineId.equals(Departure_Line_Selection.this.lineId)) { // linienID
																				// /
																				// -selection
				rb_lineId.setChecked(true);
				checked_rb = rb_lineId;
			} else {
				rb_lineId.setChecked(false);
				// A recycled button that no longer shows the selection must stop counting as the
				// checked one.
				if (checked_rb == rb_lineId)
					checked_rb = null;
			}

			tmpLineId = getLineName(tmpLineId);
			rb_lineId.setText(tmpLineId);

			// onclick
			rb_lineId.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					if (arg0 != checked_rb) {
						// Mapping the empty all-lines entry to null gives the caller null for all
						// lines, the same form it passed in.
						String newLineId = lines.get(position);

						// set lineId to null if not needed
						if (newLineId.equals(""))
							newLineId = null;

						// return the new lineId to the caller
						Departure_Line_Selection.this.lineId = newLineId;
						LineAdapter.this.notifyDataSetChanged();

						// The original extras travel back, so the station id and name come with
						// the new line_id in the result.
						Bundle bundle = getIntent().getExtras();
						Intent intent = new Intent(getContext(),
								DepartureTimesFragment.class);
						intent.putExtras(bundle);
						intent.putExtra("line_id", newLineId);
						setResult(RESULT_OK, intent);

						finish();
					}
				}

			});
			return v;
		}

		/**
		 * Null, empty or the text "null" give the all-lines label; any other id is prefixed by the
		 * line label, e.g. "5" becomes that label, a space and "5".
		 */
		protected String getLineName(String lineId) {
			if (lineId != null && !lineId.equals("") && !lineId.equals("null")) { // Linienname
																					// setzten
				lineId = getString(R.string.text_line) + " " + lineId;
			} else { // Alle Linien name
				lineId = getString(R.string.text_all_lines);
			}

			return lineId;
		}
	}

}
