/*
 * A sliding tray that lists the alarms set for departures and holds an editable approach time. The
 * constructor and update() hand this tray to a fresh RNVAlarm and ask it to refresh the alarm
 * view, while update(list) rebuilds the rows and the counter on the handle from the given list.
 * The approach time is stored in the private preferences "rnv_prefs" under "alarmApproachTime",
 * with 5 as the default. When the user confirms the field, or when checkApproachTimeOnClose runs,
 * the value is checked for the range 0 to 1439, then saved and reported to the listener. Tapping a
 * row's icon cancels that alarm and reports the deletion.
 */
package de.tormetra.rnv.util.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evlalio.android.view.SlidingTray;

import de.tormetra.rnv.R;
import de.tormetra.rnv.object.Departure;
import de.tormetra.rnv.util.RNVAlarm;
import de.tormetra.rnv.util.RNVAlarm.AlarmDeparture;
import de.tormetra.tafdroid.ui.CustomDialogBuilder;

import java.util.ArrayList;

public class RNVSlidingTray extends SlidingTray {

    /**
     * Callbacks fired after the user deletes an alarm from the tray and after a new approach time
     * has been saved.
     */
    public interface RNVSlidingTrayListener {
        void alarmDeleted();

        void approachTimeUpdated();
    }

    private LinearLayout handle = null;
    private View content = null;
    /**
     * Called without null checks from click and editor handlers, so it must be non-null.
     */
    private RNVSlidingTrayListener mListener = null;

    public RNVSlidingTray(Context context, LinearLayout handle, View content, int orientation, RNVSlidingTrayListener listener) {
        super(context, handle, content, orientation);

        // content must be set before initApproachSetter, which looks up the approach field inside
        // it.
        this.content = content;
        this.handle = handle;
        this.mListener = listener;

        // Init Approach Time Setter
        initApproachSetter();
        // Update Alarm View
        RNVAlarm alarm = new RNVAlarm();
        // Each use creates a fresh RNVAlarm and attaches this tray before calling it.
        alarm.setSlidingTray(this);
        alarm.updateAlarmView(context);
    }

    // Lets RNVAlarm refresh the alarm view of this tray
    public void update() {
        RNVAlarm alarm = new RNVAlarm();
        alarm.setSlidingTray(this);
        alarm.updateAlarmView(this.getContext());
    }

    /**
     * The handle shows the list size, e.g. three alarms give "3" and an empty list gives "0".
     */
    private void updateHandle(ArrayList<AlarmDeparture> alarmList) {
        setCounter(String.valueOf(alarmList.size()));
    }

