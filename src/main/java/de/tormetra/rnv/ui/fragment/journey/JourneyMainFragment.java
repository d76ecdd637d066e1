/*
 * Hosts a two-tab journey screen with a list fragment in slot 0 and a map fragment in slot 1,
 * keeping the two in step. onActivityCreated shows a one-time hint dialog and then calls
 * initNavigation. initNavigation binds the frames, tab buttons and labels, finds or creates both
 * child fragments, registers this class as their instruction listener and opens tab 0. Every tab
 * change goes through showDetails, which relies on currentTab, isFragmentActive and startFragments
 * being set up by initNavigation first; onStart, onHiddenChanged and the menu handlers assume the
 * same. Visibility and options-menu state reach only the current tab's fragment, and the other one
 * gets false.
 */
package de.tormetra.rnv.ui.fragment.journey;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import de.ixrolor.baselib.ui.fragments.BaseFragment;
import de.tormetra.rnv.R;
import de.tormetra.rnv.ui.fragment.BaseMapFragment;
import de.tormetra.rnv.ui.fragment.RNVBaseFragment;
import de.tormetra.tafdroid.Log;

/**
 * Receives selected-instruction updates from both child fragments through the two listener
 * interfaces, but only updates that arrive while the map tab is current are passed on to the list.
 */
public class JourneyMainFragment extends RNVBaseFragment implements JourneyListFragment.SelectedInstructionListenerList, JourneyMapFragment.SelectedInstructionListenerMap {

    /**
     * Index of the selected tab: 0 for the list, 1 for the map, and -1 before the first
     * showDetails call. highlightTab is the only method that sets it to a tab index.
     */
    int currentTab = -1;
    private FrameLayout[] frames;
    /**
     * One flag per slot, set once fillFrame has placed that slot's fragment into its frame. Later
     * visits to the tab only hand the fragment its arguments again.
     */
    private boolean[] isFragmentActive;
    private View[] buttons;
    private TextView[] textViews;
    /**
     * Slot 0 must hold a JourneyListFragment and slot 1 a JourneyMapFragment, because several
     * methods cast them to those types.
     */
    private RNVBaseFragment[] startFragments;

