package com.obnolix.passenger;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.contrarywind.view.WheelView;
import com.google.android.gms.maps.model.Marker;
import com.obnolix.passenger.DataUtils.ChatMessageObject;
import com.obnolix.passenger.DataUtils.Passenger;
import com.obnolix.passenger.custom.VerifyEditDstPopup;
import com.obnolix.passenger.fragments.DriverFormFragment;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

import org.json.JSONArray;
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

import standin.server.TaxiServer;

import static com.obnolix.passenger.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Following a ride, jobs J20, J22-J31, with the trip's progress pushed through the RabbitMQ broker. */
@RunWith(RobolectricTestRunner.class)
public class RideTest {

    /**
     * Host builds this rule so each test starts from a fresh install; without it, saved
     * credentials and trip state from one test would carry into the next.
     */
    @Rule
    public final TestRule freshInstall = Host.freshInstallForEachTest();

    /**
     * The Robolectric application, used for string resources, the notification manager and the
     * shadow's list of started activities.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** J19, J20, J31 on the real broker: call, accept, arrive, board, finish and rate through the app's screens. */
    @Test
    public void wholeTripOnTheBroker() throws Exception {
        // Every test uses its own phone number, so server-side records never collide between
        // tests.
        String tel = "09120700001";
        MapActivity map = Host.toMap(tel);
        // Consumption has to start before the order is placed, or the accept push that closes the
        // search screen would never reach the app.
        Host.consumePushes();
        CallTaxiActivity search = order(map);
        // The id becomes positive once the server has recorded the call, so the server can only
        // accept after this wait.
        Host.until(() -> Passenger.TTransitInfo.id > 0);

        int tripId = TaxiServer.accept(tel);
        // Both conditions are awaited: the accept push must add the driver form and also finish
        // the search screen.
        Host.until(() -> formView(map) != null && search.isFinishing());
        View form = formView(map);
        // The server's taxi record is the reference for the name, car, plate and rating that the
        // form shows.
        Object taxi = ReflectionHelpers.getField(Host.serverTrip(tripId), "taxi");
        assertEquals(driverName(tripId), text(form, R.id.driverNameTxt));
        assertEquals(ReflectionHelpers.getField(taxi, "carName"), text(form, R.id.carModelTxt));
        // the plate's four parts, e.g. "56 ص 789 44", in the order a plate shows them
        String[] plate = ((String) ReflectionHelpers.getField(taxi, "plate")).split(" ");
        // The plate string is split on spaces, and its parts are expected in the order 0, 3, 2, 1
        // across the four plate views; the four view texts are joined with "|" so that one
        // assertion checks them all.
        assertEquals(" " + plate[0] + "|" + plate[3] + "| " + plate[2] + "| " + plate[1] + " | ", text(form, R.id.pelakTxt1)
                + "|" + text(form, R.id.pelakTxt2) + "|" + text(form, R.id.pelakTxt3) + "|" + text(form, R.id.pelakTxt4));
        RatingBar stars = form.findViewById(R.id.ratingBar);
        // The bar shows the stored rate rounded to its own step. For example, a stored 4.3 with a
        // step of 0.5 gives 4.3 / 0.5 = 8.6, which rounds to 9, and 9 × 0.5 = 4.5.
        float stored = Float.parseFloat(ReflectionHelpers.callInstanceMethod(taxi, "rate"));
        assertEquals(Math.round(stored / stars.getStepSize()) * stars.getStepSize(), stars.getRating(), 0.01);
        assertEquals("7500", text(form, R.id.servicePriceTxt));
        assertFalse(((CompoundButton) form.findViewById(R.id.creditSwitch)).isChecked());
        assertEquals(View.VISIBLE, form.findViewById(R.id.cancelBtn).getVisibility());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The accept notification is looked up by its fixed id -9000 and must name the driver.
        Notification accepted = shadowOf(notifications).getNotification(-9000);
        assertTrue(shadowOf(accepted).getContentText().toString().contains(driverName(tripId)));

        // Arrival is shown as a dialog titled driver_arrived. It is closed here so that later
        // dialog lookups see the next one.
        TaxiServer.arrive(tel);
        Host.until(() -> showing(app.getString(R.string.driver_arrived)));
        ShadowDialog.getLatestDialog().findViewById(R.id.closeBtn).performClick();

        TaxiServer.board(tel);
        // Boarding hides the cancel button and switches the time label to the time left to the
        // destination.
        Host.until(() -> form.findViewById(R.id.cancelBtn).getVisibility() == View.GONE);
        assertEquals(app.getString(R.string.til_dest), text(form, R.id.timeTitleTxt));

        TaxiServer.finish(tel);
        // The finish push moves the app on to RateActivity by itself, with no tap.
        RateActivity rate = (RateActivity) Host.next();
        assertTrue(text(rate.getWindow().getDecorView(), R.id.driverNameTxt).contains(driverName(tripId)));
        rate.findViewById(R.id.chk2).performClick();
        ((EditText) rate.findViewById(R.id.extraCommentEt)).setText(" too fast ");
        rate.findViewById(R.id.insertBtn).performClick();
        Host.until(rate::isFinishing);
        // With one complaint (chk2) checked, the server stores rate 4. In
        // lastTripIsRatedAtMapStart, two complaints store 3, so these figures fit one point taken
        // off five for each complaint.
        assertEquals(4, (int) ReflectionHelpers.getField(Host.serverTrip(tripId), "rate"));
        // The comment is the checked reasons' text, then "|", then the typed text. The typed " too
        // fast " arrives trimmed.
        assertEquals(app.getString(R.string.reason2) + "|too fast",
                ReflectionHelpers.getField(Host.serverTrip(tripId), "comment"));
        // Once rating is done, the driver form goes and the static trip record is cleared.
        Host.until(() -> Host.driverForm(map) == null);
        assertEquals(0, Passenger.TTransitInfo.id);
    }

