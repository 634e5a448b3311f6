package tagreader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;

import rfid.reader.InventorySource;
import rfid.reader.ReaderException;
import rfid.reader.TagRecord;

/**
 * The tag commands of the plug-in, built on the memory calls of the tag's InventorySource
 * (tag.getInventorySource()) and, for the RT sensor, on BlockTransfer's mailbox. Memory addresses
 * and lengths are in bytes, as InventorySource takes them. Each ...WithPassword form passes the
 * access password to every memory call it makes; the plain form passes none.
 *
 * <p>Every command that takes a cancel flag clears it when it starts (the plug-in never does), so
 * only a cancel that arrives while the command runs stops it.
 *
 * <h2>RT sensor</h2>
 *
 * The sensor is reached through the mailbox in the user bank: a 6-byte command at byte 0
 * (sequence &lt;&lt; 8 | command, word address, word length; 0x12 reads, 0x13 writes the sensor's
 * internal memory), the reply at byte 6 (the sequence sent, then 0xAC ack or 0xFC nack) and the
 * data from byte 8; a read of the EPC bank at byte 62 makes the sensor run the command. The data
 * must end before the serial number at user byte 0xA2 (77 words), so reads are cut into pieces of
 * 64 words. Every RT command first reads words 0x00-0x1B and fails unless TYPE equals the
 * sensorType it is given.
 *
 * <p>Internal memory, in 16-bit big-endian words (word addresses). Temperatures are fixed point:
 * integer part in the top bits (above 127 meaning -(255 - n)), 1/32 degC in the low 5 bits, as
 * ByteUtils.decodeFixedPoint reads them.
 * <pre>
 * 0x00        TYPE            read-only  sensor type
 * 0x01        COUNT           read-only  samples logged
 * 0x02        CAPACITY        read-only  size of each log area, in samples (at most 256)
 * 0x03        TEMPERATURE     read-only  current temperature (fixed point)
 * 0x04        STATE           reads 0 idle, 1 running, 2 stopped;
 *                             write 1 start (new log), 2 stop, 3 reset (clear log, idle)
 * 0x05-0x06   START TIME      Unix seconds of the start, written together with the start
 * 0x07        reserved
 * 0x08-0x09   SAMPLE PERIOD   ms between samples (32 bits); the first sample is taken at start
 * 0x0A        MAX SAMPLES     the log stops growing here; 0 means CAPACITY
 * 0x0B        BIN LIMIT COUNT n, 0 to 7
 * 0x0C-0x12   BIN LIMITS      ascending limits (fixed point); n limits make n + 1 bins
 * 0x13        reserved
 * 0x14-0x1B   BIN COUNTERS    read-only  samples per bin: bin b holds the samples at or above
 *                             limit b - 1 and below limit b
 * 0x100-0x1FF SAMPLES         read-only  CAPACITY raw sensor values, one word each
 * 0x200-0x2FF TEMPERATURES    read-only  CAPACITY temperatures (fixed point), taken with the
 *                             samples
 * </pre>
 * Words 0x04-0x13 are the only writable ones, and 0x07-0x13 (the configuration) only while the
 * sensor is not running; any other write, a bad STATE value or a read past the memory is
 * answered with a nack.
 *
 * <h2>Replies</h2>
 * <ul>
 * <li>programId: "success" (Boolean), "epc" (String, hex: the EPC the tag answers to after the
 * call, the new one on success), "error" (String, only when success is false).</li>
 * <li>loadRtSensorInfo: "type" (Integer), "serialNumber" and "manufacturerData" (String hex, user
 * bank 0xA2 and 0x198, null when unreadable), "state" ("idle", "running", "stopped" or
 * "unknown"), "capacity" (Integer), "temperature" (Double, degC). Empty on failure.</li>
 * <li>loadRtSensorConfiguration: "configuration" (Map: "samplePeriod" Integer ms, "maxSamples"
 * Integer) and "configurationBins" (Map: "limits" List of Double degC). Empty on failure.</li>
 * <li>storeRtSensorConfiguration takes the same two maps; a null map or a missing key keeps the
 * stored value. samplePeriod must be 1 to 2^31 - 1, maxSamples 0 to 65535, limits at most 7
 * ascending numbers from -127 to 127.96875. Fails while the sensor runs.</li>
 * <li>loadRtSensorSamplesInfo: "state", "count" (Integer), "capacity" (Integer), "startTime" (Long,
 * ms since the epoch; 0 when never started), "samplePeriod" (Integer ms), "bins" (List of
 * Integer, one counter per bin). Empty on failure.</li>
 * <li>loadRtSensorSamples: the samples fromIndex to fromIndex + samplesToRead - 1, cut at COUNT,
 * from TEMPERATURES (Double degC) when fromTemperatureArea, else from SAMPLES (Integer raw
 * value). With timestampEnabled each item is instead a Map of "value" and "timestamp" (Long, ms
 * since the epoch: START TIME + index * SAMPLE PERIOD). Empty on failure; a cancel returns the
 * samples read so far.</li>
 * <li>resetRtSensor, startRtSensor, stopRtSensor: true once the sensor acked the command (start
 * also writes START TIME, the reader's clock).</li>
 * </ul>
 */
