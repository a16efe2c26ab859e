/*
 * Walks sign-up through RegisterActivity, its confirmation dialog, InfoCollectorService and
 * InputCodeActivity against a local ApiServer. It then checks what ends up in the shared
 * preferences and the AccountManager. Results pass between screens by hand through receiveResult.
 * The code comes from the server's outbox and is either typed into the PinView or wrapped in a
 * hand-built SMS PDU and broadcast. The field codeScreen is set by confirmAndGetCodeScreen and
 * used later as the request intent, so that helper must run first. Tests that build
 * RegisterActivity directly set seen_introduction_1 first; the one that does not expects
 * IntroductionActivity to start.
 */
package id.telepon.android.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dpizarro.pinview.library.PinView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.UUID;

import cn.pedant.SweetAlert.SweetAlertDialog;
import id.telepon.android.R;
import id.telepon.android.TestHost;
import id.telepon.android.activity.MainActivity;
import server.ApiServer;

/** Sign-up from MainActivity's first start to its RESULT_OK, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest {

    private ApiServer server;
    /**
     * The intent that opened InputCodeActivity; set by confirmAndGetCodeScreen and used as the
     * request key when the code screen's result is passed back.
     */
    private Intent codeScreen;

    @Before
    public void setUp() throws Exception {
        TestHost.prepare();
        server = TestHost.startServer();
    }

    @After
    public void tearDown() throws Exception {
        TestHost.stop(server);
    }

    /**
     * Builds RegisterActivity from the given intent, which may be null, and selects the first
     * country entry. The tests then expect the +62 prefix and country ID from that selection.
     */
    private RegisterActivity register(Intent intent) {
        RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class, intent).setup().get();
        ((Spinner) activity.findViewById(R.id.country_spinner)).setSelection(0);
        return activity;
    }

    /**
     * Sets the number field and calls the continue action directly, without an options menu;
     * validation of the number runs on that action.
     */
    private static void enterNumber(RegisterActivity activity, String number) {
        ((EditText) activity.findViewById(R.id.input_box)).setText(number);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_continue));
    }

    /** Confirms the number and returns the code screen that the server's reply opens. */
    private InputCodeActivity confirmAndGetCodeScreen(RegisterActivity activity) throws Exception {
        // The confirmation must show the full international number: both 081234567 and 81234567
        // are expected to become +6281234567.
        MaterialDialog confirm = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(confirm.getContentView().getText().toString().contains("+6281234567"));
        confirm.getActionButton(DialogAction.POSITIVE).performClick();
        // Waits until the server's reply makes the activity start InputCodeActivity; peek leaves
        // the intent queued so it can be taken below.
        TestHost.waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null
                && shadowOf(activity).peekNextStartedActivityForResult().intent.getComponent().getClassName().equals(InputCodeActivity.class.getName()));
        // Robolectric does not run started services by itself, so the collector's intent is
        // handled synchronously here; the first test's reg_device check depends on this.
        Intent collect = shadowOf(activity).getNextStartedService();
        Robolectric.buildIntentService(InfoCollectorService.class, collect).create().handleIntent();
        codeScreen = shadowOf(activity).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(InputCodeActivity.class, codeScreen).setup().get();
    }

    private String sentCode() {
        // The newest outbox entry is taken as this test's code message; it must be addressed to
        // +6281234567.
        String sms = server.outbox().get(server.outbox().size() - 1);
        assertTrue(sms.startsWith("SMS to +6281234567: "));
        // Keeps the four digits between ": " and the next space, so "SMS to +6281234567: 4821 x"
        // gives "4821". If nothing matches, replaceAll returns the whole message unchanged.
        return sms.replaceAll(".*: (\\d{4}) .*", "$1");
    }

    @Test
    public void signUpRegistersTheDeviceAndReturnsOkToTheMainScreen() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // On a first start with nothing registered, MainActivity opens RegisterActivity for a
        // result; that intent is also the request key at the end.
        ShadowActivity.IntentForResult toRegister = shadowOf(main).getNextStartedActivityForResult();
        RegisterActivity activity = register(toRegister.intent);
        // Without seen_introduction_1, RegisterActivity first opens the introduction screen.
        assertEquals(IntroductionActivity.class.getName(), shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
        // Device registration completes in the background before any number is entered and must
        // leave a non-empty dev_token.
        TestHost.waitFor(() -> TestHost.prefs().getBoolean("dev_registered", false));
        assertFalse(TestHost.prefs().getString("dev_token", "").isEmpty());

        enterNumber(activity, "081234567");
        InputCodeActivity input = confirmAndGetCodeScreen(activity);
        // reg_device was filled by the InfoCollectorService run inside the helper.
        assertTrue(TestHost.prefs().getString("reg_device", "").contains("model"));
        ((PinView) input.findViewById(R.id.pin_view)).setText(sentCode());
        TestHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof SweetAlertDialog);
        SweetAlertDialog done = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(SweetAlertDialog.SUCCESS_TYPE, done.getAlerType());
        assertTrue(TestHost.prefs().getBoolean("registered", false));
        // The local number 081234567 is stored as +6281234567, and the country comes from the
        // spinner selection.
        assertEquals("+6281234567", TestHost.prefs().getString("profile_phone_no", null));
        assertEquals("ID", TestHost.prefs().getString("country", null));
        AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
        Account account = accounts.getAccountsByType("id.telepon.android")[0];
        assertEquals("+6281234567", account.name);
        // The password is the secret token itself, a UUID from the server stand-in.
        String password = accounts.getPassword(account);
        // Round-tripping through UUID.fromString matches only when the password is already a
        // canonical lower-case UUID; any other text throws or differs.
        assertEquals(password, UUID.fromString(password).toString());

        // Confirming the success dialog finishes InputCodeActivity with RESULT_OK. The next steps
        // carry that result up through RegisterActivity to MainActivity by hand.
        done.findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(input).getResultCode());
        shadowOf(activity).receiveResult(codeScreen, Activity.RESULT_OK, null);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        shadowOf(main).receiveResult(toRegister.intent, Activity.RESULT_OK, null);
        // MainActivity stays open after an OK registration result.
        assertFalse(main.isFinishing());
    }

    @Test
    public void wrongCodeShowsTheServersMessage() throws Exception {
        TestHost.prefs().edit().putBoolean("seen_introduction_1", true).commit();
        RegisterActivity activity = register(null);
        enterNumber(activity, "81234567");
        InputCodeActivity input = confirmAndGetCodeScreen(activity);
        String code = sentCode();
        ((PinView) input.findViewById(R.id.pin_view)).setText(code.equals("0000") ? "1111" : "0000");
        TestHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof SweetAlertDialog);
        SweetAlertDialog error = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(SweetAlertDialog.ERROR_TYPE, error.getAlerType());
        assertEquals("Invalid verification code", ((android.widget.TextView) error.findViewById(cn.pedant.SweetAlert.R.id.content_text)).getText().toString());
        assertFalse(TestHost.prefs().getBoolean("registered", false));
    }

    /** A GSM SMS-DELIVER PDU from the number with the text (7-bit alphabet, digits and letters only). */
    private static byte[] pdu(String from, String text) {
        // Bytes are written in order: fixed header bytes, the digit count and the sender digits,
        // two fixed zero bytes, a fixed seven-byte field, then the text length and the packed
        // text.
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        // Only the '+' is dropped; the count written next is in digits, not bytes.
        String digits = from.replace("+", "");
        out.write(0x00);
        out.write(0x04);
        out.write(digits.length());
        out.write(0x91);
        // Digits are stored two per byte, with the second digit in the high nibble and an odd
        // count padded with F. For 628 the bytes are 0x26 and 0xF8.
        String padded = digits.length() % 2 == 0 ? digits : digits + "F";
        for (int i = 0; i < padded.length(); i += 2) {
            out.write(Character.digit(padded.charAt(i + 1), 16) << 4 | Character.digit(padded.charAt(i), 16));
        }
        out.write(0x00);
        out.write(0x00);
        out.write(new byte[]{0x62, 0x21, 0x61, 0x00, 0x00, 0x00, 0x00}, 0, 7);
        // The length is the character count, not the number of packed bytes.
        out.write(text.length());
        // Packs each character into 7 bits, lowest bits first, carrying the leftover bits in acc.
        // For "12" (0x31, 0x32) the bytes are 0x31 then 0x19. '@' is written as 0 and every other
        // character as its char code.
        int bits = 0, acc = 0;
        for (char c : text.toCharArray()) {
            acc |= (c == '@' ? 0 : c) << bits;
            bits += 7;
            while (bits >= 8) {
                out.write(acc & 0xff);
                acc >>= 8;
                bits -= 8;
            }
        }
        // Flushes the remaining 1 to 7 bits. For an 8-character text, 56 bits fill exactly 7
        // bytes, bits is 0 here, and no extra byte is written.
        if (bits > 0) {
            out.write(acc & 0xff);
        }
        return out.toByteArray();
    }

    @Test
    public void verificationSmsIsReadAndRegistersTheDevice() throws Exception {
        TestHost.prefs().edit().putBoolean("seen_introduction_1", true).commit();
        RegisterActivity activity = register(null);
        enterNumber(activity, "81234567");
        InputCodeActivity input = confirmAndGetCodeScreen(activity);
        // Takes the message text after ": " and delivers it as an incoming 3gpp SMS broadcast from
        // another number, instead of typing the code.
        String sms = server.outbox().get(server.outbox().size() - 1);
        input.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{pdu("+62811000", sms.substring(sms.indexOf(": ") + 2))}).putExtra("format", "3gpp"));
        TestHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof SweetAlertDialog);
        assertEquals(SweetAlertDialog.SUCCESS_TYPE, ((SweetAlertDialog) ShadowDialog.getLatestDialog()).getAlerType());
        assertTrue(TestHost.prefs().getBoolean("registered", false));
    }

    @Test
    public void shortOrBlankNumberShowsTheFieldErrorAndSendsNothing() {
        TestHost.prefs().edit().putBoolean("seen_introduction_1", true).commit();
        RegisterActivity activity = register(null);
        // A three-digit number and a blank one must both fail on the field: an error is set, no
        // confirmation dialog appears, and the outbox stays empty.
        for (String number : new String[]{"812", "   "}) {
            enterNumber(activity, number);
            assertNotNull(((EditText) activity.findViewById(R.id.input_box)).getError());
            assertEquals(null, ShadowDialog.getLatestDialog());
        }
        assertTrue(server.outbox().isEmpty());
    }
}
