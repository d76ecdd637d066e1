/*
 * Loads a list of info items from the server on a background task, filters them by the lines the
 * user selected, and shows them either as one full-screen entry, as a list with a detail web view,
 * or as an error or empty message. onResume, refresh and startRequest lead to initServerTask,
 * whose InfoItemsTask fetches the items; its onPostExecute stores them in mInfoItems and calls
 * showInfoItems. showInfoItems asks checkInfoItems for the filtered list, then renders it through
 * showDetails and initWebView. The task is cancelled in onPause and onDestroyView. The options
 * menu opens the line filter dialog or starts a push registration through
 * PushServiceRegisterHelper.
 */
package de.tormetra.rnv.ui.fragment.news;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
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
import android.widget.Toast;

import de.ixrolor.baselib.R;
import de.tormetra.rnv.TopicType;
import de.tormetra.rnv.model.InfoItem;
import de.tormetra.rnv.object.Line;
import de.tormetra.rnv.ui.PushServiceRegisterHelper;
import de.tormetra.rnv.ui.SelectLinesDialog;
import de.tormetra.rnv.ui.TabBarActivity;
import de.tormetra.rnv.ui.fragment.RNVBaseFragment;
import de.tormetra.rnv.ui.listener.InfoItemsScreenListener;
import de.tormetra.rnv.util.RESTUtil;
import de.tormetra.rnv.util.db.LineDBHelper;
import de.tormetra.rnv.util.ui.RNVBaseServerTask;
import de.tormetra.tafdroid.AsyncUtil;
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

public class LiveTickerFragment extends RNVBaseFragment {

	/**
	 * Rebuilt on each push_register menu selection after the previous helper is cancelled; also
	 * cancelled in onPause and whenever the tab becomes hidden.
	 */
	private PushServiceRegisterHelper pushServiceRegisterHelper;
    protected View progressDialog = null;
    protected View mainGUI = null;
    /**
     * Unfiltered items from the last finished task; null until one finishes, and the source that
     * checkInfoItems filters.
     */
    protected List<InfoItem> mInfoItems = null;
    /**
     * Kept after it finishes so initServerTask(false) can reuse its items and showInfoItems can
     * read its error message; nulled when the fragment pauses or its view is destroyed.
     */
    private InfoItemsTask mServerTask = null;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Remove WebView databases left over from earlier sessions
        Context context = getActivity().getApplicationContext();
        context.deleteDatabase("webview.db");
        context.deleteDatabase("webviewCache.db");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(de.tormetra.rnv.R.layout.tab_infoitems, container, false);

