package de.tormetra.rnv.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TimePicker;

import de.ixrolor.baselib.ui.fragments.BaseFragment;
import de.tormetra.rnv.R;
import de.tormetra.rnv.object.Favorite;
import de.tormetra.rnv.ui.WelcomeScreen;
import de.tormetra.rnv.util.db.FavoriteDBHelper;
import de.tormetra.tafdroid.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Base fragment that wires the activity listener and offers shared dialogs, favorite icons and
 * departure time handling.
 */
public class RNVBaseFragment extends BaseFragment {

    protected String requestTime = null;
    protected String fragmentTitle = "";
    private ChangeDepartureTimeListener listener;

    @Override
    public void onAttach(Activity activity) {
        Log.d("BaseFragment", "onAttach: " + this);
        super.onAttach(activity);
        Bundle args = getArguments();

        // Two ways of wiring. With a "FragmentIdentifier" argument, the activity must be a
        // FragmentListenerProxy and supplies the listener for that identifier list. Without it,
        // the activity must be a BaseListener itself.
        if (args != null && args.containsKey("FragmentIdentifier")) {

            if (!(activity instanceof FragmentListenerProxy)) {
                throw new ClassCastException(activity.toString() + " must implement BaseFragment.FragmentListenerProxy");
            }

            mListener = ((FragmentListenerProxy) activity).getListener(this, args.getStringArrayList("FragmentIdentifier"));
        } else {
            if (!(activity instanceof BaseListener)) {
                throw new ClassCastException(activity.toString() + " must implement BaseFragment.BaseListener");
            }
            mListener = (BaseListener) activity;
            // A proxy activity can still supply a listener keyed by this class's simple name. If
            // it returns null, the activity itself remains the listener.
            if(activity instanceof FragmentListenerProxy) {
                ArrayList<String> fragmentIdentifier = new ArrayList<>();
                fragmentIdentifier.add(getClass().getSimpleName());
                if (((FragmentListenerProxy) activity).getListener(this, fragmentIdentifier) != null) {
                    mListener = ((FragmentListenerProxy) activity).getListener(this, fragmentIdentifier);
                }
            }
        }
    }

    // Displays a dialog with DateTimePicker
    protected void openDateTimeDialog() {
        LayoutInflater mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent because the dialog provides the container.
        View mLinearLayout = mInflater.inflate(R.layout.dialog_datetime, null);

        final TimePicker timePicker = (TimePicker) mLinearLayout
                .findViewById(R.id.timePicker);
        timePicker.setIs24HourView(true);

        // Sets the current time to the timepicker
        Calendar cal = new GregorianCalendar();
        timePicker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(cal.get(Calendar.MINUTE));

        // Hides keyboard
        timePicker.clearChildFocus(getActivity().getCurrentFocus());
        // Keeps the pickers' text fields from taking focus, so the soft keyboard does not open.
        timePicker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

        final DatePicker datePicker = (DatePicker) mLinearLayout.findViewById(R.id.datePicker);

        // Hides keyboard
        datePicker.clearChildFocus(getActivity().getCurrentFocus());
        datePicker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(mLinearLayout);
        builder.setTitle(getString(R.string.text_menu_change_time));

        // Sets the behavior for the positive button
        builder.setPositiveButton(getString(R.string.text_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Get the date from datePicker
                int year = datePicker.getYear();
                // DatePicker months are zero-based; +1 gives 1 to 12, so index 2 becomes 3.
                int month = datePicker.getMonth() + 1;
                int day = datePicker.getDayOfMonth();

                //Get the time from timePicker
                int hours = timePicker.getCurrentHour();
                int minutes = timePicker.getCurrentMinute();

                processDateTimeDialog(year,month,day,hours,minutes);
            }
        });

