/*
 * Holds the signed-in user's data and persists it, partly in the "ixrolor_prefs" shared
 * preferences and partly through the app's preference utility. login parses a server JSON response
 * into the fields, notifies listeners, works out whether the user differs from the last known one
 * and stores the raw JSON. initFromPreferences restores everything at startup and replays that
 * stored JSON through login. Several setters write straight through to storage, so
 * saveToPreferences also runs as a side effect of activation changes.
 */
package de.ixrolor.baselib.logic.objects;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;

import de.ixrolor.baselib.logic.BaseApp;
import de.tormetra.tafdroid.Log;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class contains all user related data.
 */
public class UserProfile {

	/**
	 * Called in list order: login tells each listener true, and setPaymentActivationPending calls
	 * each one only when the flag really changes.
	 */
	private ArrayList<UserProfileListener> mListeners = new ArrayList<UserProfile.UserProfileListener>();
	protected ArrayList<PaymentMethod> userPaymentMethods;
	private String userID;
	private String anonymousCustomerID;

	/**
	 * Both time-style setters assign the same value to both fields, so these two always stay equal
	 * once set.
	 */
	String timeStyleForConnections;
	String timeStyleForStationMonitor;

	public interface UserProfileListener {
		void onPaymentConfigurationChanged();

		void onLoginStateChanged(boolean isLoggedIn);
	}

	/**
	 * Returns false and leaves the profile unchanged when the JSON is malformed or lacks "userID",
	 * because getString throws before any field is touched; every other key is optional.
	 */
	public boolean login(String json) {
		try {
			JSONObject jo = new JSONObject(json);
			String userID = jo.getString("userID");
			String customerID = jo.optString("customerID");
			String number = jo.optString("msisdn");
			// optString yields "" for missing keys, so these strings become empty rather than
			// null; email goes straight into the field without a setter.
			email = jo.optString("email");
			final String providerID = jo.optString("providerID");
			String loginName = jo.optString("loginName");
			String resourceURI = jo.optString("resourceURI");
			// optLong gives 0 for a missing or non-numeric value, so after a successful login
			// currentRegion is never null.
			final Long currentRegion = jo.optLong("currentRegion");
			boolean needsSecurityQuestion = jo.optBoolean("needsSecurityQuestion", false);
			boolean needsContactInformation = jo.optBoolean("needsContactInformation", false);
			setUserID(userID);
			setCustomerID(customerID);
			setMsisdn(number);
			setProviderId(providerID);
			setUserName(loginName);
			setResourceURI(resourceURI);
			setCurrentRegion(currentRegion);
			setNeedsSecurityQuestion(needsSecurityQuestion);
			setNeedsContactInformation(needsContactInformation);

			for (UserProfileListener listener : mListeners) {
				listener.onLoginStateChanged(true);
			}
			// Don't change the order of this two lines!
			String lastKnownUserID = BaseApp.getInstance().getPrefUtility().getStringFromPreferences("lastKnownUserID", "");
			// The previous ID has to be fetched before the new one is written below; reversed, the
			// comparison would always match and userChanged would stay false. A missing stored ID
			// defaults to "", which counts as a change.
			setUserChanged(!userID.equals(lastKnownUserID));
			
			// Keeping the raw response lets initFromPreferences replay this same login at the next
			// start.
			BaseApp.getInstance().getPrefUtility().writeLoginString(json);
			BaseApp.getInstance().getPrefUtility().writeStringToPreferences("lastKnownUserID", userID);
			
			// Make sure to clear the login name if is not any of our login name possibilities
			if (!TextUtils.isEmpty(this.loginName) && !this.loginName.equals(loginName) && !this.loginName.equals(number) && !this.loginName.equals(email)) {
				// A remembered login name stays only if it equals the response's login name,
				// number or email; e.g. a stored "abc" against "xyz", "123" and "m@n" is cleared,
				// while an empty one is left alone.
				this.loginName = "";
			}

			
			// Also saves the whole profile, which persists userChanged and every field set above.
			clearPendingPaymentActivationCode();
			
			return true;
		} catch (JSONException e) {
			Log.d("UserProfile", "login failed", e);
			return false;
		}
	}

