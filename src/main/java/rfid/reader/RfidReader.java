/*
 * Talks to an RFID reader over the link chosen by connectionType by sending command frames and
 * matching each reply to its command id. A command is built by CommandBuilder as a 10-byte header
 * followed by AVPs (2 reserved bytes, a 2-byte length that counts the 6-byte head, a 2-byte name,
 * then the value), and ReaderChannel.writeFrame sends it. Replies arrive through the link's data
 * callbacks, which append them to one receive buffer; splitFrames cuts that buffer into packets
 * queued per command id, and waitForMatchingPacket polls those queues until the reply for the id
 * arrives. ResponseParser then reads the expected AVPs in order, followed by a closing status AVP.
 * Continuous inventories run on an InventoryWorker thread that dispatches tags to inventory
 * listeners. stopInventory, abortInventory and disconnect end a running inventory, and all of them
 * depend on inventoryRunning, which is guarded by stateLock.
 */
package rfid.reader;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.util.Log;

import ble.BleConnection;
import ble.BleEvent;
import ble.BleListener;

import bluetooth.BtConnection;
import bluetooth.BtEvent;
import bluetooth.BtListener;

import com.caen.VCPSerialPort.VCPSerialPort;
import com.caen.VCPSerialPort.VCPSerialPortEvent;
import com.caen.VCPSerialPort.VCPSerialPortEventListener;

import events.ListenerRegistry;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventListener;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TooManyListenersException;

import socket.SocketEvent;

public final class RfidReader 
{
	/**
	 * VCP link set by both VCP connect overloads; writeFrame writes to it, and abortInventory and
	 * disconnect swap or remove its listener.
	 */
	private VCPSerialPort vcpPort;
	/**
	 * Stream used by writeFrame for SERIAL; as on Bluetooth, the flush before writing is skipped
	 * for a one-byte control frame.
	 */
	private OutputStream serialOut;
	
	/**
	 * Bluetooth link opened by connect(BluetoothSocket); its output and input streams are kept in
	 * btOut and btIn.
	 */
	private BtConnection btConnection;
	/**
	 * BLE link created by connect(Context, BluetoothDevice); writeFrame and abortInventory write
	 * through it, and it reports both data and connection events.
	 */
	private BleConnection bleConnection;

	/**
	 * Bluetooth output taken from btConnection at connect; writeFrame writes to it with no flush
	 * after the write.
	 */
	private OutputStream btOut;
	private InputStream btIn;

	/**
	 * Stream used by writeFrame for SOCKET, flushed both before and after each frame.
	 */
	private OutputStream tcpOut;
	
	/**
	 * Chooses the branch taken in writeFrame, pollPacket, abortInventory, stopInventory and
	 * disconnect; each connect sets it before trying to open the link.
	 */
	private ConnectionType connectionType;
	
	/**
	 * Guards inventoryRunning between the caller's threads and the InventoryWorker thread, which
	 * clears the flag when it ends.
	 */
	private final Object stateLock;
	/**
	 * True from just before a worker thread starts until that worker's finally block runs;
	 * eventInventoryTag refuses a second inventory while it is set.
	 */
	private boolean inventoryRunning;
	/**
	 * Set by each connect once the link opens, and cleared by disconnect for Bluetooth, BLE and
	 * VCP; while it is true, connect throws "Already Connected".
	 */
	private boolean connected;
	
	private final Object sendLock;
	
	/**
	 * Current ReaderChannel. A new one is made on each connect and again at the end of
	 * abortInventory, so its packet queues, receive buffer and id counter start empty each time.
	 */
	private ReaderChannel channel;
	/**
	 * Most recent worker thread; it stays null until the first continuous inventory, and
	 * disconnect's wait loop treats null as "no thread to wait for".
	 */
	private Thread inventoryThread;
	
	private boolean ready;
	
	/**
	 * Inventory listeners are stored as class and listener pairs, which dispatchInventory walks
	 * two entries at a time.
	 */
	protected ListenerRegistry listenerRegistry;
	/**
	 * Listeners that receive BLE connection events, forwarded by the channel or by an AckListener
	 * during an abort.
	 */
	protected List<ConnectionListener> connectionListeners;
	
	// source names
	private static String sourceNames[] = { "Source_0","Source_1","Source_2","Source_3"};
	//Antenna names
	private String antennaNames[] = { "Ant0","Ant1","Ant2","Ant3"};
	
	/**
	 * Four InventorySource objects built once in the constructor; getSource looks them up by name,
	 * and the parsers compare their names with the source AVP 251.
	 */
	private InventorySource[] sources;
	
	// Allowed Flags
	private final int FLAG_1 			= 0x0001;
	private final int FLAG_2 			= 0x0002;
	private final int FLAG_4 			= 0x0004;
	private final int FLAG_8 			= 0x0008;
	private final int FLAG_16 			= 0x0010;
	private final int FLAG_32 			= 0x0020;
	private final int FLAG_64			= 0x0040;
	private final int FLAG_128			= 0X0080;
	private final int FLAG_256			= 0x0100;
	private final int FLAG_512			= 0x0200;
	private final int FLAG_1024			= 0x0400;
	private final int FLAG_2048			= 0x0800;

	/**
	 * Bits that inventoryTag passes on unchanged: 0x0001, 0x0008, 0x0010, 0x0040, 0x0100 and the
	 * top four bits 0xF000. The bits 0x0002, 0x0004, 0x0020, 0x0080 and 0x0200 to 0x0800 are
	 * dropped.
	 */
	private final int ALLOWED_FLAGS 	= 0xf159;
	/**
	 * The three bits 0x0200, 0x0400 and 0x0800, which both inventory methods clear when the
	 * feature set supports neither WP_1170E13 nor WP_1170X05.
	 */
	private final int WP1170_MASK		= 0x0e00;
	
	// TRIGGER BUTTON EVENT SECTION
	public enum EventType{
		
		/**
		 * Each code is compared with the int value of AVP 14 in checkEvent. EVT_TYPE_UNDEF is what
		 * checkEvent returns when there is no event AVP, when the value is not listed, or when the
		 * feature is unsupported.
		 */
		EVT_TYPE_NOP						(0x00000000),
		EVT_TYPE_START_ANTICOLLISION		(0x00000006),
		EVT_TYPE_STOP_ANTICOLLISION			(0x00000007),
		EVT_TYPE_TRIGGER_BUTTON_PRESSED		(0x00000008),
		EVT_TYPE_TRIGGER_BUTTON_RELEASED	(0x00000009),
		EVT_TYPE_UNDEF						(0xFBFBFB);
		private int code;		
		
		 /**
		  * Filled by the static block below; Java runs an enum's static initializer only after
		  * every constant exists, so each constant is in the map before fromCode can be called.
		  */
		 private static final Map<Integer,EventType> CODE_MAP = new HashMap<Integer, EventType>(); 
		 static { 
			 for(EventType type : EventType.values()) { 
				 CODE_MAP.put(type.getCode(),type); 
			 } 
		 } 
		 
		  /**
		   * Returns null for a code not listed; checkEvent turns that null into EVT_TYPE_UNDEF.
		   */
		  public static EventType fromCode(int code){ 
			  return CODE_MAP.get(code); 
		  } 

		private EventType(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}
		
	}
	
	/**
	 * Each code is a single raw byte; setControl turns one into a one-byte frame with no header
	 * and no AVPs.
	 */
	public enum ControlCode{
		ABORT									((byte)0xAB),	
		EVT_TRIGGER_START_ANTICOLLISION			((byte)0xAE),
		EVT_TRIGGER_STOP_ANTICOLLISION			((byte)0xAD),
		EVT_TRIGGER_CLEAR_BUFFER				((byte)0xCB);
		
		private byte code;
		private ControlCode(byte code) {
			this.code = code;
		}
		public byte getCode() {
			return code;
		}
		
	}
	
	/**
	 * The list is a plain ArrayList, so adding a listener twice makes it receive each event twice,
	 * and remove drops only the first match.
	 */
	public void addConnectionListener(ConnectionListener listener)
	{
		connectionListeners.add(listener);
	}
	
	/**
	 * Registered under InventoryListener.class, the key dispatchInventory filters on.
	 */
	public void addInventoryListener(InventoryListener listener)
	{
		listenerRegistry.add(InventoryListener.class, listener);
	}
	
	public void removeConnectionListener(ConnectionListener listener)
	{
		connectionListeners.remove(listener);
	}
	
	public void removeInventoryListener(InventoryListener listener)
	{
		listenerRegistry.remove(InventoryListener.class, listener);
	}
	
	/**
	 * Reached only from BLE connection events, through ReaderChannel or AckListener; a null event
	 * is ignored and every listener is called in the order it was added.
	 */
	private void notifyListeners(BleEvent evt)
	{
		if (evt == null)
			return;
		
		for (ConnectionListener listener: connectionListeners)
		{
			listener.onConnectionEvent(this, evt);
		}
	}
	
	/**
	 * Delivers one batch of tags; the worker passes null when a pass collected nothing, so
	 * listeners never receive an empty event.
	 */
	private void dispatchInventory(InventoryEvent evt)
	{
		if (evt == null)
			return;
		
		Object[] listeners = listenerRegistry.getListenerList();
		
		// The registry's list alternates a class and its listener, so the loop steps by two and
		// calls the entry at i+1 only when the entry at i is InventoryListener.class.
		for (int i = 0; i < listeners.length; i +=2)
		{
			if (listeners[i] == InventoryListener.class )
				((InventoryListener)listeners[i+1]).onInventoryEvent(evt);
		}
	}
	
	/**
	 * Only creates state; no link is open and channel stays null until a connect succeeds, so
	 * command methods need a connect first.
	 */
	public RfidReader()
	{
		stateLock = new Object();
		
		inventoryRunning = false;
		ready = false;
		sendLock = new Object();

		listenerRegistry = new ListenerRegistry();
		connectionListeners = new ArrayList<ConnectionListener>();
		
		// creating 4 inventory sources
		sources = new InventorySource[4];
		
		// Each source takes its name from sourceNames, the same four strings that getSource
		// matches.
		sources[0] = new InventorySource(this, sourceNames[0]);
		sources[1] = new InventorySource(this, sourceNames[1]);
		sources[2] = new InventorySource(this, sourceNames[2]);
		sources[3] = new InventorySource(this, sourceNames[3]);
	}
	
	/**
	 * True once the elapsed time reaches timeout. For example, with initialTime 1000 and timeout
	 * 500 the check is true from clock value 1500 on; a timeout of 0 is true on the first check.
	 */
	protected boolean isTimedOut(long initialTime, long timeout)
	{
		return System.currentTimeMillis() - initialTime >= timeout;
	}
	
	
/**
 * One instance per link session, registered as the link's data listener. Every data callback
 * appends bytes to rxBuffer under bufferLock and calls splitFrames, which queues complete packets
 * by command id in packetQueues until pollPacket takes them. The same instance also writes frames
 * and hands out command ids.
 */
private class ReaderChannel implements BtListener, EventListener, VCPSerialPortEventListener, BleListener
{
	/**
	 * Wraps the array of the frame being sent; each branch of writeFrame rewinds it before
	 * writing.
	 */
	private ByteBuffer txBuffer;
	/**
	 * Received bytes not yet split into complete packets; it is null before the first data and
	 * keeps any partial packet between callbacks.
	 */
	private byte[] rxBuffer;
	/**
	 * Packets keyed by command id; each queue keeps its packets in arrival order, and an empty
	 * queue is never left in the table.
	 */
	private final Hashtable<Short, PacketQueue> packetQueues = new Hashtable<Short, PacketQueue>();
	/**
	 * Id under which headerless AVPs are queued; eventInventoryTag sets it before sending, and
	 * readInventoryEvent reads it.
	 */
	private short currentId = 0;
	/**
	 * Next command id. Short arithmetic wraps it from 32767 to -32768, and it restarts at 0 with
	 * every new channel.
	 */
	private short idCounter = 0;
	/**
	 * Guards rxBuffer and packetQueues between the link's callback thread and callers of
	 * pollPacket.
	 */
	private final Object bufferLock = new Object();

	public ReaderChannel()
	{
		
	}
	
	/**
	 * Takes the first packet queued for id without checking its header; the event reader uses it
	 * because each inventory AVP arrives as a packet of its own.
	 */
	private ResponseParser waitForPacket(short id) throws ReaderException
	{
		ResponseParser response = null;
		boolean timeout = false; 
		int timeoutCount = 0;
		while((!timeout) && timeoutCount < 100)
		{
			try
			{
				// (short)0xFFFFFFFF is -1, and pollPacket compares it with the int literal
				// 0xFFFFFFFF, which is also -1, so the header and command checks are skipped and
				// any packet for the id is returned.
				response = channel.pollPacket(id, (short)0xFFFFFFFF);
				if(response != null)
				{
					timeout = true;
				}
				else
				{
					Thread.sleep(10);
					timeoutCount ++;
				}
			}
			catch(InterruptedException e)
			{
				e.printStackTrace();
				timeout = true;
			}
		}
		// Throws only after 100 empty polls of 10 ms, about one second. An interrupt ends the loop
		// early with a count below 100, so the method then returns null instead.
		if(timeoutCount == 100)
		{
			throw new ReaderException();
		}
		
		return response;
	}
	
