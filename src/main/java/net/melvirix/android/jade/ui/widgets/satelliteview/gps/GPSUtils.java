package net.melvirix.android.jade.ui.widgets.satelliteview.gps;

import android.location.GnssStatus;
import android.os.Build;

/**
 * Tells which satellite constellation a GNSS satellite belongs to.
 */
public class GPSUtils {

    public enum GnssType {
        NAVSTAR, GLONASS, GALILEO, BEIDOU, QZSS, SBAS, UNKNOWN
    }

    /**
     * True where {@link GnssStatus.Callback} exists (API 24); older devices use GpsStatus.
     */
    public static boolean isGnssStatusListenerSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    /**
     * Maps a {@link GnssStatus} constellation type; an unknown type is guessed from the svid as a
     * legacy PRN.
     */
    public static GnssType getGnssConstellationType(int constellationType, int svid) {
        switch (constellationType) {
            case GnssStatus.CONSTELLATION_GPS:
                return GnssType.NAVSTAR;
            case GnssStatus.CONSTELLATION_GLONASS:
                return GnssType.GLONASS;
            case GnssStatus.CONSTELLATION_GALILEO:
                return GnssType.GALILEO;
            case GnssStatus.CONSTELLATION_BEIDOU:
                return GnssType.BEIDOU;
            case GnssStatus.CONSTELLATION_QZSS:
                return GnssType.QZSS;
            case GnssStatus.CONSTELLATION_SBAS:
                return GnssType.SBAS;
            default:
                return getGnssType(svid);
        }
    }

    /**
     * Maps a legacy GpsStatus PRN, whose ranges encode the constellation: 1-32 GPS, 33-64 SBAS,
     * 65-96 GLONASS, 193-200 QZSS, 201-237 BeiDou.
     */
    public static GnssType getGnssType(int prn) {
        if (prn >= 1 && prn <= 32) {
            return GnssType.NAVSTAR;
        } else if (prn >= 33 && prn <= 64) {
            return GnssType.SBAS;
        } else if (prn >= 65 && prn <= 96) {
            return GnssType.GLONASS;
        } else if (prn >= 193 && prn <= 200) {
            return GnssType.QZSS;
        } else if (prn >= 201 && prn <= 237) {
            return GnssType.BEIDOU;
        }
        return GnssType.UNKNOWN;
    }
}
