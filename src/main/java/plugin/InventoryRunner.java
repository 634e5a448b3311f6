package plugin;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import rfid.reader.InventoryEvent;
import rfid.reader.InventoryListener;
import rfid.reader.InventoryTag;
import rfid.reader.ReaderException;
import rfid.reader.RfidReader;

import tagreader.ByteUtils;

/**
 * Stream handler of the async commands channel. START_INVENTORY runs the reader's inventory on a
 * source, and each tag it reports goes to the listening sink as a map; STOP_INVENTORY signals the
 * stop signal and stops the reader's inventory.
 *
 * START_INVENTORY's arguments, each optional: "sourceIndex" (default 0), "mask" (hex EPC mask,
 * default none), "maskPosition" (bit offset of the mask, default 0) and "flags" (the reader's
 * inventory flags, default 2, continuous: 1 multi-read, 2 continuous, 8 antenna name, 0x10 filter,
 * 0x40 phase, 0x100 RSSI). Without the continuous flag a single inventory runs and its tags are
 * sent at once.
 */
class InventoryRunner implements p6.d_2.d_3, InventoryListener {
	private volatile p6.d_2.b_2 sink;
	private InventoryStopSignal cancelSignal;
	private RfidReader reader;

	void setCancelSignal(InventoryStopSignal cancelSignal) {
		this.cancelSignal = cancelSignal;
	}

	@Override
	public void a(Object arguments, p6.d_2.b_2 events) {
		sink = events;
	}

	@Override
	public void e(Object arguments) {
		sink = null;
	}

	/**
	 * Throws IllegalStateException when nothing listens or an inventory is already running.
	 */
	void startInventory(RfidReader reader, HashMap<String, Object> params) throws ReaderException {
		if (sink == null) {
			throw new IllegalStateException("Nothing listens for inventory events");
		}
		int sourceIndex = (int) params.getOrDefault("sourceIndex", 0);
		byte[] mask = ByteUtils.hexToBytes((String) params.getOrDefault("mask", ""));
		int maskPosition = (int) params.getOrDefault("maskPosition", 0);
		int flags = (int) params.getOrDefault("flags", 2);

		cancelSignal.reset();
		this.reader = reader;
		reader.addInventoryListener(this);
		if (!reader.getSource("Source_" + sourceIndex).eventInventoryTag(mask, (short) (mask.length * 8), (short) maskPosition, (short) flags)) {
			reader.removeInventoryListener(this);
			throw new IllegalStateException("An inventory is already running");
		}
		if ((flags & 2) == 0) {
			reader.removeInventoryListener(this);
		}
	}

	void stopInventory() {
		cancelSignal.signal();
		if (reader != null) {
			reader.stopInventory();
			reader.removeInventoryListener(this);
		}
	}

	@Override
	public void onInventoryEvent(InventoryEvent event) {
		for (InventoryTag tag : event.getTags()) {
			if (cancelSignal.isSignalled()) {
				return;
			}
			Map<String, Object> values = new HashMap<>();
			values.put("epc", ByteUtils.bytesToHex(tag.getId()));
			values.put("source", tag.getSourceName());
			values.put("antenna", tag.getAntennaName());
			values.put("timestamp", tag.getTimestamp().getTime());
			if (tag.getRssi() != null) {
				values.put("rssi", (int) ByteUtils.readShort(tag.getRssi()));
			}
			if (tag.getPhase() != null) {
				values.put("phase", ByteUtils.bytesToInt(tag.getPhase()));
			}
			new Handler(Looper.getMainLooper()).post(() -> {
				p6.d_2.b_2 events = sink;
				if (events != null) {
					events.a(values);
				}
			});
		}
	}
}