    /** J20 status 4, repealer D: the driver cancels; a dialog says so and the source pin comes back. */
    @Test
    public void driverCancelRestoresTheSource() throws Exception {
        String tel = "09120700002";
        MapActivity map = ride(tel);

        // A driver cancel is stored with repealer D. Unlike the passenger's own cancel, it shows
        // the driver_canceled dialog and keeps the source pin.
        TaxiServer.cancel(tel);
        Host.until(() -> showing(app.getString(R.string.driver_canceled)) && Host.driverForm(map) == null);
        assertNotNull(marker(map, "srcMarker"));
        // The source coordinate is kept so that the passenger can call again from the same place.
        assertEquals(Host.RIDE_SRC, Passenger.TTransitInfo.srcCoord);
        assertEquals(0, Passenger.TTransitInfo.id);
    }

    /** J20 while searching: status 0 changes nothing, the search goes on; status 4, repealer S, ends it after the dialog. */
    @Test
    public void systemCancelClosesTheSearch() throws Exception {
        String tel = "09120700003";
        MapActivity map = Host.toMap(tel);
        Host.consumePushes();
        CallTaxiActivity search = order(map);
        Host.until(() -> Passenger.TTransitInfo.id > 0);

        // requestTimeOffset is the search screen's counter. A rise of more than one tick after the
        // status-0 push proves that the search timer kept running.
        int ticks = search.requestTimeOffset;
        TaxiServer.push(tel, 2, "", "Still looking", "", "Map");
        Host.until(() -> search.requestTimeOffset > ticks + 1);
        assertNull(Host.driverForm(map));
        assertFalse(search.isFinishing());

        // A system cancel (repealer S) during the search shows the same dialog title as a driver
        // cancel.
        TaxiServer.cancel(tel);
        Host.until(() -> showing(app.getString(R.string.driver_canceled)));
        // The search screen stays up while the dialog is showing, and closes only after closeBtn
        // is pressed.
        assertFalse(search.isFinishing());
        ShadowDialog.getLatestDialog().findViewById(R.id.closeBtn).performClick();
        Host.until(search::isFinishing);
        assertEquals(0, Passenger.TTransitInfo.id);
    }

    /** J22 while searching: before the call is sent the screen just closes (after it, OrderTest's search screen test). */
    @Test
    public void cancelWhileSearching() throws Exception {
        String tel = "09120700004";
        MapActivity map = Host.toMap(tel);
        Host.consumePushes();
        CallTaxiActivity early = order(map);
        // The cancel comes before the call reaches the server, so the screen simply closes.
        early.findViewById(R.id.cancelButton).performClick();
        assertTrue(early.isFinishing());
        // The server is asked for the active trip; "[]" shows that no call was ever recorded.
        assertEquals("[]", Host.post("trips/getActive/", "tel", tel, "password", SharedPreferencesManager.readPass(),
                "action", "retrieveRecentTrip"));
    }

