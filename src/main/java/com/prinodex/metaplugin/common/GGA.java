/*
 * Holds a position and renders it as an NMEA GGA sentence stamped with the current UTC time.
 * genFakeInfo must run first to fill the degree and minute fields and the hemisphere flags that
 * getGGA formats, and calcChecksum XORs the sentence body to produce the trailing checksum.
 */
package com.prinodex.metaplugin.common;

import android.os.Build;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

public class GGA {
    public int latDeg;
    public double latMin;
    public char flagN;
    public int lonDeg;
    public double lonMin;
    public char flagE;

    public double lat;
    public double lon;
    public double height;

    public void genFakeInfo() {
        double lat = 39;
        double lon = 117;
        double height = 3;
        genFakeInfo(lat, lon, height);
    }

    /**
     * Out-of-range or negative inputs become a positive magnitude plus a hemisphere letter: lon
     * 200 becomes -160 and then 160 with flag W, and lon -200 becomes 160 with flag E.
     */
    public void genFakeInfo(double lat, double lon, double height) {
        flagN = 'N';
        flagE = 'E';
        if (lon > 180) {
            lon -= 360;
            lon *= -1;
            flagE = 'W';
        } else if (lon < 0 && lon >= -180) {
            lon *= -1;
            flagE = 'W';
        } else if (lon < -180) {
            flagE = 'E';
            lon += 360;
        }
        if (lat < 0) {
            lat *= -1;
            flagN = 'S';
        }
        this.lon = lon;
        this.lat = lat;

        this.lonDeg = (int)lon;
        this.latDeg = (int)lat;
        // Minutes are the fractional degrees times 60, so lat 37.425 gives latDeg 37 and latMin
        // 25.5.
        lonMin = (lon - lonDeg) * 60;
        latMin = (lat -latDeg) * 60;
        this.height = height;
    }

    public String getGGA() {
        // Returns an empty string below API 26, because the timestamp comes from java.time.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return "";

        // 11111111112222222222333333333344444444445555
        // 012345678901234567890123456789012345678901234
        // 103202.00,3725.000000,N,12200.000000,E,1,10,1.00,-28.571,M,7.595,M,,
        String time = ZonedDateTime.now(ZoneOffset.UTC)
                .format(DateTimeFormatter.ofPattern("HHmmss.SS"));
        // Minutes are zero-padded to 11 characters with 8 decimals, so 25.5 prints as 25.50000000.
        // Apart from time, position, flags and height, the fields are literals.
        String code = "GNGGA," + time + ",%02d%011.8f,%c,%03d%011.8f,%c,1,15,0.19,%.3f,M,-8.922,M,,";
        code = String.format(Locale.US,code,latDeg,latMin,flagN,lonDeg,lonMin,flagE,height);
        String checksum = calcChecksum(code);
        code = String.format("$%s*%s\r\n",code,checksum);
        return code;
    }

    /**
     * XORs every character of the body passed in, which excludes the $ and *. For example, "AB"
     * gives 0x41 ^ 0x42, printed as "03".
     */
    public static String calcChecksum(String str) {
        char[] cs = str.toCharArray();
        int cl = 0;
        for (char c:cs) {
            cl ^= c;
        }
        return String.format("%02X",cl);
    }
}
