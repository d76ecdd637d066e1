/*
 * Loads news info items through a server task, saves the first item's element id to an internal
 * file, fetches thumbnails into a memory-bounded LRU cache on a background task, then filters the
 * items by the user's stored line selection and shows either a message, a single item, or a list
 * whose selected entry is previewed in a WebView. Control runs from initServerTask through its
 * onPostExecute to startThumbnailLoaderTask, then ThumbNailLoader.onPostExecute, and ends in
 * showInfoItems. When the item list is null the thumbnail step is skipped and showInfoItems is
 * called at once. The detailViewShown flag, set when the detail screen opens, stops onResume and
 * refresh from reloading. The line filter is read from shared preferences as a semicolon-joined
 * list of line ids.
 */
package de.tormetra.rnv.ui.fragment.news;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.util.LruCache;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import de.ixrolor.baselib.R;
import de.tormetra.rnv.TopicType;
import de.tormetra.rnv.model.InfoItem;
import de.tormetra.rnv.object.Line;
import de.tormetra.rnv.server.NewsInfoItemTask;
import de.tormetra.rnv.ui.PushServiceRegisterHelper;
import de.tormetra.rnv.ui.SelectLinesDialog;
import de.tormetra.rnv.ui.TabBarActivity;
import de.tormetra.rnv.ui.fragment.RNVBaseFragment;
import de.tormetra.rnv.ui.listener.InfoItemsScreenListener;
import de.tormetra.rnv.util.db.LineDBHelper;
import de.tormetra.rnv.util.ui.RNVBaseServerTask;
import de.tormetra.tafdroid.AsyncUtil;
import de.tormetra.tafdroid.BitmapHelper;
import de.tormetra.tafdroid.Log;
import de.tormetra.tafdroid.file.InternalFile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class NewsListFragment extends RNVBaseFragment {

    /**
     * Thumbnails keyed by item element id. The cache is null until the first load, replaced by a
     * new instance on each load, filled by ThumbNailLoader and read by the list adapter.
     */
    protected LruCache<String, Bitmap> mThumbnailCache;
    /**
     * The request in flight. initServerTask cancels and replaces it; onPause and onDestroyView
     * cancel it and set it to null.
     */
    private NewsInfoItemTask mServerTask = null;
    /**
     * The last unfiltered server result, kept so the line selection dialog can redraw the list
     * without a new request.
     */
    private ArrayList<InfoItem> mInfoItems = null;
    /**
     * Set in onCreateView. startRequest makes it visible and hides mainGUI; showInfoItems reverses
     * that.
     */
    private View progressDialog = null;
    private View mainGUI = null;
    private ThumbNailLoader mThumbNailLoaderTask = null;
    /**
     * Set to true by openDetailView. While true, onResume and refresh start no request; onPause
     * clears it, and so does onHiddenChanged when the fragment is shown again.
     */
    private Boolean detailViewShown = false;
    /**
     * Kept in a field so a running push registration can be cancelled on pause, when the fragment
     * stops being visible, or before a new registration starts.
     */
    private PushServiceRegisterHelper pushServiceRegisterHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The third argument is false because the fragment framework attaches the returned view to
        // the container itself.
        View view = inflater.inflate(de.tormetra.rnv.R.layout.news_screen, container, false);
        progressDialog = view.findViewById(de.tormetra.rnv.R.id.progress_dialog);
        mainGUI = view.findViewById(de.tormetra.rnv.R.id.newslist_gui);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Both tasks are cancelled here so neither goes on to work against a view hierarchy that
        // no longer exists.
        if (mServerTask != null) {
            mServerTask.cancel(true);
            mServerTask = null;
        }
        if (mThumbNailLoaderTask != null) {
            mThumbNailLoaderTask.cancel(true);
            mThumbNailLoaderTask = null;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The first request starts as soon as the views exist. A later startRequest from onResume
        // cancels it through initServerTask.
        initServerTask();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Requires arguments carrying "info_title"; without them this throws a
        // NullPointerException.
        setCustomTitle(getArguments().getString("info_title"));
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads only while the fragment is visible and no detail screen has been opened from it.
        if (getIsVisibleToUser() && !(detailViewShown)) {
            detailViewShown = false;
            startRequest();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mServerTask != null) {
            mServerTask.cancel(true);
            mServerTask = null;
        }
        if (pushServiceRegisterHelper != null) pushServiceRegisterHelper.cancel();
        if (mThumbnailCache != null) {
            // Evicting drops every thumbnail bitmap while paused. A resumed load builds a fresh
            // cache in startThumbnailLoaderTask.
            mThumbnailCache.evictAll();
        }
        detailViewShown = false;
    }

    @Override
    public void setIsVisibleToUser(Boolean isVisibleToUser) {
        super.setIsVisibleToUser(isVisibleToUser);

        // A registration still running is cancelled once the fragment is no longer visible.
        if (!isVisibleToUser && pushServiceRegisterHelper != null) {
            pushServiceRegisterHelper.cancel();
        }
    }

    /**
     * Resets the screen to its loading state before the request. It relies on progressDialog and
     * mainGUI, so it may run only after onCreateView.
     */
    public void startRequest() {
        progressDialog.setVisibility(View.VISIBLE);
        mainGUI.setVisibility(View.GONE);
        hideView(R.id.no_entries);
        initServerTask();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            detailViewShown = false;
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Clearing first makes sure only this fragment's news menu is shown, whatever was inflated
        // into the menu before.
        menu.clear();
        getActivity().getMenuInflater().inflate(de.tormetra.rnv.R.menu.options_menu_news_and_interruptions, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case de.tormetra.rnv.R.id.menue_select_lines:
                menueSelectLines();
                break;
            case de.tormetra.rnv.R.id.menue_register_push:
                // The current visibility of the no-entries view is captured so that the second
                // runnable can restore it. The first runnable shows the progress view and hides
                // the message.
                final View noEntiresView = getView().findViewById(R.id.no_entries);
                final int noEntriesVisibility = noEntiresView.getVisibility();
                // Any earlier registration is cancelled so only one helper is active at a time.
                if (pushServiceRegisterHelper != null) pushServiceRegisterHelper.cancel();
                pushServiceRegisterHelper = new PushServiceRegisterHelper(TopicType.NEWS, getActivity());
                pushServiceRegisterHelper.registerAtPushServer("subscribeNews", new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.setVisibility(View.VISIBLE);
                        noEntiresView.setVisibility(View.GONE);
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.setVisibility(View.GONE);
                        noEntiresView.setVisibility(noEntriesVisibility);
                    }
                });
                break;
            default:
                // Unknown items go to the base class; items handled here fall through to return
                // true.
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Opens the line picker for the "newsFilter" key. When it is dismissed with no selection
     * (empty or the "noSelectedFilter" marker), every line id from the database is stored as the
     * filter. The cached mInfoItems are then redrawn without a new request.
     */
    private void menueSelectLines() {
        final NewsListFragment fragment = this;
        SelectLinesDialog selectLinesDialog = new SelectLinesDialog() {
            @Override
            protected void actionAfterDialogDismiss() {
                String selectLines = NewsListFragment.this.getActivity().getSharedPreferences("rnv_prefs",
                        Context.MODE_PRIVATE).getString("newsFilter", "");

                if (StringUtils.isEmpty(selectLines) || StringUtils.equals("noSelectedFilter", selectLines)) {
                    List<Line> linesFromDB = new LineDBHelper(NewsListFragment.this.getActivity()).getLineList("");
                    String allLines = convertLineListInString(linesFromDB);
                    SharedPreferences.Editor shEd = NewsListFragment.this.getActivity().getSharedPreferences("rnv_prefs",
                            Context.MODE_PRIVATE).edit();
                    shEd.putString("newsFilter", allLines);
                    shEd.commit();
                }
                // Redraws from the unfiltered list kept in mInfoItems, so checkInfoItems applies
                // the updated filter.
                fragment.showInfoItems(mInfoItems);
            }
        };
        selectLinesDialog.openLineSelectionDialog("newsFilter", getActivity(), "Linienauswahl");
    }

    /**
     * Joins line ids with semicolons, the format that checkInfoItems splits. For example, lines
     * with ids "1" and "5" give "1;5", and an empty list gives an empty string.
     */
    private String convertLineListInString(List<Line> lineList) {
        List<String> selectedItemsAsString = new ArrayList<String>();
        for (Line line : lineList) {
            selectedItemsAsString.add(line.getID());
        }
        return StringUtils.join(selectedItemsAsString.toArray(new String[selectedItemsAsString.size()]), ";");
    }

    /**
     * Any running request is cancelled before a new one is created. Its onPostExecute stores the
     * items and, when there is at least one, writes the first item's element id to
     * last_news_id.dat. A write failure is only printed, and the thumbnail step runs either way.
     */
    private void initServerTask() {
        if (mServerTask != null) {
            mServerTask.cancel(true);
        }
        mServerTask = new NewsInfoItemTask(this) {
            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                mInfoItems = newsServerTaskAnswer.getInfoItems();
                if (mInfoItems != null && mInfoItems.size() > 0) {
                    try {
                        (new InternalFile(getActivity())).writeFile("last_news_id.dat",
                                mInfoItems.get(0).getElementId());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // Display is deferred until thumbnails are loaded; a null list is shown at once
                // with a server-problem message.
                startThumbnailLoaderTask(mInfoItems);
            }
        };
        AsyncUtil.execute(mServerTask);
    }

    /**
     * filtert die Liste des übergebenen Array Lists
     *
     * @param infoItems : Liste, die gefiltert werden soll
     * @return gefiltertes Array
     */
    private ArrayList<InfoItem> checkInfoItems(ArrayList<InfoItem> infoItems) {
        // The preference key depends on the screen: "tickerFilter" when the "info_title" argument
        // equals the liveticker activity title, otherwise "newsFilter".
        String prefsName;
        if (getArguments().getString("info_title").equals(getActivity().getString(de.tormetra.rnv.R.string.activity_liveticker))) {
            prefsName = "tickerFilter";
        } else {
            prefsName = "newsFilter";
        }

        String oldLineFilterString = getActivity().getSharedPreferences("rnv_prefs",
                Context.MODE_PRIVATE).getString(prefsName, "");

        // With no stored filter or the "noSelectedFilter" marker, the list is returned unchanged
        // and the tab bar image is left as it is.
        if (StringUtils.isEmpty(oldLineFilterString) || StringUtils.equals(oldLineFilterString, "noSelectedFilter")) {
            return infoItems;
        }

        String[] oldLineFilterArray = StringUtils.split(oldLineFilterString, ";");

        List<String> mSelectedLines = Arrays.asList(oldLineFilterArray);
        // The total number of lines in the database, used to tell a partial selection from a full
        // one.
        int maxAnzLines = new LineDBHelper(getActivity()).getLineList("").size();

        if (getIsVisibleToUser()) {
            // The activity must be a TabBarActivity. Its custom image shows only for a partial
            // selection: 3 of 40 lines shows it, while 40 of 40 hides it.
            if (mSelectedLines.size() > 0 && mSelectedLines.size() < maxAnzLines) {
                ((TabBarActivity) getActivity()).showCustomImage();
            } else {
                ((TabBarActivity) getActivity()).hideCustomImage();
            }
        }

        if (mSelectedLines.size() > 0 && infoItems != null) {
            ArrayList<InfoItem> newInfoItems = new ArrayList<InfoItem>();
            for (InfoItem tmpItem : infoItems) {

                // Newsticker ohne Linieninfos
                if (tmpItem.getSeperatedLines().size() == 0) {
                    newInfoItems.add(tmpItem);
                    continue;
                }

                Boolean addNews = false;
                // An item is kept if any one of its lines is selected. With filter "1;5", an item
                // on lines "5" and "22" is kept, and one on line "7" alone is dropped.
                for (String tmpLine : tmpItem.getSeperatedLines()) {
                    if (mSelectedLines.contains(tmpLine)) {
                        addNews = true;
                        break;
                    }
                }
                if (addNews) {
                    newInfoItems.add(tmpItem);
                }
            }
            // Wenn Filter aktiv
            return newInfoItems;

        } else {
            // A null result here makes showInfoItems pick a message instead of showing entries.
            return null;
        }

    }

    private void showInfoItems(ArrayList<InfoItem> mInfoItems) {
        progressDialog.setVisibility(View.GONE);
        mainGUI.setVisibility(View.VISIBLE);
        hideView(R.id.no_entries);
        // A server error message takes priority over any items and is shown in place of the list.
        if (mServerTask != null) {
            if (mServerTask.getErrorMessage() != null) {
                mainGUI.setVisibility(View.GONE);
                showNoEntries(R.id.no_entries, mServerTask.getErrorMessage());
                return;
            }
        }

        List<InfoItem> listToShow = checkInfoItems(mInfoItems);

        // Wenn keine InfoItems, dann "no_entries" anzeigen
        if (CollectionUtils.isEmpty(listToShow)) {
            mainGUI.setVisibility(View.GONE);
            int messageID;
            // Message choice: an empty server list gives the no-news text; a non-empty list
            // filtered down to nothing gives the filter text; a null server list gives the
            // server-problem text.
            if (mInfoItems != null && mInfoItems.size() == 0) {
                messageID = de.tormetra.rnv.R.string.text_no_news;
            } else if (listToShow != null && listToShow.size() == 0) {
                messageID = de.tormetra.rnv.R.string.text_no_news_filter;
            } else {
                messageID = de.tormetra.rnv.R.string.msg_server_problem;
            }
            showNoEntries(R.id.no_entries, getString(messageID));

        } else
        // Wenn ein InfoItem
        if (listToShow.size() == 1) {
            TextView title = (TextView) getView().findViewById(de.tormetra.rnv.R.id.title);
            TextView time = (TextView) getView().findViewById(de.tormetra.rnv.R.id.time);
            TextView details = (TextView) getView().findViewById(de.tormetra.rnv.R.id.text);
            ImageView image = (ImageView) getView().findViewById(de.tormetra.rnv.R.id.image);
            ListView items = (ListView) getView().findViewById(de.tormetra.rnv.R.id.infoList);
            LinearLayout ll = (LinearLayout) getView().findViewById(de.tormetra.rnv.R.id.newsTextImage);

            InfoItem item = listToShow.get(0);
            String itemTime = getValidStringFromItem(item);
            if (!StringUtils.isEmpty(itemTime)) {
                time.setText(Html.fromHtml(itemTime).toString());
                time.setVisibility(View.VISIBLE);
            }

            title.setText(item.getTitle());
            title.setVisibility(View.VISIBLE);

            details.setText(item.getText());
            details.setVisibility(View.VISIBLE);

            if (item.getBitmap() != null) {
                image.setImageBitmap(item.getBitmap());
                image.setVisibility(View.VISIBLE);
            } else {
                image.setVisibility(View.GONE);
            }

            // Workaround to purge the WebView when it was used before
            View currentView = ll.getChildAt(ll.getChildCount() - 1);
            if (currentView instanceof WebView) {
                ll.removeViewAt(ll.getChildCount() - 1);
            }

            // hide list view
            items.setVisibility(View.GONE);

        }
        // bei mehreren InfoItems, "ihre" ListView anzeigen
        else {
            ((TextView) getView().findViewById(de.tormetra.rnv.R.id.title)).setVisibility(View.GONE);
            ((ImageView) getView().findViewById(de.tormetra.rnv.R.id.image)).setVisibility(View.GONE);
            ((TextView) getView().findViewById(de.tormetra.rnv.R.id.text)).setVisibility(View.GONE);
            ListView items = (ListView) getView().findViewById(de.tormetra.rnv.R.id.infoList);
            // The first row starts highlighted, matching the preview built by showDetails just
            // below.
            InfoItemsAdapter adapter = new InfoItemsAdapter(getActivity(), de.tormetra.rnv.R.id.infoList, listToShow, 0);
            items.setAdapter(adapter);
            // A transparent cache colour hint keeps the list from drawing an opaque background
            // behind rows while scrolling.
            items.setCacheColorHint(Color.TRANSPARENT);
            items.setVisibility(View.VISIBLE);

            showDetails(listToShow.get(0));

        }

    }

    /**
     * Formats the time with a Joda pattern giving weekday, day, month name and four-digit year,
     * prefixed with the German "valid from" label. The result is never null.
     */
    protected String createValidFromString(Calendar c) {
        DateTimeFormatter fmt = DateTimeFormat.forPattern("EEEE, dd. MMMM yyyy");

        return "g\u00fcltig ab: " + fmt.print(c.getTimeInMillis());
    }

    /**
     * Builds HTML: the bold title, followed by the item's lines on a new line when it has any.
     */
    private String getTitleFromItem(InfoItem item) {
        String lines = item.getLines();

        return !TextUtils.isEmpty(lines)
                ? "<b>" + item.getTitle() + "</b><br/>" + lines
                : "<b>" + item.getTitle() + "</b>";
    }

    /**
     * The calendar only carries the item's validFrom milliseconds into createValidFromString.
     */
    private String getValidStringFromItem(InfoItem item) {
        Calendar tmpCalendar = Calendar.getInstance(Locale.getDefault());
        tmpCalendar.setFirstDayOfWeek(Calendar.MONDAY);
        tmpCalendar.setTimeInMillis(item.getValidFrom());
        String itemTime = createValidFromString(tmpCalendar);

        return itemTime;
    }

    /**
     * Shows the validity text and loads the item's HTML text into the preview WebView, or its
     * plain text when the HTML is empty. It then makes the time view and the preview containers
     * open the detail screen on click, and notifies the listener of user input.
     */
    public void showDetails(final InfoItem item) {
        String details;
        String time = getValidStringFromItem(item);

        if (time != null) {
            showTextView(de.tormetra.rnv.R.id.time, Html.fromHtml(time).toString());

            // Change the text
            if (TextUtils.isEmpty(item.getTextAsHTML())) {
                details = item.getText();
            } else {
                details = item.getTextAsHTML();
            }
        } else {
            details = String.format("%s<br/><br/>%s", getTitleFromItem(item), item.getTextAsHTML());
        }

        initWebView(details, item);

        View.OnClickListener openDetailsClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("onClick", "clicked");
                openDetailView(item, false);
            }
        };

        getView().findViewById(de.tormetra.rnv.R.id.time).setOnClickListener(openDetailsClick);
        getView().findViewById(de.tormetra.rnv.R.id.newsTextImage).setOnClickListener(openDetailsClick);
        getView().findViewById(de.tormetra.rnv.R.id.newslist_gui).setOnClickListener(openDetailsClick);
        getView().findViewById(de.tormetra.rnv.R.id.detailScrollView).setOnClickListener(openDetailsClick);

        notifyListenerAboutUserInput();
    }

    /**
     * Oeffnet die Details-View
     */
    private void openDetailView(InfoItem item, Boolean onlyOneItem) {
        // The detail screen receives only the element id, under "elementID". The base listener
        // must implement InfoItemsScreenListener, or the cast fails.
        Bundle extras = new Bundle();
        extras.putString("elementID", item.getElementId());
        // Every call in this class passes false, so openDetails is the path taken.
        if (onlyOneItem) {
            ((InfoItemsScreenListener) getBaseListener()).openDetailsOnlyOneItem(extras);
        } else {
            ((InfoItemsScreenListener) getBaseListener()).openDetails(extras);
        }

        detailViewShown = true;
    }

    /**
     * Scrolls the preview to the top, then replaces the last WebView in the text container with a
     * new one. It loads the wrapped HTML into that WebView without a base URL.
     */
    private void initWebView(String data, final InfoItem item) {
        String summary;

        ScrollView scroll = ((ScrollView) getView().findViewById(de.tormetra.rnv.R.id.detailScrollView));
        scroll.scrollTo(0, 0);

        final WebView webView = new WebView(getActivity());
        webView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDetailView(item, false);
            }
        });
        final LinearLayout ll = (LinearLayout) getView().findViewById(de.tormetra.rnv.R.id.newsTextImage);
        // The container's layout height is set to 0 before the new WebView is added.
        ll.getLayoutParams().height = 0;
        // Workaround to purge the WebView when it was used before
        View currentView = ll.getChildAt(ll.getChildCount() - 1);
        if (currentView instanceof WebView) {
            ll.removeViewAt(ll.getChildCount() - 1);
        }
        ll.addView(webView);
        if (data != null) {
            summary = "<html>" + data + "</a></html>";
            webView.loadDataWithBaseURL(null, summary, "text/html", "utf-8", null);
            // Load errors are shown in the no-entries view as the description and the failing URL.
            // Returning true from shouldOverrideUrlLoading stops the WebView from navigating, so a
            // tapped link opens the detail screen instead.
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    showNoEntries(R.id.no_entries, description + "\n" + failingUrl);
                }

                @Override
                public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                    // links open the detail view instead of loading inside the preview
                    openDetailView(item, false);
                    return true;
                }
            });
        }
    }


    @Override
    public void refresh() {
        // Uses the same guard as onResume: it reloads only while visible and when no detail screen
        // was opened.
        if (getIsVisibleToUser() && !(detailViewShown)) {
            detailViewShown = false;
            startRequest();
        }
    }

    private void startThumbnailLoaderTask(ArrayList<InfoItem> mInfoItems) {
        int memClass = ((ActivityManager) getActivity().getSystemService(
                Context.ACTIVITY_SERVICE)).getMemoryClass();
        // The memory class is in megabytes, so the cache gets one eighth of the app's heap limit
        // in bytes. For example, a memory class of 64 gives 1024 × 1024 × 64 / 8 = 8,388,608
        // bytes.
        int cacheSize = 1024 * 1024 * memClass / 8;

        // The old cache and any running loader are cleared first, so stale thumbnails and a late
        // loader do not mix with the new result.
        if (mThumbnailCache != null) {
            mThumbnailCache.evictAll();
        }
        if (mThumbNailLoaderTask != null) {
            mThumbNailLoaderTask.cancel(true);
            mThumbNailLoaderTask = null;
        }

        if (mInfoItems != null) {
            mThumbnailCache = new LruCache<String, Bitmap>(cacheSize) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    // Sizes entries in bytes (row bytes times height), so the cache limit above is
                    // a byte budget rather than an entry count.
                    return value.getRowBytes() * value.getHeight();
                }
            };
            mThumbNailLoaderTask = new ThumbNailLoader(this, mInfoItems);
            AsyncUtil.execute(mThumbNailLoaderTask);
        } else {
            showInfoItems(mInfoItems);
        }
    }

    // wird für ListView eingesetzt
    private class InfoItemsAdapter
            extends ArrayAdapter<InfoItem> {

        /**
         * Index of the highlighted row. It starts at the value passed to the constructor and
         * changes when a row is clicked.
         */
        int selectedPosition;

        public InfoItemsAdapter(Context context, int textViewResourceId, List<InfoItem> items, int selectedPosition) {
            super(context, textViewResourceId, items);
            this.selectedPosition = selectedPosition;
        }

        public void updateSelectedPosition(int pos) {
            this.selectedPosition = pos;
        }


        @Override
        public View getView(final int position, View convertView, ViewGroup parentView) {

            View v = convertView;
            // Recycled rows are reused; a row is inflated only when there is none to recycle.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(de.tormetra.rnv.R.layout.newslist_element_item2_simple, null);
            }

            if (position == selectedPosition) {
                v.setBackgroundResource(de.tormetra.rnv.R.drawable.selected_custom_button);
            } else {
                v.setBackgroundResource(de.tormetra.rnv.R.drawable.selector_custombutton);
            }

            final InfoItem tmpInfoItem = getItem(position);
            String title = tmpInfoItem.getTitle();
            // Requires an "info_item" argument. On the liveticker screen, titles longer than 60
            // characters are cut to their first 59; a 75-character title becomes 59.
            if (getArguments().getString("info_item").equals("liveticker") && title.length() > 60) {
                title = title.substring(0, 59);
            }
            String infoitem_title = "<b>" + title + "</b>";
            String lines = tmpInfoItem.getLines();
            if (!TextUtils.isEmpty(lines)) {
                infoitem_title += "<br/>" + lines;
            }

            // Html.fromHtml(...).toString() drops the bold styling and turns <br/> into a line
            // break, so the row shows plain text.
            showTextView(v, 2131624164, Html.fromHtml(infoitem_title).toString());


            ImageView imageView = (ImageView) v.findViewById(2131624173);
            // A thumbnail is shown only if the cache exists and holds one for this element id;
            // otherwise the image view is hidden.
            if (!(mThumbnailCache == null) && !(mThumbnailCache.get(tmpInfoItem.getElementId()) == null)) {
                imageView.setImageBitmap(mThumbnailCache.get(tmpInfoItem.getElementId()));
                imageView.setVisibility(View.VISIBLE);
            } else {
                imageView.setVisibility(View.GONE);
            }

            // set click listener
            v.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // A click previews the item, moves the highlight, and redraws the rows so each
                    // row's background matches the new selection.
                    showDetails(tmpInfoItem);
                    updateSelectedPosition(position);
                    notifyDataSetChanged();
                }
            });


            return v;
        }
    }

    /**
     * Static nested class that reaches the fragment through the base task's fragment field. It
     * fills the fragment's thumbnail cache for every item with an image URL, then hands the full
     * unfiltered list to showInfoItems.
     */
    static class ThumbNailLoader
            extends RNVBaseServerTask {

        private ArrayList<InfoItem> infoItems;

        public ThumbNailLoader(RNVBaseFragment fragment, ArrayList<InfoItem> infoItems) {
            super(fragment);
            this.infoItems = infoItems;
        }

        @Override
        protected Void doInBackground(Void... params) {
            Bitmap tmpBitMap = null;
            for (InfoItem item : infoItems) {
                if (!TextUtils.isEmpty(item.getImageURL())) {
                    // Thumbnails are scaled to the width given by the thumbnail_width dimension
                    // resource.
                    int thumbnailWidth = (int) fragment.getResources().getDimension(de.tormetra.rnv.R.dimen.thumbnail_width);
                    try {
                        // OutOfMemoryError is caught alongside IOException, so one image that is
                        // too large or fails to load leaves that item without a thumbnail and does
                        // not stop the loop.
                        tmpBitMap = BitmapHelper.loadBitmapFromURL(
                                item.getThumbUrl(), thumbnailWidth, 1);
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // A failed load removes any entry for the id, so the adapter hides the image
                    // view instead of showing an old bitmap.
                    if (tmpBitMap != null) {
                        ((NewsListFragment) (fragment)).mThumbnailCache
                                .put(item.getElementId(), tmpBitMap);
                    } else {
                        ((NewsListFragment) (fragment)).mThumbnailCache.remove(item
                                .getElementId());
                    }
                    // Resetting the bitmap to null keeps a failed load from reusing the previous
                    // item's bitmap.
                    tmpBitMap = null;
                }

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The unfiltered list goes to showInfoItems, which applies the line filter and checks
            // for a server error.
            super.onPostExecute(result);
            ((NewsListFragment) (fragment)).showInfoItems(infoItems);
        }
    }

}
