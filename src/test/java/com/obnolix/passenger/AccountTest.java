/*
 * Drives the passenger app's account screens end to end under Robolectric, with TaxiServer
 * answering. Tests click real views, follow the activities those clicks start through Host.next,
 * and poll with Host.until where a reply or a timer lands later. Most tests reach their screen
 * through the private helpers: toLogin goes through Splash to Login, and toVerification requests a
 * code from there. Codes are read back with TaxiServer.lastCode. sms builds a raw SMS-DELIVER PDU
 * and broadcasts it as SMS_RECEIVED, so the app's receiver gets it as it would from the phone.
 */
package com.obnolix.passenger;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.mukesh.OtpView;
import com.obnolix.passenger.DataUtils.Choosed_place;
import com.obnolix.passenger.DataUtils.Choosed_transit;
import com.obnolix.passenger.DataUtils.Passenger;
import com.obnolix.passenger.custom.SelectLangDialog;
import com.obnolix.passenger.custom.YesNoDialog;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.util.List;

import standin.server.TaxiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Account jobs J05-J09: login with an SMS code, sign-up, language and logout, with the stand-in server answering. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * The rule wraps setUp as well as each test, so the install is fresh before the server
     * versions are set.
     */
    @Rule
    public final TestRule freshInstall = Host.freshInstallForEachTest();

    /**
     * Robolectric's application; tests cast it to ObnolixApplication to read the stored paths and
     * places.
     */
    Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TaxiServer.setVersions(27, 27);
    }

    /** J05: a number gets a 5-digit code and the server's tel opens the verification screen. */
    @Test
    public void numberGetsACodeAndOpensVerification() {
        Login login = toLogin();
        ((EditText) login.findViewById(R.id.mobileEt)).setText("0912 050 0001");
        login.findViewById(R.id.getCodeBtn).performClick();
        // Host.next returns the activity that the click started.
        Activity verification = Host.next();
        assertTrue(verification instanceof VerificationActivity);
        // The spaces typed above are gone from the number passed on.
        assertEquals("09120500001", verification.getIntent().getStringExtra("tel"));
        // The server keeps the last code sent to each number.
        assertTrue(TaxiServer.lastCode("09120500001").matches("\\d{5}"));
        assertEquals("A login code was sent to 09120500001", ShadowToast.getTextOfLatestToast());
        assertTrue(login.isFinishing());
    }

    /** J05: an empty number is refused by the screen, a malformed one by the server's msg. */
    @Test
    public void emptyAndMalformedNumbersAreRefused() {
        Login login = toLogin();
        EditText mobile = login.findViewById(R.id.mobileEt);
        // A blank number gets an error on the field itself.
        mobile.setText("  ");
        login.findViewById(R.id.getCodeBtn).performClick();
        assertEquals(login.getString(R.string.no_enter_mobile), mobile.getError().toString());

        mobile.setText("091205");
        login.findViewById(R.id.getCodeBtn).performClick();
        // A short number does reach the server; its msg comes later, so the latest toast is polled
        // until it matches.
        Host.until(() -> "Enter your mobile number as 09 and nine digits, e.g. 09121234567".equals(ShadowToast.getTextOfLatestToast()));
        // After the refusal the button is clickable again and no screen was started.
        assertTrue(login.findViewById(R.id.getCodeBtn).isClickable());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** J06: a known passenger's code comes by SMS; credentials and favourites are stored, then the map. */
    @Test
    public void knownPassengerLogsInBySmsAndGetsFavourites() throws Exception {
        String tel = "09120500002";
        // Registers the number on the server first, so it is known at login; the returned password
        // is needed for the favourite calls.
        String pass = Host.signUp(tel, "Reza", "Ahmadi");
        Host.addFavouritePath(tel, pass, "35.7000,51.4000", "35.7500,51.4200", "Home", "Work", "Daily");
        Host.addFavouritePlace(tel, pass, "35.7100,51.4100", "Vanak Sq.", "Gym");
        toVerification(tel);
        // The code arrives by SMS rather than typing, from the sender that the gateway test below
        // also accepts.
        sms("87746", "Your login code: " + TaxiServer.lastCode(tel));

        // Login hands over to Splash, and by then credentials and favourites are stored; the map
        // follows.
        assertTrue(Host.next() instanceof SplashActivity);
        assertEquals(tel, SharedPreferencesManager.readTel());
        assertEquals(pass, SharedPreferencesManager.readPass());
        List<Choosed_transit> paths = ((ObnolixApplication) app).getTransitList();
        assertEquals(1, paths.size());
        assertEquals("Daily", paths.get(0).getTitle());
        assertEquals("35.7500,51.4200", paths.get(0).getDst());
        List<Choosed_place> places = ((ObnolixApplication) app).getPlacesList();
        assertEquals(1, places.size());
        assertEquals("Gym", places.get(0).getTitle());
        assertEquals("35.7100,51.4100", places.get(0).getLatlng());
        assertTrue(Host.next() instanceof MapActivity);
        // Passenger.TPassenger is static state filled from the account.
        assertEquals("Reza", Passenger.TPassenger.fName);
    }

    /** J06 (register) and J07: a new number's code opens SignUp; names and an invite code create the passenger. */
    @Test
    public void newNumberSignsUpWithAnInviteCode() throws Exception {
        String inviterPass = Host.signUp("09120500003", "Nima", "Rad");
        // The hash from the inviter's login reply is what the new user enters as an invite code.
        String hash = new JSONObject(Host.post("login/", "tel", "09120500003", "password", inviterPass,
                "action", "login")).getString("hash");
        String tel = "09120500004";
        VerificationActivity verification = toVerification(tel);
        String code = TaxiServer.lastCode(tel);
        ((OtpView) verification.findViewById(R.id.otp_view)).setText(code);

        // A number the server does not know goes to SignUp, with the tel and the code carried as
        // extras.
        Activity signUp = Host.next();
        assertTrue(signUp instanceof SignUp);
        assertEquals(tel, signUp.getIntent().getStringExtra("tel"));
        assertEquals(code, signUp.getIntent().getStringExtra("verify_code"));
        ((EditText) signUp.findViewById(R.id.fNameEt)).setText("Leila");
        ((EditText) signUp.findViewById(R.id.lNameEt)).setText("Moradi");
        ((EditText) signUp.findViewById(R.id.refEt)).setText(hash);
        signUp.findViewById(R.id.signupBtn).performClick();

        assertTrue(Host.next() instanceof SplashActivity);
        assertEquals(tel, SharedPreferencesManager.readTel());
        assertTrue(Host.next() instanceof MapActivity);
        assertEquals("Leila", Passenger.TPassenger.fName);
        // The inviter's sub-user list on the server now holds the new passenger's full name.
        assertTrue(Host.post("get/refInfo/", "tel", "09120500003", "password", inviterPass, "action", "getSubUsers")
                .contains("Leila Moradi"));
    }

    /** J06: a wrong code shows the server's msg and the screen stays; the right one then goes on. */
    @Test
    public void wrongCodeShowsTheServersMessage() {
        String tel = "09120500005";
        VerificationActivity verification = toVerification(tel);
        String code = TaxiServer.lastCode(tel);
        OtpView otp = verification.findViewById(R.id.otp_view);
        // Adds one to the first digit mod 10, so the code always differs but keeps its length:
        // 49217 becomes 59217, and 93010 becomes 03010.
        otp.setText((char) ('0' + (code.charAt(0) - '0' + 1) % 10) + code.substring(1));
        Host.until(() -> "The code is not right".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(verification.findViewById(R.id.sendCodeBtn).isClickable());

        otp.setText(code);
        assertTrue(Host.next() instanceof SignUp);
    }

    /** J06: the countdown's clock stops with the screen. */
    @Test
    public void verificationClockStopsWithTheScreen() {
        Login login = toLogin();
        ((EditText) login.findViewById(R.id.mobileEt)).setText("09120500010");
        login.findViewById(R.id.getCodeBtn).performClick();
        // java.util.Timer threads are named Timer-n; the baseline is taken before the screen
        // exists, so its own timer shows as one more.
        long clocks = Host.liveThreads(t -> t.getName().startsWith("Timer-"));
        // Built with a controller instead of Host.next, so the test can drive the screen through
        // destroy.
        ActivityController<VerificationActivity> verification =
                Robolectric.buildActivity(VerificationActivity.class, Host.nextStartedActivity()).setup();
        assertEquals(clocks + 1, Host.liveThreads(t -> t.getName().startsWith("Timer-")));
        verification.pause().stop().destroy();
        // A timer thread ends asynchronously, so the count is polled until it is back at the
        // baseline.
        Host.until(() -> Host.liveThreads(t -> t.getName().startsWith("Timer-")) == clocks);
    }

    /** J06: after the countdown "send again" asks for a new code, which logs in; "change number" goes back to Login. */
    @Test
    public void resendAfterCountdownAndChangeNumber() {
        String tel = "09120500006";
        VerificationActivity verification = toVerification(tel);
        View retry = verification.findViewById(R.id.retryTxt);
        assertEquals(View.GONE, retry.getVisibility());
        // the last seconds of the minute's countdown
        ReflectionHelpers.setField(verification, "requestTimeOffset", 2);
        // Waits until the shortened countdown ends and retry shows.
        Host.until(() -> retry.getVisibility() == View.VISIBLE);
        // Counting toasts proves the resend shows a new one, rather than an older toast being
        // matched.
        int toasts = ShadowToast.shownToastCount();
        retry.performClick();
        Host.until(() -> retry.getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, verification.findViewById(R.id.counterLayout).getVisibility());
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals("A login code was sent to " + tel, ShadowToast.getTextOfLatestToast());
        ((OtpView) verification.findViewById(R.id.otp_view)).setText(TaxiServer.lastCode(tel));
        assertTrue(Host.next() instanceof SignUp);

        verification = toVerification("09120500007");
        // Found by its label text.
        Host.viewContainingText(verification, verification.getString(R.string.change_number_str)).performClick();
        assertTrue(Host.next() instanceof Login);
        assertTrue(verification.isFinishing());
    }

    /** J06: only an SMS from the gateway's sender with a 5-character code after ':' fills in the code. */
    @Test
    public void smsCodeIsTakenOnlyFromTheGateway() {
        String tel = "09120500008";
        VerificationActivity verification = toVerification(tel);
        String code = TaxiServer.lastCode(tel);
        OtpView otp = verification.findViewById(R.id.otp_view);
        // Refused: not a gateway sender.
        sms("09121234567", "Your login code: " + code);
        // Refused: the gateway sender, but only four characters after ':'.
        sms("87746", "Your login code: " + code.substring(1));
        // Neither message filled the field.
        assertEquals("", otp.getOTP());

        // Accepted from another sender, with the code on its own line after ':' and a leading
        // space; the field still holds just the code.
        sms("200022002020", "Obnolix\nYour login code:\n " + code);
        assertEquals(code, otp.getOTP());
        assertTrue(Host.next() instanceof SignUp);
    }

    /** J07: first and last name are required by the screen; an unknown invite code gets the server's msg. */
    @Test
    public void signUpNeedsNamesAndAKnownInviteCode() {
        String tel = "09120500009";
        VerificationActivity verification = toVerification(tel);
        ((OtpView) verification.findViewById(R.id.otp_view)).setText(TaxiServer.lastCode(tel));
        SignUp signUp = (SignUp) Host.next();
        EditText fName = signUp.findViewById(R.id.fNameEt);
        EditText lName = signUp.findViewById(R.id.lNameEt);
        View signupBtn = signUp.findViewById(R.id.signupBtn);
        // Names are checked in order, first then last, one error per click.
        signupBtn.performClick();
        assertEquals(signUp.getString(R.string.enter_fname), fName.getError().toString());
        fName.setText("Mina");
        signupBtn.performClick();
        assertEquals(signUp.getString(R.string.enter_lname), lName.getError().toString());

        lName.setText("Sadeghi");
        ((EditText) signUp.findViewById(R.id.refEt)).setText("RNOBODY");
        signupBtn.performClick();
        // The invite code does reach the server, whose msg names it.
        Host.until(() -> "Unknown invite code RNOBODY".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(signupBtn.isClickable());
        assertNull(shadowOf(app).getNextStartedActivity());
        // Nothing was stored for the refused sign-up.
        assertEquals("", SharedPreferencesManager.readTel());
    }

    /** J08 from Login: a new install shows Login in Persian; English picked on the wheel is stored, applied and shown. */
    @Test
    public void languageChosenOnLoginIsStoredAndShown() {
        Login login = toLogin();
        // A new install shows Persian labels.
        assertEquals("زبان", Host.text(login, R.id.changeLangTitleTxt));
        assertEquals("فارسی", Host.text(login, R.id.selctedLangTxt));
        assertEquals("دریافت کد", Host.text(login, R.id.getCodeBtn));
        ((View) login.findViewById(R.id.changeLangTitleTxt).getParent()).performClick();
        // One row down from Persian, the first entry, is English, stored as tag 1 and key en.
        Dialog dialog = chooseLanguage(1);
        assertFalse(dialog.isShowing());
        assertEquals(1, (int) SharedPreferencesManager.read("localetag", 0));
        assertEquals("en", SharedPreferencesManager.read("localekey", ""));
        // The resources switched language too, so the labels below are read again.
        assertEquals("en", login.getResources().getConfiguration().locale.getLanguage());
        assertEquals("Language", Host.text(login, R.id.changeLangTitleTxt));
        assertEquals("Get code", Host.text(login, R.id.getCodeBtn));
    }

    /** J08 from settings: Arabic turns the open map's pin to its en_ drawable, Farsi back to the plain one. */
    @Test
    public void languageFromSettingsSwitchesTheMapMarkers() throws Exception {
        MapActivity map = Host.toMap("09120500010");
        ImageView center = map.findViewById(R.id.centerImg);
        assertEquals(R.drawable.src_marker, shadowOf(center.getDrawable()).getCreatedFromResId());
        ListView menu = map.findViewById(R.id.menu_list);
        // Position 10 is menu row 9, menu_settings, because the profile header sits at position 0
        // above MenuAdapter's rows.
        menu.performItemClick(null, 10, menu.getItemIdAtPosition(10));
        Activity settings = Host.next();
        assertTrue(settings instanceof SettingPassengerActivity);

        ((View) settings.findViewById(R.id.langTitle).getParent()).performClick();
        // Two rows down from Persian at tag 0 is Arabic, tag 2.
        chooseLanguage(2);
        assertEquals(2, (int) SharedPreferencesManager.read("localetag", 0));
        assertEquals("ar", SharedPreferencesManager.read("localekey", ""));
        // The map that was already open changed its centre pin.
        assertEquals(R.drawable.en_src_marker, shadowOf(center.getDrawable()).getCreatedFromResId());

        menu.performItemClick(null, 10, menu.getItemIdAtPosition(10));
        settings = Host.next();
        ((View) settings.findViewById(R.id.langTitle).getParent()).performClick();
        // Two rows back from Arabic's 2 lands on 0, Farsi.
        chooseLanguage(-2);
        assertEquals("fa", SharedPreferencesManager.read("localekey", ""));
        assertEquals(R.drawable.src_marker, shadowOf(center.getDrawable()).getCreatedFromResId());
    }

    /** J09: the drawer's last row asks, then the account is cleared and Login opens. */
    @Test
    public void logoutFromTheDrawerClearsTheAccount() throws Exception {
        MapActivity map = Host.toMap("09120500011");
        ObnolixApplication application = (ObnolixApplication) app;
        // Local favourites are added so the test can see that logout clears them.
        application.insertPlace(1L, "Home", "Vanak Sq.", "35.70,51.40");
        application.insertTransit(2L, "35.70,51.40", "35.75,51.42", "", "Home", "Work", "", 0L, "Daily");
        ListView menu = map.findViewById(R.id.menu_list);
        // With the header and eleven menu rows the count is 12, so last is 11, which is
        // MenuAdapter's row 10, menu_exit.
        int last = menu.getCount() - 1;
        // Unlike the settings clicks, a real row view is passed here.
        menu.performItemClick(menu.getAdapter().getView(last, null, menu), last, menu.getItemIdAtPosition(last));
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask instanceof YesNoDialog);
        assertEquals(map.getString(R.string.ask_exit_account), Host.text(ask.findViewById(R.id.titleTxt)));
        ask.findViewById(R.id.agreeBtn).performClick();

        assertTrue(Host.next() instanceof Login);
        assertTrue(map.isFinishing());
        // Logout empties the stored tel, password and token, removes fname, resets the static
        // passenger and clears both favourite lists.
        assertEquals("", SharedPreferencesManager.readTel());
        assertEquals("", SharedPreferencesManager.readPass());
        assertEquals("", SharedPreferencesManager.readToken());
        assertNull(SharedPreferencesManager.read("fname", null));
        assertNull(Passenger.TPassenger.fName);
        assertTrue(application.getPlacesList().isEmpty());
        assertTrue(application.getTransitList().isEmpty());
    }

    private Login toLogin() {
        // On a fresh install no account is stored, so Splash's next screen is taken as Login.
        Host.start(SplashActivity.class, null);
        return (Login) Host.next();
    }

    private VerificationActivity toVerification(String tel) {
        Login login = toLogin();
        ((EditText) login.findViewById(R.id.mobileEt)).setText(tel);
        login.findViewById(R.id.getCodeBtn).performClick();
        return (VerificationActivity) Host.next();
    }

    /** Taps the wheel row rows away from the current language, then confirms; returns the dialog. */
    private Dialog chooseLanguage(int rows) {
        // The dialog opens after the click is handled, so the test waits until it is both the
        // latest dialog and showing.
        Host.until(() -> ShadowDialog.getLatestDialog() instanceof SelectLangDialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // rows is relative to the current language: positive moves down the wheel, negative back
        // up.
        Host.tapWheelRow(dialog.findViewById(R.id.wheelview), rows);
        dialog.findViewById(R.id.closeBtn).performClick();
        // Lets anything posted by the confirm run before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    /** An SMS arriving as the phone delivers it: SMS_RECEIVED with a GSM SMS-DELIVER PDU. */
    private void sms(String from, String text) {
        Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
        // A single-part message needs only one PDU.
        intent.putExtra("pdus", new Object[]{pdu(from, text)});
        // 3gpp makes the receiver parse the PDU as GSM rather than CDMA.
        intent.putExtra("format", "3gpp");
        app.sendBroadcast(intent);
        // Delivers the broadcast to the app's receiver before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** No service centre, the sender's digits, GSM 7-bit text (ASCII letters, digits, ' ', ':' and '\n' map to themselves). */
    private static byte[] pdu(String from, String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A zero-length service-centre address, so the SMS-DELIVER header follows at once.
        out.write(0x00);
        // SMS-DELIVER first octet, with no further messages waiting.
        out.write(0x04);
        // The address length counts digits, not octets.
        out.write(from.length());
        // 0x81 marks a number of unknown type in the telephone numbering plan.
        out.write(0x81);
        // An odd digit count is padded with F to fill the last octet.
        String digits = from.length() % 2 == 0 ? from : from + "F";
        for (int i = 0; i < digits.length(); i += 2) {
            // Semi-octets are swapped in each octet: "123" becomes "123F", written as 0x21 then
            // 0xF3.
            out.write(Character.digit(digits.charAt(i + 1), 16) << 4 | Character.digit(digits.charAt(i), 16));
        }
        // Protocol identifier and data coding scheme are both 0, which selects the default 7-bit
        // alphabet.
        out.write(0x00);
        out.write(0x00);
        out.write(new byte[]{0x52, 0x10, (byte) 0x81, 0x21, 0x43, 0x65, 0x00}, 0, 7);
        // For 7-bit text the user-data length counts characters, not octets.
        out.write(text.length());
        // ceil(7n / 8) octets, so eight characters fit in seven.
        byte[] packed = new byte[(text.length() * 7 + 7) / 8];
        for (int i = 0; i < text.length(); i++) {
            int bit = i * 7;
            // Each character starts at bit 7i, and the compound assignment narrows to a byte,
            // dropping what spills over. For i = 1, at bit 7, the character's lowest bit becomes
            // the top bit of octet 0.
            packed[bit / 8] |= text.charAt(i) << (bit % 8);
            // At offsets 0 and 1 the seven bits fit in one octet; from offset 2 on they spill into
            // the next, e.g. for i = 1 the other six bits go into octet 1 via char >> 1.
            if (bit % 8 > 1) {
                packed[bit / 8 + 1] |= text.charAt(i) >> (8 - bit % 8);
            }
        }
        out.write(packed, 0, packed.length);
        return out.toByteArray();
    }
}
