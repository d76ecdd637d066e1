/*
 * Hosts two tabbed child fragments: Favorites in the first frame and LastRequests in the second.
 * initNavigation must run first, because it fills the parallel arrays of frames, tab buttons,
 * labels and fragments that every other method indexes by tab number. A tab's fragment is added to
 * its frame only on its first selection, and isFragmentActive records which ones have been added.
 * currentTab is the shared cursor: menu flags, visibility, refresh and hiding are forwarded only
 * to the fragment at that index. Departure time changes from either child come back through
 * changeDepartureTime and are spread to both tabs.
 */
package de.tormetra.rnv.ui.fragment.top50;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import de.ixrolor.baselib.ui.fragments.BaseFragment;
import de.tormetra.rnv.R;
import de.tormetra.rnv.ui.fragment.RNVBaseFragment;
import de.tormetra.tafdroid.Log;

public class Top50Main extends RNVBaseFragment implements RNVBaseFragment.ChangeDepartureTimeListener {

	private FrameLayout[]       frames;
	private View[]              buttons;
	private TextView[]          textViews;
	private RNVBaseFragment[] startFragments;
	private boolean[]         isFragmentActive;

	/**
	 * -1 means no tab is selected yet, so the first showDetails(0) is not skipped as a repeat.
	 */
	int currentTab = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		// Hides or shows the selected child together with this fragment, so a child never stays
		// visible while its host is hidden.
		if (hidden)
			ft.hide(startFragments[currentTab]);
		else
			ft.show(startFragments[currentTab]);
		ft.commitAllowingStateLoss();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.top50_main, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		setCustomTitle(getString(R.string.activity_top50));
		super.onActivityCreated(savedInstanceState);
		initNavigation();
	}

	@Override
	public void setHasOptionsMenu(boolean hasMenu) {
		super.setHasOptionsMenu(hasMenu);
		// Only the selected tab keeps the menu flag; the other tab is forced to false so its items
		// never mix in.
		if (startFragments != null) {
			for (int i = 0; i < startFragments.length; i++) {
				if (i == currentTab)
					startFragments[i].setHasOptionsMenu(hasMenu);
				else
					startFragments[i].setHasOptionsMenu(false);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Looks in the activity's fragment manager, not the child manager used in initNavigation,
		// and only replaces an array slot when a fragment is found there.
		RNVBaseFragment f1 = (RNVBaseFragment) getActivity().getSupportFragmentManager().findFragmentById(
				frames[0].getId());
		if (f1 != null) {
			Log.i("Top50", f1.toString());
			startFragments[0] = f1;
		}
		else {
			Log.i("Top50", "Fragment 1 is null");
		}

		RNVBaseFragment f2 = (RNVBaseFragment) getActivity().getSupportFragmentManager().findFragmentById(
				frames[1].getId());
		if (f2 != null) {
			Log.i("Top50", f2.toString());
			startFragments[1] = f2;
		}
		else {
			Log.i("Top50", "Fragment 2 is null");
		}

		// Both children report time changes back here, whether or not their tab has been opened.
		startFragments[0].registerChangeDepartureTimeListener(this);
		startFragments[1].registerChangeDepartureTimeListener(this);
	}

	public void initNavigation() {
		isFragmentActive = new boolean[2];

		frames = new FrameLayout[2];

		frames[0] = (FrameLayout) getView().findViewById(R.id.tab_frame1);
		frames[1] = (FrameLayout) getView().findViewById(R.id.tab_frame2);

		buttons = new View[2];
		buttons[0] = getView().findViewById(R.id.tab1);
		buttons[1] = getView().findViewById(R.id.tab2);

		textViews = new TextView[2];
		textViews[0] = (TextView) getView().findViewById(R.id.text_tab1);
		textViews[1] = (TextView) getView().findViewById(R.id.text_tab2);

		startFragments = new RNVBaseFragment[2];

		// Reuses a child restored by the child fragment manager and only creates a new Favorites
		// when none is attached to the frame.
		RNVBaseFragment f1 = (RNVBaseFragment) getChildFragmentManager().findFragmentById(
				frames[0].getId());
		if (f1 != null) {
			Log.i("Top50", f1.toString());
			startFragments[0] = f1;
		}
		else {
			Log.i("Top50", "Fragment 1 is null");
			startFragments[0] = new Favorites();
		}

		RNVBaseFragment f2 = (RNVBaseFragment) getChildFragmentManager().findFragmentById(
				frames[1].getId());
		if (f2 != null) {
			Log.i("Top50", f2.toString());
			startFragments[1] = f2;
		}
		else {
			Log.i("Top50", "Fragment 2 is null");
			startFragments[1] = new LastRequests();
		}

		buttons[0].setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showDetails(0);
			}
		});

		buttons[1].setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showDetails(1);
			}
		});

		// Opens the first tab immediately, which also adds its fragment on this first call.
		showDetails(0);
	}

	private void showDetails(int index) {
		if (currentTab != index) {
			highlightTab(index);
			showFrame(index);

			// Adds each tab's fragment only once; later selections just show or hide it.
			if (!isFragmentActive[index]) {
				fillFrame(index);
				isFragmentActive[index] = true;
			}
		}

		// Uses currentTab rather than index, which is only valid because highlightTab has already
		// set it to index.
		startFragments[currentTab].setIsVisibleToUser(true);
		startFragments[currentTab].setHasOptionsMenu(true);
	}

	private void highlightTab(int index) {
		for (int i = 0; i < buttons.length; i++) {
			if (i == index) {
				buttons[i].setBackgroundResource(R.drawable.tab_orange_2er);
			}
			else
				buttons[i].setBackgroundResource(R.drawable.tab_hellblau_2er);
		}

		// highlightTab is where currentTab changes; showFrame and fillFrame rely on it afterwards.
		currentTab = index;
	}

	private void showFrame(int index) {
		FragmentTransaction ft = getChildFragmentManager().beginTransaction();

		if (frames != null) {
			for (int i = 0; i < frames.length; i++) {
				if (i == index) {
					frames[i].setVisibility(View.VISIBLE);
					ft.show(startFragments[i]);
				}
				else {
					frames[i].setVisibility(View.GONE);
					// Avoids queueing a hide for a fragment that is already hidden.
					if (!startFragments[i].isHidden())
						ft.hide(startFragments[i]);
				}
			}
			ft.commitAllowingStateLoss();
		}
		else
			initNavigation();
	}

	private void fillFrame(int index) {
		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		BaseFragment fragment = startFragments[index];
		ft.replace(frames[index].getId(), fragment);

		ft.commitAllowingStateLoss();
	}

	@Override
	public void refresh() {
		// inform current tab about refresh notify
		startFragments[currentTab].refresh();
	}

	@Override
	public void changeDepartureTime(String newDepartureTime) {
		int i = 0;
		// i walks alongside the for-each loop so isFragmentActive lines up with each fragment.
		for (RNVBaseFragment fragment : startFragments) {
			if (isFragmentActive[i]) {
				fragment.changeDepartureTimeFromCallback(newDepartureTime);
			}
			else {
				// A tab that has not been added yet gets the time through its arguments, which
				// LastRequests reads as "request_time" in onActivityCreated.
				Bundle extras = fragment.getArguments();
				if (extras == null)
					extras = new Bundle();
				extras.putString("request_time", newDepartureTime);
				try {
					fragment.setArguments(extras);
				}
				catch (IllegalStateException e) {
					Log.w("Departure_Main", "changeDepartureTime", e);
					fragment.changeDepartureTimeFromCallback(newDepartureTime);
				}
			}
			i++;
		}

	}

	public void resetDepartureTime() {
		for (int i = 0; i < startFragments.length; i++) {
			// Passing null to every tab, opened or not, clears their departure time.
			startFragments[i].changeDepartureTimeFromCallback(null);
		}
	}

	@Override
	public void setIsVisibleToUser(Boolean isVisibleToUser) {
		super.setIsVisibleToUser(isVisibleToUser);
		if (startFragments != null) {
			for (int i = 0; i < startFragments.length; i++) {
				// The unselected tab is always told it is not visible, whatever value this
				// fragment receives.
				if (i == currentTab)
					startFragments[i].setIsVisibleToUser(isVisibleToUser);
				else
					startFragments[i].setIsVisibleToUser(false);
			}
		}
	}

}
