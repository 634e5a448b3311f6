/*
 * Runs the TagOperations helpers through a real RfidReader against a ReaderDevice. DevicePort
 * connects the two: a write hands bytes to the device, and the device's output comes back as data
 * events to the registered listener. setUp builds a fresh device for each test with a plain tag
 * and a sensor tag, connects the reader, and makes a TagRecord for each on Source_0 and Ant0. The
 * tests cover memory reads and writes, sparse word writes, EPC programming, the failure values for
 * non-sensor tags, and a sensor's start, sample, stop and reset cycle.
 */
package tagreader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.Test;

import com.caen.VCPSerialPort.VCPSerialPort;
import com.caen.VCPSerialPort.VCPSerialPortEvent;
import com.caen.VCPSerialPort.VCPSerialPortEventListener;

import rfid.reader.InventorySource;
import rfid.reader.RfidReader;
import rfid.reader.TagRecord;
import standin.ReaderDevice;
import standin.SensorTag;
import standin.StandInTag;

/**
 * Runs TagOperations through a real RfidReader against the stand-in reader device, whose bytes
 * travel over a serial port that hands them straight across.
 */
public class TagOperationsTest {
    private static final byte[] PLAIN_EPC = ByteUtils.hexToBytes("E2000000000000000000AAAA");
    private static final byte[] SENSOR_EPC = ByteUtils.hexToBytes("E2000000000000000000BBBB");
    private static final int TYPE = 5;

    /**
     * Starts true. memoryCommands checks that running a command sets it back to false.
     */
    private final AtomicBoolean cancel = new AtomicBoolean(true);
    private StandInTag plainTag;
    private TagRecord plain;
    private TagRecord sensor;

    /** A serial port wired to the stand-in device instead of USB. */
    private static class DevicePort extends VCPSerialPort {
        private final ReaderDevice device;
        /**
         * The listener is read once into a local before each use, so a removeEventListener between
         * the null check and the call cannot cause a null dereference.
         */
        private volatile VCPSerialPortEventListener listener;

        DevicePort(ReaderDevice device) {
            super(null, null);
            this.device = device;
            // Device output becomes data events. Bytes the device sends while no listener is
            // registered are dropped.
            device.setOutput(bytes -> {
                VCPSerialPortEventListener current = listener;
                if (current != null) {
                    current.onDataEvent(new VCPSerialPortEvent(this, bytes));
                }
            });
        }

        @Override
        public void connect() {
        }

        @Override
        public void write(byte[] data) {
            device.receive(data);
        }

        @Override
        public void addEventListener(VCPSerialPortEventListener listener) {
            this.listener = listener;
        }

        @Override
        public void removeEventListener(VCPSerialPortEventListener listener) {
            this.listener = null;
        }

        @Override
        public void close() {
        }
    }

    @Before
    public void setUp() throws Exception {
        ReaderDevice device = new ReaderDevice();
        plainTag = new StandInTag(PLAIN_EPC, "Ant0", 0, 0, new byte[12], new byte[64], 16);
        device.tags.add(plainTag);
        byte[] user = new byte[SensorTag.USER_BANK_SIZE];
        // The sensor's user bank holds 12 34 at 0xA2 and CA FE at 0x198. loadRtSensorInfo reports
        // these as serialNumber "1234" and manufacturerData "CAFE".
        user[0xA2] = 0x12;
        user[0xA3] = 0x34;
        user[0x198] = (byte) 0xCA;
        user[0x199] = (byte) 0xFE;
        StandInTag sensorTag = new StandInTag(SENSOR_EPC, "Ant0", 0, 0, new byte[12], user, SensorTag.EPC_BANK_SIZE);
        sensorTag.sensor = new SensorTag(TYPE, -5.25, 10);
        device.tags.add(sensorTag);

        RfidReader reader = new RfidReader();
        reader.connect(new DevicePort(device));
        InventorySource source = reader.getSource("Source_0");
        plain = new TagRecord(PLAIN_EPC, (short) PLAIN_EPC.length, source, "Ant0");
        sensor = new TagRecord(SENSOR_EPC, (short) SENSOR_EPC.length, source, "Ant0");
    }

    @Test
    public void memoryCommands() throws Exception {
        TagOperations.write(plain, (short) 3, (short) 2, new byte[] {1, 2, 3, 4});
        assertArrayEquals(new byte[] {1, 2, 3, 4}, TagOperations.read(plain, (short) 3, (short) 2, (short) 4));
        assertNull(TagOperations.read(plain, (short) 3, (short) 62, (short) 4));

        // Addresses and lengths in these calls count bytes. The four bytes written at address 2
        // appear as the second and third words of a six-byte read from 0.
        assertEquals(List.of("0000", "0102", "0304"), TagOperations.readTagMemory(cancel, 2, plain, (short) 3, (short) 0, (short) 6));
        assertTrue("a command clears the cancel flag", !cancel.get());

        // The keys mix Integer and String. The hex values are uppercased and padded to four digits
        // ("12" becomes "0012"), and the non-hex value is left out of the result.
        Map<Object, Object> words = new HashMap<>();
        words.put(10, "abcd");
        words.put("11", "12");
        words.put(12, "not hex");
        assertEquals(Map.of(10, "ABCD", 11, "0012"), TagOperations.writeWords(cancel, plain, (short) 3, words));
        // The writeWords keys are word numbers: words 10 and 11 are bytes 20 to 23, which this
        // read returns.
        assertArrayEquals(new byte[] {(byte) 0xAB, (byte) 0xCD, 0, 0x12}, TagOperations.readWords(plain, (short) 3, (short) 20, (short) 4));

        Map<String, Object> programmed = TagOperations.programId(cancel, plain, "3000112233445566");
        assertEquals(Boolean.TRUE, programmed.get("success"));
        assertEquals("3000112233445566", programmed.get("epc"));
        assertEquals("3000112233445566", ByteUtils.bytesToHex(plainTag.epc()));
        assertEquals(Boolean.FALSE, TagOperations.programId(cancel, plain, "1234").get("success"));
    }

