/*
 * Opens the scout detail screens in the current tab when ScoutMain requests them. Each open method
 * creates a new fragment, gives it the caller's Bundle as arguments and pushes it with
 * TabBarActivity.openFragmentInCurrentTab. Nothing is kept between calls. Lifecycle events go on
 * to the listener, except onDestroyView, which is ignored. The listener is cast to both
 * TabBarActivity and ScoutTabListener, so it must be a TabBarActivity implementing that interface.
 */
package de.tormetra.rnv.ui.fragmenthandler;

import android.os.Bundle;

import de.ixrolor.baselib.ui.fragments.BaseFragment;
import de.tormetra.rnv.object.FragmentHandler;
import de.tormetra.rnv.ui.TabBarActivity;
import de.tormetra.rnv.ui.fragment.scout.ScoutInformation;
import de.tormetra.rnv.ui.fragment.scout.ScoutMain;
import de.tormetra.rnv.ui.fragment.scout.ScoutOther;
import de.tormetra.rnv.ui.fragment.scout.ScoutPunctuality;
import de.tormetra.rnv.ui.fragment.scout.ScoutStation;
import de.tormetra.rnv.ui.fragment.scout.ScoutVehicle;

public class ScoutFragmentHandler extends FragmentHandler implements ScoutMain.ScoutListener{

    public interface ScoutTabListener extends TabListener {
    }

	public ScoutFragmentHandler(BaseFragment.BaseListener listener) {
		super(listener);
	}

	@Override
	public void onFragmentActivityCreated(BaseFragment fragment, Bundle savedInstanceState) {
		((ScoutTabListener)mListener).onFragmentActivityCreated(fragment, savedInstanceState);
	}

	@Override
	public void onDestroyView(BaseFragment fragment) {

	}

	@Override
	public void userInput(BaseFragment fragment) {
		((ScoutTabListener)mListener).userInput();
	}

	/**
	 * The Bundle is attached as is; the fragment reads its own keys from it, and null extras leave
	 * it without arguments.
	 */
	@Override
	public void openScoutVehicle(Bundle extras) {
		ScoutVehicle fragment = new ScoutVehicle();
		fragment.setArguments(extras);
		((TabBarActivity)mListener).openFragmentInCurrentTab(fragment);
	}

	@Override
	public void openScoutStation(Bundle extras) {
		ScoutStation fragment = new ScoutStation();
		fragment.setArguments(extras);
		((TabBarActivity)mListener).openFragmentInCurrentTab(fragment);
	}

	@Override
	public void openScoutPunctuality(Bundle extras) {
		ScoutPunctuality fragment = new ScoutPunctuality();
		fragment.setArguments(extras);
		((TabBarActivity)mListener).openFragmentInCurrentTab(fragment);
	}

	@Override
	public void openScoutInformation(Bundle extras){
		ScoutInformation fragment = new ScoutInformation();
		fragment.setArguments(extras);
		((TabBarActivity)mListener).openFragmentInCurrentTab(fragment);
	}

	/**
	 * The base listener type already declares onResume, so this call needs no cast.
	 */
	@Override
	public void onResume(BaseFragment fragment) {
		mListener.onResume(fragment);
	}

	/**
	 * Same pattern as the other scout screens; these open methods share no state, so their order
	 * has no effect.
	 */
	@Override
	public void openScoutOther(Bundle extras) {
		ScoutOther fragment = new ScoutOther();
		fragment.setArguments(extras);
		((TabBarActivity)mListener).openFragmentInCurrentTab(fragment);
	}
}