	/**
	 * Polls up to 1000 times with 10 ms sleeps, about ten seconds, and returns null when nothing
	 * matches. Callers turn that null into their own CommERR code. An interrupt is swallowed and
	 * not counted, so the wait goes on.
	 */
	private ResponseParser waitForMatchingPacket(short id, short command_code)
	{
		ResponseParser response = null;
		boolean timeout = false; 
		int timeoutCount = 0;
		while(!timeout && timeoutCount < 1000)
		{
			try
			{
				response = channel.pollPacket(id, command_code);
				if(response != null)
				{
					timeout = true;
				}
				else
				{
					Thread.sleep(10);
					timeoutCount ++;
				}
			}
			catch(InterruptedException e)
			{
				
			}
		}
		
		return response;
	}
	
	
	/**
	 * Synchronized on the channel, so frames from different threads are written one after another.
	 * Returns false on an IOException and for a connection type with no branch.
	 */
	private synchronized boolean writeFrame(CommandBuilder commandBuilder)
	{
		// Wraps the builder's whole backing array, so the bytes sent are exactly what the builder
		// allocated: 18 bytes plus each appended AVP, or a single byte for a control code.
		txBuffer = ByteBuffer.wrap(commandBuilder.buffer.array());
		boolean written;
		if (connectionType == ConnectionType.SOCKET)
		{
			
			written = true;
			try
			{
				// The socket branch flushes before and after writing, so the frame is pushed out
				// at once.
				txBuffer.rewind();
				tcpOut.flush();
				tcpOut.write(txBuffer.array());
				tcpOut.flush();
			}
			catch (IOException e)
			{
				written = false;
			}
			
			
			return written;
		}
		if (connectionType == ConnectionType.SERIAL)
		{
			written = true;
			try
			{
				txBuffer.rewind();
				byte[] bytes = txBuffer.array();
				// A capacity of 1 means a control frame from setControl; the flush before the
				// write is skipped only for it.
				if (txBuffer.capacity() != 1)
					serialOut.flush();
				serialOut.write(bytes);
				serialOut.flush();
			} catch (IOException e)
			{
				written = false;
			}
			
			return written;
		}
		else if(connectionType == ConnectionType.BLUETOOTH)
		{
			written = true;
			try
			{
				// Unlike the serial branch, no flush follows the Bluetooth write.
				txBuffer.rewind();
				byte[] bytes = txBuffer.array();
				if (txBuffer.capacity() != 1)
					btOut.flush();
				btOut.write(bytes);
			} catch (IOException e)
			{
				written = false;
			}
			
			return written;
		
		
		}else if (connectionType == ConnectionType.VCP)
		{
			written = true;
			txBuffer.rewind();
			byte[] bytes = txBuffer.array();
			vcpPort.write(bytes);
			
			return written;
		}
		else if (connectionType == ConnectionType.BLE)
		{
			written = true;
			try {
				txBuffer.rewind();
				byte[] bytes = txBuffer.array();
				bleConnection.write(bytes);
			} catch (IOException e) {
				written = false;
			}				
					
			return written;
		}

		// Reached when connectionType matches no branch, for example before any connect.
		return false;
	}

	
	/**
	 * Socket data path; it merges bytes exactly as the link callbacks do, but prints exceptions
	 * instead of logging them.
	 */
	public void appendPacket(SocketEvent evt)
	{
		byte[] newPacket = evt.getData();
		
		synchronized (bufferLock)
		{
			int prevBufferSize, newBufferSize = 0, newPacketSize;
			try
			{
				boolean mustMerge = true;
				// A null buffer before the first data counts as empty, so the merge then copies
				// only the new bytes.
				prevBufferSize = rxBuffer==null?0:rxBuffer.length;
				newPacketSize = newPacket.length;
				
				// An empty chunk leaves rxBuffer as it is and skips splitFrames.
				if(newPacketSize > 0)
					newBufferSize = prevBufferSize + newPacketSize;
				else
					mustMerge = false;
			
			byte[] merge;
			
			if(mustMerge)
			{
				// Example: with 4 bytes held and 20 new ones, merge has 24 bytes, the old ones at
				// 0-3 and the new ones at 4-23.
				merge = new byte[newBufferSize];
				//the old buffer is copied only if its size != 0
				int newPacketOffset = 0;
				if(prevBufferSize != 0)
				{
					System.arraycopy(rxBuffer, 0, merge, 0, rxBuffer.length);
					newPacketOffset = rxBuffer.length;
				}
				//append the new packet
				System.arraycopy(newPacket, 0, merge, newPacketOffset, newPacketSize);
				
				//updates the reader buffer with the new data
				rxBuffer = merge;
				
				//tries to splits its content into frames
				splitFrames();
					
			}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		
		}	
	}
	
	/**
	 * BLE data path, merged like appendPacket; exceptions are logged and the bytes received so far
	 * stay in rxBuffer.
	 */
	@Override
	public void onBleData(BleEvent evt)
	{
		byte[] newPacket = evt.getData();
		
		synchronized (bufferLock)
		{
			int prevBufferSize, newBufferSize = 0, newPacketSize;
			try
			{
				boolean mustMerge = true;
				prevBufferSize = rxBuffer==null?0:rxBuffer.length;
				newPacketSize = newPacket.length;
				
				if(newPacketSize > 0)
					newBufferSize = prevBufferSize + newPacketSize;
				else
					mustMerge = false;
			
			byte[] merge;
			
			if(mustMerge)
			{
				merge = new byte[newBufferSize];
				//the old buffer is copied only if its size != 0
				int newPacketOffset = 0;
				if(prevBufferSize != 0)
				{
					System.arraycopy(rxBuffer, 0, merge, 0, rxBuffer.length);
					newPacketOffset = rxBuffer.length;
				}
				//append the new packet
				System.arraycopy(newPacket, 0, merge, newPacketOffset, newPacketSize);
				
				//updates the reader buffer with the new data
				rxBuffer = merge;
				
				//tries to splits its content into frames
				splitFrames();
					
			}
			}
			catch (Exception ex)
			{
				Log.d(getClass().getSimpleName(),ex.toString());
			}
		
		}	
	}
	
	/**
	 * Bluetooth data path, merged in the same way; stopInventory also calls it directly to feed
	 * bytes as if the reader had sent them.
	 */
	@Override
	public void onBtData(BtEvent evt)
	{
		byte[] newPacket = evt.getData();
		
		synchronized (bufferLock)
		{
			int prevBufferSize, newBufferSize = 0, newPacketSize;
			try
			{
				boolean mustMerge = true;
				prevBufferSize = rxBuffer==null?0:rxBuffer.length;
				newPacketSize = newPacket.length;
				
				if(newPacketSize > 0)
					newBufferSize = prevBufferSize + newPacketSize;
				else
					mustMerge = false;
			
			byte[] merge;
			
			if(mustMerge)
			{
				merge = new byte[newBufferSize];
				//the old buffer is copied only if its size != 0
				int newPacketOffset = 0;
				if(prevBufferSize != 0)
				{
					System.arraycopy(rxBuffer, 0, merge, 0, rxBuffer.length);
					newPacketOffset = rxBuffer.length;
				}
				//append the new packet
				System.arraycopy(newPacket, 0, merge, newPacketOffset, newPacketSize);
				
				//updates the reader buffer with the new data
				rxBuffer = merge;
				
				//tries to splits its content into frames
				splitFrames();
					
			}
			}
			catch (Exception ex)
			{
				Log.d(getClass().getSimpleName(),ex.toString());				
			}
		
		}	
	}
	
	/**
	 * BLE connection events carry no data; they go straight to the reader's connection listeners.
	 */
	@Override
	public void onBleConnectionEvent(BleEvent bleEvent) {
		
		notifyListeners(bleEvent);
	}
	
	/**
	 * VCP data path, merged in the same way as the other links.
	 */
	@Override
	public void onDataEvent(VCPSerialPortEvent evt) {
		byte[] newPacket = evt.getData();
		
		synchronized (bufferLock)
		{
			int prevBufferSize, newBufferSize = 0, newPacketSize;
			try
			{
				boolean mustMerge = true;
				prevBufferSize = rxBuffer==null?0:rxBuffer.length;
				newPacketSize = newPacket.length;
				
				if(newPacketSize > 0)
					newBufferSize = prevBufferSize + newPacketSize;
				else
					mustMerge = false;
			
			byte[] merge;
			
			if(mustMerge)
			{
				merge = new byte[newBufferSize];
				//the old buffer is copied only if its size != 0
				int newPacketOffset = 0;
				if(prevBufferSize != 0)
				{
					System.arraycopy(rxBuffer, 0, merge, 0, rxBuffer.length);
					newPacketOffset = rxBuffer.length;
				}
				//append the new packet
				System.arraycopy(newPacket, 0, merge, newPacketOffset, newPacketSize);
				
				//updates the reader buffer with the new data
				rxBuffer = merge;
				
				//tries to splits its content into frames
				splitFrames();
					
			}
			}
			catch (Exception ex)
			{
				Log.d(getClass().getSimpleName(),ex.toString());				
			}
		
		}	
		
	}
	
	/**
	 * Runs with bufferLock held and cuts rxBuffer into complete packets. A packet with a command
	 * header gets a new queue under the id in its header; a bare AVP is added to the queue of
	 * currentId. An unrecognized byte is skipped to find the next packet, and any incomplete tail
	 * is kept for the next call.
	 */
	private void splitFrames()
	{
		int offset = 0;
		// More than 6 bytes must remain from offset; a tail of 6 bytes or fewer is kept by the
		// trimming at the end of the method.
		while((offset + 6) < rxBuffer.length)
		{
			// A command header is taken to start where bytes 0-1 hold the short 1, the version
			// that checkCommandHeader expects, and bytes 4-5 are zero.
			if((rxBuffer[offset+0] == 0x00) && (rxBuffer[offset+1] == 0x01) && (rxBuffer[offset+4] == 0x00) && (rxBuffer[offset+5] == 0x00))
			{
				//check if a command header may start at the offset position
				if((offset + 10) >= rxBuffer.length)
				{
					if (offset != 0)
					{
						byte[] newBuffer = new byte[rxBuffer.length - offset];
						System.arraycopy(rxBuffer, offset, newBuffer, 0, rxBuffer.length - offset);
						rxBuffer = newBuffer;
					}
					return;
				}
				ByteBuffer buffer = ByteBuffer.wrap(rxBuffer);
				
				//obtain the packet total length
				buffer.position(offset+8);
				// Big-endian, as ByteBuffer reads by default; the length counts the whole frame,
				// 10-byte header included.
				short packetLength = buffer.getShort();
				//a zero length stands for an 18 bytes packet
				if(packetLength == 0)
					packetLength = 18;
				
				if((packetLength + offset) > rxBuffer.length) //the packet is not complete yet: keep its data for the next call
				{
					if (offset != 0)
					{
						byte[] newBuffer = new byte[rxBuffer.length - offset];
						System.arraycopy(rxBuffer, offset, newBuffer, 0, rxBuffer.length - offset);
						rxBuffer = newBuffer;
					}
					return;
				}
				
				// Example: 30 bytes holding a header at 0 with length 18 give a packet of bytes
				// 0-17; offset moves to 18, and the loop goes on while 18 + 6 < 30.
				byte[] packetBuffer = new byte[packetLength];
				System.arraycopy(rxBuffer, offset, packetBuffer, 0, packetLength);
				ByteBuffer packet = ByteBuffer.wrap(packetBuffer);
				packet.position(2);
				// The command id is in bytes 2-3, where startCommand puts it.
				short id = packet.getShort();
				packet.rewind();
				
				offset +=  packetLength;
				
				//a command header always starts a new queue for its id
				PacketQueue currentQueue = new PacketQueue();
				currentQueue.addPacket(packet);
				// put replaces any queue already held under this id, so packets for it that were
				// not yet polled are dropped.
				packetQueues.put(id, currentQueue);
			}
			else
			{
				// Without a header, the bytes at offset are read as an AVP head: a reserved short
				// that must be 0, then the AVP length, which counts the 6-byte head.
				ByteBuffer buffer = ByteBuffer.wrap(rxBuffer);
				buffer.position(offset);
				short curr = buffer.getShort();
				short packetLength = buffer.getShort();
				// Anything else is treated as noise and skipped one byte at a time until a header
				// or an AVP head lines up.
				if((curr == 0) && (packetLength != 0))
				{
					// An incomplete AVP is kept from offset for the next callback, as an
					// incomplete frame is.
					if((packetLength + offset) > rxBuffer.length)
					{
						if (offset != 0)
						{
							byte[] newBuffer = new byte[rxBuffer.length - offset];
							System.arraycopy(rxBuffer, offset, newBuffer, 0, rxBuffer.length - offset);
							byte[] newRemainingBuffer = new byte[newBuffer.length];
							System.arraycopy(newBuffer, 0, newRemainingBuffer, 0, newBuffer.length);
							
							rxBuffer = newRemainingBuffer;
						}
						return;
					}
					
					byte[] packetBuffer = new byte[packetLength];
					System.arraycopy(rxBuffer, offset, packetBuffer, 0, packetLength);
					ByteBuffer packetHead = ByteBuffer.wrap(packetBuffer);
					
					// Reads past the reserved, length and name shorts; the values are not used,
					// and the packet queued below wraps the same bytes from position 0.
					packetHead.getShort();
					packetHead.getShort();
					packetHead.getShort();
					
					//single AVPs are queued under the id of the current command
					ByteBuffer packet = ByteBuffer.wrap(packetBuffer);
					short id = currentId;
					
					offset += packetLength;
					if(!packetQueues.containsKey(id))
					{
						PacketQueue currentQueue = new PacketQueue();
						currentQueue.addPacket(packet);
						packetQueues.put(id, currentQueue);
					}
					else
					{
						try
						{
							// The queue is taken, extended and put back under the same id, so its
							// earlier packets stay ahead of this one.
							PacketQueue currentQueue = packetQueues.get(id);
							currentQueue.addPacket(packet);
							packetQueues.remove(id);
							packetQueues.put(id, currentQueue);
						}
						catch(NullPointerException ex)
						{
							//creates a new packet pool for an existing pool
							PacketQueue currentQueue = new PacketQueue();
							currentQueue.addPacket(packet);
							packetQueues.put(id, currentQueue);
						}
					}
				}
				else
				{
					// Example: a stray byte 0x05 at offset makes curr nonzero, so only that byte
					// is skipped.
					offset++;
				}
			}
		}
		//checks if the current buffer needs to be updated with the new, remaining data
		if(offset != 0)
		{
			// Drops the consumed bytes; for example, 30 bytes with 18 consumed leave a 12-byte
			// buffer that the next callback extends.
			byte[] newBuffer = new byte[rxBuffer.length - offset];
			System.arraycopy(rxBuffer, offset, newBuffer, 0, rxBuffer.length - offset);
			byte[] newRemainingBuffer = new byte[newBuffer.length];
			System.arraycopy(newBuffer, 0, newRemainingBuffer, 0, newBuffer.length);
			
			rxBuffer = newRemainingBuffer;
		}
	}
	
	
	/**
	 * Synchronized on the channel and run under bufferLock, so it never reads a queue while
	 * splitFrames changes it. Each link type has the same block: take the first packet for id, and
	 * when command_code is not -1 check that it answers that command. Any exception returns null,
	 * the same as no packet.
	 */
	private synchronized ResponseParser pollPacket(short id, short command_code)
	{
		ByteBuffer packetBuffer;
		ResponseParser response = null;
		
		try
		{
			if (connectionType == ConnectionType.SERIAL)
			{
				synchronized (bufferLock)
				{
					if(packetQueues.containsKey(id))
					{
						PacketQueue queue = packetQueues.get(id);
						// containsKey implies a non-empty queue, because a queue is removed and
						// put back only when packets remain, so takeFirst always has a packet.
						packetBuffer = queue.takeFirst();
						packetQueues.remove(id);
						if(!queue.isEmpty()) //if the buffer is not empty, reinsert it
							packetQueues.put(id, queue);
						
						// The parser wraps the packet's array starting at position 0, independent
						// of the queued buffer.
						response = new ResponseParser(packetBuffer.array());
						if(command_code != 0xFFFFFFFF)
						{
							// Skips the 10-byte header when the version, the id and the constant
							// match; its result is ignored, so a packet without that header is
							// checked from position 0.
							response.checkCommandHeader(id);
							// On a match the parser stands at byte 18, just after the command AVP,
							// so callers read the result AVPs and then the status.
							if(!response.checkHeader(command_code))
							{
								//the buffer is not the one expected => returns it to the end of its
								//queue, behind the packets still waiting, and matches nothing
								queue.addPacket(packetBuffer);
								packetQueues.put(id, queue);
								response = null;
							}
						}
					}
				}
			}
			
			if (connectionType == ConnectionType.BLUETOOTH)
			{
				synchronized (bufferLock)
				{
					if(packetQueues.containsKey(id))
					{
						PacketQueue queue = packetQueues.get(id);
						packetBuffer = queue.takeFirst();
						packetQueues.remove(id);
						if(!queue.isEmpty()) //if the buffer is not empty, reinsert it
							packetQueues.put(id, queue);
						
						response = new ResponseParser(packetBuffer.array());
						if(command_code != 0xFFFFFFFF)
						{
							response.checkCommandHeader(id);
							if(!response.checkHeader(command_code))
							{
								//the buffer is not the one expected => returns it to the end of its
								//queue, behind the packets still waiting, and matches nothing
								queue.addPacket(packetBuffer);
								packetQueues.put(id, queue);
								response = null;
							}
						}
					}
				}
			}
			
			if (connectionType == ConnectionType.VCP)
			{
				synchronized (bufferLock)
				{
					if(packetQueues.containsKey(id))
					{
						PacketQueue queue = packetQueues.get(id);
						packetBuffer = queue.takeFirst();
						packetQueues.remove(id);
						if(!queue.isEmpty()) //if the buffer is not empty, reinsert it
							packetQueues.put(id, queue);
						
						response = new ResponseParser(packetBuffer.array());
						if(command_code != 0xFFFFFFFF)
						{
							response.checkCommandHeader(id);
							if(!response.checkHeader(command_code))
							{
								//the buffer is not the one expected => returns it to the end of its
								//queue, behind the packets still waiting, and matches nothing
								queue.addPacket(packetBuffer);
								packetQueues.put(id, queue);
								response = null;
							}
						}
					}
				}
			}
			if (connectionType == ConnectionType.BLE)
			{
				synchronized (bufferLock)
				{
					if(packetQueues.containsKey(id))
					{
						PacketQueue queue = packetQueues.get(id);
						packetBuffer = queue.takeFirst();
						packetQueues.remove(id);
						if(!queue.isEmpty()) //if the buffer is not empty, reinsert it
							packetQueues.put(id, queue);
						
						response = new ResponseParser(packetBuffer.array());
						if(command_code != 0xFFFFFFFF)
						{
							response.checkCommandHeader(id);
							if(!response.checkHeader(command_code))
							{
								//the buffer is not the one expected => returns it to the end of its
								//queue, behind the packets still waiting, and matches nothing
								queue.addPacket(packetBuffer);
								packetQueues.put(id, queue);
								response = null;
							}
						}
					}
				}
			}
			if (connectionType == ConnectionType.SOCKET)
			{
				synchronized (bufferLock)
				{
					if(packetQueues.containsKey(id))
					{
						PacketQueue queue = packetQueues.get(id);
						packetBuffer = queue.takeFirst();
						packetQueues.remove(id);
						if(!queue.isEmpty()) //if the buffer is not empty, reinsert it
							packetQueues.put(id, queue);
						
						response = new ResponseParser(packetBuffer.array());
						if(command_code != 0xFFFFFFFF)
						{
							response.checkCommandHeader(id);
							if(!response.checkHeader(command_code))
							{
								//the buffer is not the one expected => returns it to the end of its
								//queue, behind the packets still waiting, and matches nothing
								queue.addPacket(packetBuffer);
								packetQueues.put(id, queue);
								response = null;
							}
						}
					}
				}
			}
			return response;
		}catch (Exception e)
		{
			return null;
		}
	}
	
	/**
	 * readInventoryEvent takes this value once per call and waits only for packets under it.
	 */
	private short currentId()
	{
		return currentId;
	}
	
	private void setCurrentId(short id)
	{
		currentId = id;
	}
	
	/**
	 * Looks for an event AVP (name 14, an int) at the current position, but only on readers whose
	 * feature set supports WP_1170E13 or WP_1170X05.
	 */
	protected EventType checkEvent(ResponseParser response)
	{
		boolean eventsSupported = FeatureSet.getInstance().isSupported(
				ReaderFeature.WP_1170E13.getMask()
				| ReaderFeature.WP_1170X05.getMask());
		if(eventsSupported)
		{
			int pos = response.position();
			int eventCode;
			try
			{
				// On success the event AVP is consumed and the parser stands after it.
				eventCode = response.readInt((short) 14);
			}
			catch (ReaderException e)
			{
				eventCode = -1;
				// readInt may have moved the position by re-reading the AVP as a status, so the
				// saved position is restored for the caller's state machine.
				response.seek(pos);
			}
			
			EventType event = EventType.fromCode(eventCode); 
			
			if (event != null)
				return event;
			else
				return EventType.EVT_TYPE_UNDEF;

		}
		else
		{
			return EventType.EVT_TYPE_UNDEF;
		}
	}
	
	/**
	 * Reads one tag, one inventory event or the closing status from a continuous inventory. Every
	 * AVP arrives as a packet of its own, under the id held by currentId on entry. Returns when
	 * the state goes back to 0: with a tag, with an event (tag null, event type set), or after the
	 * status, in which case isFinished() is true.
	 */
	private EventResult readInventoryEvent(InventorySource source, boolean is_multi_read_enabled,
			boolean is_filter_enabled, boolean is_antenna_name_enabled,
			boolean is_phase_enabled, boolean is_rssi_enabled,
			ReadOptions options)
				throws ReaderException {

		// Placeholder replaced on the first pass, because failed starts false and a packet is
		// always fetched before it is read.
		ResponseParser response = new ResponseParser(new byte[]{0,0,0,0,0,0,0,0,0,0});
		TagType tag_type = TagType.TYPE_4;
		byte[] epc = new byte[] { 0x00, 0x00 };
		// Fixed for the whole call; every packet read here is taken from this id's queue.
		short commandId = channel.currentId();
		String antennaName = "";
		TagRecord tag = null;
		String status = null;
		byte[] filterData = null;
		byte[] phaseBuffer = null;
		Date last_date = null;
		byte[] rssiBuffer = null;
		byte[] optionData = null;
		short optionDataLength = 0;
		int state = 0;
		short filterLength = 0;
		boolean complete = false;
		boolean failed = false;
		short tagIndex = 0;
		short optionMode = 0;
		short optionResult = 0;
		int pos = 0;
		// Bound for the id if no length AVP has been read yet; readBoundedBytes ignores bounds for
		// name 17 in any case.
		short tagDataLength = 12;
		
		// every AVP of the event arrives as a packet of its own
		while (!complete)
		{
			if(!failed)
			{
				boolean fail = true;
				// waitForPacket's one-second timeouts are retried without limit, so this exits
				// only with a packet, or with null after an interrupt.
				while(fail)
				{
					try
					{
						response = channel.waitForPacket(commandId);
						fail = false;
					}
					catch (ReaderException e)
					{
						fail = true;
					}
				}
				// Null comes only from an interrupted wait, and the worker catches the resulting
				// exception and calls again.
				if (response == null)
					throw new ReaderException("@ CommERR[00]");
			}
			
			//when is_antenna_name_enabled is set the source name is skipped
			//and the tag id is read directly
			if (is_antenna_name_enabled && state < 0x06)
			{
				state = 0x07;
			}
			// Checked on every pass before the state machine; an event AVP returns at once with a
			// null tag, dropping any tag fields read so far.
			if(FeatureSet.getInstance().isSupported(
					ReaderFeature.WP_1170E13.getMask()
					| ReaderFeature.WP_1170X05.getMask()))
			{
				EventType evt_type = checkEvent(response);
				if (evt_type != EventType.EVT_TYPE_UNDEF)
				{
					EventResult ev = new EventResult(null, false);
					ev.setEventType(evt_type);
					return ev;
				}
			}

			// States follow the AVP order: 0 source 251, 1 antenna 34, 2 timestamp 16, 3 type 18,
			// 4 id length 15, 5 id 17; then, as enabled, 8 index 122, 9 and 10 filter length 80
			// and data 77, 11 phase 124, 12 RSSI 125, and 13 to 16 option mode 121, result 131,
			// data length 80 and data 77. State 6 reads the closing status.
			switch (state)
			{
			case 0x00: 	// Read source name		
				try
				{
					pos = response.position();
					// A mismatched or unreadable source name sends the same packet, back at its
					// start, to state 6 with failed set, so it is read as the status without
					// fetching another packet.
					if(!response.readString((short) 251, 256).equals(source.getName()))
						throw new ReaderException("@ CommERR[02]");
					state = 0x01;
				}
				catch (ReaderException e)
				{
					response.seek(pos);
					state = 0x06;
					failed = true;
				}
				break;
				
			case 0x01: 	// Read antenna name	
				try
				{
					// A limit of 5 allows four characters plus the terminator, as in "Ant0".
					antennaName = response.readString((short) 34, 5);
					state = 0x02;
				}
				catch (ReaderException e)
				{
					throw new ReaderException("@ CommERR[03]");
				}
				break;
				
			case 0x02:
				// The state moves on before the read, but a failed read throws in any case.
				state = 0x03;
				try
				{
					last_date = new Date(response.readTimestamp((short) 16));
				}
				catch (ReaderException e)
				{
					throw new ReaderException("@ CommERR[04]");
				}	
				break;
			
			case 0x03:	//	TAG TYPE
				try
				{
					short tagType = response.readShort((short) 18);
	
					// An unlisted type code keeps the previous tag_type, TYPE_4 at the start of
					// the call.
					switch (tagType)
					{
					case 0:
						tag_type = TagType.TYPE_0;
						break;
					case 1:
						tag_type = TagType.TYPE_1;
						break;
					case 2:
						tag_type = TagType.TYPE_2;
						break;
					case 3:
						tag_type = TagType.TYPE_3;
						break;
					case 4:
						tag_type = TagType.TYPE_4;
						break;
					case 5:
						tag_type = TagType.TYPE_5;
						break;
					}
					state = 0x04;
				}
				catch (ReaderException e)
				{
					throw new ReaderException("@ CommERR[06]");
				}
				break;
				
			case 0x04: 	// Read Tag Data Length
				try
				{
					tagDataLength = response.readShort((short) 15);
					state = 0x05;
				}
				catch (ReaderException e)
				{
					throw new ReaderException("@ CommERR[05]");
				}
				break;
				
			case 0x05: // Get Tag's EPC
				try
				{
					pos = response.position();
					epc = response.readBoundedBytes((short) 17, tagDataLength);
					// The next state is the first enabled optional AVP in a fixed order: index,
					// filter, phase, RSSI, read option. With none enabled the tag is complete and
					// state 0 ends the call.
					if (is_multi_read_enabled)
						state = 0x08;
					else if (is_filter_enabled)
						state = 0x09;
					else if (is_phase_enabled)
						state = 0x0B;
					else if (is_rssi_enabled)
						state = 0x0C;
					else if (options.getReadMode() != ReadOptions.ReadMode.NONE)
						state = 0x0D;
					else
					{
						tag = new TagRecord(epc, tag_type, (short) epc.length, source, antennaName, last_date);
						state = 0x00;
					}
				}
				catch (ReaderException e)
				{
					throw new ReaderException("@ CommERR[07]");
				}
				break;
			
			case 0x06:
				// readStatus always returns a string, so status becomes non-null here and the
				// result reports the inventory as finished.
				status = response.readStatus();
				response.seek(response.capacity());// set the buffer pointer to the end of the packet buffer
				state = 0x00;
				break;
			
			case 0x07:
				try
				{
					// State 7 reads an id with no source, name, timestamp, type or length AVPs, so
					// the type is fixed to TYPE_3 and the antenna to "Ant0".
					tag_type = TagType.TYPE_3;
					antennaName = "Ant0";
					pos = response.position();
					epc = response.readRawBytes((short) 17);
					if (is_multi_read_enabled)
						state = 0x08;
					else if (is_filter_enabled)
						state = 0x09;
					else if (is_phase_enabled)
						state = 0x0B;
					else if (is_rssi_enabled)
						state = 0x0C;
					else if (options.getReadMode() != ReadOptions.ReadMode.NONE)
						state = 0x0D;
					else
					{
						tag = new TagRecord(epc, tag_type, (short) epc.length, source, "Ant0", last_date);
						state = 0x00;
					}
				}
				catch(ReaderException e)
				{
					// A packet that does not hold an id AVP is re-read from its start as the
					// closing status.
					response.seek(pos);
					failed = true;
					state = 0x06;
				}
				break;
				
			case 0x08: // tag index
				try {
					tagIndex = response.readShort((short) 122);
					if (is_filter_enabled)
						state = 0x09;
					else if (is_phase_enabled)
						state = 0x0B;
					else if (is_rssi_enabled)
						state = 0x0C;
					else if (options.getReadMode() != ReadOptions.ReadMode.NONE)
						state = 0x0D;
					else
					{
						tag = new TagRecord(epc, tag_type, (short) epc.length, source, antennaName, tagIndex, null, last_date);
						state = 0x00;
					}
				}
				catch (ReaderException e)
				{
					throw new ReaderException("@ CommERR[08]");
				}
				break;

			case 0x09: // Read Filter Tag Data length
				try {
					filterLength = response.readShort((short) 80);
					// A zero filter length skips state 10, so no filter data AVP is expected.
					if (filterLength == 0) {
						if (is_phase_enabled)
							state = 0x0B;
						else if (is_rssi_enabled)
							state = 0x0C;
						else if (options.getReadMode() != ReadOptions.ReadMode.NONE)
							state = 0x0D;
						else
						{
							tag = new TagRecord(epc, tag_type, (short) epc.length, source, antennaName, tagIndex, null, last_date);
							state = 0x00;
						}
					} else {
						state = 0x0A;
					}
				} catch (ReaderException e) {
					throw new ReaderException("@ CommERR[09]");
				}
				break;

			case 0x0A: // Read Filter Tag Data
				try {
					filterData = response.readBoundedBytes((short) 77, filterLength);
					if (is_phase_enabled)
						state = 0x0B;
					else if (is_rssi_enabled)
						state = 0x0C;
					else if (options.getReadMode() != ReadOptions.ReadMode.NONE)
						state = 0x0D;
					else
					{
						tag = new TagRecord(epc, tag_type, (short) epc.length, source, antennaName, tagIndex, filterData, last_date);
						state = 0x00;
					}
				} catch (ReaderException e) {
					throw new ReaderException("@ CommERR[10]");
				}
				break;

			case 0x0B: // AVP PHASE
				try {
					// The phase value may hold at most 4 bytes and, below, RSSI at most 2; a
					// longer AVP is re-read as a status and thrown.
					phaseBuffer = response.readBoundedBytes((short) 124, 0x04);
					if(is_rssi_enabled)
						state = 0x0C;
					else if(options.getReadMode() != ReadOptions.ReadMode.NONE)
						state = 0x0D;
					else
					{
						tag = new TagRecord(epc, tag_type, (short) epc.length, source, antennaName, tagIndex, filterData, phaseBuffer, last_date);
						state = 0x00;
					}
				} catch (ReaderException e) {
					throw new ReaderException("@ CommERR[11]");
				}
				break;
				
			case 0x0C: // AVP RSSI
				try {
					rssiBuffer = response.readBoundedBytes((short) 125, 0x02);
					if(options.getReadMode() != ReadOptions.ReadMode.NONE)
						state = 0x0D;
					else
					{
						tag = new TagRecord(epc, tag_type, (short) epc.length, source, antennaName, tagIndex, filterData, phaseBuffer, rssiBuffer, last_date);
						state = 0x00;
					}
				} catch (ReaderException e) {
					throw new ReaderException("@ CommERR[12]");
				}
				break;
				
			case 0x0D: //retrieving read options optional params
				try {
					// The option mode is the first byte of AVP 121, widened with sign extension
					// into a short.
					optionMode = response.readBoundedBytes((short) 121, 0x01)[0];
					state = 0x0E;
				} catch (ReaderException e) {
					throw new ReaderException("@ CommERR[36_a]");
				}
				break;
				
			case 0x0E: //retrieving the operation result
				try {
					optionResult = response.readShort((short) 131);
					
					// Only a G2READ whose result is 0 goes on to read a data length and data; any
					// other mode or result completes the tag without option data.
					if(options.getReadMode() == ReadOptions.ReadMode.G2READ && optionResult == 0)
						state = 0x0F;
					else {
						tag = new TagRecord(epc, tag_type, (short) epc.length, source, antennaName, tagIndex, filterData, phaseBuffer, rssiBuffer, last_date, optionMode, optionResult, null);
						if (is_antenna_name_enabled)
							state = 0x07;
						else
							state = 0x00;
					}
				} catch (ReaderException e) {
					throw new ReaderException("@ CommERR[36_b]");
				}
				break;
				
			case 0x0F: //retrieving data length
				try {
					switch(options.getReadMode())
					{
					case G2READ:
						optionDataLength = response.readShort((short) 80);
						state = 0x10;
						break;
						
					case G2WRITE:
						tag = new TagRecord(epc, tag_type, (short) epc.length, source, antennaName, tagIndex, filterData, phaseBuffer, rssiBuffer, last_date, optionMode, optionResult, optionData);
						if (is_antenna_name_enabled)
							state = 0x07;
						else
							state = 0x00;
						
						optionDataLength = 0;
						break;
					default:
						tag = new TagRecord(epc, tag_type, (short) epc.length, source, antennaName, tagIndex, filterData, phaseBuffer, rssiBuffer, last_date, optionMode, optionResult, optionData);
						if (is_antenna_name_enabled)
							state = 0x07;
						else
							state = 0x00;
						
						optionDataLength = 0; 
						break;
					}
				} catch (ReaderException e) {
					throw new ReaderException("@ CommERR[36_c]");
				}
				break;
				
			case 0x10: //retrieving data
				try {
					switch(options.getReadMode())
					{
					case G2READ:
						// The option data AVP must not be longer than the length read in state 15.
						optionData = response.readBoundedBytes((short) 77, optionDataLength);
						tag = new TagRecord(epc, tag_type, (short) epc.length, source, antennaName, tagIndex, filterData, phaseBuffer, rssiBuffer, last_date, optionMode, optionResult, optionData);
						if (is_antenna_name_enabled)
							state = 0x07;
						else
							state = 0x00;
						break;
						
					case G2WRITE:
						optionData = null;
						tag = new TagRecord(epc, tag_type, (short) epc.length, source, antennaName, tagIndex, filterData, phaseBuffer, rssiBuffer, last_date, optionMode, optionResult, null);
						if (is_antenna_name_enabled)
							state = 0x07;
						else
							state = 0x00;
						break;
					default:
						tag = new TagRecord(epc, tag_type, (short) epc.length, source, antennaName, tagIndex, filterData, phaseBuffer, rssiBuffer, last_date, optionMode, optionResult, null);
						if (is_antenna_name_enabled)
							state = 0x07;
						else
							state = 0x00;
						optionData = null;
						break;
					}
				} catch (ReaderException e) {
					throw new ReaderException("@ CommERR[36_d]");
				}
				break;
				
			default:
				break;
			}
					
			// Only state 0 ends the call; every other state fetches another packet on the next
			// pass.
			if (state == 0x00)
				complete = true;
		}

		// status is set only in state 6, so true here means the status was read and the inventory
		// is over; the worker stops on it.
		return new EventResult(tag, status != null);
	}
	
	/**
	 * Synchronized with the channel's other methods so two builders never get the same id; the
	 * first id of a channel is 0.
	 */
	private synchronized short nextId()
	{
		return idCounter++;
	}
	
	/**
	 * FIFO list of packets for one id; pollPacket takes from the head and puts mismatched packets
	 * back at the tail.
	 */
	private class PacketQueue
	{
		private LinkedList<ByteBuffer> packets;
		
		public PacketQueue()
		{
			packets = new LinkedList<ByteBuffer>();
		}
	
		/**
		 * LinkedList.get(0) throws on an empty list; pollPacket calls this only for queues that
		 * hold at least one packet.
		 */
		public ByteBuffer takeFirst()
		{
			ByteBuffer packetBuffer = packets.get(0);
			packets.remove(0);
			return packetBuffer;
		}
		
		public void addPacket(ByteBuffer refPacket)
		{
			packets.add(refPacket);
		}
		
		public boolean isEmpty()
		{
			return (packets.size() == 0);
		}
	}
			
}

private class EventResult
{
	/**
	 * Stays EVT_TYPE_UNDEF unless readInventoryEvent found an event AVP.
	 */
	private EventType eventType = EventType.EVT_TYPE_UNDEF;
	private TagRecord tag;
	/**
	 * True once the closing status has been read; the worker stops after dispatching this result.
	 */
	private boolean finished;
	
