/*
 * Backs the service tab's actions: sharing the app, showing an info dialog, opening FAQ, ticket,
 * legal and net plan screens, and passing a downloaded net plan PDF to an external viewer. Screens
 * are created as fragments and pushed with openFragmentInServiceTab. The share, info and PDF
 * actions use intents or a dialog instead. The listener is cast to ServiceTabListener and, for
 * string resources and starting activities, to Activity, so it must be an Activity implementing
 * that interface.
 */
package de.tormetra.rnv.ui.fragmenthandler;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.widget.Toast;

import de.ixrolor.baselib.ui.fragments.BaseFragment;
import de.tormetra.rnv.R;
import de.tormetra.rnv.object.FragmentHandler;
import de.tormetra.rnv.ui.fragment.RNVBaseFragment;
import de.tormetra.rnv.ui.fragment.service.AGBFragment;
import de.tormetra.rnv.ui.fragment.service.FAQTicketsDetails;
import de.tormetra.rnv.ui.fragment.service.FAQ_Tickets;
import de.tormetra.rnv.ui.fragment.service.Imprint;
import de.tormetra.rnv.ui.fragment.service.NetPlanListFragmentPdf;
import de.tormetra.rnv.ui.fragment.service.PrivacyFragment;
import de.tormetra.rnv.ui.listener.ServiceMainListener;
import de.tormetra.tafdroid.ui.CustomDialogBuilder;

public class ServiceFragmentHandler extends FragmentHandler implements BaseFragment.BaseListener, FAQ_Tickets.FAQTicketsListener, NetPlanListFragmentPdf.NetPlanPdfOverviewListener, ServiceMainListener {

	public interface ServiceTabListener extends TabListener {
		void openFragmentInServiceTab(RNVBaseFragment fragment);
	}

	public ServiceFragmentHandler(BaseFragment.BaseListener listener) {
		super(listener);
	}

	@Override
	public void onFragmentActivityCreated(BaseFragment fragment, Bundle savedInstanceState) {
		((ServiceTabListener)mListener).onFragmentActivityCreated(fragment, savedInstanceState);
	}

	@Override
	public void onDestroyView(BaseFragment fragment) {

	}

	@Override
	public void userInput(BaseFragment fragment) {
		((ServiceTabListener)mListener).userInput();
	}

	/**
	 * Builds a plain-text ACTION_SEND intent whose body and subject come from string resources. It
	 * wraps the intent in a chooser titled msg_send_mail and starts it from the listener activity,
	 * with FLAG_ACTIVITY_NEW_TASK set on the inner intent.
	 */
	@Override
	public void openTellAFriend() {
		Intent i = new Intent(Intent.ACTION_SEND);
		i.putExtra(Intent.EXTRA_TEXT, ((Activity)mListener).getString(R.string.msg_tell_a_friend_body));
		i.putExtra(Intent.EXTRA_SUBJECT, ((Activity)mListener).getString(R.string.msg_tell_a_friend_subject));
		i.setType("text/plain");
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		((Activity)mListener).startActivity(Intent.createChooser(i, ((Activity)mListener).getString(R.string.msg_send_mail)));
	}

	/**
	 * The first format placeholder in text_rnv_info is replaced with the version_name string, and
	 * the result becomes the dialog's title.
	 */
	@Override
	public void openAppInfo() {
		String versionName = ((Activity)mListener).getString(R.string.version_name);
		String title = String.format(((Activity)mListener).getString(R.string.text_rnv_info), versionName);
		CustomDialogBuilder mDialogBuilder = new CustomDialogBuilder((Activity)mListener, title);
		mDialogBuilder.showDialog();
	}

	/**
	 * Writes title, text and validFrom into the caller's Bundle, so that object is changed and
	 * must not be null. The same Bundle then becomes the detail fragment's arguments.
	 */
	@Override
	public void showDetails(String titleTicket, String textTicket, String validFromTicket, Bundle extras) {
		extras.putString("title", titleTicket);
		extras.putString("text", textTicket);
		extras.putString("validFrom", validFromTicket);
		FAQTicketsDetails detailFragment = new FAQTicketsDetails();
		detailFragment.setArguments(extras);

		((ServiceTabListener)mListener).openFragmentInServiceTab(detailFragment);
	}

	@Override
	public void onResume(BaseFragment fragment) {
		mListener.onResume(fragment);
	}

	/**
	 * The AGB, privacy, imprint and net plan screens are opened without arguments.
	 */
	@Override
	public void openAGB() {
		AGBFragment fragment = new AGBFragment();
		((ServiceTabListener)mListener).openFragmentInServiceTab(fragment);
	}

	@Override
	public void openPrivacy() {
		PrivacyFragment fragment = new PrivacyFragment();
		((ServiceTabListener)mListener).openFragmentInServiceTab(fragment);
	}

	@Override
	public void openImprint() {
		Imprint fragment = new Imprint();
		((ServiceTabListener)mListener).openFragmentInServiceTab(fragment);
	}

	/**
	 * openFAQ and openTicketTypes build the same FAQ_Tickets fragment; only the extras passed in
	 * set them apart.
	 */
	@Override
	public void openFAQ(Bundle extras) {
		FAQ_Tickets fragment = new FAQ_Tickets();
		fragment.setArguments(extras);
		((ServiceTabListener)mListener).openFragmentInServiceTab(fragment);
	}

	@Override
	public void openTicketTypes(Bundle extras) {
		FAQ_Tickets fragment = new FAQ_Tickets();
		fragment.setArguments(extras);
		((ServiceTabListener)mListener).openFragmentInServiceTab(fragment);
	}

	@Override
	public void openNetPlan() {
		NetPlanListFragmentPdf fragment = new NetPlanListFragmentPdf();
		((ServiceTabListener)mListener).openFragmentInServiceTab(fragment);
	}

	@Override
	public void onNetPlanSelected(Activity activity, String fileName) {
		String netPlanPath = "file://" + Environment.getExternalStorageDirectory() + "/Download/" + fileName;
		Uri uri = Uri.parse(netPlanPath);

		Intent openPdf = new Intent(Intent.ACTION_VIEW);
		openPdf.setDataAndType(uri, "application/pdf");
		openPdf.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		try {
			activity.startActivity(openPdf);
		} catch (Exception ex) {
			Toast.makeText(activity, activity.getString(R.string.text_netplan_no_pdf_reader), Toast.LENGTH_LONG).show();
		}
	}
}
