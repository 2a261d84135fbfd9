/*
 * Checks that the static parsers of Passenger.TTransitInfo copy a trip reply and a price reply
 * into its static fields. Those fields are shared state that outlives a test, so each test starts
 * from resetTTransitInfo. The trip helper builds one JSON reply that carries both trip and driver
 * keys, and the tests vary only its status and its second destination. The price tests check a
 * well-formed reply, and also that a non-JSON page or an error reply leaves an earlier price
 * untouched.
 */
package com.obnolix.passenger.DataUtils;

import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The parsers of Passenger.TTransitInfo on a trip reply (trips/getActive, trips/info) and on a tripPrice reply. */
@RunWith(RobolectricTestRunner.class)
public class PassengerParsersTest {

    // A trips/getActive or trips/info reply; the caller fills status and the second destination.
    static String trip(String status, String twoDst, String twoDstTitle) {
        // Single quotes keep the Java literal readable; replace then turns each one into the
        // double quote that JSON needs, so no value in the reply may itself contain a quote.
        return ("{'status':'" + status + "','credit':15000,'receive_alarm':'0','repealer':'','id':1001,"
                + "'src':'35.7,51.4','dst':'35.75,51.42','two_dst':'" + twoDst + "','src_title':'Vanak',"
                + "'dst_title':'Tajrish','two_dst_title':'" + twoDstTitle + "','service_status':3,'price':18000,"
                + "'p_price':16000,'payment_mode':'1','pause_minutes':15,'returned':1,'in_order':0,"
                + "'start_time':'2024-05-02 14:30:00','driver_id':7,'fname':'Reza','lname':'Karimi','avatar':'',"
                + "'pelak':'12 B 345 67','tel':'09120000007','car_name':'Peugeot 405','rate':'4.5'}").replace('\'', '"');
    }

    @Before
    public void reset() {
        // Without this, a field set by an earlier test, such as dst2Coord, could make a later null
        // check pass or fail by accident.
        Passenger.TTransitInfo.resetTTransitInfo();
    }

    @Test
    public void activeTripWithoutSecondDestination() throws JSONException {
        // Status "0" with an empty two_dst and an empty two_dst_title is the case with no second
        // destination.
        Passenger.TTransitInfo.setTransitInfo(trip("0", "", ""));

        assertEquals(1001, Passenger.TTransitInfo.id);
        assertEquals(7, Passenger.TTransitInfo.driverId);
        assertEquals("35.7,51.4", Passenger.TTransitInfo.srcCoord);
        assertEquals("35.75,51.42", Passenger.TTransitInfo.dstCoord);
        assertEquals("Vanak", Passenger.TTransitInfo.srcTitle);
        assertEquals("Tajrish", Passenger.TTransitInfo.dstTitle);
        // An empty two_dst comes out as null rather than "", so null is how a caller tells that a
        // trip has no second destination.
        assertNull(Passenger.TTransitInfo.dst2Coord);
        assertNull(Passenger.TTransitInfo.dst2Title);
        // The reply's service_status lands in serviceType.
        assertEquals(3, Passenger.TTransitInfo.serviceType);
        assertEquals(18000, Passenger.TTransitInfo.price);
        assertEquals(16000, Passenger.TTransitInfo.p_price);
        assertEquals("1", Passenger.TTransitInfo.paymentMode);
        assertEquals(15, Passenger.TTransitInfo.pauseMinutes);
        assertEquals(1, Passenger.TTransitInfo.returned);
        assertEquals(0, Passenger.TTransitInfo.inOrder);
        // An open trip is a call, not a reservation: the form's start time stays unset.
        assertNull(Passenger.TTransitInfo.startTime);
    }

    @Test
    public void activeTripWithSecondDestination() throws JSONException {
        // Status "1" with both second-destination keys filled.
        Passenger.TTransitInfo.setTransitInfo(trip("1", "35.76,51.43", "Darband"));

        assertEquals("35.76,51.43", Passenger.TTransitInfo.dst2Coord);
        assertEquals("Darband", Passenger.TTransitInfo.dst2Title);
    }

    @Test
    public void driverInfo() throws JSONException {
        // setDriverInfo reads the driver keys from the same reply that setTransitInfo uses.
        Passenger.TTransitInfo.setDriverInfo(trip("1", "", ""));

        assertEquals(7, Passenger.TTransitInfo.driverId);
        assertEquals("Reza", Passenger.TTransitInfo.driverFName);
        assertEquals("Karimi", Passenger.TTransitInfo.driverLName);
        // An empty avatar stays "", unlike the empty two_dst above, which becomes null.
        assertEquals("", Passenger.TTransitInfo.driverAvatar);
        assertEquals("09120000007", Passenger.TTransitInfo.driverTel);
        assertEquals("Peugeot 405", Passenger.TTransitInfo.carName);
        // The rate arrives as the string "4.5" and is parsed to a float; a delta of 0 works
        // because 4.5 is exact in binary.
        assertEquals(4.5f, Passenger.TTransitInfo.driverRate, 0f);
        // DriverFormFragment shows the plate's four parts.
        assertEquals(4, Passenger.TTransitInfo.driverPelak.split(" ").length);
    }

    @Test
    public void priceReply() {
        Passenger.TTransitInfo.setTransitPrice(("{'status':'ok','general':12000,'p_general':11000,'ladies':13000,"
                + "'p_ladies':12500,'gold':18000,'p_gold':16000,'discount_status':'1','discount_msg':''}").replace('\'', '"'));

        assertEquals(12000, Passenger.TTransitInfo.generalPrice);
        assertEquals(11000, Passenger.TTransitInfo.p_generalPrice);
        assertEquals(13000, Passenger.TTransitInfo.ladyPrice);
        assertEquals(12500, Passenger.TTransitInfo.p_ladyPrice);
        assertEquals(18000, Passenger.TTransitInfo.goldPrice);
        assertEquals(16000, Passenger.TTransitInfo.p_goldPrice);
    }

    @Test
    public void malformedPriceReplyDoesNotThrowAndKeepsPrices() {
        // Seeds a known value so that the test can see whether a failed parse overwrote it.
        Passenger.TTransitInfo.p_generalPrice = 11000;

        // An HTML error page is not JSON. The test declares no exception, so setTransitPrice has
        // to handle the parse failure itself.
        Passenger.TTransitInfo.setTransitPrice("<html>502 Bad Gateway</html>");
        // Valid JSON, but with an error status and no price keys.
        Passenger.TTransitInfo.setTransitPrice("{\"status\":\"error\",\"msg\":\"Out of service area\"}");

        assertEquals(11000, Passenger.TTransitInfo.p_generalPrice);
    }
}
