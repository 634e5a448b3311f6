/*
 * Recognises tag kinds by fixed byte patterns in frames and UIDs, and reads two identifying fields
 * from bank 3 as hex strings.
 */
package tagreader;

import rfid.reader.ReaderException;
import rfid.reader.TagRecord;

public class TagVerifier {

    public static boolean isInventoryHeader(byte[] frame) {
        // frame must have at least four bytes; a shorter array throws instead of returning false.
        return (frame[0] == (byte)0xe2 &&
                frame[1] == (byte)0x01 &&
                frame[2] == (byte)0x20 &&
                (frame[3] == (byte)0x04 || frame[3] == (byte)0x05));
    }

    /**
     * Type A and type B share every UID check except the high nibble of uid[7], which is 0x0 here
     * and 0x4 for type B. A UID shorter than eight bytes is caught and gives false.
     */
    public static boolean isSealTypeA(TagRecord tag) {
        byte[] uid = tag.getUid();
        try {
            if ((uid[0] != (byte) 0x30)) { return false; }
            if ((uid[1] & 0x0C) != 0x0C) { return false; }
            // Together with the previous check, uid[1] must end in nibble 0xE, and uid[5] must be
            // exactly 0xD0.
            if ((uid[1] & 0x03) == 0x02 &&
                    (uid[2] & 0xFF) == 0xFE &&
                    (uid[3] & 0xFF) == 0x2F &&
                    (uid[4] & 0xFF) == 0x94 &&
                    (uid[5] & 0xF0) == 0xD0 &&
                    (uid[5] & 0x0F) == 0x00 &&
                    (uid[6] & 0xFF) == 0x1C &&
                    (uid[7] & 0xF0) == 0x00) {
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    public static boolean isSealTypeB(TagRecord tag) {
        byte[] uid = tag.getUid();
        try {
            if ((uid[0] != (byte) 0x30)) { return false; }
            if ((uid[1] & 0x0C) != 0x0C) { return false; }
            // E.g. UID 30 0E FE 2F 94 D0 1C 40 passes here, while the same UID ending in 00 is
            // type A.
            if ((uid[1] & 0x03) == 0x02 &&
                    (uid[2] & 0xFF) == 0xFE &&
                    (uid[3] & 0xFF) == 0x2F &&
                    (uid[4] & 0xFF) == 0x94 &&
                    (uid[5] & 0xF0) == 0xD0 &&
                    (uid[5] & 0x0F) == 0x00 &&
                    (uid[6] & 0xFF) == 0x1C &&
                    (uid[7] & 0xF0) == 0x40) {
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Reads two bytes from bank 3 at 0xA2, keyed when authenticate is true, and returns them as
     * hex, e.g. {0x12,0xAB} gives "12AB". A ReaderException, or a null or empty read, returns
     * null.
     */
    public static String readSerialNumber(TagRecord tag, boolean authenticate, Integer key) {
        byte[] serialNumber;
        try {
            if (authenticate) {
                serialNumber = TagOperations.readWithKey(tag, (short) 0x03, (short) 0xA2, (short) 2, key);
            } else {
                serialNumber = TagOperations.read(tag, (short) 0x03, (short) 0xA2, (short) 2);
            }
        } catch (ReaderException ex) {
            return null;
        }

        return ByteUtils.bytesToHex(serialNumber);
    }

    /**
     * Same as readSerialNumber but reads at 0x198.
     */
    public static String readManufacturerData(TagRecord tag, boolean authenticate, Integer key) {
        byte[] manufacturerData;
        try {
            if (authenticate) {
                manufacturerData = TagOperations.readWithKey(tag, (short) 0x03, (short) 0x198, (short) 2, key);
            } else {
                manufacturerData = TagOperations.read(tag, (short) 0x03, (short) 0x198, (short) 2);
            }
        } catch (ReaderException ex) {
            return null;
        }

        return ByteUtils.bytesToHex(manufacturerData);
    }
}