	public EventResult(TagRecord tag, boolean finished)
	{
		this.tag  = tag;
		this.finished = finished;
	}
	
	public boolean isFinished()
	{
		return finished;
	}
	
	public EventType getEventType()
	{
		return eventType;
	}
	
	public void setEventType(EventType type)
	{
		eventType = type;
	}
	
	public TagRecord getTag()
	{
		return tag;
	}
}

private class InventoryResult
{
	private ArrayList<TagRecord> tags;
	/**
	 * True only when the packet's status AVP read Status_OK.
	 */
	private boolean complete;
	
	public InventoryResult(ArrayList<TagRecord> tags, boolean complete)
	{
		this.tags = tags;
		this.complete = complete;
	}
	
	public boolean isComplete()
	{
		return complete;
	}
	
	public ArrayList<TagRecord> getTags()
	{
		return tags;
	}
}

/**
 * Reads one packet AVP by AVP. Each read method expects its AVP at the current position; when the
 * name or size does not fit, it goes back and re-reads that AVP as a status, so an error reply
 * from the reader becomes the exception message.
 */
private class ResponseParser
{
	private ByteBuffer buffer;
	
	public ResponseParser(byte[] data)
	{
		buffer = ByteBuffer.wrap(data);
	}
	
	/**
	 * Checks that the AVP at the current position is the command AVP for command_code, in the
	 * layout appendCommand writes: length 8, name 1, value the command code.
	 */
	private boolean checkHeader(short command_code)
	{
		int initialPos = buffer.position();
			
		try
		{
			// skips the first 2 bytes of the AVP
			buffer.position(initialPos + 2);
		}
		catch (IllegalArgumentException ex)
		{
			return false;
		}
		
		try
		{
			// retrieves lenght of the frame
			short length = (short)(buffer.getShort() - 6);

			if(length != 2)
				return false;

			short name = buffer.getShort(); // retrieves name of the frame
			
			if(name != 1)
				return false; 

			name = buffer.getShort();
			
			return(name == command_code);
		}
		catch (BufferUnderflowException e)
		{
			return false;
		}
	}
	
	/**
	 * Checks the 10-byte reply header for version 1 and the given id. On success the whole header
	 * is consumed; on failure the position is restored.
	 */
	private boolean checkCommandHeader(short command_code)
	{
		int pos = buffer.position();
		// Fewer than 10 bytes from the current position cannot hold a header, so the check fails
		// without moving.
		if(buffer.capacity() - pos < 10) //are there at least 10 bytes available at the current position?
			return false;
		
		short version;
		short cmdNumber;
		try
		{
			version = buffer.getShort();
			cmdNumber = buffer.getShort();
		}
		catch (BufferUnderflowException ex)
		{
			buffer.position(pos);
			return false;
		}
		// Bytes 4-7 must equal the same constant that startCommand writes into the frames it
		// sends.
		int magic = buffer.getInt();
		//checks the version, the command id and the magic number
		if(version == 1 && cmdNumber == (command_code) && magic == 0x5358)
		{
			try
			{
				// Consumes the frame length so the next read starts at the command AVP.
				buffer.getShort();
				return true;
			}
			catch (BufferUnderflowException ex)
			{
			}
		}
		buffer.position(pos);
		return false;
	}
	
	
	private int capacity()
	{
		return buffer.capacity();
	}
	
