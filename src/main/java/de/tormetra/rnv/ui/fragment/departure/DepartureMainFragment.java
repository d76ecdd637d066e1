/*
 * Hosts four child fragments behind a tab bar: stations, map, map list and lines. Four parallel
 * arrays, indexed 0 to 3, hold the tab buttons, frames, child fragments and an added flag, with
 * currentTab selecting the visible one. On the first view creation, initFragments builds the
 * children or reuses ones the child FragmentManager still holds under their class-name tag.
 * showDetails then adds a child to its frame the first time its tab is shown, and switches frame
 * visibility, child visibility and options-menu ownership. A departure-time change reported by any
 * child is sent to all four: added ones get the callback, the rest get a "request_time" argument.
 * The selected tab is saved and restored through "currentTab".
 */
package de.tormetra.rnv.ui.fragment.departure;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import de.tormetra.rnv.R;
import de.tormetra.rnv.ui.fragment.RNVBaseFragment;
import de.tormetra.tafdroid.Log;

public class DepartureMainFragment extends RNVBaseFragment implements RNVBaseFragment.ChangeDepartureTimeListener {

    /**
     * Tab views in the same index order as frames and startFragments; initNavigation rebuilds this
     * array for each new view.
     */
    private View[] buttons;
    private FrameLayout[] frames;

    private RNVBaseFragment[] startFragments;
    /**
     * True once a child has been added to its frame or found in the child FragmentManager. It
     * decides whether a child gets the callback or arguments, and whether showDetails must add it.
     */
    private boolean[] isFragmentActive;

    /**
     * When non-null, getSettings copies this Bundle instead of writing currentTab; initNavigation
     * clears it after selecting the tab.
     */
    Bundle lastSettings = null;
    /**
     * Index into the four arrays; highlightTab is the only method that changes it after view
     * setup.
     */
    int currentTab = 0;

    // empty constructor
    public DepartureMainFragment() {
    }

