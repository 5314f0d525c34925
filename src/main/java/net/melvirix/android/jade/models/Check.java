/*
 * Describes how a point is checked, either by typed code or by QR code, with the expected code, a
 * clue and a scenario name.
 */
package net.melvirix.android.jade.models;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class Check {

    public static final String CHECK_TYPE_CODE = "code";
    public static final String CHECK_TYPE_QRCODE = "qrcode";

    public @CheckType
    String type;
    public String code;
    public String clue;
    public String scenario;

    @Retention(RetentionPolicy.SOURCE)
    @StringDef({CHECK_TYPE_CODE, CHECK_TYPE_QRCODE})
    public @interface CheckType {}
}
