/*
 * Drives the passenger app's drawer screens for invitations, offers, messages and settings, plus
 * the crash-report flow, under Robolectric with TaxiServer answering the app's requests. Each test
 * signs a passenger in by phone number through Host helpers and opens a screen, often through
 * DrawerScreensTest.menu with a drawer row index. It then waits with Host.until for server-fed
 * views to fill, and checks texts, visibility and toasts. Through Host.serverSettings or
 * Host.serverRecords it also checks what the server stored. Each test that signs in uses its own
 * phone number. The private claim helper clicks through an offer's claim dialog for the offer
 * tests.
 */
package com.obnolix.passenger;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.android.volley.NetworkDispatcher;

import com.obnolix.passenger.adapter.RecieveMessageAdapter;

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

import java.util.List;

import standin.server.TaxiServer;

import static com.obnolix.passenger.DrawerScreensTest.menu;
import static com.obnolix.passenger.DrawerScreensTest.openMap;
import static com.obnolix.passenger.DrawerScreensTest.row;
import static com.obnolix.passenger.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Invitations, offers, messages, settings from the drawer, and the crash report (J39, J40, J42, J43, J45). */
@RunWith(RobolectricTestRunner.class)
public class InvitesOffersSettingsTest {

    /**
     * Each test gets a fresh install through Host; the empty-list checks below, such as the
     * requests page starting with its empty view visible, rely on that starting state.
     */
    @Rule
    public final TestRule freshInstall = Host.freshInstallForEachTest();

    /** J39: the passengers who signed up with this passenger's code are listed; the code is shared. */
    @Test
    public void invitedPassengersAreListedAndTheCodeShared() throws Exception {
        // The passenger whose invite list is checked; the two sign-ups below carry this
        // passenger's code.
        String tel = "09120800101";
        Host.loggedIn(tel);
        // The hash from the server login serves as this passenger's invite code; both sign-ups
        // pass it, so the invite list must hold exactly those two.
        String hash = Host.serverLogin(tel).getString("hash");
        Host.signUp("09120800102", "Reza", "Ahmadi", hash);
        Host.signUp("09120800103", "Leila", "Ahmadi", hash);
        // Drawer row 5 must open InvitePeopleActivity; the cast fails if that index leads to
        // another screen.
        InvitePeopleActivity invite = (InvitePeopleActivity) menu(openMap(), 5);
        Host.dismissIntros(invite);
        RecyclerView list = invite.findViewById(R.id.recyclerView);
        // The adapter's count is awaited before any row is read, because the rows arrive after the
        // screen opens.
        Host.until(() -> list.getAdapter().getItemCount() == 2);
        assertEquals(invite.getString(R.string.moarefs_count_str) + " 2", text(invite, R.id.moarefsCount));
        // Leila signed up after Reza yet sits in row 0, so the list is expected newest first.
        assertEquals("Leila Ahmadi", text(row(list, 0), R.id.nameTxt));
        assertEquals("Reza Ahmadi", text(row(list, 1), R.id.nameTxt));
        // Once rows exist the empty view is expected INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, invite.findViewById(R.id.emptyView).getVisibility());

        invite.findViewById(R.id.inviteBtn).performClick();
        // Host.next gives the screen the invite button started, which must be SharePeopleActivity
        // showing the same code.
        SharePeopleActivity share = (SharePeopleActivity) Host.next();
        assertEquals(hash, text(share, R.id.codeTxt));
        Host.viewWithText(share, share.getString(R.string.share_with_friends_str)).performClick();
        // The share button starts a chooser; the ACTION_SEND intent rides inside it as
        // EXTRA_INTENT.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text must begin with the send_cod_1 string, one space, then the code, for
        // example "<send_cod_1> " followed by the hash.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith(share.getString(R.string.send_cod_1) + " " + hash));
    }

