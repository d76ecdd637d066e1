/*
 * Shows one news item on a detail screen. onActivityCreated reads the item ID from the arguments
 * or the saved state. If a text is present, it fills the views at once; otherwise it registers on
 * the Otto event bus and starts NewsInfoItemTask. showDetail handles the NewsServerTaskAnswer from
 * the bus, finds the item by ID and fills the views. If the item has an image URL, it starts
 * ImageLoaderTask, and showImage displays the Bitmap. A missing item opens a dialog that leads
 * back to the news list, and onDestroyView unregisters from the bus.
 */
package de.tormetra.rnv.ui.fragment.news;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.otto.Subscribe;

import de.ixrolor.baselib.ui.fragments.BaseFragment;
import de.tormetra.rnv.DIObjectTree;
import de.tormetra.rnv.R;
import de.tormetra.rnv.model.InfoItem;
import de.tormetra.rnv.model.NewsServerTaskAnswer;
import de.tormetra.rnv.server.ImageLoaderTask;
import de.tormetra.rnv.server.NewsInfoItemTask;
import de.tormetra.rnv.ui.fragment.RNVBaseFragment;
import de.tormetra.tafdroid.Log;

import java.util.Iterator;

import org.apache.commons.lang3.StringUtils;

public class NewsDetailFragment extends RNVBaseFragment {
    private ViewGroup container;
    /**
     * ID of the item to show, compared against each InfoItem's element ID in showDetail.
     */
    private String infoItemID;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.container = container;
        return inflater.inflate(R.layout.fragment_news_details, this.container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        this.setCustomTitle(this.getString(R.string.activity_service_news));
        super.onActivityCreated(savedInstanceState);
        Bundle arguments;
        // After recreation the saved state holds a copy of all original arguments (see
        // onSaveInstanceState), so both bundles offer the same keys.
        if (savedInstanceState == null) {
            arguments = this.getArguments();
        } else {
            arguments = savedInstanceState;
        }

        this.infoItemID = arguments.getString("elementID");
        // Both image views start hidden and only appear once showDetail finds an image URL and the
        // loader delivers a Bitmap.
        this.getView().findViewById(R.id.news_detail_image_progress).setVisibility(View.GONE);
        this.getView().findViewById(R.id.news_detail_image).setVisibility(View.GONE);
        // A live ticker item brings its title, text and date along; it is not in the news list.
        if (arguments.containsKey("text")) {
            ((TextView) this.getView().findViewById(R.id.news_detail_hdr_date)).setText(arguments.getString("dateAsString"));
            ((TextView) this.getView().findViewById(R.id.news_detail_hdr_title)).setText(Html.fromHtml(arguments.getString("title")).toString());
            ((TextView) this.getView().findViewById(R.id.news_detail_post_body)).setText(arguments.getString("text"));
            return;
        }
        // Registering before starting the task means the answer cannot arrive before a subscriber
        // exists. The live ticker path returns earlier and never registers.
        DIObjectTree.getInstance().provideEventBus().register(this);
        new NewsInfoItemTask(this).execute(new Void[0]);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Copies every argument so that elementID and the optional ticker fields survive
        // recreation and are read back in onActivityCreated.
        outState.putAll(this.getArguments());
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Otto throws IllegalArgumentException for an object that is not registered. This happens
        // after the live ticker path, or after showDetail has already unregistered for a missing
        // item.
        try {
            DIObjectTree.getInstance().provideEventBus().unregister(this);
        } catch (IllegalArgumentException e) {
            Log.e("Unregister Otto-Bus", e.getMessage());
        }

    }

    @Subscribe
    public void showDetail(NewsServerTaskAnswer newsServerTaskAnswer) {
        InfoItem correctItem = null;

        if (newsServerTaskAnswer.getInfoItems() != null) {
            Iterator<InfoItem> it = newsServerTaskAnswer.getInfoItems().iterator();
            while (it.hasNext()) {
                InfoItem infoItem = it.next();
                // StringUtils.equals treats two nulls as equal, so a null ID matches only an item
                // whose element ID is also null; the first match wins.
                if (StringUtils.equals(infoItem.getElementId(), this.infoItemID)) {
                    correctItem = infoItem;
                    break;
                }
            }
        }

        // Reached when the answer has no item list or no item carries this ID.
        if (correctItem == null) {
            // The requested news item no longer exists: inform the user and go back to the list
            DIObjectTree.getInstance().provideEventBus().unregister(this);
            AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
            ab.setMessage("Die angefragte News konnte leider nicht mehr gefunden werden.");
            ab.setTitle("News");
            ab.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    ((NewsDetailListener)NewsDetailFragment.this.getBaseListener()).openNewsList(NewsDetailFragment.this.getString(R.string.activity_service_news));
                }
            });
            AlertDialog alertDialog = ab.create();
            alertDialog.show();
            return;
        }
        ((TextView) this.getView().findViewById(R.id.news_detail_hdr_date)).setText( correctItem.getTime() );
        ((TextView) this.getView().findViewById(R.id.news_detail_hdr_title)).setText( Html.fromHtml(correctItem.getTitle()).toString() );
        ((TextView) this.getView().findViewById(R.id.news_detail_post_body)).setText( Html.fromHtml(correctItem.getText()).toString() );

        // isEmpty covers both null and "" URLs; in that case the image stays hidden and nothing is
        // loaded.
        if(!StringUtils.isEmpty(correctItem.getImageURL())) {
            this.getView().findViewById(R.id.news_detail_image).setVisibility(View.GONE);
            this.getView().findViewById(R.id.news_detail_image_progress).setVisibility(View.VISIBLE);
            new ImageLoaderTask(this, correctItem.getImageURL()).execute(new Void[0]);
        }

    }

    /**
     * Receives any Bitmap posted on the bus while registered; it swaps the progress indicator for
     * the image.
     */
    @Subscribe
    public void showImage(Bitmap bitmap) {
        this.getView().findViewById(R.id.news_detail_image).setVisibility(View.VISIBLE);
        ((ImageView) this.getView().findViewById(R.id.news_detail_image)).setImageBitmap(bitmap);
        this.getView().findViewById(R.id.news_detail_image_progress).setVisibility(View.GONE);
    }

    /**
     * The object returned by getBaseListener must implement this, or the cast in the dialog's OK
     * handler fails.
     */
    public interface NewsDetailListener extends BaseFragment.BaseListener {
        public void openNewsList(String title);
    }
}
