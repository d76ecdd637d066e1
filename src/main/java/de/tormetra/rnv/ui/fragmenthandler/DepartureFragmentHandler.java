/*
 * Routes navigation requests from the departure, footpath and journey screens into the departure
 * tab. Most callbacks build a new fragment, attach the caller's Bundle as its arguments and pass
 * it to openFragmentInDepartureTab. The rest hand the request to a tab-level method such as
 * openStationScout, goBack or backToTop50. Most methods cast the constructor's listener to
 * DepartureTabListener, so it must implement that interface or those calls throw
 * ClassCastException. onResume and onFragmentActivityCreated need only the base listener type.
 */
package de.tormetra.rnv.ui.fragmenthandler;

import android.os.Bundle;

import de.ixrolor.baselib.ui.fragments.BaseFragment;
import de.tormetra.rnv.object.FragmentHandler;
import de.tormetra.rnv.ui.fragment.RNVBaseFragment;
import de.tormetra.rnv.ui.fragment.departure.DepartureLineStationsFragment;
import de.tormetra.rnv.ui.fragment.departure.DepartureLinesFragment;
import de.tormetra.rnv.ui.fragment.departure.DepartureMapFragment;
import de.tormetra.rnv.ui.fragment.departure.DepartureMapListFragment;
import de.tormetra.rnv.ui.fragment.departure.DepartureStationsFragment;
import de.tormetra.rnv.ui.fragment.departure.DepartureTimesFragment;
import de.tormetra.rnv.ui.fragment.footpath.FootPathMain;
import de.tormetra.rnv.ui.fragment.footpath.FootPathMap;
import de.tormetra.rnv.ui.fragment.journey.JourneyListFragment;
import de.tormetra.rnv.ui.fragment.journey.JourneyMainFragment;
import de.tormetra.rnv.ui.fragment.journey.JourneyMapFragment;

public class DepartureFragmentHandler extends FragmentHandler implements DepartureLineStationsFragment.DepartureLineStationsListener, DepartureLinesFragment.DepartureLinesListener, DepartureMapFragment.DepartureMapListener, DepartureMapListFragment.DepartureMapListListener, DepartureStationsFragment.DepartureStationsListener, DepartureTimesFragment.DepartureTimesListener, FootPathMain.FootPathMainListener, FootPathMap.FootPathMapListener, JourneyListFragment.JourneyListListener, JourneyMainFragment.JourneyMainListener, JourneyMapFragment.JourneyMapListener {

	/**
	 * Callbacks the hosting tab must supply; the userInput() called below is inherited rather than
	 * declared here.
	 */
	public interface DepartureTabListener extends TabListener {
		void openFragmentInDepartureTab(RNVBaseFragment fragment);
		void backToTop50(String mode);
		void openStationsTab();
        void checkMemorySpaceForOSM();
        void goBack();
		void openVehicleScout(Bundle extras);
		void openStationScout(Bundle extras);
	}

	/**
	 * The object passed here is cast to DepartureTabListener by the navigation methods below, so
	 * it must implement that interface as well as BaseListener.
	 */
	public DepartureFragmentHandler(BaseFragment.BaseListener listener) {
		super(listener);
	}

	@Override
	public void onFragmentActivityCreated(BaseFragment fragment, Bundle savedInstanceState) {
		mListener.onFragmentActivityCreated(fragment, savedInstanceState);
	}

	/**
	 * Does nothing; the handler keeps no state tied to a fragment's view.
	 */
	@Override
	public void onDestroyView(BaseFragment fragment) {

	}

	@Override
	public void userInput(BaseFragment fragment) {
		((DepartureTabListener) mListener).userInput();
	}

    /**
     * Shared target of every route to the departure times screen. The extras Bundle is attached
     * unchanged as the fragment's arguments, so callers must already hold whatever keys
     * DepartureTimesFragment reads.
     */
    public void openDepartureTimes(Bundle extras) {
        RNVBaseFragment departureFragment = new DepartureTimesFragment();
        departureFragment.setArguments(extras);
        ((DepartureTabListener)mListener).openFragmentInDepartureTab(departureFragment);
    }

