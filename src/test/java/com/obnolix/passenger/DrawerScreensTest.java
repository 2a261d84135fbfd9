/*
 * Drives the drawer's screens end to end under Robolectric against TaxiServer, which the tests
 * steer: its market answer, whether a driver accepts a booking, each step of a trip, and a lock
 * that holds its replies back. Every test first logs in through Host, either directly or by
 * reaching the map. menu opens a screen by clicking a drawer row and taking the activity that
 * click started. Host.until then polls until the network replies have reached the views, and the
 * views are compared with what the server holds. Before a screen opens, book and trip create its
 * data on the server. row scrolls a list so that the wanted row exists, and returnTo hands a
 * finished screen's result back to the map so the drawer updates.
 */
package com.obnolix.passenger;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import com.android.volley.NetworkDispatcher;
import com.farsitel.bazaar.iab.IabHelper;
import com.farsitel.bazaar.iab.Purchase;
import com.obnolix.passenger.DataUtils.ChatMessageObject;
import com.obnolix.passenger.custom.ListDialog;
import com.obnolix.passenger.custom.ReportToSupportDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import standin.server.TaxiServer;

import static com.obnolix.passenger.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The drawer's screens: profile, finance, reservations, history, reports, web pages (J32-J37, J41). */
@RunWith(RobolectricTestRunner.class)
public class DrawerScreensTest {

    /**
     * Per its name, this rule gives each test a fresh install, which is why every test logs in or
     * reaches the map through Host before doing anything else.
     */
    @Rule
    public final TestRule freshInstall = Host.freshInstallForEachTest();

    /** J32: the profile edit reaches the server, is stored, and the drawer header follows. */
    @Test
    public void profileEditReachesServerAndDrawer() throws Exception {
        String tel = "09120800001";
        MapActivity map = Host.toMap(tel);
        // Position 0 is the drawer's header, and tapping it opens the profile screen.
        PassengerProfileActivity profile = (PassengerProfileActivity) menu(map, 0);
        assertEquals("Sara", text(profile, R.id.nameTxt));
        ((EditText) profile.findViewById(R.id.nameTxt)).setText("Mina");
        ((EditText) profile.findViewById(R.id.emailTxt)).setText("mina@example.com");
        ((RadioButton) profile.findViewById(R.id.manButton)).performClick();
        // The save button is found by its label rather than by an id.
        Host.viewWithText(profile, profile.getString(R.string.save_str)).performClick();
        // The toast is the only sign that the server has answered, so the server is read only
        // after it appears.
        Host.until(() -> "Your profile was saved".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));

        JSONObject login = Host.serverLogin(tel);
        assertEquals("Mina", login.getString("fname"));
        assertEquals("mina@example.com", login.getString("email"));
        // Tapping manButton is expected to send gender 0 and store isLady as false; reading with a
        // default of true makes a missing key fail the check.
        assertEquals(0, login.getInt("gender"));
        assertFalse(SharedPreferencesManager.read("isLady", true));

