/*
 * Walks the ordering flow through the map's two price forms, the confirm dialog, a reservation and
 * the searching screen, with each test on a fresh install and its own phone number. The helpers at
 * the end carry the shared path: form1 pins the Vanak and Tajrish points and waits for Form1's
 * prices, toForm2 opens the second form, and call goes on through the confirm dialog to
 * CallTaxiActivity. Expected prices are never hard-coded: quote asks the server's tripPrice for
 * the same route and options, and priced waits until Form2 shows that figure. The searching
 * screen's real-time Timer is cancelled and stepped through tickTo. Order state sits in static
 * Passenger.TTransitInfo fields, which the tests read directly.
 */
package com.obnolix.passenger;

import android.app.Dialog;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.obnolix.passenger.DataUtils.Passenger;
import com.obnolix.passenger.custom.RequestTaxiDialog;
import com.obnolix.passenger.fragments.Form1Fragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import standin.server.TaxiServer;

import static com.obnolix.passenger.Host.text;
import static com.obnolix.passenger.MapJobsTest.TAJRISH;
import static com.obnolix.passenger.MapJobsTest.VANAK;
import static com.obnolix.passenger.MapJobsTest.sheet;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Ordering from the map: Form1 (J15), Form2 (J16), the confirm dialog (J17), a reservation (J18), the searching screen (J19). */
@RunWith(RobolectricTestRunner.class)
public class OrderTest {

    /**
     * ROUTE is the source sent as latlng1 and DST the destination sent as latlng2; quote and
     * callNewTaxi reuse them so server answers match the app's own requests.
     */
    static final String ROUTE = "35.7574,51.41";
    static final String DST = "35.804,51.4336";

    @Rule
    public final TestRule freshInstall = Host.freshInstallForEachTest();

    /** J15: Form1 shows the server's payable price of each class; the picked class goes on to Form2. */
    @Test
    public void form1PricesTheThreeClasses() throws Exception {
        // The quote uses the same default fields the form sends, so each class's shown price must
        // equal it exactly.
        String tel = "09120600101";
        MapActivity map = form1(tel);
        JSONObject quote = quote(tel);
        View form1 = form(map, "form1Fragment");
        assertEquals(quote.getString("p_general"), text(form1, R.id.dingP_PriceTxt));
        assertEquals(quote.getString("p_ladies"), text(form1, R.id.redP_PriceTxt));
        assertEquals(quote.getString("p_gold"), text(form1, R.id.goldP_PriceTxt));
        // dingPriceTxt stays GONE while the payable prices are shown.
        assertEquals(View.GONE, form1.findViewById(R.id.dingPriceTxt).getVisibility());

        // Picking gold before moving on carries the class name and the gold price into Form2 and
        // sets serviceType to 3.
        form1.findViewById(R.id.goldLayout).performClick();
        View form2 = toForm2(map);
        assertEquals(map.getString(R.string.gold), text(form2, R.id.serviceNameTxt));
        assertEquals(quote.getString("p_gold"), text(form2, R.id.priceTxt));
        assertEquals(3, Passenger.TTransitInfo.serviceType);
    }

