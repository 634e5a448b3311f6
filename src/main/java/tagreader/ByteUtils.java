/*
 * Static helpers that convert between byte arrays, integers, hex and ASCII strings and a signed
 * fixed-point format, reading multi-byte values most significant byte first.
 */
package tagreader;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public class ByteUtils {
    final static char[] HEX_DIGITS = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    public static int bytesToInt(byte[] bytes) {
        if (bytes.length != 4) {
            throw new IllegalArgumentException("4 bytes are required");
        } else {
            // Big-endian: {0x01,0x02,0x03,0x04} gives 0x01020304.
            return (bytes[0] & 255) << 24 | ((bytes[1] & 255) << 16 | ((bytes[2] & 255) << 8 | bytes[3] & 255));
        }
    }

    public static short readShort(byte[] bytes) {
        return readShortAt(bytes, 0);
    }

    /**
     * Big-endian despite the little-endian buffer, since the bytes are put in reverse: {0x12,0x34}
     * gives 0x1234. Null or too-short input yields 0 instead of an exception.
     */
    public static short readShortAt(byte[] bytes, int offset) {
        if (bytes != null && bytes.length >= offset + 2) {
            ByteBuffer bf = ByteBuffer.allocate(2);
            bf.order(ByteOrder.LITTLE_ENDIAN);
            bf.put(bytes[offset + 1]);
            bf.put(bytes[offset]);
            return bf.getShort(0);
        } else {
            return 0;
        }
    }

    /**
     * The upper 11 bits are the integer part and the low 5 bits the fraction in 32nds: 0x0A30
     * gives 81 + 16/32 = 81.5. Integer parts above 127 are mapped to negative by subtracting 255.
     */
    public static float decodeFixedPoint(short fixed) {
        float result;
        result = fixed >> 5;
        if (result > 127) {
            result = -(255L - result);
        }
        return result + (float)(fixed & 31) / 32;
    }

    /**
     * Same decoding as decodeFixedPoint after reading the first two bytes big-endian; null or
     * short input decodes 0 to 0.0.
     */
    public static float bytesToFixedPoint(byte[] bytes) {
        int fixed = readShort(bytes);
        float result;
        result = fixed >> 5;
        if (result > 127) {
            result = -(255L - result);
        }
        return result + (float)(fixed & 31) / 32;
    }

    public static byte[] hexToBytes(String s) {
        if (s != null && !s.isEmpty()) {
            String t = s;
            // Odd-length input gets a leading zero, so "ABC" becomes {0x0A, 0xBC}.
            if (t.length() % 2 == 1) {
                t = "0" + s;
            }

            int len = t.length();
            byte[] data = new byte[len / 2];

            for(int i = 0; i < len; i += 2) {
                data[i / 2] = (byte)((Character.digit(t.charAt(i), 16) << 4) + Character.digit(t.charAt(i + 1), 16));
            }

            return data;
        } else {
            return new byte[0];
        }
    }

    public static byte[] intToBytes(int i) {
        return new byte[]{(byte)(i >>> 24), (byte)(i >>> 16), (byte)(i >>> 8), (byte)i};
    }

    public static String bytesToAscii(byte[] bytes) {
        // Null or empty input returns null, not an empty string; bytesToHex does the same.
        return bytes != null && bytes.length != 0 ? new String(bytes, StandardCharsets.US_ASCII) : null;
    }

    public static String bytesToHex(byte[] bytes) {
        if (bytes != null && bytes.length != 0) {
            StringBuilder ret = new StringBuilder(bytes.length * 2);

            for(byte b : bytes) {
                // Each byte becomes two uppercase digits, e.g. 0xAB gives "AB".
                ret.append(new char[]{HEX_DIGITS[(b & 240) >>> 4], HEX_DIGITS[b & 15]});
            }

            return ret.toString();
        } else {
            return null;
        }
    }
}