    /**
     * Lets onResume tell the first resume apart from later ones.
     */
    Boolean firstStart = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.layout_departure, container, false);
        return v;
    }

    @Override
    public void setHasOptionsMenu(boolean hasMenu) {
        // Only the current tab's child gets the requested menu flag; every other child is forced
        // to false, so one child menu appears at a time.
        super.setHasOptionsMenu(hasMenu);

        // in order to make sub fragments working differently to main fragment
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
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // forward hidden information to the current child fragment
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        if (hidden) {
            ft.hide(startFragments[currentTab]);
        } else {
            ft.show(startFragments[currentTab]);
        }
        ft.commitAllowingStateLoss();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        setCustomTitle(getString(R.string.activity_departure));
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // (re-)set last visible tab
        if (savedInstanceState != null) {
            // A saved state wins over the arguments; in both cases a missing key means tab 0.
            currentTab = savedInstanceState.getInt("currentTab", 0);
        } else {
            Bundle sett = this.getArguments();
            if (sett != null) {
                currentTab = this.getArguments().getInt("currentTab", 0);
            }
        }

        // init first fragments
        if (startFragments == null) {
            // initFragments runs only when the child array does not exist yet. If this instance
            // survives a view rebuild, the existing children are kept and only the frames are
            // bound to the new view.
            initFragments();
        } else {
            frames[0] = (FrameLayout) view.findViewById(R.id.layoutContentStop);
            frames[1] = (FrameLayout) view.findViewById(R.id.layoutContentMap);
            frames[2] = (FrameLayout) view.findViewById(R.id.layoutContentList);
            frames[3] = (FrameLayout) view.findViewById(R.id.layoutContentLines);
        }
        // init tab navigation
        initNavigation();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // With the refresh flag set, this re-shows the current tab even though it is unchanged.
        showDetails(currentTab, true);

        if (firstStart) {
            firstStart = false;
        } else {
            // On every resume after the first, showDetails runs a second time in a row.
            showDetails(currentTab, true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    public void refresh() {
        // Only the stations tab (0) and the map-list tab (2) are refreshed; the map and lines tabs
        // are skipped.
        if ((currentTab == 0 || currentTab == 2) && startFragments != null) {
            startFragments[currentTab].refresh();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores "currentTab", or a copy of lastSettings, for onViewCreated to read back.
        super.onSaveInstanceState(outState);
        // sets state of all tabs
        getSettings(outState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    protected void initNavigation() {
        // stations, map, mapList, lines
        buttons = new View[4];

        buttons[0] = getView().findViewById(R.id.layoutTabStop);
        buttons[1] = getView().findViewById(R.id.layoutTabMap);
        buttons[2] = getView().findViewById(R.id.layoutTabList);
        buttons[3] = getView().findViewById(R.id.layoutTabLine);

        buttons[0].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes false, so tapping the tab that is already current skips the tab switch;
                // the child is still marked visible and given the menu.
                showDetails(0, false);
                notifyListenerAboutUserInput();
            }
        });

        buttons[1].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDetails(1, false);
                notifyListenerAboutUserInput();
            }
        });

        buttons[2].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDetails(2, false);
                notifyListenerAboutUserInput();
            }
        });

        buttons[3].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDetails(3, false);
                notifyListenerAboutUserInput();
            }
        });

        // select current tab
        showDetails(currentTab, true);
        // Clears lastSettings, so getSettings from here on writes the live currentTab.
        lastSettings = null;
    }

    protected void initFragments() {

        Log.v("DepartureMainFragment", "initFragments " + this);

        // All four flags start false; below they are set only for children found already
        // registered.
        isFragmentActive = new boolean[4];

        frames = new FrameLayout[4];
        // stations, map, mapList, lines
        frames[0] = (FrameLayout) getView().findViewById(R.id.layoutContentStop);
        frames[1] = (FrameLayout) getView().findViewById(R.id.layoutContentMap);
        frames[2] = (FrameLayout) getView().findViewById(R.id.layoutContentList);
        frames[3] = (FrameLayout) getView().findViewById(R.id.layoutContentLines);

        // stations
        startFragments = new RNVBaseFragment[4];
        startFragments[0] = new DepartureStationsFragment();
        startFragments[1] = new DepartureMapFragment();
        startFragments[2] = new DepartureMapListFragment();
        startFragments[3] = new DepartureLinesFragment();

        // Check to see if we have retained the fragment which handles loading features
        RNVBaseFragment fragment = (RNVBaseFragment) getChildFragmentManager().findFragmentByTag(startFragments[0].getClass().getSimpleName());
        if (fragment != null) {
            Log.i("DepartureMainFragment", "fragment found: " + fragment.toString());
            startFragments[0] = fragment;
            isFragmentActive[0] = true;
        } else {
            Log.i("DepartureMainFragment", "Fragment 1 is null");
        }

        // map
        fragment = (RNVBaseFragment) getChildFragmentManager().findFragmentByTag(startFragments[1].getClass().getSimpleName());
        if (fragment != null) {
            Log.i("DepartureMainFragment", "fragment found: " + fragment.toString());
            startFragments[1] = fragment;
            isFragmentActive[1] = true;
        } else {
            Log.i("DepartureMainFragment", "Fragment 2 is null");
        }

        // mapList
        fragment = (RNVBaseFragment) getChildFragmentManager().findFragmentByTag(startFragments[2].getClass().getSimpleName());
        if (fragment != null) {
            Log.i("DepartureMainFragment", "fragment found: " + fragment.toString());
            startFragments[2] = fragment;
            isFragmentActive[2] = true;
        } else {
            Log.i("DepartureMainFragment", "Fragment 3 is null");
        }

        // lines
        fragment = (RNVBaseFragment) getChildFragmentManager().findFragmentByTag(startFragments[3].getClass().getSimpleName());
        if (fragment != null) {
            Log.i("DepartureMainFragment", "fragment found: " + fragment.toString());
            startFragments[3] = fragment;
            isFragmentActive[3] = true;
        } else {
            Log.i("DepartureMainFragment", "Fragment 4 is null");
        }

        // register as listener for all fragments
        startFragments[0].registerChangeDepartureTimeListener(this);
        startFragments[1].registerChangeDepartureTimeListener(this);
        startFragments[2].registerChangeDepartureTimeListener(this);
        startFragments[3].registerChangeDepartureTimeListener(this);


        Bundle args = getArguments();
        if (args != null) {
            // Only children not yet registered get this fragment's arguments. setArguments can
            // throw once a fragment's state is saved, so failures are logged and skipped.
            for (int i = 0; i < startFragments.length; i++) {
                if (!isFragmentActive[i]) {
                    try {
                        startFragments[i].setArguments(args);
                    } catch (Exception e) {
                        Log.e("Departure_Main", "fragment is already active", e);
                    }
                }
            }
        }
    }

    private void showDetails(int index, boolean fragmentRefreshed) {
        // The switch runs when the tab changes or a refresh is forced. For example, with
        // currentTab 2, showDetails(2, false) skips it, while showDetails(2, true) hides and
        // re-shows tab 2.
        if (currentTab != index || fragmentRefreshed) {

            // deinit last view
            if (currentTab != -1) {
                // Marks the child being left as invisible before highlightTab moves currentTab.
                startFragments[currentTab].setIsVisibleToUser(false);
            }

            // highlight selected view
            highlightTab(index);

            // fill the shown frame with associated fragment
            if (!isFragmentActive[index]) {
                // Adds the child to its frame on first display; the flag then stops a second add.
                fillFrame(index);
                isFragmentActive[index] = true;
            }

            // show selected frame
            showFrame(index);
        }

        // init new view
        startFragments[currentTab].setIsVisibleToUser(true);

        // call option menu
        startFragments[currentTab].setHasOptionsMenu(true);

    }

    private void highlightTab(int index) {
        // highlight tab
        for (int i = 0; i < buttons.length; i++) {
            if (i == index) {
                buttons[i].setBackgroundResource(R.drawable.tab_orange);
            } else {
                buttons[i].setBackgroundResource(R.drawable.tab_hellblau);
            }
        }
        // Updating currentTab here means the rest of showDetails acts on the new tab.
        currentTab = index;
    }

    private void showFrame(int index) {
        // show frame
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        if (frames != null) {
            for (int i = 0; i < frames.length; i++) {
                if (i == index) {
                    // Exactly one frame and its child are shown; all others are set GONE and their
                    // children hidden, in a single transaction.
                    frames[i].setVisibility(View.VISIBLE);
                    ft.show(startFragments[i]);
                } else {
                    frames[i].setVisibility(View.GONE);
                    ft.hide(startFragments[i]);
                }
            }
            ft.commitAllowingStateLoss();
        } else {
            initNavigation();
        }
    }

    private void fillFrame(int index) {
        // populate the frame with its standard fragment
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        // Uses the same class-name tag that initFragments looks up, which lets a recreated parent
        // find this child again.
        ft.add(frames[index].getId(), startFragments[index], startFragments[index].getClass().getSimpleName());
        ft.commitAllowingStateLoss();
    }

    @Override
    public Bundle getSettings(Bundle settings) {

        if (settings == null) {
            // Accepts a null Bundle and returns a new one.
            settings = new Bundle();
        }
        if (lastSettings != null) {
            settings.putAll(lastSettings);
        } else {
            settings.putInt("currentTab", currentTab);
        }
        return settings;
    }

    @Override
    public void changeDepartureTime(String newDepartureTime) {
        // i runs alongside the for-each so isFragmentActive[i] matches the current child.
        int i = 0;
        //send event to all active fragments
        for (RNVBaseFragment f : startFragments) {
            if (isFragmentActive[i]) {
                f.changeDepartureTimeFromCallback(newDepartureTime);
            } else {
                // store the time in the arguments for later
                Bundle args = f.getArguments();
                if (args == null) {
                    args = new Bundle();
                }
                args.putString("request_time", newDepartureTime);
                try {
                    f.setArguments(args);
                } catch (IllegalStateException e) {
                    Log.w("Departure_Main", "changeDepartureTime", e);
                    f.changeDepartureTimeFromCallback(newDepartureTime);
                }
            }
            i++;
        }
    }

    /**
     * The casts rely on slot 0 holding a DepartureStationsFragment and slot 3 a
     * DepartureLinesFragment, as initFragments creates or finds them by those class names.
     */
    public void resetDepartureMain() {

        // show station fragment
        showDetails(0, false);
        // reset stations tab
        ((DepartureStationsFragment) startFragments[0]).reset();
        // reset scroll position of lines tab
        ((DepartureLinesFragment) startFragments[3]).reset();

        // reset time
        resetDepartureTime();
    }

    public void resetDepartureTime() {
        // Passes null as the new departure time to every child.
        changeDepartureTime(null);
    }

    public void openDepartureStationsTab() {
        // Forces the refresh path, so the stations tab is re-shown even when it is already
        // current.
        showDetails(0, true);
    }

    @Override
    public void setIsVisibleToUser(Boolean isVisibleToUser) {
        // Only the current tab's child gets the new visibility; the others are always set
        // invisible.
        super.setIsVisibleToUser(isVisibleToUser);

        // in order to make sub fragments working differently to main fragment
        if (startFragments != null) {
            for (int i = 0; i < startFragments.length; i++) {
                if (i == currentTab) {
                    startFragments[i].setIsVisibleToUser(isVisibleToUser);
                } else {
                    startFragments[i].setIsVisibleToUser(false);
                }
            }
        }
    }

}
