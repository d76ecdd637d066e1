/*
 * Builds the station report screen, which collects station, direction, message, free text and an
 * optional photo and sends them as a mail through sendMail once the required fields are filled.
 * onActivityCreated binds the views, may prefill the station from the fragment arguments, and
 * routes clicks to onClick. onClick opens the selection dialogs, the image pickers or the submit
 * path. Selections come back through setStation and setMessage, while setTime, setLine and
 * lineChanged do nothing on this form. Input hooks set flags in inputChanged, and field texts go
 * to mPrefs on store and come back on restore.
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

public class ScoutStation extends ScoutBaseFragment implements View.OnClickListener
{
    private Button stationButton;
    private EditText directionEditText;
    private Button cameraButton;
    private Button galleryButton;
    private Button messageButton;
    private EditText freeTextEdit;
    private Button submitButton;
    /**
     * Flags are indexed 0 station, 1 direction, 2 image, 3 message and 4 free text; they hold
     * nulls until onActivityCreated clears them.
     */
    Boolean[] inputChanged = new Boolean[5];

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // fileUri is restored from the key that onSaveInstanceState writes, and it is left
        // untouched when that key is absent.
        if (savedInstanceState != null)
        {
            String uri = savedInstanceState.getString("fileUri");
            if (uri != null)
            {
                fileUri = Uri.parse(savedInstanceState.getString("fileUri"));
            }
        }
        // Marks this fragment as a stop report for the shared base-class code.
        type = SCOUT_TYPE.STOP;
        return inflater.inflate(R.layout.fragment_scout_station, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        setCustomTitle(getString(R.string.scout_station));
        super.onActivityCreated(savedInstanceState);
        // All flags start false before the prefill below can set the station flag.
        for (int i = 0; i < inputChanged.length; i++) inputChanged[i] = false;

        stationButton = (Button) getView().findViewById(R.id.station);
        directionEditText = (EditText) getView().findViewById(R.id.station_direction_edit);
        cameraButton = (Button) getView().findViewById(R.id.camera_button);
        galleryButton = (Button) getView().findViewById(R.id.gallery_button);
        messageButton = (Button) getView().findViewById(R.id.scout_message_text);
        freeTextEdit = (EditText) getView().findViewById(R.id.station_freetext_edit);
        submitButton = (Button) getView().findViewById(R.id.station_submit);

        submitButton.setOnClickListener(this);
        galleryButton.setOnClickListener(this);
        cameraButton.setOnClickListener(this);
        stationButton.setOnClickListener(this);
        messageButton.setOnClickListener(this);
        ((ImageView) getView().findViewById(R.id.delete_image_button)).setOnClickListener(this);
        // A station passed in the arguments is used only when the fragment is not restoring from
        // prefs and the value is non-empty. It counts as user input, so userInputOccured returns
        // true right away.
        Bundle extras = getArguments();
        if (!restoreFromPrefs && extras != null)
        {
            String station = extras.getString("station");
            if (!TextUtils.isEmpty(station))
            {
                stationButton.setText(station);
                stationChanged(true);
            }
        }

        directionEditText.addTextChangedListener(new TextWatcher()
        {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void afterTextChanged(Editable s)
            {
                // A non-empty direction sets the flag; setText during a restore also reaches this
                // watcher.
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
                // Free text equal to the greeting, ignoring case, does not count as input.
                freeTextChanged(!s.toString().equalsIgnoreCase(getString(R.string.scout_greetings)));
            }
        });
    }

    public boolean checkMandatoryFields()
    {
        // Unlike the punctuality form, no line is required here. Station and message must not show
        // the "please choose" text, and the direction must be non-empty.
        if (stationButton.getText().toString().equalsIgnoreCase(getString(R.string.msg_please_choose))
                || messageButton.getText().toString().equalsIgnoreCase(getString(R.string.msg_please_choose))
                || (directionEditText.getText().toString().length() <= 0))
        {
            CustomDialogBuilder cd = new CustomDialogBuilder(getActivity(), getString(R.string.scout_infill_fields));
            cd.showDialog();
            return false;
        }
        return true;
    }

    public void createMail()
    {
        // The subject takes station and message as its format arguments. The body lists station,
        // direction and message, then a blank line and the free text.
        String subject = getString(R.string.scout_subject_station, stationButton.getText().toString(),
                messageButton.getText().toString());
        String body = "";
        body += getString(R.string.scout_salutation);
        body += "\n";
        body += getString(R.string.scout_mailbody_station);
        body += stationButton.getText().toString();
        body += "\n";
        body += getString(R.string.scout_mailbody_direction);
        // Of all the fields, only the direction passes through getDefaultForMailBody before it is
        // appended.
        body += getDefaultForMailBody(directionEditText.getText().toString());
        body += "\n";
        body += getString(R.string.scout_mailbody_message);
        body += messageButton.getText().toString();
        body += "\n\n";
        body += freeTextEdit.getText().toString();
        sendMail(body, subject);
    }

    @Override
    public void onSaveInstanceState(Bundle extras)
    {
        super.onSaveInstanceState(extras);
        super.onSaveInstanceState(extras);
        // The URI is saved as a string under "fileUri", the key that onCreateView parses back.
        // Nothing is written when no photo URI is set.
        if (extras != null && fileUri != null)
        {
            extras.putString("fileUri", fileUri.toString());
        }
    }

    @Override
    public void onClick(final View v)
    {
        if (v.getId() == R.id.camera_button)
        {
            // The photo pickers get argument 1, while the punctuality form passes 2. Unlike that
            // form, no serverTimeTask is cancelled and time is not cleared here.
            pickImageFromCamera(1);
        }
        else if (v.getId() == R.id.gallery_button)
        {
            pickImageFromGallery(1);
        }
        else if (v.getId() == R.id.station_submit)
        {
            if (checkMandatoryFields())
            {
                createMail();
            }
        }
        else if (v.getId() == R.id.delete_image_button)
        {
            ((RelativeLayout) getView().findViewById(R.id.photo_loaded_layout)).setVisibility(View.GONE);
            purgeImage();
        }
        else if (v.getId() == R.id.station)
        {
            openStationSelectionDialog();
        }
        else if(v.getId() == R.id.scout_message_text)
        {
            openMessageSelectionDialog();
        }
    }

    @Override
    protected void stationChanged(Boolean changed)
    {
        inputChanged[0] = changed;
    }
    private void directionChanged(Boolean changed)
    {
        inputChanged[1] = changed;
    }
    @Override
    protected void messageChanged(Boolean changed)
    {
        inputChanged[3] = changed;
    }
    /**
     * The greeting check in the watcher decides this flag; the greeting alone sets it to false.
     */
    private void freeTextChanged(Boolean changed) { inputChanged[4] = changed; }

    @Override
    protected void storeContentsToPrefs()
    {
        // The base class stores its shared state first. The station goes under the plain key
        // "station", the other fields under keys prefixed with "station", and commit writes
        // synchronously.
        super.storeContentsToPrefs();
        SharedPreferences.Editor edit = mPrefs.edit();
        String station = stationButton.getText().toString();
        edit.putString("station", station);
        String direction = directionEditText.getText().toString();
        edit.putString("stationDirection", direction);
        String message = messageButton.getText().toString();
        edit.putString("stationMessage", message);
        String freeText = freeTextEdit.getText().toString();
        edit.putString("stationFreeText", freeText);
        edit.commit();
    }

    @Override
    protected void restoreContentFromPrefs()
    {
        super.restoreContentFromPrefs();
        // Missing keys restore as empty strings. The setText calls on the two edit fields fire
        // their watchers and update the flags.
        String station = mPrefs.getString("station", "");
        stationButton.setText(station);
        String direction = mPrefs.getString("stationDirection", "");
        directionEditText.setText(direction);
        String message = mPrefs.getString("stationMessage", "");
        messageButton.setText(message);
        String freeText = mPrefs.getString("stationFreeText", "");
        freeTextEdit.setText(freeText);
    }

    @Override
    public boolean userInputOccured()
    {
        boolean result = false;
        // Returns true at the first set flag; unboxing needs onActivityCreated to have filled the
        // array first.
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
    protected void imageSet(Boolean set)
    {
        inputChanged[2] = set;
    }

    /**
     * This form has no time or line, so this override and the two line hooks below leave their
     * hooks empty.
     */
    @Override
    protected void setTime(String time) {}

    @Override
    protected void setMessage(String message)
    {
        // Reads the button from getView instead of the field, so it needs only the inflated view,
        // not the binding done in onActivityCreated.
        Button messageButton = (Button) getView().findViewById(R.id.scout_message_text);
        messageButton.setText(message);
    }

    @Override
    protected void setStation(String station)
    {
        // Unlike the punctuality form, choosing a station here does not touch any line button or
        // flag.
        Button stationButton = (Button) getView().findViewById(R.id.station);
        stationButton.setText(station);
    }

    @Override
    protected void setLine(String line) { }

    @Override
    protected void lineChanged(Boolean changed) { }

}
