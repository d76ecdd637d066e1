/*
 * Shows one FAQ or ticket-type entry taken from the fragment arguments and picks the title from
 * the info_item argument. When validFrom is present, the date and title go into their own views;
 * otherwise the title is joined to the details with two HTML breaks. The details then have
 * newlines turned into breaks and carriage returns removed before Html.fromHtml renders them as
 * plain text.
 */
package de.tormetra.rnv.ui.fragment.service;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.tormetra.rnv.R;
import de.tormetra.rnv.ui.fragment.RNVBaseFragment;

public class FAQTicketsDetails extends RNVBaseFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.info_item_details, container, false);
		return view;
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
        
		Bundle extras = getArguments();
		
    	String itemTitle = extras.getString("title");
    	String itemDetails = extras.getString("text");
    	String itemTime = extras.getString("validFrom");
		
		if (itemTime != null)
		{
			showTextView(R.id.infoitem_date, Html.fromHtml(itemTime).toString());
			showTextView(R.id.infoitem_title, Html.fromHtml(itemTitle).toString());
		}
		else
		    itemDetails = String.format("%s<br/><br/>%s", itemTitle, itemDetails);
		
		// Html.fromHtml treats plain newlines as spaces, so they are turned into <br/> first to
		// keep the line structure.
		showTextView(R.id.infoitem_details, Html.fromHtml(itemDetails.replace("\n", "<br/>").replace("\r", "")).toString());
	}
}
