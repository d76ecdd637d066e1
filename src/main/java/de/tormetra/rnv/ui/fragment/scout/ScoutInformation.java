/*
 * Collects an information report made of a station, a line, a vehicle number, a chosen message,
 * free text and an optional image, and sends it as a mail subject and body through sendMail. The
 * hooks it overrides from the base fragment either put picked values onto the station, line and
 * message buttons or record a per-field flag in inputChanged, which userInputOccured scans. The
 * button captions hold the form state: checkMandatoryFields compares them with the please-choose
 * text, createMail copies them into the mail, and the preference methods save and reload them.
 * Views are found in onActivityCreated, so the setters and mail code need that to have run first.
 */
package de.tormetra.rnv.ui.fragment.scout;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import de.tormetra.rnv.R;
import de.tormetra.tafdroid.ui.CustomDialogBuilder;

public class ScoutInformation extends ScoutBaseFragment implements View.OnClickListener {

    private EditText vehicleEditText;
    private EditText freeTextEdit;
    private Button stationButton;
    private Button lineButton;
    private Button messageButton;
    private Button cameraButton;
    private Button galleryButton;
    private Button submitButton;

    // stationChanged, lineChanged, imageSet, messageChanged, freeTextChanged,
    // vehiclenumberchanged;
    Boolean[] inputChanged = new Boolean[6];

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
	    Bundle savedInstanceState) {

	// If a file Uri string was saved with the instance state, it is parsed back into fileUri so an
	// image chosen earlier is not lost when the fragment is recreated.
	if (savedInstanceState != null) {
	    String uri = savedInstanceState.getString("fileUri");
	    if (uri != null)
		fileUri = Uri.parse(savedInstanceState.getString("fileUri"));
	}
	// type tells the shared base fragment which scout form this is; it is set here, before
	// onActivityCreated runs.
	type = SCOUT_TYPE.INFORMATION;
	return inflater.inflate(R.layout.fragment_rnv_scout_information,
		container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
	setCustomTitle(getString(R.string.scout_information));
	super.onActivityCreated(savedInstanceState);

	// All six flags start as null Boolean objects; they are set to false before any watcher can
	// fire, because userInputOccured unboxes every entry.
	for (int i = 0; i < inputChanged.length; i++)
	    inputChanged[i] = false;
	stationButton = (Button) (getView()
		.findViewById(R.id.btn_scout_information_station));
	lineButton = (Button) (getView()
		.findViewById(R.id.btn_scout_information_line));
	vehicleEditText = (EditText) (getView()
		.findViewById(R.id.edit_scout_vehicle_number));
	cameraButton = (Button) getView().findViewById(R.id.btn_scout_camera);
	galleryButton = (Button) getView().findViewById(
		R.id.btn_scout_from_gallery);
	messageButton = (Button) (getView()
		.findViewById(R.id.btn_scout_information_message));
	freeTextEdit = (EditText) (getView()
		.findViewById(R.id.edit_scout_free_text));
	submitButton = (Button) getView().findViewById(
		R.id.btn_scout_information_send);
	stationButton.setOnClickListener(this);
	lineButton.setOnClickListener(this);
	cameraButton.setOnClickListener(this);
	galleryButton.setOnClickListener(this);
	submitButton.setOnClickListener(this);
	messageButton.setOnClickListener(this);

	ImageView deleteImageView = (ImageView) (getView()
		.findViewById(R.id.scout_img_delete_image));
	deleteImageView.setOnClickListener(this);

	freeTextEdit.addTextChangedListener(new TextWatcher() {

	    @Override
	    public void onTextChanged(CharSequence s, int start, int before,
		    int count) {
	    }

	    @Override
	    public void beforeTextChanged(CharSequence s, int start, int count,
		    int after) {
	    }

	    @Override
	    public void afterTextChanged(Editable s) {
		// The free text counts as entered only while it differs, ignoring case, from the
		// scout_greetings string, so typing that text back clears the flag.
		freeTextChanged(!s.toString().equalsIgnoreCase(
			getString(R.string.scout_greetings)));
	    }
	});

	vehicleEditText.addTextChangedListener(new TextWatcher() {

	    @Override
	    public void onTextChanged(CharSequence s, int start, int before,
		    int count) {
	    }

	    @Override
	    public void beforeTextChanged(CharSequence s, int start, int count,
		    int after) {
	    }

	    @Override
	    public void afterTextChanged(Editable s) {
		vehicleNumberChanged(s.toString().length() > 0);
	    }
	});

    }

    protected void freeTextChanged(Boolean changed) {
	inputChanged[4] = changed;

    }

    @Override
    protected void imageSet(Boolean set) {
	inputChanged[2] = set;
    }

    private void vehicleNumberChanged(Boolean changed) {
	inputChanged[5] = changed;
    }

    @Override
    public boolean userInputOccured() {
	// Returns true if any of the six flags is true, since the loop only ever assigns true; with
	// all flags false the result stays false.
	boolean tmpresult = false;
	for (Boolean tmpBoolean : inputChanged)
	    if (tmpBoolean)
		tmpresult = tmpBoolean;
	return tmpresult;
    }

    @Override
    protected void setTime(String time) {
	// we ignore this
    }

    @Override
    protected void messageChanged(Boolean changed) {
	inputChanged[3] = changed;
    }

    @Override
    protected void setMessage(String message) {
	messageButton.setText(message);

    }

    public boolean checkMandatoryFields() {
	// A field is missing while its button caption still equals, ignoring case, the please-choose
	// text, or while the vehicle field is empty; any one missing field blocks sending.
	if (stationButton.getText().toString()
		.equalsIgnoreCase(getString(R.string.msg_please_choose))
		|| lineButton
			.getText()
			.toString()
			.equalsIgnoreCase(getString(R.string.msg_please_choose))
		|| vehicleEditText.getText().toString().length() == 0
		|| messageButton
			.getText()
			.toString()
			.equalsIgnoreCase(getString(R.string.msg_please_choose))) {
	    CustomDialogBuilder cd = new CustomDialogBuilder(getActivity(),
		    getString(R.string.scout_infill_fields));
	    cd.showDialog();
	    // After the warning, an empty vehicle field is filled with the unknown-vehicle text, so
	    // once station, line and message are chosen the next press of send passes this check.
	    if (vehicleEditText.getText().toString().length() == 0)
		vehicleEditText
			.setText(getString(R.string.scout_information_vehicle_unknown));
	    return false;
	} else
	    return true;
    }

    @Override
    public void onClick(View v) {
	if (v.getId() == R.id.btn_scout_camera) {
	    // Any server time request still running is cancelled and time is cleared before the camera
	    // or gallery is opened, with 3 passed on to the base picker.
	    if (serverTimeTask != null)
		serverTimeTask.cancel(true);
	    time = null;
	    pickImageFromCamera(3);

	} else if (v.getId() == R.id.btn_scout_from_gallery) {
	    if (serverTimeTask != null)
		serverTimeTask.cancel(true);
	    time = null;
	    pickImageFromGallery(3);

	} else if (v.getId() == R.id.btn_scout_information_send) {
	    if (this.checkMandatoryFields())
		createMail();
	} else if (v.getId() == R.id.scout_img_delete_image) {
	    ((RelativeLayout) getView().findViewById(
		    R.id.scout_preview_information)).setVisibility(View.GONE);
	    // The preview container is hidden first, then the rest of the removal is left to
	    // purgeImage.
	    purgeImage();
	} else if (v.getId() == R.id.btn_scout_information_line) {
	    openLineSelectionDialog();
	} else if (v.getId() == R.id.btn_scout_information_station) {
	    openStationSelectionDialog();
	} else if (v.getId() == R.id.btn_scout_information_message) {
	    openMessageSelectionDialog();
	}
    }

    public void createMail() {
	String mailSubject = getString(R.string.scout_subject_information,
		stationButton.getText().toString(), lineButton.getText()
			.toString(), messageButton.getText().toString());
	String mailBody = "";
	mailBody += getString(R.string.scout_salutation);
	mailBody += "\n";
	mailBody += getString(R.string.scout_mailbody_station);
	mailBody += stationButton.getText().toString();
	mailBody += "\n";
	mailBody += getString(R.string.scout_mailbody_line_number);
	mailBody += lineButton.getText().toString();
	mailBody += "\n";
	mailBody += getString(R.string.scout_mailbody_vehicle_number);
	mailBody += vehicleEditText.getText().toString();
	mailBody += "\n";
	mailBody += getString(R.string.scout_mailbody_message);
	mailBody += messageButton.getText().toString();
	mailBody += "\n\n";
	mailBody += freeTextEdit.getText().toString();

	sendMail(mailBody, mailSubject);
    }

    @Override
    protected void setStation(String station) {
	stationButton.setText(station);
	// Picking a station enables the line button and resets its caption to please-choose, so a line
	// chosen for an earlier station must be picked again before checkMandatoryFields lets the mail
	// go out.
	lineButton.setEnabled(true);
	lineButton.setText(getString(R.string.msg_please_choose));
    }

    @Override
    protected void stationChanged(Boolean changed) {
	inputChanged[0] = changed;
    }

    @Override
    protected void setLine(String line) {
	lineButton.setText(line);

    }

    @Override
    protected void lineChanged(Boolean changed) {
	inputChanged[1] = changed;
    }

    @Override
    protected void storeContentsToPrefs() {
	super.storeContentsToPrefs();
	SharedPreferences.Editor edit = mPrefs.edit();
	String station = stationButton.getText().toString();
	edit.putString("informationStation", station);
	String line = lineButton.getText().toString();
	edit.putString("informationLine", line);
	String message = messageButton.getText().toString();
	edit.putString("informationMessage", message);

	String vehicle = vehicleEditText.getText().toString();
	edit.putString("vehicleText", vehicle);
	String freeText = freeTextEdit.getText().toString();
	edit.putString("informationFreeText", freeText);
	edit.commit();
    }

    @Override
    protected void restoreContentFromPrefs() {
	super.restoreContentFromPrefs();
	// Keys never stored come back as empty strings and are shown as is; setting the two edit texts
	// fires the watchers above, so the vehicle and free-text flags follow the restored values.
	String station = mPrefs.getString("informationStation", "");
	stationButton.setText(station);
	String line = mPrefs.getString("informationLine", "");
	lineButton.setText(line);
	String message = mPrefs.getString("informationMessage", "");
	messageButton.setText(message);
	String vehicle = mPrefs.getString("vehicleText", "");
	vehicleEditText.setText(vehicle);
	String freeText = mPrefs.getString("informationFreeText", "");
	freeTextEdit.setText(freeText);

    }
}
