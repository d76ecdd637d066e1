/*
 * Builds the punctuality report screen, which collects station, line, date and time, direction,
 * message, free text and an optional photo, and hands the result as a mail to sendMail.
 * onActivityCreated binds the views and routes every click to onClick. onClick opens the selection
 * dialogs, the image pickers or the submit path, and selections come back through setStation,
 * setLine, setMessage and setTime. Each input reports through a *Changed or imageSet hook into
 * inputChanged, which userInputOccured scans. Field texts are written to and read back from mPrefs
 * under keys prefixed with "punctuality".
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

import java.util.Calendar;
import java.util.Date;

public class ScoutPunctuality extends ScoutBaseFragment implements View.OnClickListener
{

    private Button stationButton;
    private Button lineButton;
    private EditText directionEditText;
    private Button dateButton;
    private Button cameraButton;
    private Button galleryButton;
    private Button messageButton;
    private EditText freeTextEdit;
    private Button submitButton;
    /**
     * One flag per input, indexed 0 station, 1 line, 3 direction, 4 image, 5 message and 6 free
     * text; the slots hold nulls until onActivityCreated sets every one to false.
     */
    Boolean[] inputChanged = new Boolean[7];

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        // Restores the photo URI stored under "fileUri" in the saved state; when the key is
        // absent, fileUri keeps its current value.
        if (savedInstanceState != null)
        {
            String uri = savedInstanceState.getString("fileUri");
            if (uri != null)
            {
                fileUri = Uri.parse(savedInstanceState.getString("fileUri"));
            }
        }
        // Marks this fragment as a punctuality report for the shared base-class code.
        type = SCOUT_TYPE.PUNCTUALITY;
        return inflater.inflate(R.layout.fragment_scout_punctuality, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        setCustomTitle(getString(R.string.scout_punctuality));
        super.onActivityCreated(savedInstanceState);
        // Every flag is cleared before any listener is attached, so from here on userInputOccured
        // never unboxes a null.
        for (int i = 0; i < inputChanged.length; i++) inputChanged[i] = false;
        stationButton = (Button) getView().findViewById(R.id.punctuality_station_edit);
        lineButton = (Button) getView().findViewById(R.id.punctuality_line_edit);
        dateButton = (Button) getView().findViewById(R.id.punctuality_date_button);
        directionEditText = (EditText) getView().findViewById(R.id.punctuality_direction_edit);
        cameraButton = (Button) getView().findViewById(R.id.camera_button);
        galleryButton = (Button) getView().findViewById(R.id.gallery_button);
        messageButton = (Button) getView().findViewById(R.id.scout_message_text);
        freeTextEdit = (EditText) getView().findViewById(R.id.punctuality_freetext_edit);
        submitButton = (Button) getView().findViewById(R.id.punctuality_submit);

        stationButton.setOnClickListener(this);
        lineButton.setOnClickListener(this);
        dateButton.setOnClickListener(this);
        cameraButton.setOnClickListener(this);
        galleryButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        messageButton.setOnClickListener(this);
        ((ImageView) getView().findViewById(R.id.delete_image_button)).setOnClickListener(this);

        directionEditText.addTextChangedListener(new TextWatcher()
        {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void afterTextChanged(Editable s)
            {
                // The direction counts as input only while it is non-empty; setText also fires
                // afterTextChanged, so restoring from prefs updates this flag too.
                directionChanged(s.toString().length() > 0);
            }
        });

        freeTextEdit.addTextChangedListener(new TextWatcher()
        {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Text equal to the greeting string, ignoring case, is treated as untouched: the
                // prefilled greeting gives false, and any added character gives true.
                freeTextChanged(!s.toString().equalsIgnoreCase(getString(R.string.scout_greetings)));
            }
        });

    }

    @Override
    public void onClick(final View v)
    {

        // Both photo buttons cancel any running serverTimeTask and clear time before launching the
        // picker with argument 2; the station form passes 1.
        if (v.getId() == R.id.camera_button)
        {
            if (serverTimeTask != null)
            {
                serverTimeTask.cancel(true);
            }
            time = null;
            pickImageFromCamera(2);
        }
        else if (v.getId() == R.id.gallery_button)
        {
            if (serverTimeTask != null)
            {
                serverTimeTask.cancel(true);
            }
            time = null;
            pickImageFromGallery(2);
        }

        else if (v.getId() == R.id.punctuality_submit)
        {
            // The mail is built only when every mandatory field passes; otherwise
            // checkMandatoryFields has already shown its dialog.
            if (checkMandatoryFields())
            {
                createMail();
            }
        }
        else if (v.getId() == R.id.punctuality_date_button)
        {
            openDateTimeDialog();
        }
        else if (v.getId() == R.id.delete_image_button)
        {
            ((RelativeLayout) getView().findViewById(R.id.photo_loaded_layout)).setVisibility(View.GONE);
            purgeImage();
        }
        else if (v.getId() == R.id.punctuality_line_edit)
        {
            openLineSelectionDialog();
        }
        else if (v.getId() == R.id.punctuality_station_edit)
        {
            openStationSelectionDialog();
        }
        else if(v.getId() == R.id.scout_message_text)
        {
            openMessageSelectionDialog();
        }
    }

    @Override
    protected void processDateTimeDialog(int year, int monthOfYear, int dayOfMonth, int hourOfDay, int minute)
    {
        // Any running serverTimeTask is cancelled before the picked value is shown on the date
        // button.
        if (serverTimeTask != null)
        {
            serverTimeTask.cancel(true);
        }

        final Calendar cal = Calendar.getInstance();
        // Calendar months are zero-based, so monthOfYear is taken as 1-based here: monthOfYear 3
        // becomes Calendar index 2, which is March. Seconds and milliseconds keep the values of
        // the current time.
        cal.set(year, monthOfYear - 1, dayOfMonth, hourOfDay, minute);
        final Date date = cal.getTime();

        // The Date is formatted with TIME_FORMATTER and passed to setTime, so the date button text
        // is the formatted string that createMail later copies into the body.
        setTime(TIME_FORMATTER.format(date));
    }

    public void createMail()
    {
        // The subject format gets station, line and message as its three arguments, all read from
        // the button texts.
        String subject = getString(R.string.scout_subject_punctuality, stationButton.getText().toString(), lineButton.getText().toString(),
                messageButton.getText().toString());
        // The body has one label-value pair per line, in the order station, line, time, direction
        // and message, then a blank line and the free text. The date button text is used as it
        // stands, because the date is not a mandatory field.
        String body = "";
        body += getString(R.string.scout_salutation);
        body += "\n";
        body += getString(R.string.scout_mailbody_station);
        body += stationButton.getText().toString();
        body += "\n";
        body += getString(R.string.scout_mailbody_line_number);
        body += lineButton.getText().toString();
        body += "\n";
        body += getString(R.string.scout_mailbody_time);
        body += dateButton.getText().toString();
        body += "\n";
        body += getString(R.string.scout_mailbody_direction);
        body += directionEditText.getText().toString();
        body += "\n";
        body += getString(R.string.scout_mailbody_message);
        body += messageButton.getText().toString();
        body += "\n\n";
        body += freeTextEdit.getText().toString();
        sendMail(body, subject);
    }

    public boolean checkMandatoryFields()
    {
        // A button still showing the "please choose" text, compared ignoring case, counts as
        // unselected. Station, line, message and a non-empty direction are required, while date,
        // photo and free text are not.
        if (stationButton.getText().toString().equalsIgnoreCase(getString(R.string.msg_please_choose))
                || lineButton.getText().toString().equalsIgnoreCase(getString(R.string.msg_please_choose))
                || (directionEditText.getText().toString().length() <= 0)
                || messageButton.getText().toString().equalsIgnoreCase(getString(R.string.msg_please_choose)))
        {
            // On failure a dialog asks the user to fill in the fields, and returning false keeps
            // onClick from sending.
            CustomDialogBuilder cd = new CustomDialogBuilder(getActivity(), getString(R.string.scout_infill_fields));
            cd.showDialog();
            return false;
        }
        return true;
    }

    @Override
    protected void messageChanged(Boolean changed)
    {
            inputChanged[5] = changed;
    }
    private void directionChanged(Boolean changed)
    {
        inputChanged[3] = changed;
    }
    protected void stationChanged(Boolean changed)
    {
        inputChanged[0] = changed;
    }
    private void freeTextChanged(Boolean changed)
    {
        inputChanged[6] = changed;
    }
    @Override
    protected void imageSet(Boolean set)
    {
        inputChanged[4] = set;
    }

    @Override
    public boolean userInputOccured()
    {
        // Returns true at the first set flag; the loop unboxes each Boolean, so it relies on
        // onActivityCreated having filled the array.
        boolean result = false;
        for (Boolean flag : inputChanged)
        {
            if (flag)
            {
                result = flag;
                break;
            }
        }
        return result;
    }

    @Override
    protected void setTime(String time)
    {
        dateButton.setText(time);
    }

    @Override
    protected void storeContentsToPrefs()
    {
        super.storeContentsToPrefs();
        // The base class stores its shared state first. Field texts go under keys prefixed with
        // "punctuality", so they stay apart from the station form's keys, and commit writes them
        // synchronously.
        SharedPreferences.Editor edit = mPrefs.edit();
        String station = stationButton.getText().toString();
        edit.putString("punctualityStation", station);
        String line = lineButton.getText().toString();
        edit.putString("punctualityLine", line);
        String date = dateButton.getText().toString();
        edit.putString("punctualityDate", date);
        String direction = directionEditText.getText().toString();
        edit.putString("punctualityDirection", direction);
        String message = messageButton.getText().toString();
        edit.putString("punctualityMessage", message);
        String freeText = freeTextEdit.getText().toString();
        edit.putString("punctualityFreeText", freeText);
        edit.commit();
    }

    @Override
    protected void restoreContentFromPrefs() {
        super.restoreContentFromPrefs();
        // Missing keys come back as empty strings, which then show as empty button and field
        // texts.
        String station = mPrefs.getString("punctualityStation", "");
        stationButton.setText(station);
        String line = mPrefs.getString("punctualityLine", "");
        lineButton.setText(line);
        String date = mPrefs.getString("punctualityDate", "");
        // The date goes through setTime rather than straight to the button, the same path the
        // dialog uses.
        setTime(date);
        String direction = mPrefs.getString("punctualityDirection", "");
        // These setText calls fire the text watchers, so the direction and free-text flags follow
        // the restored values.
        directionEditText.setText(direction);
        String message = mPrefs.getString("punctualityMessage", "");
        messageButton.setText(message);
        String freeText = mPrefs.getString("punctualityFreeText", "");
        freeTextEdit.setText(freeText);

    }

    @Override
    protected void setMessage(String message) { messageButton.setText(message); }
    @Override
    protected void setStation(String station)
    {
        // Choosing a station re-enables the line button and resets it to the "please choose" text,
        // so a line must be picked again before checkMandatoryFields passes.
        stationButton.setText(station);
        lineButton.setEnabled(true);
        lineButton.setText(getString(R.string.msg_please_choose));
    }
    @Override
    protected void setLine(String line)
    {
        lineButton.setText(line);
    }
    @Override
    protected void lineChanged(Boolean changed)
    {
        // Only the flag is recorded here; the line text itself arrives through setLine.
        inputChanged[1] = changed;
    }

}