	/**
	 * Returns text instead of throwing: "Status_OK" for code 0 and, for anything else, a string
	 * beginning with "@ ", which callers throw as the error message.
	 */
	private String readStatus()
	{
		int initialPosition = buffer.position();
		try
		{
			// Skips the 2 reserved bytes of the AVP head.
			buffer.position(initialPosition + 2);
		}
		catch (IllegalArgumentException ex)
		{
			return "@ AVP_ERROR[101]";
		}
		try
		{
			//Сдвигаемся на скаляр, 
			//поскольку нужно получить код а не скаляр = длину самой Avp.
			buffer.getShort();
		}
		catch (BufferUnderflowException ex)
		{
			return "@ AVP_ERROR[102]";
		}
		
		//getting the next 2 bytes after that of the Length
		short name;
		try
		{
			name = buffer.getShort();
		}
		catch (BufferUnderflowException ex)
		{
			return "@ AVP_ERROR[103]";
		}
		
		// A status AVP has name 2; any other AVP here gives "@ Internal Error!".
		if(name != 2)
		{
			return "@ Internal Error!";
		}
		
		short code;
		try
		{
			code = buffer.getShort();
		}
		catch (BufferUnderflowException ex)
		{
			return "@ AVP_ERROR[104]";
		}
		
		// Unlisted codes give "@ Generic Error".
		switch(code)
		{
		case 0:
			return "Status_OK";
		case 183:
			return "@ Power value out of range";
		case 100:
			return "@ Channel Name exist";
		case 101:
			return "@ Channel address already in use";
		case 102:
			return "@ Unknown Error";
		case 103:
			return "@ Bad Channel";
		case 104:
			return "@ Invalid Source Name";
		case 105:
			return "@ Invalid Channel Name";
		case 106:
			return "@ To many Channels";
		case 107:
			return "@ To many Sources";
		case 109:
			return "@ Source not in Channel";
		case 110:
			return "@ Bad timer value";
		case 111:
			return "@ Trigger name exist";
		case 112:
			return "@ To many Triggers";
		case 113:
			return "@ Bad Trigger";
		case 114:
			return "@ Bad Address";
		case 115:
			return "@ Invalid Protocol";
		case 116:
			return "@ Bad Port Address";
		case 117:
			return "@ Can't connect to server";
		case 118:
			return "@ Invalid Trigger Name";
		case 119:
			return "@ Invalid Time";
		case 120:
			return "@ Source not found";
		case 121:
			return "@ Trigger not found";
		case 122:
			return "@ Channel not found";
		case 123:
			return "@ Bad ReadPoint";
		case 124:
			return "@ Channel busy";
		case 125:
			return "@ Trigger busy";
		case 126:
			return "@ Internal Filesystem error";
		case 127:
			return "@ Invalid Command";
		case 128:
			return "@ Bad Parameter's value";
		case 129:
			return "@ Notify Server not ready";
		case 200:
			return "@ Invalid parameter";
		case 201:
			return "@ Logical Source disabled";
		case 202:
			return "@ Tag not present";
		case 203:
			return "@ Error writing in Tag";
		case 204:
			return "@ Error Reading Tag";
		case 205:
			return "@ Bad Tag's address";
		case 206:
			return "@ Invalid function";
		case 207:
			return "@ Select/Unselect error";
		case 209:
			return "@ Tag Locked";
		case 210:
			return "@ Unsupported";
		case 211:
			return "@ Power Error";
		case 212:
			return "@ Non Specific Error";
		case 213:
			return "@ Kill Tag Error";
		case 214:
			return "@ Channels Fulls";
		case 215:
			return "@ Error Matching ReadPoint";
		default:
			return "@ Generic Error";
		}
	}	
	
	private int position()
	{
		return buffer.position();
	}
	
	private void seek(int position)
	{
		buffer.position(position);
	}
	
	/**
	 * Reads an int AVP with the given name. Example: an int AVP has length 10, and 10 - 6 = 4
	 * passes; a status AVP of length 8 gives 2, so it is re-read as a status and its text is
	 * thrown.
	 */
	private int readInt(short name) throws ReaderException
	{
		int pos = buffer.position();
		
		try
		{
			buffer.position(pos + 2);
		}
		catch (IllegalArgumentException e)
		{
			throw new ReaderException("@ AVP_ERROR[117]");
		}
		
		short length;
		try
		{
			length = buffer.getShort();
		}
		catch (BufferUnderflowException ex)
		{
			throw new ReaderException("@ AVP_ERROR[118]");
		}
		
		if ((short) (length - 6) != 4)
		{
			//goes back to the beginning position
			buffer.position(pos);
			String errorCode = this.readStatus();
			
			throw new ReaderException(errorCode);
		}
		
		short read_name;
		
		try
		{
			read_name = buffer.getShort();
		}
		catch (BufferUnderflowException ex)
		{
			throw new ReaderException("@ AVP_ERROR[119]");
		}
		
		if(read_name != name)
		{
			//goes back to previous position
			buffer.position(pos);
			String errorCode = this.readStatus();
			
			throw new ReaderException(errorCode);
		}
		
		try
		{
			return buffer.getInt();
		}
		catch (BufferUnderflowException ex)
		{
			// Also restores the position before re-reading the AVP as a status.
			buffer.position(pos);
			String errorCode = this.readStatus();
			
			throw new ReaderException(errorCode);
		}
	}
	
	/**
	 * Same checks as readInt for a short AVP of total length 8.
	 */
	private short readShort(short name) throws ReaderException
	{
		int pos = buffer.position();
	
		try
		{
			buffer.position(pos + 2);
		}
		catch(IllegalArgumentException e)
		{
			throw new ReaderException("@ AVP_ERROR[123]");
		}
		
		short length;
		try
		{
			length = buffer.getShort();
		}
		catch (BufferUnderflowException ex)
		{
			throw new ReaderException("@ AVP_ERROR[124]");
		}
		
		// The cast keeps the comparison in short range when the length field holds a large value.
		if((short) (length - 6) != 2)
		{
			buffer.position(pos);
			String errorCode = readStatus();
			
			throw new ReaderException(errorCode);
		}
		
		short read_name;
		try
		{
			read_name = buffer.getShort();
		}
		catch (BufferUnderflowException ex)
		{
			throw new ReaderException("@ AVP_ERROR[125]");
		}
		
		if(read_name != name)
		{
			buffer.position(pos);
			String errorCode = readStatus();
			
			throw new ReaderException(errorCode);
		}
		
		try
		{
			return buffer.getShort();
		}
		catch (BufferUnderflowException ex)
		{
			throw new ReaderException("@ AVP_ERROR[126]");
		}
	}
	
	/**
	 * Reads a byte AVP whose value may hold at most max_size bytes; readInventoryEvent uses it
	 * with limits such as 4 for phase and 2 for RSSI.
	 */
	private byte[] readBoundedBytes(short name, int max_size) throws ReaderException
	{
		int pos = buffer.position();
		
		try
		{
			buffer.position(pos + 2);
		}
		catch (IllegalArgumentException e)
		{
			throw new ReaderException("@ AVP_ERROR[105]");
		}
		
		short length;
		try
		{
			// The value length, the AVP length minus the 6-byte head.
			length = (short) (buffer.getShort() - 6);
		}
		catch (BufferUnderflowException ex)
		{
			throw new ReaderException("@ AVP_ERROR[106]");
		}
		
		short read_name;
		try
		{
			read_name = buffer.getShort();
		}
		catch (BufferUnderflowException ex)
		{
			throw new ReaderException("@ AVP_ERROR[107]");
		}
		
		if(read_name != name)
		{
			buffer.position(pos);
			String errorCode = this.readStatus();
			
			throw new ReaderException(errorCode);
		}
		
		// the tag id is never bounded
		if((name != 17) && length > max_size)
		{
			buffer.position(pos);
			String errorCode = this.readStatus();
			
			throw new ReaderException(errorCode);
		}
		
		byte[] array;
		try
		{
			array = new byte[length];
			// An AVP length larger than the bytes left underflows, and that too is reported
			// through readStatus.
			buffer.get(array, 0, length);
	
			return array;
		}
		catch (BufferUnderflowException ex)
		{
			buffer.position(pos);
			String errorCode = this.readStatus();
			
			throw new ReaderException(errorCode);
		}
	}
	
	/**
	 * Like readBoundedBytes but with no size limit, used for an id read without a length AVP.
	 */
	protected byte[] readRawBytes(short name) throws ReaderException
	{
		int pos = buffer.position();
		
		try
		{
			buffer.position(pos + 2);
		}
		catch (IllegalArgumentException ex)
		{
			throw new ReaderException("@ AVP_ERROR[108]");
		}
		
		short length;
		try
		{
			length = (short) (buffer.getShort() - 6);
		}
		catch (BufferUnderflowException ex)
		{
			throw new ReaderException("@ AVP_ERROR[109]");
		}
		
		short read_name;
		try
		{
			read_name = buffer.getShort();
		}
		catch (BufferUnderflowException ex)
		{
			throw new ReaderException("@ AVP_ERROR[110]");
		}
		
		if(read_name != name)
		{
			buffer.position(pos);
			String errorCode = this.readStatus();
			
			throw new ReaderException(errorCode);
		}
		
		byte[] array;
		try
		{
			array = new byte[length];
			buffer.get(array, 0, length);
			
			return array;
		}
		catch (BufferUnderflowException ex)
		{
			buffer.position(pos);
			String errorCode = this.readStatus();
			
			throw new ReaderException(errorCode);
		}
	}
	
	/**
	 * Reads an AVP of 8 value bytes: whole seconds, then microseconds, both ints.
	 */
	private long readTimestamp(short name) throws ReaderException
	{
		int pos = buffer.position();
		
		try
		{
			buffer.position(pos + 2);
		}
		catch (IllegalArgumentException ex)
		{
			throw new ReaderException("@ AVP_ERROR[111]");
		}
		
		short length;
		try
		{
			length = buffer.getShort();
		}
		catch (BufferUnderflowException ex)
		{
			throw new ReaderException("@ AVP_ERROR[112]");
		}
		
		if((short)(length - 6) != 8)
		{
			buffer.position(pos);
			String errorCode = this.readStatus();
			
			throw new ReaderException(errorCode);
		}
		
		short read_name;
		try
		{
			read_name = buffer.getShort();
		}
		catch (BufferUnderflowException ex)
		{
			throw new ReaderException("@ AVP_ERROR[113]");
		}
		
		if(read_name != name)
		{
			buffer.position(pos);
			String errorCode = this.readStatus();
			
			throw new ReaderException(errorCode);
		}
		
		try
		{
			int fullseconds = buffer.getInt();
			int microseconds = buffer.getInt();
			
			// Widening to long before multiplying keeps large second counts from overflowing int.
			// Example: 2 s and 500000 µs give 2000 + 500 = 2500 ms.
			return ((long)fullseconds * 1000 + (microseconds / 1000));
		}
		catch (BufferUnderflowException ex)
		{
			buffer.position(pos);
			String errorCode = this.readStatus();
			
			throw new ReaderException(errorCode);
		}
	}
	
	/**
	 * Reads a zero-terminated string AVP; max_length bounds the value length, terminator included.
	 */
	private String readString(short name, int max_length) throws ReaderException
	{
		int pos = buffer.position();
		
		try
		{
			buffer.position(pos + 2);
		}
		catch (IllegalArgumentException ex)
		{
			throw new ReaderException("@ AVP_ERROR[127]");
		}
		
		short length;
		try
		{
			length = (short) (buffer.getShort() - 6);
		}
		catch (BufferUnderflowException ex)
		{
			throw new ReaderException("@ AVP_ERROR[128]");
		}
		
		short read_name;
		try
		{
			read_name = buffer.getShort();
		}
		catch (BufferUnderflowException ex)
		{
			throw new ReaderException("@ AVP_ERROR[129]");
		}
		
		if(read_name != name)
		{
			buffer.position(pos);
			String errorCode = this.readStatus();
			
			throw new ReaderException(errorCode);
		}
		
		if(length > max_length)
		{
			buffer.position(pos);
			String errorCode = this.readStatus();
			
			throw new ReaderException(errorCode);
		}
		
		byte[] array = null;
		try
		{
			// Example: "Ant0" comes in an AVP of length 11; 11 - 6 = 5, so 4 bytes are the text
			// and the fifth is the terminator.
			array = new byte[length - 1];
			buffer.get(array, 0, length - 1);
		}
		catch (BufferUnderflowException ex)
		{
			buffer.position(pos);
			String errorCode = this.readStatus();
			
			throw new ReaderException(errorCode);
		}
	
		// Decoded with the platform's default charset.
		String text = new String(array);
		// skips the string terminator
		try
		{
			// Consumes the terminator; an underflow here is ignored, so a string that ends exactly
			// at the buffer end still parses.
			buffer.get(array, 0, 1);
		}
		catch (BufferUnderflowException ex)
		{
			
		}
		
		return text;
	}
	
