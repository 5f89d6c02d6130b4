/*
 * Checks GGA sentence building, Utils' Base64 against the JDK's, and Utils.getUnion. sentence
 * rebuilds each GGA's checksum independently: the XOR of all characters between '$' and '*', as
 * two uppercase hex digits, followed by CRLF.
 */
package com.prinodex.metaplugin.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Base64;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private static String sentence(double lat, double lon) {
        GGA gga = new GGA();
        gga.genFakeInfo(lat, lon, 3);
        String sentence = gga.getGGA();
        String body = sentence.substring(1, sentence.indexOf('*'));
        int checksum = 0;
        for (char c : body.toCharArray()) checksum ^= c;
        assertEquals(String.format("$%s*%02X\r\n", body, checksum), sentence);
        return sentence;
    }

    @Test
    public void ggaHasItsChecksumAndHemispheres() {
        // 39.5 degrees is 39 degrees and 30 minutes, giving 3930.00000000; 117.25 gives 117 and 15
        // minutes, 11715.00000000.
        assertTrue(sentence(39.5, 117.25).contains(",3930.00000000,N,11715.00000000,E,"));
        // Negative values give the same digits with S and W.
        assertTrue(sentence(-39.5, -117.25).contains(",3930.00000000,S,11715.00000000,W,"));
        // Longitude 200 wraps to 160 W, and -200 to 160 E.
        assertTrue(sentence(10, 200).contains(",1000.00000000,N,16000.00000000,W,"));
        assertTrue(sentence(10, -200).contains(",1000.00000000,N,16000.00000000,E,"));
        Locale before = Locale.getDefault();
        // The German locale writes decimal commas, so the dots expected here show that formatting
        // ignores the default locale.
        Locale.setDefault(Locale.GERMANY);
        try {
            assertTrue(sentence(39.5, 117.25).contains(",3930.00000000,N,11715.00000000,E,1,15,0.19,3.000,M,"));
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void base64MatchesTheJdkForEachTailLength() {
        // Lengths 0 to 6 leave tails of 0, 1 and 2 bytes twice each, covering no padding, "==" and
        // "=".
        for (int length = 0; length < 7; length++) {
            byte[] bytes = new byte[length];
            // Values start at 0xfb and fall, so bytes with the high bit set, negative in Java, are
            // covered.
            for (int i = 0; i < length; i++) bytes[i] = (byte) (0xfb - 37 * i);
            String encoded = Base64.getEncoder().encodeToString(bytes);
            assertEquals(encoded, Utils.base64Encode(bytes));
            assertArrayEquals(bytes, Utils.base64Decode(encoded));
        }
    }

    @Test
    public void unionKeepsEachPermissionOnce() {
        // Duplicates are dropped within an array as well as across arrays; sorting makes the check
        // independent of order.
        String[] union = Utils.getUnion(new String[]{"a", "b"}, new String[]{"b", "c", "c"});
        Arrays.sort(union);
        assertArrayEquals(new String[]{"a", "b", "c"}, union);
    }
}
