/*
 * Builds the campaign pages URL from the module's resource URI, the install date and an optional
 * subregion, then sends it as a GET.
 */
package de.ixrolor.baselib.server;

import android.text.TextUtils;

import de.ixrolor.baselib.logic.objects.ServerModules;
import de.tormetra.tafdroid.server.ServerRequest;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class RestModuleCampaign extends RestModule implements IRestModuleCampaign {
	public RestModuleCampaign(ServerModules.ServerModule module) { super(module); }

	@Override
	public ServerRequest getPages(String subregionKey, long installDate) {
		// Calculate install date string
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		// The date is taken in the device's default time zone, so the day sent depends on where
		// the device is.
		dateFormat.setTimeZone(TimeZone.getDefault());
		String date = dateFormat.format(installDate);

		// The path is appended with no separator, so the resource URI must end in a slash.
		// Subregion "12" adds "&subregion=12", while "", null or "-1" add nothing.
		String url = module.getResourceURI() + String.format("pages?displayAt=BOTH&freshInstall=%s", date);
		if( !TextUtils.isEmpty(subregionKey) && !subregionKey.equalsIgnoreCase("-1") ) {
			url += "&subregion=" + subregionKey;
		}
		return this.sendRequest(url);
	}
}
