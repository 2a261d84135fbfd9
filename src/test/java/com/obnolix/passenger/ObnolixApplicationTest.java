package com.obnolix.passenger;

import android.content.Intent;

import com.obnolix.passenger.DataUtils.Choosed_place;
import com.obnolix.passenger.DataUtils.Choosed_transit;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The application's favourites store and its choice of locale. */
@RunWith(RobolectricTestRunner.class)
public class ObnolixApplicationTest {

    ObnolixApplication app;

    @Before
    public void setUp() {
        app = (ObnolixApplication) RuntimeEnvironment.getApplication();
        // SharedPreferencesManager keeps the first test's preferences in a static; start each
        // test from this application's empty ones.
        ReflectionHelpers.setStaticField(SharedPreferencesManager.class, "mSharedPref", null);
        SharedPreferencesManager.init(app);
    }

    @Test
    public void favouritesAreInsertedListedAndDeleted() {
        app.insertTransit(7L, "35.70,51.40", "35.75,51.42", "", "Vanak", "Tajrish", "", 0L, "Work");
        app.insertTransit(9L, "35.71,51.41", "35.60,51.30", "", "Home", "Airport", "", 0L, "Trip");
        app.insertPlace(3L, "Home", "Vanak Sq.", "35.70,51.40");
        app.insertPlace(4L, "Gym", "Tajrish Sq.", "35.75,51.42");

        List<Choosed_transit> transits = app.getTransitList();
        assertEquals(2, transits.size());
        Choosed_transit transit = transits.get(0);
        assertEquals(7L, transit.getId());
        assertEquals("35.70,51.40", transit.getSrc());
        assertEquals("35.75,51.42", transit.getDst());
        assertEquals("Vanak", transit.getSrc_title());
        assertEquals("Tajrish", transit.getDst_title());
        assertEquals("Work", transit.getTitle());

        List<Choosed_place> places = app.getPlacesList();
        assertEquals(2, places.size());
        Choosed_place place = places.get(1);
        assertEquals(4L, place.getId());
        assertEquals("Gym", place.getTitle());
        assertEquals("Tajrish Sq.", place.getAddress());
        assertEquals("35.75,51.42", place.getLatlng());

        app.deleteTransit(7L);
        app.deletePlace(4L);
        assertEquals(9L, app.getTransitList().get(0).getId());
        assertEquals(1, app.getTransitList().size());
        assertEquals(3L, app.getPlacesList().get(0).getId());
        assertEquals(1, app.getPlacesList().size());

        app.deleteTransitTableData();
        app.deletePlaceTableData();
        assertTrue(app.getTransitList().isEmpty());
        assertTrue(app.getPlacesList().isEmpty());
    }

    @Test
    public void changeLanguageAppliesTheStoredLocale() {
        app.changeLanguage(app);
        assertEquals("fa", language());

        shadowOf(app).clearBroadcastIntents();
        app.changeLanguage(app);
        // The same language again: nothing to tell the map screen.
        assertEquals(0, changeLangBroadcasts());

        SharedPreferencesManager.write("localekey", "en");
        app.changeLanguage(app);
        assertEquals("en", language());
        assertEquals(1, changeLangBroadcasts());

        SharedPreferencesManager.write("localekey", "ar");
        app.changeLanguage(app);
        assertEquals("ar", language());
    }

    String language() {
        return app.getResources().getConfiguration().getLocales().get(0).getLanguage();
    }

    int changeLangBroadcasts() {
        int count = 0;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("change_lang".equals(intent.getAction()))
                count++;
        }
        return count;
    }
}