    /** J40: offers are listed; an ended one is refused, a claim goes through and shows among the requests. */
    @Test
    public void offerIsClaimedAndListedAmongRequests() throws Exception {
        String tel = "09120800104";
        // Host.toMap brings a new passenger to the map, then drawer row 6 opens OfferActivity; a
        // dialog shows over it and is closed by its closeBtn before the list is used.
        OfferActivity offers = (OfferActivity) menu(Host.toMap(tel), 6);
        ShadowDialog.getLatestDialog().findViewById(R.id.closeBtn).performClick();
        RecyclerView list = offers.findViewById(R.id.offerrecyclerView);
        Host.until(() -> list.getAdapter() != null);
        // The server offers four items; row 0 is Cinema Azadi and row 3 is the one the server
        // treats as ended.
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("Cinema Azadi", text(row(list, 0), R.id.titleTxt));
        // The requests page lives in the same activity under receiveParent, with its own list and
        // empty view; before any claim that empty view is VISIBLE.
        View requestsPage = offers.findViewById(R.id.receiveParent);
        RecyclerView requests = requestsPage.findViewById(R.id.mrecyclerView);
        Host.until(() -> requests.getAdapter() != null);
        assertEquals(View.VISIBLE, requestsPage.findViewById(R.id.emptyView).getVisibility());

        // Claiming the ended offer keeps the dialog open with the server's message, so the wait
        // searches the dialog's own view tree for that text.
        Dialog ended = claim(row(list, 3), "09121112233");
        Host.until(() -> Host.viewWithText(ended.getWindow().getDecorView(), "This offer has ended") != null);
        assertTrue(ended.isShowing());
        ended.dismiss();

        // A successful claim closes the dialog and toasts a message naming the offer.
        Dialog claim = claim(row(list, 0), "09121112233");
        Host.until(() -> !claim.isShowing());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Your request for Cinema Azadi was sent"));
        ((ViewPager) offers.findViewById(R.id.rewardviewpager)).setCurrentItem(1);
        // After the pager moves to page 1, the requests tab must list the new claim as its only
        // row.
        Host.until(() -> requests.getAdapter().getItemCount() == 1);
        String request = text(row(requests, 0), R.id.messageTxt);
        // The row text doubles as the failure message, so a failed check shows what the row said.
        assertTrue(request, request.contains("09121112233") && request.contains("Cinema Azadi"));
        assertEquals(View.INVISIBLE, requestsPage.findViewById(R.id.emptyView).getVisibility());
    }

    /** J40: a confirmed and a rejected request that the server sends with no date (updated_at null) are listed. */
    @Test
    public void requestsWithoutADateAreListed() {
        // Two rows with confirm 1 and 2 and updated_at null; the second row has no prize key at
        // all, so the adapter must cope with a missing key as well as a null date.
        String rows = "[{\"confirm\":1,\"updated_at\":null,\"party_title\":\"Cinema Azadi\",\"prize\":\"50000\"},"
                + "{\"confirm\":2,\"updated_at\":null,\"party_title\":\"Book City\"}]";
        // The third argument receives whether the list is empty and asserts false, so a report of
        // an empty list fails the test; building the adapter must not throw on the null dates.
        RecieveMessageAdapter requests = new RecieveMessageAdapter(RuntimeEnvironment.getApplication(), rows, empty -> assertFalse(empty));
        assertEquals(2, requests.getItemCount());
    }

    /** J40: closing the offers screen stops the threads that load the offers' logos. */
    @Test
    public void closedOffersScreenStopsItsLogoThreads() throws Exception {
        Host.loggedIn("09120800109");
        // Counts live Volley NetworkDispatcher threads before the screen opens; this is the
        // baseline the count must return to.
        long dispatchers = Host.liveThreads(t -> t instanceof NetworkDispatcher);
        // setup() runs create, start, resume and visible; once the adapter is set, loading of the
        // offers and their logos has begun.
        ActivityController<OfferActivity> screen = Robolectric.buildActivity(OfferActivity.class).setup();
        RecyclerView list = screen.get().findViewById(R.id.offerrecyclerView);
        Host.until(() -> list.getAdapter() != null);
        screen.destroy();
        // The count must come back to the baseline after destroy, so every dispatcher the screen
        // started has to end.
        Host.until(() -> Host.liveThreads(t -> t instanceof NetworkDispatcher) == dispatchers);
    }

