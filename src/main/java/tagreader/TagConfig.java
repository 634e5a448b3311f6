/*
 * Reads and writes a two-word configuration block in bank 1 at 0x1c holding a gain field and a
 * sample-count code, and converts raw readings to temperature. The read and write loops retry
 * until they succeed or another thread sets the shared stop flag, which they clear on entry and
 * exit so the same flag can be reused. Each call uses the plain or keyed TagOperations access
 * depending on whether key is null. Private encode/decode pairs map gains and sample counts to
 * register codes.
 */
package tagreader;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import rfid.reader.ReaderException;
import rfid.reader.TagRecord;

public class TagConfig {

    /**
     * Read-modify-write in which only the conversion bits and the gain field change. Returns true
     * once written, or false if stop was set first. A null read or ReaderException retries at once
     * with no delay; other exceptions propagate.
     */
    public static boolean writeConfig(AtomicBoolean stop, TagRecord tag, int numSamples, int gain, Integer key) {
        stop.set(false);
        while(!stop.get()) {

            try {
                byte[] bRdConfig;
                if (key == null) {
                    bRdConfig = TagOperations.read(tag, (short) 1, (short) 0x1c, (short) 6);
                } else  {
                    bRdConfig = TagOperations.readWithKey(tag, (short) 1, (short) 0x1c, (short) 6, key);
                }

                if (bRdConfig == null) {
                    continue;
                }

                // Six bytes are read but only the first four are used: word 0 holds the gain
                // field, word 1 the conversion code in its low two bits.
                short msbChannelGain = (short)(((bRdConfig[0] & 255) << 8) | (bRdConfig[1] & 255));
                int msbConfig = ((bRdConfig[2] & 255) << 8) | (bRdConfig[3] & 255);

                // Clears the two conversion bits before OR-ing in the code; e.g. 4 samples sets
                // them to 2.
                msbConfig = msbConfig & 0xFFFC;
                msbConfig |= encodeConversions(numSamples);

                // The gain field, bits 0x080C as readConfig masks it, is cleared before the gain
                // code is OR-ed in. Every other bit is kept as read.
                msbChannelGain &= 0xF7F3;
                msbChannelGain |= encodeGain(gain);

                byte[] wrConfig = new byte[] {
                        (byte)(msbChannelGain >> 8),
                        (byte)(msbChannelGain & 0xFF),
                        (byte)(msbConfig >> 8),
                        (byte)(msbConfig & 0xFF)
                };

                if (key == null) {
                    TagOperations.write(tag, (short) 1, (short) 0x1c, wrConfig);
                } else {
                    TagOperations.writeWithKey(tag, (short) 1, (short) 0x1c, wrConfig, key);
                }

                stop.set(false);
                return true;

            } catch (ReaderException ex) {
                ;
            }
        }
        stop.set(false);
        return false;
    }

    /**
     * Gains 1, 2, 10 and 20 map to codes within mask 0x080C; any other value writes 0x800, which
     * decodeGain reads back as 70.
     */
    private static int encodeGain(int gain) {
        switch (gain) {
            case 1:
                return 0xC;

            case 2:
                return 0x8;

            case 10:
                return 0x4;

            case 20:
                return 0;

            default:
                return 0x8 << 8;
        }
    }

    private static int decodeGain(int gainCode) {
        switch(gainCode) {
            case 0xC:
                return 1;

            case 0x8:
                return 2;

            case 0x4:
                return 10;

            case 0:
                return 20;

            default:
                return 70;
        }
    }

    /**
     * Counts 1, 2 and 4 map to codes 0–2; any other count writes 3, which decodes as 8.
     */
    private static int encodeConversions(int conversions) {
        switch(conversions) {
            case 4:
                return 2;

            case 2:
                return 1;

            case 1:
                return 0;

            default:
                return 3;
        }
    }

    private static int decodeConversions(int conversionCode) {
        switch(conversionCode) {
            case 2:
                return 4;

            case 1:
                return 2;

            case 0:
                return 1;

            default:
                return 8;
        }
    }