    /** J22 during the ride: yes, then a reason is required; the chosen and written reasons reach the server. */
    @Test
    public void cancelDuringTheRideSendsTheReasons() throws Exception {
        String tel = "09120700005";
        MapActivity map = ride(tel);
        int tripId = Passenger.TTransitInfo.id;

        // The first agreeBtn answers yes to the question; the dialog that follows holds the
        // reasons.
        formView(map).findViewById(R.id.cancelBtn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.agreeBtn).performClick();
        Dialog reasons = ShadowDialog.getLatestDialog();
        // With no radio chosen and no text typed, verify is refused with a toast, and the dialog
        // stays open.
        reasons.findViewById(R.id.verifyBtn).performClick();
        assertEquals(app.getString(R.string.enter_cancel_reason), ShadowToast.getTextOfLatestToast());
        assertTrue(reasons.isShowing());

        RadioGroup radios = reasons.findViewById(R.id.radios);
        // The second radio maps to cancel_reason2. The typed text is trimmed and appended after
        // "|", as in the assertion below.
        radios.getChildAt(1).performClick();
        ((EditText) reasons.findViewById(R.id.otherReasonEt)).setText(" back tomorrow ");
        reasons.findViewById(R.id.verifyBtn).performClick();
        Host.until(() -> Host.driverForm(map) == null);
        assertEquals(app.getString(R.string.cancel_reason2) + "|back tomorrow", ReflectionHelpers.getField(Host.serverTrip(tripId), "cancelReason"));
        // P marks the passenger as the one who cancelled, unlike the D and S of the earlier tests.
        assertEquals("P", ReflectionHelpers.getField(Host.serverTrip(tripId), "repealer"));
        // the passenger's own cancel: no driver-cancel dialog and no source pin kept
        assertFalse(showing(app.getString(R.string.driver_canceled)));
        assertNull(marker(map, "srcMarker"));
        assertEquals(0, Passenger.TTransitInfo.id);
    }

    /** J23: short credit answers with the difference and opens Finance; with enough credit the fare is paid from it. */
    @Test
    public void payFromCredit() throws Exception {
        String tel = "09120700006";
        MapActivity map = ride(tel);
        CompoundButton creditSwitch = formView(map).findViewById(R.id.creditSwitch);

        // The first tap happens with the server's initial credit, which falls short of the 7500
        // fare.
        creditSwitch.performClick();
        Intent finance = Host.nextStartedActivity();
        assertEquals(FinanceActivity.class.getName(), finance.getComponent().getClassName());
        // The shortfall against the fare is passed to Finance as the "difference" extra. The
        // switch springs back, and payment mode stays "2".
        assertEquals("2500", finance.getStringExtra("difference"));
        assertFalse(creditSwitch.isChecked());
        assertEquals("2", Passenger.TTransitInfo.paymentMode);

        // After credit is raised to 20000, a second tap succeeds. Mode "1" is then stored both in
        // the app and on the server, and the switch locks on.
        TaxiServer.setPassenger(tel, "credit", "20000");
        creditSwitch.performClick();
        Host.until(() -> "1".equals(Passenger.TTransitInfo.paymentMode));
        assertEquals("The fare of 7500 toman will be paid from your credit", ShadowToast.getTextOfLatestToast());
        assertTrue(creditSwitch.isChecked());
        assertFalse(creditSwitch.isClickable());
        assertEquals("1", ReflectionHelpers.getField(Host.serverTrip(Passenger.TTransitInfo.id), "paymentMode"));
    }