	/**
	 * Shared target of every footpath route; like openDepartureTimes, it passes the caller's
	 * Bundle through untouched.
	 */
	public void openFootpath(Bundle extras) {
		RNVBaseFragment footPathMain = new FootPathMain();
		footPathMain.setArguments(extras);
		((DepartureTabListener) mListener).openFragmentInDepartureTab(footPathMain);
	}

	/**
	 * This and the other openDepartureTimesFrom... callbacks all delegate to openDepartureTimes,
	 * so a change there affects every source screen at once.
	 */
	@Override
	public void openDepartureTimesFromDepartureStations(Bundle extras) {
		openDepartureTimes(extras);
	}

	/**
	 * The line stations screen has no helper of its own; the fragment is built inline with the
	 * same pattern.
	 */
	@Override
	public void openDepartureLinesStations(Bundle extras) {
        RNVBaseFragment departureLines = new DepartureLineStationsFragment();
		departureLines.setArguments(extras);

		((DepartureTabListener) mListener).openFragmentInDepartureTab(departureLines);
	}

	@Override
	public void openDepartureTimesFromDepartureMapList(Bundle extras) {
		openDepartureTimes(extras);
	}

	@Override
	public void openDepartureTimesFromDepartureMap(Bundle extras) {
		openDepartureTimes(extras);
	}

	@Override
	public void openJourney(Bundle extras) {
        RNVBaseFragment journeyMain = new JourneyMainFragment();
        journeyMain.setArguments(extras);
		((DepartureTabListener) mListener).openFragmentInDepartureTab(journeyMain);
	}

	@Override
	public void openFootpathFromDepTimes(Bundle extras) {
		openFootpath(extras);
	}

	/**
	 * Not opened in the departure tab: the Bundle is handed unchanged to the tab listener's
	 * openStationScout.
	 */
	@Override
	public void openStationScout(Bundle extras) {
        ((DepartureTabListener)mListener).openStationScout(extras);
    }

	@Override
	public void openFootpathFromDepartureMapList(Bundle extras) {
		openFootpath(extras);
	}

	@Override
	public void openFootpathFromDepartureMap(Bundle extras) {
		openFootpath(extras);
	}

    /**
     * Storage checks requested by a screen are answered by the tab's checkMemorySpaceForOSM, not
     * by this handler.
     */
    @Override
    public void checkMemorySpace(){
        ((DepartureTabListener)mListener).checkMemorySpaceForOSM();
    }

    @Override
    public void openDepartureTimesFromJourneyMap(Bundle extras) {
        openDepartureTimes(extras);
    }

    @Override
    public void openFootpathFromJourneyMap(Bundle extras) {
        openFootpath(extras);
    }

    @Override
    public void openDepartureTimesListener(Bundle extras){
        openDepartureTimes(extras);
    }


	/**
	 * The name changes on the way: a journey scout request reaches the tab listener as
	 * openVehicleScout.
	 */
	@Override
	public void openJourneyScout(Bundle extras) {
        ((DepartureTabListener)mListener).openVehicleScout(extras);
    }

	@Override
	public void openDepartureTimesFromLines(Bundle extras) {
		openDepartureTimes(extras);
	}

	/**
	 * Error screens leave through the tab listener's goBack; no fragment is removed here.
	 */
	@Override
	public void goBackFromErrorMessage(){
		((DepartureTabListener)mListener).goBack();
	}

	@Override
	public void onResume(BaseFragment fragment) {
		mListener.onResume(fragment);
	}

	@Override
	public void changeToStationsTab() {
		((DepartureTabListener)mListener).openStationsTab();
	}

	@Override
	public void openDepartureTimesFromFootpath(Bundle extras) {
		openDepartureTimes(extras);
	}

	/**
	 * When a screen reports no data, the tab listener's backToTop50 receives the same mode string.
	 */
	@Override
	public void noDataAvailable(String mode) {
		((DepartureTabListener)mListener).backToTop50(mode);
	}
}
