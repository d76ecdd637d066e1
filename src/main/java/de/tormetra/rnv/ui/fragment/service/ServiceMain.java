/*
 * Builds the service menu screen: three social-media icons open external pages through ACTION_VIEW
 * intents, and a set of buttons hand their clicks to the host's ServiceMainListener. onCreateView
 * inflates the layout and wires the icons. onActivityCreated then sets the title and wires the
 * buttons; this has to wait until then because each initBtn method finds its button through
 * getView(). Every button handler casts getBaseListener() to ServiceMainListener, so the host must
 * implement that interface or a click throws ClassCastException.
 */
package de.tormetra.rnv.ui.fragment.service;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import de.tormetra.rnv.R;
import de.tormetra.rnv.ui.fragment.RNVBaseFragment;
import de.tormetra.rnv.ui.listener.ServiceMainListener;
import de.tormetra.tafdroid.ui.CustomDialogBuilder;

public class ServiceMain extends RNVBaseFragment {

	public CustomDialogBuilder mDialogBuilder = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with attachToRoot false because the fragment manager adds the returned view to
		// container itself.
		View view = inflater.inflate(R.layout.fragment_service_main, container,
				false);

		ImageView imageViewFacebook = (ImageView) view
				.findViewById(R.id.main_imageView_facebook);
		imageViewFacebook.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The intent is built before the try so both branches share the action and the
				// BROWSABLE category and differ only in the data URI.
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				intent.addCategory(Intent.CATEGORY_BROWSABLE);
				try {
					// open the page in the Facebook app if it is installed
					getActivity().getPackageManager().getPackageInfo(
							"com.facebook.katana", 0);
					// getPackageInfo throws NameNotFoundException when the package is absent, so
					// reaching this line means the app is installed and can take the fb: URI;
					// otherwise the catch falls back to the web address.
					intent.setData(Uri.parse("fb://page/100000000000000"));
					startActivity(intent);
				} catch (PackageManager.NameNotFoundException e) {
					intent.setData(Uri
							.parse("https://www.facebook.com/100000000000000"));
					startActivity(intent);
				}
			}
		});

		ImageView imageViewTwitter = (ImageView) view
				.findViewById(R.id.main_imageView_twitter);
		imageViewTwitter.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				intent.addCategory(Intent.CATEGORY_BROWSABLE);
				// Unlike the first icon, there is no installed-app check here: the https URL goes
				// to whatever activity handles it.
				intent.setData(Uri.parse("https://www.twitter.com/ExampleTransit"));
				startActivity(intent);
			}
		});
		ImageView imageViewYouTube = (ImageView) view
				.findViewById(R.id.main_imageView_youtube);
		imageViewYouTube.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				intent.addCategory(Intent.CATEGORY_BROWSABLE);
				intent.setData(Uri
						.parse("https://www.youtube.com/user/exampleTransit"));
				startActivity(intent);
			}
		});

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		// The order of the init calls below does not matter, since each one wires a separate
		// button id.
		setCustomTitle(getString(R.string.activity_service_main));
		super.onActivityCreated(savedInstanceState);

		initBtnServiceTicketTypes();
		initBtnServiceFaq();
		initBtnImpressum();
		initBtnInfo();
		initBtnTellAFriend();
		initBtnAGB();
		initBtnPrivacy();
		initBtnNetPlans();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/*
	 * BUTTONS
	 */

	private void initBtnTellAFriend() {
		// The listener is looked up when the user taps, not when the button is wired, so the click
		// goes to whatever getBaseListener() returns at that moment.
		getView().findViewById(R.id.btn_tell_a_friend).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						((ServiceMainListener) getBaseListener())
								.openTellAFriend();
					}
				});
	}

	private void initBtnServiceTicketTypes() {
		// The same Bundle instance, built once here, is passed on every click; the title string is
		// resolved now, during onActivityCreated.
		final Bundle extras = new Bundle();
		extras.putString("info_item", "tickettypes");
		extras.putString("info_title",
				getString(R.string.activity_service_tickettypes));
		getView().findViewById(R.id.btn_ticket_types).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						((ServiceMainListener) getBaseListener())
								.openTicketTypes(extras);
					}
				});
	}

	private void initBtnServiceFaq() {
		// Same pattern as the ticket types button, with the item key set to faq.
		final Bundle extras = new Bundle();
		extras.putString("info_item", "faq");
		extras.putString("info_title", getString(R.string.activity_service_faq));
		Button bt = (Button) getView().findViewById(R.id.btn_faq);
		bt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((ServiceMainListener) getBaseListener()).openFAQ(extras);
			}
		});
	}

	private void initBtnImpressum() {
		Button bt = (Button) getView().findViewById(R.id.btn_impressum);
		bt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((ServiceMainListener) getBaseListener()).openImprint();
			}
		});
	}

	private void initBtnInfo() {
		View btn = getView().findViewById(R.id.btn_info);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				((ServiceMainListener) getBaseListener()).openAppInfo();
				// Unlike the other buttons, this one also reports the tap as user input after
				// asking the host to open the info screen.
				notifyListenerAboutUserInput();
			}
		});
	}

	private void initBtnAGB() {
		Button bt = (Button) getView().findViewById(R.id.btn_agb);
		bt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((ServiceMainListener) getBaseListener()).openAGB();
			}
		});
	}

	private void initBtnPrivacy() {
		Button bt = (Button) getView().findViewById(R.id.btn_privacy);
		bt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((ServiceMainListener) getBaseListener()).openPrivacy();
			}
		});
	}

	private void initBtnNetPlans() {
		Button bt = (Button) getView().findViewById(R.id.btn_net_plans);
		bt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((ServiceMainListener) getBaseListener()).openNetPlan();
			}
		});
	}
}