        this.progressDialog = rootView.findViewById(de.tormetra.rnv.R.id.loading_progress_container);
		this.mainGUI = rootView.findViewById(de.tormetra.rnv.R.id.main_gui);
		return rootView;
    }

    @Override
    public void onDestroyView(){
		super.onDestroyView();
    	// A cancelled AsyncTask gets onCancelled instead of onPostExecute, so showInfoItems never
    	// runs against a view that is gone.
    	if(mServerTask != null){
    		mServerTask.cancel(true);
			mServerTask = null;
    	}
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	// The same info_title argument is later compared with the live ticker string resource in
    	// checkInfoItems to pick the filter key.
    	setCustomTitle(getArguments().getString("info_title"));
    	super.onActivityCreated(savedInstanceState);
    }
    
    
    @Override
    public void onResume() {
    	super.onResume();
    	// Only the tab the user can see starts a request; refresh() applies the same rule.
    	if (this.getIsVisibleToUser()) {
            startRequest(true);
    	}
    }    
    
    @Override
    public void onPause(){
    	super.onPause();
    	// With the field nulled, the next initServerTask(false) starts a fresh task rather than
    	// reusing a cancelled one.
    	if(mServerTask != null){
    		mServerTask.cancel(true);
			mServerTask = null;
    	}
    	if (pushServiceRegisterHelper != null) {
    		pushServiceRegisterHelper.cancel();
    	}
    }
    
    @Override
    public void setIsVisibleToUser(Boolean isVisibleToUser) {
    	super.setIsVisibleToUser(isVisibleToUser);
    	if (!isVisibleToUser && pushServiceRegisterHelper != null) {
    		pushServiceRegisterHelper.cancel();
    	}
    }
    
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
    	super.onPrepareOptionsMenu(menu);
    	// Existing entries are cleared first so only this fragment's menu items are shown.
    	menu.clear();
    	getActivity().getMenuInflater().inflate(de.tormetra.rnv.R.menu.tab_menu_infoitems, menu);
    	
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
    		case de.tormetra.rnv.R.id.menu_select_lines:				
    			menueSelectLines();
    			break;
    			
    		case de.tormetra.rnv.R.id.push_register:
    			// The no-entries visibility is captured before registration so the second Runnable
    			// can restore it after the first one hid it behind the progress view.
    			final View noEntiresView = getView().findViewById(R.id.no_entries);
    			final int noEntriesVisibility = noEntiresView.getVisibility();
    			if (pushServiceRegisterHelper != null) {
    				pushServiceRegisterHelper.cancel();
    			}
    			pushServiceRegisterHelper = new PushServiceRegisterHelper(TopicType.TICKER, getActivity());
    			pushServiceRegisterHelper.registerAtPushServer("subscribeLiveTicker", new Runnable() {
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
    			return super.onOptionsItemSelected(item);
    	}
    	return true;
    }
    
    private void menueSelectLines(){
    	final LiveTickerFragment fragment = this;
    	SelectLinesDialog selectLinesDialog =  new SelectLinesDialog(){
    		
			@Override
			protected void actionAfterDialogDismiss(){
				// An empty or "noSelectedFilter" value is replaced by a list of all line IDs, so
				// after the dialog every line counts as selected. showInfoItems then re-filters
				// the items already loaded, without a new server request.
				String onlySelectedLines = LiveTickerFragment.this.getActivity().getSharedPreferences("rnv_prefs", Context.MODE_PRIVATE)
						.getString("tickerFilter", "");
				if ((StringUtils.isEmpty(onlySelectedLines)) 
						|| (StringUtils.equals("noSelectedFilter", onlySelectedLines))){
					LineDBHelper lineDbHelper = new LineDBHelper(LiveTickerFragment.this.getActivity());
					List<Line> allLines = lineDbHelper.getLineList("");
					String lineListString = convertLineListInString(allLines);
					SharedPreferences.Editor sharedPrefsEditor = LiveTickerFragment.this.getActivity().getSharedPreferences(
							"rnv_prefs", Context.MODE_PRIVATE).edit();
					sharedPrefsEditor.putString("tickerFilter", lineListString);
					// commit writes synchronously, so checkInfoItems sees the new value when
					// showInfoItems runs on the next line.
					sharedPrefsEditor.commit();
				}
				fragment.showInfoItems();
    		}
			
		};
		selectLinesDialog.openLineSelectionDialog("tickerFilter", getActivity(), "Linienauswahl");
	}
    
    /**
     * Joins line IDs with ";", matching the split in checkInfoItems; for example IDs "1", "5",
     * "23" give "1;5;23", and an empty list gives "".
     */
    private String convertLineListInString(List<Line> lineList){
		List<String> selectedItemsAsString = new ArrayList<String> ();
		for (Line line : lineList) {
			selectedItemsAsString.add(line.getID());
		}
		String[] selectedItemsAsStringArray = new String[selectedItemsAsString.size()];
		selectedItemsAsStringArray = selectedItemsAsString.toArray(selectedItemsAsStringArray);
		String selectedLinesAsString = StringUtils.join(selectedItemsAsStringArray, ";");
		return selectedLinesAsString;
	}
    
    
    /**
     * Hides the list and the no-entries view and shows progress until the task's onPostExecute
     * calls showInfoItems.
     */
    public void startRequest(Boolean refresh) {
    	progressDialog.setVisibility(View.VISIBLE);
    	this.mainGUI.setVisibility(View.GONE);
    	hideView(R.id.no_entries);
    	this.initServerTask(refresh);
    }
	
    /**
     * Prints the full weekday name, two-digit day, full month name and four-digit year in Joda's
     * default locale.
     */
    private String createValidFromString(Calendar c) {
		DateTimeFormatter formatter = DateTimeFormat.forPattern("EEEE, dd. MMMM yyyy");
		return formatter.print(c.getTimeInMillis());
	}
    
    /**
     * Without refresh, a task is started only if none exists; a finished task's items are reused
     * without a network call, and a running one is left alone because its onPostExecute will draw.
     * With refresh, any existing task is cancelled and replaced.
     */
    private void initServerTask(Boolean refresh) {
    	if (!refresh) {
    		if (mServerTask == null) {
        		mServerTask = new InfoItemsTask(this);
        		AsyncUtil.execute(mServerTask);
        	} else if (mServerTask.getStatus() == AsyncTask.Status.FINISHED) {
        		mInfoItems = mServerTask.mInfoItems;
        		showInfoItems();
        	}
    	} else {
    		if (mServerTask != null) {
    			mServerTask.cancel(true);
    		}
        	mServerTask = new InfoItemsTask(this);
        	AsyncUtil.execute(mServerTask);
    	}
    }
    
	/**
	 * The key is "tickerFilter" when the info_title argument equals the live ticker string
	 * resource, and "newsFilter" otherwise. An empty or "noSelectedFilter" value returns
	 * mInfoItems unfiltered, which may be null. Otherwise it returns a new list, which is empty if
	 * mInfoItems is null or the filter has no tokens.
	 */
	private List<InfoItem> checkInfoItems() {
		  
		List<InfoItem> result;
		
		String prefsName;
		if (getArguments().getString("info_title").equals(
				getActivity().getString(de.tormetra.rnv.R.string.activity_liveticker))) {
			prefsName = "tickerFilter";
		} else {
			prefsName = "newsFilter";
		}
		String oldLineFilterString = getActivity().getSharedPreferences(
				"rnv_prefs", Context.MODE_PRIVATE)
				.getString(prefsName, "");
		
		if ((!StringUtils.isEmpty(oldLineFilterString))
				&& (!StringUtils.equals("noSelectedFilter", oldLineFilterString))) {

			// StringUtils.split drops empty tokens, so ";5;;23" gives ["5", "23"], and ";" gives
			// an empty array and therefore an empty result.
			String[] oldLineFilterArray = StringUtils.split(oldLineFilterString, ";");

			List<String> mSelectedLines = Arrays.asList(oldLineFilterArray);

			LineDBHelper lineDBHelper = new LineDBHelper(getActivity());
			List<Line> allLineList = lineDBHelper.getLineList("");
			int maxAnzLines = allLineList.size();

			// The custom image appears when the selection is a proper subset of the lines in the
			// database; for example, 3 of 40 selected shows it and 40 of 40 hides it.
			if (mSelectedLines != null && mSelectedLines.size() > 0
					&& mSelectedLines.size() < maxAnzLines) {
				((TabBarActivity) getActivity()).showCustomImage();
			} else {
				((TabBarActivity) getActivity()).hideCustomImage();
			}

			if ((mSelectedLines != null && mSelectedLines.size() > 0)
					&& mInfoItems != null) {
				ArrayList<InfoItem> tmpFilteredInfoItems = new ArrayList<InfoItem>();

				result = tmpFilteredInfoItems;
				for (InfoItem tmpItem : mInfoItems) {

					// Items without any line are always shown
					if (tmpItem.getSeperatedLines().size() == 0) {
						tmpFilteredInfoItems.add(tmpItem);
						continue;
					}

					// An item is kept if any one of its lines is selected; for example, item lines
					// ["5", "23"] with the filter "1;5" match on "5".
					Boolean addNews = false;
					for (String tmpLine : tmpItem.getSeperatedLines()) {
						if (mSelectedLines.contains(tmpLine)) {
							addNews = true;
							break;
						}
					}

					if (addNews) {
						tmpFilteredInfoItems.add(tmpItem);
					}
				}
			} else {
				result = new ArrayList<InfoItem>();
			}
		} else {
			result = mInfoItems;
		}
		
		return result;
	}
    
    /**
     * Returns false for an empty ID or an empty or null list; otherwise compares the ID with each
     * item's element ID.
     */
    private boolean exitsItemInList(String itemID, List<InfoItem> items) {
    	boolean found = false;
    	if (!StringUtils.isEmpty(itemID) && !CollectionUtils.isEmpty(items)) {
			for (InfoItem item : items) {
				if (StringUtils.equals(itemID, item.getElementId())) {
					found = true;
					break;
				}
			}
		}
    	return found;
    }
	
	private void showInfoItems() {
		progressDialog.setVisibility(View.GONE);
		this.mainGUI.setVisibility(View.VISIBLE);
		hideView(R.id.no_entries);
		
		List<InfoItem> listToShow = checkInfoItems();

    	// The requested elementID is used once: clearing it keeps later refreshes from showing the
    	// dialog again or preselecting the row.
    	String itemID = getArguments().getString("elementID");
    	getArguments().putString("elementID", "");
    	// Checks the unfiltered mInfoItems, so an item hidden only by the filter does not trigger
    	// the dialog; a null mInfoItems does.
    	if (!StringUtils.isEmpty(itemID) && !exitsItemInList(itemID, mInfoItems)) {
    		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	        builder.setMessage("Der angefragte Live-Ticker konnte leider nicht mehr gefunden werden.");
	        builder.setTitle("Live-Ticker");
	        builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int button) {
	                dialog.dismiss();
	            }
	        });
	        AlertDialog dialog = builder.create();
	        dialog.show();
    	}
		 
		// A task error message takes precedence over any list content.
		if (mServerTask != null && mServerTask.getErrorMessage() != null) {
			this.mainGUI.setVisibility(View.GONE);
			showNoEntries(R.id.no_entries, mServerTask.getErrorMessage());
		} else if ((listToShow != null) && (listToShow.size() == 1)) {
			hideView(de.tormetra.rnv.R.id.listview);
			InfoItem firstItem = listToShow.get(0);
			
			String info_title = "";
			String lines = listToShow.get(0).getLines();
			
			if (lines != null && !lines.equals("")) {
				info_title = "<b>" + firstItem.getTitle() + "</b><br/>" + lines;
			} else {
				info_title = "<b>" + firstItem.getTitle() + "</b>";
			}
				
			// Only "news" items get a formatted valid-from date, which also drops the title from
			// the web view content in showDetails.
			if (getArguments().getString("info_item").equals("news")) {
				Calendar tmpCalendar = Calendar.getInstance(Locale.getDefault());
				tmpCalendar.setFirstDayOfWeek(Calendar.MONDAY);
				tmpCalendar.setTimeInMillis(firstItem.getValidFrom());
				showDetails(info_title, firstItem.getTextAsHTML(), createValidFromString(tmpCalendar), firstItem.getText(), firstItem.getImageURL(), true);
			} else {
				showDetails(info_title, firstItem.getTextAsHTML(), firstItem.getText(), firstItem.getImageURL(), true);
			}
		} else if (listToShow != null && listToShow.size() > 1) {
			// The row whose element ID equals the requested ID is highlighted; position 0 is used
			// when there is no ID or no match.
			int selectedPosition = 0;
			if (!StringUtils.isEmpty(itemID)) {
				for (int i=0; i < listToShow.size(); i++) {
					if (StringUtils.equals(listToShow.get(i).getElementId(), itemID)) {
						selectedPosition = i;
						break;
					}
				}
			}
							
			ListView list_items 				= (ListView) getView().findViewById(de.tormetra.rnv.R.id.listview);
			InfoItemsAdapter adapter 	= new InfoItemsAdapter(
					getActivity(), de.tormetra.rnv.R.id.listview, listToShow, selectedPosition);
			list_items.setAdapter(adapter);
			list_items.setCacheColorHint(0);
			InfoItem firstItem = listToShow.get(0);

			String info_title = "";
			String lines = listToShow.get(0).getLines();

			if (lines != null && !lines.equals("")) {
				info_title = "<b>" + firstItem.getTitle() + "</b><br/>" + lines;
			} else {
				info_title = "<b>" + firstItem.getTitle() + "</b>";
			}

			if (getArguments().getString("info_item").equals("news")) {
				Calendar tmpCalendar = Calendar.getInstance(Locale.getDefault());
				tmpCalendar.setFirstDayOfWeek(Calendar.MONDAY);
				tmpCalendar.setTimeInMillis(firstItem.getValidFrom());
				showDetails(info_title, firstItem.getTextAsHTML(), createValidFromString(tmpCalendar), firstItem.getText(), firstItem.getImageURL(), false);
			} else {
				showDetails(info_title, firstItem.getTextAsHTML(), firstItem.getText(), firstItem.getImageURL(), false);
			}
			
		} else {
			// An empty server list gives the no-ticker text. An empty filtered result gives the
			// filter text, including when mInfoItems is null but a filter is set. A null list with
			// no filter gives the server problem text. For example, 5 items from the server with
			// none matching the filter give the filter text.
			int messageID;
			this.mainGUI.setVisibility(View.GONE);
			if (mInfoItems != null && mInfoItems.size() == 0) {
				messageID = de.tormetra.rnv.R.string.text_no_liveticker;
			} else if (listToShow != null && listToShow.size() == 0) {
				messageID = de.tormetra.rnv.R.string.text_no_liveticker_filter;
			} else {
				messageID = de.tormetra.rnv.R.string.msg_server_problem;
			}
			showNoEntries(R.id.no_entries, getString(messageID));
		}
	}
	
	/**
	 * Passing a null time makes showDetails put the title into the web view content.
	 */
	private void showDetails(final String itemTitle, final String content, final String itemText, final String imageURL, Boolean showFullScreen) {
		showDetails(itemTitle, content, null, itemText, imageURL, showFullScreen);
	}
	
	/**
	 * With a time, that time goes into its own text view and the web view gets the content only.
	 * Without one, the title and content are joined by two line breaks. Newlines become <br/> and
	 * carriage returns are dropped because HTML would collapse them. showFullScreen decides
	 * whether the list stays visible beside the details.
	 */
	private void showDetails(final String itemTitle, final String content, final String itemTime, final String itemText, final String imageURL, Boolean showFullScreen) {
		String details;
		if (itemTime != null) {
			showTextView(de.tormetra.rnv.R.id.object_time, Html.fromHtml(itemTime).toString());
			details = content;
		} else {
			details = String.format("%s<br/><br/>%s", itemTitle, content);
		}
		details = details.replace("\n", "<br/>").replace("\r", "");
		initWebView(details);
		
		if (showFullScreen) {
			getView().findViewById(de.tormetra.rnv.R.id.listview).setVisibility(View.GONE);
		} else {
			getView().findViewById(de.tormetra.rnv.R.id.listview).setVisibility(View.VISIBLE);
		}

		// Replaces any earlier listener; a click hands title, text and date (null for non-news
		// items) to the listener's openDetails, which assumes the base listener is an
		// InfoItemsScreenListener.
		mainGUI.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
          	  Toast.makeText(getActivity(), "hallo", Toast.LENGTH_SHORT).show();
                Bundle b = new Bundle();
                    b.putString("title", itemTitle);
                    b.putString("text", itemText);
                    b.putString("dateAsString", itemTime);
            	((InfoItemsScreenListener) getBaseListener()).openDetails(b);
            }
        });

        notifyListenerAboutUserInput();
	}
	
	/**
	 * Scrolls the container to the top and builds a new WebView on every call. The previous one is
	 * removed only if it is the container's last child, so static children before it stay.
	 */
	private void initWebView(String data) {
		ScrollView scroll = (ScrollView)getView().findViewById(de.tormetra.rnv.R.id.content_text);
        scroll.scrollTo(0, 0);
		WebView webView = new WebView(getActivity());
		LinearLayout ll = (LinearLayout)getView().findViewById(de.tormetra.rnv.R.id.webview_container);
		// Replace a previously added WebView instead of stacking them
		if(ll.getChildAt(ll.getChildCount() - 1) instanceof WebView)
			ll.removeViewAt(ll.getChildCount() - 1);
		ll.addView(webView);
		if(data != null) {
			// A null base URL means the content has no origin of its own; the data is wrapped in
			// an html element and loaded as UTF-8.
			webView.loadDataWithBaseURL(null, "<html>"+data+"</html>", "text/html", "utf-8", null);
			webView.setWebViewClient(new WebViewClient() {
				@Override
				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
					// Load errors are shown in the no-entries view as the description and the
					// failing URL on two lines.
					showNoEntries(R.id.no_entries, description +"\n"+ failingUrl);
				}

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// Returning true keeps the web view from navigating when a link is tapped.
					return true;
				}
			});
		}
	}
	
	@Override
	public void refresh() {
		if (this.getIsVisibleToUser()) {
			startRequest(true);
		}
	}
	
	/**
	 * Draws one row per item and highlights selectedPosition; a row click shows that item's
	 * details and moves the highlight.
	 */
	private class InfoItemsAdapter extends ArrayAdapter<InfoItem> {
		int selectedPosition;

        public InfoItemsAdapter(Context context, int textViewResourceId,
        		List<InfoItem> items, int selectedPosition) {
                super(context, textViewResourceId, items);
                this.selectedPosition = selectedPosition;
        }
        
        public void updateSelectedPosition(int pos) {
        	this.selectedPosition = pos;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
                View v = convertView;
                // Recycled row views are reused, so the background and click listener below are
                // reset on every call.
                if (v == null) {
                    LayoutInflater vi = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(de.tormetra.rnv.R.layout.list_item_infoitem, null);
                }
                
                if (position == selectedPosition) {
                	v.setBackgroundResource(de.tormetra.rnv.R.drawable.selected_custom_button);
                } else {
                	v.setBackgroundResource(de.tormetra.rnv.R.drawable.selector_custombutton);
                }
                
                InfoItem tmpInfoItem = (InfoItem) this.getItem(position);
                
                String title = tmpInfoItem.getTitle();
				// Live ticker titles longer than 60 characters are cut to their first 59 in the
				// row only; a 75-character title shows 59. The detail title keeps the full text.
				if (getArguments().getString("info_item").equals("liveticker") && (title.length() > 60)) {
					title = title.substring(0, 59);
				}
                
				String infoitem_title = "";
	            String infoitem_content = "";
				String lines = tmpInfoItem.getLines();
				
				if ((lines != null) && (!lines.equals(""))) {
					infoitem_title = "<b>" + title + "</b><br/>" + lines;
					infoitem_content = "<b>" + tmpInfoItem.getTitle() + "</b><br/>" + lines;
				} else {
					infoitem_title = "<b>" + title + "</b>";
					infoitem_content = "<b>" + tmpInfoItem.getTitle() + "</b>";
				}             
                // Html.fromHtml(...).toString() yields plain text, so the bold markup is lost and
                // the <br/> becomes a line break.
                showTextView(v, de.tormetra.rnv.R.id.title, Html.fromHtml(infoitem_title).toString());

                ImageView img = (ImageView)v.findViewById(de.tormetra.rnv.R.id.listview_bg);
                img.setVisibility(View.GONE);
                
                
                final String detailTitle = infoitem_content;
                // A row click shows the details beside the list, then marks this row selected and
                // redraws so the highlight moves.
                v.setOnClickListener(new View.OnClickListener() {
    				  @Override
    				  public void onClick(View v) {
    						if (getArguments().getString("info_item").equals("news")) {
    			                Calendar tmpCalendar = Calendar.getInstance(Locale.getDefault());
    			                tmpCalendar.setFirstDayOfWeek(Calendar.MONDAY);
    			                tmpCalendar.setTimeInMillis(tmpInfoItem.getValidFrom());

    			                showDetails(detailTitle, tmpInfoItem.getTextAsHTML(), createValidFromString(tmpCalendar), tmpInfoItem.getText(), tmpInfoItem.getImageURL(), false);
    						} else {
    			                showDetails(detailTitle, tmpInfoItem.getTextAsHTML(), tmpInfoItem.getText(), tmpInfoItem.getImageURL(), false);
    						}
        					updateSelectedPosition(position);
        					notifyDataSetChanged();
    				  }
    			  });
                return v;
        }
	}
	
	/**
	 * Static, so it holds no implicit reference to the fragment; it reaches the fragment through
	 * the base class's fragment field.
	 */
	static class InfoItemsTask extends RNVBaseServerTask {
        private ArrayList<InfoItem> mInfoItems 	= null;
		
        public InfoItemsTask(LiveTickerFragment fragment) {
            super(fragment);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Runs off the UI thread; serverRequest and appContext come from RNVBaseServerTask.
            serverRequest = RESTUtil.getLiveTicker();
            mInfoItems = RESTUtil.getInfoItems(serverRequest.getResponseAsJSONArray());
            // Remember the newest ticker entry
            if ((mInfoItems != null) && (mInfoItems.size() > 0)) {
                // A failed write is only printed, so the loaded items still reach the UI.
                try {
                    new InternalFile(appContext).writeFile("last_ticker_id.dat", mInfoItems.get(0).getElementId());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
		protected void onPostExecute(Void result) {
            super.onPostExecute(result);
			((LiveTickerFragment)fragment).mInfoItems	= mInfoItems;
			
			((LiveTickerFragment)fragment).showInfoItems();
    	}
    }
	
	
}
