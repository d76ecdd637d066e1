/*
 * Runs a six-tab screen where each tab keeps its own stack of fragments (a TabGUI) and a matching
 * handler that the fragments reach through a listener map keyed by fragment class name. Switching
 * tabs goes through selectTab, which highlights the selector, updates currentTab, makes sure the
 * tab's root fragment exists and calls showFrame to swap the frames. Fragments are pushed by
 * addFragmentToFrame and popped by onBackPressed or removeTopFragment. After each change,
 * setOptionsMenus, updateCustomTitle and setVisibleFragment recompute which one fragment, the top
 * of the current tab, is visible and owns the menu and title. Launch intents, alarms and scout
 * activity results are sent to specific tabs, and two background server tasks set the news and
 * live ticker badges on each resume.
 */
package de.tormetra.rnv.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.ixrolor.baselib.ui.fragments.BaseFragment;
import de.tormetra.rnv.R;
import de.tormetra.rnv.object.FragmentHandler;
import de.tormetra.rnv.object.ListenerMap;
import de.tormetra.rnv.object.TabGUI;
import de.tormetra.rnv.server.RNVServerRequest;
import de.tormetra.rnv.ui.fragment.RNVBaseFragment;
import de.tormetra.rnv.ui.fragment.departure.DepartureLineStationsFragment;
import de.tormetra.rnv.ui.fragment.departure.DepartureLinesFragment;
import de.tormetra.rnv.ui.fragment.departure.DepartureMainFragment;
import de.tormetra.rnv.ui.fragment.departure.DepartureMapFragment;
import de.tormetra.rnv.ui.fragment.departure.DepartureMapListFragment;
import de.tormetra.rnv.ui.fragment.departure.DepartureStationsFragment;
import de.tormetra.rnv.ui.fragment.departure.DepartureTimesFragment;
import de.tormetra.rnv.ui.fragment.footpath.FootPathList;
import de.tormetra.rnv.ui.fragment.footpath.FootPathMain;
import de.tormetra.rnv.ui.fragment.footpath.FootPathMap;
import de.tormetra.rnv.ui.fragment.journey.JourneyListFragment;
import de.tormetra.rnv.ui.fragment.journey.JourneyMainFragment;
import de.tormetra.rnv.ui.fragment.journey.JourneyMapFragment;
import de.tormetra.rnv.ui.fragment.news.LiveTickerFragment;
import de.tormetra.rnv.ui.fragment.news.NewsDetailFragment;
import de.tormetra.rnv.ui.fragment.news.NewsListFragment;
import de.tormetra.rnv.ui.fragment.scout.ScoutBaseFragment;
import de.tormetra.rnv.ui.fragment.scout.ScoutInformation;
import de.tormetra.rnv.ui.fragment.scout.ScoutMain;
import de.tormetra.rnv.ui.fragment.scout.ScoutOther;
import de.tormetra.rnv.ui.fragment.scout.ScoutPunctuality;
import de.tormetra.rnv.ui.fragment.scout.ScoutStation;
import de.tormetra.rnv.ui.fragment.scout.ScoutVehicle;
import de.tormetra.rnv.ui.fragment.service.AGBFragment;
import de.tormetra.rnv.ui.fragment.service.FAQTicketsDetails;
import de.tormetra.rnv.ui.fragment.service.FAQ_Tickets;
import de.tormetra.rnv.ui.fragment.service.Imprint;
import de.tormetra.rnv.ui.fragment.service.NetPlanFragment;
import de.tormetra.rnv.ui.fragment.service.NetPlanListFragmentPdf;
import de.tormetra.rnv.ui.fragment.service.ServiceMain;
import de.tormetra.rnv.ui.fragment.top50.Favorites;
import de.tormetra.rnv.ui.fragment.top50.LastRequests;
import de.tormetra.rnv.ui.fragment.top50.Top50Main;
import de.tormetra.rnv.ui.fragmenthandler.DepartureFragmentHandler;
import de.tormetra.rnv.ui.fragmenthandler.LiveTickerFragmentHandler;
import de.tormetra.rnv.ui.fragmenthandler.NewsFragmentHandler;
import de.tormetra.rnv.ui.fragmenthandler.ScoutFragmentHandler;
import de.tormetra.rnv.ui.fragmenthandler.ServiceFragmentHandler;
import de.tormetra.rnv.ui.fragmenthandler.Top50FragmentHandler;
import de.tormetra.rnv.util.RESTUtil;
import de.tormetra.rnv.util.ui.RNVBaseServerTask;
import de.tormetra.rnv.util.ui.TabBarScrollView;
import de.tormetra.tafdroid.AsyncUtil;
import de.tormetra.tafdroid.Log;
import de.tormetra.tafdroid.file.InternalFile;
import de.tormetra.tafdroid.server.BaseServerTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Stack;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Tab indexes are fixed across both arrays and many methods: 0 departure, 1 top50, 2 scout, 3 live
 * ticker, 4 news, 5 service. Code that casts myFragmentHandler[n] or checks currentTab against a
 * number depends on this order.
 */