        // Sets the behavior for the negative button
        builder.setNegativeButton(getString(R.string.text_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // Shows the dialog
        AlertDialog alertDialog = builder.create();
        alertDialog.show();

    }

    /**
     * maintains the gui of the favorite icon,
     * handles the favorite clicks
     *
     * @param stationName:      name of the station
     * @param stationId:        id of the station
     */
    protected void initFavoriteIcon(final ImageView view, final String stationName, final String stationId) {

        // The state is looked up by station name, but add and delete use the station id; callers
        // must pass the name and id of the same station.
        if (isFavorite(stationName)) {
            view.setBackgroundResource(R.drawable.favorite_set);
        } else {
            view.setBackgroundResource(R.drawable.favorite_unset);
        }

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The state is queried again on each click, so the toggle follows the database
                // rather than the state at setup.
                if (isFavorite(stationName)) {
                    deleteFavorite(stationId);
                    view.setBackgroundResource(R.drawable.favorite_unset);
                    notifyListenerAboutUserInput();
                } else {
                    addFavorite(stationId);
                    view.setBackgroundResource(R.drawable.favorite_set);
                    notifyListenerAboutUserInput();
                }
            }
        });
    }

    /**
     * Same behaviour as initFavoriteIcon, but uses the large drawables.
     */
    protected void initFavoriteIconBig(final ImageView view, final String stationName, final String stationId) {

        if (isFavorite(stationName)) {
            view.setBackgroundResource(R.drawable.favorite_set_big);
        } else {
            view.setBackgroundResource(R.drawable.favorite_unset_big);
        }

        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isFavorite(stationName)) {
                    deleteFavorite(stationId);
                    view.setBackgroundResource(R.drawable.favorite_unset_big);
                    notifyListenerAboutUserInput();
                } else {
                    addFavorite(stationId);
                    view.setBackgroundResource(R.drawable.favorite_set_big);
                    notifyListenerAboutUserInput();
                }
            }
        });


    }

    /**
     * @param stationName
     * @return true if the station is a favorite
     */
    public boolean isFavorite(String stationName) {

        // A new helper is created on every call; an empty result means the station is not a
        // favorite.
        FavoriteDBHelper db = new FavoriteDBHelper(getActivity());
        ArrayList<Favorite> favorites = db.getFavorites(stationName);

        if (favorites.size() == 0) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * adds the station to favorites
     *
     * @param stationId: The station id
     */

    public void addFavorite(String stationId) {
        FavoriteDBHelper favorite = new FavoriteDBHelper(getActivity());
        favorite.addFavoriteEntry(stationId);
    }

    /**
     * Deletes an entry from favorites with station id
     *
     * @param stationId: The station id to be deleted
     */

    public void deleteFavorite(String stationId) {
        FavoriteDBHelper favorite = new FavoriteDBHelper(getActivity());
        favorite.deleteFavoritesEntry(stationId);
    }

    /**
     * Returns a formatted string
     */
    protected String getLineName(String id) {

        // Sets the line name
        if ((id == null) || (id.equals("")) || (id.equals("null"))) {
            id = getString(R.string.text_all_lines);
        } else if ((id != null) && !id.equals("")) {
            id = getString(R.string.text_line) + " " + id;
        }

        return id;
    }


    /**
     * Neue Einstellungen fuer das Fragment welches hier ueberschrieben wird
     *
     * @param settings - BundleObjekt mit den Einstellungen
     */
    public void setParameter(Bundle settings) {

    }

    /**
     * Returns null by default; subclasses supply their settings.
     */
    public Bundle getSettings(Bundle settings) {
        return null;
    }

    public void setCustomTitle(String title) {
        this.fragmentTitle = title;
    }

    public String getCustomTitle() {
        return fragmentTitle;
    }

    /**
     * Registers an interface to change the departure time.
     * @param listener Callback interface to listen to the departure time change.
     */
    public void registerChangeDepartureTimeListener(ChangeDepartureTimeListener listener) {
        // Only one listener is kept; registering replaces the previous one.
        this.listener = listener;
    }

    // Sets the request time to the departure time given by a callback.
    public void changeDepartureTimeFromCallback(String newDepartureTime) {
        // Unlike processDateTimeDialog, this does not call the listener, so a time received from a
        // callback is not reported back.
        requestTime = newDepartureTime;
    }

    /**
     *Allows handling the departure time selected by the user
     * @param year Year selected
     * @param month Month selected
     * @param day Day selected
     * @param hours Hours selection
     * @param minutes Minutes selection
     */
    protected void processDateTimeDialog(int year, int month, int day, int hours, int minutes ) {
        // Sets the request time
        requestTime = getFormattedDate(year, month, day, hours, minutes);

        // Checks if the callback is set
        if(listener != null)
            listener.changeDepartureTime(requestTime);
    }

    /**
     * Returns the given params in formatted state, "yyyy-MM-dd HH:mm"
     * @param year Year selected
     * @param month Month selected
     * @param day Day selected
     * @param hours Hours selection
     * @param minutes Minutes selection
     * @return Returns an string from the given params
     */
    @SuppressLint("DefaultLocale")
    protected String getFormattedDate(int year, int month, int day, int hours, int minutes) {

        // Zero-padded fields; (5, 3, 9, 8, 5) gives "0005-03-09 08:05".
        return String.format("%04d-%02d-%02d %02d:%02d", year, month, day, hours, minutes);
    }

    /**
     * Shows an Dialog with the Restart App option
     * @param closeFragment true -> close fragment on cancel
     */
    public void showRestartDialog(final boolean closeFragment) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        //sets the title the message and the buttons
        builder.setTitle(getString(R.string.restart_app_title));
        builder.setMessage(getString(R.string.restart_app_message));
        builder.setPositiveButton(getString(R.string.restart_app_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                //Leaves the actual main screen and starts a new one (Delete main back stack)
                getActivity().finish();
                final Intent intent = new Intent(getActivity(), WelcomeScreen.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });
        builder.setNegativeButton(getString(R.string.restart_app_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The fragment may be detached by the time the button is tapped, so getActivity
                // can be null here.
                if(closeFragment && getActivity() != null) {
                    getActivity().onBackPressed();
                }
            }
        });

        //builds and shows the dialog
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Interface to get notified, when the user has changed the departure time at the "change departure time" dialog
     */
    public interface ChangeDepartureTimeListener {
        void changeDepartureTime(String departureTime);
    }
}
