package de.tormetra.rnv.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import de.tormetra.rnv.R;
import de.tormetra.rnv.object.DatabaseStation;
import de.tormetra.rnv.object.Line;
import de.tormetra.rnv.object.LineJourney;
import de.tormetra.rnv.util.RESTUtil;
import de.tormetra.rnv.util.db.JourneyDBAdapter;
import de.tormetra.rnv.util.db.LineDBHelper;
import de.tormetra.rnv.util.db.StationDBHelper;
import de.tormetra.rnv.util.ui.RNVBaseServerTask;
import de.tormetra.tafdroid.AsyncUtil;
import de.tormetra.tafdroid.DateTimeUtil;
import de.tormetra.tafdroid.file.InternalFile;
import de.tormetra.tafdroid.ui.CustomDialogBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

/**
 * Activity that loads the configuration data and stores it in the database.
 * 
 */
public class Configuration extends RNVBaseActivity {

	private ConfigurationTask serverTask = null;

	private boolean isLineUpdate = false;
	private boolean isStationUpdate = false;

	/** Hook-Method für initiale Konfigurationen */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Layout der Activity festlegen
		setContentView(R.layout.activity_configuration);

		// The task is started only when none is held. Otherwise it is reattached, and if it has
		// already finished, the screen finishes at once.
		if (serverTask == null) {
			// Configuration Task instanziieren
			serverTask = new ConfigurationTask(this);

			AsyncUtil.execute(serverTask);
		} else {
			serverTask.attachTaskAcitivity(Configuration.this);
			// A task that finished while detached will not deliver onPostExecute again, so its
			// stored status is used here.
			if (serverTask.getStatus() == AsyncTask.Status.FINISHED) {
				finishConfiguration(serverTask.getTaskStatus());
			}
		}

	}

	/**
	 * Finish nachdem ServerTask mit der Konfiguration fertig ist
	 */
	public void finishConfiguration(boolean status) {
		// Message für Callback initialisieren
		String message = "";

		// On success, only the update files of the packages that were loaded get the timestamp.
		if (status) {
			// Aktuelle Updatezeit des Konfigprozesses in den Dateien setzen
			String updateTime = DateTimeUtil.getFormattedDate(new Date());
			boolean fullSetup = getIntent().getExtras() == null;

			// Write failures are only logged. The dialog is still shown and the next screen still
			// starts.
			try {
				// Write configuration file
				new InternalFile(getApplicationContext()).writeFile("configured.dat", "true");
				
				// Write lastupdate files
				if (fullSetup || isStationUpdate)
					new InternalFile(getApplicationContext()).writeFile("lastupdate_stations.dat", updateTime);
				if (fullSetup || isLineUpdate)
					new InternalFile(getApplicationContext()).writeFile("lastupdate_lines.dat", updateTime);
				if (fullSetup)
					new InternalFile(getApplicationContext()).writeFile("lastupdate_tickets.dat", updateTime);
			} catch (IOException e) {
				e.printStackTrace();
			}

			// Intent vorbereiten um die TabBarActivity zu starten
			final Intent intent = new Intent(activityContext,
					TabBarActivity.class);
			// If TabBarActivity is already in the task, the activities above it are closed.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			// The flags are set by the task, so the message reflects which packages were reloaded.
			if (isLineUpdate == false && isStationUpdate == false)
				message = getString(R.string.msg_configuration_completed); // Configuration
																			// abgeschlossen
			else if (isLineUpdate && isStationUpdate)
				message = getString(R.string.msg_linestationupdate_completed); // Linien
																				// und
																				// Stationen
																				// updated
			else if (isLineUpdate)
				message = getString(R.string.msg_lineupdate_completed); // Nur
																		// Linien
																		// updated
			else if (isStationUpdate)
				message = getString(R.string.msg_stationupdate_completed); // Nur
																			// Stationen
																			// updated

			CustomDialogBuilder mDialogBuilder = new CustomDialogBuilder(
					activityContext, message, intent);
			// Cancelling the dialog also starts TabBarActivity and closes this screen.
			mDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {

					startActivity(intent);
					finish();
				}
			});
			mDialogBuilder.showDialog();

		} else {

			// Definiere AlertDialog Message
			message = getString(R.string.msg_configuration_failed);

			// Zeige AlertDialog mit Inhalt an
			CustomDialogBuilder mDialogBuilder = new CustomDialogBuilder(
					activityContext, message, 0);
			// On failure, the dialog is shown but this screen neither starts another activity nor
			// finishes.
			mDialogBuilder.showDialog();
		}
	}

	@Override
	public void onConfigurationChanged(
			android.content.res.Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only an unfinished task is cancelled. cancel(true) may interrupt the worker thread in
		// the middle of a save.
		if (serverTask != null) {
			if (serverTask.getStatus() == AsyncTask.Status.FINISHED) {
				// task already done, we do nothing
			} else {
				serverTask.cancel(true);
			}
		}
	}

	/**
	 * AsyncTask der die Konfiguration im Hintergrund erledigt...
	 * 
	 */
	static class ConfigurationTask extends
			RNVBaseServerTask {

		/**
		 * The class is static, so the task holds no hidden reference to an activity. It reaches
		 * the activity only through the one passed here.
		 */
		ConfigurationTask(Configuration activity) {
			super(activity);
		}

		@Override
		protected void onPostExecute(Void result) {
			// finishConfiguration gets the shared status field, which the helper methods overwrite
			// as they run.
			super.onPostExecute(result);

			((Configuration) activity).finishConfiguration(status);
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Status definieren
			this.status = true;

			// Speichere die Stationen und Linien wenn notwendig
			Bundle extras = activity.getIntent().getExtras();

			// With no extras this is the full first setup. Stations, lines and journeys are saved
			// in order, each only if the previous step succeeded, and nothing is deleted first.
			if (extras == null) {
				// Speichere die Stationen nach dem Laden
				if (status)
					status = saveStations(false);

				// Speichere die Linien nach dem Laden
				if (status)
					status = saveLines(false);

				// Speichere die Abfahrtszeiten nach dem Laden
				if (status)
					status = saveJourneys(false);
			} else {
				// With extras, only the named packages are reloaded, and their old rows are
				// deleted first.
				if (extras.containsKey("STATIONPACKAGE")) {
					// Speichere die Stationen nach dem Laden
					if (status) {
						// The update flag is set whether or not the save succeeded.
						status = saveStations(true);
						((Configuration) activity).isStationUpdate = true;
					}
				}

				if (extras.containsKey("LINE")) {
					// Speichere die Linien nach dem Laden
					if (status) {
						// The line flag is set only after the lines saved successfully.
						status = saveLines(true);
						// Speichere die Abfahrtszeiten nach dem Laden
						if (status) {
							// The return value is not assigned, but saveJourneys writes status
							// itself, so a failed journey save still fails the task.
							saveJourneys(true);
							((Configuration) activity).isLineUpdate = true;
						}
					}
				}

				if (extras.containsKey("TARIFF")) {
					if (status) {
						// TODO: Update Tarifdaten!
					}
				}
			}

			return null;
		}

		/**
		 * Hilfsfunktion um Stationen in der Datenbank zu speichern
		 * 
		 * @param deleteOldStations
		 *            bestimmt ob vorhandene Stationen in der Datenbank geloescht
		 *            werden sollen
		 * @return Status
		 */
		private boolean saveStations(boolean deleteOldStations) {

			// Status definieren
			status = false;

			// Stationen-Daten vom Server auslesen
			serverRequest = RESTUtil.getStations();

			// Pruefen ob die Stationen ueber die Verbindung geholt werden
			// konnten
			ArrayList<DatabaseStation> stations = RESTUtil
					.getStations(serverRequest.getResponseAsJSONArray());

			// Pruefen ob die Stationsliste vorhanden ist
			if (stations != null) {
				// Old rows are deleted only after a non-null list was parsed, so a failed download
				// keeps the existing stations. A null list leaves status false.
				StationDBHelper db = new StationDBHelper(appContext);

				// Delete old stations maybe
				if (deleteOldStations)
					db.deleteStations();

				// Burns stations into database
				status = db.saveStations(stations);
			} else
				status = false;

			// The return value always equals the status field just written.
			return status;
		}

		/**
		 * Helper function to save lines in DB
		 * 
		 * @param deleteOldLines
		 *            Flag which determines whether or not to delete old lines
		 * @return Status
		 */
		private boolean saveLines(boolean deleteOldLines) {
			// Definiere Status
			status = false;

			// Linien-Daten vom Server auslesen
			serverRequest = RESTUtil.getLines();

			// Pruefen ob die Linien ueber die Verbindung geholt werden konnten
			ArrayList<Line> lines = RESTUtil.getLines(serverRequest
					.getResponseAsJSONArray());

			// Pruefen ob die Linienliste vorhanden ist
			if (lines != null) {

				// The same rule applies as for stations: deletion happens only after the lines
				// were parsed successfully.
				LineDBHelper db = new LineDBHelper(appContext);

				// Delete old lines maybe
				if (deleteOldLines)
					db.deleteLines();

				// Burns lines into database
				status = db.saveLines(lines);
			} else
				status = false;

			return status;
		}

		/**
		 * Helper function to save journeys in DB
		 * 
		 * @param deleteOldJourneys
		 *            Flag for deletion of old journeys
		 * @return Status
		 */
		private boolean saveJourneys(boolean deleteOldJourneys) {
			// Definiere Status
			status = false;

			// Abfahrtsalarmdaten vom Server auslesen
			serverRequest = RESTUtil.getLineJourneys();

			// Pruefen ob die Abfahrtsalarme ueber die Verbindung geholt werden
			// konnten
			ArrayList<LineJourney> journeys = RESTUtil
					.getLineJourneys(serverRequest
							.getResponseAsJSONArray());

			// Pruefen ob die Journeyliste vorhanden ist
			if (journeys != null) {

				// Datenbank öffnen
				JourneyDBAdapter db = new JourneyDBAdapter(appContext);

				// delete maybe
				if (deleteOldJourneys)
					db.deleteJourneys();

				// Speichere alle Abfahrtszeiten in der Datenbank ab
				status = db.saveJourneys(journeys);
			} else
				status = false;

			// Like the other helpers, this has already set the shared status field to the value it
			// returns.
			return status;
		}

	}

}