    /**
     * Bit 13 (0x2000) marks a valid reading, otherwise -1. A clean reading is the low 13 bits;
     * otherwise bits 14–15 pick a 10-bit window. Status 0x6123 gives 0x123 = 291 when clean, and
     * with shift 1 gives (0x6123 & 0x7FE) >> 1 = 145.
     */
    private static int extractDistance(int status, boolean cleanReading) {
        int shift = (status & 49152) >> 14;
        if ((status & 8192) == 8192) {
            if (cleanReading) {
                return status & '\u1fff';
            } else {
                switch(shift) {
                    case 0:
                        return status & 1023;

                    case 1:
                        return (status & 2046) >> 1;

                    case 2:
                        return (status & 4092) >> 2;

                    default:
                        return (status & 8184) >> 3;
                }
            }
        } else {
            return -1;
        }
    }

    public static boolean isTagResponse(byte[] readRegs) {
        if (readRegs.length == 4) {
            // Bits 12–20 of the big-endian int must equal 0x3A: {0x00,0x03,0xA0,0x00} is
            // 0x0003A000, masked and shifted to 0x3A, so true.
            int msbConfig = (ByteUtils.bytesToInt(readRegs) & 0x1FF000) >>> 12;
            return msbConfig == 0x3A;
        }
        return false;
    }

    /**
     * Returns a map with "channelGain" and "conversions" as Integers, or an empty map if stop was
     * set before a read succeeded.
     */
    public static HashMap<String, Object> readConfig(AtomicBoolean stop, TagRecord tag, Integer key) {
        HashMap<String, Object> result = new HashMap<>();
        stop.set(false);

        while(!stop.get()) {
            byte[] bRdConfig;
            try {
                if (key == null) {
                    bRdConfig = TagOperations.read(tag, (short) 1, (short) 0x1c, (short) 6);
                } else {
                    bRdConfig = TagOperations.readWithKey(tag, (short) 1, (short) 0x1c, (short) 6, key);
                }

                if (bRdConfig == null) {
                    continue;
                }
            } catch (ReaderException ex) {
                continue;
            }

            int msbChannelGain = (short)(((bRdConfig[0] & 255) << 8) | (bRdConfig[1] & 255));
            int msbConfig = ((bRdConfig[2] & 255) << 8) | (bRdConfig[3] & 255);

            // Both fields are masked exactly as writeConfig writes them, so listed values
            // round-trip while unlisted ones read back as gain 70 and 8 conversions.
            int channelGain = decodeGain(msbChannelGain & 0x80C);
            int conversions = decodeConversions(msbConfig & 0x3);

            result.put("channelGain", channelGain);
            result.put("conversions", conversions);

            stop.set(false);
            return result;
        }
        stop.set(false);
        return result;
    }


    /**
     * Returns Double.MIN_VALUE, the smallest positive double, when the read fails or bit 13 of the
     * config word is clear.
     */
    public static double readTemperature(TagRecord tag, Integer key) {
        byte[] bRd = null;
        try {
            if (key == null) {
                bRd = TagOperations.read(tag, (short) 0x03, (short) 0x00, (short) 14);
            } else {
                bRd = TagOperations.readWithKey(tag, (short) 0x03, (short) 0x00, (short) 14, key);
            }
        } catch (ReaderException ex) {
            return Double.MIN_VALUE;
        }

        if (bRd == null) {
            return Double.MIN_VALUE;
        }

        int config = ((bRd[2] & 255) << 8) | (bRd[3] & 255);

        if ((config & 8192) != 8192) {
            return Double.MIN_VALUE;
        }

        // Bits 14–15 select the sample-count divisor: 1, 2, 4 or 8.
        double samples = decodeConversions(((config & 49152) >>> 14) & 3);

        int calibration = ((bRd[10] & 255) << 8) | (bRd[11] & 255);

        // The two scale factors are near reciprocals (−1.4944064 × −0.669162 ≈ 1). With 8 samples
        // and a 13-bit reading equal to bytes 12–13, u / 8 equals the scaled calibration term, so
        // calibration 2500 gives about 25.0.
        double u = (calibration / 100.0 - 398.54) * -1.4944064367074041;
        u = u * 8.0 - (((bRd[12] & 255) << 8) | (bRd[13] & 255));

        u += extractDistance(config, true);
        return ((u / samples) * -0.669162) + 398.54;
    }

}
