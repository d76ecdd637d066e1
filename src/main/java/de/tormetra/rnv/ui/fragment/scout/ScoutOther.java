/*
 * Collects free-form feedback made of one text field and an optional image, and sends it through a
 * share chooser built here instead of the base fragment's sendMail. Two flags in inputChanged,
 * free text and image, feed userInputOccured; the station, line, time and message hooks from the
 * base fragment are left empty because this form has no such fields. The text is kept under
 * feedbackFreeText in preferences, and fileUri is written to the instance state and parsed back in
 * onCreateView so the image path survives recreation.
 */
package de.tormetra.rnv.ui.fragment.scout;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import de.tormetra.rnv.R;
import de.tormetra.tafdroid.ui.CustomDialogBuilder;

import java.io.IOException;

public class ScoutOther extends ScoutBaseFragment implements View.OnClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
	    Bundle savedInstanceState) {
	if (savedInstanceState != null) {
	    String uri = savedInstanceState.getString("fileUri");
	    if (uri != null)
		fileUri = Uri.parse(savedInstanceState.getString("fileUri"));
	}
	type = SCOUT_TYPE.OTHER;
	return inflater.inflate(R.layout.fragment_rnv_scout_other, container,
		false);
    }

    // freeTextChanged, imageSet;
    Boolean[] inputChanged = new Boolean[2];

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
	setCustomTitle(getString(R.string.scout_other_title));
	super.onActivityCreated(savedInstanceState);

	getView().findViewById(R.id.btn_other_send).setOnClickListener(this);
	getView().findViewById(R.id.btn_other_camera).setOnClickListener(this);
	getView().findViewById(R.id.btn_other_gallery).setOnClickListener(this);
	// This view is looked up by a literal numeric id; onClick checks the same number to hide the
	// preview and call purgeImage.
	getView().findViewById(2131624276).setOnClickListener(
		this);

	// Both flags start as null and are set to false here, before the text watcher is added and
	// before userInputOccured unboxes them.
	for (int i = 0; i < inputChanged.length; i++) {
	    inputChanged[i] = false;
	}

	((EditText) getView().findViewById(R.id.edit_other_text))
		.addTextChangedListener(new TextWatcher() {

		    @Override
		    public void onTextChanged(CharSequence s, int start,
			    int before, int count) {
		    }

		    @Override
		    public void beforeTextChanged(CharSequence s, int start,
			    int count, int after) {
		    }

		    @Override
		    public void afterTextChanged(Editable s) {
			// The text counts as entered only while it differs, ignoring case, from
			// scout_greetings.
			freeTextChanged(!s.toString().equalsIgnoreCase(
				getString(R.string.scout_greetings)));
		    }
		});
    }

    private void freeTextChanged(Boolean changed) {
	inputChanged[0] = changed;
    }

    public boolean checkMandatoryFields() {
	// Sending is refused when the text is empty or equals scout_greetings ignoring case, so
	// leaving that text unchanged counts as no input.
	if (((EditText) getView().findViewById(R.id.edit_other_text)).getText()
		.toString().length() == 0
		|| ((EditText) getView().findViewById(R.id.edit_other_text))
			.getText().toString()
			.equalsIgnoreCase(getString(R.string.scout_greetings))) {
	    CustomDialogBuilder cd = new CustomDialogBuilder(getActivity(),
		    getString(R.string.scout_infill_fields));
	    cd.showDialog();
	    return false;
	} else
	    return true;
    }

    public void createMail() {
	try {
	    String body = "";
	    body += getString(R.string.scout_salutation);
	    body += ((EditText) (getView().findViewById(R.id.edit_other_text)))
		    .getText().toString();
	    Intent sendIntent = new Intent();
	    sendIntent.setAction(android.content.Intent.ACTION_SEND);
	    // The image is attached only when finalPictureUri is set; if createSmallBitmap throws
	    // IOException the trace is printed and no chooser opens, because startActivity is never
	    // reached.
	    if (finalPictureUri != null)
		sendIntent.putExtra(Intent.EXTRA_STREAM,
			createSmallBitmap(finalPictureUri));
	    sendIntent.putExtra(Intent.EXTRA_TEXT, body);
	    sendIntent.putExtra(Intent.EXTRA_SUBJECT,
		    getString(R.string.scout_other));
	    sendIntent.putExtra(
		    Intent.EXTRA_EMAIL,
		    new String[] { getString(R.string.scout_address) });
	    sendIntent.setType("application/octet-stream");
	    sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    startActivity(Intent.createChooser(sendIntent,
		    getString(R.string.scout_send_mail)));
	} catch (IOException e) {
	    e.printStackTrace();
	}
    }

    @Override
    protected void storeContentsToPrefs() {
	super.storeContentsToPrefs();
	SharedPreferences.Editor edit = mPrefs.edit();
	String freeText = ((EditText) getView().findViewById(
		R.id.edit_other_text)).getText().toString();
	edit.putString("feedbackFreeText", freeText);
	edit.commit();
    }

    @Override
    protected void restoreContentFromPrefs() {
	super.restoreContentFromPrefs();
	// Setting the text fires the watcher, so the free-text flag follows the restored value; a
	// missing key restores an empty field.
	String freeText = mPrefs.getString("feedbackFreeText", "");
	((EditText) getView().findViewById(R.id.edit_other_text))
		.setText(freeText);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
	super.onSaveInstanceState(outState);
	super.onSaveInstanceState(outState);
	// fileUri is saved as a string under the fileUri key that onCreateView reads back.
	if (outState != null) {
	    if (fileUri != null)
		outState.putString("fileUri", fileUri.toString());
	}
    }

    @Override
    public void onClick(View v) {
	// Camera and gallery pass 4 to the base pickers, whereas the information form passes 3; unlike
	// that form, no server time request is cancelled here.
	if (v.getId() == R.id.btn_other_camera) {
	    pickImageFromCamera(4);
	} else if (v.getId() == R.id.btn_other_gallery) {
	    pickImageFromGallery(4);
	} else if (v.getId() == R.id.btn_other_send) {
	    if (checkMandatoryFields())
		createMail();
	} else if (v.getId() == 2131624276) {
	    getView().findViewById(R.id.scout_preview_information).setVisibility(
		    View.GONE);
	    purgeImage();
	}
    }

    @Override
    protected void stationChanged(Boolean changed) {
    }

    @Override
    protected void lineChanged(Boolean changed) {
    }

    @Override
    protected void setTime(String time) {
    }

    @Override
    protected void messageChanged(Boolean changed) {
    }

    @Override
    public boolean userInputOccured() {
	// Returns true if either flag is true, otherwise false.
	boolean tmpresult = false;
	for (Boolean tmpBoolean : inputChanged)
	    if (tmpBoolean)
		tmpresult = tmpBoolean;
	return tmpresult;
    }

    @Override
    protected void imageSet(Boolean set) {
	inputChanged[1] = set;
    }

    @Override
    protected void setStation(String station) {
    }

    @Override
    protected void setLine(String line) {
    }

    @Override
    protected void setMessage(String message) {
    }
}
