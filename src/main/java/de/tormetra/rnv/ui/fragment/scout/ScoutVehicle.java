/*
 * Builds a vehicle report form covering line, direction, vehicle number, time, a preset message,
 * an optional picture and free text; the submit button validates it and turns it into a mail
 * through sendMail. All views are looked up in onActivityCreated, so the methods that use the
 * button and edit fields expect that to have run. Text watchers and base-class callbacks record in
 * inputChanged which inputs hold a value, and userInputOccured reports whether any does. Form
 * contents are written to and read back from mPrefs under journey-prefixed keys, while this class
 * adds only fileUri to the saved instance state.
 */
package de.tormetra.rnv.ui.fragment.scout;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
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

import java.util.Calendar;
import java.util.Date;

public class ScoutVehicle extends ScoutBaseFragment implements View.OnClickListener{
	private EditText directionEditText;
	private EditText vehicleEditText;
	private Button lineButton;
	private Button dateButton;
	private Button cameraButton;
	private Button messageButton;
	private Button submitButton;
	private Button galleryButton;
	private EditText freeTextEdit;
	
	/**
	 * One flag per input: 0 line, 1 direction, 2 vehicle number, 3 image, 4 message, 5 free text.
	 * The elements start as null and are set to false in onActivityCreated, and userInputOccured
	 * unboxes each one, so it depends on that loop having run.
	 */
	Boolean inputChanged[] = new Boolean[6];
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		
		// Reads back the fileUri string written by onSaveInstanceState, so the Uri survives the
		// fragment being recreated.
		if(savedInstanceState!=null){
			String fileUri = savedInstanceState.getString("fileUri");
			if(fileUri!=null)
			{
				this.fileUri = Uri.parse(savedInstanceState.getString("fileUri"));
			}
		}
		type=SCOUT_TYPE.VEHICLE;
		return inflater.inflate(R.layout.scout_vehicle, container, false);
		
	}
	public void onActivityCreated(Bundle savedInstanceState) {
		setCustomTitle(getString(R.string.scout_vehicle));
		super.onActivityCreated(savedInstanceState);
		// Clears all six flags each time the activity is created, so a rebuilt form starts with no
		// input recorded.
		for(int i=0; i<inputChanged.length;i++)
		{
			inputChanged[i]=false;
		}
		// content fields in layout
		lineButton = (Button) getView().findViewById(R.id.scoutvehicle_button_line);
		directionEditText = (EditText) getView().findViewById(R.id.scoutvehicle_edit_direction);
		vehicleEditText = (EditText) getView().findViewById(R.id.scoutvehicle_edit_vehicleno);
		dateButton = (Button) getView().findViewById(R.id.scoutvehicle_button_date);
		cameraButton = (Button) getView().findViewById(R.id.scoutvehicle_button_camera);
		galleryButton = (Button) getView().findViewById(R.id.scoutvehicle_button_gallery);
		messageButton = (Button) getView().findViewById(R.id.scoutvehicle_button_message);
		submitButton = (Button) getView().findViewById(R.id.scoutvehicle_button_submit);
		freeTextEdit = (EditText) getView().findViewById(R.id.scoutvehicle_edit_freetext);
		
		//set onClicklisteners for clickable views
		lineButton.setOnClickListener(this);
		dateButton.setOnClickListener(this);
		cameraButton.setOnClickListener(this);
		galleryButton.setOnClickListener(this);
		cameraButton.setOnClickListener(this);
		messageButton.setOnClickListener(this);
		submitButton.setOnClickListener(this);
		// The delete icon is handled in onClick like the buttons.
		ImageView deletePic = (ImageView) getView().findViewById(R.id.scout_delete_picture);
		deletePic.setOnClickListener(this);
		Bundle extras = getArguments();
		// Arguments prefill the form only when restoreFromPrefs is false, so they do not override
		// contents restored from preferences.
		if(!restoreFromPrefs&&extras!=null)
		{
			String line = extras.getString("line");
			String direction = extras.getString("direction");
			
			// only set line and direction if both are valid (i.e. not empty)
			if(!TextUtils.isEmpty(line)&&!TextUtils.isEmpty(direction))
			{
				lineButton.setText(line);
				directionEditText.setText(direction);
				// A prefilled line and direction count as input, so userInputOccured returns true
				// for such a form.
				lineChanged(true);
				directionChanged(true);
			}
			
			
			// setTime runs even when no time argument was passed; a null string makes the date
			// button show empty text.
			String time = extras.getString("time");
			setTime(time);
		}
		
		freeTextEdit.addTextChangedListener(new TextWatcher(){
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
				// Free text counts as input only when it differs, ignoring case, from the
				// scout_greetings text, so text equal to that greeting does not mark the form as
				// changed.
				freeTextChanged(!s.toString().equalsIgnoreCase(getString(R.string.scout_greetings)));
			}
			
		});
		directionEditText.addTextChangedListener(new TextWatcher(){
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
				// Any non-empty direction sets flag 1, and clearing the field resets it; the
				// vehicle number watcher below does the same for flag 2.
				directionChanged(s.toString().length()>0);
			}
			
		});
		vehicleEditText.addTextChangedListener(new TextWatcher(){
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
				vehicleNumberChanged(s.toString().length()>0);
			}
			
		});
		
	}
	@Override
	protected void messageChanged(Boolean messageSet)
	{
		// Called by the base fragment for the message choice; sets flag 4.
		inputChanged[4]=messageSet;
	}
	private void directionChanged(Boolean directionSet)
	{
		inputChanged[1]=directionSet;
	}
	private void vehicleNumberChanged(Boolean vehicleNumberSet)
	{
		inputChanged[2]= vehicleNumberSet;
	}
	private void freeTextChanged(Boolean freeTextSet){
		inputChanged[5]= freeTextSet;
	}
	/**
	 * Looks the date button up through getView rather than using dateButton and does nothing while
	 * there is no view, so it can be called before onActivityCreated has bound the fields.
	 */
	@Override
	protected void setTime(String time)
	{
		if(getView()!=null)
			((Button)getView().findViewById(R.id.scoutvehicle_button_date)).setText(time);
	}
	/**
	 * Fails and shows the scout_infill_fields dialog when the line or message button still shows
	 * msg_please_choose, or when direction or vehicle number is empty. An empty vehicle number is
	 * then filled with scout_journey_vehicle_unknown, so a later submit can pass once line,
	 * direction and message are set.
	 */
	public boolean checkMandatoryFields()
	{
		boolean result = true;
		if(lineButton.getText().toString().equalsIgnoreCase(getString(R.string.msg_please_choose))||directionEditText.getText().toString().length()==0||vehicleEditText.getText().toString().length()==0||messageButton.getText().toString().equalsIgnoreCase(getString(R.string.msg_please_choose)))
		{
			result =false;
			CustomDialogBuilder cd = new CustomDialogBuilder(getActivity(), getString(R.string.scout_infill_fields));
			cd.showDialog();
			if(vehicleEditText.getText().toString().length()==0)
			{
				vehicleEditText.setText(getString(R.string.scout_journey_vehicle_unknown));
			}
		}
		
		return result;
	}
	public void createMail()
	{
		// Line, direction and message are formatted into the scout_subject_vehicle string; the
		// body then gets a salutation and one labelled line per field.
		String subject = getString(R.string.scout_subject_vehicle,lineButton.getText().toString(), directionEditText.getText().toString(), messageButton.getText().toString());
		String bodyText = "";
		bodyText += getString(R.string.scout_salutation);
		bodyText +="\n";
		bodyText +=getString(R.string.scout_mailbody_line_number);
		bodyText += lineButton.getText().toString();
		bodyText += "\n";
		bodyText +=getString(R.string.scout_mailbody_direction);
		bodyText+= ((EditText) getView().findViewById(R.id.scoutvehicle_edit_direction)).getText().toString();
		bodyText +="\n";
		bodyText +=getString(R.string.scout_mailbody_vehicle_number);
		bodyText+= ((EditText) getView().findViewById(R.id.scoutvehicle_edit_vehicleno)).getText().toString();
		bodyText +="\n";
		bodyText +=getString(R.string.scout_mailbody_time);
		// Uses the text of the date button, which setTime keeps current.
		bodyText+=dateButton.getText().toString();
		bodyText +="\n";
		bodyText +=getString(R.string.scout_mailbody_message);
		bodyText+=((Button) getView().findViewById(R.id.scoutvehicle_button_message)).getText();
		// Two newlines leave a blank line between the labelled fields and the free text.
		bodyText +="\n\n";
		
		bodyText+= ((EditText) getView().findViewById(R.id.scoutvehicle_edit_freetext)).getText().toString();
		sendMail(bodyText, subject);
	}
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if(outState!=null)
		{
			if(fileUri!=null)
			{
				// Stored as a string and parsed back with Uri.parse in onCreateView.
				outState.putString("fileUri", fileUri.toString());
			}
		}
	}
	@Override
	protected void storeContentsToPrefs(){
		super.storeContentsToPrefs();

		SharedPreferences.Editor ed = mPrefs.edit();
		
		String line = ((Button) getView().findViewById(R.id.scoutvehicle_button_line)).getText().toString();
		ed.putString("journeyLine", line);
		
		String direction = ((EditText) getView().findViewById(R.id.scoutvehicle_edit_direction)).getText().toString();
		ed.putString("journeyDirection", direction);
		
		String vehicleNumber = ((EditText) getView().findViewById(R.id.scoutvehicle_edit_vehicleno)).getText().toString();
		ed.putString("journeyVehicleNumber", vehicleNumber);
		
		String time = ((Button) getView().findViewById(R.id.scoutvehicle_button_date)).getText().toString();
		ed.putString("journeyDate", time);
		
		String message = ((Button) getView().findViewById(R.id.scoutvehicle_button_message)).getText().toString();
		ed.putString("journeyMessage", message);
		
		String freeText = ((EditText) getView().findViewById(R.id.scoutvehicle_edit_freetext)).getText().toString();
		ed.putString("journeyFreeText", freeText);

		// commit writes synchronously and returns only after the values are saved.
		ed.commit();
	}
	
	@Override
	protected void restoreContentFromPrefs(){
		super.restoreContentFromPrefs();

		
		String line = mPrefs.getString("journeyLine", "");
		((Button) getView().findViewById(R.id.scoutvehicle_button_line)).setText(line);
		
		String direction = mPrefs.getString("journeyDirection", "");
		((EditText) getView().findViewById(R.id.scoutvehicle_edit_direction)).setText(direction);
		
		String vehicleNumber = mPrefs.getString("journeyVehicleNumber", "");
		((EditText) getView().findViewById(R.id.scoutvehicle_edit_vehicleno)).setText(vehicleNumber);
		
		String time = mPrefs.getString("journeyDate", "");
		// The time goes through setTime, which does nothing while there is no view.
		setTime(time);
		
		String message = mPrefs.getString("journeyMessage", "");
		((Button) getView().findViewById(R.id.scoutvehicle_button_message)).setText(message);
		
		String freeText = mPrefs.getString("journeyFreeText", "");
		((EditText) getView().findViewById(R.id.scoutvehicle_edit_freetext)).setText(freeText);
		
		
	}
	public void onClick(View src) {
		if(src.getId()==(R.id.scoutvehicle_button_camera))
		{
			// Camera and gallery both cancel any running serverTimeTask and clear time before
			// starting the pick, each with request code 0.
			if(serverTimeTask!=null){
				serverTimeTask.cancel(true);
			}
			time = null;
			pickImageFromCamera(0);
		}else if(src.getId()==(R.id.scoutvehicle_button_gallery))
		{
			if(serverTimeTask!=null){
				serverTimeTask.cancel(true);
			}
			time = null;
			pickImageFromGallery(0);
		}else if(src.getId()==(R.id.scoutvehicle_button_submit))
		{
			if(checkMandatoryFields())
			{
				createMail();
			}
		}else if(src.getId()==(R.id.scoutvehicle_button_date))
		{
			openDateTimeDialog();
		}else if(src.getId()==(R.id.scout_delete_picture))
		{
			((RelativeLayout)(getView().findViewById(R.id.scout_button_layout))).setVisibility(View.GONE);
			purgeImage();
		}else if(src.getId()==R.id.scoutvehicle_button_line)
		{
			openLineSelectionDialog();
		}else if(src.getId()==R.id.scoutvehicle_button_message){
			openMessageSelectionDialog();
		}
	}
	
	protected void processDateTimeDialog(int year, int month, int day, int hours, int minutes)
	{
		// A time chosen by hand cancels any running serverTimeTask before it is shown.
		if(serverTimeTask!=null){
			serverTimeTask.cancel(true);
		}
		
		Calendar cal = Calendar.getInstance();
		// The month arrives 1-based and Calendar counts from 0, so month 3 becomes 2, which
		// Calendar reads as March. Seconds and milliseconds keep the current moment's values,
		// because this five-field set leaves them unchanged.
		cal.set(year, month-1, day, hours, minutes);
		Date date = cal.getTime();
		setTime(TIME_FORMATTER.format(date));
	}
	@Override
	public boolean userInputOccured() {
		boolean result = false;
		for(Boolean tmp : inputChanged)
		{
			if(tmp)
			{
				result=tmp;
				break;
			}
		}
		return result;
	}
	@Override
	protected void imageSet(Boolean imageChanged) {
		// Called by the base fragment when a picture is set or removed; sets flag 3.
		inputChanged[3]=imageChanged;
	}
	@Override
	protected void setMessage(String message){
		messageButton.setText(message);
	}
	/**
	 * The form has no station field, so station callbacks do nothing.
	 */
	@Override
	protected void setStation(String station){
		
	}
	@Override
	protected void setLine(String line) {
		lineButton.setText(line);
	}
	@Override
	protected void stationChanged(Boolean changed) {
		
	}
	@Override
	protected void lineChanged(Boolean changed) {
		// Flag 0 becomes true whatever value is passed.
		inputChanged[0]=true;
	}
}