	/**
	 * Parses a single-shot inventory whose AVPs all sit in one packet, looping until the position
	 * reaches the end. It returns the tags when the closing status is Status_OK and otherwise
	 * throws that status text.
	 */
	private ArrayList<TagRecord> parseInventoryTags(InventorySource source, boolean is_antenna_name_enabled,
			boolean is_multi_read_enabled, boolean is_filter_enabled, boolean is_phase_enabled,
			boolean is_rssi_enabled, ReadOptions options) throws ReaderException
	{
		TagType tag_type = TagType.TYPE_4;
		byte[] epc = new byte[] { 0x00, 0x00 };
		// Defaults given to any tag built before the matching AVP is read, for example a zero
		// phase when only RSSI is enabled.
		byte[] filterData = new byte[] { 0x00, 0x00 };
		byte[] phaseBuffer = new byte[] { 0x00, 0x00, 0x00, 0x00 };
		byte[] rssiBuffer = new byte[] { 0x00, 0x00 };
		short optionMode = ReadOptions.ReadMode.NONE.getCode();
		ArrayList<TagRecord> response_tags = new ArrayList<TagRecord>();
		Date last_date = null;
		short filterLength = 4;
		byte[] optionData = null;
		short optionDataLength = 0;
		short tagDataLength = 0x0C;
		// With antenna names enabled, every tag starts with a bare id AVP, so the loop starts and
		// restarts in state 7.
		int state = is_antenna_name_enabled ? 0x07 : 0x00;
		short tagIndex = 0;
		short optionResult = 0;
		int pos = 0;
		// Kept if the packet ends with no status AVP, so such a reply throws "@ CommERR[25]".
		String status = "@ CommERR[25]";
		String antennaName = "";
		
		while(buffer.position() < buffer.capacity())
		{
			switch (state)
			{
			case 0x00: 	// Read source name
				try
				{
					pos = buffer.position();
					if(!readString((short) 251, 256).equals(source.getName()))
						throw new ReaderException("@ CommERR[26]");
					state = 0x01;
				}
				catch (ReaderException e)
				{
					buffer.position(pos);
					// A missing or different source name marks the end of the tags; the AVP there
					// is read as the status.
					state = 0x06;
				}
				break;
				
			case 0x01: // Read antenna name
				try
				{
					antennaName = readString((short) 34, 5);
					state = 0x02;
				}
				catch (ReaderException e)
				{
					throw new ReaderException("@ CommERR[27]");
				}
				break;
				
			case 0x02:
				try 
				{
					last_date = new Date(readTimestamp((short) 16));
					state = 0x03;
				} 
				catch (ReaderException e)
				{
					throw new ReaderException("@ CommERR[28]");
				}
				break;
				
			case 0x03: 	// Read the tag type
				try
				{
					short tagType = readShort((short) 18);
					switch (tagType) {
					case 0:
						tag_type = TagType.TYPE_0;
						break;
					case 1:
						tag_type = TagType.TYPE_1;
						break;
					case 2:
						tag_type = TagType.TYPE_2;
						break;
					case 3:
						tag_type = TagType.TYPE_3;
						break;
					case 4:
						tag_type = TagType.TYPE_4;
						break;
					case 5:
						tag_type = TagType.TYPE_5;
						break;
					}
				}
				catch (ReaderException e)
				{
					throw new ReaderException("@ CommERR[30]");
				}
				state = 0x04;
				break;
				
			case 0x04: 	// Read Tag Data Length
				try
				{
					tagDataLength = readShort((short) 15);
					state = 0x05;	
				}
				catch (ReaderException e)
				{
					throw new ReaderException("@ CommERR[29]");
				}
				break;
				
			case 0x05: 	// Get Tag's EPC
				try
				{
					pos = buffer.position();
					epc = readBoundedBytes((short) 17, tagDataLength);
					if (is_multi_read_enabled)
						state = 0x08;
					else if (is_filter_enabled)
						state = 0x09;
					else if (is_phase_enabled)
						state = 0x0B;
					else if (is_rssi_enabled)
						state = 0x0C;
					else if (options.getReadMode() != ReadOptions.ReadMode.NONE)
						state = 0x0D;
					else
					{
						response_tags.add(new TagRecord(epc, tag_type, (short) epc.length, source, antennaName, last_date));
						state = 0x00;
					}
				}
				catch (ReaderException e)
				{
					throw new ReaderException("@ CommERR[31]");
				}
				break;
				
			case 0x06:
				status = readStatus();
				// Moving to the end stops the loop after the status, whatever bytes follow.
				buffer.position(buffer.capacity());// go to the buffer end
				break;
				
			case 0x07: // tag id without source name
				tag_type = TagType.TYPE_3;
				try
				{
					pos = buffer.position();
					epc = readRawBytes((short) 17);
					if (is_multi_read_enabled)
						state = 0x08;
					else if (is_filter_enabled)
						state = 0x09;
					else if (is_phase_enabled)
						state = 0x0B;
					else if (is_rssi_enabled)
						state = 0x0C;
					else if (options.getReadMode() != ReadOptions.ReadMode.NONE)
						state = 0x0D;
					else
					{
						response_tags.add(new TagRecord(epc, tag_type, (short) epc.length, source, "Ant0", last_date));
						// Stays in state 7 so the next AVP is read as another id or, on failure,
						// as the status.
						state = 0x07;
					}
					antennaName = "Ant0";
				}
				catch (ReaderException e)
				{
					antennaName = "Ant0";
					// Going back lets state 6 read the AVP that was not an id as the status.
					buffer.position(pos);
					state = 0x06;
				}
				break;
				
			case 0x08: // tag index
				try
				{
					tagIndex = readShort((short) 122);
					if (is_filter_enabled)
						state = 0x09;
					else if (is_phase_enabled)
						state = 0x0B;
					else if (is_rssi_enabled)
						state = 0x0C;
					else if (options.getReadMode() != ReadOptions.ReadMode.NONE)
						state = 0x0D;
					else
					{
						response_tags.add(new TagRecord(epc, tag_type, (short) epc.length, source, antennaName, tagIndex, null, last_date));
						state = is_antenna_name_enabled ? 0x07 : 0x00;
					}
				}
				catch (ReaderException e)
				{
					throw new ReaderException("@ CommERR[32]");
				}
				break;
				
			case 0x09: // Read Filter Tag Data length
				try
				{
					filterLength = readShort((short) 80);
					// A zero filter length still goes to state 10 whenever phase, RSSI or a read
					// option follows, so a filter data AVP is read before them.
					if (filterLength != 0 || is_phase_enabled || is_rssi_enabled)
						state = 0x0A;
					else if (options.getReadMode() != ReadOptions.ReadMode.NONE)
						state = 0x0A;
					else
					{
						response_tags.add(new TagRecord(epc, tag_type, (short) epc.length, source, antennaName, tagIndex, null, last_date));
						state = is_antenna_name_enabled ? 0x07 : 0x00;
					}
				}
				catch (ReaderException e)
				{
					throw new ReaderException("@ CommERR[33]");
				}
				break;
				
			case 0x0A: // Read Filter Tag Data
				try
				{
					filterData = readBoundedBytes((short) 77, filterLength);
					if (is_phase_enabled)
						state = 0x0B;
					else if (is_rssi_enabled)
						state = 0x0C;
					else if (options.getReadMode() != ReadOptions.ReadMode.NONE)
						state = 0x0D;
					else
					{
						response_tags.add(new TagRecord(epc, tag_type, (short) epc.length, source, antennaName, tagIndex, filterData, last_date));
						state = is_antenna_name_enabled ? 0x07 : 0x00;
					}
				}
				catch (ReaderException e)
				{
					throw new ReaderException("@ CommERR[34]");
				}
				break;
				
			case 0x0B: // AVP PHASE
				try
				{
					phaseBuffer = readBoundedBytes((short) 124, 4);
					if (is_rssi_enabled)
						state = 0x0C;
					else if (options.getReadMode() != ReadOptions.ReadMode.NONE)
						state = 0x0D;
					else
					{
						response_tags.add(new TagRecord(epc, tag_type, (short) epc.length, source, antennaName, tagIndex, filterData, phaseBuffer, last_date));
						state = is_antenna_name_enabled ? 0x07 : 0x00;
					}
				}
				catch (ReaderException e)
				{
					throw new ReaderException("@ CommERR[35]");
				}
				break;
				
			case 0x0C: // AVP RSSI
				try
				{
					rssiBuffer = readBoundedBytes((short) 125, 2);
					if (options.getReadMode() != ReadOptions.ReadMode.NONE)
						state = 0x0D;
					else
					{
						response_tags.add(new TagRecord(epc, tag_type, (short) epc.length, source, antennaName, tagIndex, filterData, phaseBuffer, rssiBuffer, last_date));
						state = is_antenna_name_enabled ? 0x07 : 0x00;
					}
				}
				catch (ReaderException e)
				{
					throw new ReaderException("@ CommERR[36]");
				}
				break;
				
			case 0x0D: // read option code
				try
				{
					byte code = readBoundedBytes((short) 121, 1)[0];
					state = 0x0E;
					optionMode = code;
				}
				catch (ReaderException e)
				{
					throw new ReaderException("@ CommERR[36_a]");
				}
				break;
				
			case 0x0E: // read option result
				try
				{
					optionResult = readShort((short) 131);
					if (options.getReadMode() == ReadOptions.ReadMode.G2READ && optionResult == 0)
						state = 0x0F;
					else
					{
						response_tags.add(new TagRecord(epc, tag_type, (short) epc.length, source, antennaName, tagIndex, filterData, phaseBuffer, rssiBuffer, last_date, optionMode, optionResult, null));
						state = is_antenna_name_enabled ? 0x07 : 0x00;
					}
				}
				catch (ReaderException e)
				{
					throw new ReaderException("@ CommERR[36_b]");
				}
				break;
				
			case 0x0F: // read option data length
				try
				{
					switch (options.getReadMode())
					{
					case G2READ:
						optionDataLength = readShort((short) 80);
						state = 0x10;
						break;
					case G2WRITE:
						response_tags.add(new TagRecord(epc, tag_type, (short) epc.length, source, antennaName, tagIndex, filterData, phaseBuffer, rssiBuffer, last_date, optionMode, optionResult, optionData));
						optionDataLength = 0;
						state = is_antenna_name_enabled ? 0x07 : 0x00;
						break;
					default:
						response_tags.add(new TagRecord(epc, tag_type, (short) epc.length, source, antennaName, tagIndex, filterData, phaseBuffer, rssiBuffer, last_date, optionMode, optionResult, optionData));
						optionDataLength = 0;
						state = is_antenna_name_enabled ? 0x07 : 0x00;
						break;
					}
				}
				catch (ReaderException e)
				{
					throw new ReaderException("@ CommERR[36_c]");
				}
				break;
				
			case 0x10: // read option data
				try
				{
					switch (options.getReadMode())
					{
					case G2READ:
						optionData = readBoundedBytes((short) 77, optionDataLength);
						response_tags.add(new TagRecord(epc, tag_type, (short) epc.length, source, antennaName, tagIndex, filterData, phaseBuffer, rssiBuffer, last_date, optionMode, optionResult, optionData));
						state = is_antenna_name_enabled ? 0x07 : 0x00;
						break;
					case G2WRITE:
						optionData = null;
						response_tags.add(new TagRecord(epc, tag_type, (short) epc.length, source, antennaName, tagIndex, filterData, phaseBuffer, rssiBuffer, last_date, optionMode, optionResult, null));
						state = is_antenna_name_enabled ? 0x07 : 0x00;
						break;
					default:
						optionData = null;
						response_tags.add(new TagRecord(epc, tag_type, (short) epc.length, source, antennaName, tagIndex, filterData, phaseBuffer, rssiBuffer, last_date, optionMode, optionResult, null));
						state = is_antenna_name_enabled ? 0x07 : 0x00;
						break;
					}
				}
				catch (ReaderException e)
				{
					throw new ReaderException("@ CommERR[36_d]");
				}
				break;
				
			default:
				break;
			}
		}
		
		// Any status other than Status_OK discards the tags parsed so far.
		if (!status.equals("Status_OK"))
			throw new ReaderException(status);
		
		return response_tags;
	}
	
	/**
	 * Parses one reply in the worker's non-event mode. Only source, antenna, timestamp, type, id,
	 * index and filter AVPs are handled here, with the multi-read index in state 7. The result
	 * reports whether the status was Status_OK.
	 */
	protected InventoryResult parseInventory(InventorySource source,
			boolean is_multi_read_enabled, boolean is_filter_enabled)
			throws ReaderException{

		TagType tag_type = TagType.TYPE_4;
		byte[] epc = new byte[] { 0x00, 0x00 };
		ArrayList<TagRecord> response_tags = new ArrayList<TagRecord>();
		String status = "@ CommERR[43]";
		String antennaName = "";
		Date last_date = null;
		short tagDataLength = 0x0C;
		int state = 0x00;
		short filterLength = 0;
		short tagIndex = 0;
		int pos = 0;
		
		while(buffer.position() < buffer.capacity())
		{
		
		switch (state)
		{
		case 0x00: 	// Read source name
			try
			{
				// Saved so a failed source read can go back and read the same AVP as the status.
				pos = position();
				if(!readString((short) 251, 256).equals(source.getName()))
					throw new ReaderException("@ CommERR[11]");
				state = 0x01;
			}
			catch (ReaderException e)
			{
				seek(pos);
				state = 0x06;
			}
			break;
			
		case 0x01: // Read antenna name	
			try
			{
				antennaName = readString((short) 34, 5);
				state = 0x02;
			}
			catch (ReaderException e)
			{
				throw new ReaderException("@ CommERR[45]");
			}
			break;
			
		case 0x02: 
			try 
			{
				last_date = new Date(readTimestamp((short) 16));
				state = 0x03;
			} 
			catch (ReaderException e)
			{
				throw new ReaderException("@ CommERR[46]");
			}
			break;
			
		case 0x03: 	// Read the tag type
			try
			{
				short tagType = readShort((short) 18);
				switch (tagType) {
				case 0:
					tag_type = TagType.TYPE_0;
					break;
				case 1:
					tag_type = TagType.TYPE_1;
					break;
				case 2:
					tag_type = TagType.TYPE_2;
					break;
				case 3:
					tag_type = TagType.TYPE_3;
					break;
				case 4:
					tag_type = TagType.TYPE_4;
					break;
				case 5:
					tag_type = TagType.TYPE_5;
					break;
				}
			}
			catch (ReaderException e)
			{
				throw new ReaderException("@ CommERR[48]");
			}
			state = 0x04;
			break;
			
		case 0x04: 	// Read Tag Data Length
			try
			{
				tagDataLength = readShort((short) 15);
				state = 0x05;	
			}
			catch (ReaderException e)
			{
				throw new ReaderException("@ CommERR[47]");
			}
			break;
			
		case 0x05: 	// Get Tag's EPC
			try
			{
				pos = position();
				epc = readBoundedBytes((short) 17, tagDataLength);
				if (is_multi_read_enabled)
					state = 0x07;
				else if (is_filter_enabled)
					state = 0x09;
				else{
					response_tags.add(new TagRecord(epc, tag_type, (short) epc.length, source, antennaName));
					state = 0x00;
				}
			}
			catch (ReaderException e)
			{
				throw new ReaderException("@ CommERR[49]");
			}
			break;
           
		case 0x06:
			status = readStatus();
			seek(buffer.capacity());// go to the buffer end
			// continue skips the rest of the loop body; with the position at the end, the loop
			// exits.
			continue;
				
		case 0x07: // tag index
			try {
				tagIndex = readShort((short) 122);
				if (is_filter_enabled)
					state = 0x09;
				else {
					response_tags.add(new TagRecord(epc, tag_type,
							(short) epc.length, source, antennaName,
							tagIndex));
					state = 0x00;
				}
			} catch (ReaderException e) {
				throw new ReaderException("@ CommERR[50]");
			}
			break;
	     
		case 0x09: // Read Filter Tag Data length
			try
			{
				filterLength = readShort((short) 80);
				if (filterLength == 0)
				{
					response_tags.add(new TagRecord(epc, tag_type, (short) epc.length, source, antennaName, tagIndex));
					state = 0x00;
				}
				else
					state = 0x0A;
			}
			catch (ReaderException e)
			{
				throw new ReaderException("@ CommERR[51]");
			}
			break;
			
		case 0x0A: // Read Filter Tag Data
			try
			{
				byte[] data = readBoundedBytes((short) 77, filterLength);
				// Only the filtered branch passes the timestamp read in state 2 to the tag.
				response_tags.add(new TagRecord(epc, tag_type, (short) epc.length, source, antennaName, tagIndex, data, last_date));
				state = 0x00;
			}
			catch (ReaderException e)
			{
				throw new ReaderException("@ CommERR[52]");
			}
			break;
			
		default:
			continue;
		}
		}
		
		// A status other than Status_OK, or none at all, leaves the result incomplete, so the
		// worker keeps waiting for further replies.
		return new InventoryResult(response_tags, status.equals("Status_OK"));
	}
			
}

/**
 * Builds one command frame. Calls must come in order: startCommand, then appendCommand, then any
 * AVPs, then setLength with the total. Each append returns its AVP size, so callers add them to 10
 * to get the frame length.
 */
private class CommandBuilder
{
	private ByteBuffer buffer;
	/**
	 * Counts startCommand calls on this builder.
	 */
	private short sequence;
	private int payloadSize;
	
	public CommandBuilder()
	{
		sequence = 0;
		payloadSize = 0;
	}
	
	/**
	 * Grows the frame by copying it into an array 6 bytes longer than the data, then writes the
	 * AVP at the old end. Example: a 4-byte id gives a 10-byte AVP.
	 */
	private short appendBytes(short name, byte[] data)
	{
		// The capacity is the end of the frame, because every append leaves the buffer exactly
		// full.
		int position = buffer.capacity();
		byte[] previous = buffer.array();
		byte[] temp = new byte[previous.length + data.length +6];
		System.arraycopy(previous, 0, temp, 0, previous.length);
		buffer = ByteBuffer.wrap(temp);
		buffer.position(position);
		buffer.putShort((short)0);
		buffer.putShort((short)(data.length+6));
		buffer.putShort(name);
		buffer.put(data);
		
		return (short) (data.length + 6);
	}
	
	/**
	 * An int AVP is always 10 bytes: the 6-byte head plus 4 value bytes.
	 */
	private short appendInt(short name, int data)
	{
		int position = buffer.capacity();
		byte[] previous = buffer.array();
		byte[] temp = new byte[previous.length + 4 + 6];
		System.arraycopy(previous, 0, temp, 0, previous.length);
		buffer = ByteBuffer.wrap(temp);
		buffer.position(position);
		buffer.putShort((short)0);
		buffer.putShort((short)(4+6));
		buffer.putShort(name);
		buffer.putInt(data);
		
		return (short) (4+6);
	}
	
	/**
	 * A short AVP is always 8 bytes: the 6-byte head plus 2 value bytes.
	 */
	private short appendShort(short name, short data)
	{
		int position = buffer.capacity();
		byte[] previous = buffer.array();
		byte[] temp = new byte[previous.length + 2 + 6];
		System.arraycopy(previous, 0, temp, 0, previous.length);
		buffer = ByteBuffer.wrap(temp);
		buffer.position(position);
		buffer.putShort((short)0);
		buffer.putShort((short) (2+6));
		buffer.putShort(name);
		buffer.putShort(data);
		
		return (short) (2+6);
	}
	
	/**
	 * Adds a zero-terminated string AVP. Its size is counted in chars, so each char must encode to
	 * one byte for getBytes to fill it exactly. Example: "Source_0" gives 8 + 1 + 6 = 15 bytes.
	 */
	private short appendString(short name, String data)
	{
		int position = buffer.capacity();
		byte[] previous = buffer.array();
		byte[] temp = new byte[previous.length + data.length() + 1 + 6];
		System.arraycopy(previous, 0, temp, 0, previous.length);
		buffer = ByteBuffer.wrap(temp);
		buffer.position(position);
		buffer.putShort((short)0);
		buffer.putShort((short)(data.length() + 1 + 6));
		buffer.putShort(name);
		buffer.put(data.getBytes());
		buffer.put((byte)0);
		
		return (short) (data.length() + 1 + 6);
	}
	
	
	/**
	 * Writes at the fixed offset 8 of the header; writeFrame sends the whole array, so the
	 * position left behind does not matter.
	 */
	private void setLength(short value)
	{
		buffer.position(8);
		buffer.putShort(value);
	}
	
	/**
	 * Fills bytes 10-17 of the 18 that startCommand allocated, so it must run right after
	 * startCommand and before any AVP is appended.
	 */
	public short appendCommand(short name)
	{
		buffer.putShort((short)0);
		buffer.putShort((short)8);
		buffer.putShort((short)1);
		buffer.putShort(name);
		
		return 8;
	}
	
	/**
	 * Needs a connected channel, since the id comes from channel.nextId; every call takes a new
	 * id.
	 */
	public short startCommand()
	{
		//18 bytes: the 10 bytes header followed by the 8 bytes command AVP
		short id = channel.nextId();
		buffer = ByteBuffer.allocate(18);
		sequence ++;
		//a) protocol marker
		buffer.putShort((short)0x8001);
		//b) the command id
		buffer.putShort(id);
		//c) the magic number
		buffer.putInt(0x00005358);
		//skips the length field, written by setLength
		buffer.position(10);
		
		return id;
	}
	
	/**
	 * Replaces any frame under construction with one raw byte; writeFrame sees capacity 1 and
	 * skips its pre-write flush on serial and Bluetooth.
	 */
	public void setControl(ControlCode controlCode)
	{
		byte code[] = new byte[]{controlCode.getCode()};
		buffer = ByteBuffer.allocate(1);
		buffer.put(code);
	}
}

	/**
	 * Temporary listener that takes the place of the channel during abortInventory. It only
	 * watches the incoming bytes for ackPattern and notes that data arrived; nothing is queued or
	 * parsed.
	 */
	protected static class AckListener implements BtListener, EventListener, VCPSerialPortEventListener, BleListener
	{
		byte lastByte;
		/**
		 * The byte sequence whose arrival counts as the acknowledge; stopInventory feeds these
		 * same 8 bytes to the channel after its timeout.
		 */
		byte[] ackPattern = {0, 0, 0, 8, 0, 2, 0, 0};
		/**
		 * Kept across calls, so a pattern split over two data events still matches.
		 */
		int matchIndex = 0;
		byte[] rxBuffer = new byte[4096];
		boolean acknowledged = false;
		boolean pending = false;
		boolean closed = false;
		boolean dataReceived = false;
		/**
		 * Guards acknowledged and dataReceived between the link's callback thread and the thread
		 * waiting in abortInventory.
		 */
		final Object lock = new Object();
		final RfidReader reader;

		public AckListener(RfidReader reader)
		{
			this.reader = reader;
		}

		// looks for the acknowledge sequence in the received bytes
		private void processData(byte[] data)
		{
			Log.d(getClass().getSimpleName(), "\nTrovati " + data.length + " bytes:");
			synchronized (lock)
			{
				// Set for every chunk, even one without the pattern; abortInventory uses it to
				// restart its timeout.
				dataReceived = true;
			}
			int length = data.length;
			for (int i = 0; i < length; i++)
			{
				byte current = lastByte = data[i];
				if (ackPattern[matchIndex] == current)
				{
					// A full match sets acknowledged and clears dataReceived; any bytes left in
					// the chunk are not examined.
					if (matchIndex == ackPattern.length - 1)
					{
						synchronized (lock)
						{
							acknowledged = true;
							dataReceived = false;
							return;
						}
					}
					// The pattern matched one more byte; the next byte is compared with the
					// following pattern entry.
					matchIndex++;
				}
				else
				{
					// falls back to the longest start of the pattern that the bytes seen so far end
					// with, this one included: 00 before 00 00 00 08 leaves three zeros matched
					int next = matchIndex;
					while (next > 0 && !(ackPattern[next - 1] == current && ByteBuffer.wrap(ackPattern, 0, next - 1)
							.equals(ByteBuffer.wrap(ackPattern, matchIndex - next + 1, next - 1))))
						next--;
					matchIndex = next;
				}
			}
		}

