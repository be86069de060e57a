/*
 * Converts between bytes and hex text, hashes strings to lowercase MD5 hex, and masks card numbers
 * for display. Every method is static and keeps no state.
 */
package info.iso8583.nfcreader;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

public class HexUtil {
    /**
     * A <em>hexdump</em> is an ASCII textual report of a <em>dump</em>.
     *
     * @param data array to hexdump
     * @return upper-case hex digits, two per byte
     */
    public static String toHex(byte[] data) {
        char[] hexChar = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
        char[] hex = new char[2 * data.length];
        for (int i = 0; i < data.length; i++) {
            // Masking with 0xFF turns a negative byte into 0..255 for the table lookups: -85
            // becomes 171, giving 'A' (171>>>4 = 10) and 'B' (171&0x0F = 11).
            int v = data[i] & 0xFF;
            hex[2 * i] = hexChar[v >>> 4];
            hex[2 * i + 1] = hexChar[v & 0x0F];
        }
        return new String(hex);
    }

    /**
     * hex string to byte array
     *
     * @param hexString hex
     * @return data
     */
    public static byte[] fromHex(String hexString) {
        final int len = hexString.length();

        // "111" is not a valid hex encoding.
        if (len % 2 == 1) {
            throw new IllegalArgumentException("Hex string must have even number of characters");
        }
        final byte[] out = new byte[len / 2]; // Result bytes, filled below

        for (int i = 0; i < len; i += 2) { // Extract two characters from hex string
            // Two characters make one byte, high digit first: "1F" gives (1<<4)+15 = 31.
            out[i / 2] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4)
                    + Character.digit(hexString.charAt(i + 1), 16));
        }

        return out;
    }

    public static String md5(String msg) {
        try {
            MessageDigest m = MessageDigest.getInstance("MD5");
            m.update(msg.getBytes());
            byte[] dig = m.digest();
            StringBuilder hexString = new StringBuilder();
            for (byte b : dig) {
                // toHexString drops leading zeros, so each byte is padded to two digits: 0x0A
                // gives "a", then "0a".
                String hex = Integer.toHexString(0xFF & b);
                while (hex.length() < 2)
                    hex = "0" + hex;
                hexString.append(hex);
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String maskCardNumber(String cardNo) {
        if (cardNo.isEmpty())
            return "";
        // pos holds the positions where spaces go, largest first, and lengths not matched below
        // keep the 16-digit layout. For "1234567812345678" the digits from index 4 up to 12 become
        // eight stars ("1234********5678"), then spaces go in at 12, 8 and 4, giving "1234 ****
        // **** 5678". Inserting from the largest index down keeps the smaller indices valid after
        // each insert.
        int[] pos = new int[]{12, 8, 4};
        int len = cardNo.length();
        if (len == 10)
            pos = new int[]{6, 2};
        else if (len == 14)
            pos = new int[]{9, 4};
        else if (len == 15)
            pos = new int[]{10, 4};
        else if (len == 16)
            pos = new int[]{12, 8, 4};
        else if (len == 17)
            pos = new int[]{13, 9, 5};
        else if (len == 19)
            pos = new int[]{16, 12, 8, 4};
        char[] stars = new char[pos[0] - pos[pos.length - 1]];
        Arrays.fill(stars, '*');
        String asteriks = new String(stars);
        cardNo = cardNo.substring(0, pos[pos.length - 1]) + asteriks + cardNo.substring(pos[0]);
        for (int p : pos)
            cardNo = cardNo.substring(0, p) + " " + cardNo.substring(p);
        return cardNo;
    }
}