    /** J15: a tripPrice error (a link whose source is outside the service area) shows its msg; OK closes Form1. */
    @Test
    public void priceErrorShowsItsMessage() throws Exception {
        Host.loggedIn("09120600102");
        // The map is reached through SplashActivity with a view link whose src lies outside the
        // area, so tripPrice answers with an error whose msg becomes the dialog title.
        Host.start(SplashActivity.class, new android.content.Intent(android.content.Intent.ACTION_VIEW,
                android.net.Uri.parse("waze://?src=36.35,51.40&dst=" + DST)));
        MapActivity map = (MapActivity) Host.next();
        // Both conditions are needed because the error dialog only appears after the price request
        // returns.
        Host.runUntil(() -> sheet(map).getState() == BottomSheetBehavior.STATE_EXPANDED && dialogText() != null);
        assertEquals("Sorry, the starting point is outside our service area", dialogText());
        ShadowDialog.getLatestDialog().findViewById(R.id.closeBtn).performClick();
        // Closing the dialog removes the destination marker and clears dstCoord, leaving the sheet
        // collapsed.
        Host.runUntil(() -> ReflectionHelpers.getField(map, "dstMarker") == null);
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, sheet(map).getState());
        assertNull(Passenger.TTransitInfo.dstCoord);
    }

    /** J15: free prices that answer (the server held here) after a new destination has replaced Form1 are dropped. */
    @Test
    public void latePricesAfterForm1HasGone() throws Exception {
        MapActivity map = form1("09120600112");
        Form1Fragment form1 = (Form1Fragment) map.getSupportFragmentManager().findFragmentByTag("form1Fragment");
        int price = Passenger.TTransitInfo.p_generalPrice;
        // A free code would change the general price if the late reply were applied.
        Passenger.TTransitInfo.discount_code = "FREE100";
        // Holding the server's LOCK keeps the retried request unanswered until Form1 has been
        // removed, so its reply is late by construction.
        synchronized (ReflectionHelpers.getStaticField(TaxiServer.class, "LOCK")) {
            form1.retryRequest();
            map.deAttachAndRemoveForm1();
            Host.until(() -> !form1.isAdded());
        }
        // getResponse turning true shows the late reply arrived; the unchanged p_generalPrice then
        // shows it was dropped.
        Host.until(() -> ReflectionHelpers.getField(form1, "getResponse").equals(true));
        assertEquals(price, Passenger.TTransitInfo.p_generalPrice);
    }

    /** J12/J16: return, waiting minutes and a second destination each re-price Form2; the confirm dialog shows that price. */
    @Test
    public void form2RouteOptionsReprice() throws Exception {
        String tel = "09120600103";
        MapActivity map = form1(tel);
        View form2 = toForm2(map);

        ((CompoundButton) form2.findViewById(R.id.returnSwitch)).setChecked(true);
        // Each option re-prices Form2, and each later quote repeats the earlier options because
        // they stay on.
        priced(form2, quote(tel, "returned", "1"));

        form2.findViewById(R.id.pauseBtn).performClick();
        Dialog pause = ShadowDialog.getLatestDialog();
        // Row 2 of the waiting wheel gives 10 minutes, which the button text then confirms.
        Host.tapWheelRow(pause.findViewById(R.id.wheelview), 2);
        pause.findViewById(R.id.closeBtn).performClick();
        assertEquals("10 " + map.getString(R.string.minute), text(form2, R.id.pauseBtn));
        priced(form2, quote(tel, "returned", "1", "pause", "10"));

        // Picking a second destination collapses the sheet and relabels the map button until a
        // point is pinned.
        form2.findViewById(R.id.dst2Btn).performClick();
        Host.runUntil(() -> sheet(map).getState() == BottomSheetBehavior.STATE_COLLAPSED);
        assertEquals(map.getString(R.string.verify_dst2), text(map, R.id.selectMarkerButton));
        Host.pinAt(map, 35.7146, 51.4256);
        assertNotNull(ReflectionHelpers.getField(map, "dst2Marker"));
        // The pinned point's title comes back from the address lookup.
        assertEquals("Haft-e Tir Square", Passenger.TTransitInfo.dst2Title);
        Host.runUntil(() -> sheet(map).getState() == BottomSheetBehavior.STATE_EXPANDED);
        // The last quote carries all three options, with the second destination sent as latlng3.
        JSONObject all = quote(tel, "returned", "1", "pause", "10", "latlng3", "35.7146,51.4256");
        priced(form2, all);

        // The confirm dialog must repeat the second destination, show the return card and use the
        // last quoted price.
        form2.findViewById(R.id.requestBtn).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm instanceof RequestTaxiDialog);
        assertEquals("Haft-e Tir Square", text(confirm.findViewById(R.id.dst2TitleTxt)));
        assertEquals(View.VISIBLE, confirm.findViewById(R.id.returnCardView).getVisibility());
        assertEquals(all.getString("p_general"), text(confirm.findViewById(R.id.tripPriceTxt)));
    }

    /** J16: a second destination held as "0.0" (none, as Form2 shows it) can still be picked on the map. */
    @Test
    public void placeholderSecondDestinationCanBePicked() throws Exception {
        MapActivity map = form1("09120600113");
        // Set before Form2 opens so that Form2 reads it when building its view; the close button
        // is GONE, yet the tap must still enter picking mode through shouldSelectDst2.
        Passenger.TTransitInfo.dst2Coord = "0.0";
        View form2 = toForm2(map);
        assertEquals(View.GONE, form2.findViewById(R.id.closeDst2).getVisibility());
        form2.findViewById(R.id.dst2Btn).performClick();
        assertTrue(ReflectionHelpers.getField(map, "shouldSelectDst2"));
    }

    /** J16: hourly mode prices the booked minutes (90, then 120 from InorderDialog); back from Form2 clears it. */
    @Test
    public void hourlyModeReprices() throws Exception {
        String tel = "09120600104";
        MapActivity map = form1(tel);
        View form2 = toForm2(map);

        // Closing the hourly dialog without moving its wheel keeps 90 minutes, which is priced as
        // in_order 1 with pause 90.
        form2.findViewById(R.id.inorderBtn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.closeBtn).performClick();
        assertEquals(View.VISIBLE, form2.findViewById(R.id.inorderCenterLayout).getVisibility());
        priced(form2, quote(tel, "in_order", "1", "pause", "90"));

        form2.findViewById(R.id.inorderTimeBtn).performClick();
        Dialog hours = ShadowDialog.getLatestDialog();
        // Row 1 of the hours wheel is 120 minutes.
        Host.tapWheelRow(hours.findViewById(R.id.wheelview), 1);
        hours.findViewById(R.id.closeBtn).performClick();
        assertEquals("120 " + map.getString(R.string.minute), text(form2, R.id.inorderTimeTxt));
        priced(form2, quote(tel, "in_order", "1", "pause", "120"));

        // Back from Form2 removes it, re-expands the sheet with Form1 visible, and resets inOrder
        // and pauseMinutes to 0.
        map.onBackPressed();
        Host.runUntil(() -> map.getSupportFragmentManager().findFragmentByTag("form2Fragment") == null
                && sheet(map).getState() == BottomSheetBehavior.STATE_EXPANDED);
        assertEquals(0, Passenger.TTransitInfo.inOrder);
        assertEquals(0, Passenger.TTransitInfo.pauseMinutes);
        assertTrue(map.getSupportFragmentManager().findFragmentByTag("form1Fragment").isVisible());
    }

    /** J16/J17: zones, driver code and discount codes (unknown, FREE100 shown free, cleared) go with the order from Form2. */
    @Test
    public void codesAndZonesGoWithTheOrder() throws Exception {
        String tel = "09120600105";
        MapActivity map = form1(tel);
        View form2 = toForm2(map);
        String full = quote(tel).getString("p_general");

        ((CompoundButton) form2.findViewById(R.id.trafficSwitch)).setChecked(true);
        // Turning traffic on shows the progress view while Form2 re-prices; the expected price is
        // the default quote.
        assertEquals(View.VISIBLE, form2.findViewById(R.id.progressView).getVisibility());
        priced(form2, quote(tel));
        ((CompoundButton) form2.findViewById(R.id.evenOddSwitch)).setChecked(true);
        // The progress view stays GONE after even-odd is turned on, so no re-price is in flight.
        assertEquals(View.GONE, form2.findViewById(R.id.progressView).getVisibility());

        EditText discount = form2.findViewById(R.id.discountEt);
        // An unknown code is refused: the field is re-enabled and cleared, a snackbar names the
        // code, and no discount_code is kept.
        discount.setText("NOPE");
        form2.findViewById(R.id.checkDiscountBtn).performClick();
        Host.until(() -> discount.isEnabled() && snackbar(map, "Unknown discount code NOPE"));
        assertEquals("", discount.getText().toString());
        assertNull(Passenger.TTransitInfo.discount_code);

        // FREE100 shows the price as free with the currency label hidden; closing the discount
        // restores the full quoted price.
        discount.setText("FREE100");
        form2.findViewById(R.id.checkDiscountBtn).performClick();
        Host.until(() -> discount.isEnabled());
        assertEquals(map.getString(R.string.free), text(form2, R.id.priceTxt));
        assertEquals(View.GONE, form2.findViewById(R.id.tomanTxt).getVisibility());
        form2.findViewById(R.id.closeDiscount).performClick();
        Host.until(() -> discount.isEnabled());
        assertEquals(full, text(form2, R.id.priceTxt));

        // The code is typed again but not checked, yet it still reaches the confirm dialog and the
        // trip, whose pPrice is 0.
        discount.setText("FREE100");
        ((EditText) form2.findViewById(R.id.driverCodeEt)).setText("10");
        form2.findViewById(R.id.requestBtn).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("FREE100", text(confirm.findViewById(R.id.discountTxt)));
        assertEquals(View.GONE, confirm.findViewById(R.id.enterDiscountCardview).getVisibility());
        confirm.findViewById(R.id.requestBtn).performClick();
        // From Form2 the dialog closes and the searching screen opens; the trip is only created at
        // tick 3.
        assertFalse(confirm.isShowing());
        CallTaxiActivity call = (CallTaxiActivity) Host.next();
        tickTo(call, 3);
        Host.until(() -> Passenger.TTransitInfo.id > 0);

        // The stored trip is read field by field to confirm that traffic, even-odd, the driver
        // code and the zero price were all sent.
        Object trip = Host.serverTrip(Passenger.TTransitInfo.id);
        assertEquals(1, (int) ReflectionHelpers.getField(trip, "traffic"));
        assertEquals(1, (int) ReflectionHelpers.getField(trip, "evenOdd"));
        assertEquals("10", ReflectionHelpers.getField(trip, "driverCode"));
        assertEquals(0, (int) ReflectionHelpers.getField(trip, "pPrice"));
    }

    /** J17 from Form1: a code is checked in the dialog (priced after discount), cleared, and the call goes without it. */
    @Test
    public void confirmDialogChecksACodeThenCalls() throws Exception {
        String tel = "09120600106";
        MapActivity map = form1(tel);
        form(map, "form1Fragment").findViewById(R.id.requestBtn).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        // From Form1 the dialog offers its own discount entry, and the title reads as the plain
        // trip price until a code is applied.
        assertEquals(View.VISIBLE, confirm.findViewById(R.id.enterDiscountCardview).getVisibility());
        assertEquals(map.getString(R.string.trip_price_str), text(confirm.findViewById(R.id.tripPriceTitleTxt)));

        EditText code = confirm.findViewById(R.id.discountEt);
        code.setText("OFF20");
        // After the check, the price equals the server's quote with discount_code OFF20, and the
        // title switches to the discounted wording.
        confirm.findViewById(R.id.checkDiscountBtn).performClick();
        Host.until(() -> code.isEnabled());
        assertEquals(quote(tel, "discount_code", "OFF20").getString("p_general"), text(confirm.findViewById(R.id.tripPriceTxt)));
        assertEquals(map.getString(R.string.discount_trip_price_str), text(confirm.findViewById(R.id.tripPriceTitleTxt)));
        assertEquals("OFF20", Passenger.TTransitInfo.discount_code);

        // Clearing the code prices back to the plain quote and nulls discount_code.
        confirm.findViewById(R.id.closeDiscount).performClick();
        Host.until(() -> code.isEnabled());
        assertEquals(quote(tel).getString("p_general"), text(confirm.findViewById(R.id.tripPriceTxt)));
        assertNull(Passenger.TTransitInfo.discount_code);

        confirm.findViewById(R.id.requestBtn).performClick();
        // From Form1 the dialog is still showing after the request tap, unlike from Form2.
        assertTrue(confirm.isShowing());
        // the screen's clock stops here: left running, its third second calls a taxi in the next test
        ((CallTaxiActivity) Host.next()).timer.cancel();
    }

    /** J17: after a failed price check, checking a code instead of retrying still shows the server's answer. */
    @Test
    public void codeAnswerShowsAfterAFailedCheck() throws Exception {
        MapActivity map = form1("09120600112");
        form(map, "form1Fragment").findViewById(R.id.requestBtn).performClick();
        RequestTaxiDialog confirm = (RequestTaxiDialog) ShadowDialog.getLatestDialog();
        // A null response for getTransitPrice puts the dialog in its failed state before the code
        // is checked.
        confirm.getNullHttpResponse("getTransitPrice");
        ((EditText) confirm.findViewById(R.id.discountEt)).setText("NOPE");
        confirm.findViewById(R.id.checkDiscountBtn).performClick();
        // The server's refusal text has to appear inside the dialog's own view tree.
        Host.runUntil(() -> Host.viewWithText(confirm.getWindow().getDecorView(), "Unknown discount code NOPE") != null);
    }

    /** J18: a time picked in ReserveDateDialog re-prices; confirming books it on the server and resets the map. */
    @Test
    public void reservationIsStoredOnTheServer() throws Exception {
        String tel = "09120600107";
        MapActivity map = form1(tel);
        View form2 = toForm2(map);
        form2.findViewById(R.id.reserveBtn).performClick();
        Dialog when = ShadowDialog.getLatestDialog();
        // Row 1 of the date wheel picks a start time, stored in startTime as yyyy-MM-dd HH:mm:00
        // and quoted as target_time.
        Host.tapWheelRow(when.findViewById(R.id.wheelViewDate), 1);
        when.findViewById(R.id.closeBtn).performClick();
        String start = Passenger.TTransitInfo.startTime;
        assertTrue(start, start.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:00"));
        assertEquals(View.VISIBLE, form2.findViewById(R.id.closeReserve).getVisibility());
        priced(form2, quote(tel, "target_time", start));

        form2.findViewById(R.id.requestBtn).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        // With a start time set, the confirm button reads as a reservation, and confirming books
        // the trip instead of opening the searching screen.
        assertEquals(map.getString(R.string.reserve_car_str), text(confirm.findViewById(R.id.requestBtn)));
        confirm.findViewById(R.id.requestBtn).performClick();
        Host.until(() -> ShadowToast.getTextOfLatestToast() != null);
        // The toast shows the start without its seconds: substring(0, 16) keeps yyyy-MM-dd HH:mm
        // and drops :00.
        assertEquals("Your taxi is reserved for " + start.substring(0, 16), ShadowToast.getTextOfLatestToast());
        // The reset clears the source marker and startTime, and no activity is started.
        Host.runUntil(() -> ReflectionHelpers.getField(map, "srcMarker") == null);
        assertNull(Passenger.TTransitInfo.startTime);
        assertNull(shadowOf(map.getApplication()).getNextStartedActivity());

        // Exactly one booking must be stored, with the picked start and the destination title.
        JSONArray bookings = Host.serverBookings(tel);
        assertEquals(1, bookings.length());
        assertEquals(start, bookings.getJSONObject(0).getString("start_time"));
        assertEquals("Tajrish Square", bookings.getJSONObject(0).getString("dst_title"));
    }

    /** J19: tick 3 creates the trip, tick 25 resends and the wait goes on; the user's cancel ends it with its dialog. */
    @Test
    public void searchingScreenCallsResendsAndCancels() throws Exception {
        String tel = "09120600108";
        CallTaxiActivity call = call(tel);
        // Tick 3 sends the call; once the trip id is set, the server's copy of the trip is read
        // back.
        tickTo(call, 3);
        Host.until(() -> Passenger.TTransitInfo.id > 0);
        JSONObject trip = Host.serverTripInfo(tel, Passenger.TTransitInfo.id);
        assertEquals("0", trip.getString("status"));
        assertEquals("Tajrish Square", trip.getString("dst_title"));

        // Ticking past 25, the resend, leaves the screen waiting; cancel then shows its dialog,
        // zeroes the id, and the server's status reads 4 afterwards.
        tickTo(call, 26);
        call.findViewById(R.id.cancelButton).performClick();
        Host.until(() -> dialogText() != null);
        assertEquals(call.getString(R.string.trip_canceled), dialogText());
        assertEquals(0, Passenger.TTransitInfo.id);
        ShadowDialog.getLatestDialog().findViewById(R.id.closeBtn).performClick();
        assertTrue(call.isFinishing());
        assertEquals("4", Host.serverTripInfo(tel, trip.getInt("id")).getString("status"));
    }

    /** J19: a second call while a trip is open is "duplicate": its id is kept, its info read, and the wait goes on. */
    @Test
    public void secondCallIsDuplicateAndTheWaitGoesOn() throws Exception {
        String tel = "09120600109";
        MapActivity map = form1(tel);
        // A trip is opened on the server first, so the app's call at tick 3 is answered as a
        // duplicate carrying that id.
        int open = new JSONObject(Host.callNewTaxi(tel, ROUTE, DST, "", "")).getInt("id");

        form(map, "form1Fragment").findViewById(R.id.requestBtn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.requestBtn).performClick();
        CallTaxiActivity call = (CallTaxiActivity) Host.next();
        tickTo(call, 3);
        Host.until(() -> Passenger.TTransitInfo.id == open);
        tickTo(call, 25);
        // stopTimer is set while a reply is awaited; its return to false after tick 25 shows the
        // ticking resumes instead of ending.
        Host.until(() -> !(Boolean) ReflectionHelpers.getField(call, "stopTimer"));
        assertFalse(call.isFinishing());
    }

    /** J19: at tick 150 the trip is cancelled and "no car found" shows; OK closes the screen. */
    @Test
    public void timeoutCancelsWithNoCarFound() throws Exception {
        String tel = "09120600110";
        CallTaxiActivity call = call(tel);
        // Tick 150 is where the screen gives up waiting.
        tickTo(call, 150);
        Host.until(() -> dialogText() != null);
        assertEquals(call.getString(R.string.not_found_car), dialogText());
        ShadowDialog.getLatestDialog().findViewById(R.id.closeBtn).performClick();
        assertTrue(call.isFinishing());
    }

    /** J19: a callNewTaxi err_msg (here a passenger in debt) shows in a dialog whose OK closes the screen. */
    @Test
    public void errMsgShowsItsDialog() throws Exception {
        String tel = "09120600111";
        CallTaxiActivity call = call(tel);
        // The debt is set after the screen opens but before tick 3, so the call itself is refused
        // with the server's message.
        TaxiServer.setPassenger(tel, "credit", "-12500");
        tickTo(call, 3);
        Host.until(() -> dialogText() != null);
        assertEquals("Your account is 12500 toman in debt. Please top up before a new trip.", dialogText());
        ShadowDialog.getLatestDialog().findViewById(R.id.closeBtn).performClick();
        assertTrue(call.isFinishing());
        assertEquals(0, Passenger.TTransitInfo.id);
    }

    // ---------------------------------------------------------------------------------------------

    /** The map with Vanak Square as source and Tajrish Square as destination, Form1 priced and its intro tapped away. */
    static MapActivity form1(String tel) throws Exception {
        // The first pin sets the source and the second the destination; the wait needs both an
        // expanded sheet and a shown price, so callers start from a priced Form1.
        MapActivity map = MapJobsTest.map(tel);
        Host.pinAt(map, VANAK[0], VANAK[1]);
        Host.pinAt(map, TAJRISH[0], TAJRISH[1]);
        Host.runUntil(() -> sheet(map).getState() == BottomSheetBehavior.STATE_EXPANDED && MapJobsTest.shown(map, R.id.dingP_PriceTxt));
        Host.dismissIntros(map);
        return map;
    }

    /** Form1's "more": the sheet goes down, Form2 comes up. */
    static View toForm2(MapActivity map) {
        // The wait needs both Form2 attached and the sheet expanded again, since the sheet
        // collapses on the way.
        form(map, "form1Fragment").findViewById(R.id.moreBtn).performClick();
        Host.runUntil(() -> map.getSupportFragmentManager().findFragmentByTag("form2Fragment") != null
                && sheet(map).getState() == BottomSheetBehavior.STATE_EXPANDED);
        return form(map, "form2Fragment");
    }

    /** The searching screen, reached from Form1's confirm dialog. */
    static CallTaxiActivity call(String tel) throws Exception {
        MapActivity map = form1(tel);
        form(map, "form1Fragment").findViewById(R.id.requestBtn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.requestBtn).performClick();
        return (CallTaxiActivity) Host.next();
    }

    /**
     * The searching screen's one-second clock. Its Timer runs on real time, so the test stops it and
     * makes each tick happen itself, a tick only when the screen is not waiting for a reply.
     */
    static void tickTo(CallTaxiActivity call, int second) {
        ((Timer) ReflectionHelpers.getField(call, "timer")).cancel();
        // scanTask is the screen's own per-second task; running it directly makes a tick without
        // real time passing.
        TimerTask tick = ReflectionHelpers.getField(call, "scanTask");
        Host.until(() -> {
            int now = ReflectionHelpers.getField(call, "requestTimeOffset");
            // A tick runs only when stopTimer is false, that is, when no reply is pending; the
            // loop repeats until requestTimeOffset reaches second, and no tick runs if it is
            // already there.
            if (now < second && !(Boolean) ReflectionHelpers.getField(call, "stopTimer")) {
                tick.run();
            }
            return now >= second;
        });
    }

    /**
     * Gives the root view of the fragment with this tag, and throws NullPointerException if no
     * such fragment is attached.
     */
    static View form(MapActivity map, String tag) {
        Fragment fragment = map.getSupportFragmentManager().findFragmentByTag(tag);
        return fragment.getView();
    }

    /** What the server prices the Vanak-Tajrish route at with the given extra fields. */
    static JSONObject quote(String tel, String... extra) throws Exception {
        // The defaults match what the forms send for this route with no options; the list holds
        // name-value pairs.
        List<String> fields = new ArrayList<>(List.of("tel", tel, "password", SharedPreferencesManager.readPass(),
                "latlng1", ROUTE, "latlng2", DST, "user_id", Passenger.TPassenger.userId + "", "pause", "0", "in_order", "0", "returned", "0"));
        for (int i = 0; i < extra.length; i += 2) {
            // A name found at an even index, so a name and not a value, has its value replaced,
            // and any other pair is appended. For example ("pause", "10") finds pause at index 10
            // and sets index 11 to 10.
            int at = fields.indexOf(extra[i]);
            if (at >= 0 && at % 2 == 0) {
                fields.set(at + 1, extra[i + 1]);
            } else {
                fields.add(extra[i]);
                fields.add(extra[i + 1]);
            }
        }
        // The relative path reaches the same tripPrice endpoint the app calls.
        return new JSONObject(Host.post("../tripPrice/", fields.toArray(new String[0])));
    }

    /** Waits for Form2's new price and checks it is the server's for the class. */
    static void priced(View form2, JSONObject quote) throws Exception {
        // Only p_general is compared, so callers must be on the general class.
        String price = quote.getString("p_general");
        try {
            Host.until(() -> form2.findViewById(R.id.priceTxt).getVisibility() == View.VISIBLE && price.equals(text(form2, R.id.priceTxt)));
        } catch (AssertionError timedOut) {
            // On timeout, assertEquals first reports the expected and shown prices; if those
            // match, for example because priceTxt was hidden, the original timeout is rethrown.
            assertEquals(price, text(form2, R.id.priceTxt));
            throw timedOut;
        }
    }

    /** The text of the information dialog on top, or null. */
    static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a showing dialog with both closeBtn and infoCardView counts, so any other dialog on
        // top yields null.
        if (dialog == null || !dialog.isShowing() || dialog.findViewById(R.id.closeBtn) == null
                || dialog.findViewById(R.id.infoCardView) == null) {
            return null;
        }
        return text(dialog.findViewById(R.id.titleTxt));
    }

    static boolean snackbar(MapActivity map, String message) {
        // Looks up the design library's snackbar text view and is true only when it shows exactly
        // this message.
        TextView text = map.findViewById(android.support.design.R.id.snackbar_text);
        return text != null && message.equals(text.getText().toString());
    }
}