		@Override
		public void onBtData(BtEvent evt)
		{
			processData(evt.getData());
		}

		@Override
		public void onBleData(BleEvent evt)
		{
			processData(evt.getData());
		}

		@Override
		public void onBleConnectionEvent(BleEvent evt)
		{
			// Connection events still reach the reader's listeners while the abort waits.
			reader.notifyListeners(evt);
			Log.d(getClass().getSimpleName(), "BLE Connection event called.");
		}

		/**
		 * Reads and clears the flag, so one received chunk restarts the abort timeout only once.
		 */
		public boolean consumeDataReceived()
		{
			synchronized (lock)
			{
				boolean received = dataReceived;
				dataReceived = false;
				return received;
			}
		}

		public boolean isAcknowledged()
		{
			synchronized (lock)
			{
				return acknowledged;
			}
		}

		@Override
		public void onDataEvent(VCPSerialPortEvent event)
		{
			processData(event.getData());
		}
	}

	/**
	 * Runs a continuous inventory on its own thread. Each pass reads one event, converts the
	 * result to InventoryTag and dispatches it, until the closing status arrives. inventoryRunning
	 * is cleared whenever that loop ends, a listener's exception included, and stopInventory and
	 * eventInventoryTag depend on it.
	 */
	private class InventoryWorker implements Runnable
	{
		/**
		 * Date 0 works as a marker: a missing timestamp becomes the epoch, and an epoch timestamp
		 * is replaced by the current time.
		 */
		private Date epoch = new Date(0L);
		private RfidReader reader;
		private short commandId;
		private InventorySource source;
		private boolean multiReadEnabled;
		private boolean filterEnabled;
		private boolean phaseEnabled;
		private boolean rssiEnabled;
		private boolean antennaNameEnabled;
		private boolean eventMode;
		private ReadOptions options;

		public InventoryWorker(RfidReader reader, InventorySource source, short commandId, boolean eventMode,
				boolean multiReadEnabled, boolean filterEnabled, boolean antennaNameEnabled, boolean phaseEnabled,
				boolean rssiEnabled, ReadOptions options)
		{
			this.reader = reader;
			this.commandId = commandId;
			this.source = source;
			this.multiReadEnabled = multiReadEnabled;
			this.filterEnabled = filterEnabled;
			this.phaseEnabled = phaseEnabled;
			this.rssiEnabled = rssiEnabled;
			this.antennaNameEnabled = antennaNameEnabled;
			this.eventMode = eventMode;
			this.options = options;
		}

		// a missing date gives the epoch, the epoch gives the current time
		private Date normalizeDate(Date date)
		{
			if (date == null)
				return epoch;
			return date.equals(epoch) ? Calendar.getInstance().getTime() : date;
		}

		@Override
		public void run()
		{
			ArrayList<InventoryTag> tags = new ArrayList<InventoryTag>();
			try
			{
				boolean running = true;
				while (running)
				{
					// eventMode carries the continuous flag; without it, the worker waits for
					// whole inventory replies to command 19.
					if (eventMode)
					{
						EventResult result;
						TagRecord tag;
						try
						{
							result = channel.readInventoryEvent(source, multiReadEnabled, filterEnabled,
									antennaNameEnabled, phaseEnabled, rssiEnabled, options);
							tag = result.getTag();
						}
						catch (Exception e)
						{
							// Any failure, the exception raised after an interrupt included, is
							// dropped and the next event is read.
							continue;
						}
						// The closing status stops the loop, but only after this pass's dispatch.
						if (result.isFinished())
							running = false;
						if (tag == null)
						{
							EventType type = result.getEventType();
							// The closing status returns a null tag with EVT_TYPE_UNDEF; continue
							// skips the dispatch, and the loop then ends because running is false.
							if (type == EventType.EVT_TYPE_UNDEF)
								continue;
							// An event becomes a one-byte InventoryTag that carries the event
							// code, so listeners receive it in the same stream as tags.
							tags.add(new InventoryTag(new byte[] { 0 }, "WPERS1170E13", (short) 0, TagStatus.DETECTED, type.getCode()));
						}
						else
						{
							try
							{
								tags.add(new InventoryTag(tag.getId(), source.getName(), tag.getLength(), TagType.TYPE_3,
										TagStatus.DETECTED, normalizeDate(tag.getTimestamp()), tag.getAntennaName(),
										tag.getPhase(), tag.getRssi(), tag.getAntennaName(), tag.getTagIndex(),
										tag.getOptionMode(), tag.getOptionResult(), tag.getOptionData()));
							}
							catch (ReaderException e)
							{
							}
						}
					}
					else
					{
						// A null after the ten-second wait is retried; only a Status_OK reply ends
						// this mode.
						ResponseParser response = channel.waitForMatchingPacket(commandId, (short) 19);
						if (response == null)
							continue;
						try
						{
							InventoryResult result = response.parseInventory(source, multiReadEnabled, filterEnabled);
							if (result.isComplete())
								running = false;
							ArrayList<TagRecord> read = result.getTags();
							int size = read.size();
							if (size > 0)
							{
								for (int i = 0; i < size; i++)
								{
									// Taking index 0 size times empties the list in order.
									TagRecord tag = read.remove(0);
									try
									{
										tags.add(new InventoryTag(tag.getId(), source.getName(), tag.getLength(),
												TagType.TYPE_3, TagStatus.DETECTED, normalizeDate(tag.getTimestamp()),
												tag.getAntennaName(), tag.getPhase(), tag.getTagIndex(),
												tag.getOptionMode(), tag.getOptionResult(), tag.getOptionData()));
									}
									catch (ReaderException e)
									{
									}
								}
							}
						}
						catch (ReaderException e)
						{
						}
					}
					// The list is cleared after each dispatch, so each event holds only this
					// pass's tags.
					reader.dispatchInventory(tags.size() == 0 ? null : new InventoryEvent(tags));
					tags.clear();
				}
			}
			catch (Exception e)
			{
				Log.d(getClass().getSimpleName(), e.toString());
			}
			finally
			{
				synchronized (stateLock)
				{
					reader.inventoryRunning = false;
				}
			}
		}
	}