        // Back finishes the profile, and returnTo then delivers its result to the map; that result
        // is what updates the drawer header.
        profile.onBackPressed();
        returnTo(map, profile);
        // The header shows the first name and then the last name, and the last name is the
        // account's own, unchanged by the edit.
        assertEquals("Mina Karimi", text(map, R.id.nameTxt));
    }

    /** J33: the credit and its history (paged to its end); the store answers unpaid: nothing is credited. */
    @Test
    public void unpaidPurchaseCreditsNothing() throws Exception {
        // The market setting is on for this test only; finally turns it off so that later tests
        // see the default.
        TaxiServer.setMarket(true);
        try {
            String tel = "09120800002";
            FinanceActivity finance = (FinanceActivity) menu(Host.toMap(tel), 1);
            // The passenger starts with 5000. credit builds the text exactly as the screen formats
            // it.
            assertEquals(credit(5000), text(finance, R.id.creditTxt));
            RecyclerView history = finance.findViewById(R.id.recyclerView);
            Host.until(() -> history.getAdapter().getItemCount() == 1);
            // After the one row arrives, a further wait and a second count check that reaching the
            // end of the history does not load more rows.
            Host.settle(300);
            assertEquals(1, history.getAdapter().getItemCount());

            finance.findViewById(R.id.buyCreditBtn).performClick();
            // btn10 picks an amount; the store's unchanged answer is unpaid.
            ShadowDialog.getLatestDialog().findViewById(R.id.btn10).performClick();
            // The toast is compared with the string resource, so the check does not depend on the
            // language.
            Host.until(() -> finance.getString(R.string.purchase_not_done_str).equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(credit(5000), text(finance, R.id.creditTxt));
            // The server's credit is checked as well as the screen, because a purchase could be
            // shown without having been credited.
            assertEquals(5000, Host.serverLogin(tel).getInt("credit"));
        } finally {
            TaxiServer.setMarket(false);
        }
    }

    /** J33: a paid purchase is credited by the server, listed in the history and shown in the drawer. */
    @Test
    public void paidPurchaseIsCredited() throws Exception {
        TaxiServer.setMarket(true);
        // The static store is saved so that finally can put it back; otherwise the paying store
        // would stay in place for later tests.
        Object unpaid = ReflectionHelpers.getStaticField(IabHelper.class, "store");
        ReflectionHelpers.setStaticField(IabHelper.class, "store",
                (IabHelper.Store) (sku, payload) -> new Purchase(payload, "store-token-" + payload));
        try {
            String tel = "09120800003";
            MapActivity map = Host.toMap(tel);
            FinanceActivity finance = (FinanceActivity) menu(map, 1);
            finance.findViewById(R.id.buyCreditBtn).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.btn20).performClick();
            // 5000 to start plus 20000 for btn20 gives 25000.
            Host.until(() -> text(finance, R.id.creditTxt).equals(credit(25000)));
            Host.until(() -> ((RecyclerView) finance.findViewById(R.id.recyclerView)).getAdapter().getItemCount() == 2);
            // The history grows from one row to two, and the new purchase is the top row.
            assertEquals("20000 " + finance.getString(R.string.toman_str), text(row(finance.findViewById(R.id.recyclerView), 0), R.id.priceTxt));
            assertEquals(25000, Host.serverLogin(tel).getInt("credit"));

            finance.onBackPressed();
            returnTo(map, finance);
            // The drawer shows the credit in crediTxt, a different view from the finance screen's
            // creditTxt.
            assertEquals(credit(25000), text(map, R.id.crediTxt));
        } finally {
            ReflectionHelpers.setStaticField(IabHelper.class, "store", unpaid);
            TaxiServer.setMarket(false);
        }
    }

    /** J34: bookings made on the server are listed; each is cancelled, and the list ends empty. */
    @Test
    public void bookingsAreListedAndCancelled() throws Exception {
        String tel = "09120800004";
        Host.loggedIn(tel);
        // Two bookings, one and two days ahead, give the list two rows.
        book(tel, 1);
        book(tel, 2);
        ReservesActivity reserves = openReserves();
        RecyclerView list = reserves.findViewById(R.id.recyclerView);
        assertEquals(2, list.getAdapter().getItemCount());

        // The loop runs with left at 1 and then 0. Each pass cancels the top row, waits for the
        // list to shrink to left, and checks that the server holds the same number.
        for (int left = 1; left >= 0; left--) {
            row(list, 0).findViewById(R.id.cancelReserveBtn).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.agreeBtn).performClick();
            // The lambda can capture only an effectively final local, and left changes on each
            // pass.
            int expected = left;
            Host.until(() -> list.getAdapter().getItemCount() == expected);
            assertEquals(left, Host.serverBookings(tel).length());
        }
        assertEquals(View.VISIBLE, reserves.findViewById(R.id.emptyView).getVisibility());
    }

    /** J34: a cancel waiting for its reply takes no second tap; another booking's cancel, confirmed after that reply, cancels that booking. */
    @Test
    public void pendingCancelTakesNoTapAndTheNextCancelsItsOwn() throws Exception {
        String tel = "09120800010";
        Host.loggedIn(tel);
        book(tel, 1);
        book(tel, 2);
        ReservesActivity reserves = openReserves();
        RecyclerView list = reserves.findViewById(R.id.recyclerView);
        Dialog second;
        // the server answers nothing until the block ends
        synchronized (ReflectionHelpers.getStaticField(TaxiServer.class, "LOCK")) {
            row(list, 0).findViewById(R.id.cancelReserveBtn).performClick();
            Dialog first = ShadowDialog.getLatestDialog();
            first.findViewById(R.id.agreeBtn).performClick();
            Host.settle(100);
            // A second tap on the same row while its cancel is pending must open no new confirm
            // dialog; the latest dialog still being the first one shows this.
            Host.tap(row(list, 0).findViewById(R.id.cancelReserveBtn), 1, 1);
            Host.settle(100);
            assertSame(first, ShadowDialog.getLatestDialog());
            // The second row's dialog is opened while the first reply is still held, but it is
            // confirmed only after the block ends.
            row(list, 1).findViewById(R.id.cancelReserveBtn).performClick();
            second = ShadowDialog.getLatestDialog();
        }
        // Once the first reply lands, one row is left. Confirming the second dialog must then
        // leave none on the server, which shows that it cancelled its own booking and not the
        // first one again.
        Host.until(() -> list.getAdapter().getItemCount() == 1);
        second.findViewById(R.id.agreeBtn).performClick();
        Host.until(() -> list.getAdapter().getItemCount() == 0);
        assertEquals(0, Host.serverBookings(tel).length());
    }

    /** J34: a booking a driver took: its chat both ways (a booking message arrives as the service sends it) and the call. */
    @Test
    public void acceptedBookingChatsAndCalls() throws Exception {
        String tel = "09120800005";
        Host.loggedIn(tel);
        int id = book(tel, 1);
        // Once a driver takes the booking, its row shows the driver's name and the call and chat
        // buttons.
        TaxiServer.acceptBooking(id);
        ReservesActivity reserves = openReserves();
        RecyclerView list = reserves.findViewById(R.id.recyclerView);
        JSONObject booking = Host.serverBookings(tel).getJSONObject(0);
        assertEquals(booking.getString("driver_name"), text(row(list, 0), R.id.driverNameTxt));

        row(list, 0).findViewById(R.id.callCardView).performClick();
        // The call asks for confirmation first, and only then starts the dialer.
        ShadowDialog.getLatestDialog().findViewById(R.id.agreeBtn).performClick();
        // ACTION_DIAL opens the dialer with the number filled in; it does not place the call.
        Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + booking.getString("driver_tel"), dial.getDataString());

        row(list, 0).findViewById(R.id.messageCardView).performClick();
        Dialog chat = ShadowDialog.getLatestDialog();
        ListView messages = chat.findViewById(R.id.message_listview);
        // The adapter is set once the chat history has loaded.
        Host.until(() -> messages.getAdapter() != null);
        ((EditText) chat.findViewById(R.id.msgEt)).setText("Please come to the north gate");
        chat.findViewById(R.id.sendMessageBtn).performClick();
        Host.until(() -> messages.getAdapter().getCount() == 1);
        // The chat is read back from the server with is_booking set to 1 and this booking's id,
        // which shows that it was sent as this booking's chat.
        JSONArray onServer = new JSONArray(Host.post("chat/get/", "tel", tel, "password", SharedPreferencesManager.readPass(),
                "trip_id", String.valueOf(id), "is_booking", "1"));
        assertEquals("Please come to the north gate", onServer.getJSONObject(0).getString("msg"));

        chat.dismiss();
        // The driver's message is stored on the server first, so that reloading the chat can find
        // it.
        TaxiServer.writeBooking(id, "I will be there at eight");
        // what RObnolixService does with a type 5 message whose is_booking is 1
        Intent pushed = new Intent("RESERVE_RESERVE_NEW_MESSAGE");
        pushed.putExtra("msg_json", new JSONObject().put("msg", "I will be there at eight").put("is_booking", 1).put("trip_id", id).toString());
        reserves.sendBroadcast(pushed);
        Host.settle(200);
        // After the broadcast, the row counts one unread message. Although the chat was dismissed,
        // the same dialog is expected to be showing again with both messages.
        assertEquals("1", text(row(list, 0), R.id.countMsgTxt));
        assertTrue(chat.isShowing());
        assertEquals(2, messages.getAdapter().getCount());
    }

    /** J35: the history pages through twelve trips to its end; a done trip opens its details, a cancelled one shows its code. */
    @Test
    public void historyPagesToItsEndAndOpensDetails() throws Exception {
        String tel = "09120800006";
        Host.loggedIn(tel);
        // The cancelled trip is made first, so it is the oldest, and the eleven finished trips
        // bring the total to 12.
        int cancelled = trip(tel, false);
        int last = 0;
        for (int i = 0; i < 11; i++) {
            last = trip(tel, true);
        }
        TravelListActivity history = (TravelListActivity) menu(openMap(), 3);
        Host.dismissIntros(history);
        RecyclerView list = history.findViewById(R.id.recyclerView);
        // The first page holds 10 rows, while the header already counts all 12 trips.
        Host.until(() -> list.getAdapter().getItemCount() == 10);
        assertEquals(history.getString(R.string.trip_count) + " 12", text(history, R.id.tripCount));
        // Reaching the last loaded row makes the list fetch the next page. The wait and the second
        // count afterwards check that no page follows the last one.
        row(list, 9);
        Host.until(() -> list.getAdapter().getItemCount() == 12);
        View oldest = row(list, 11);
        Host.settle(300);
        assertEquals(12, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, oldest.findViewById(R.id.codeCardView).getVisibility());
        assertEquals(String.valueOf(cancelled), text(oldest, R.id.codeTxt));
        // A cancelled trip shows its code and has no details button.
        assertEquals(View.GONE, oldest.findViewById(R.id.detailBtn).getVisibility());

        // Row 0 is the newest trip, which is the last finished one.
        row(list, 0).findViewById(R.id.detailBtn).performClick();
        TravelDetailActivity detail = (TravelDetailActivity) Host.next();
        JSONObject trip = Host.serverTripInfo(tel, last);
        assertEquals(String.valueOf(last), text(detail, R.id.tripCodeTxt));
        // The details screen shows the driver's last name before the first name.
        assertEquals(trip.getString("lname") + " " + trip.getString("fname"), text(detail, R.id.driverNameTxt));
        assertEquals(trip.getInt("p_price") + " " + detail.getString(R.string.toman_str), text(detail, R.id.payedPriceTxt));
        assertEquals("Vanak", text(detail, R.id.srcTxt));

        // The test counts Volley's NetworkDispatcher threads, then builds a second details screen
        // and destroys it. The count has to return to where it was, or every opened screen would
        // leave its request threads running.
        long dispatchers = Host.liveThreads(t -> t instanceof NetworkDispatcher);
        Robolectric.buildActivity(TravelDetailActivity.class, detail.getIntent()).setup().pause().stop().destroy();
        Host.until(() -> Host.liveThreads(t -> t instanceof NetworkDispatcher) == dispatchers);
    }

    /** J36: a trip is reported under a topic picked from the lists; reopened, the report loads from the server. */
    @Test
    public void tripReportIsSentAndReloaded() throws Exception {
        String tel = "09120800007";
        Host.loggedIn(tel);
        int id = trip(tel, true);
        MapActivity map = openMap();
        TravelListActivity history = (TravelListActivity) menu(map, 3);
        Host.dismissIntros(history);
        RecyclerView list = history.findViewById(R.id.recyclerView);
        Host.until(() -> list.getAdapter().getItemCount() == 1);
        row(list, 0).findViewById(R.id.reportBtn).performClick();
        // shown picks out the report dialog itself, because the topic lists open on top of it and
        // each becomes the latest dialog.
        Dialog report = shown(ReportToSupportDialog.class);
        // The first list picks topic 0 and the second picks subtopic 1. They are sent as the
        // 1-based sections "1,2", that is 0+1 and 1+1.
        pick(ShadowDialog.getLatestDialog(), 0);
        pick(ShadowDialog.getLatestDialog(), 1);
        ListView messages = report.findViewById(R.id.message_listview);
        // The subject sent is the subtopic's title, while the first chat message shows the
        // subtopic's subject text.
        String unsafe = history.getResources().getStringArray(R.array.sub_report_title_1_array)[1];
        assertEquals(history.getResources().getStringArray(R.array.sub_report_subject_1_array)[1], ((ChatMessageObject) messages.getAdapter().getItem(0)).getBody());
        ((EditText) report.findViewById(R.id.msgEt)).setText("He drove through a red light");
        report.findViewById(R.id.sendMessageBtn).performClick();
        Host.until(() -> messages.getAdapter().getCount() == 2);
        JSONObject sent = new JSONArray(Host.post("trips/getReport/", "tel", tel, "password", SharedPreferencesManager.readPass(),
                "trip_id", String.valueOf(id))).getJSONObject(0);
        assertEquals(unsafe, sent.getString("subject"));
        assertEquals("1,2", sent.getString("sections"));
        assertEquals("He drove through a red light", sent.getString("msg"));

        report.dismiss();
        history.finish();
        TravelListActivity again = (TravelListActivity) menu(map, 3);
        RecyclerView list2 = again.findViewById(R.id.recyclerView);
        Host.until(() -> list2.getAdapter().getItemCount() == 1);
        // The history row now counts the one report sent.
        assertEquals("1", text(row(list2, 0), R.id.msgCountTxt));
        row(list2, 0).findViewById(R.id.reportBtn).performClick();
        Dialog reloaded = ShadowDialog.getLatestDialog();
        ListView loaded = reloaded.findViewById(R.id.message_listview);
        // The reloaded report holds two messages: the subject and then the typed text.
        Host.until(() -> loaded.getAdapter() != null && loaded.getAdapter().getCount() == 2);
        assertEquals(unsafe, ((ChatMessageObject) loaded.getAdapter().getItem(0)).getBody());
        assertEquals("He drove through a red light", ((ChatMessageObject) loaded.getAdapter().getItem(1)).getBody());
    }

    /** J36: a topic list closed by back before its listener is set; a report whose load failed (unknown trip) sends nothing. */
    @Test
    public void reportSurvivesAnEarlyCloseAndAFailedLoad() throws Exception {
        Host.loggedIn("09120800010");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The list is closed by back straight after show, before any listener is set, and closing
        // it must not throw.
        ListDialog topics = new ListDialog(activity, activity.getResources().obtainTypedArray(R.array.report_title_array));
        topics.show();
        topics.onBackPressed();
        assertFalse(topics.isShowing());

        // Trip "1" is not this passenger's, so the report's load fails; the progress bar hiding
        // marks the end of that load.
        ReportToSupportDialog report = new ReportToSupportDialog(activity, "1", "1");
        report.show();
        Host.until(() -> report.findViewById(R.id.getMsgProgressBar).getVisibility() == View.GONE);
        ((EditText) report.findViewById(R.id.msgEt)).setText("I left my bag in the taxi");
        report.findViewById(R.id.sendMessageBtn).performClick();
        // The send button stays visible, which is the test's sign that nothing was sent.
        assertEquals(View.VISIBLE, report.findViewById(R.id.sendMessageBtn).getVisibility());
    }

    /** J37 and J41: the support and information entries open the web page the menu names. */
    @Test
    public void supportAndInformationPagesOpen() throws Exception {
        String tel = "09120800008";
        MapActivity map = Host.toMap(tel);
        String id = Host.serverLogin(tel).getString("id");
        // Drawer entry 9 opens the support page, whose address ends with the passenger's id from
        // login.
        WebViewActivity support = (WebViewActivity) menu(map, 9);
        assertEquals("https://support.taxi-service.example/account/report/passenger/" + id,
                shadowOf((WebView) support.findViewById(R.id.webview)).getLastLoadedUrl());
        WebViewActivity information = (WebViewActivity) menu(map, 7);
        assertEquals("https://taxi-app.example/passenger.html",
                shadowOf((WebView) information.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    /** J34, J35, J39: a new passenger's empty lists show their empty views. */
    @Test
    public void emptyListsShowTheirEmptyViews() throws Exception {
        MapActivity map = Host.toMap("09120800009");
        TravelListActivity history = (TravelListActivity) menu(map, 3);
        Host.dismissIntros(history);
        Host.until(() -> history.findViewById(R.id.emptyView).getVisibility() == View.VISIBLE);
        assertEquals(history.getString(R.string.trip_count) + " 0", text(history, R.id.tripCount));
        ReservesActivity reserves = (ReservesActivity) menu(map, 2);
        Host.dismissIntros(reserves);
        Host.until(() -> reserves.findViewById(R.id.emptyView).getVisibility() == View.VISIBLE);
        InvitePeopleActivity invite = (InvitePeopleActivity) menu(map, 5);
        Host.dismissIntros(invite);
        Host.until(() -> invite.findViewById(R.id.emptyView).getVisibility() == View.VISIBLE);
        // The invite count shows "..." rather than a number for a passenger with no invites.
        assertEquals(invite.getString(R.string.moarefs_count_str) + " ...", text(invite, R.id.moarefsCount));
    }

    /** Opens the drawer entry at the ListView position (0 = header) and returns the screen it starts. */
    static Activity menu(MapActivity map, int position) {
        // Passing the id of the row makes the click match what a real tap would report.
        map.openMenu(null);
        ListView list = map.findViewById(R.id.menu_list);
        list.performItemClick(null, position, list.getItemIdAtPosition(position));
        // Host.next returns the activity that the click started.
        return Host.next();
    }

    /** Hands a finished screen's result back to the screen that started it. */
    static void returnTo(Activity caller, Activity finished) {
        // Only a screen that is finishing has set its result.
        assertTrue(finished.isFinishing());
        // The caller receives the finished screen's intent, result code and data, and the wait
        // afterwards lets the caller's handling run.
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        Host.settle(100);
    }

    /** The bookings screen from the drawer, its list loaded. */
    private static ReservesActivity openReserves() {
        ReservesActivity reserves = (ReservesActivity) menu(openMap(), 2);
        Host.dismissIntros(reserves);
        // The adapter stays null until the bookings have loaded.
        Host.until(() -> ((RecyclerView) reserves.findViewById(R.id.recyclerView)).getAdapter() != null);
        return reserves;
    }

    /** The map screen of a passenger whose credentials are stored, as Host.toMap opens it. */
    static MapActivity openMap() {
        // The splash screen goes on to the map because this passenger's credentials are already
        // stored.
        Host.start(SplashActivity.class, null);
        return mapShown((MapActivity) Host.next());
    }

    /** The map screen once its map is ready and the intro tapped away. */
    static MapActivity mapShown(MapActivity map) {
        // googleMap is read by reflection and is non-null once the map is ready.
        Host.until(() -> ReflectionHelpers.getField(map, "googleMap") != null);
        Host.dismissIntros(map);
        return map;
    }

    /** A booking made on the server as J18 makes it, the given number of days ahead; returns its id. */
    static int book(String tel, int days) throws Exception {
        // The start is rounded down to the whole minute: 14:30:27 with one day added becomes "…
        // 14:30:00" on the next day, in the form the server's start_time uses.
        String start = LocalDateTime.now().plusDays(days).withSecond(0).withNano(0).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        Host.addBooking(tel, "35.7000,51.4000", "35.7500,51.4200", "Vanak", "Tajrish", start);
        JSONArray bookings = Host.serverBookings(tel);
        // The new booking is taken as the last one in the server's list.
        return bookings.getJSONObject(bookings.length() - 1).getInt("id");
    }

    /** A trip made through the server (callNewTaxi, then a driver takes, boards and ends it, or no taxi takes it). */
    static int trip(String tel, boolean done) throws Exception {
        Host.callNewTaxi(tel, "35.7000,51.4000", "35.7500,51.4200", "Vanak", "Tajrish");
        if (!done) {
            // No taxi takes the call; cancel returns the id of the cancelled trip.
            return TaxiServer.cancel(tel);
        }
        TaxiServer.accept(tel);
        TaxiServer.board(tel);
        int id = TaxiServer.finish(tel);
        // rated, so that the map does not ask for it
        Host.post("trips/giveRate/", "tel", tel, "password", SharedPreferencesManager.readPass(), "trip_id", String.valueOf(id),
                "rate", "5", "comment", "");
        return id;
    }

    /** The shown dialog of the class. */
    static Dialog shown(Class<? extends Dialog> cls) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // getShownDialogs also lists dialogs that have since closed, so isShowing filters them
            // out.
            if (cls.isInstance(dialog) && dialog.isShowing()) {
                return dialog;
            }
        }
        throw new AssertionError("no " + cls.getSimpleName() + " shown");
    }

    /** Taps the row of a ListDialog. */
    static void pick(Dialog listDialog, int position) {
        ListView list = listDialog.findViewById(R.id.list);
        list.performItemClick(null, position, list.getAdapter().getItemId(position));
        // The wait lets the tapped row's result appear, whether that is the next list or the
        // report.
        Host.settle(100);
    }

    /** The laid-out row at the adapter position. */
    static View row(RecyclerView list, int position) {
        // A RecyclerView creates holders only for laid-out rows, so the list is scrolled first and
        // then polled until the holder exists.
        list.scrollToPosition(position);
        Host.until(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The credit as the finance screen and the drawer show it (digits of the app's language). */
    static String credit(int toman) {
        Context app = RuntimeEnvironment.getApplication();
        // %,d groups digits in the default locale, so 25000 becomes "25,000" in an English locale.
        return app.getString(R.string.your_credi) + " " + String.format("%,d", toman) + " " + app.getString(R.string.toman_str);
    }
}
