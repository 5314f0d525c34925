package net.melvirix.android.jade;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.melvirix.android.jade.camera.GraphicOverlay;
import net.melvirix.android.jade.camera.qrcode.BarcodeGraphic;
import net.melvirix.android.jade.camera.qrcode.BarcodeGraphicTracker;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.SessionProvider;

import org.robolectric.RuntimeEnvironment;

/**
 * Test helper for the track screens: opens a track of a sample experience the way a load_track
 * action does, moves the player, shows QR codes, and reads back what the session reported.
 */
public final class Tracks {

    private Tracks() {
    }

    /**
     * Starts a new run of the experience with location granted, then switches to the track as the
     * app does: the track becomes current and its activity's launch(...) starts it from the open
     * track, which finishes.
     */
    public static Activity open(String experienceId, String trackId, Consumer<Context> launch) throws Exception {
        Activity first = start(experienceId);
        DataProvider.setCurrentTrack(trackId);
        launch.accept(first);
        first.finish();
        return Journey.launch(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /** Starts a new run of the experience with location granted; returns its track screen. */
    public static Activity start(String experienceId) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        return Journey.startExperience(experienceId);
    }

    /** Reports a GPS fix at this place, as the device would. */
    public static void standAt(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(1);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The map of a track screen (its SupportMapFragment R.id.map). */
    public static GoogleMap mapOf(Activity track) {
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) ((FragmentActivity) track).getSupportFragmentManager()
                .findFragmentById(R.id.map)).getMapAsync(ready -> map[0] = ready);
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    /** Hands a decoded QR code to a scanning screen, as its camera's detector does. */
    public static void scan(BarcodeGraphicTracker.DetectionListener scanner, GraphicOverlay<BarcodeGraphic> overlay, String value) {
        scanner.onDetectNewItem(0, new Barcode(value, value, new Point[0]), new BarcodeGraphic(overlay, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The "values.id" of every event of this type the current session reported, oldest first. */
    public static List<String> reported(String type) {
        List<String> ids = new ArrayList<>();
        for (DocumentSnapshot event : FirebaseFirestore.getInstance().collection("prod_events").get()
                .getResult().getDocuments()) {
            if (type.equals(event.get("type"))
                    && SessionProvider.getInstance().id.equals(event.get("sessionId"))) {
                ids.add((String) event.get("values.id"));
            }
        }
        return ids;
    }
}