	/**
	 * The cast to T is erased at runtime, so the original Throwable, checked or not, is thrown
	 * unchanged while the compiler sees no checked exception. The RuntimeException return type
	 * lets callers write throw sneakyThrow(t); the method never returns.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}

	public void connect(BluetoothSocket socket) throws ReaderException
	{
		if (connected)
			throw new ReaderException("Already Connected");
		// The type is set before the link opens, so writeFrame and pollPacket pick the Bluetooth
		// branch as soon as the channel exists.
		connectionType = ConnectionType.BLUETOOTH;
		boolean opened = true;
		try
		{
			(btConnection = new BtConnection(socket)).connect();
			btOut = btConnection.getOutputStream();
			btIn = btConnection.getInputStream();
			channel = new ReaderChannel();
			connected = true;
		}
		catch (IOException e)
		{
			opened = false;
		}
		if (!opened)
		{
			try
			{
				// Closes the half-opened link before reporting the failure.
				btConnection.close();
			}
			catch (NullPointerException e)
			{
				throw new ReaderException("@ Bluetooth Communication Error");
			}
		}
		if (!opened)
			throw new ReaderException("@ Reader Not Ready");
		try
		{
			// The channel starts receiving data only from here, after the streams and the channel
			// exist.
			btConnection.addEventListener(channel);
		}
		catch (TooManyListenersException e)
		{
			throw new ReaderException("@ Bluetooth Communication Error");
		}
	}

	public void connect(Context context, BluetoothDevice device) throws ReaderException
	{
		if (connected)
			throw new ReaderException("Already Connected");
		// The BLE link is created, and connectionType set, before connecting, even if connect then
		// fails.
		bleConnection = new BleConnection(device, context);
		connectionType = ConnectionType.BLE;
		boolean opened = true;
		try
		{
			channel = new ReaderChannel();
			// The channel is listening before connect() runs, so any callbacks made while
			// connecting reach it.
			bleConnection.addListener(channel);
			bleConnection.connect();
			connected = true;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			opened = false;
		}
		if (!opened)
		{
			try
			{
				bleConnection.disconnect();
				bleConnection.removeListener(channel);
			}
			catch (NullPointerException e)
			{
				bleConnection.removeListener(channel);
				throw new ReaderException("@ BLE Communication Error");
			}
		}
		if (!opened)
		{
			// The channel is removed from the failed link before the error is thrown.
			bleConnection.removeListener(channel);
			throw new ReaderException("@ Reader Not Ready");
		}
	}

	public void connect(VCPSerialPort port) throws ReaderException
	{
		if (connected)
			throw new ReaderException("Already Connected");
		vcpPort = port;
		connectionType = ConnectionType.VCP;
		boolean opened = true;
		try
		{
			// Opens the port with its own settings; the other overload passes explicit serial
			// parameters.
			port.connect();
			channel = new ReaderChannel();
			connected = true;
		}
		catch (IOException e)
		{
			opened = false;
			e.printStackTrace();
		}
		if (!opened)
		{
			try
			{
				vcpPort.close();
			}
			catch (NullPointerException e)
			{
				throw new ReaderException("@ VCP Communication Error");
			}
		}
		if (!opened)
			throw new ReaderException("@ Reader Not Ready");
		try
		{
			// As on Bluetooth, the channel is added only after the port opens.
			vcpPort.addEventListener(channel);
		}
		catch (TooManyListenersException e)
		{
			throw new ReaderException("@ VCP Communication Error");
		}
	}

	public void connect(VCPSerialPort port, int baudRate, int dataBits, int stopBits, int parity) throws ReaderException
	{
		if (connected)
			throw new ReaderException("Already Connected");
		vcpPort = port;
		connectionType = ConnectionType.VCP;
		boolean opened = true;
		try
		{
			// The port's connect takes parity before stopBits, the reverse of this method's
			// parameter order.
			port.connect(baudRate, dataBits, parity, stopBits);
			channel = new ReaderChannel();
			connected = true;
		}
		catch (IOException e)
		{
			opened = false;
			e.printStackTrace();
		}
		if (!opened)
		{
			try
			{
				vcpPort.close();
			}
			catch (NullPointerException e)
			{
				throw new ReaderException("@ VCP Communication Error");
			}
		}
		if (!opened)
			throw new ReaderException("@ Reader Not Ready");
		try
		{
			vcpPort.addEventListener(channel);
		}
		catch (TooManyListenersException e)
		{
			throw new ReaderException("@ VCP Communication Error");
		}
	}

	public void disconnect() throws ReaderException
	{
		if (connected)
		{
			// Each link type stops the inventory, waits up to 10 × 100 ms for the worker thread,
			// interrupts it if it is still alive, then detaches the channel and closes the link.
			ConnectionType type = connectionType;
			int retries = 10;
			if (type == ConnectionType.SOCKET)
			{
				stopInventory();
				// waits up to one second for the inventory thread
				while (retries > 0)
				{
					try
					{
						// A null inventoryThread throws NullPointerException; the catch ends the
						// wait, since no worker was ever started.
						if (inventoryThread.isAlive())
						{
							try
							{
								Thread.sleep(100L);
							}
							catch (InterruptedException e)
							{
							}
							retries--;
							continue;
						}
					}
					catch (NullPointerException e)
					{
					}
					retries = -1;
				}
				// retries reaches 0 only when the thread was still alive after all ten waits;
				// otherwise it was set to -1.
				if (retries == 0)
				{
					Thread thread = inventoryThread;
					if (thread != null)
						thread.interrupt();
				}
				throw new NullPointerException();
			}
			if (type == ConnectionType.BLUETOOTH)
			{
				stopInventory();
				int remaining = 10;
				while (remaining > 0)
				{
					try
					{
						if (inventoryThread.isAlive())
						{
							try
							{
								Thread.sleep(100L);
							}
							catch (InterruptedException e)
							{
							}
							remaining--;
							continue;
						}
					}
					catch (NullPointerException e)
					{
					}
					remaining = -1;
				}
				if (remaining == 0)
				{
					Thread thread = inventoryThread;
					if (thread != null)
						thread.interrupt();
				}
				// The channel is removed before the close, so bytes arriving while the link shuts
				// down are not queued.
				btConnection.removeEventListener(channel);
				btConnection.close();
				connected = false;
			}
			if (connectionType == ConnectionType.BLE)
			{
				stopInventory();
				int remaining = 10;
				while (remaining > 0)
				{
					try
					{
						if (inventoryThread.isAlive())
						{
							try
							{
								Thread.sleep(100L);
							}
							catch (InterruptedException e)
							{
							}
							remaining--;
							continue;
						}
					}
					catch (NullPointerException e)
					{
					}
					remaining = -1;
				}
				if (remaining == 0)
				{
					Thread thread = inventoryThread;
					if (thread != null)
						thread.interrupt();
				}
				// For BLE the link is disconnected first and the channel removed after.
				bleConnection.disconnect();
				bleConnection.removeListener(channel);
				connected = false;
			}
			if (connectionType == ConnectionType.VCP)
			{
				stopInventory();
				while (retries > 0)
				{
					try
					{
						if (inventoryThread.isAlive())
						{
							try
							{
								Thread.sleep(100L);
							}
							catch (InterruptedException e)
							{
							}
							retries--;
							continue;
						}
					}
					catch (NullPointerException e)
					{
					}
					retries = -1;
				}
				Log.d(RfidReader.class.getSimpleName(), "Dopo il loop");
				if (retries == 0)
				{
					Thread thread = inventoryThread;
					if (thread != null)
						thread.interrupt();
				}
				// As on Bluetooth, the listener is removed before the port is closed.
				vcpPort.removeEventListener(channel);
				vcpPort.close();
				connected = false;
			}
		}
	}

	// removes an antenna from a source
	protected void removeReadPoint(String source, String antenna) throws ReaderException
	{
		// Removes an antenna from a source with command 0x60. Java evaluates + operands left to
		// right, so appendCommand fills bytes 10-17 before the source and antenna AVPs follow in
		// that order. The sum is the frame length; for "Source_0" and "Ant0" it is 10 + 8 + 15 +
		// 11 = 44.
		CommandBuilder cb = new CommandBuilder();
		short id = cb.startCommand();
		cb.setLength((short)(cb.appendCommand((short) 0x60) + 10 + cb.appendString((short) 251, source)
				+ cb.appendString((short) 34, antenna)));
		if(!channel.writeFrame(cb))
			throw new ReaderException("@ CommERR[158]");
		else
		{
			// The reply is matched by id and command code; only its status AVP is read after the
			// command AVP.
			ResponseParser response = channel.waitForMatchingPacket(id, (short)0x60);
			if(response == null)
				throw new ReaderException("@ CommERR[159]");
			else
			{
				String status = response.readStatus();
				if(!status.equals("Status_OK"))
					throw new ReaderException(status);
			}
		}
	}

	protected void addReadPoint(String source, String antenna) throws ReaderException
	{
		// Same frame layout as removeReadPoint with command 95; here a failed write throws without
		// an else branch.
		CommandBuilder cb = new CommandBuilder();
		short id = cb.startCommand();
		cb.setLength((short)(cb.appendCommand((short) 95) + 10 + cb.appendString((short) 251, source)
				+ cb.appendString((short) 34, antenna)));
		if(!channel.writeFrame(cb))
			throw new ReaderException("@ CommERR[156]");
		ResponseParser response = channel.waitForMatchingPacket(id, (short) 95);
		if(response == null)
			throw new ReaderException("@ CommERR[157]");
		String status = response.readStatus();
		if(!status.equals("Status_OK"))
			throw new ReaderException(status);
	}

	protected void setSourceParameter(String source, int parameter, int value) throws ReaderException
	{
		// Sends the parameter number and its value as int AVPs 106 and 107 after the source; for
		// "Source_0" the frame is 10 + 8 + 15 + 10 + 10 = 53 bytes.
		CommandBuilder cb = new CommandBuilder();
		short id = cb.startCommand();
		cb.setLength((short)(cb.appendCommand((short) 0x8a) + 10 + cb.appendString((short) 251, source)
				+ cb.appendInt((short) 106, parameter)
				+ cb.appendInt((short) 107, value)));
		if(!channel.writeFrame(cb))
			throw new ReaderException("@ CommERR[162]");
		else
		{
			ResponseParser response = channel.waitForMatchingPacket(id, (short)0x8a);
			if(response == null)
				throw new ReaderException("@ CommERR[163]");
			else
			{
				String status = response.readStatus();
				if(!status.equals("Status_OK"))
					throw new ReaderException(status);
			}
		}
	}

	// sets the default reader Power output
	public void setPowerLevel(int level) throws ReaderException 
	{
		// Command 0x64 with the level as int AVP 150; the frame is always 10 + 8 + 10 = 28 bytes.
		CommandBuilder cb = new CommandBuilder();
		short id = cb.startCommand();
		cb.setLength((short)(cb.appendCommand((short) 0x64) + 10 + cb.appendInt((short) 150, level)));
		if(!channel.writeFrame(cb))
			throw new ReaderException("@ CommERR[88]");
		else
		{
			ResponseParser response = channel.waitForMatchingPacket(id, (short)0x64);
			if(response == null)
				throw new ReaderException("@ CommERR[88_a]");
			// An OK reply carries only a status; a non-OK status is thrown as its text.
			String status = response.readStatus();
			if(!status.equals("Status_OK"))
				 {
					 throw new ReaderException(status);
				 }
		}
	}

	// sets the default reader Regulatory Region
	public void setRegion(RegulationRegion region) throws ReaderException
	{
		CommandBuilder cb = new CommandBuilder();
		short regionCode;
		// Every region not named below, REGION_1 included, is sent as code 1; code 9 is never
		// produced.
		regionCode = 1;
		regionCode = region == RegulationRegion.REGION_2 ? 2 : regionCode;
		regionCode = region == RegulationRegion.REGION_3 ? 3 : regionCode;
		regionCode = region == RegulationRegion.REGION_4 ? 4 : regionCode;
		regionCode = region == RegulationRegion.REGION_5 ? 5 : regionCode;
		regionCode = region == RegulationRegion.REGION_6 ? 6 : regionCode;
		regionCode = region == RegulationRegion.REGION_7 ? 7 : regionCode;
		regionCode = region == RegulationRegion.REGION_8 ? 8 : regionCode;
		regionCode = region == RegulationRegion.REGION_10 ? 10 : regionCode;
		regionCode = region == RegulationRegion.REGION_11 ? 11 : regionCode;
		regionCode = region == RegulationRegion.REGION_12 ? 12 : regionCode;
		regionCode = region == RegulationRegion.REGION_13 ? 13 : regionCode;
		regionCode = region == RegulationRegion.REGION_14 ? 14 : regionCode;
		regionCode = region == RegulationRegion.REGION_15 ? 15 : regionCode;
		regionCode = region == RegulationRegion.REGION_16 ? 16 : regionCode;
		regionCode = region == RegulationRegion.REGION_17 ? 17 : regionCode;
		regionCode = region == RegulationRegion.REGION_18 ? 18 : regionCode;
		regionCode = region == RegulationRegion.REGION_19 ? 19 : regionCode;
		regionCode = region == RegulationRegion.REGION_20 ? 20 : regionCode;
		regionCode = region == RegulationRegion.REGION_21 ? 21 : regionCode;
		regionCode = region == RegulationRegion.REGION_22 ? 22 : regionCode;
		regionCode = region == RegulationRegion.REGION_23 ? 23 : regionCode;
		// The id is taken only after the region code is known, so the command id follows the order
		// of the startCommand calls.
		short id = cb.startCommand();
		cb.setLength((short)(cb.appendCommand((short) 0x72) + 10 + cb.appendShort((short) 81, regionCode)));
		if(!channel.writeFrame(cb))
			throw new ReaderException("@ CommERR[89]");
		else
		{
			ResponseParser response = channel.waitForMatchingPacket(id, (short)0x72);
			if(response == null)
				throw new ReaderException("@ CommERR[90]");
			else
			{
				String status = response.readStatus();
				if(!status.equals("Status_OK"))
					throw new ReaderException(status);
			}
		}
	}

	// sets the default reader Assigned Protocol
	public void setProtocolId(AirlinkProfile profile) throws ReaderException
	{
		CommandBuilder cb = new CommandBuilder();
		short id = cb.startCommand();
		// Command 0xA1 with the profile code narrowed to a short in AVP 119.
		cb.setLength((short)(cb.appendCommand((short) 0xA1) + 10 + cb.appendShort((short) 119, (short)profile.getCode())));
		if(!channel.writeFrame(cb))
			throw new ReaderException("@ CommERR[238]");
		else
		{
			ResponseParser response = channel.waitForMatchingPacket(id, (short)0xA1);
			if(response == null)
				throw new ReaderException("@ CommERR[239]");
			else
			{
				String status = response.readStatus();
				if(!status.equals("Status_OK"))
					throw new ReaderException(status);
			}

		}
	}

	protected void writeTagData(String source, TagRecord tag, short bank, short address, short length, byte[] data) throws ReaderException
	{
		// Command 151. After the source come the id length (15) and id (17) from the tag, then
		// bank 113, address 78, length 80 and the data 77, in that order.
		CommandBuilder cb = new CommandBuilder();
		short id = cb.startCommand();
		cb.setLength((short)(cb.appendCommand((short) 151) + 10 + cb.appendString((short) 251, source)
				+ cb.appendShort((short) 15, tag.getLength()) + cb.appendBytes((short) 17, tag.getId())
				+ cb.appendShort((short) 113, bank) + cb.appendShort((short) 78, address)
				+ cb.appendShort((short) 80, length) + cb.appendBytes((short) 77, data)));
		if(!channel.writeFrame(cb))
			throw new ReaderException("@ CommERR[194]");
		ResponseParser response = channel.waitForMatchingPacket(id, (short) 151);
		if(response == null)
			throw new ReaderException("@ CommERR[195]");
		String status = response.readStatus();
		if(!status.equals("Status_OK"))
			throw new ReaderException(status);
	}

	protected void writeTagData(String source, TagRecord tag, short bank, short address, short length, byte[] data, int accessPassword) throws ReaderException
	{
		// Same as the previous overload, with the access password added last as int AVP 115.
		CommandBuilder cb = new CommandBuilder();
		short id = cb.startCommand();
		cb.setLength((short)(cb.appendCommand((short) 151) + 10 + cb.appendString((short) 251, source)
				+ cb.appendShort((short) 15, tag.getLength()) + cb.appendBytes((short) 17, tag.getId())
				+ cb.appendShort((short) 113, bank) + cb.appendShort((short) 78, address)
				+ cb.appendShort((short) 80, length) + cb.appendBytes((short) 77, data)
				+ cb.appendInt((short) 115, accessPassword)));
		if(!channel.writeFrame(cb))
			throw new ReaderException("@ CommERR[196]");
		ResponseParser response = channel.waitForMatchingPacket(id, (short) 151);
		if(response == null)
			throw new ReaderException("@ CommERR[197]");
		String status = response.readStatus();
		if(!status.equals("Status_OK"))
			throw new ReaderException(status);
	}

	protected boolean eventInventoryTag(String source, byte[] mask, short maskLength, short maskPosition, short flags) throws ReaderException
	{
		// Runs with ReadOptions.createDefault(); the read-option AVPs are added only when its read
		// mode is not NONE.
		return eventInventoryTag(source, mask, maskLength, maskPosition, flags, ReadOptions.createDefault());
	}

	protected boolean eventInventoryTag(String source, byte[] mask, short maskLength, short maskPosition, short flags, ReadOptions options) throws ReaderException
	{
		// Only the check holds the lock; if the worker is active the method returns false without
		// sending anything.
		synchronized (stateLock)
		{
			if (inventoryRunning)
				return false;
		}
		ArrayList<InventoryTag> tags = new ArrayList<InventoryTag>();
		CommandBuilder cb = new CommandBuilder();
		short id = cb.startCommand();
		// the WP1170 flags are only sent to readers supporting them
		if (!FeatureSet.getInstance().isSupported(ReaderFeature.WP_1170E13.getMask() | ReaderFeature.WP_1170X05.getMask()))
			flags &= ~WP1170_MASK;
		// Bit 0x0001 multi-read, 0x0002 continuous, 0x0004 and 0x0020 further modes, 0x0008
		// antenna names, 0x0010 filter, 0x0040 phase, 0x0100 RSSI.
		boolean multiRead = (flags & 1) == 1;
		boolean continuous = (flags & 2) == 2;
		boolean flag4 = (flags & 4) == 4;
		boolean antennaName = (flags & 8) == 8;
		boolean filter = (flags & 0x10) == 16;
		boolean flag32 = (flags & 0x20) == 32;
		boolean phase = (flags & 0x40) == 64;
		boolean rssi = (flags & 0x100) == 256;
		// Invalid combinations return false without sending, though an id has already been taken
		// from the counter.
		if (antennaName && !continuous)
			return false;
		if (flag4 && !continuous)
			return false;
		if (flag32 && (!flag4 || !continuous))
			return false;
		// Set before the frame is sent, so bare AVPs of this inventory that arrive at once are
		// queued under this id and not under an earlier one.
		channel.setCurrentId(id);
		short length = (short) (10 + cb.appendCommand((short) 19) + cb.appendString((short) 251, source)
				+ cb.appendShort((short) 80, maskLength) + cb.appendBytes((short) 17, mask)
				+ cb.appendShort((short) 78, maskPosition) + cb.appendShort((short) 103, flags));
		if (options.getReadMode() != ReadOptions.ReadMode.NONE)
		{
			// A read option adds a second AVP 103 with value 1, the mode byte (121), bank (113),
			// offset (78) and a length (80). For G2READ that length is options.getLength() × 2,
			// for example 4 gives 8; otherwise it is the data length.
			length = (short) (length + cb.appendShort((short) 103, (short) 1)
					+ cb.appendBytes((short) 121, new byte[] { (byte) options.getReadMode().getCode() })
					+ cb.appendShort((short) 113, (short) options.getMemoryBank().getCode())
					+ cb.appendShort((short) 78, options.getOffset())
					+ cb.appendShort((short) 80, (short) (options.getReadMode() == ReadOptions.ReadMode.G2READ
							? options.getLength() * 2 : options.getData().length)));
			if (options.getReadMode() == ReadOptions.ReadMode.G2WRITE)
				length += cb.appendBytes((short) 77, options.getData());
			if (options.getAccessPassword() != 0)
				length += cb.appendInt((short) 115, options.getAccessPassword());
		}
		cb.setLength(length);
		if (!channel.writeFrame(cb))
			throw new ReaderException("@ CommERR[140]");
		// The first reply to command 19 is taken here; in continuous or 0x0004 mode it is not
		// parsed, and the worker waits for the ones that follow.
		ResponseParser response = channel.waitForMatchingPacket(id, (short) 19);
		if (response == null)
			throw new ReaderException("@ CommERR[141]");
		// Single-shot inventory: the tags are parsed from this one reply and dispatched on the
		// caller's thread before returning.
		if (!flag4 && !continuous)
		{
			try
			{
				ArrayList<TagRecord> read = response.parseInventoryTags(getSource(source), antennaName, multiRead, filter, phase, rssi, options);
				int size = read.size();
				if (size > 0)
				{
					for (int i = 0; i < size; i++)
					{
						TagRecord tag = read.remove(0);
						// These tags are stamped with the current time, not with the timestamp
						// parsed from the reply.
						tags.add(new InventoryTag(tag.getId(), source, tag.getLength(), TagType.TYPE_3, TagStatus.DETECTED,
								Calendar.getInstance().getTime(), tag.getAntennaName(), tag.getPhase(), tag.getTagIndex(),
								tag.getOptionMode(), tag.getOptionResult(), tag.getOptionData()));
					}
				}
				dispatchInventory(tags.isEmpty() ? null : new InventoryEvent(tags));
				tags.clear();
				return true;
			}
			catch (ReaderException e)
			{
				// Rethrown as a new exception whose message is e.toString().
				throw new ReaderException(e.toString());
			}
		}
		// continuous inventory: the tags are collected by a background thread
		(inventoryThread = new Thread(new InventoryWorker(this, getSource(source), id, continuous, multiRead, filter,
				antennaName, phase, rssi, options))).setName("ThreadInventoryListener");
		// set before the worker starts, which clears it when it ends
		synchronized (stateLock)
		{
			inventoryRunning = true;
		}
		// Started only after inventoryRunning is true, so a fast worker cannot clear the flag
		// before it is set.
		inventoryThread.start();
		return true;
	}

	// sends the abort byte and waits for the reader's acknowledge
	public boolean abortInventory(long timeout)
	{
		try
		{
			// Sends the abort byte straight through the link and watches the incoming bytes for
			// the acknowledge pattern instead of parsing frames. The channel is replaced
			// afterwards, so any packets it had queued are discarded.
			AckListener listener = new AckListener(this);
			try
			{
				if (connectionType == ConnectionType.BLUETOOTH)
				{
					// The channel is detached first, so bytes received during the abort reach only
					// the listener.
					btConnection.removeEventListener(channel);
					btConnection.addEventListener(listener);
					btConnection.getOutputStream().write(ControlCode.ABORT.getCode());
				} 
				else if (connectionType == ConnectionType.SOCKET)
				{
					// For a socket link the method throws a NullPointerException, which the outer
					// catch rethrows unchanged.
					throw new NullPointerException();
				}
				else if (connectionType == ConnectionType.VCP)
				{
					vcpPort.removeEventListener(channel);
					
					vcpPort.addEventListener(listener);
					vcpPort.write(new byte[]{ ControlCode.ABORT.getCode() });
				} 
				else if (connectionType == ConnectionType.BLE)
				{
					bleConnection.removeListener(channel);
					bleConnection.addListener(listener);
					bleConnection.write(new byte[]{ ControlCode.ABORT.getCode() });
				} 
				
				boolean result = true;
				long initialTime = System.currentTimeMillis();
				while (true)
				{
					// Example: with a timeout of 2000 ms, a chunk arriving at 1500 ms restarts the
					// clock, so without an acknowledge the wait ends no earlier than 3500 ms.
					if (isTimedOut(initialTime, timeout))
					{
						result = false;
						break;
					}
					if (listener.isAcknowledged())
						break;
					// The loop spins with Thread.yield, without sleeping, until the acknowledge or
					// the timeout.
					Thread.yield();
					
					// incoming data restarts the timeout
					if (listener.consumeDataReceived())
						initialTime = System.currentTimeMillis();	
				}
				
				// A fresh channel has empty queues and restarts ids at 0, so replies to commands
				// sent before the abort can no longer match.
				channel = new ReaderChannel();
				if (connectionType == ConnectionType.BLUETOOTH)
				{
					btConnection.removeEventListener(listener);
					btConnection.addEventListener(channel);
				} 
				else if (connectionType == ConnectionType.SOCKET)
				{
					throw new NullPointerException();
				}
				else if (connectionType == ConnectionType.VCP)
				{
					vcpPort.removeEventListener(listener);
					
					vcpPort.addEventListener(channel);
				} 
				else if (connectionType == ConnectionType.BLE)
				{
					bleConnection.removeListener(listener);
					bleConnection.addListener(channel);
				} 
				
				return result;
			}
			catch (TooManyListenersException ex)
			{
				throw new ReaderException("Cannot listen for abort");
			}
			catch (IOException ex)
			{
				throw new ReaderException("Cannot send abort");
			}
		}
		catch (Throwable t)
		{
			// Lets ReaderException leave this method, which declares no checked exceptions.
			throw sneakyThrow(t);
		}
	}

	public RegulationRegion getRegion() throws ReaderException
	{
		CommandBuilder cb = new CommandBuilder();
		short id = cb.startCommand();
		// A query carries no AVPs: 10 + 8 = 18 bytes, the frame startCommand already allocated.
		cb.setLength((short) (cb.appendCommand((short) 129) + 10));
		if (!channel.writeFrame(cb))
			throw new ReaderException("@ CommERR[71]");
		ResponseParser response = channel.waitForMatchingPacket(id, (short) 129);
		if (response == null)
			throw new ReaderException("@ CommERR[72]");
		short region;
		String status;
		try
		{
			// The reply holds the region AVP 81 first and the status after it; reading them in the
			// other order would fail the name check.
			region = response.readShort((short) 81);
			status = response.readStatus();
		}
		catch (ReaderException e)
		{
			throw new ReaderException(e.toString());
		}
		if (!status.equals("Status_OK"))
			throw new ReaderException(status);
		// Unlisted codes, 9 among them, are returned as REGION_1.
		switch (region)
		{
		case 1:
			return RegulationRegion.REGION_1;
		case 2:
			return RegulationRegion.REGION_2;
		case 3:
			return RegulationRegion.REGION_3;
		case 4:
			return RegulationRegion.REGION_4;
		case 5:
			return RegulationRegion.REGION_5;
		case 6:
			return RegulationRegion.REGION_6;
		case 7:
			return RegulationRegion.REGION_7;
		case 8:
			return RegulationRegion.REGION_8;
		case 10:
			return RegulationRegion.REGION_10;
		case 11:
			return RegulationRegion.REGION_11;
		case 12:
			return RegulationRegion.REGION_12;
		case 13:
			return RegulationRegion.REGION_13;
		case 14:
			return RegulationRegion.REGION_14;
		case 15:
			return RegulationRegion.REGION_15;
		case 16:
			return RegulationRegion.REGION_16;
		case 17:
			return RegulationRegion.REGION_17;
		case 18:
			return RegulationRegion.REGION_18;
		case 19:
			return RegulationRegion.REGION_19;
		case 20:
			return RegulationRegion.REGION_20;
		case 21:
			return RegulationRegion.REGION_21;
		case 22:
			return RegulationRegion.REGION_22;
		case 23:
			return RegulationRegion.REGION_23;
		default:
			return RegulationRegion.REGION_1;
		}
	}

	public String getReaderId() throws ReaderException
	{
		CommandBuilder cb = new CommandBuilder();
		short id = cb.startCommand();
		cb.setLength((short) (cb.appendCommand((short) 124) + 10));
		if (!channel.writeFrame(cb))
			throw new ReaderException("@ CommERR[57]");
		ResponseParser response = channel.waitForMatchingPacket(id, (short) 124);
		if (response == null)
			throw new ReaderException("@ CommERR[58]");
		String readerId;
		String status;
		try
		{
			// The id string may be at most 200 bytes, terminator included; a longer AVP is re-read
			// as a status and thrown.
			readerId = response.readString((short) 92, 200);
			status = response.readStatus();
		}
		catch (ReaderException e)
		{
			throw new ReaderException(e.toString());
		}
		if (!status.equals("Status_OK"))
			throw new ReaderException(status);
		return readerId;
	}

	public int getReaderStatus() throws ReaderException
	{
		CommandBuilder cb = new CommandBuilder();
		short id = cb.startCommand();
		cb.setLength((short) (cb.appendCommand((short) 115) + 10));
		if (!channel.writeFrame(cb))
			throw new ReaderException("@ CommERR[62]");
		ResponseParser response = channel.waitForMatchingPacket(id, (short) 115);
		if (response == null)
			throw new ReaderException("@ CommERR[63]");
		int value;
		String status;
		try
		{
			// The status value is an int AVP 82, read before the closing status.
			value = response.readInt((short) 82);
			status = response.readStatus();
		}
		catch (ReaderException e)
		{
			throw new ReaderException(e.toString());
		}
		if (!status.equals("Status_OK"))
			throw new ReaderException(status);
		return value;
	}

	public AirlinkProfile getProtocolId() throws ReaderException
	{
		CommandBuilder cb = new CommandBuilder();
		short id = cb.startCommand();
		cb.setLength((short) (cb.appendCommand((short) 162) + 10));
		if (!channel.writeFrame(cb))
			throw new ReaderException("@ CommERR[236]");
		ResponseParser response = channel.waitForMatchingPacket(id, (short) 162);
		if (response == null)
			throw new ReaderException("@ CommERR[237]");
		short protocol;
		String status;
		try
		{
			// The profile code arrives as short AVP 119 and is wrapped in a new AirlinkProfile.
			protocol = response.readShort((short) 119);
			status = response.readStatus();
		}
		catch (ReaderException e)
		{
			throw new ReaderException(e.toString());
		}
		if (!status.equals("Status_OK"))
			throw new ReaderException(status);
		return new AirlinkProfile(protocol);
	}

	protected short getReadPointStatus(String source, String antenna) throws ReaderException
	{
		CommandBuilder cb = new CommandBuilder();
		short id = cb.startCommand();
		// Here the antenna AVP comes before the source, the reverse of addReadPoint; the reply
		// holds a short AVP 87.
		cb.setLength((short) (cb.appendCommand((short) 120) + 10 + cb.appendString((short) 34, antenna)
				+ cb.appendString((short) 251, source)));
		if (!channel.writeFrame(cb))
			throw new ReaderException("@ CommERR[160]");
		ResponseParser response = channel.waitForMatchingPacket(id, (short) 120);
		if (response == null)
			throw new ReaderException("@ CommERR[161]");
		short value;
		String status;
		try
		{
			value = response.readShort((short) 87);
			status = response.readStatus();
		}
		catch (ReaderException e)
		{
			throw new ReaderException(e.toString());
		}
		if (!status.equals("Status_OK"))
			throw new ReaderException(status);
		return value;
	}

	public AntennaStatus getLinkState(String antenna) throws ReaderException
	{
		CommandBuilder cb = new CommandBuilder();
		short id = cb.startCommand();
		cb.setLength((short) (cb.appendCommand((short) 118) + 10 + cb.appendString((short) 34, antenna)));
		if (!channel.writeFrame(cb))
			throw new ReaderException("@ CommERR[95]");
		ResponseParser response = channel.waitForMatchingPacket(id, (short) 118);
		if (response == null)
			throw new ReaderException("@ CommERR[96]");
		int state;
		String status;
		try
		{
			state = response.readInt((short) 86);
			status = response.readStatus();
		}
		catch (ReaderException e)
		{
			throw new ReaderException(e.toString());
		}
		if (!status.equals("Status_OK"))
			throw new ReaderException(status);
		// 1 maps to POOR, 2 to BAD, and any other value to GOOD.
		switch (state)
		{
		case 1:
			return AntennaStatus.POOR;
		case 2:
			return AntennaStatus.BAD;
		default:
			return AntennaStatus.GOOD;
		}
	}

	public FirmwareVersion getFirmwareVersion() throws ReaderException
	{
		CommandBuilder cb = new CommandBuilder();
		short id = cb.startCommand();
		cb.setLength((short) (cb.appendCommand((short) 158) + 10));
		if (!channel.writeFrame(cb))
			throw new ReaderException("@ CommERR[59]");
		ResponseParser response = channel.waitForMatchingPacket(id, (short) 158);
		if (response == null)
			throw new ReaderException("@ CommERR[60]");
		String status;
		FirmwareVersion version;
		try
		{
			// The version string must hold at least two space-separated parts; the first two
			// become the FirmwareVersion, and any further parts are ignored.
			String[] parts = response.readString((short) 118, 256).split(" ");
			status = response.readStatus();
			if (parts.length < 2)
				throw new ReaderException("@ CommERR[61]");
			version = new FirmwareVersion(parts[0], parts[1]);
		}
		catch (ReaderException e)
		{
			throw new ReaderException(e.toString());
		}
		if (!status.equals("Status_OK"))
			throw new ReaderException(status);
		return version;
	}

	public InventorySource getSource(String name) throws ReaderException
	{
		// Exact, case-sensitive match against the four names the constructor used; any other name
		// throws "@ Invalid Source Name".
		if (name.equals("Source_0"))
			return sources[0];
		if (name.equals("Source_1"))
			return sources[1];
		if (name.equals("Source_2"))
			return sources[2];
		if (!name.equals("Source_3"))
			throw new ReaderException("@ Invalid Source Name");
		return sources[3];
	}

	protected int getSourceParameter(String source, int parameter) throws ReaderException
	{
		CommandBuilder cb = new CommandBuilder();
		short id = cb.startCommand();
		// Same layout as setSourceParameter without the value; the reply carries the value as int
		// AVP 107.
		cb.setLength((short) (cb.appendCommand((short) 139) + 10 + cb.appendString((short) 251, source)
				+ cb.appendInt((short) 106, parameter)));
		if (!channel.writeFrame(cb))
			throw new ReaderException("@ CommERR[164]");
		ResponseParser response = channel.waitForMatchingPacket(id, (short) 139);
		if (response == null)
			throw new ReaderException("@ CommERR[165]");
		int value;
		String status;
		try
		{
			value = response.readInt((short) 107);
			status = response.readStatus();
		}
		catch (ReaderException e)
		{
			throw new ReaderException(e.toString());
		}
		if (!status.equals("Status_OK"))
			throw new ReaderException(status);
		return value;
	}

	public void stopInventory()
	{
		try
		{
			// The one-byte abort is sent only while a worker is active; it is written under
			// stateLock so the worker cannot clear the flag in between.
			synchronized (stateLock)
			{
				if (inventoryRunning)
				{
					CommandBuilder cb = new CommandBuilder();
					cb.setControl(ControlCode.ABORT);
					if (!channel.writeFrame(cb))
						throw new ReaderException("Cannot send abort!");
				}
			}
			boolean running;
			synchronized (stateLock)
			{
				running = inventoryRunning;
			}
			long startTime = System.currentTimeMillis();
			boolean timedOut = false;
			// Polls about every millisecond until the worker's finally block clears
			// inventoryRunning.
			while (running)
			{
				// after 10 seconds an end-of-inventory frame is fed to the channel
				if (!timedOut && System.currentTimeMillis() - startTime > 10000L)
				{
					// After 10 seconds these bytes are passed through the link's own data
					// callback, so they reach the channel as if the reader had sent them; this is
					// done once.
					byte[] endFrame = {0, 0, 0, 8, 0, 2, 0, 0};
					if (connectionType.equals(ConnectionType.BLUETOOTH))
						channel.onBtData(new BtEvent(this, endFrame));
					if (connectionType.equals(ConnectionType.VCP))
						channel.onDataEvent(new VCPSerialPortEvent(this, endFrame));
					if (connectionType.equals(ConnectionType.BLE))
						channel.onBleData(new BleEvent(this, endFrame));
					if (connectionType.equals(ConnectionType.SOCKET))
						channel.appendPacket(new SocketEvent(this, endFrame));
					timedOut = true;
				}
				try
				{
					Thread.sleep(1L);
				}
				catch (InterruptedException e)
				{
				}
				synchronized (stateLock)
				{
					running = inventoryRunning;
				}
			}
			// Reported as a timeout even though the worker did end, and rethrown through
			// sneakyThrow because the method declares no exceptions.
			if (timedOut)
				throw new ReaderException("Communication error: timeout.");
		}
		catch (Throwable t)
		{
			throw sneakyThrow(t);
		}
	}

	protected TagRecord[] inventoryTag(String source, byte[] mask, short maskLength, short maskPosition, short flags) throws ReaderException
	{
		// Runs with ReadOptions.createDefault(), so no read-option AVPs are added.
		return inventoryTag(source, mask, maskLength, maskPosition, flags, ReadOptions.createDefault());
	}

	protected TagRecord[] inventoryTag(String source, byte[] mask, short maskLength, short maskPosition, short flags, ReadOptions options) throws ReaderException
	{
		CommandBuilder cb = new CommandBuilder();
		// The parse options come from the flags as passed, while the frame carries only the bits
		// that ALLOWED_FLAGS keeps.
		boolean multiRead = (flags & 1) == 1;
		boolean antennaName = (flags & 8) == 8;
		boolean filter = (flags & 0x10) == 16;
		boolean phase = (flags & 0x40) == 64;
		boolean rssi = (flags & 0x100) == 256;
		// Only the bits in ALLOWED_FLAGS are sent. Example: 0x0147 becomes 0x0141, dropping continuous
		// and bit 4.
		short allowedFlags = (short) (flags & ALLOWED_FLAGS);
		short sentFlags = !FeatureSet.getInstance().isSupported(ReaderFeature.WP_1170E13.getMask() | ReaderFeature.WP_1170X05.getMask())
				? (short) (allowedFlags & ~WP1170_MASK) : allowedFlags;
		// The id is taken after the flags are decoded; currentId is left unchanged, since this
		// reply comes as one packet with a header.
		short id = cb.startCommand();
		short length = (short) (10 + cb.appendCommand((short) 19) + cb.appendString((short) 251, source)
				+ cb.appendShort((short) 80, maskLength) + cb.appendBytes((short) 17, mask)
				+ cb.appendShort((short) 78, maskPosition) + cb.appendShort((short) 103, sentFlags));
		if (options.getReadMode() != ReadOptions.ReadMode.NONE)
		{
			length = (short) (length + cb.appendShort((short) 103, (short) 1)
					+ cb.appendBytes((short) 121, new byte[] { (byte) options.getReadMode().getCode() })
					+ cb.appendShort((short) 113, (short) options.getMemoryBank().getCode())
					+ cb.appendShort((short) 78, options.getOffset())
					+ cb.appendShort((short) 80, (short) (options.getReadMode() == ReadOptions.ReadMode.G2READ
							? options.getLength() * 2 : options.getData().length)));
			if (options.getReadMode() == ReadOptions.ReadMode.G2WRITE)
				length += cb.appendBytes((short) 77, options.getData());
			if (options.getAccessPassword() != 0)
				length += cb.appendInt((short) 115, options.getAccessPassword());
		}
		cb.setLength(length);
		if (!channel.writeFrame(cb))
			throw new ReaderException("@ CommERR[136]");
		ResponseParser response = channel.waitForMatchingPacket(id, (short) 19);
		if (response == null)
			throw new ReaderException("@ CommERR[137]");
		try
		{
			// The whole inventory comes back in this one reply, parsed from the AVP after the
			// command AVP.
			ArrayList<TagRecord> read = response.parseInventoryTags(getSource(source), antennaName, multiRead, filter, phase, rssi, options);
			int size = read.size();
			TagRecord[] tags;
			if (size > 0)
			{
				tags = new TagRecord[size];
				for (int i = 0; i < size; i++)
					tags[i] = read.remove(0);
			}
			else
			{
				// No tags gives null, not an empty array, so callers must check for null.
				tags = null;
			}
			return tags;
		}
		catch (ReaderException e)
		{
			throw new ReaderException(e.toString());
		}
	}

	protected void killTag(String source, TagRecord tag, int password) throws ReaderException
	{
		CommandBuilder cb = new CommandBuilder();
		short id = cb.startCommand();
		// Command 153 with the source, the tag's id length and id, and the kill password as int
		// AVP 115.
		cb.setLength((short) (cb.appendCommand((short) 153) + 10 + cb.appendString((short) 251, source)
				+ cb.appendShort((short) 15, tag.getLength()) + cb.appendBytes((short) 17, tag.getId())
				+ cb.appendInt((short) 115, password)));
		if (!channel.writeFrame(cb))
			throw new ReaderException("@ CommERR[214]");
		ResponseParser response = channel.waitForMatchingPacket(id, (short) 153);
		if (response == null)
			throw new ReaderException("@ CommERR[215]");
		String status = response.readStatus();
		if (!status.equals("Status_OK"))
			throw new ReaderException(status);
	}

	protected void lockTag(String source, TagRecord tag, int payload) throws ReaderException
	{
		CommandBuilder cb = new CommandBuilder();
		short id = cb.startCommand();
		// Command 152 with the lock payload as int AVP 114; the next overload adds the access
		// password as AVP 115.
		cb.setLength((short) (cb.appendCommand((short) 152) + 10 + cb.appendString((short) 251, source)
				+ cb.appendShort((short) 15, tag.getLength()) + cb.appendBytes((short) 17, tag.getId())
				+ cb.appendInt((short) 114, payload)));
		if (!channel.writeFrame(cb))
			throw new ReaderException("@ CommERR[206]");
		ResponseParser response = channel.waitForMatchingPacket(id, (short) 152);
		if (response == null)
			throw new ReaderException("@ CommERR[207]");
		String status = response.readStatus();
		if (!status.equals("Status_OK"))
			throw new ReaderException(status);
	}

	protected void lockTag(String source, TagRecord tag, int payload, int accessPassword) throws ReaderException
	{
		CommandBuilder cb = new CommandBuilder();
		short id = cb.startCommand();
		cb.setLength((short) (cb.appendCommand((short) 152) + 10 + cb.appendString((short) 251, source)
				+ cb.appendShort((short) 15, tag.getLength()) + cb.appendBytes((short) 17, tag.getId())
				+ cb.appendInt((short) 114, payload) + cb.appendInt((short) 115, accessPassword)));
		if (!channel.writeFrame(cb))
			throw new ReaderException("@ CommERR[208]");
		ResponseParser response = channel.waitForMatchingPacket(id, (short) 152);
		if (response == null)
			throw new ReaderException("@ CommERR[209]");
		String status = response.readStatus();
		if (!status.equals("Status_OK"))
			throw new ReaderException(status);
	}

	protected byte[] readTagData(String source, TagRecord tag, short bank, short address, short length) throws ReaderException
	{
		CommandBuilder cb = new CommandBuilder();
		short id = cb.startCommand();
		// Command 150 asks for length bytes from bank 113 at address 78; the same length then
		// bounds the data AVP 77 in the reply.
		cb.setLength((short) (cb.appendCommand((short) 150) + 10 + cb.appendString((short) 251, source)
				+ cb.appendShort((short) 15, tag.getLength()) + cb.appendBytes((short) 17, tag.getId())
				+ cb.appendShort((short) 113, bank) + cb.appendShort((short) 78, address)
				+ cb.appendShort((short) 80, length)));
		if (!channel.writeFrame(cb))
			throw new ReaderException("@ CommERR[186]");
		ResponseParser response = channel.waitForMatchingPacket(id, (short) 150);
		if (response == null)
			throw new ReaderException("@ CommERR[187]");
		byte[] data;
		String status;
		try
		{
			// A data AVP longer than the requested length is re-read as a status and thrown.
			data = response.readBoundedBytes((short) 77, length);
			status = response.readStatus();
		}
		catch (ReaderException e)
		{
			throw new ReaderException(e.toString());
		}
		if (!status.equals("Status_OK"))
			throw new ReaderException(status);
		return data;
	}

	protected byte[] readTagData(String source, TagRecord tag, short bank, short address, short length, int accessPassword) throws ReaderException
	{
		CommandBuilder cb = new CommandBuilder();
		short id = cb.startCommand();
		// Same as the previous overload, with the access password appended last as int AVP 115.
		cb.setLength((short) (cb.appendCommand((short) 150) + 10 + cb.appendString((short) 251, source)
				+ cb.appendShort((short) 15, tag.getLength()) + cb.appendBytes((short) 17, tag.getId())
				+ cb.appendShort((short) 113, bank) + cb.appendShort((short) 78, address)
				+ cb.appendShort((short) 80, length) + cb.appendInt((short) 115, accessPassword)));
		if (!channel.writeFrame(cb))
			throw new ReaderException("@ CommERR[188]");
		ResponseParser response = channel.waitForMatchingPacket(id, (short) 150);
		if (response == null)
			throw new ReaderException("@ CommERR[189]");
		byte[] data;
		String status;
		try
		{
			data = response.readBoundedBytes((short) 77, length);
			status = response.readStatus();
		}
		catch (ReaderException e)
		{
			throw new ReaderException(e.toString());
		}
		if (!status.equals("Status_OK"))
			throw new ReaderException(status);
		return data;
	}

	public int getPower() throws ReaderException
	{
		CommandBuilder cb = new CommandBuilder();
		short id = cb.startCommand();
		// Reads the power as int AVP 150, the same AVP name that setPowerLevel writes.
		cb.setLength((short) (cb.appendCommand((short) 0x65) + 10));
		if (!channel.writeFrame(cb))
			throw new ReaderException("@ CommERR[91]");
		ResponseParser response = channel.waitForMatchingPacket(id, (short) 0x65);
		if (response == null)
			throw new ReaderException("@ CommERR[92]");
		int power;
		String status;
		try
		{
			power = response.readInt((short) 150);
			status = response.readStatus();
		}
		catch (ReaderException e)
		{
			throw new ReaderException(e.toString());
		}
		if (!status.equals("Status_OK"))
			throw new ReaderException(status);
		return power;
	}

	public ReaderInfo getReaderInfo() throws ReaderException
	{
		CommandBuilder cb = new CommandBuilder();
		short id = cb.startCommand();
		cb.setLength((short) (cb.appendCommand((short) 0x70) + 10));
		if (!channel.writeFrame(cb))
			throw new ReaderException("@ CommERR[64]");
		ResponseParser response = channel.waitForMatchingPacket(id, (short) 0x70);
		if (response == null)
			throw new ReaderException("@ CommERR[65]");
		ReaderInfo info;
		String status;
		try
		{
			// Java evaluates arguments left to right, so AVP 90 is read before AVP 91, matching
			// their order in the reply.
			info = new ReaderInfo(response.readString((short) 90, 200), response.readString((short) 91, 200));
			status = response.readStatus();
		}
		catch (ReaderException e)
		{
			throw new ReaderException(e.toString());
		}
		if (!status.equals("Status_OK"))
			throw new ReaderException(status);
		return info;
	}
}
