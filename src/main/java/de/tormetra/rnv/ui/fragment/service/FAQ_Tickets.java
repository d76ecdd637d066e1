/*
 * Loads FAQ entries or ticket types, chosen by the info_item argument, in a background task and
 * lists them. onActivityCreated shows the progress view and starts the task. The task's
 * onPostExecute hands its items to the fragment and calls showInfoItems, which shows an error, the
 * list or a no-entries text. Tapping a row sends its title HTML and text to the hosting
 * FAQTicketsListener. Destroying the view cancels the task and drops it.
 */
package de.tormetra.rnv.ui.fragment.service;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import de.ixrolor.baselib.ui.fragments.BaseFragment;
import de.tormetra.rnv.R;
import de.tormetra.rnv.model.InfoItem;
import de.tormetra.rnv.ui.fragment.RNVBaseFragment;
import de.tormetra.rnv.util.RESTUtil;
import de.tormetra.rnv.util.ui.RNVBaseServerTask;
import de.tormetra.tafdroid.AsyncUtil;

import java.util.ArrayList;

public class FAQ_Tickets extends RNVBaseFragment {
	
	/**
	 * initServerTask starts a task only when this is null; a finished task has its items reused
	 * instead of loading them again.
	 */
	private ServerTask mServerTask = null;
	private ArrayList<InfoItem> mInfoItems = null;
	private View progressDialog = null;
	private View mainGUI = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.faq_tickets_lines, container, false);
		progressDialog = view.findViewById(R.id.progress_dialog);
		mainGUI = view.findViewById(R.id.main_gui);
		return view;
	}
	
	@Override
	public void onDestroyView(){
		super.onDestroyView();
		// A cancelled AsyncTask does not run onPostExecute, so the task cannot touch views that
		// are already gone.
		if(mServerTask!=null)
    	{
		    mServerTask.cancel(true);
		    mServerTask = null;
    	}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		String infoitem_type = getArguments().getString("info_item");
		if (infoitem_type.equals("tickettypes")){
			setCustomTitle(getString(R.string.activity_service_tickettypes));
		} else if(infoitem_type.equals("faq")){
			setCustomTitle(getString(R.string.activity_service_faq));
		}
		super.onActivityCreated(savedInstanceState);
		progressDialog.setVisibility(View.VISIBLE);
		hideView(de.ixrolor.baselib.R.id.no_entries);
		initServerTask();
	}

	@Override
	public void onResume(){
		super.onResume();
	}
	
	private void initServerTask()
	{
		// A task that is still running is left alone; its onPostExecute will show the result.
		if(mServerTask==null)
		{
			mServerTask = new ServerTask(this);
			AsyncUtil.execute(mServerTask);
		}
		else if (mServerTask.getStatus() == AsyncTask.Status.FINISHED)
		{
			mInfoItems = mServerTask.mInfoItems;
			showInfoItems();
		}
	}
	
	
	private void showInfoItems()
	{
		progressDialog.setVisibility(View.GONE);
		mainGUI.setVisibility(View.VISIBLE);
		// A task error takes precedence over any items, and an empty or null list falls back to a
		// text chosen by info_item.
		if (mServerTask != null && mServerTask.getErrorMessage() != null)
			showNoEntries(de.ixrolor.baselib.R.id.no_entries, mServerTask.getErrorMessage());
		else if (mInfoItems != null && mInfoItems.size() > 0)
		{
			ListView list_items = (ListView) getView().findViewById(
					R.id.info_item_list);
			InfoItemsAdapter adapter = new InfoItemsAdapter(getActivity(),
					R.id.info_item_list, mInfoItems);
			list_items.setAdapter(adapter);
			list_items.setCacheColorHint(Color.TRANSPARENT);
		}
		else if (getArguments().getString("info_item").equals("tickettypes"))
			showNoEntries(de.ixrolor.baselib.R.id.no_entries, getString(R.string.text_no_tickettypes));
		else
			showNoEntries(de.ixrolor.baselib.R.id.no_entries, getString(R.string.text_no_info));
		
	}
	
	/**
	 * Performs the request in doInBackground and keeps the items in its own field until
	 * onPostExecute copies them onto the fragment on the UI thread.
	 */
	static class ServerTask extends RNVBaseServerTask
	{
		
		private ArrayList<InfoItem> mInfoItems = null;

		public ServerTask(FAQ_Tickets fragment) {
			super(fragment);

		}

		@Override
		protected Void doInBackground(Void... params) {
			// An info_item other than faq or tickettypes leaves mInfoItems null.
			String infoitem_type = fragment.getArguments().getString("info_item");
			final android.app.Activity activity = fragment.getActivity();
			
			if (infoitem_type.equals("faq"))
			{
				serverRequest = RESTUtil.getFAQ();
				mInfoItems = RESTUtil.getInfoItems(serverRequest.getResponseAsJSONArray());
				// setTitle has to run on the UI thread, so it is posted from the background
				// thread.
				activity.runOnUiThread(() -> activity.setTitle("FAQ"));
			}
			else if (infoitem_type.equals("tickettypes"))
			{
				serverRequest = RESTUtil.getTicketTypes();
				mInfoItems = RESTUtil.getInfoItems(serverRequest.getResponseAsJSONArray());
				activity.runOnUiThread(() -> activity.setTitle("Tickettypes"));
			}
			return null;
		}
		
		@Override
        protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			((FAQ_Tickets) fragment).mInfoItems = mInfoItems;
			((FAQ_Tickets) fragment).showInfoItems();
		}
	}
	
	/**
	 * Casts the base listener, so the host has to implement FAQTicketsListener; source is passed
	 * as null and the fragment's own arguments go along.
	 */
	private void showDetails(String itemTitle, String itemDetails)
	{
		((FAQTicketsListener) this.getBaseListener()).showDetails(itemTitle,  itemDetails, null, getArguments());
	}
	
	
	private class InfoItemsAdapter extends ArrayAdapter<InfoItem> {
		
		public InfoItemsAdapter(Context context, int textViewResourceId,
				ArrayList<InfoItem> items) {
			super(context, textViewResourceId, items);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// A row is inflated only when no recycled view is offered.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getActivity()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.faq_linelist_item, null);
			}
			final InfoItem tmpInfoItem = (InfoItem) getItem(position);
			String lines = tmpInfoItem.getLines();
			String infoitem_title = null;
			// The title is bold, and the item's lines follow on a new line when they are
			// non-empty.
			if(lines != null && !lines.equals(""))
			infoitem_title = "<b>" + tmpInfoItem.getTitle() + "</b><br/>"
					+ lines;
			else
				infoitem_title = "<b>" + tmpInfoItem.getTitle() + "</b>";
			showTextView(v, R.id.infoitem_title, Html
					.fromHtml(infoitem_title).toString());
			// The details screen receives the HTML title, not the plain text shown in the row.
			final String titleHtml = infoitem_title;
			v.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					showDetails(titleHtml, tmpInfoItem.getText());
				}
			});
			return v;
		}
	}
	
	public interface FAQTicketsListener extends BaseFragment.BaseListener {
		
		void showDetails(String title, String details, String source, Bundle args);
		
	}
}
