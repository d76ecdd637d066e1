/*
 * Shows the scout start screen with five buttons, each asking the host, through ScoutListener, to
 * open one scout form with an empty Bundle. onActivityCreated sets the title, runs the base setup
 * and then wires the buttons, and refresh shows a hint dialog until its OK button has been pressed
 * once.
 */
package de.tormetra.rnv.ui.fragment.scout;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.ixrolor.baselib.ui.fragments.BaseFragment;
import de.tormetra.rnv.R;
import de.tormetra.rnv.ui.fragment.RNVBaseFragment;

public class ScoutMain extends RNVBaseFragment implements View.OnClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
	    Bundle savedInstanceState) {
	return inflater.inflate(R.layout.fragment_rnv_scout_main, container,
		false);
    }

    @Override
    public void refresh() {
	super.refresh();
	// The hint appears whenever scoutHint in rnv_prefs is unset or false; only pressing OK stores
	// true, so closing the dialog any other way lets it appear again on the next refresh.
	final SharedPreferences pref = getActivity().getSharedPreferences(
		"rnv_prefs", Context.MODE_PRIVATE);
	boolean isHintShown = pref.getBoolean("scoutHint", false);
	if (!isHintShown) {
	    AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
		    .create();
	    alertDialog.setMessage(getActivity().getString(
		    R.string.msg_scout_hint));
	    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,
		    getActivity().getString(R.string.text_ok),
		    new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			    SharedPreferences.Editor edit = pref.edit();
			    edit.putBoolean("scoutHint", true);
			    edit.commit();
			}
		    });
	    alertDialog.show();
	}
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
	setCustomTitle(getString(R.string.activity_rnv_scout));
	super.onActivityCreated(savedInstanceState);
	initButtons();
	// setLayerType and LAYER_TYPE_SOFTWARE exist only from API 11, so the switch to software
	// rendering is skipped on older devices.
	if (Build.VERSION.SDK_INT >= 11)
	    getView().setLayerType(View.LAYER_TYPE_SOFTWARE, null);

    }

    @Override
    public void onResume() {
	super.onResume();
    }

    public void initButtons() {
	getView().findViewById(R.id.btn_rnv_scout_vehicle).setOnClickListener(
		this);
	getView().findViewById(R.id.btn_rnv_scout_station).setOnClickListener(
		this);
	getView().findViewById(R.id.btn_rnv_scout_punctuality)
		.setOnClickListener(this);
	getView().findViewById(R.id.btn_rnv_scout_info).setOnClickListener(
		this);
	getView().findViewById(R.id.btn_rnv_scout_other).setOnClickListener(
		this);

    }

    /**
     * The host must implement these methods, because onClick casts getBaseListener() to this
     * interface; a host that implements only BaseListener makes that cast throw
     * ClassCastException.
     */
    public interface ScoutListener extends BaseFragment.BaseListener {
	public void openScoutVehicle(Bundle arguments);

	public void openScoutStation(Bundle arguments);

	public void openScoutPunctuality(Bundle arguments);

	public void openScoutInformation(Bundle arguments);

	public void openScoutOther(Bundle arguments);
    }

    @Override
    public void onClick(View v) {
	// Each of the five button ids maps to one open method, and clicks from any other view are
	// ignored.
	if (v.getId() == R.id.btn_rnv_scout_vehicle) {
	    ((ScoutListener) getBaseListener())
		    .openScoutVehicle(new Bundle());
	} else if (v.getId() == R.id.btn_rnv_scout_station) {
	    ((ScoutListener) getBaseListener())
		    .openScoutStation(new Bundle());
	} else if (v.getId() == R.id.btn_rnv_scout_punctuality) {
	    ((ScoutListener) getBaseListener()).openScoutPunctuality(new Bundle());
	} else if (v.getId() == R.id.btn_rnv_scout_info) {
	    ((ScoutListener) getBaseListener()).openScoutInformation(new Bundle());
	} else if (v.getId() == R.id.btn_rnv_scout_other) {
	    ((ScoutListener) getBaseListener()).openScoutOther(new Bundle());
	}
    }

}
