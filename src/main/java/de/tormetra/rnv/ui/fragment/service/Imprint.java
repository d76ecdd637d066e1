/*
 * Fetches the imprint text in a background task and shows it as plain text in a scrolling view.
 * onActivityCreated shows the progress view and calls initServerTask. The task's onPostExecute
 * converts the HTML to text, hands it to the fragment and calls showImpressum, which shows an
 * error, the text or a server-problem message.
 */
package de.tormetra.rnv.ui.fragment.service;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.tormetra.rnv.R;
import de.tormetra.rnv.ui.fragment.RNVBaseFragment;
import de.tormetra.rnv.util.RESTUtil;
import de.tormetra.rnv.util.ui.RNVBaseServerTask;
import de.tormetra.tafdroid.AsyncUtil;

public class Imprint extends RNVBaseFragment {
	
	String imprintText;
	private ServerTask mServerTask = null;
	private View progressDialog = null;
	private View mainGUI = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.simple_scrolltext_gui, container, false);
		progressDialog = view.findViewById(R.id.progress_dialog);
		mainGUI = view.findViewById(R.id.imprint_main_gui);
		return view;
	}
	
	@Override
	public void onDestroyView(){
		super.onDestroyView();
		// Cancelling keeps onPostExecute from running against a destroyed view.
		if(mServerTask!=null)
    	{
		    mServerTask.cancel(true);
		    mServerTask = null;
    	}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		setCustomTitle(getString(R.string.activity_impressum));
		super.onActivityCreated(savedInstanceState);
		progressDialog.setVisibility(View.VISIBLE);
		initServerTask();
	}

	@Override
	public void onResume(){
		super.onResume();
	}
	private void initServerTask()
	{
		// A finished task has its text reused; a running one is left to deliver the text through
		// onPostExecute.
		if(mServerTask==null)
		{
			mServerTask = new ServerTask(this);
			AsyncUtil.execute(mServerTask);
		}
		else if (mServerTask.getStatus() == AsyncTask.Status.FINISHED)
		{
			imprintText = mServerTask.imprintText;
			showImpressum();
		}
	}
	
	
	private void showImpressum()
	{
		progressDialog.setVisibility(View.GONE);
		mainGUI.setVisibility(View.VISIBLE);
		// A task error takes precedence; empty or null text falls back to msg_server_problem.
		if (mServerTask != null && mServerTask.getErrorMessage() != null)
			showNoEntries(de.ixrolor.baselib.R.id.no_entries, mServerTask.getErrorMessage());
		else if (!TextUtils.isEmpty(imprintText))
		{
			showTextView(R.id.contacttext, imprintText);
		}
		else
			showNoEntries(de.ixrolor.baselib.R.id.no_entries, getString(R.string.msg_server_problem));
		
	}
	
	
	static class ServerTask extends RNVBaseServerTask
	{
		
		private String imprintText;

		public ServerTask(Imprint fragment) {
			super(fragment);

		}

		@Override
		protected Void doInBackground(Void... params) {
			
			// The call without arguments produces the request, and the one-argument overload turns
			// the request's JSON array into the text.
			serverRequest = RESTUtil.getImpressum();
			imprintText = RESTUtil.getImpressum(serverRequest.getResponseAsJSONArray());
			return null;
		}
		
		@Override
        protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// The conversion runs only on non-empty text, so null passes through and is handled by
			// the isEmpty check in showImpressum.
			if (!TextUtils.isEmpty(imprintText))
				imprintText = Html.fromHtml(imprintText).toString();
			((Imprint) fragment).imprintText = imprintText;
			((Imprint) fragment).showImpressum();
		}
	}

	
}