	/**
	 * Reads the shared preferences directly, and uses the preference utility for payment methods,
	 * the login JSON and time styles. setPendingPaymentActivationCode near the end always saves,
	 * so the restored state is written back even when no login is replayed.
	 */
	public void initFromPreferences() {

		if (dontRestore) return;
		
		SharedPreferences pref = BaseApp.getInstance().getSharedPreferences("ixrolor_prefs", Context.MODE_PRIVATE);
		setLoginName(pref.getString("username", ""));
		setStorePassword(pref.getBoolean("networkplan_flag1", false));
		setStorePurchasePassword(pref.getBoolean("networkplan_flag2", false));
		setPassword(pref.getString("networkplan_configuration", ""));

		setAnonymousCustomerID(pref.getString("anonymousCustomerID", ""));

		// Only provisional: a successful replayed login below recomputes it from the last known
		// user ID.
		setUserChanged(pref.getBoolean("userChanged", false));

		// Defaults to true when never saved, so an unsaved profile always goes through the check
		// below.
		boolean migrationAssistantRequired = pref.getBoolean("migrationAssistantRequired", true);
		
		Log.i("UserProfile", "migration from preferences: " + migrationAssistantRequired);
		
		// Migration stays required only when a login name or a stored "number" exists; in both
		// cases both password-storing flags are switched off, and the later save persists that.
		if (migrationAssistantRequired) {
			String number = pref.getString("number", "");
			if (TextUtils.isEmpty(getLoginName()) && TextUtils.isEmpty(number)) {// no login credentials
				migrationAssistantRequired = false;
			} else {
				migrationAssistantRequired = true;
			}
			setStorePassword(false);
			setStorePurchasePassword(false);
		}
		
		Log.i("UserProfile", "migration: " + getLoginName());
		Log.i("UserProfile", "migration: " + pref.getString("number", ""));
		Log.i("UserProfile", "migration: " + migrationAssistantRequired);
		
		
		setMigrationAssistantRequired(migrationAssistantRequired);

		if (BaseApp.getInstance().getPrefUtility().containsUserPaymentMethods()) {
			try {
				userPaymentMethods = BaseApp.getInstance().getPrefUtility().getUserPaymentMethods();
			} catch (Exception e) {
				userPaymentMethods = new ArrayList<PaymentMethod>();

				JSONArray tmpJSONArray;
				PaymentMethod tmpPM;
				Gson gson = new Gson();
				try {
					tmpJSONArray = new JSONArray(BaseApp.getInstance().getPrefUtility().getUserPaymentMethodsString());
					for (int i = 0; i < tmpJSONArray.length(); i++) {
						tmpPM = gson.fromJson(tmpJSONArray.getString(i).toString(), PaymentMethod.class);
						userPaymentMethods.add(tmpPM);
					}
				} catch (JSONException e1) {
					Log.e("UserProfile", "Failed to read user payment method");
				}
			}
		}

		// Read before login, which clears and saves them.
		boolean paymentActivationPending = pref.getBoolean("paymentActivationPending", false);
		// login would reset these values to false and null, so they are captured here and restored
		// by the two setters after it.
		String activationCode = pref.getString("paymentActivationCode", "");

		String loginData = BaseApp.getInstance().getPrefUtility().getLoginString();
		if (!TextUtils.isEmpty(loginData)) {
			login(loginData);
		}

		// setPaymentActivationPending saves and notifies listeners only if the restored flag
		// differs from the false that login left behind.
		setPaymentActivationPending(paymentActivationPending);
		setPendingPaymentActivationCode(activationCode);
		
		// Assign the providerBillingMsisdn from user payment method,
		// if available the number is the same, so no need to override it.
		if (userPaymentMethods != null) {
			// Only the first method named "PROVIDER_BILLING" is looked at; its non-empty msisdn,
			// if it differs from the current one, replaces msisdn and providerId together.
			for (PaymentMethod userPaymentMethod : userPaymentMethods) {
				if (userPaymentMethod.getMethodName().equals("PROVIDER_BILLING")) {
					String msisdn = userPaymentMethod.getParam("msisdn");
					if (!TextUtils.isEmpty(msisdn) && !msisdn.equals(getMsisdn())) {
						setMsisdn(msisdn);
						setProviderId(userPaymentMethod.getParam("providerID"));
					}
					break;
				}
			}
		}
		
		// Each call overwrites both fields and both keys, so the second call wins: a stored "A"
		// for connections and "B" for the station monitor leaves both at "B".
		setTimeStyleForConnections(pref.getString("timeStyleForConnections", ""));
		setTimeStyleForStationMonitor(pref.getString("timeStyleForStationMonitor", ""));
		
	}

