/*
 * Loads news info items in the background into a NewsServerTaskAnswer, then posts that answer on
 * the app event bus after the base class has finished its own post-execute step.
 */
package de.tormetra.rnv.server;

import de.tormetra.rnv.DIObjectTree;
import de.tormetra.rnv.model.NewsServerTaskAnswer;
import de.tormetra.rnv.ui.fragment.RNVBaseFragment;
import de.tormetra.rnv.util.RESTUtil;
import de.tormetra.rnv.util.ui.RNVBaseServerTask;

public class NewsInfoItemTask extends RNVBaseServerTask {

	public NewsInfoItemTask(RNVBaseFragment fragment) {
		super(fragment);
	}

	public NewsServerTaskAnswer newsServerTaskAnswer;

	@Override
	protected Void doInBackground(Void... params) {
		newsServerTaskAnswer = new NewsServerTaskAnswer();
		this.serverRequest = RESTUtil.getNews();
		newsServerTaskAnswer.setInfoItems(RESTUtil.getInfoItems(serverRequest
				.getResponseAsJSONArray()));
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		// Subscribers receive the answer by its NewsServerTaskAnswer type; it was created at the
		// start of doInBackground.
		DIObjectTree.getInstance().provideEventBus().post(newsServerTaskAnswer);
	}
}
