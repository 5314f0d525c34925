package net.melvirix.android.jade.models.tracks;

import java.util.ArrayList;

import net.melvirix.android.jade.models.Event;
import net.melvirix.android.jade.models.MapPoint;
import net.melvirix.android.jade.models.MenuItem;

/**
 * A map tour where scanning one of the track's QR codes opens its scenario.
 */
public class QRCodeVisitTrack extends Track {
    public ArrayList<MapPoint> points;
    public ArrayList<Event> events;
    public ArrayList<MenuItem> menu;
    public ArrayList<VisitQRCode> qrcodes;

    /**
     * A code and the scenario it opens.
     */
    public static class VisitQRCode {
        public String code;
        public String scenario;
    }
}
