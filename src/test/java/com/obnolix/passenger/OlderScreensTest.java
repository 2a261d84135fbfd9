/*
 * Drives five older screens under Robolectric. Four of them are reached the same way: the
 * passenger is signed up onto the map, queued pushes are drained, a type 1 message naming the
 * screen is pushed, and the activity the app starts next is taken. Each assertion compares what a
 * screen shows or saves with the server's own records, read back through Host, so every test
 * relies on the server state its setup created. EditDst is instead built directly, then checked
 * for its permission request and for surviving a location fix and a reset broadcast.
 */
package com.obnolix.passenger;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.server.TaxiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The older twins of five screens: four opened by a type 1 RabbitMQ message naming it (RObnolixService), and EditDst. */
@RunWith(RobolectricTestRunner.class)
public class OlderScreensTest {

    @Rule
    public final TestRule freshInstall = Host.freshInstallForEachTest();

    /** Older bookings list: the passenger's reservation is listed from dingPassengerURL's getbookinglist. */
    @Test
    public void reservesListShowsTheBookings() throws Exception {
        // Each test uses its own phone number, so its server records stay apart from those of the
        // other tests.
        String tel = "09120900001";
        signedUpOnMap(tel);
        // The booking is stored on the server before the screen opens, so the list's first fetch
        // already holds it.
        Host.addBooking(tel, "35.7000,51.4000", "35.7500,51.4200", "Vanak Sq.", "Tajrish", "2099-05-03 08:00:00");
        ReservesListActivity list = (ReservesListActivity) opened(tel, "ReservesList");
        RecyclerView rows = list.findViewById(R.id.recyclerView);
        // The list fills asynchronously, and waiting for exactly one child row also shows that no
        // other booking is listed.
        Host.until(() -> rows.getAdapter() != null && rows.getChildCount() == 1);
        assertFalse(Host.viewsContainingText(rows, "Vanak Sq.").isEmpty());
        assertFalse(Host.viewsContainingText(rows, "Tajrish").isEmpty());
        assertEquals(View.GONE, list.findViewById(R.id.emptyView).getVisibility());
    }

    /** Older settings: getsettings shows the server's choices, a tap saves one through setsettings. */
    @Test
    public void settingsAreReadAndSaved() throws Exception {
        String tel = "09120900002";
        signedUpOnMap(tel);
        SettingActivity setting = (SettingActivity) opened(tel, "Setting");
        // email_loading going GONE marks the end of the first settings fetch; checkbox states read
        // before that would only be the layout defaults.
        Host.until(() -> setting.findViewById(R.id.email_loading).getVisibility() == View.GONE);
        // Server values are read after the fetch so each checkbox can be compared with its stored
        // flag, where 1 means checked.
        JSONObject before = Host.serverSettings(tel);
        CheckBox email = setting.findViewById(R.id.emailChk);
        assertEquals(before.getInt("rte") == 1, email.isChecked());
        assertEquals(before.getInt("rts") == 1, ((CheckBox) setting.findViewById(R.id.smsChk)).isChecked());

        // The tap toggles the choice and sends it; the same loading view is waited on again for
        // the save's reply.
        setting.findViewById(R.id.emailBtn).performClick();
        Host.until(() -> setting.findViewById(R.id.email_loading).getVisibility() == View.GONE);
        // The stored rte must match the new checkbox state, and the next line proves that state
        // differs from the one read before, so a real toggle was saved.
        assertEquals(email.isChecked() ? 1 : 0, Host.serverSettings(tel).getInt("rte"));
        assertTrue(email.isChecked() != (before.getInt("rte") == 1));
        assertEquals("Your settings were saved", ShadowToast.getTextOfLatestToast());
    }

