/*
 * Fixes HexUtil's behaviour: hex output is upper case, hex input takes either case and refuses an
 * odd length, md5 gives lower-case hex, and card masking depends on the number's length.
 */
package info.iso8583.nfcreader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class HexUtilTest {
    @Test
    public void hexRoundTripsNegativeBytesAndRefusesOddLength() {
        // 0xAB and -1 are negative as Java bytes, so they check that each byte prints as exactly
        // two digits ("AB", "FF") with no sign extension.
        byte[] data = {0x01, (byte) 0xAB, -1};
        assertEquals("01ABFF", HexUtil.toHex(data));
        assertArrayEquals(data, HexUtil.fromHex("01abFF"));
        assertThrows(IllegalArgumentException.class, () -> HexUtil.fromHex("111"));
    }

    @Test
    public void md5IsPaddedLowerCaseHex() {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", HexUtil.md5("abc"));
    }

    @Test
    public void maskCardNumberByLength() {
        assertEquals("", HexUtil.maskCardNumber(""));
        // Sixteen digits keep the first and last four in groups of four, while fifteen digits are
        // split 4-6-5 with the middle six masked.
        assertEquals("1234 **** **** 3456", HexUtil.maskCardNumber("1234567890123456"));
        assertEquals("1234 ****** 12345", HexUtil.maskCardNumber("123456789012345"));
    }
}
