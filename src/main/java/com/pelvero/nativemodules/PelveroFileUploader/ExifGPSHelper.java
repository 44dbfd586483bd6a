package com.pelvero.nativemodules.PelveroFileUploader;

/**
 * Turns decimal degrees into the EXIF GPS forms.
 */
public class ExifGPSHelper {

    /**
     * Degrees, minutes and seconds of the absolute value as EXIF rationals, seconds in thousandths.
     * For example 52.50034 gives "52/1,30/1,1224/1000".
     */
    public static String convert(Double value) {
        double degrees = Math.abs(value);
        int wholeDegrees = (int) degrees;
        double minutes = (degrees - wholeDegrees) * 60;
        int wholeMinutes = (int) minutes;
        long milliSeconds = Math.round((minutes - wholeMinutes) * 60 * 1000);
        return wholeDegrees + "/1," + wholeMinutes + "/1," + milliSeconds + "/1000";
    }

    public static String latitudeRef(Double latitude) {
        return latitude < 0 ? "S" : "N";
    }

    public static String longitudeRef(Double longitude) {
        return longitude < 0 ? "W" : "E";
    }
}