	/**
	 * Writes this class's own keys through one editor committed synchronously; payment methods go
	 * through the preference utility, and time styles are not written here.
	 */
	public void saveToPreferences() {
		SharedPreferences pref = BaseApp.getInstance().getSharedPreferences("ixrolor_prefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();

		editor.putString("username", getLoginName());
		editor.putBoolean("networkplan_flag1", isStorePassword());
		editor.putBoolean("networkplan_flag2", isStorePurchasePassword());
		editor.putString("networkplan_configuration", getPassword());

		editor.putBoolean("userChanged", isUserChanged());
		
		// TextUtils.isEmpty also covers null, so an empty ID never erases a stored one.
		if (!TextUtils.isEmpty(getAnonymousCustomerID())) {
			editor.putString("anonymousCustomerID", getAnonymousCustomerID());
		}

		// A null list removes the stored methods, while an empty list is written as empty.
		if (getUserPaymentMethods() != null) {
			BaseApp.getInstance().getPrefUtility().writeUserPaymentMethodsString(getUserPaymentMethods());
		} else {
			BaseApp.getInstance().getPrefUtility().removeUserPaymentMethods();
		}

		editor.putBoolean("paymentActivationPending", isPaymentActivationPending());
		editor.putString("paymentActivationCode", getPendingPaymentActivationCode());
		editor.putBoolean("migrationAssistantRequired", isMigrationAssistantRequired());

		editor.commit();
	}

	private String loginName;

	private String msisdn;
	private String providerId;


	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}


	public String getLoginName() {
		return loginName;
	}

	public String getMsisdn() {
		return msisdn;
	}

	public void setMsisdn(String msisdn) {
		this.msisdn = msisdn;
	}

	public void setProviderId(String providerId) {
		this.providerId = providerId;
	}

	private Long currentRegion;
	private Long currentSubregion;

	
	private Date statisticTimestamp;

	private String email;
	private String userName;
	private String password;

	private Date birthDate;


	private String lastName;
	private String firstName;
	private boolean storePassword;
	private boolean storePurchasePassword;
	private String customerID;
	private String resourceURI;
	private boolean migrationAssistantRequired;
	
	private boolean needsSecurityQuestion;
	private boolean needsContactInformation;
	protected boolean paymentActivationPending = false;
	protected String pendingPaymentActivationCode;
	
	private boolean userChanged = false;
	private boolean dontRestore = false;
	


