package net.melvirix.android.jade.models.session;

import java.util.Date;

import net.melvirix.android.jade.models.Location;

/**
 * The play session of one experience on this device, as reported to the sessions collection.
 */
public class Session {
    public String id;
    public String siteId;
    public String experienceId;
    public String trackId;
    public String deviceId;
    public String name;
    public String email;
    public int people = 1;
    public String picture;
    public String system = "android";
    public String applicationPackage;
    public int score;
    public String locale;
    public int checkedPoints;
    public Location location;
    public MetaData metadata;
    public Date creationTime;
    public Date updateTime;

    /**
     * Build and device facts of the session.
     */
    public static class MetaData {
        public String build;
        public boolean debug;
        public String manufacturer;
        public String deviceModel;
        public String deviceBoard;
        public String deviceBrand;
        public String systemVersion;
    }
}