public class TabBarActivity extends RNVBaseActivity implements
        BaseFragment.FragmentListenerProxy,
        DepartureFragmentHandler.DepartureTabListener,
        LiveTickerFragmentHandler.LiveTickerTabListener,
        NewsFragmentHandler.NewsTabListener, ScoutFragmentHandler.ScoutTabListener,
        ServiceFragmentHandler.ServiceTabListener, Top50FragmentHandler.Top50TabListener,
        TabBarScrollView.ScrollViewListener {

    Boolean alarmShowed = false;
    /**
     * Id of the last alarm intent already acted on. It stops a later resume that still holds the
     * same extras from opening the departure times again.
     */
    String lastAlarmId;
    /**
     * Index of the selected tab, or -1 before any tab is shown. It is saved in onSaveInstanceState
     * and indexes myTabsGUI in most methods, so it must be 0–5 before those run.
     */
    int currentTab = -1;
    /**
     * While true, selectTab skips the tab switch; the live ticker hand-off before that check still
     * runs.
     */
    Boolean isAnimationInProgress = false;
    private TabBarScrollView tabBar;
    /**
     * Holds one handler per tab, in the same index order as myTabsGUI.
     */
    private FragmentHandler[] myFragmentHandler = null;
    private TabGUI[] myTabsGUI = null;
    /**
     * A scout activity result held back for replay; request code 0 means nothing is pending.
     */
    private int scoutActivityResultRequestCode = 0;
    private Intent scoutActivityResultData = null;
    /**
     * Arms the double-back exit. The first back press at a tab's root sets it and shows a toast,
     * and only a second press finishes. Pausing, user input, tab selection and pushing a fragment
     * reset it.
     */
    private Boolean exitAvailable = false;
    /**
     * The running badge requests, kept so a new request can cancel the previous one and onDestroy
     * can cancel both.
     */
    private NewsUpdateTask mNewsUpdateTask = null;
    private TickerUpdateTask mTickerUpdateTask = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // This restored index is overwritten once initNavigation resets currentTab to -1 and
            // selects the departure tab.
            currentTab = savedInstanceState.getInt("currentTab");
        }

        listenerMap = new ListenerMap();
        // The handlers are stored at the tab indexes, not in the order they are created.
        // LiveTickerFragment below is registered with the news handler.
        myFragmentHandler = new FragmentHandler[6];

        DepartureFragmentHandler depTabHandler = new DepartureFragmentHandler(this);
        LiveTickerFragmentHandler liveTickerTabHandler = new LiveTickerFragmentHandler(this);
        NewsFragmentHandler newsTabHandler = new NewsFragmentHandler(this);
        ScoutFragmentHandler scoutTabHandler = new ScoutFragmentHandler(this);
        ServiceFragmentHandler serviceTabHandler = new ServiceFragmentHandler(this);
        Top50FragmentHandler top50TabHandler = new Top50FragmentHandler(this);

        myFragmentHandler[0] = depTabHandler;
        myFragmentHandler[2] = scoutTabHandler;
        myFragmentHandler[3] = liveTickerTabHandler;
        myFragmentHandler[4] = newsTabHandler;
        myFragmentHandler[1] = top50TabHandler;
        myFragmentHandler[5] = serviceTabHandler;

        // Each key is a fragment's simple class name, so every fragment type maps to the handler
        // of the tab it lives in.
        addFragmentListenerToMap(DepartureMainFragment.class.getSimpleName(), depTabHandler);
        addFragmentListenerToMap(DepartureLinesFragment.class.getSimpleName(), depTabHandler);
        addFragmentListenerToMap(DepartureLineStationsFragment.class.getSimpleName(), depTabHandler);
        addFragmentListenerToMap(DepartureMapFragment.class.getSimpleName(), depTabHandler);
        addFragmentListenerToMap(DepartureMapListFragment.class.getSimpleName(), depTabHandler);
        addFragmentListenerToMap(DepartureStationsFragment.class.getSimpleName(), depTabHandler);
        addFragmentListenerToMap(DepartureTimesFragment.class.getSimpleName(), depTabHandler);
        addFragmentListenerToMap(FootPathList.class.getSimpleName(), depTabHandler);
        addFragmentListenerToMap(FootPathMap.class.getSimpleName(), depTabHandler);
        addFragmentListenerToMap(FootPathMain.class.getSimpleName(), depTabHandler);
        addFragmentListenerToMap(JourneyListFragment.class.getSimpleName(), depTabHandler);
        addFragmentListenerToMap(JourneyMainFragment.class.getSimpleName(), depTabHandler);
        addFragmentListenerToMap(JourneyMapFragment.class.getSimpleName(), depTabHandler);

        addFragmentListenerToMap(NewsListFragment.class.getSimpleName(), newsTabHandler);
        addFragmentListenerToMap(LiveTickerFragment.class.getSimpleName(), newsTabHandler);
        addFragmentListenerToMap(NewsDetailFragment.class.getSimpleName(), newsTabHandler);

        addFragmentListenerToMap(ScoutMain.class.getSimpleName(), scoutTabHandler);
        addFragmentListenerToMap(ScoutVehicle.class.getSimpleName(), scoutTabHandler);
        addFragmentListenerToMap(ScoutStation.class.getSimpleName(), scoutTabHandler);
        addFragmentListenerToMap(ScoutPunctuality.class.getSimpleName(), scoutTabHandler);
        addFragmentListenerToMap(ScoutInformation.class.getSimpleName(), scoutTabHandler);
        addFragmentListenerToMap(ScoutOther.class.getSimpleName(), scoutTabHandler);

        addFragmentListenerToMap(ServiceMain.class.getSimpleName(), serviceTabHandler);
        addFragmentListenerToMap(AGBFragment.class.getSimpleName(), serviceTabHandler);
        addFragmentListenerToMap(FAQ_Tickets.class.getSimpleName(), serviceTabHandler);
        addFragmentListenerToMap(FAQTicketsDetails.class.getSimpleName(), serviceTabHandler);
        addFragmentListenerToMap(Imprint.class.getSimpleName(), serviceTabHandler);
        addFragmentListenerToMap(NetPlanListFragmentPdf.class.getSimpleName(), serviceTabHandler);
        addFragmentListenerToMap(NetPlanFragment.class.getSimpleName(), serviceTabHandler);

        addFragmentListenerToMap(Top50Main.class.getSimpleName(), top50TabHandler);
        addFragmentListenerToMap(LastRequests.class.getSimpleName(), top50TabHandler);
        addFragmentListenerToMap(Favorites.class.getSimpleName(), top50TabHandler);

        // The listener map is filled before super.onCreate, and the content view is set before
        // initNavigation, which looks up every tab view by id.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.tabbar_layout);

        tabBar = (TabBarScrollView) findViewById(R.id.tab_bar_scroll_view);
        // Lets onScrollChanged react to horizontal scrolling of the tab bar.
        tabBar.setScrollViewListener(this);

        this.showNewVersionChanges();

        initNavigation();

        // Replays a scout result stored by onActivityResult, then clears it so it runs only once.
        if (scoutActivityResultRequestCode != 0) {
            deferredOnActivityResult(scoutActivityResultRequestCode, scoutActivityResultData);
            scoutActivityResultRequestCode = 0;
            scoutActivityResultData = null;
        }
    }

    /**
     * Handles an alarm intent. For extras with action "actionAlarm" and alarmId "A" while
     * lastAlarmId is null, it selects the departure tab, opens departure times and scrolls the tab
     * bar back to its start so that tab is in view. A later resume with the same "A" is skipped
     * because of the case-insensitive match against lastAlarmId. An empty or missing alarmId does
     * nothing.
     */
    private void openAlarmDeparture(Bundle extras) {
        if (extras != null) {
            if (extras.getString("action") != null && extras.getString("action").equalsIgnoreCase("actionAlarm")) {
                String alarmId = extras.getString("alarmId");
                if (!TextUtils.isEmpty(alarmId) && !alarmId.equalsIgnoreCase(lastAlarmId)) {
                    selectTab(0, false, false);
                    ((DepartureFragmentHandler) myFragmentHandler[0]).openDepartureTimes(extras);
                    tabBar.scrollTo(0, 0);

                    lastAlarmId = alarmId;
                }
            }
        }
    }

    /**
     * Shows the HTML change notes once per version name. The preference key includes the version
     * name, so a new version gets a new, unset key. The flag is written only when OK is tapped, so
     * closing the dialog any other way shows it again on the next create.
     */
    private void showNewVersionChanges() {
        final SharedPreferences pref = getSharedPreferences("rnv_prefs", 0);
        boolean hintShown = pref.getBoolean("updateNews_v." + getString(R.string.version_name), false);

        WebView webView = new WebView(this);
        webView.loadDataWithBaseURL(null, getString(R.string.update_news_text_html), "text/html", "utf-8", null);
        webView.setBackgroundColor(Color.BLACK);
        if (!hintShown) {
            AlertDialog alertDialog;
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            alertDialog = builder.create();
            alertDialog.setTitle(getString(R.string.update_news_title) + " " + getString(R.string.version_name));
            alertDialog.setView(webView);
            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.text_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog,
                                    int which) {
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putBoolean("updateNews_v." + getString(R.string.version_name), true);
                    editor.commit();
                }
            });
            alertDialog.show();
        }
    }

    @Override
    protected void onDestroy() {
        // Both badge tasks are cancelled and their references dropped when the activity is
        // destroyed.
        Log.d("TabBar", "onDestroy " + this);
        super.onDestroy();
        if (mNewsUpdateTask != null) {
            mNewsUpdateTask.cancel(true);
            mNewsUpdateTask = null;
        }
        if (mTickerUpdateTask != null) {
            mTickerUpdateTask.cancel(true);
            mTickerUpdateTask = null;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate from the same "currentTab" key.
        outState.putInt("currentTab", currentTab);
    }

    /**
     * Starts a request for the number of news items newer than the last seen id. The id is read
     * from "last_news_id.dat" and becomes "0" when the file is missing or unreadable. Any earlier
     * request is cancelled first, so only one runs. For example, a stored "42" sends "42", and a
     * reply count of 3 shows 3 on the news badge unless the news tab is current.
     */
    public void updateNewsBadge() {
        String lastNewsId = null;
        try {
            lastNewsId = new InternalFile(this.getApplicationContext()).readFile("last_news_id.dat");
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (lastNewsId == null) {
            lastNewsId = "0";
        }

        if (mNewsUpdateTask != null) {
            mNewsUpdateTask.cancel(true);
            mNewsUpdateTask = null;
        }

        mNewsUpdateTask = new NewsUpdateTask(this, lastNewsId);
        AsyncUtil.execute(mNewsUpdateTask);
    }

    /**
     * Does the same for the live ticker, using "last_ticker_id.dat" and badge 3. A missing id
     * falls back to "0", and any previous ticker request is cancelled first.
     */
    public void updateTickerBadge() {
        String lastTickerId = null;
        try {
            lastTickerId = new InternalFile(this.getApplicationContext()).readFile("last_ticker_id.dat");
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (lastTickerId == null) {
            lastTickerId = "0";
        }

        if (mTickerUpdateTask != null) {
            mTickerUpdateTask.cancel(true);
            mTickerUpdateTask = null;
        }

        mTickerUpdateTask = new TickerUpdateTask(this, lastTickerId);
        AsyncUtil.execute(mTickerUpdateTask);
    }

    @Override
    public void showCustomImage() {
        super.showCustomImage();
    }

    @Override
    public void hideCustomImage() {
        super.hideCustomImage();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Leaving the screen disarms the double-back exit, so a press after returning only shows
        // the toast again.
        exitAvailable = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * At a tab root that is not armed, a press only arms the exit and shows a toast. Otherwise it
     * pops the top fragment, and finishes the activity when the stack becomes empty. In the scout
     * tab with exactly one form above the root, a form with user input asks for confirmation
     * first. For example, [ScoutMain, ScoutVehicle] with input shows a dialog and pops only on
     * Yes; without input it pops straight back to ScoutMain.
     */
    @Override
    public void onBackPressed() {
        BaseFragment current = null;

        // Requires currentTab ≥ 0, which initNavigation ensures by selecting tab 0.
        final Stack<BaseFragment> backStack = myTabsGUI[currentTab].getBackStack();

        if (!exitAvailable && backStack.size() == 1) {
            exitAvailable = true;
            Toast.makeText(getApplicationContext(), getString(R.string.press_back_to_enter), Toast.LENGTH_SHORT).show();
        } else {
            if (currentTab == 2 && backStack.size() == 2) {
                // With two entries, index 1 is the top of the stack.
                RNVBaseFragment currentFragment = (RNVBaseFragment) backStack.get(1);

                if (currentFragment instanceof ScoutBaseFragment && ((ScoutBaseFragment) currentFragment).userInputOccured()) {
                    AlertDialog alertDialog;
                    alertDialog = new AlertDialog.Builder(this).create();
                    alertDialog.setTitle(getString(android.R.string.dialog_alert_title));
                    alertDialog.setMessage(getString(R.string.scout_close_screen));
                    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            BaseFragment curr = backStack.pop();
                            removeTopFragment(backStack, curr);
                        }
                    });
                    alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.text_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    alertDialog.show();
                } else {
                    // With two or more entries the pop leaves at least one, so removeTopFragment
                    // always has a new top to peek. The stack empties only when the armed second
                    // press pops the root.
                    if (!backStack.isEmpty()) {
                        current = backStack.pop();
                    }
                    if (backStack.isEmpty()) {
                        finish();
                    } else {
                        removeTopFragment(backStack, current);
                    }
                }
            } else {
                if (!backStack.isEmpty()) {
                    current = backStack.pop();
                }
                if (backStack.isEmpty()) {
                    finish();
                } else {
                    removeTopFragment(backStack, current);
                }
            }
        }
    }

    /**
     * The caller has already popped current. This removes it from the fragment manager, shows the
     * new top and refreshes it, then recomputes the menus, title and visibility for the changed
     * stack.
     */
    private void removeTopFragment(Stack<BaseFragment> backStack, BaseFragment current) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        Log.i("BaseFragment", "   remove " + myTabsGUI[currentTab].getFrameLayout().getLeft());
        ft.remove((Fragment) current);
        ft.show((Fragment) backStack.peek());

        backStack.peek().refresh();

        // Back at the departure root, the departure time is reset. The cast relies on tab 0's root
        // being the DepartureMainFragment created in initNavigation.
        if (currentTab == 0 && backStack.size() == 1) {
            ((DepartureMainFragment) backStack.peek()).resetDepartureTime();
        }

        // Commit changes
        ft.commitAllowingStateLoss();
        setOptionsMenus();
        updateCustomTitle();
        setVisibleFragment();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A custom image shown earlier is hidden each time the activity starts.
        hideCustomImage();
        // Stored scout results are dropped on every start, so only results delivered after this
        // start are replayed.
        scoutActivityResultRequestCode = 0;
        scoutActivityResultData = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The "task" extra routes a launch to a tab, and a missing or empty extra counts as
        // "NORMAL". The extra is reset to "NORMAL" once handled, so a later resume with the same
        // intent does not repeat it. For "startLiveTicker", selectTab does that reset.
        String task = getIntent().getStringExtra("task");
        if (StringUtils.isEmpty(task)) {
            task = "NORMAL";
        }

        if (task.equals("startNewsDetail")) {
            getIntent().putExtra("task", "NORMAL");
            selectTab(4, true, false);
            NewsFragmentHandler newsFragmentHandlers =
                    (NewsFragmentHandler) myFragmentHandler[4];
            newsFragmentHandlers.openDetails(getIntent().getExtras());
        }

        if (task.equals("startLiveTicker")) {
            selectTab(3, true, false);
        }

        // Visibility, badges and menus are refreshed on every resume, and the alarm check then
        // runs on the current intent.
        setVisibleFragment();

        updateNewsBadge();
        updateTickerBadge();
        setOptionsMenus();
        openAlarmDeparture(getIntent().getExtras());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // We want getIntent() to return the latest intent
        setIntent(intent);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Replays a scout result stored by onActivityResult once the activity has resumed, then
        // clears it so it is delivered only once.
        if (scoutActivityResultRequestCode != 0) {
            deferredOnActivityResult(scoutActivityResultRequestCode, scoutActivityResultData);
            scoutActivityResultRequestCode = 0;
            scoutActivityResultData = null;
        }
    }

    /**
     * Builds the six tabs, each from its frame, selector, title view, label, root fragment and
     * badge view. The live ticker and news roots get "info_item" and "info_title" arguments, and
     * the live ticker hand-off in selectTab later adds to the arguments of the fragment in its
     * frame.
     */
    public void initNavigation() {

        myTabsGUI = new TabGUI[6];

        BaseFragment departureFragment = new DepartureMainFragment();
        TabGUI departureTab = new TabGUI(this,
                (FrameLayout) findViewById(R.id.departureIncludeItem),
                findViewById(R.id.departureIconIncludeItem),
                (TextView) findViewById(R.id.departureSelectorTitle),
                getString(R.string.activity_departure),
                departureFragment,
                (TextView) findViewById(R.id.departureBadge)
        );

        BaseFragment top50Fragment = new Top50Main();
        TabGUI top50Tab = new TabGUI(this,
                (FrameLayout) findViewById(R.id.top50IncludeItem),
                findViewById(R.id.top50IconIncludeItem),
                (TextView) findViewById(R.id.top50SelectorTitle),
                getString(R.string.activity_top50),
                top50Fragment,
                (TextView) findViewById(R.id.top50Badge)
        );

        BaseFragment scoutFragment = new ScoutMain();
        TabGUI scoutTab = new TabGUI(this,
                (FrameLayout) findViewById(R.id.scoutIncludeItem),
                findViewById(R.id.scoutIconIncludeItem),
                (TextView) findViewById(R.id.scoutSelectorTitle),
                getString(R.string.activity_rnv_scout),
                scoutFragment,
                (TextView) findViewById(R.id.scoutBadge)
        );

        BaseFragment tickerFragment = new LiveTickerFragment();
        Bundle extrasTickerFragment = new Bundle();
        extrasTickerFragment.putString("info_item", "liveticker");
        extrasTickerFragment.putString("info_title", getString(R.string.activity_liveticker));
        tickerFragment.setArguments(extrasTickerFragment);
        TabGUI tickerTab = new TabGUI(this,
                (FrameLayout) findViewById(R.id.tickerIncludeItem),
                findViewById(R.id.tickerIconIncludeItem),
                (TextView) findViewById(R.id.tickerSelectorTitle),
                getString(R.string.activity_liveticker),
                tickerFragment,
                (TextView) findViewById(R.id.tickerBadge)
        );

        BaseFragment newsFragment = new NewsListFragment();
        Bundle extrasNewsFragment = new Bundle();
        extrasNewsFragment.putString("info_item", "news");
        extrasNewsFragment.putString("info_title", getString(R.string.activity_service_news));
        newsFragment.setArguments(extrasNewsFragment);
        TabGUI newsTab = new TabGUI(this,
                (FrameLayout) findViewById(R.id.newsIncludeItem),
                findViewById(R.id.newsIconIncludeItem),
                (TextView) findViewById(R.id.newsSelectorTitle),
                getString(R.string.activity_service_news),
                newsFragment,
                (TextView) findViewById(R.id.newsBadge)
        );

        BaseFragment serviceFragment = new ServiceMain();
        TabGUI serviceTab = new TabGUI(this,
                (FrameLayout) findViewById(R.id.serviceIncludeItem),
                findViewById(R.id.serviceIconIncludeItem),
                (TextView) findViewById(R.id.serviceSelectorTitle),
                getString(R.string.activity_service_main),
                serviceFragment,
                (TextView) findViewById(R.id.serviceBadge)
        );

        // Stored at the fixed tab indexes that the click listeners and all index-based code use.
        myTabsGUI[0] = departureTab;
        myTabsGUI[1] = top50Tab;
        myTabsGUI[2] = scoutTab;
        myTabsGUI[3] = tickerTab;
        myTabsGUI[4] = newsTab;
        myTabsGUI[5] = serviceTab;


        // None of the tabs is active yet, so each call adds its root fragment and marks the tab
        // active. Every frame therefore has a fragment before the first selection.
        for (int i = 0; i < myTabsGUI.length; i++) {
            fillFrame(i, false);
        }

        // Each selector routes its tap to handleClickOnTab with its own index.
        myTabsGUI[0].getSelector().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleClickOnTab(0);
            }
        });

        myTabsGUI[1].getSelector().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                handleClickOnTab(1);
            }
        });

        myTabsGUI[3].getSelector().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                handleClickOnTab(3);
            }
        });

        myTabsGUI[4].getSelector().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                handleClickOnTab(4);
            }
        });

        myTabsGUI[2].getSelector().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                handleClickOnTab(2);
            }
        });

        myTabsGUI[5].getSelector().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                handleClickOnTab(5);
            }
        });


        // currentTab is set to -1, also on a recreate, so the departure tab is highlighted while
        // showFrame does nothing and the frames keep their layout visibility.
        currentTab = -1;
        selectTab(0, true, false);
    }

    /**
     * A tap on another tab selects it; only the departure tab passes disableFragment as true. A
     * tap on the tab already shown pops its stack back to the root in one transaction. For
     * example, departure [Main, Stations, Times] drops Times and Stations, shows Main and calls
     * resetDepartureMain. A tab already at its root ignores the tap.
     */
    private void handleClickOnTab(int tabId) {
        if (currentTab != tabId) {
            if (tabId == 0) {
                selectTab(tabId, true, true);
            } else {
                selectTab(tabId, true, false);
            }
        } else {
            Stack<BaseFragment> backStack = myTabsGUI[tabId].getBackStack();
            if (backStack.size() > 1) {
                FragmentTransaction ft = getSupportFragmentManager()
                        .beginTransaction();

                while (backStack.size() > 1) {
                    ft.remove((Fragment) backStack.pop());
                }
                ft.show((Fragment) backStack.peek());

                // Runs after the pops, so the stacks already end at the root when visibility is
                // computed.
                setVisibleFragment();

                if (tabId == 0) {
                    ((DepartureMainFragment) myTabsGUI[currentTab].getBackStack().firstElement()).resetDepartureMain();
                }

                // Commit changes
                ft.commitAllowingStateLoss();
                updateCustomTitle();
                setOptionsMenus();
            }
        }
    }

    /**
     * Switches to tab index, doing nothing when it is already current or while an animation is in
     * progress. The order matters: currentTab is set before setVisibleFragment and showFrame read
     * it, and prevTab keeps the old value for hiding. refresh asks the new tab's top fragment to
     * reload.
     */
    public void selectTab(int index, boolean refresh,
                          boolean disableFragment) {
        Log.d("TabBar", "selectTab " + index + "; currentTab = " + currentTab);
        // This is the fragment currently in the target tab's container. It is used only for the
        // live ticker hand-off below.
        BaseFragment fragment = (BaseFragment) getSupportFragmentManager().findFragmentById(myTabsGUI[index].getFrameLayout().getId());

        // Hand the live ticker start extras over to the ticker fragment.
        if (index == 3 && getIntent() != null && getIntent().getExtras() != null) {
            if (StringUtils.equals(getIntent().getStringExtra("task"), "startLiveTicker")) {
                // Copies every launch extra into the fragment's arguments. Then elementID is
                // cleared and task is set to "NORMAL", so a later selection of tab 3 does not hand
                // them over again.
                fragment.getArguments().putAll(getIntent().getExtras());
                getIntent().putExtra("elementID", "");
                getIntent().putExtra("task", "NORMAL");
            }
        }
        Log.d("TabBar", "selectTab: current fragment = " + fragment);
        if (!isAnimationInProgress) {
            int prevTab = currentTab;

            exitAvailable = false;

            if (currentTab != index) {
                highlightTab(index);
                currentTab = index;

                setVisibleFragment();

                disableBadge(index);

                // After initNavigation all tabs are active, so this only adds a root to a tab not
                // yet filled.
                if (!myTabsGUI[index].isActive()) {
                    fillFrame(index, false);
                }

                showFrame(prevTab, index, refresh, disableFragment);
            }
        }
    }

    /**
     * The first call adds the tab's root fragment and marks the tab active. Later calls only
     * refresh the top fragment, and only when refresh is true.
     */
    protected void fillFrame(int index, boolean refresh) {
        if (!myTabsGUI[index].isActive()) {
            addStartFragment(index);
            myTabsGUI[index].setActive();
        } else {
            if (refresh) {
                myTabsGUI[index].getBackStack().lastElement()
                        .refresh();
            }
        }
    }

    /**
     * Swaps the visible tab frame. prevIndex -1 means this is the first selection, so nothing is
     * hidden or shown. Otherwise the new tab's top fragment is shown and the old one hidden in one
     * transaction, the old frame is set to GONE, and the menu and title follow the new currentTab.
     */
    private void showFrame(int prevIndex, int newIndex, boolean refresh,
                           boolean disableFragment
    ) {
        if (prevIndex != -1) {
            FragmentTransaction ft = getSupportFragmentManager()
                    .beginTransaction();

            ft.show((Fragment) myTabsGUI[newIndex].getBackStack().lastElement());
            myTabsGUI[prevIndex].getFrameLayout().setVisibility(View.GONE);
            ft.hide((Fragment) myTabsGUI[prevIndex].getBackStack().lastElement());


            if (false) {
                disableFragmentsFor(1500, myTabsGUI[newIndex].getFrameLayout());
            } else {
                myTabsGUI[newIndex].getFrameLayout().setVisibility(View.VISIBLE);
            }

            ft.commitAllowingStateLoss();
            // Runs after commit, so the refreshed fragment is already shown.
            if (refresh) {
                myTabsGUI[newIndex].getBackStack().lastElement()
                        .refresh();
            }

            setOptionsMenus();
            updateCustomTitle();
            hideCustomImage();
        }
    }

    /**
     * Adds the tab's root fragment into the tab's frame container with a fade.
     */
    private void addStartFragment(int index) {
        Log.d("TabBar", "addStartFragment for index " + index + ": fragment=" + myTabsGUI[index].getStartFragment());
        FragmentTransaction ft = getSupportFragmentManager()
                .beginTransaction();

        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        ft.add(myTabsGUI[index].getFrameLayout().getId(),
                myTabsGUI[index].getStartFragment());

        ft.commitAllowingStateLoss();
    }

    /**
     * Pushes fragment onto a tab: index -1 means the current tab, otherwise the given one. The
     * fragment in that frame is hidden and the new one added above it. When non-synchronous, the
     * tab is selected first and the fragment opens with a transition. When synchronous, the
     * fragment starts not visible and is added with no transition, pending transactions run, and
     * only then is the tab selected with a refresh. For example, a departure fragment opened from
     * top50 is added while top50 is still shown.
     */
    public void addFragmentToFrame(RNVBaseFragment fragment, int index, boolean synchronous) {
        Log.d("TabBar", "addFragmentToFrame: fragment=" + fragment + ", index=" + index);
        exitAvailable = false;
        fragment.setIsVisibleToUser(!synchronous);
        FragmentTransaction ft = getSupportFragmentManager()
                .beginTransaction();

        ft.setTransition(synchronous ? FragmentTransaction.TRANSIT_NONE : FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

        if (index == -1) {
            Fragment frameFragment = getSupportFragmentManager().
                    findFragmentById(myTabsGUI[currentTab].getFrameLayout().getId());

            ft.hide(frameFragment);
            ft.add(myTabsGUI[currentTab].getFrameLayout().getId(), fragment);
        } else {
            if (!synchronous) {
                selectTab(index, false, false);
            }

            Fragment frameFragment = getSupportFragmentManager().
                    findFragmentById(myTabsGUI[index].getFrameLayout().getId());

            ft.hide(frameFragment);
            ft.add(myTabsGUI[index].getFrameLayout().getId(), fragment);
        }

        ft.commitAllowingStateLoss();
        // -1 is turned into the real tab index so the push below goes to the right stack.
        if (index == -1) {
            index = currentTab;
        }

        myTabsGUI[index].pushFragmentToBackStack(fragment);

        if (synchronous) {
            getSupportFragmentManager().executePendingTransactions();
            if (index != -1) {
                selectTab(index, true, true);
            }
        }

        setOptionsMenus();
        updateCustomTitle();
    }

    public void addFragmentToFrame(RNVBaseFragment fragment) {
        addFragmentToFrame(fragment, -1, false);
    }

    /**
     * Exactly one selector gets the active background, selected state and selected text color; the
     * rest are cleared.
     */
    private void highlightTab(int index) {
        for (int i = 0; i < myTabsGUI.length; i++) {
            if (i == index) {
                myTabsGUI[i].getSelector().setBackgroundResource(R.drawable.active_tab);
                myTabsGUI[i].getSelector().setSelected(true);
                myTabsGUI[i].getSelectorTitleView().setTextColor(getResources().getColor(R.color.tab_text_selected));
            } else {
                myTabsGUI[i].getSelector().setBackgroundResource(0);
                myTabsGUI[i].getSelector().setSelected(false);
                myTabsGUI[i].getSelectorTitleView().setTextColor(getResources().getColor(R.color.header));
            }
        }
    }

    /**
     * The tab being viewed never shows a badge; its badge is hidden instead.
     */
    public void enableBadge(int index, int value) {
        if (currentTab != index) {
            myTabsGUI[index].showBadge(value);
        } else {
            disableBadge(index);
        }
    }

    public void disableBadge(int index) {
        myTabsGUI[index].hideBadge();
    }

    @Override
    public void userInput() {
        // Any user input disarms the double-back exit.
        exitAvailable = false;
    }

    public void openFragmentInCurrentTab(RNVBaseFragment f) {
        addFragmentToFrame(f);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("TabBar", "onActivityResult " + this);
        // Masking to the low 16 bits strips the fragment index that the support library adds to
        // requests started from a fragment, leaving the code that was passed in.
        requestCode &= 0xffff;
        // Scout request codes are four digits of the form 11xy. Integer division by 100 picks the
        // 11 prefix, so only codes 1100–1199 are kept for replay. All others are left to the base
        // class. A scout form still on the scout stack got the result from super already; only a
        // recreated activity, whose scout stack is fresh, needs the replay.
        if ((requestCode / 100) == 11 && !(myTabsGUI[2].getBackStack().peek() instanceof ScoutBaseFragment)) {
            // This request was directed to the scout tab, post-pone it.
            scoutActivityResultRequestCode = requestCode;
            scoutActivityResultData = data;
        }
    }

    /**
     * Opens the scout form chosen by the request code. The last digit 1 marks a picture result,
     * and the data URI is passed as "pictureUri". The tens digit picks the form: 0 vehicle, 1
     * station, 2 punctuality, 3 information, 4 other, and any other digit opens nothing. For
     * example, 1121 gives pictureUri and the punctuality form, while 1105 opens the vehicle form
     * without a picture. The code itself is passed as "requestCode".
     */
    protected void deferredOnActivityResult(int requestCode, Intent data) {
        Log.d("TabBar", "deferredOnActivityResult " + this);
        requestCode &= 0xffff;
        Bundle extras = new Bundle();
        extras.putInt("requestCode", requestCode);
        if (requestCode % 10 == 1 && data != null) {
            extras.putString("pictureUri", data.getData().toString());
        }
        int fragmentType = (requestCode % 100) / 10;
        switch (fragmentType) {
            case 0:
                openVehicleScout(extras);
                break;
            case 1:
                openStationScout(extras);
                break;
            case 2:
                openPunctualityScout(extras);
                break;
            case 3:
                openInformationScout(extras);
                break;
            case 4:
                openOtherScout(extras);
                break;
            default:
                break;
        }
    }

    /**
     * Only the top fragment of the current tab has an options menu. Every other stacked fragment,
     * in any tab, has it turned off so hidden fragments add no menu items.
     */
    public void setOptionsMenus() {
        BaseFragment tmpFragment;

        for (int i = 0; i < myTabsGUI.length; i++) {
            Stack<BaseFragment> tmpStack = myTabsGUI[i].getBackStack();

            for (int k = 0; k < tmpStack.size(); k++) {
                tmpFragment = tmpStack.get(k);

                if (i == currentTab && k == tmpStack.size() - 1) {
                    ((BaseFragment) tmpFragment).setHasOptionsMenu(true);
                } else {
                    ((BaseFragment) tmpFragment).setHasOptionsMenu(false);
                }
            }
        }
    }

    /**
     * Sets the activity title from the top fragment of the current tab. An empty stack for that
     * tab leaves the title unchanged.
     */
    public void updateCustomTitle() {
        BaseFragment tmpFragment;

        for (int i = 0; i < myTabsGUI.length; i++) {
            Stack<BaseFragment> tmpStack = myTabsGUI[i].getBackStack();

            for (int k = 0; k < tmpStack.size(); k++) {
                tmpFragment = tmpStack.get(k);

                if (i == currentTab && k == tmpStack.size() - 1) {
                    String title = ((RNVBaseFragment) tmpFragment).getCustomTitle();
                    setCustomTitle(title);
                }
            }
        }
    }

    /**
     * k is the 1-based position while the stack is walked from bottom to top, so k == size marks
     * the top. For example, in a current tab holding three fragments only the third is visible,
     * and every fragment of other tabs is hidden.
     */
    public void setVisibleFragment() {

        BaseFragment tmpFragment;
        int k;

        for (int i = 0; i < myTabsGUI.length; i++) {
            Stack<BaseFragment> tmpStack = myTabsGUI[i].getBackStack();

            k = 1;
            for (BaseFragment fragment : tmpStack) {
                tmpFragment = fragment;
                if (k == tmpStack.size() && i == currentTab) {
                    tmpFragment.setIsVisibleToUser(true);
                } else {
                    tmpFragment.setIsVisibleToUser(false);
                }
                k++;
            }

        }
    }

    public void showFreeMemoryOnSD() {
        // Warns when little free space is left on the external storage
        StatFs stat = new StatFs(Environment
                .getExternalStorageDirectory().getPath());

        // Each factor is cast to double before multiplying, so a large block count times the block
        // size cannot overflow an int.
        double sdAvailSize = (double) stat.getAvailableBlocks()
                * (double) stat.getBlockSize();
        // One binary gigabyte equals 1,073,741,824 bytes.
        double gigaAvailable = sdAvailSize / 1073741824;

        // 0.02 of a binary gigabyte is about 21,474,836 bytes, roughly 20 MiB.
        if (gigaAvailable < 0.02) {
            // Show Toast
            Toast.makeText(
                    this,
                    getString(R.string.msg_low_memory_space),
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void openStationScout(Bundle extras) {
        // Each scout opener selects the scout tab without a refresh, then has its handler open the
        // chosen form with extras.
        selectTab(2, false, false);
        ((ScoutFragmentHandler) myFragmentHandler[2])
                .openScoutStation(extras);
    }

    public void openPunctualityScout(Bundle extras) {
        selectTab(2, false, false);
        ((ScoutFragmentHandler) myFragmentHandler[2])
                .openScoutPunctuality(extras);
    }

    public void openInformationScout(Bundle extras) {
        selectTab(2, false, false);
        ((ScoutFragmentHandler) myFragmentHandler[2])
                .openScoutInformation(extras);
    }

    @Override
    public void openVehicleScout(Bundle extras) {
        selectTab(2, false, false);
        ((ScoutFragmentHandler) myFragmentHandler[2])
                .openScoutVehicle(extras);
    }

    public void openOtherScout(Bundle extras) {
        selectTab(2, false, false);
        ((ScoutFragmentHandler) myFragmentHandler[2])
                .openScoutOther(extras);
    }

    /**
     * A fragment whose arguments have source "top50" is added synchronously, so it is built before
     * the departure tab is selected. FootPathMain is always added non-synchronously, whatever its
     * source.
     */
    @Override
    public void openFragmentInDepartureTab(RNVBaseFragment baseFragment) {
        boolean sourceIsTop50 = false;
        Bundle arguments = baseFragment.getArguments();
        if (arguments != null) {
            sourceIsTop50 = "top50".equals(arguments.getString("source"));
        }
        if (baseFragment.getClass().equals(FootPathMain.class))
            sourceIsTop50 = false;
        addFragmentToFrame(baseFragment, 0, sourceIsTop50);
    }

    @Override
    public void openDepartureTimeFromTop50(Bundle extras) {
        // If top50's root is on top of the current tab, its departure time is reset before
        // departure times open in tab 0. The tab bar is scrolled back to its start so that tab is
        // in view.
        BaseFragment topFragment = (BaseFragment) myTabsGUI[currentTab].getBackStack().peek();
        if (topFragment instanceof Top50Main)
            ((Top50Main) topFragment).resetDepartureTime();
        ((DepartureFragmentHandler) myFragmentHandler[0]).openDepartureTimes(extras);
        tabBar.scrollTo(0, 0);
    }

    @Override
    public void checkMemorySpaceForOSM() {
        showFreeMemoryOnSD();
    }

    @Override
    public void goBack() {
        onBackPressed();
    }

    @Override
    public void openFragmentInServiceTab(RNVBaseFragment fragment) {
        openFragmentInCurrentTab(fragment);
    }

    @Override
    public void openStationsTab() {
        // Switches to the stations view only while the departure tab is at its root; otherwise
        // nothing happens.
        if (myTabsGUI[0].getBackStack().peek() instanceof DepartureMainFragment) {
            ((DepartureMainFragment) myTabsGUI[0].getBackStack().peek()).openDepartureStationsTab();
        }
    }

    @Override
    public void onFragmentActivityCreated(BaseFragment fragment, Bundle savedInstanceState) {
        // A fragment on top of the current tab may only now have its title ready, so the title is
        // recomputed.
        if (fragment instanceof RNVBaseFragment) {
            updateCustomTitle();
        }
    }

    @Override
    public void onDestroyView(BaseFragment fragment) {
        // NOP
    }

    @Override
    public void userInput(BaseFragment fragment) {
        // NOP
    }

    @Override
    public void resetBackStackForNews() {
        // The fragment just opened in the current tab replaces the one below it, in the stack and
        // in the fragment manager.
        Stack<BaseFragment> backStack = myTabsGUI[currentTab].getBackStack();
        // Removes the fragment just below the top from both the stack and the fragment manager.
        // For example, [NewsList, DetailA, DetailB] becomes [NewsList, DetailB]. It needs at least
        // two entries in the current tab's stack.
        getSupportFragmentManager().beginTransaction().remove((Fragment) backStack.remove(backStack.size() - 2)).commitAllowingStateLoss();
    }

    @Override
    public BaseFragment.BaseListener getListener(BaseFragment fragment, ArrayList<String> value) {
        // The handler is looked up in the listener map from the given list of names; the fragment
        // argument is not used.
        return getFragmentListener(value);
    }

    @Override
    public void onResume(BaseFragment fragment) {
        // nop
    }

    @Override
    public void onScrollChanged(TabBarScrollView scrollView, int x, int y, int oldx, int oldy) {
        // Once the bar is scrolled more than 50 px horizontally, the departure border is hidden.
        // This listener never makes it visible again.
        if (x > 50) {
            findViewById(R.id.departureBorderIncludeItem).setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void openJourneyFromTop50(Bundle extras) {
        BaseFragment topFragment = (BaseFragment) myTabsGUI[currentTab].getBackStack().peek();
        if (topFragment instanceof Top50Main)
            ((Top50Main) topFragment).resetDepartureTime();
        ((DepartureFragmentHandler) myFragmentHandler[0]).openJourney(extras);
        tabBar.scrollTo(0, 0);
    }

    /**
     * Hides the frame and shows the progress bar, waits milliseconds on a background thread, then
     * restores both on the UI thread in onPostExecute.
     */
    private void disableFragmentsFor(final int milliseconds, final FrameLayout frameLayout) {
        disableFragments(frameLayout);

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    Thread.sleep(milliseconds);
                } catch (InterruptedException e) {
                    Log.e("openJourneyFromTop50", e.getMessage(), e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                showFragments(frameLayout);
            }
        }.execute();
    }

    private void disableFragments(FrameLayout frameLayout) {
        frameLayout.setVisibility(View.INVISIBLE);
        findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
    }

    private void showFragments(FrameLayout frameLayout) {
        frameLayout.setVisibility(View.VISIBLE);
        findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
    }

    @Override
    public void backToTop50(String source) {
        // Pops as a normal back press does, then switches to the top50 tab with a refresh when the
        // source was "top50" (case-insensitive).
        onBackPressed();
        if (source != null && source.equalsIgnoreCase("top50")) {
            selectTab(1, true, false);
        }
    }

    /**
     * Static nested class, so it holds no hidden reference to the activity and reaches it through
     * the inherited activity field. The reply is an array whose first object has a "number"
     * string, parsed to an int. For example, [{"number":"5"}] gives 5, and onPostExecute calls
     * enableBadge(3, 5).
     */
    static class TickerUpdateTask extends BaseServerTask {

        private String newsId;
        private int numberOfTickerNews = 0;

        public TickerUpdateTask(Activity activity, String newsId) {
            super(activity);
            this.newsId = newsId;
        }

        @Override
        protected Void doInBackground(Void... params) {
            RNVServerRequest numberOfLatestTickerNews = RESTUtil.getNumberOfLatestTickerNews(activity, newsId);

            try {
                JSONArray responseAsArray = numberOfLatestTickerNews.getResponseAsJSONArray();
                if (responseAsArray != null) {
                    // A non-numeric "number" or a missing object throws, and the catch below
                    // leaves the count at 0.
                    numberOfTickerNews = Integer.valueOf(responseAsArray.getJSONObject(0).getString("number"));
                } else {
                    numberOfTickerNews = 0;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Only a positive count touches the badge; zero leaves an existing badge as it is.
            if (numberOfTickerNews > 0) {
                ((TabBarActivity) activity).enableBadge(3, numberOfTickerNews);
            }
        }
    }

    /**
     * Works like TickerUpdateTask for the news badge, tab 4, but uses the serverRequest and status
     * fields of its RNV base class. status is cleared before each request.
     */
    static class NewsUpdateTask extends RNVBaseServerTask {

        private String newsId;
        private int numberOfNews = 0;

        public NewsUpdateTask(Activity activity, String newsId) {
            super(activity);
            this.newsId = newsId;
        }

        @Override
        protected Void doInBackground(Void... params) {
            status = false;
            serverRequest = RESTUtil.getNumberOfLatestNews(activity, newsId);

            JSONArray responseAsArray = serverRequest.getResponseAsJSONArray();
            if (responseAsArray != null) {
                // Only number-format and JSON errors are caught here; either one leaves
                // numberOfNews at 0.
                try {
                    numberOfNews = Integer.valueOf(responseAsArray.getJSONObject(0).getString("number"));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                numberOfNews = 0;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // A positive count shows the news badge, unless news is the current tab, in which case
            // enableBadge hides it.
            if (numberOfNews > 0) {
                ((TabBarActivity) activity).enableBadge(4, numberOfNews);
            }
        }
    }
}