    /** J40: opened on the requests tab and left before the server answers (held here), the offers screen drops the late replies. */
    @Test
    public void offersLeftBeforeTheServerAnswers() throws Exception {
        String tel = "09120800110";
        Host.loggedIn(tel);
        // Places one request on the server first, so the requests tab has a reply to load.
        Host.post("get/newReward/", "tel", tel, "password", SharedPreferencesManager.readPass(),
                "action", "requestNewReward", "mobile", "09121112233", "party_id", "1");
        // Only create() runs here; the pager is set to the requests tab before start, so the
        // screen starts on that page.
        ActivityController<OfferActivity> offers = Robolectric.buildActivity(OfferActivity.class).create();
        View offerBar, requestBar;
        // TaxiServer's static LOCK is held across the whole start-to-destroy sequence, so every
        // reply to the loads started on resume comes after the screen is destroyed.
        synchronized (ReflectionHelpers.getStaticField(TaxiServer.class, "LOCK")) {
            ((ViewPager) offers.get().findViewById(R.id.rewardviewpager)).setCurrentItem(1);
            offers.start().resume().visible();
            // The loading bars are kept in locals because they are read after the activity is
            // gone.
            offerBar = offers.get().findViewById(R.id.offerloadingBar);
            requestBar = offers.get().findViewById(R.id.mloadingBar);
            offers.pause().stop().destroy();
        }
        // After the lock is released, the late replies must leave both bars INVISIBLE on the
        // destroyed screen without throwing.
        Host.until(() -> offerBar.getVisibility() == View.INVISIBLE && requestBar.getVisibility() == View.INVISIBLE);
    }

    /** J42: the inbox pages through eleven messages, newest first, to its end. */
    @Test
    public void messagesPageToTheirEnd() throws Exception {
        String tel = "09120800105";
        Host.loggedIn(tel);
        // Ten pushed notices plus one earlier message that starts with "Welcome, Sara!" make
        // eleven, one more than the ten the first page shows.
        for (int i = 1; i <= 10; i++) {
            TaxiServer.push(tel, 0, "News", "Notice " + i, "", "");
        }
        // Drawer row 8 must open MessagesListActivity.
        MessagesListActivity inbox = (MessagesListActivity) menu(openMap(), 8);
        RecyclerView list = inbox.findViewById(R.id.msgRecyclerView);
        // The first page stops at ten, with the newest push, Notice 10, on top.
        Host.until(() -> list.getAdapter().getItemCount() == 10);
        assertEquals("Notice 10", text(row(list, 0), R.id.msgTxt));
        // Binding row 9, the last of the first page, is what the test relies on to load the next
        // page; the returned row is unused.
        row(list, 9);
        Host.until(() -> list.getAdapter().getItemCount() == 11);
        assertTrue(text(row(list, 10), R.id.msgTxt).startsWith("Welcome, Sara!"));
        // After settling, the count must still be eleven: reaching the end adds nothing more, and
        // the loading bar is hidden.
        Host.settle(300);
        assertEquals(11, list.getAdapter().getItemCount());
        assertEquals(View.INVISIBLE, inbox.findViewById(R.id.msgLoadingBar).getVisibility());
    }