    /** Older profile: dingEditProfileURL saves fname, lname, email, gen; a refusal shows the server's word. */
    @Test
    public void profileIsSavedOnTheServer() throws Exception {
        String tel = "09120900003";
        signedUpOnMap(tel);
        ProfileActivity profile = (ProfileActivity) opened(tel, "Profile");
        // The first-name field is prefilled from the passenger signed up in setup.
        assertEquals("Sara", Host.text(profile, R.id.nameTxt));

        ((EditText) profile.findViewById(R.id.nameTxt)).setText("");
        // Saving with an empty first name; the toast read after the progress bar turns INVISIBLE
        // is the refusal text.
        Host.viewContainingText(profile, profile.getString(R.string.save_str)).performClick();
        Host.until(() -> profile.findViewById(R.id.progressBar).getVisibility() == View.INVISIBLE);
        assertEquals("Enter your first and last name", ShadowToast.getTextOfLatestToast());

        ((EditText) profile.findViewById(R.id.nameTxt)).setText("Mina");
        ((EditText) profile.findViewById(R.id.lnameTxt)).setText("Rahimi");
        ((EditText) profile.findViewById(R.id.emailTxt)).setText("mina@example.com");
        // The ladies button sets the gender, which the server stores as 1 and the app also keeps
        // locally under isLady.
        profile.findViewById(R.id.ladyButton).performClick();
        Host.viewContainingText(profile, profile.getString(R.string.save_str)).performClick();
        Host.until(() -> profile.findViewById(R.id.progressBar).getVisibility() == View.INVISIBLE);
        assertEquals("Your profile was saved", ShadowToast.getTextOfLatestToast());
        // The record is read back from the server to confirm each field reached it, not only the
        // screen.
        JSONObject saved = Host.serverLogin(tel);
        assertEquals("Mina", saved.getString("fname"));
        assertEquals("Rahimi", saved.getString("lname"));
        assertEquals("mina@example.com", saved.getString("email"));
        assertEquals(1, saved.getInt("gender"));
        assertTrue(SharedPreferencesManager.read("isLady", false));
    }

    /** Older invite screen: the passenger's invite code is shown and shared. */
    @Test
    public void shareCodeShowsAndSharesTheCode() throws Exception {
        String tel = "09120900004";
        signedUpOnMap(tel);
        ShareCodeActivity share = (ShareCodeActivity) opened(tel, "ShareCode");
        // The code shown must be the server's hash field for this passenger.
        String code = Host.serverLogin(tel).getString("hash");
        assertEquals(code, Host.text(share, R.id.codeTxt));

        // Copying puts the code as the first item of the primary clip.
        Host.viewContainingText(share, share.getString(R.string.copy_code_str)).performClick();
        ClipboardManager clipboard = (ClipboardManager) share.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(code, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Sharing starts a chooser; the ACTION_SEND intent is unwrapped from its EXTRA_INTENT, and
        // that intent's text ends with the code.
        Host.viewContainingText(share, share.getString(R.string.share_with_friends_str)).performClick();
        Intent chooser = shadowOf(share).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(code));
    }

    /** EditDst, ChangeDstActivity's older twin: my location without the permission asks for it; an early fix and another screen's broadcast leave it up. */
    @Test
    public void editDstAsksForLocationAndStaysUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // EditDst is built directly and only created, not opened by a push.
        EditDst edit = Robolectric.buildActivity(EditDst.class).create().get();
        // Permission is denied after create, so the tap on My location finds it missing and has to
        // request it.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Host.viewDescribedAs(edit, "My location").performClick();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(edit).getLastRequestedPermission().requestedPermissions[0]);

        // An early fix, followed by the map's reset broadcast, must not finish this screen;
        // Host.settle(300) lets queued work run before the check.
        MapJobsTest.fix(edit, 35.7003, 51.4200);
        app.sendBroadcast(new Intent("Map_broadcast_receiver").putExtra("action", ConstantsURL.ResetEveryThing));
        Host.settle(300);
        assertFalse(edit.isFinishing());
    }

    /** A signed-up passenger on the map, with RObnolixService run from the intent the map started it with. */
    private void signedUpOnMap(String tel) throws Exception {
        // consumePushes drains the messages already sent, so the next message the service handles
        // is the one opened() pushes.
        Host.toMap(tel);
        Host.consumePushes();
    }

    /** The server sends a type 1 message naming the screen; the screen the service asks for is started. */
    private Activity opened(String tel, String activityName) {
        // The screen's name goes in the last field, and the three empty strings leave the other
        // fields blank.
        TaxiServer.push(tel, 1, "", "", "", activityName);
        return Host.next();
    }
}
