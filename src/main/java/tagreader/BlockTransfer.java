/*
 * Moves blocks of data to and from a tag through a mailbox in memory bank 3: a six-byte command at
 * offset 0 (sequence and opcode, word address, word count), a two-byte reply at offset 6 (echoed
 * sequence and 0xAC or 0xFC) and a data window from offset 8. readBlocks and writeBlocks each read
 * the last reply to pick the next sequence number, write the command, trigger the tag with
 * sendAck, wait, poll the reply and move data through the window. Every reader call is retried
 * after short sleeps, and the last exception is rethrown once the retry limit is reached.
 */
package tagreader;

import java.util.Arrays;

import rfid.reader.InventorySource;
import rfid.reader.ReaderException;
import rfid.reader.TagRecord;

public class BlockTransfer {

    /**
     * Reads len bytes starting at even byte address memAddr, in chunks of at most 400 bytes per
     * command; each chunk's data is read back 32 bytes at a time from the window and copied to the
     * matching place in the result.
     */
    protected static byte[] readBlocks(InventorySource inventory, TagRecord tag, short memAddr, short len) throws Exception {
        short sAddr;
        short sLen;
        byte bCmd;
        byte bSeq;
        byte bReplySeq;
        byte[] notification;
        byte[] ret = new byte[len];

        if ((memAddr % 2 != 0) || (len % 2 != 0)) {
            throw new Exception("Access at byte level not allowed");
        }

        short retries = 0;
        while (true) {
            try {
                bReplySeq = (inventory.readMemory(tag, (short) 3, (short) 6, (short) 2))[0];
                break;
            } catch (Exception e) {
                retries ++;
                if (retries >= 10) {
                    throw e;
                }
                Thread.sleep(10);
            }
        }

        // The new sequence differs from the one in the last reply, so the tag can tell this
        // command from the previous one: a reply sequence of 0 gives 1, anything else gives 0.
        bSeq = (bReplySeq == 0x00) ? (byte) 0x01 : (byte) 0x00;

        sAddr = 0;
        while (sAddr < len) {

            sLen = (short) Math.min(len - sAddr, 400);

            bCmd = (byte)0x12;

            // High byte carries the sequence, low byte the opcode; bSeq is then advanced, so the
            // expected reply sequence is bSeq - 1 and each later chunk uses the next number.
            short sCmd =  (short) ((bSeq << 8) | bCmd);

            bSeq++;

            // The command addresses words, so byte address 100 becomes word 50; memAddr moves
            // forward by the bytes read at the end of each chunk.
            short sTrAddr = (short) (memAddr / 2);

            sLen /= 2;

            retries = 0;
            while (true) {
                try {
                    writeCommand(inventory, tag, sCmd, sTrAddr, sLen);
                    break;
                } catch (Exception e) {
                    retries ++;
                    if (retries >= 10) {
                        throw e;
                    }
                    Thread.sleep(10);
                }
            }

            retries = 0;
            while (true) {
                try {
                    sendAck(inventory, tag);
                    break;
                } catch (Exception e) {
                    retries ++;
                    if (retries >= 10) {
                        throw e;
                    }
                    Thread.sleep(10);
                }
            }

            // The wait grows with chunk size: a full 400-byte chunk is 200 words, giving 100 + 7 ×
            // 101 = 807 ms.
            Thread.sleep(100 + (7 * (sLen/2 + 1)));

            // One counter covers both a mismatched reply and a failed read, so five attempts in
            // total are allowed before giving up.
            retries = 0;

            while (true) {
                try {
                    notification = readTagReply(inventory, tag);
                    // Polls until the reply echoes this command's sequence and holds 0xAC or 0xFC;
                    // anything else counts as a reply not yet written.
                    while ((notification[0] != (bSeq - 1)) || (notification[1] != (byte) 0xAC && notification[1] != (byte) 0xFC)) {
                        retries++;
                        if (retries >= 5) {
                            throw new Exception("Tag reply time out");
                        }
                        Thread.sleep(100);
                        notification = readTagReply(inventory, tag);
                    }
                    break;
                } catch (Exception e) {
                    retries++;
                    if (retries >= 5) {
                        throw e;
                    }
                    Thread.sleep(100);
                }
            }

            if (notification[1] == (byte) 0xFC) {
                throw new Exception("Tag replied NACK");
            }

            short sRlen = 0;
            while (sLen > 0) {
                // At most 16 words (32 bytes) per read: a 40-byte chunk reads 32 bytes at window
                // offset 0, then 8 bytes at offset 32.
                int wordsToRead = Math.min(sLen, 8 * 2);

                retries = 0;
                while(true){
                    try {
                        byte[] buffer = readBlock(inventory, tag, sRlen, (short) (wordsToRead * 2));
                        // The window offset sRlen also serves as the position within the chunk, so
                        // data lands at sAddr + sRlen in the result.
                        System.arraycopy(buffer, 0, ret, sAddr + sRlen, buffer.length);
                        sRlen += wordsToRead * 2;
                        sLen -= wordsToRead;
                        break;
                    } catch(Exception e){
                        retries++;
                        if(retries>=10){
                            throw e;
                        }
                        Thread.sleep(10);
                    }
                }
            }//sLen

            sAddr += sRlen;
            memAddr += sRlen;
        }

        return ret;
    }