    /**
     * Lets onResume skip the first resume, which follows the setup already done in
     * onActivityCreated.
     */
    Boolean firstStart = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_journey_main, container, false);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        setCustomTitle(getString(R.string.activity_journey));
        super.onActivityCreated(savedInstanceState);

        // The hint flag is written only from the OK button, so closing the dialog any other way
        // shows it again on the next visit.
        final SharedPreferences pref = getActivity().getSharedPreferences("rnv_prefs", Context.MODE_PRIVATE);
        boolean hintShown = pref.getBoolean("journeyHint", false);
        if (hintShown == false) {
            AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
            alertDialog.setMessage(getActivity().getString(R.string.msg_journey_map_hint));
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getActivity().getString(R.string.text_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    SharedPreferences.Editor edit = pref.edit();
                    edit.putBoolean("journeyHint", true);
                    edit.commit();
                }
            });
            alertDialog.show();
        }

        // Resetting to -1 makes showDetails(0) in initNavigation treat tab 0 as a change, so the
        // full highlight, show and fill steps run, also when the view is rebuilt.
        currentTab = -1;
        initNavigation();
    }

    @Override
    public void setHasOptionsMenu(boolean hasMenu) {
        super.setHasOptionsMenu(hasMenu);
        // Only the current tab's child may add its menu; the other child is always switched off.
        // Nothing is passed down before initNavigation has built startFragments.
        if (startFragments != null) {
            for (int i = 0; i < startFragments.length; i++) {
                if (i == currentTab) {
                    startFragments[i].setHasOptionsMenu(hasMenu);
                } else {
                    startFragments[i].setHasOptionsMenu(false);
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Looks up the fragments the activity's fragment manager holds for the two frames. Where
        // one is found, it replaces the stored one and gets the current arguments; where none is
        // found, the fragment from initNavigation stays. In both cases the list and map are
        // registered with this class again afterwards.
        RNVBaseFragment fragment1 = ((RNVBaseFragment) getActivity().getSupportFragmentManager().findFragmentById(frames[0].getId()));
        if (fragment1 != null) {
            Log.i("Top50", fragment1.toString());
            startFragments[0] = fragment1;
            startFragments[0].setParameter(getArguments());
        } else {
            Log.i("Top50", "Fragment 1 is null");
        }

        RNVBaseFragment fragment2 = ((RNVBaseFragment) getActivity().getSupportFragmentManager().findFragmentById(frames[1].getId()));
        if (fragment2 != null) {
            Log.i("Top50", fragment2.toString());
            startFragments[1] = fragment2;
            startFragments[1].setParameter(getArguments());
        } else {
            Log.i("Top50", "Fragment 2 is null");
        }

        ((JourneyListFragment)startFragments[0]).onRegisterListener(this);
        ((JourneyMapFragment)startFragments[1]).onRegisterListener(this);

    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // Mirrors this fragment's hidden state onto the current tab's child only, so currentTab
        // must already be 0 or 1 here.
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        if(hidden) {
            transaction.hide(startFragments[currentTab]);
        } else {
            transaction.show(startFragments[currentTab]);
        }
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Later resumes re-show every filled child, but only while this fragment is marked visible
        // to the user. The first resume only clears the flag.
        if (!firstStart && getIsVisibleToUser()) {
            showFragment(true);
        } else {
            firstStart = false;
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case (R.id.JourneyScout):
                // Passes the direction on unchanged and the line id under the key "line" to the
                // host listener, which must implement JourneyMainListener.
                Bundle data = new Bundle();
                String direction = getArguments().getString("direction");
                String Line_id = getArguments().getString("line_id");
                data.putString("direction", direction);
                data.putString("line", Line_id);
                ((JourneyMainListener) getBaseListener()).openJourneyScout(data);
                return true;
            case (R.id.menu_location):
                // Switches to the map tab first, so the map fragment is shown and filled before it
                // is centred.
                showDetails(1);
                ((JourneyMapFragment) startFragments[1]).centerMe();
                return true;
            case (R.id.menu_refresh):
                // Refreshes only the fragment of the current tab.
                startFragments[currentTab].refresh();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Must run after the view exists, since every lookup goes through getView().
     */
    public void initNavigation() {
        isFragmentActive = new boolean[2];

        frames = new FrameLayout[2];
        frames[0] = (FrameLayout) getView().findViewById(R.id.view_main_details_1);
        frames[1] = (FrameLayout) getView().findViewById(R.id.view_main_details_2);

        buttons = new View[2];
        buttons[0] = getView().findViewById(R.id.view_main_tab_1);
        buttons[1] = getView().findViewById(R.id.view_main_tab_2);

        textViews = new TextView[2];
        textViews[0] = (TextView) getView().findViewById(R.id.view_main_text_1);
        textViews[1] = (TextView) getView().findViewById(R.id.view_main_text_2);

        // Load the current visible fragments
        startFragments = new RNVBaseFragment[2];

        // Reuses a fragment the activity's manager already holds for the frame and otherwise
        // creates a new one. Either way it gets this fragment's arguments.
        RNVBaseFragment fragment1 = ((RNVBaseFragment) getActivity().getSupportFragmentManager().findFragmentById(frames[0].getId()));
        if (fragment1 != null) {
            Log.i("Top50", fragment1.toString());
            startFragments[0] = fragment1;
            startFragments[0].setParameter(getArguments());
        } else {
            Log.i("Top50", "Fragment 1 is null");
            startFragments[0] = new JourneyListFragment();
            startFragments[0].setParameter(getArguments());
        }

        RNVBaseFragment fragment2 = ((RNVBaseFragment) getActivity().getSupportFragmentManager().findFragmentById(frames[1].getId()));
        if (fragment2 != null) {
            Log.i("Top50", fragment2.toString());
            startFragments[1] = fragment2;
            startFragments[1].setParameter(getArguments());
        } else {
            Log.i("Top50", "Fragment 2 is null");
            startFragments[1] = new JourneyMapFragment();
            startFragments[1].setParameter(getArguments());
        }

        ((JourneyListFragment)startFragments[0]).onRegisterListener(this);
        ((JourneyMapFragment)startFragments[1]).onRegisterListener(this);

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

        // Tab 0, the list, is the starting tab.
        showDetails(0);
    }

    /**
     * Example, switching from tab 0 to tab 1: the list is marked invisible, tab 1 is highlighted
     * and becomes currentTab, frame 1 is shown and frame 0 set to gone. The map is then placed
     * into its frame on the first visit, or given the arguments again on later visits. Selecting
     * the tab that is already current skips all of this and only re-applies visibility and the
     * options menu.
     */
    private void showDetails(int id) {
        if(currentTab != id) {
            if(currentTab != -1) {
                startFragments[currentTab].setIsVisibleToUser(false);
            }
            highlightTab(id);
            showFrame(id);
            if(!isFragmentActive[id]) {
                fillFrame(id);
                isFragmentActive[id] = true;
            } else {
                startFragments[id].setParameter(getArguments());
            }
        }
        // Runs on every call, also when the tab did not change, and relies on highlightTab having
        // set currentTab.
        startFragments[currentTab].setIsVisibleToUser(true);
        startFragments[currentTab].setHasOptionsMenu(true);
    }

    private void highlightTab(int id) {
        for (int i = 0; i < buttons.length; i++) {
            if (i == id) {
                buttons[i].setBackgroundResource(R.drawable.tab_orange_2er);
            } else {
                buttons[i].setBackgroundResource(R.drawable.tab_hellblau_2er);
            }
        }

        // currentTab changes here, so showDetails must call this before its closing visibility
        // calls read it.
        currentTab = id;
    }

    private void showFrame(int id) {
        // Shows the chosen frame and its fragment, and sets the other frame to GONE and hides its
        // fragment, all in one transaction.
        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        for (int i = 0; i < frames.length; i++) {
            if (i == id) {
                frames[i].setVisibility(View.VISIBLE);
                fragmentTransaction.show(startFragments[i]);
            } else {
                frames[i].setVisibility(View.GONE);
                fragmentTransaction.hide(startFragments[i]);
            }
        }
        fragmentTransaction.commitAllowingStateLoss();
    }

    private void fillFrame(int id) {
        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        // Puts the slot's fragment into its frame in the child manager with a fade. showDetails
        // calls this only once per slot, tracked by isFragmentActive.
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        BaseFragment frag = startFragments[id];
        fragmentTransaction.replace(frames[id].getId(), frag);
        fragmentTransaction.commitAllowingStateLoss();
    }

    public void showFragment(boolean refresh) {
        // Re-shows each filled child, each in its own transaction.
        for (int i = 0; i < frames.length; i++) {
            if (isFragmentActive[i]) {
                FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
                fragmentTransaction.show(startFragments[i]);
                fragmentTransaction.commitAllowingStateLoss();
            }
        }

        // When the list tab is current and the map has been filled, the map's location updates are
        // turned off. The map slot must be a BaseMapFragment for this cast.
        if (currentTab == 0 && isFragmentActive[1]) {
            ((BaseMapFragment) startFragments[1]).disableLocationManager();
        }
    }

    @Override
    public void setIsVisibleToUser(Boolean value) {
        super.setIsVisibleToUser(value);
        // Passes the value to the current tab's child only and false to the other, once
        // startFragments exists.
        if (startFragments != null) {
            for (int i = 0; i < startFragments.length; i++) {
                if (i == currentTab) {
                    startFragments[i].setIsVisibleToUser(value);
                } else {
                    startFragments[i].setIsVisibleToUser(false);
                }
            }
        }
    }

    @Override
    public void updateSelectedInstruction(int selectedInstruction) {
        // Acts only on updates that arrive while the map tab is current; on the list tab nothing
        // happens.
        if (currentTab == 1) {
            // A filled list gets the index directly. A list that has not been filled yet gets it
            // stored under "selectedInstruction" in its arguments instead.
            if (isFragmentActive[0]) {
                ((JourneyListFragment) startFragments[0]).updateSelectedInstruction(selectedInstruction);
            } else {
                Bundle data = startFragments[0].getArguments();
                data.putInt("selectedInstruction", selectedInstruction);
                startFragments[0].setArguments(data);
            }
        }
    }

    /**
     * The host listener returned by getBaseListener must implement this; it opens the journey
     * scout with the bundle built in onOptionsItemSelected.
     */
    public interface JourneyMainListener extends BaseFragment.BaseListener {
        void openJourneyScout(Bundle data);
    }
}