    /** J43: the boxes show the server's settings; a change is saved, a refused one reverts its box. */
    @Test
    public void settingsAreSavedAndARefusalReverts() throws Exception {
        String tel = "09120800106";
        // Drawer row 10 must open SettingPassengerActivity.
        SettingPassengerActivity settings = (SettingPassengerActivity) menu(Host.toMap(tel), 10);
        CheckBox news = settings.findViewById(R.id.newsChk);
        // news_loading turning GONE marks the server's settings as loaded into the boxes.
        Host.until(() -> settings.findViewById(R.id.news_loading).getVisibility() == View.GONE);
        // Starting values from the server: email off, news and sms on.
        assertFalse(((CheckBox) settings.findViewById(R.id.emailChk)).isChecked());
        assertTrue(news.isChecked());
        assertTrue(((CheckBox) settings.findViewById(R.id.smsChk)).isChecked());

        // The first toggle turns news off, and the server reads back 0.
        settings.findViewById(R.id.newsBtn).performClick();
        Host.until(() -> settings.findViewById(R.id.news_loading).getVisibility() == View.GONE);
        assertFalse(news.isChecked());
        assertEquals("Your settings were saved", ShadowToast.getTextOfLatestToast());
        assertEquals(0, Host.serverSettings(tel).getInt("news"));

        // the newsletter goes by e-mail, and this passenger gave none: the server refuses
        settings.findViewById(R.id.newsBtn).performClick();
        // The box flips on at once, before the server answers, and reverts only when the refusal
        // arrives.
        assertTrue(news.isChecked());
        Host.until(() -> settings.findViewById(R.id.news_loading).getVisibility() == View.GONE);
        assertFalse(news.isChecked());
        assertEquals("The newsletter goes by e-mail: add your e-mail address to your profile first", ShadowToast.getTextOfLatestToast());
        // The server still holds 0, so the refused change was never stored.
        assertEquals(0, Host.serverSettings(tel).getInt("news"));
    }

    /** J45: an uncaught error opens the crash screen, whose report the server keeps. */
    @Test
    public void crashReportReachesTheServer() throws Exception {
        String tel = "09120800108";
        Host.toMap(tel);
        // Reaching the map must have installed UnCaughtException as the default handler.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof UnCaughtException);
        // what the handler does before it ends the process
        UnCaughtException.prepareLogs(new IllegalStateException("The list broke"));
        Application app = RuntimeEnvironment.getApplication();
        // prepareLogs must have started an activity; resolving that intent shows it targets
        // SendLogActivity.
        Intent crash = shadowOf(app).getNextStartedActivity();
        ResolveInfo screen = app.getPackageManager().resolveActivity(crash, 0);
        assertEquals(SendLogActivity.class.getName(), screen.activityInfo.name);
        // The crash intent is handed to SendLogActivity so the screen has the report to send.
        SendLogActivity log = Host.start(SendLogActivity.class, crash);
        Host.viewWithText(log, log.getString(R.string.send_report_str)).performClick();
        // Sending finishes the screen at once; the upload itself is checked on the server
        // afterwards.
        assertTrue(log.isFinishing());

        // The list is fetched once and then polled, so the wait can only end if this is the
        // server's own list rather than a copy.
        List<?> reports = Host.serverRecords("bugReports");
        Host.until(() -> reports.stream().anyMatch(r -> tel.equals(ReflectionHelpers.getField(r, "tel"))));
        // The newest record is taken as this passenger's; its body must carry the exception's
        // class and message, and appName must say android passenger.
        Object report = reports.get(reports.size() - 1);
        String body = ReflectionHelpers.getField(report, "body");
        assertTrue(body.contains("java.lang.IllegalStateException: The list broke"));
        assertEquals("android passenger", ReflectionHelpers.<String>getField(report, "appName"));
    }

    /** Opens an offer's claim dialog and sends the mobile number. */
    private static Dialog claim(View offerRow, String mobile) {
        // Opens the offer row's claim dialog, which ShadowDialog.getLatestDialog then returns.
        offerRow.findViewById(R.id.receivBtn).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.mobileEt)).setText(mobile);
        // Sends the number and returns without waiting; callers wait on the dialog's state or its
        // message.
        dialog.findViewById(R.id.insertBtn).performClick();
        return dialog;
    }
}
