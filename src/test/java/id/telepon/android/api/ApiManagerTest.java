/*
 * Exercises ApiManager against a local ApiServer that TestHost starts before each test and stops
 * after it, so every test begins with a fresh server state. Sign-up, wallet and buzz calls, number
 * lookup, directory search and country detection are each checked through their public results.
 * Callback-style methods are turned into blocking calls by await, while sendAction,
 * sendPurchaseToken, lookupNumber and search are called directly and return their result. The SMS
 * outbox recorded by the server is the only way the sign-up code reaches the test.
 */
package id.telepon.android.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CompletableFuture;

import id.telepon.android.CallerIDResult;
import id.telepon.android.TestHost;
import id.telepon.android.inject.CountryDetector;
import roboguice.RoboGuice;
import server.ApiServer;

/** The API client against the server stand-in: the rules that sign-up, the wallet and lookups rest on. */
@RunWith(RobolectricTestRunner.class)
public class ApiManagerTest {

    private ApiServer server;
    private ApiManager api;

    @Before
    public void setUp() throws Exception {
        server = TestHost.startServer();
        api = new ApiManager(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() throws Exception {
        TestHost.stop(server);
    }

    /**
     * Bridges a callback API to a blocking call: the callback completes a CompletableFuture with
     * the result or the error, the test waits until it is done, and get() then returns the
     * JsonObject or rethrows the error wrapped in an ExecutionException.
     */
    private static JsonObject await(java.util.function.Consumer<FutureCallback<JsonObject>> call) throws Exception {
        CompletableFuture<JsonObject> reply = new CompletableFuture<>();
        call.accept((e, result) -> {
            if (e != null) {
                reply.completeExceptionally(e);
            } else {
                reply.complete(result);
            }
        });
        TestHost.waitFor(reply::isDone);
        return reply.get();
    }

    private String lastCode() {
        // Reads only the newest message in the outbox, so it must be called right after the
        // requestToken whose code is wanted; an empty outbox makes get(-1) throw.
        String sms = server.outbox().get(server.outbox().size() - 1);
        // Keeps only the four digits that follow ": " and precede a space, e.g. "Your code: 4821
        // expires" gives "4821"; a message without that shape comes back unchanged.
        return sms.replaceAll(".*: (\\d{4}) .*", "$1");
    }

    @Test
    public void signUpAcceptsTheSentCodeOrTheOfflineTokenAndNothingElse() throws Exception {
        JsonObject token = await(cb -> api.requestToken("+628123", cb));
        assertEquals("success", token.get("status").getAsString());
        String code = lastCode();
        // Picks a code that surely differs from the real one: if the sent code is "0000" the wrong
        // one is "1111", otherwise "0000".
        String wrong = code.equals("0000") ? "1111" : "0000";
        assertEquals("failed", await(cb -> api.registerDevice("+628123", wrong, "", "", "", "ID", cb)).get("status").getAsString());
        JsonObject ok = await(cb -> api.registerDevice("+628123", code, "", "", "", "ID", cb));
        assertEquals("success", ok.get("status").getAsString());
        assertFalse(ok.get("secretToken").getAsString().isEmpty());

        // A second number shows that the offlineToken returned by requestToken is accepted in
        // place of the SMS code.
        String offline = await(cb -> api.requestToken("+628999", cb)).get("offlineToken").getAsString();
        assertEquals("success", await(cb -> api.registerDevice("+628999", offline, "", "", "", "ID", cb)).get("status").getAsString());
    }

    @Test
    public void requestsNameTheRegisteredCallerAndStrangersAreRefused() throws Exception {
        // Before any number is registered the wallet request is refused, so the caller's identity
        // comes from registration alone.
        assertEquals("failed", await(cb -> api.getWalletInfo(cb)).get("status").getAsString());
        TestHost.registered(server, "+628555");
        JsonObject wallet = await(cb -> api.getWalletInfo(cb));
        assertEquals("success", wallet.get("status").getAsString());
        assertEquals(10, wallet.get("coin").getAsInt());
    }

    @Test
    public void buzzSpendsACoinUntilNoneAreLeftAndPurchasesAreRefused() throws Exception {
        TestHost.registered(server, "+628555");
        // The wallet starts at 10 coins, and each buzz reply carries the remaining balance, so ten
        // buzzes return 9, 8 … 0 in turn.
        for (int i = 9; i >= 0; i--) {
            assertEquals(i, api.sendAction("buzz", "p1").get("coin").getAsInt());
        }
        // An eleventh buzz at zero coins fails, and the wallet check below shows the balance
        // stayed at 0 rather than going negative.
        assertEquals("failed", api.sendAction("buzz", "p1").get("status").getAsString());
        assertEquals(0, await(cb -> api.getWalletInfo(cb)).get("coin").getAsInt());
        assertEquals("failed", api.sendPurchaseToken("{\"productId\":\"test_sub_1\"}", "sig").get("status").getAsString());
    }

    @Test
    public void lookupFindsUsersInLocalFormatThenTheDirectoryElseNothing() throws Exception {
        TestHost.registered(server, "+6281234567");
        TestHost.postAs("+6281234567", "profile/basic", "fullName=Budi&location=Jakarta");
        // The number is given in local form with its country; "081234567" in ID matches the user
        // registered as "+6281234567".
        CallerIDResult user = api.lookupNumber("081234567", "ID");
        assertTrue(user.isFound());
        assertEquals("Budi", user.getName());
        assertEquals("Jakarta", user.getLocation());
        assertFalse(user.getProfileId().isEmpty());

        // A number with no registered user falls back to the directory, which supplies a name and
        // an address.
        CallerIDResult business = api.lookupNumber("0215552001", "ID");
        assertEquals("Apotek Sentosa", business.getName());
        assertEquals("Jl. Sudirman No. 45", business.getAddress());

        assertFalse(api.lookupNumber("0219999999", "ID").isFound());
    }

    @Test
    public void searchListsMatchingDirectoryEntriesInTheServersOrder() throws Exception {
        // The two titles are asserted by position, so the order the server returns is kept by
        // search.
        JsonArray result = api.search("bandung").getAsJsonArray("result");
        assertEquals(2, result.size());
        assertEquals("Bengkel Jaya Motor", result.get(0).getAsJsonObject().get("title").getAsString());
        assertEquals("Restoran Sederhana Rasa", result.get(1).getAsJsonObject().get("title").getAsString());
        assertEquals(0, api.search("nowhere").getAsJsonArray("result").size());
    }

    @Test
    public void countryIsTheSimsElseTheNetworksElseTheOneSavedAtSignUp() {
        Context app = RuntimeEnvironment.getApplication();
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        CountryDetector detector = RoboGuice.getInjector(app).getInstance(CountryDetector.class);
        // The saved country is only the last fallback, used while both the SIM and network ISO
        // codes are empty.
        TestHost.prefs().edit().putString("country", "SG").commit();
        shadowOf(tm).setSimCountryIso("");
        shadowOf(tm).setNetworkCountryIso("");
        assertEquals("SG", detector.getCountry());
        // The network's lower-case ISO code is returned upper-cased, and it takes precedence over
        // the saved one.
        shadowOf(tm).setNetworkCountryIso("my");
        assertEquals("MY", detector.getCountry());
        // Once the SIM reports a country it wins over the network's.
        shadowOf(tm).setSimCountryIso("id");
        assertEquals("ID", detector.getCountry());
    }
}
