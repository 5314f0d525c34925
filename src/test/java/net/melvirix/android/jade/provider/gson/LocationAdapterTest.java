/*
 * Exercises LocationAdapter through a Gson that has it registered for Location. The adapter reads
 * both the object form with latitude and longitude and the positional array form, and writes the
 * array form. It returns null for an array too short to hold both coordinates and throws
 * JsonParseException for a bare number.
 */
package net.melvirix.android.jade.provider.gson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.location.Location;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LocationAdapterTest {

    /**
     * The adapter applies only to values requested as Location.class, as every call in these tests
     * does.
     */
    private final Gson mGson = new GsonBuilder()
            .registerTypeAdapter(Location.class, new LocationAdapter())
            .create();

    @Test
    public void readsObjectAndArrayFormsAndWritesArray() {
        Location fromObject = mGson.fromJson("{\"latitude\":45.1,\"longitude\":5.7}", Location.class);
        assertEquals(45.1, fromObject.getLatitude(), 1e-9);
        assertEquals(5.7, fromObject.getLongitude(), 1e-9);
        assertFalse(fromObject.hasAltitude());

        Location fromArray = mGson.fromJson("[45.1,5.7,210]", Location.class);
        assertEquals(210, fromArray.getAltitude(), 1e-9);
        // Writing gives latitude, longitude and altitude in that order, with altitude as a double:
        // 210 read in comes back out as 210.0.
        assertEquals("[45.1,5.7,210.0]", mGson.toJson(fromArray, Location.class));
    }

    @Test
    public void shortArrayGivesNullAndPrimitiveIsRejected() {
        // A one-element array has a latitude but no longitude, and the adapter answers null for
        // it.
        assertNull(mGson.fromJson("[45.1]", Location.class));
        boolean rejected = false;
        try {
            mGson.fromJson("12", Location.class);
        } catch (JsonParseException e) {
            rejected = true;
        }
        assertTrue(rejected);
    }
}
