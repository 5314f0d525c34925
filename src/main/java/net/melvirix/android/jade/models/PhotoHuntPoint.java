/*
 * Extends Point with a photo-hunt target: the points and bonus it is worth, a clue, a picture,
 * flags for validation and guidance use, the actions to run on validation, and how validation
 * happens.
 */
package net.melvirix.android.jade.models;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;

public class PhotoHuntPoint extends Point
{
    public static final String VALIDATION_TYPE_LOCATION = "location";
    public static final String VALIDATION_TYPE_QRCODE = "qrcode";

    public int points = 10;
    public int bonus = 5;

    public String clue;

    public boolean validated;
    public boolean guidanceEnabled;
    public boolean guidanceUsed;

    public ArrayList<Action> onValidate;

    public Validation validation;

    public String picture;

    /**
     * Validation rule, either by location within distance (default 10) or by QR code, with code
     * and scenario.
     */
    public static class Validation
    {
        public @ValidationType
        String type;
        public int distance = 10;
        public String code;
        public String scenario;
    }

    @Retention(RetentionPolicy.SOURCE)
    @StringDef({VALIDATION_TYPE_LOCATION, VALIDATION_TYPE_QRCODE})
    public @interface ValidationType {}
}