public class TagOperations {

    private static final int TYPE = 0x00;
    private static final int COUNT = 0x01;
    private static final int CAPACITY = 0x02;
    private static final int TEMPERATURE = 0x03;
    private static final int STATE = 0x04;
    private static final int START_TIME = 0x05;
    private static final int SAMPLE_PERIOD = 0x08;
    private static final int MAX_SAMPLES = 0x0A;
    private static final int BIN_LIMIT_COUNT = 0x0B;
    private static final int BIN_LIMITS = 0x0C;
    private static final int BIN_COUNTERS = 0x14;
    private static final int HEADER_WORDS = 0x1C;
    private static final int SAMPLES = 0x100;
    private static final int TEMPERATURES = 0x200;
    private static final int MAX_BIN_LIMITS = 7;
    private static final int CHUNK_WORDS = 64;

    private static final int START = 1;
    private static final int STOP = 2;
    private static final int RESET = 3;
    private static final String[] STATE_NAMES = {"idle", "running", "stopped"};

    /**
     * Returns null on any failure, including a null tag or a short answer.
     */
    public static byte[] read(TagRecord tag, short bank, short address, short length) {
        try {
            return readWithKey(tag, bank, address, length, null);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A null key reads without a password. Throws when fewer than length bytes come back.
     */
    public static byte[] readWithKey(TagRecord tag, short bank, short address, short length, Integer key) throws ReaderException {
        if (tag == null || tag.getInventorySource() == null) {
            throw new ReaderException("@ Invalid tag");
        }
        byte[] data;
        if (key == null) {
            data = tag.getInventorySource().readMemory(tag, bank, address, length);
        } else {
            data = tag.getInventorySource().readMemory(tag, bank, address, length, key);
        }
        if (data == null || data.length < length) {
            throw new ReaderException("@ Error Reading Tag");
        }
        return data;
    }

    public static void write(TagRecord tag, short bank, short address, byte[] data) throws ReaderException {
        writeWithKey(tag, bank, address, data, null);
    }

    /**
     * A null key writes without a password.
     */
    public static void writeWithKey(TagRecord tag, short bank, short address, byte[] data, Integer key) throws ReaderException {
        if (tag == null || tag.getInventorySource() == null) {
            throw new ReaderException("@ Invalid tag");
        }
        if (key == null) {
            tag.getInventorySource().writeMemory(tag, bank, address, (short) data.length, data);
        } else {
            tag.getInventorySource().writeMemory(tag, bank, address, (short) data.length, data, key);
        }
    }

    /**
     * One uppercase 4-digit hex string per word, wordsPerTime words per reader call. A cancel
     * returns the words read so far; a failing read throws.
     */
    public static List<String> readTagMemory(AtomicBoolean cancel, int wordsPerTime, TagRecord tag, short bank, short byteAddress, short byteLength) throws ReaderException {
        return readTagMemory(cancel, wordsPerTime, tag, bank, byteAddress, byteLength, null);
    }

    public static List<String> readTagMemoryWithPassword(AtomicBoolean cancel, int wordsPerTime, TagRecord tag, short bank, short byteAddress, short byteLength, int password) throws ReaderException {
        return readTagMemory(cancel, wordsPerTime, tag, bank, byteAddress, byteLength, password);
    }

    private static List<String> readTagMemory(AtomicBoolean cancel, int wordsPerTime, TagRecord tag, short bank, short byteAddress, short byteLength, Integer key) throws ReaderException {
        cancel.set(false);
        int words = byteLength / 2;
        int step = Math.max(1, wordsPerTime);
        List<String> content = new ArrayList<>(Math.max(0, words));
        int done = 0;
        while (done < words && !cancel.get()) {
            int n = Math.min(step, words - done);
            byte[] data = readWithKey(tag, bank, (short) (byteAddress + done * 2), (short) (n * 2), key);
            for (int i = 0; i < n; i++) {
                content.add(ByteUtils.bytesToHex(new byte[] {data[i * 2], data[i * 2 + 1]}));
            }
            done += n;
        }
        return content;
    }

    public static byte[] readWords(TagRecord tag, short bank, short byteAddress, short byteLength) throws ReaderException {
        return readWithKey(tag, bank, byteAddress, byteLength, null);
    }

    public static byte[] readWordsWithPassword(TagRecord tag, short bank, short byteAddress, short byteLength, int pwd) throws ReaderException {
        return readWithKey(tag, bank, byteAddress, byteLength, pwd);
    }

    /**
     * addressesValues maps a word address (Integer, or a String of digits) to a word of 1 to 4 hex
     * digits; other entries are skipped. The words are written in address order and the reply
     * maps each word written to its value as 4 uppercase digits. The first failing write ends the
     * loop: it throws when nothing was written yet, otherwise the reply holds what was written.
     */
    public static Map<Integer, String> writeWords(AtomicBoolean cancel, TagRecord tag, short bank, Map<?, ?> addressesValues) throws ReaderException {
        return writeWords(cancel, tag, bank, addressesValues, null);
    }

    public static Map<Integer, String> writeWordsWithPassword(AtomicBoolean cancel, TagRecord tag, short bank, Map<?, ?> addressesValues, int pwd) throws ReaderException {
        return writeWords(cancel, tag, bank, addressesValues, pwd);
    }

    private static Map<Integer, String> writeWords(AtomicBoolean cancel, TagRecord tag, short bank, Map<?, ?> addressesValues, Integer key) throws ReaderException {
        cancel.set(false);
        Map<Integer, String> words = new TreeMap<>();
        if (addressesValues != null) {
            for (Map.Entry<?, ?> entry : addressesValues.entrySet()) {
                Object address = entry.getKey();
                Object value = entry.getValue();
                if (!(value instanceof String) || !((String) value).matches("[0-9A-Fa-f]{1,4}")) {
                    continue;
                }
                try {
                    int wordAddress = address instanceof Number ? ((Number) address).intValue() : Integer.parseInt(String.valueOf(address).trim());
                    if (wordAddress >= 0 && wordAddress <= Short.MAX_VALUE / 2) {
                        words.put(wordAddress, ("000" + ((String) value).toUpperCase()).substring(((String) value).length() - 1));
                    }
                } catch (NumberFormatException e) {
                    ;
                }
            }
        }

        Map<Integer, String> written = new LinkedHashMap<>();
        for (Map.Entry<Integer, String> word : words.entrySet()) {
            if (cancel.get()) {
                break;
            }
            try {
                writeWithKey(tag, bank, (short) (word.getKey() * 2), ByteUtils.hexToBytes(word.getValue()), key);
            } catch (ReaderException e) {
                if (written.isEmpty()) {
                    throw e;
                }
                break;
            }
            written.put(word.getKey(), word.getValue());
        }
        return written;
    }

    /**
     * Writes the PC word (EPC length in words in bits 11-15, the other bits kept) and newId from
     * EPC byte 4 in one write, so the tag answers under newId afterwards. newId must be 1 to 31
     * words of hex. See the class comment for the reply.
     */
    public static Map<String, Object> programId(AtomicBoolean cancel, TagRecord tag, String newId) {
        return programId(cancel, tag, newId, null);
    }

    public static Map<String, Object> programIdWithPassword(AtomicBoolean cancel, TagRecord tag, String newId, int pwd) {
        return programId(cancel, tag, newId, pwd);
    }

    private static Map<String, Object> programId(AtomicBoolean cancel, TagRecord tag, String newId, Integer key) {
        cancel.set(false);
        Map<String, Object> result = new HashMap<>();
        result.put("success", false);
        result.put("epc", tag == null ? null : ByteUtils.bytesToHex(Arrays.copyOf(tag.getId(), tag.getLength())));
        if (newId == null || !newId.matches("([0-9A-Fa-f]{4}){1,31}")) {
            result.put("error", "newId must be 1 to 31 words of hex digits");
            return result;
        }
        try {
            byte[] epc = ByteUtils.hexToBytes(newId);
            int pc = ByteUtils.readShortAt(readWithKey(tag, (short) 1, (short) 2, (short) 2, key), 0);
            if (cancel.get()) {
                result.put("error", "Cancelled");
                return result;
            }
            pc = (pc & 0x07FF) | ((epc.length / 2) << 11);
            byte[] data = new byte[2 + epc.length];
            data[0] = (byte) (pc >> 8);
            data[1] = (byte) pc;
            System.arraycopy(epc, 0, data, 2, epc.length);
            writeWithKey(tag, (short) 1, (short) 2, data, key);
            result.put("success", true);
            result.put("epc", newId.toUpperCase());
        } catch (Exception e) {
            result.put("error", e.getMessage());
        }
        return result;
    }

    public static Map<String, Object> loadRtSensorInfo(AtomicBoolean cancel, TagRecord tag, int sensorType) {
        return loadRtSensorInfo(cancel, tag, sensorType, null);
    }

    public static Map<String, Object> loadRtSensorInfoWithPassword(AtomicBoolean cancel, TagRecord tag, int sensorType, int pwd) {
        return loadRtSensorInfo(cancel, tag, sensorType, pwd);
    }

    private static Map<String, Object> loadRtSensorInfo(AtomicBoolean cancel, TagRecord tag, int sensorType, Integer key) {
        cancel.set(false);
        try {
            byte[] header = header(mailbox(tag, key), tag, sensorType);
            if (cancel.get()) {
                return new HashMap<>();
            }
            Map<String, Object> info = new HashMap<>();
            info.put("type", word(header, TYPE));
            info.put("serialNumber", TagVerifier.readSerialNumber(tag, key != null, key));
            info.put("manufacturerData", TagVerifier.readManufacturerData(tag, key != null, key));
            info.put("state", stateName(word(header, STATE)));
            info.put("capacity", word(header, CAPACITY));
            info.put("temperature", (double) ByteUtils.decodeFixedPoint((short) word(header, TEMPERATURE)));
            return info;
        } catch (Exception e) {
            return new HashMap<>();
        }
    }

    public static Boolean resetRtSensor(AtomicBoolean cancel, TagRecord tag, int sensorType) {
        return control(cancel, tag, sensorType, RESET, null);
    }

    public static Boolean resetRtSensorWithPassword(AtomicBoolean cancel, TagRecord tag, int sensorType, int pwd) {
        return control(cancel, tag, sensorType, RESET, pwd);
    }

    public static Boolean startRtSensor(AtomicBoolean cancel, TagRecord tag, int sensorType) {
        return control(cancel, tag, sensorType, START, null);
    }

    public static Boolean startRtSensorWithPassword(AtomicBoolean cancel, TagRecord tag, int sensorType, int pwd) {
        return control(cancel, tag, sensorType, START, pwd);
    }

    public static Boolean stopRtSensor(AtomicBoolean cancel, TagRecord tag, int sensorType) {
        return control(cancel, tag, sensorType, STOP, null);
    }

    public static Boolean stopRtSensorWithPassword(AtomicBoolean cancel, TagRecord tag, int sensorType, int pwd) {
        return control(cancel, tag, sensorType, STOP, pwd);
    }

    /**
     * Writes command to STATE; a start also writes START TIME, the reader's clock in Unix seconds.
     */
    private static Boolean control(AtomicBoolean cancel, TagRecord tag, int sensorType, int command, Integer key) {
        cancel.set(false);
        try {
            InventorySource mailbox = mailbox(tag, key);
            header(mailbox, tag, sensorType);
            if (cancel.get()) {
                return Boolean.FALSE;
            }
            byte[] data = new byte[command == START ? 6 : 2];
            putWord(data, 0, command);
            if (command == START) {
                long now = System.currentTimeMillis() / 1000;
                putWord(data, 1, (int) (now >> 16));
                putWord(data, 2, (int) now);
            }
            BlockTransfer.writeBlocks(mailbox, tag, (short) (STATE * 2), (short) data.length, data);
            return Boolean.TRUE;
        } catch (Exception e) {
            return Boolean.FALSE;
        }
    }

    /**
     * See the class comment for the keys of configuration and configurationBins.
     */
    public static Boolean storeRtSensorConfiguration(AtomicBoolean cancel, TagRecord tag, int sensorType, HashMap<?, ?> configuration, HashMap<?, ?> configurationBins) {
        return storeRtSensorConfiguration(cancel, tag, sensorType, configuration, configurationBins, null);
    }

    public static Boolean storeRtSensorConfigurationWithPassword(AtomicBoolean cancel, TagRecord tag, int sensorType, HashMap<?, ?> configuration, HashMap<?, ?> configurationBins, int pwd) {
        return storeRtSensorConfiguration(cancel, tag, sensorType, configuration, configurationBins, pwd);
    }

    private static Boolean storeRtSensorConfiguration(AtomicBoolean cancel, TagRecord tag, int sensorType, Map<?, ?> configuration, Map<?, ?> configurationBins, Integer key) {
        cancel.set(false);
        try {
            InventorySource mailbox = mailbox(tag, key);
            byte[] header = header(mailbox, tag, sensorType);
            // Words SAMPLE PERIOD to the last BIN LIMIT, starting from what is stored.
            byte[] block = Arrays.copyOfRange(header, SAMPLE_PERIOD * 2, (BIN_LIMITS + MAX_BIN_LIMITS) * 2);

            Object period = configuration == null ? null : configuration.get("samplePeriod");
            if (period != null) {
                long ms = ((Number) period).longValue();
                if (ms < 1 || ms > Integer.MAX_VALUE) {
                    return Boolean.FALSE;
                }
                putWord(block, 0, (int) (ms >> 16));
                putWord(block, 1, (int) ms);
            }
            Object maxSamples = configuration == null ? null : configuration.get("maxSamples");
            if (maxSamples != null) {
                long max = ((Number) maxSamples).longValue();
                if (max < 0 || max > 0xFFFF) {
                    return Boolean.FALSE;
                }
                putWord(block, MAX_SAMPLES - SAMPLE_PERIOD, (int) max);
            }
            List<?> limits = configurationBins == null ? null : (List<?>) configurationBins.get("limits");
            if (limits != null) {
                if (limits.size() > MAX_BIN_LIMITS) {
                    return Boolean.FALSE;
                }
                putWord(block, BIN_LIMIT_COUNT - SAMPLE_PERIOD, limits.size());
                double previous = Double.NEGATIVE_INFINITY;
                for (int i = 0; i < MAX_BIN_LIMITS; i++) {
                    int code = 0;
                    if (i < limits.size()) {
                        double limit = ((Number) limits.get(i)).doubleValue();
                        // 127 + 31/32 is the largest fixed-point value.
                        if (!(limit > previous) || limit < -127 || limit > 127.96875) {
                            return Boolean.FALSE;
                        }
                        previous = limit;
                        int integer = (int) Math.floor(limit);
                        int fraction = (int) Math.round((limit - integer) * 32);
                        if (fraction == 32) {
                            integer++;
                            fraction = 0;
                        }
                        code = ((integer < 0 ? integer + 255 : integer) << 5) | fraction;
                    }
                    putWord(block, BIN_LIMITS - SAMPLE_PERIOD + i, code);
                }
            }
            if (cancel.get()) {
                return Boolean.FALSE;
            }
            BlockTransfer.writeBlocks(mailbox, tag, (short) (SAMPLE_PERIOD * 2), (short) block.length, block);
            return Boolean.TRUE;
        } catch (Exception e) {
            return Boolean.FALSE;
        }
    }

    public static HashMap<String, Object> loadRtSensorConfiguration(AtomicBoolean cancel, TagRecord tag, int sensorType) {
        return loadRtSensorConfiguration(cancel, tag, sensorType, null);
    }

    public static HashMap<String, Object> loadRtSensorConfigurationWithPassword(AtomicBoolean cancel, TagRecord tag, int sensorType, int pwd) {
        return loadRtSensorConfiguration(cancel, tag, sensorType, pwd);
    }

    private static HashMap<String, Object> loadRtSensorConfiguration(AtomicBoolean cancel, TagRecord tag, int sensorType, Integer key) {
        cancel.set(false);
        HashMap<String, Object> result = new HashMap<>();
        try {
            byte[] header = header(mailbox(tag, key), tag, sensorType);
            HashMap<String, Object> configuration = new HashMap<>();
            configuration.put("samplePeriod", (int) Math.min(Integer.MAX_VALUE, u32(header, SAMPLE_PERIOD)));
            configuration.put("maxSamples", word(header, MAX_SAMPLES));
            List<Double> limits = new ArrayList<>();
            for (int i = 0; i < Math.min(word(header, BIN_LIMIT_COUNT), MAX_BIN_LIMITS); i++) {
                limits.add((double) ByteUtils.decodeFixedPoint((short) word(header, BIN_LIMITS + i)));
            }
            HashMap<String, Object> bins = new HashMap<>();
            bins.put("limits", limits);
            result.put("configuration", configuration);
            result.put("configurationBins", bins);
        } catch (Exception e) {
            ;
        }
        return result;
    }

    public static HashMap<String, Object> loadRtSensorSamplesInfo(AtomicBoolean cancel, TagRecord tag, int sensorType) {
        return loadRtSensorSamplesInfo(cancel, tag, sensorType, null);
    }

    public static HashMap<String, Object> loadRtSensorSamplesInfoWithPassword(AtomicBoolean cancel, TagRecord tag, int sensorType, int pwd) {
        return loadRtSensorSamplesInfo(cancel, tag, sensorType, pwd);
    }

    private static HashMap<String, Object> loadRtSensorSamplesInfo(AtomicBoolean cancel, TagRecord tag, int sensorType, Integer key) {
        cancel.set(false);
        HashMap<String, Object> result = new HashMap<>();
        try {
            byte[] header = header(mailbox(tag, key), tag, sensorType);
            List<Integer> bins = new ArrayList<>();
            for (int i = 0; i <= Math.min(word(header, BIN_LIMIT_COUNT), MAX_BIN_LIMITS); i++) {
                bins.add(word(header, BIN_COUNTERS + i));
            }
            result.put("state", stateName(word(header, STATE)));
            result.put("count", word(header, COUNT));
            result.put("capacity", word(header, CAPACITY));
            result.put("startTime", u32(header, START_TIME) * 1000);
            result.put("samplePeriod", (int) Math.min(Integer.MAX_VALUE, u32(header, SAMPLE_PERIOD)));
            result.put("bins", bins);
        } catch (Exception e) {
            ;
        }
        return result;
    }

    public static List<Object> loadRtSensorSamples(AtomicBoolean cancel, TagRecord tag, int sensorType, boolean fromTemperatureArea, boolean timestampEnabled, int fromIndex, int samplesToRead) {
        return loadRtSensorSamples(cancel, tag, sensorType, fromTemperatureArea, timestampEnabled, fromIndex, samplesToRead, null);
    }

    public static List<Object> loadRtSensorSamplesWithPassword(AtomicBoolean cancel, TagRecord tag, int sensorType, boolean fromTemperatureArea, boolean timestampEnabled, int fromIndex, int samplesToRead, int pwd) {
        return loadRtSensorSamples(cancel, tag, sensorType, fromTemperatureArea, timestampEnabled, fromIndex, samplesToRead, pwd);
    }

    private static List<Object> loadRtSensorSamples(AtomicBoolean cancel, TagRecord tag, int sensorType, boolean fromTemperatureArea, boolean timestampEnabled, int fromIndex, int samplesToRead, Integer key) {
        cancel.set(false);
        List<Object> samples = new ArrayList<>();
        try {
            InventorySource mailbox = mailbox(tag, key);
            byte[] header = header(mailbox, tag, sensorType);
            long startTime = u32(header, START_TIME) * 1000;
            long period = u32(header, SAMPLE_PERIOD);
            int area = fromTemperatureArea ? TEMPERATURES : SAMPLES;
            int index = Math.max(0, fromIndex);
            long end = Math.min(Math.min(word(header, COUNT), word(header, CAPACITY)), (long) index + Math.max(0, samplesToRead));
            while (index < end && !cancel.get()) {
                int n = (int) Math.min(CHUNK_WORDS, end - index);
                byte[] data = BlockTransfer.readBlocks(mailbox, tag, (short) ((area + index) * 2), (short) (n * 2));
                for (int i = 0; i < n; i++, index++) {
                    Object value;
                    if (fromTemperatureArea) {
                        value = (double) ByteUtils.decodeFixedPoint((short) word(data, i));
                    } else {
                        value = word(data, i);
                    }
                    if (timestampEnabled) {
                        Map<String, Object> sample = new HashMap<>();
                        sample.put("value", value);
                        sample.put("timestamp", startTime + index * period);
                        samples.add(sample);
                    } else {
                        samples.add(value);
                    }
                }
            }
            return samples;
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    /**
     * The tag's source, with key (when not null) passed to every memory call BlockTransfer makes.
     */
    private static InventorySource mailbox(TagRecord tag, Integer key) {
        return new InventorySource(null, null) {
            @Override
            public byte[] readMemory(TagRecord target, short bank, short address, short length) throws ReaderException {
                return readWithKey(target, bank, address, length, key);
            }

            @Override
            public void writeMemory(TagRecord target, short bank, short address, short length, byte[] data) throws ReaderException {
                writeWithKey(target, bank, address, Arrays.copyOf(data, length), key);
            }
        };
    }

    /**
     * Reads words 0x00 to HEADER_WORDS - 1 of the sensor; throws unless TYPE is sensorType.
     */
    private static byte[] header(InventorySource mailbox, TagRecord tag, int sensorType) throws Exception {
        byte[] header = BlockTransfer.readBlocks(mailbox, tag, (short) 0, (short) (HEADER_WORDS * 2));
        if (word(header, TYPE) != sensorType) {
            throw new Exception("Not a sensor of type " + sensorType);
        }
        return header;
    }

    private static int word(byte[] data, int index) {
        return ByteUtils.readShortAt(data, index * 2) & 0xFFFF;
    }

    private static long u32(byte[] data, int index) {
        return ((long) word(data, index) << 16) | word(data, index + 1);
    }

    private static void putWord(byte[] data, int index, int value) {
        data[index * 2] = (byte) (value >> 8);
        data[index * 2 + 1] = (byte) value;
    }

    private static String stateName(int state) {
        return state < STATE_NAMES.length ? STATE_NAMES[state] : "unknown";
    }
}
