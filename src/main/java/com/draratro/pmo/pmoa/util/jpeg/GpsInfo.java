/*
 * Holds one GPS position as decimal-degree latitude and longitude, plus an optional altitude and
 * map datum. Every coordinate setter folds its input into range: latitude into -90..90 and
 * longitude into -180..180. The DMS helpers convert in both directions between signed decimal
 * degrees and an EXIF-style reference letter with a degrees/minutes/seconds triple.
 * equalsIgnoreMilliseconds compares two positions at whole-second precision.
 */
package com.draratro.pmo.pmoa.util.jpeg;

import java.io.Serializable;

/**
 * 緯度経度に関する値はすべて10進数で表現する。
 */
public class GpsInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Double mLatitude = null; // 緯度
    private Double mLongitude = null; // 経度
    private Double mAltitude = null; // 高度
    private String mMapdatum = null; // 測地系

    public GpsInfo() {
        // NOP
    }

    public GpsInfo(Double latitude, Double longitude, Double altitude, String mapdatum) {
        setLatitude(latitude);
        setLongitude(longitude);
        setAltitude(altitude);
        setMapdatum(mapdatum);
    }

    public GpsInfo(double latitude, double longitude) {
        this(latitude, longitude, null, null);
    }

    public void setLatitude(Double latitude) {
        mLatitude = getValidLatitude(latitude);
    }

    /**
     * Trace: 100 becomes -(100-180) = 80, folded back over the pole; 200 becomes -(200-180) = -20;
     * 270 becomes -90; -100 becomes 80 by the second branch's -(-100+180).
     */
    private Double getValidLatitude(Double latitude) {
        if (latitude == null) {
            return null;
        }
        double dLatitude = latitude;
        dLatitude = dLatitude % 360.0;
        if (dLatitude >= 180.0) {
            dLatitude = -(dLatitude - 180.0);
        } else if (dLatitude <= -180.0) {
            dLatitude = -(dLatitude + 180.0);
        }
        if (90.0 < dLatitude && dLatitude <= 180.0) {
            dLatitude = -(dLatitude - 180.0);
        } else if (-180.0 <= dLatitude && dLatitude < -90.0) {
            dLatitude = -(dLatitude + 180.0);
        }
        return dLatitude;
    }

    public void setLongitude(Double longitude) {
        mLongitude = getValidLongitude(longitude);
    }

    /**
     * Trace: 190 becomes -170 and -190 becomes 170; 540 % 360 is 180 and stays 180, because only
     * values beyond ±180 are shifted.
     */
    private Double getValidLongitude(Double longitude) {
        if (longitude == null) {
            return null;
        }
        double dLongitude = longitude;
        dLongitude = dLongitude % 360.0;
        if (180.0 < dLongitude) {
            dLongitude -= 360.0;
        } else if (dLongitude < -180.0) {
            dLongitude += 360.0;
        }
        return dLongitude;
    }

    public void setAltitude(Double altitude) {
        mAltitude = altitude;
    }

    public Double getAltitude() {
        return mAltitude;
    }

    public void setMapdatum(String mapdatum) {
        mMapdatum = mapdatum;
    }

    public String getMapdatum() {
        return mMapdatum;
    }

    public Double getLatitude() {
        return mLatitude;
    }

    public Double getLongitude() {
        return mLongitude;
    }

    /**
     * Zero and positive values give "N", so the equator reports north; the result is null when no
     * latitude is set.
     */
    public String getLatitudeRef() {
        String ref = null;
        if (mLatitude == null) {
            ref = null;
        } else if (mLatitude < 0) {
            ref = "S";
        } else {
            ref = "N";
        }
        return ref;
    }

    public String getLongitudeRef() {
        String ref = null;
        if (mLongitude == null) {
            ref = null;
        } else if (mLongitude < 0) {
            ref = "W";
        } else {
            ref = "E";
        }
        return ref;
    }

    public double[] getLatitudeDms() {
        return mLatitude == null ? null : splitCoordinate(mLatitude);

    }

    public double[] getLongitudeDms() {
        return mLongitude == null ? null : splitCoordinate(mLongitude);
    }

    /**
     * Works on the absolute value, so the sign is lost; 35.6895 gives 35 degrees, then .6895×60 ≈
     * 41.37 gives 41 minutes, then .37×60 ≈ 22.2 seconds; seconds keep their fraction.
     */
    private double[] splitCoordinate(double coordinateInDegreesAbs) {
        double dTmp = Math.abs(coordinateInDegreesAbs);
        double coordinateDegrees = (long) dTmp;
        dTmp = dTmp % 1.0d * 60.0d;
        double coordinateMinutes = (long) dTmp;
        dTmp = dTmp % 1.0d * 60.0d;
        double coordinateSeconds = dTmp;
        return new double[] {
                coordinateDegrees,
                coordinateMinutes,
                coordinateSeconds
        };
    }

    public void setLatitude(String exifLatitudeRef, double[] exifLatitudeDms) {
        mLatitude = getLatitudeAsDegreesNorth(exifLatitudeRef, exifLatitudeDms);
    }

    public double getLatitudeAsDegreesNorth(String exifLatitudeRef, double[] exifLatitudeDms) {
        // Sums degrees + minutes/60 + seconds/3600, folds the sum with getValidLatitude, then
        // negates it for "s"; e.g. ("S", {35,30,0}) gives -35.5. An array whose length is not 3,
        // or a ref other than n or s, throws IllegalArgumentException; a null ref or array fails
        // with NullPointerException.
        double dRetVal = 0.0d;

        if (exifLatitudeDms.length != 3) {
            throw new IllegalArgumentException("invalid latitudeDms:" + exifLatitudeDms.length);
        }

        dRetVal = exifLatitudeDms[0] + exifLatitudeDms[1] / 60.0d + exifLatitudeDms[2] / 3600.0d;
        dRetVal = getValidLatitude(dRetVal);

        if (exifLatitudeRef.trim().equalsIgnoreCase("n")) {
            // nop
        } else if (exifLatitudeRef.trim().equalsIgnoreCase("s")) {
            dRetVal *= -1;
        } else {
            throw new IllegalArgumentException("invalid latitudeRef:" + exifLatitudeRef);
        }

        return dRetVal;
    }

    public void setLongiitude(String exifLongitudeRef, double[] exifLongitudeDms) {
        mLongitude = getLongitudeAsDegreesEast(exifLongitudeRef, exifLongitudeDms);
    }

    public double getLongitudeAsDegreesEast(String exifLongitudeRef, double[] exifLongitudeDms) {
        // Same as the latitude form, but folding with getValidLongitude and negating for "w"; e.g.
        // ("W", {139,45,0}) gives -139.75.
        double dRetVal = 0.0d;

        if (exifLongitudeDms.length != 3) {
            throw new IllegalArgumentException("invalid longitudeDms:" + exifLongitudeDms.length);
        }

        dRetVal = exifLongitudeDms[0] + exifLongitudeDms[1] / 60.0d + exifLongitudeDms[2] / 3600.0d;
        dRetVal = getValidLongitude(dRetVal);

        if (exifLongitudeRef.trim().equalsIgnoreCase("e")) {
            // nop
        } else if (exifLongitudeRef.trim().equalsIgnoreCase("w")) {
            dRetVal *= -1;
        } else {
            throw new IllegalArgumentException("invalid longitudeRef:" + exifLongitudeRef);
        }

        return dRetVal;
    }

    /**
     * 緯度経度の度分秒（整数部）までが等しければtrue
     */
    public boolean equalsIgnoreMilliseconds(double latitudeDegreesNorth,
            double longitudeDegreesEast) {
        // Returns false when either stored coordinate is null.
        boolean ret = false;
        // A product below zero means the signs differ; a zero coordinate gives product zero, so it
        // matches either sign.
        if (mLatitude != null && mLongitude != null
                && !(mLatitude * latitudeDegreesNorth < 0) // 正負が異なればfalse
                && !(mLongitude * longitudeDegreesEast < 0) // 正負が異なればfalse
        ) {
            double[] dmsThis = null;
            double[] dmsOther = null;

            // Truncated degrees, minutes and seconds must all match, so 35.68950 and 35.68951
            // (both 35°41'22") are equal; longitude is compared only when latitude matched.
            dmsThis = splitCoordinate(mLatitude);
            dmsOther = splitCoordinate(latitudeDegreesNorth);
            ret = (long) dmsThis[0] == (long) dmsOther[0] // 度
                    && (long) dmsThis[1] == (long) dmsOther[1] // 分
                    && (long) dmsThis[2] == (long) dmsOther[2]; // 秒

            if (ret) {
                dmsThis = splitCoordinate(mLongitude);
                dmsOther = splitCoordinate(longitudeDegreesEast);
                ret = (long) dmsThis[0] == (long) dmsOther[0] // 度
                        && (long) dmsThis[1] == (long) dmsOther[1] // 分
                        && (long) dmsThis[2] == (long) dmsOther[2]; // 秒
            }
        }
        return ret;
    }

}