	public void setCurrentRegion(Long id) {
		this.currentRegion = id;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public boolean isStorePassword() {
		return storePassword;
	}

	public void setStorePassword(boolean storePassword) {
		this.storePassword = storePassword;
	}

	public boolean isStorePurchasePassword() {
		return storePurchasePassword;
	}

	public void setStorePurchasePassword(boolean storePasswordForPurchase) {
		this.storePurchasePassword = storePasswordForPurchase;
	}

	public void setUserID(String userID) {
		this.userID = userID;
	}

	public void setCustomerID(String customerID) {
		this.customerID = customerID;
	}

	public void setResourceURI(String resourceURI) {
		this.resourceURI = resourceURI;
	}

	public boolean isMigrationAssistantRequired() {
		return migrationAssistantRequired;
	}

	public void setMigrationAssistantRequired(boolean migrationAssistantRequired) {
		this.migrationAssistantRequired = migrationAssistantRequired;
	}

	public void setNeedsSecurityQuestion(boolean needsSecurityQuestion) {
		this.needsSecurityQuestion = needsSecurityQuestion;
	}
	
	public void setNeedsContactInformation(boolean needsContactInformation) {
		this.needsContactInformation = needsContactInformation;
	}
	
	public ArrayList<PaymentMethod> getUserPaymentMethods() {
		return userPaymentMethods;
	}

	public boolean isPaymentActivationPending() {
		return paymentActivationPending;
	}

	public void setPaymentActivationPending(boolean paymentActivationPending) {
		// An equal value does nothing: no save and no listener calls.
		if (this.paymentActivationPending != paymentActivationPending) {
			this.paymentActivationPending = paymentActivationPending;
			saveToPreferences();
			for (UserProfileListener l : mListeners) {
				l.onPaymentConfigurationChanged();
			}
		}
	}

	public String getPendingPaymentActivationCode() {
		return pendingPaymentActivationCode;
	}

	public void setPendingPaymentActivationCode(String pendingPaymentActivationCode) {
		this.pendingPaymentActivationCode = pendingPaymentActivationCode;
		// Each call saves the whole profile, even when the code is null.
		saveToPreferences();
	}
	
	public void clearPendingPaymentActivationCode() {
		// Sets the fields directly rather than through setPaymentActivationPending, so listeners
		// are not told even if the flag was true.
		pendingPaymentActivationCode = null;
		paymentActivationPending = false;
		saveToPreferences();
	}
	
	public boolean isUserChanged() {
		return userChanged;
	}

	protected void setUserChanged(boolean userChanged) {
		this.userChanged = userChanged;
	}

	public String getAnonymousCustomerID() {
		return anonymousCustomerID;
	}

	public void setAnonymousCustomerID(String anonymousCustomerID) {
		this.anonymousCustomerID = anonymousCustomerID;
	}

	public void setTimeStyleForStationMonitor(String timeStyle) {
		this.timeStyleForStationMonitor = timeStyle;
		this.timeStyleForConnections = timeStyle;

		BaseApp.getInstance().getPrefUtility().writeStringToPreferences("timeStyleForConnections", timeStyleForConnections);
		BaseApp.getInstance().getPrefUtility().writeStringToPreferences("timeStyleForStationMonitor", timeStyleForStationMonitor);
	}
	
	public void setTimeStyleForConnections(String timeStyle) {
		this.timeStyleForStationMonitor = timeStyle;
		this.timeStyleForConnections = timeStyle;
		
		BaseApp.getInstance().getPrefUtility().writeStringToPreferences("timeStyleForConnections", timeStyleForConnections);
		BaseApp.getInstance().getPrefUtility().writeStringToPreferences("timeStyleForStationMonitor", timeStyleForStationMonitor);
	}
	
	@Override
	public String toString() {
		// The loginName entry prints the userName field, which login fills from the response's
		// "loginName" key, not the loginName field.
		return "UserProfileTransfer [" + "userID=" + userID + ", customerID="
				+ customerID + ", firstName=" + firstName + ", lastName="
				+ lastName + ", birthDate=" + birthDate + ", email=" + email
				+ ", msisdn=" + msisdn + ", loginName=" + userName
				+ ", resourceURI=" + resourceURI + ", currentRegion=" + currentRegion
				+ ", currentSubregion=" + currentSubregion
				+ ", activatedProviderBillingWeb=" + ", statisticTimestamp="
				+ statisticTimestamp + "]";
	}

}