    /**
     * commit() writes synchronously, so the new value is stored before
     * RNVAlarm.approachTimeUpdated runs.
     */
    private void updatePreferences(int newApproach) {
        SharedPreferences prefs = getContext().getSharedPreferences("rnv_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("alarmApproachTime", newApproach);
        editor.commit();
        RNVAlarm alarm = new RNVAlarm();
        alarm.setSlidingTray(this);
        alarm.approachTimeUpdated(this.getContext());
    }

    private void setCounter(String counter) {
        // handle must contain a view with id alarm_counter.
        TextView tv = (TextView) handle.findViewById(R.id.alarm_counter);
        tv.setText(counter);
    }

    public void update(ArrayList<AlarmDeparture> alarmList) {
        updateContent(alarmList);
        updateHandle(alarmList);
    }

    private void updateContent(ArrayList<AlarmDeparture> alarmList) {
        LinearLayout layout = (LinearLayout) content.findViewById(R.id.alarm_list);
        // Clearing first makes each call show exactly the given list, with no rows left over from
        // earlier calls.
        layout.removeAllViews();
        // Registering a listener makes the container clickable, so taps on it are consumed here
        // instead of passing to its parents.
        layout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        postInvalidate();
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Each row gets a top margin of 5 pixels, not density-independent units.
        lp.setMargins(0, 5, 0, 0);

        for (AlarmDeparture dep : alarmList) {
            layout.addView(createAlarmView(dep), lp);
        }
        postInvalidate();
    }

    private View createAlarmView(final AlarmDeparture dep) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, so the row takes its layout params from the addView call in
        // updateContent.
        final LinearLayout ll = (LinearLayout) inflater.inflate(R.layout.simple_list_item_rnv_alarm, null);

        final TextView tv1 = (TextView) ll.findViewById(R.id.text1);
        final TextView tv2 = (TextView) ll.findViewById(R.id.text2);
        final ImageView iv = (ImageView) ll.findViewById(R.id.icon);

        final Departure tmpDeparture = dep.getDeparture();

        // The first line combines time, line label and station name, and the second shows the
        // direction.
        tv1.setText(getContext().getString(R.string.text_alarm_departure, tmpDeparture.getTime(),
                tmpDeparture.getLineLabel(), dep.getStationName()));

        tv2.setText(getContext().getString(R.string.text_alarm_direction, tmpDeparture.getDirection()));

        final RNVAlarm alarm = new RNVAlarm();
        alarm.setSlidingTray(this);
        // Cancelling needs the station id, the station name and the departure, and only hides this
        // row rather than rebuilding the list before the listener is told.
        iv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                alarm.cancelAlarm(getContext(), dep.getStationId(), dep.getStationName(), dep.getDeparture());
                ll.setVisibility(View.GONE);
                mListener.alarmDeleted();
            }
        });
        return ll;
    }

    private void initApproachSetter() {
        SharedPreferences prefs = getContext().getSharedPreferences("rnv_prefs", Context.MODE_PRIVATE);

        // Defaults to 5 when nothing is stored. The value is read here for the field, and the
        // error path below resets the field to the value stored at that time.
        final int approachTime = prefs.getInt("alarmApproachTime", 5);
        EditText etApproachSetter = (EditText) content.findViewById(R.id.approach_time_text);
        etApproachSetter.setText(String.valueOf(approachTime));
        etApproachSetter.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Re-read at each action, so the error path restores the latest saved value rather
                // than the one read at setup.
                final int approachTime = prefs.getInt("alarmApproachTime", 5);
                // Accepts the keyboard's Done action, or an Enter key-down event whose source is
                // an EditText.
                if (actionId == EditorInfo.IME_ACTION_DONE || ((event != null) && (event.getAction() == KeyEvent.ACTION_DOWN) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) && (v instanceof EditText))) {
                    try {
                        // Empty, non-numeric or out-of-int text such as "99999999999" throws
                        // NumberFormatException, handled below.
                        int tmpApproach = Integer.valueOf(((EditText) v).getText().toString());
                        // Check whether approach time is in valid range;
                        // zero is allowed
                        if ((tmpApproach < 0) || (tmpApproach >= 1440)) {
                            showApproachTimeErrorDialog((EditText) v, approachTime);
                        } else {
                            // Order: save, notify the listener, refresh the alarm view, then close
                            // the tray.
                            updatePreferences(tmpApproach);
                            mListener.approachTimeUpdated();
                            update();
                            close();
                        }
                    } catch (NumberFormatException e) {
                        showApproachTimeErrorDialog((EditText) v, approachTime);
                    }

                    // Valid or not, a confirmed entry hides the keyboard and the event counts as
                    // handled.
                    closeKeyboard(v);
                    handled = true;
                }
                // Other actions return false, so default editor handling goes on.
                return handled;
            }
        });
    }

    /**
     * Shows the error and puts the given value back, e.g. "-3" typed with 5 stored makes the field
     * read "5" again.
     */
    private void showApproachTimeErrorDialog(EditText v, int approachTime) {
        CustomDialogBuilder mDialogBuilder = new CustomDialogBuilder(this.getContext(), getContext().getString(R.string.text_alarm_approach_error));
        mDialogBuilder.showDialog();
        ((EditText) v).setText(String.valueOf(approachTime));
    }

    public void closeKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * Validates the field when the tray closes. An out-of-range value shows the error and reopens
     * the tray, and a non-numeric value shows the error without reopening it. A valid but changed
     * value is saved and reported.
     */
    public void checkApproachTimeOnClose() {
        SharedPreferences prefs = getContext().getSharedPreferences("rnv_prefs", Context.MODE_PRIVATE);
        final int approachTime = prefs.getInt("alarmApproachTime", 5);

        EditText etApproachSetter = (EditText) content.findViewById(R.id.approach_time_text);

        try {
            int tmpApproach = Integer.valueOf(etApproachSetter.getText().toString());

            // Check whether approach time is in valid range
            // zero is allowed
            if ((tmpApproach < 0) || (tmpApproach >= 1440)) {
                showApproachTimeErrorDialog(etApproachSetter, approachTime);
                open();        // Keep tray open
            } else if (approachTime != tmpApproach) {
                updatePreferences(tmpApproach);
                mListener.approachTimeUpdated();
                update();
            }
        } catch (NumberFormatException e) {
            showApproachTimeErrorDialog(etApproachSetter, approachTime);
        }
    }
}
