/*
 * Builds Ion requests against the endpoint from R.string.api_end_point. The asynchronous calls
 * hand a FutureCallback the parsed JSON. sendAction, sendPurchaseToken, search and lookupNumber
 * instead block on get() and throw whatever the request raised. request is the one place where the
 * base URL and headers are set, and each public method adds only its HTTP method, path and
 * parameters.
 */
package id.telepon.android.api;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.inject.Inject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.koushikdutta.ion.builder.Builders;

import java.io.File;

import id.telepon.android.CallerIDResult;
import id.telepon.android.R;
import id.telepon.android.inject.CountryDetector;
import roboguice.RoboGuice;
import roboguice.inject.InjectResource;

/**
 * The client of the app's server. Every request names who is asking: the registered phone number
 * and the country the phone is in.
 */
public class ApiManager {

	@Inject CountryDetector countryDetector;
	@Inject SharedPreferences sharedPreferences;
	@InjectResource(R.string.api_end_point) String apiEndPoint;

	private final Context context;

	public ApiManager(Context context) {
		this.context = context;
		// Injection happens here, so a plain new ApiManager(context) already has the preferences,
		// country detector and endpoint that request reads.
		RoboGuice.getInjector(context).injectMembers(this);
	}

	private Builders.Any.B request(String method, String path) {
		return Ion.with(context)
				.load(method, apiEndPoint + path)
				.setHeader("X-Phone", sharedPreferences.getString("profile_phone_no", ""))
				.setHeader("X-Country", countryDetector.getCountry());
	}

	/**
	 * Returns null for an absent key or an explicit JSON null, and otherwise the element's string
	 * form; a number such as 42 comes back as "42".
	 */
	private static String text(JsonObject o, String key) {
		JsonElement e = o.get(key);
		return e == null || e.isJsonNull() ? null : e.getAsString();
	}

	public void requestToken(String phone, FutureCallback<JsonObject> callback) {
		request("POST", "token").setBodyParameter("phone", phone).asJsonObject().setCallback(callback);
	}

	/**
	 * All six values go as form body parameters. The country here is the one passed in, separate
	 * from the detected country in the header.
	 */
	public void registerDevice(String phone, String code, String contacts, String network, String device,
			String country, FutureCallback<JsonObject> callback) {
		request("POST", "register")
				.setBodyParameter("phone", phone)
				.setBodyParameter("code", code)
				.setBodyParameter("contacts", contacts)
				.setBodyParameter("network", network)
				.setBodyParameter("device", device)
				.setBodyParameter("country", country)
				.asJsonObject().setCallback(callback);
	}

	/**
	 * getBasicProfile and updateProfile share the profile/basic path and are told apart by GET and
	 * POST.
	 */
	public void getBasicProfile(FutureCallback<JsonObject> callback) {
		request("GET", "profile/basic").asJsonObject().setCallback(callback);
	}

	public void updateProfile(String fullName, String description, String location, String email, String about,
			FutureCallback<JsonObject> callback) {
		request("POST", "profile/basic")
				.setBodyParameter("fullName", fullName)
				.setBodyParameter("description", description)
				.setBodyParameter("location", location)
				.setBodyParameter("email", email)
				.setBodyParameter("about", about)
				.asJsonObject().setCallback(callback);
	}

	public void uploadPicture(String path, FutureCallback<Response<String>> callback) {
		// The file is sent as the multipart field picture, typed image/jpeg. withResponse wraps
		// the body so the callback also sees the HTTP result.
		request("POST", "profile/picture").setMultipartFile("picture", "image/jpeg", new File(path))
				.asString().withResponse().setCallback(callback);
	}

	public void getProfessionalProfile(FutureCallback<JsonObject> callback) {
		request("GET", "profile/professional").asJsonObject().setCallback(callback);
	}

	public void updateProfessionalProfile(String title, String expertise, int yearsExp, String education,
			String major, int graduation, FutureCallback<JsonObject> callback) {
		// The two integers travel as decimal strings; for example, 5 becomes "5".
		request("POST", "profile/professional")
				.setBodyParameter("title", title)
				.setBodyParameter("expertise", expertise)
				.setBodyParameter("yearsExp", String.valueOf(yearsExp))
				.setBodyParameter("education", education)
				.setBodyParameter("major", major)
				.setBodyParameter("graduation", String.valueOf(graduation))
				.asJsonObject().setCallback(callback);
	}

	public void getProfile(String profileId, FutureCallback<JsonObject> callback) {
		request("GET", "profile/id/" + profileId).asJsonObject().setCallback(callback);
	}

	public void getWalletInfo(FutureCallback<JsonObject> callback) {
		request("GET", "wallet").asJsonObject().setCallback(callback);
	}

	public JsonObject sendAction(String action, String profileId) throws Exception {
		// Blocks the calling thread until the server answers.
		return request("POST", "action")
				.setBodyParameter("action", action)
				.setBodyParameter("profileId", profileId)
				.asJsonObject().get();
	}

	public JsonObject sendPurchaseToken(String purchaseData, String signature) throws Exception {
		return request("POST", "purchase")
				.setBodyParameter("purchaseData", purchaseData)
				.setBodyParameter("signature", signature)
				.asJsonObject().get();
	}

	/**
	 * Searches the directory: {status, result:[{title, address, city, phone:[...], website?}]}.
	 */
	public JsonObject search(String phrase) throws Exception {
		return request("GET", "search").addQuery("q", phrase).asJsonObject().get();
	}

	/**
	 * Looks a number up among the registered users and the directory.
	 */
	public CallerIDResult lookupNumber(String phone, String country) throws Exception {
		// Blocks until the reply arrives; a failed request throws from get().
		JsonObject reply = request("GET", "lookup")
				.addQuery("phone", phone)
				.addQuery("country", country)
				.asJsonObject().get();
		CallerIDResult result = new CallerIDResult();
		result.setPhoneNumber(phone);
		// Because of &&, found is read only after status equals success in any letter case.
		// {"status":"SUCCESS","found":true} gives true, while a status of error gives false
		// without reading found.
		result.setFound("success".equalsIgnoreCase(text(reply, "status")) && reply.get("found").getAsBoolean());
		// A not-found result carries only the queried phone number; every other field stays null.
		if (result.isFound()) {
			result.setName(text(reply, "name"));
			result.setLocation(text(reply, "location"));
			result.setAddress(text(reply, "address"));
			result.setDescription(text(reply, "description"));
			result.setPicture(text(reply, "picture"));
			result.setProfileId(text(reply, "profileId"));
		}
		return result;
	}
}