    /**
     * Writes len bytes of data to even byte address memAddr with a single command covering the
     * whole length; unlike readBlocks there is no 400-byte chunking.
     */
    protected static void writeBlocks(InventorySource inventory, TagRecord tag, short memAddr, short len, byte[] data) throws Exception {
        short sAddr;
        byte bCmd;
        byte bSeq;
        byte bReplySeq;
        byte[] notification;

        if ((memAddr % 2 != 0) || (len % 2 != 0)) {
            throw new Exception("Access at byte level not allowed");
        }

        short retries = 0;
        while (true) {
            try {
                bReplySeq = inventory.readMemory(tag, (short) 3, (short) 6, (short) 2)[0];
                break;
            } catch (Exception e) {
                retries ++;
                if (retries >= 10) {
                    throw e;
                }
                Thread.sleep(10);
            }
        }

        bSeq = (bReplySeq == 0x00) ? (byte) 0x01 : (byte) 0x00;

        bCmd = (byte)0x13;

        short sCmd =  (short) ((bSeq << 8) | bCmd);

        bSeq++;

        // From here len counts words; the loop bounds use len * 2 to get bytes back.
        len = (short) (len / 2);

        short sTrAddr = (short) (memAddr / 2);

        retries = 0;
        while (true) {
            try {
                writeCommand(inventory, tag, sCmd, sTrAddr, len);
                break;
            } catch (Exception e) {
                retries ++;
                if (retries >= 10) {
                    throw e;
                }
                Thread.sleep(10);
            }
        }


        // one retry budget is shared by all data blocks
        retries = 0;
        sAddr = 0;
        while (sAddr < len * 2) {

            // Data goes into the window six bytes at a time: 14 bytes are written as 6, 6 and 2 at
            // offsets 0, 6 and 12. copyOfRange pads with zeros if data is shorter than len.
            short sRlen = (short) Math.min(3 * 2, len * 2 - sAddr);

            byte[] buffer = Arrays.copyOfRange(data, sAddr, sAddr + sRlen);

            while(true){
                try {
                    BlockTransfer.writeBlock(inventory, tag, sAddr, sRlen, buffer);
                    break;
                } catch (Exception e) {
                    retries ++;
                    if (retries >= 10) {
                        throw e;
                    }
                    Thread.sleep(10);
                }
            }
            sAddr += sRlen;
        }

        // Unlike readBlocks, the trigger follows the data, after every piece is in the window.
        retries = 0;
        while (true) {
            try {
                sendAck(inventory, tag);
                break;
            } catch (Exception e) {
                retries ++;
                if (retries >= 10) {
                    throw e;
                }
                Thread.sleep(10);
            }
        }

        // A fixed wait regardless of length, then reply polling as in readBlocks.
        Thread.sleep(400);

        retries = 0;
        while (true) {
            try {
                notification = readTagReply(inventory, tag);
                while ((notification[0] != (bSeq - 1)) || (notification[1] != (byte) 0xAC && notification[1] != (byte) 0xFC)) {
                    retries++;
                    if(retries>=5){
                        throw new Exception("Tag reply time out");
                    }
                    Thread.sleep(100);
                    notification = readTagReply(inventory, tag);
                }
                break;
            } catch (Exception e) {
                retries++;
                if(retries>=5){
                    throw e;
                }
                Thread.sleep(100);
            }
        }

        // A 0xFC reply ends the write with an exception; 0xAC returns normally.
        if (notification[1] == (byte) 0xFC) {
            throw new Exception("Tag replied NACK");
        }
    }

    /**
     * adr and len are bytes relative to the data window, which starts at offset 8.
     */
    public static byte[] readBlock(InventorySource inventory, TagRecord tag, short adr, short len) throws ReaderException {
        return  inventory.readMemory(tag, (short) 3, (short) (adr + 8), len);
    }

    public static byte[] readTagReply(InventorySource inventory, TagRecord tag) throws ReaderException {
        return inventory.readMemory(tag, (short) 3, (short) 6, (short) 2);
    }

    /**
     * A 4-byte read from bank 1 at offset 62 whose data is discarded; both transfers use this
     * access as the trigger after a command.
     */
    public static void sendAck(InventorySource inventory, TagRecord tag) throws ReaderException {
        inventory.readMemory(tag, (short) 1, (short) 62, (short) 4);
    }

    public static void writeBlock(InventorySource inventory, TagRecord tag, short memAddr, short len, byte[] bToWrite) throws ReaderException {
        inventory.writeMemory(tag, (short) 3, (short) (memAddr + 8), len, bToWrite);
    }

    public static void writeCommand(InventorySource inventory, TagRecord tag, short cmd, short memAddr, short len) throws ReaderException {
        // Sends cmd, memAddr and len as three big-endian 16-bit values, six bytes at offset 0.
        inventory.writeMemory(tag, (short) 3, (short) 0, (short) 6, new byte[] {(byte) (cmd >> 8), (byte) (cmd & 0xFF), (byte) (memAddr >> 8),(byte) (memAddr & 0xFF),  (byte) (len >> 8), (byte) (len & 0xFF)});
    }

}
