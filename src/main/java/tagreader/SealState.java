/*
 * Seal states and the logic deriving them from a status register: 2 bytes read from bank 1 at
 * 0x40, where bit 0x40 of the first byte means RF_OVERPOWER and bit 0x80, when clear, means
 * TAMPERED. In sync mode the register is read through two identities of the same tag, whose UIDs
 * start with 0xAA or 0xBB, and the two results are combined into OPEN, CLOSE and other states. The
 * frame helpers classify inventory data by its first bytes and a fixed four-byte frame prefix.
 */
package tagreader;

import java.util.Arrays;

import rfid.reader.ReaderException;
import rfid.reader.TagRecord;

public enum SealState {
    TAMPERED,
    RF_OVERPOWER,
    SEALED,
    CLOSE,
    OPEN,
    FAULTY,
    UNKNOWN,
    ERROR_READING_SEAL,
    ;

    @Override
    public String toString() {
        // Returns the constant's name, e.g. "RF_OVERPOWER".
        return this.name();
    }

    /**
     * Without sync a single read decides; with sync, each identity's result fills either close
     * (UID starting 0xAA) or open (anything else).
     */
    public static SealState readSealState(TagRecord tag, boolean sync) {
        if (!sync) {
            byte[] seal = TagOperations.read(tag, (short)1, (short)0x40, (short)2);
            if (seal == null) {
                return ERROR_READING_SEAL;
            }
            if ((seal[0] & 0x40) == 0x40) {
                return RF_OVERPOWER;
            } else if ((seal[0] & 0x80) == 0x00) {
                return TAMPERED;
            } else {
                return SEALED;
            }
        } else {
            SealState open = null;
            SealState close = null;
            for (int i = 0; i < 2; i++) {
                if (i == 1) {
                    byte[] osn = Arrays.copyOf(tag.getUid(), tag.getUidLength());
                    // Flips the first two UID bytes between 0xAA and 0xBB to address the other
                    // identity; any other byte value becomes 0xAA.
                    osn[0] =  (byte) (osn[0] == (byte) 0xAA ? 0xBB : 0xAA);
                    osn[1] =  (byte) (osn[1] == (byte) 0xAA ? 0xBB : 0xAA);
                    try {
                        // If this constructor throws, tag stays the original, so both reads land
                        // in the same slot and the other stays null, giving ERROR_READING_SEAL.
                        tag = new TagRecord(osn, (short) osn.length, tag.getInventorySource(), tag.getAntennaName());
                    } catch (ReaderException e) {
                        ;
                    }
                }
                byte[] seal = TagOperations.read(tag, (short) 1, (short) 0x40, (short) 2);
                if (seal == null) {
                    continue;
                }
                if ((seal[0] & 0x40) == 0x40) {
                    if (tag.getUid()[0] == (byte) 0xAA) {
                        close = RF_OVERPOWER;
                    } else {
                        open = RF_OVERPOWER;
                    }
                } else if ((seal[0] & 0x80) == 0x00) {
                    if (tag.getUid()[0] == (byte) 0xAA) {
                        close = TAMPERED;
                    } else {
                        open = TAMPERED;
                    }
                } else {
                    if (tag.getUid()[0] == (byte) 0xAA) {
                        close = SEALED;
                    } else {
                        open = SEALED;
                    }
                }
            }
            // Both identities must have been read; a null read at either leaves its slot null.
            if (open != null && close != null) {
                // E.g. close TAMPERED with open SEALED gives CLOSE, while close SEALED with open
                // TAMPERED falls through to FAULTY.
                if (close == SEALED && open == SEALED) {
                    return OPEN;
                } else if (close == TAMPERED && open == SEALED) {
                    return CLOSE;
                } else if (close == TAMPERED && open == TAMPERED) {
                    return TAMPERED;
                } else if (close == RF_OVERPOWER) {
                    return RF_OVERPOWER;
                } else if (open == RF_OVERPOWER) {
                    return RF_OVERPOWER;
                } else {
                    return FAULTY;
                }
            } else {
                return ERROR_READING_SEAL;
            }
        }
    }

    public static boolean isSealFrame(byte[] data, byte[] frame) {
        // frame must have at least four bytes; only data is guarded against null or empty.
        return (data != null && data.length != 0 && data[0] != (byte)0xaa && data[0] != (byte)0xbb) && frame[0] == (byte) 0xe2 && frame[1] == (byte) 0x00 && frame[2] == (byte) 0x68 && frame[3] == (byte) 0x0b ;
    }

    public static boolean isMatchingSealFrame(byte[] data, byte[] frame) {
        if (data == null || data.length == 0) { return false; }
        try{
            // Reads past the end of short data or frame are caught and give false.
            return data[0] == data[1] &&
                    (data[0] == (byte)0xaa || data[0] == (byte)0xbb) &&
                    frame[0] == (byte) 0xe2 && frame[1] == (byte) 0x00 &&
                    frame[2] == (byte) 0x68 && frame[3] == (byte) 0x0b ;
        } catch (ArrayIndexOutOfBoundsException ex) {
        }
        return false;
    }
}