    @Test
    public void notASensor() {
        assertTrue(TagOperations.loadRtSensorInfo(cancel, plain, TYPE).isEmpty());
        assertEquals(Boolean.FALSE, TagOperations.startRtSensor(cancel, plain, TYPE));
        // A null record also gives an empty list. A sensor asked with a type other than its own
        // gives empty info.
        assertTrue(TagOperations.loadRtSensorSamples(cancel, null, TYPE, true, false, 0, 4).isEmpty());
        assertTrue(TagOperations.loadRtSensorSamplesInfo(cancel, sensor, TYPE + 1).isEmpty());
    }

    @Test
    public void sensorLifecycle() throws Exception {
        assertEquals("a stop before any start is acked", Boolean.TRUE, TagOperations.stopRtSensor(cancel, sensor, TYPE));
        Map<String, Object> info = TagOperations.loadRtSensorInfo(cancel, sensor, TYPE);
        assertEquals("1234", info.get("serialNumber"));
        assertEquals("CAFE", info.get("manufacturerData"));
        assertEquals("idle", info.get("state"));
        assertEquals(-5.25, info.get("temperature"));

        HashMap<String, Object> configuration = new HashMap<>();
        configuration.put("samplePeriod", 5);
        configuration.put("maxSamples", 100);
        HashMap<String, Object> bins = new HashMap<>();
        bins.put("limits", Arrays.asList(-10.5, 0));
        assertEquals(Boolean.TRUE, TagOperations.storeRtSensorConfiguration(cancel, sensor, TYPE, configuration, bins));
        HashMap<String, Object> loaded = TagOperations.loadRtSensorConfiguration(cancel, sensor, TYPE);
        assertEquals(Map.of("samplePeriod", 5, "maxSamples", 100), loaded.get("configuration"));
        assertEquals(Map.of("limits", List.of(-10.5, 0.0)), loaded.get("configurationBins"));

        // Truncating to whole seconds keeps the check below true even if startTime is rounded down
        // to a second.
        long now = System.currentTimeMillis() / 1000 * 1000;
        assertEquals(Boolean.TRUE, TagOperations.startRtSensor(cancel, sensor, TYPE));
        // While the sensor runs, a new configuration is refused.
        assertEquals(Boolean.FALSE, TagOperations.storeRtSensorConfiguration(cancel, sensor, TYPE, configuration, null));
        Thread.sleep(700);
        HashMap<String, Object> samplesInfo = TagOperations.loadRtSensorSamplesInfo(cancel, sensor, TYPE);
        assertEquals("running", samplesInfo.get("state"));
        // At a 5 ms period, 700 ms would allow 140 samples, but the count stops at maxSamples,
        // 100. The limits -10.5 and 0 make three bins, and -5.25 falls in the middle one, so all
        // 100 samples land there.
        assertEquals(100, samplesInfo.get("count"));
        assertEquals(List.of(0, 100, 0), samplesInfo.get("bins"));
        long startTime = (Long) samplesInfo.get("startTime");
        assertTrue(startTime >= now);

        List<Object> samples = TagOperations.loadRtSensorSamples(cancel, sensor, TYPE, true, true, 90, 20);
        // Starting at index 90, only samples 90 to 99 exist. The first has the timestamp startTime
        // + 90 * 5, that is startTime + 450.
        assertEquals(10, samples.size());
        assertEquals(Map.of("value", -5.25, "timestamp", startTime + 90 * 5), samples.get(0));
        // With both flags false, a sample comes back as a raw integer instead of a map.
        assertEquals(List.of((249 << 5) | 24), TagOperations.loadRtSensorSamples(cancel, sensor, TYPE, false, false, 99, 1));

        assertEquals(Boolean.TRUE, TagOperations.stopRtSensor(cancel, sensor, TYPE));
        assertEquals("stopped", TagOperations.loadRtSensorSamplesInfo(cancel, sensor, TYPE).get("state"));
        assertEquals(Boolean.TRUE, TagOperations.resetRtSensor(cancel, sensor, TYPE));
        samplesInfo = TagOperations.loadRtSensorSamplesInfo(cancel, sensor, TYPE);
        assertEquals("idle", samplesInfo.get("state"));
        assertEquals(0, samplesInfo.get("count"));
        assertEquals("1234", TagVerifier.readSerialNumber(sensor, false, null));
    }
}