    /** J24: the way back, once confirmed, is added and the server's new fare is shown. */
    @Test
    public void returnTripIsAdded() throws Exception {
        MapActivity map = ride("09120700007");
        View form = formView(map);
        CompoundButton returnSwitch = form.findViewById(R.id.returnSwitch);

        // The switch only asks for confirmation; the return leg is added only after agreeBtn.
        returnSwitch.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.agreeBtn).performClick();
        // Both conditions are awaited, so the check below sees the re-priced fare rather than the
        // 7500 still on screen.
        Host.until(() -> Passenger.TTransitInfo.returned == 1 && !"7500".equals(text(form, R.id.servicePriceTxt)));
        assertEquals("9500", text(form, R.id.servicePriceTxt));
        assertTrue(returnSwitch.isChecked());
        assertFalse(returnSwitch.isClickable());
        assertEquals(1, (int) ReflectionHelpers.getField(Host.serverTrip(Passenger.TTransitInfo.id), "returned"));
    }

    /** J25: waiting minutes picked on the wheel are added to those already booked; the server re-prices. */
    @Test
    public void waitingMinutesAreAdded() throws Exception {
        MapActivity map = ride("09120700008");
        View form = formView(map);

        // In this trip the wheel's first pick, two rows down, books 10 minutes, and the fare goes
        // from 7500 to 10500.
        addPause(form, 2);
        Host.until(() -> "10500".equals(text(form, R.id.servicePriceTxt)));
        assertEquals("10 " + app.getString(R.string.minute), text(form, R.id.pauseTxt));

        // The wheel keeps its row, so one row up from there is a pick of 5 minutes. Added to the
        // 10 already booked, this gives the 15 checked. In these figures each step of the fare is
        // 300 per minute.
        addPause(form, -1);
        Host.until(() -> "12000".equals(text(form, R.id.servicePriceTxt)));
        assertEquals("15 " + app.getString(R.string.minute), text(form, R.id.pauseTxt));
        assertEquals(15, (int) ReflectionHelpers.getField(Host.serverTrip(Passenger.TTransitInfo.id), "pauseMinutes"));
    }

    /** J25, hourly trip: the wheel sets a new total duration, which the server prices. */
    @Test
    public void hourlyDurationIsReplaced() throws Exception {
        // "1" is the value passed on to Host.toRide for in_order, which makes this an hourly trip
        // with the hourly button label.
        MapActivity map = ride("09120700009", "in_order", "1");
        View form = formView(map);
        TextView button = form.findViewById(R.id.inorderAndChangeDstBtn);
        assertEquals(app.getString(R.string.inorder_time), button.getText().toString());

        button.performClick();
        Dialog wheel = ShadowDialog.getLatestDialog();
        // If the wheel opens on its 90-minute first row, as the next test shows, two rows down
        // reaching 150 means 30 minutes per row. The new total replaces the old one and is not
        // added to it.
        pickRow(wheel, 2);
        wheel.findViewById(R.id.closeBtn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.agreeBtn).performClick();
        Host.until(() -> "65000".equals(text(form, R.id.servicePriceTxt)));
        assertEquals("150 " + app.getString(R.string.minute), button.getText().toString());
        assertEquals(150, (int) ReflectionHelpers.getField(Host.serverTrip(Passenger.TTransitInfo.id), "pauseMinutes"));
    }

    /** J25, hourly trip: the wheel's first row, confirmed unmoved, books its 90 minutes. */
    @Test
    public void hourlyDurationShownFirstIsBooked() throws Exception {
        MapActivity map = ride("09120700016", "in_order", "1");
        TextView button = formView(map).findViewById(R.id.inorderAndChangeDstBtn);
        button.performClick();
        // Closing the wheel without moving it already sets the button to the first row's 90
        // minutes, before agreeing.
        ShadowDialog.getLatestDialog().findViewById(R.id.closeBtn).performClick();
        assertEquals("90 " + app.getString(R.string.minute), button.getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.agreeBtn).performClick();
        // pauseMinutes on the server is polled directly, because no price change is awaited here.
        Host.until(() -> (int) ReflectionHelpers.getField(Host.serverTrip(Passenger.TTransitInfo.id), "pauseMinutes") == 90);
    }

    /** J26: after a failed send, insert (not retry) shows the server's refusal, here as the ride has ended meanwhile. */
    @Test
    public void destinationRefusalShowsAfterAFailedSend() throws Exception {
        Host.loggedIn("09120700017");
        // The popup is built on a bare Activity with an empty callback, a destination title, its
        // coordinates and a type of "1". No ride is running for this number.
        VerifyEditDstPopup verify = new VerifyEditDstPopup(Robolectric.buildActivity(Activity.class).setup().get(),
                () -> { }, "Vanak", "35.7575,51.4107", "1");
        verify.show();
        // This call puts the popup into its after-failed-send state before insert is pressed, so
        // the insert path is the one under test.
        verify.getNullHttpResponse("updatedst");
        verify.findViewById(R.id.insertBtn).performClick();
        // The refusal text comes from the server, because this passenger has no trip in progress.
        Host.runUntil(() -> Host.viewWithText(verify.getWindow().getDecorView(), "You have no trip in progress") != null);
    }

    /** J26 (and J28's support call there): the destination, then a second one, chosen on a map and confirmed. */
    @Test
    public void destinationsChangeDuringTheRide() throws Exception {
        MapActivity map = ride("09120700010");
        View form = formView(map);

        // The trip-path dialog opens from the same button that hourly trips use for duration.
        form.findViewById(R.id.inorderAndChangeDstBtn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dstCardView).performClick();
        ChangeDstActivity edit = (ChangeDstActivity) Host.next();
        ShadowDialog.getLatestDialog().findViewById(R.id.closeBtn).performClick();
        // The support call from ChangeDstActivity dials tel:00000000, while the map's own support
        // entry dials tel:02100000000.
        Host.viewWithText(edit, edit.getString(R.string.menu_support)).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.agreeBtn).performClick();
        assertEquals(Uri.parse("tel:00000000"), Host.nextStartedActivity().getData());
        confirmOnMap(edit, 35.7146, 51.4256);
        Host.until(() -> "35.7146,51.4256".equals(Passenger.TTransitInfo.dstCoord));
        // The title comes from the server's geocoding of the confirmed point.
        assertEquals("Haft-e Tir Square", Passenger.TTransitInfo.dstTitle);
        edit.onBackPressed();
        assertTrue(edit.isFinishing());

        form.findViewById(R.id.inorderAndChangeDstBtn).performClick();
        Dialog path = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.add_dst2), text(path.getWindow().getDecorView(), R.id.dst2Txt));
        path.findViewById(R.id.dst2CardView).performClick();
        ChangeDstActivity add = (ChangeDstActivity) Host.next();
        // The second destination is opened with dst_type "2,1", while the first one uses "1".
        assertEquals("2,1", add.getIntent().getStringExtra("dst_type"));
        ShadowDialog.getLatestDialog().findViewById(R.id.closeBtn).performClick();
        confirmOnMap(add, 35.7036, 51.3957);
        Host.until(() -> "35.7036,51.3957".equals(Passenger.TTransitInfo.dst2Coord));
        // Adding a second destination must leave the first one unchanged.
        assertEquals("35.7146,51.4256", Passenger.TTransitInfo.dstCoord);
        add.onBackPressed();

        form.findViewById(R.id.inorderAndChangeDstBtn).performClick();
        View again = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // Once a second destination exists, its label changes from add_dst2 to change_dst2.
        assertEquals(app.getString(R.string.change_dst2), text(again, R.id.dst2Txt));
    }

    /** J26's map: a fix before the Google map is ready, and the day/night button on the ir.map map, leave the screen up. */
    @Test
    public void changeDstMapNotReadyOrIr() throws Exception {
        Intent intent = new Intent(app, ChangeDstActivity.class).putExtra("dst_type", "1");
        // The activity is only created and never resumed, so the location fix arrives before its
        // Google map is ready.
        ChangeDstActivity early = Robolectric.buildActivity(ChangeDstActivity.class, intent).create().get();
        MapJobsTest.fix(early, 35.7003, 51.4200);
        assertFalse(early.isFinishing());

        // Map index 1 selects the ir.map map for the next start.
        SharedPreferencesManager.writeActiveMapIndex(1);
        ChangeDstActivity ir = Host.start(ChangeDstActivity.class, intent);
        Host.viewDescribedAs(ir, "Day or night map").performClick();
        // One tap on the day/night button turns night mode on.
        assertTrue((Boolean) ReflectionHelpers.getField(ir, "isNight"));
        assertFalse(ir.isFinishing());
    }

    /** J27: a driver's message opens the chat by itself; the passenger answers; the badge counts the driver's messages. */
    @Test
    public void chatWithTheDriver() throws Exception {
        String tel = "09120700011";
        MapActivity map = ride(tel);
        View form = formView(map);
        // The unread badge starts hidden, before any driver message has arrived.
        assertEquals(View.INVISIBLE, form.findViewById(R.id.countMsgTxt).getVisibility());
        // the chat hears new-message broadcasts from this app alone, not from other apps
        assertTrue(shadowOf(app).getRegisteredReceivers().stream().anyMatch(r -> r.broadcastReceiver
                instanceof DriverFormFragment.NewMessageReceiver && (r.flags & Context.RECEIVER_NOT_EXPORTED) != 0));

        TaxiServer.write(tel, "I'm at the gate");
        // chatRows returns null until the dialog and its adapter exist, so this wait does not fail
        // while the chat is still opening.
        Host.until(() -> chatRows() != null && chatRows().getCount() == 1);
        Dialog chat = ShadowDialog.getLatestDialog();
        assertTrue(chat.isShowing());
        assertEquals("I'm at the gate", ((ChatMessageObject) chatRows().getItemAtPosition(0)).getBody());
        assertEquals("1", text(form, R.id.countMsgTxt));

        ((EditText) chat.findViewById(R.id.msgEt)).setText("Coming down ");
        // The trailing space in "Coming down " is trimmed before the message is sent, as the
        // server record shows.
        chat.findViewById(R.id.sendMessageBtn).performClick();
        Host.until(() -> chatRows().getCount() == 2);
        assertTrue(((ChatMessageObject) chatRows().getItemAtPosition(1)).isPassenger());
        JSONArray onServer = new JSONArray(Host.post("chat/get/", "tel", tel, "password", SharedPreferencesManager.readPass(),
                "action", "getChatMsg"));
        // Index 1 is the passenger's reply, after the driver's first message.
        assertEquals("Coming down", onServer.getJSONObject(1).getString("msg"));

        TaxiServer.write(tel, "Blue car");
        Host.until(() -> chatRows().getCount() == 3);
        assertEquals("Blue car", ((ChatMessageObject) chatRows().getItemAtPosition(2)).getBody());
        // The badge reads 2, not 3, because the passenger's own message is not counted.
        assertEquals("2", text(form, R.id.countMsgTxt));
    }

    /** The extra-details panel under the driver form opens, then hides below the form again. */
    @Test
    public void extraDetailsPanelOpensAndHides() throws Exception {
        View form = formView(ride("09120700030"));
        View more = form.findViewById(R.id.moreView);
        // The first click opens the panel; 600 ms of scheduler time lets each animation finish
        // before the next step.
        form.findViewById(R.id.collapsLayout).performClick();
        Host.runFor(600);
        form.findViewById(R.id.collapsLayout).performClick();
        Host.runFor(600);
        assertTrue(more.getHeight() > 0);
        // Hidden means a bottom margin equal to minus the panel's height, which pushes it fully
        // below the form.
        assertEquals(-more.getHeight(), ((ViewGroup.MarginLayoutParams) more.getLayoutParams()).bottomMargin);
    }

    /** J28: calling the driver, navigating to the source, calling support: the intents the app starts. */
    @Test
    public void callNavigateAndSupport() throws Exception {
        MapActivity map = ride("09120700012");
        View form = formView(map);

        form.findViewById(R.id.callCardView).performClick();
        // The dial intent is started only after the confirmation dialog is agreed to.
        ShadowDialog.getLatestDialog().findViewById(R.id.agreeBtn).performClick();
        Intent dial = Host.nextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:" + Passenger.TTransitInfo.driverTel), dial.getData());
        // The driver's number is checked to be non-empty, so the tel: check above cannot pass with
        // an empty number.
        assertFalse(Passenger.TTransitInfo.driverTel.isEmpty());

        // the phone has one navigation app, for geo: links
        ComponentName navigator = new ComponentName("org.example.maps", "org.example.maps.Navigate");
        IntentFilter geoLinks = new IntentFilter(Intent.ACTION_VIEW);
        geoLinks.addDataScheme("geo");
        // Registering the fake navigator with a geo: filter gives the chooser a second target to
        // offer.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(navigator);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(navigator, geoLinks);
        form.findViewById(R.id.openWazeImg).performClick();
        Dialog waze = ShadowDialog.getLatestDialog();
        // The trip has no second destination, so the navigation dialog hides that entry.
        assertEquals(View.GONE, waze.findViewById(R.id.dst2CardView).getVisibility());
        waze.findViewById(R.id.srcCardView).performClick();
        Intent chooser = Host.nextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // the app itself takes waze: links (J14), so it is offered first; the navigator with its geo: link
        Intent first = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The chooser's main intent is the app's own waze: link, handled by SplashActivity. The
        // extra initial intents hold the other apps.
        assertEquals(SplashActivity.class.getName(), first.getComponent().getClassName());
        assertEquals(Uri.parse("waze://?ll=" + Host.RIDE_SRC + "&navigate=yes"), first.getData());
        Intent other = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(navigator, other.getComponent());
        assertEquals(Uri.parse("geo:" + Host.RIDE_SRC + "?q=" + Host.RIDE_SRC), other.getData());

        Host.viewWithText(map, map.getString(R.string.menu_support)).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.agreeBtn).performClick();
        assertEquals(Uri.parse("tel:02100000000"), Host.nextStartedActivity().getData());
    }

    /** J29: the share link the server makes is opened in the app or sent as text; it shows the trip. */
    @Test
    public void shareTheTrip() throws Exception {
        MapActivity map = ride("09120700013");
        View form = formView(map);

        form.findViewById(R.id.shareImg).performClick();
        Dialog share = ShadowDialog.getLatestDialog();
        // The progress bar turns INVISIBLE once the server has returned the share link, and only
        // then are the buttons pressed.
        Host.until(() -> share.findViewById(R.id.progressBar).getVisibility() == View.INVISIBLE);
        share.findViewById(R.id.openBtn).performClick();
        Intent web = Host.nextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        String url = web.getStringExtra("url");
        assertTrue(url.startsWith("https://taxi-service.example/t/"));
        // The shared page is fetched over HTTP and must name this trip's driver.
        assertTrue(get(url).contains(driverName(Passenger.TTransitInfo.id)));

        // The second opening sends the same URL as plain text through a chooser rather than
        // opening it in the app.
        form.findViewById(R.id.shareImg).performClick();
        share.findViewById(R.id.shareBtn).performClick();
        Intent chooser = Host.nextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(url, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** J30: the login's extra_info shows an image banner (a URL) or a notice (text); each opens extra_info_link. */
    @Test
    public void bannerOrNoticeFromTheLogin() throws Exception {
        String tel = "09120700014";
        Host.loggedIn(tel);
        // A value that is a URL makes extra_info an image banner; plain text makes it a notice
        // dialog.
        TaxiServer.setPassenger(tel, "extra_info", "https://taxi-service.example/banner.png");
        TaxiServer.setPassenger(tel, "extra_info_link", "http://taxi-service.example/offer/1");
        Host.start(SplashActivity.class, null);
        MapActivity map = (MapActivity) Host.next();
        // The banner is checked only after the map field is set, once the map screen has finished
        // its setup.
        Host.until(() -> ReflectionHelpers.getField(map, "googleMap") != null);
        View banner = map.findViewById(R.id.bannerView);
        assertEquals(View.VISIBLE, banner.getVisibility());
        banner.performClick();
        assertEquals("http://taxi-service.example/offer/1", Host.nextStartedActivity().getStringExtra("url"));

        TaxiServer.setPassenger(tel, "extra_info", "Snow tonight: allow extra time");
        Host.start(SplashActivity.class, null);
        MapActivity again = (MapActivity) Host.next();
        // Text in extra_info becomes the title of a dialog, and the image banner stays GONE.
        Host.until(() -> showing("Snow tonight: allow extra time"));
        assertEquals(View.GONE, again.findViewById(R.id.bannerView).getVisibility());
        // Closing the notice opens extra_info_link in WebViewActivity.
        ShadowDialog.getLatestDialog().findViewById(R.id.closeBtn).performClick();
        Intent web = Host.nextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://taxi-service.example/offer/1", web.getStringExtra("url"));
    }

    /** J31: a finished trip not yet rated opens rating at map start; back is refused; complaints lower the rate. */
    @Test
    public void lastTripIsRatedAtMapStart() throws Exception {
        String tel = "09120700015";
        Host.loggedIn(tel);
        // The whole trip is run on the server before the app starts, so it is found at startup as
        // finished but not yet rated.
        Host.callNewTaxi(tel, Host.RIDE_SRC, Host.RIDE_DST, "", "");
        int tripId = TaxiServer.accept(tel);
        TaxiServer.board(tel);
        TaxiServer.finish(tel);

        Host.start(SplashActivity.class, null);
        assertTrue(Host.next() instanceof MapActivity);
        // SplashActivity goes to the map, and the map then opens rating on its own.
        RateActivity rate = (RateActivity) Host.next();
        assertTrue(text(rate.getWindow().getDecorView(), R.id.driverNameTxt).contains(driverName(tripId)));
        // Back is refused, so the screen cannot be left without rating.
        rate.onBackPressed();
        assertFalse(rate.isFinishing());

        rate.findViewById(R.id.chk1).performClick();
        rate.findViewById(R.id.chk3).performClick();
        rate.findViewById(R.id.insertBtn).performClick();
        Host.until(rate::isFinishing);
        // Two complaints (chk1 and chk3) store 3. Their texts are joined with "|" in check order,
        // with no typed text.
        assertEquals(3, (int) ReflectionHelpers.getField(Host.serverTrip(tripId), "rate"));
        assertEquals(app.getString(R.string.reason1) + "|" + app.getString(R.string.reason3),
                ReflectionHelpers.getField(Host.serverTrip(tripId), "comment"));
        assertEquals("Thank you for rating your trip", ShadowToast.getTextOfLatestToast());
        // After rating, the login answer's last_transit is "0", so the next start does not ask for
        // a rating again.
        assertEquals("0", Host.serverLogin(tel).getString("last_transit"));
    }

    // helpers -----------------------------------------------------------------------------------

    /** A ride a driver has accepted, restored at start (J04): the map with the driver form, pushes consumed. */
    private MapActivity ride(String tel, String... more) throws Exception {
        // When extra values are given, the second one (more[1]) is passed to Host.toRide;
        // otherwise "0" is passed.
        MapActivity map = Host.toRide(tel, more.length > 0 ? more[1] : "0");
        Host.consumePushes();
        return map;
    }

    /** Source and destination pinned on the map, the general class requested: the search screen. */
    private CallTaxiActivity order(MapActivity map) {
        // The first pin sets the source and the second the destination. The settles let each pin's
        // handling finish before the next pan.
        Host.pinAt(map, 35.7003, 51.4200);
        Host.settle(300);
        Host.pinAt(map, 35.7117, 51.4066);
        Host.settle(300);
        // The request button is pressed only after form1Fragment's getResponse field turns true,
        // once the price answer is in.
        Host.until(() -> form1(map) != null && ReflectionHelpers.getField(form1(map), "getResponse").equals(true));
        form1(map).getView().findViewById(R.id.requestBtn).performClick();
        // The form's button opens a confirmation dialog, and that dialog's own requestBtn sends
        // the call and opens the search screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.requestBtn).performClick();
        return (CallTaxiActivity) Host.next();
    }

    /** On ChangeDstActivity: the map panned to the point, the pin confirmed, the popup's insert pressed. */
    private void confirmOnMap(ChangeDstActivity edit, double lat, double lng) {
        Host.settle(300);
        Host.pan(edit, lat, lng);
        // Verify is pressed only after the panned point has been turned into a valid address.
        Host.until(() -> ReflectionHelpers.getField(edit, "hasValidAddress").equals(true));
        Host.viewWithText(edit, edit.getString(R.string.verify_dst)).performClick();
        Dialog verify = ShadowDialog.getLatestDialog();
        verify.findViewById(R.id.insertBtn).performClick();
        // The popup closes once insert has been handled, so the callers' waits on the trip record
        // come after the send.
        Host.until(() -> !verify.isShowing());
    }

    /** pauseBtn, a row of the wheel picked (the wheel keeps its row between openings), confirmed and agreed to. */
    private void addPause(View form, int rowsDown) {
        form.findViewById(R.id.pauseBtn).performClick();
        Dialog wheel = ShadowDialog.getLatestDialog();
        pickRow(wheel, rowsDown);
        wheel.findViewById(R.id.closeBtn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.agreeBtn).performClick();
    }

    /** The dialog's wheel, once laid out, tapped on the row the given number of rows below the current one. */
    private static void pickRow(Dialog dialog, int rowsDown) {
        WheelView wheel = dialog.findViewById(R.id.wheelview);
        // A tap needs the wheel laid out, so zero height means the rows cannot be hit yet.
        Host.until(() -> wheel.getHeight() > 0);
        Host.tapWheelRow(wheel, rowsDown);
    }

    private static String get(String url) throws Exception {
        // A plain OkHttp GET; the body is read whole as a string for the content check.
        return new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute().body().string();
    }

    /** The rows of the chat dialog's list, or null while no list is shown. */
    private static ListView chatRows() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = dialog == null ? null : dialog.findViewById(R.id.message_listview);
        // Null is returned for no dialog, no list or no adapter yet, so polling conditions can
        // call this safely.
        return list == null || list.getAdapter() == null ? null : list;
    }

    private static boolean showing(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog counts only when it is showing and its titleTxt matches exactly. A dialog
        // without titleTxt never counts.
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.titleTxt) != null
                && text.equals(text(dialog.findViewById(R.id.titleTxt)));
    }

    private static String driverName(int tripId) {
        Object taxi = ReflectionHelpers.getField(Host.serverTrip(tripId), "taxi");
        // The full name is the first and last names from the server's taxi record, joined by one
        // space.
        return ReflectionHelpers.getField(taxi, "fname") + " " + ReflectionHelpers.getField(taxi, "lname");
    }

    private static Marker marker(MapActivity map, String name) {
        // Reads a private marker field of MapActivity by name; it is null when that pin is not on
        // the map.
        return ReflectionHelpers.getField(map, name);
    }

    private static Fragment form1(MapActivity map) {
        return ReflectionHelpers.getField(map, "form1Fragment");
    }

    private static View formView(MapActivity map) {
        // Null until the driver form fragment exists; the null lets callers poll for the form
        // appearing or going away.
        return Host.driverForm(map) == null ? null : Host.driverForm(map).getView();
    }
}
