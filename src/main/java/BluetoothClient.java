/*
 * Runs a Bluetooth client on its own worker thread, which the constructor starts. The worker gets
 * the discovery agent, reports the result through completeInitialization, then sleeps in mainLoop
 * on this object's monitor. UI calls such as connectToDevice, reConnect and requestSearch set the
 * state and notify the worker, which then runs one inquiry, service search or connection step.
 * Discovery callbacks arrive on the stack's event thread, fill devices and records, and notify the
 * waiting search. Once connected, the service URL is saved in a record store for later direct
 * reconnects, write sends outgoing bytes, and an inner BluetoothServer thread reads
 * length-prefixed frames and passes each to own.receive.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

/**
 * Acts as its own DiscoveryListener, so every inquiry and service-search callback lands in the
 * methods below and shares their fields with the worker thread.
 */
final class BluetoothClient implements Runnable, DiscoveryListener {

	public void registerConnectUI(GUISearch parent) {
		// parent must be registered before any search starts, because the discovery callbacks and
		// mainLoop report through it without a null check.
		this.parent = parent;
	}

	/**
	 * Body of the worker thread started by the constructor.
	 */
	public void run() {
		boolean btReady = false;
		try {
			discoveryAgent = LocalDevice.getLocalDevice().getDiscoveryAgent();
			btReady = true;
		} catch (Exception e) {
			BluetoothRemoteControl.debugError("Can't initialize bluetooth: " + e);
		}
		// The owner learns whether Bluetooth came up; on failure the thread ends here and mainLoop
		// never runs, so later requests wake nobody.
		own.completeInitialization(btReady);
		if (!btReady) {
			return;
		}
		// One slot, which mainLoop overwrites with the service UUID before each searchServices
		// call.
		uuidSet = new UUID[1];
		mainLoop();
	}

	/** signaled by SE to keep a device discovered */
	public void deviceDiscovered(RemoteDevice remoteDevice, DeviceClass
			deviceClass) {
		// Add the device to the vector if not already there.
		if (devices.indexOf(remoteDevice) == -1) {
			// indexOf compares with equals, so a device reported twice by one inquiry is counted
			// and stored only once.
			parent.oneDeviceFound();
			devices.addElement(remoteDevice);
		}
	}

	/** Called when the device inquiry has ended. */
	public void inquiryCompleted(int discType) {
		// Stored before the notify so that searchDevices, once woken, reads the reason the inquiry
		// ended.
		this.discType = discType;
		// current thread is the event thread, but not mainloop
		synchronized (this) {
			notify();
		}
	}

	/** Called when services have been found on the searched device. */
	public void servicesDiscovered(int transID, ServiceRecord[]
			servRecord) {
		// Results can come in several batches; inserting at index + count appends each batch after
		// the earlier ones.
		int count = records.size();
		for (int index = 0; index < servRecord.length; index++) {
			// append after the records already found.
			records.insertElementAt(servRecord[index], index + count);
		}
	}

	/** Called when a service search has ended. */
	public void serviceSearchCompleted(int transID, int respCode) {
		// Marks the finished transaction with -1 and wakes the worker only when every ID in
		// searchIDs is -1. An unknown ID is logged but still leads to that check.
		int index = -1;
		for (int i = 0; i < searchIDs.length; i++) {
			if (searchIDs[i] == transID) {
				index = i;
				break;
			}
		}
		if (index == -1) {
			BluetoothRemoteControl.debugError("Unexpected transaction index: "
					+ transID);
		} else {
			searchIDs[index] = -1;
		}
		for (int i = 0; i < searchIDs.length; i++) {
			if (searchIDs[i] != -1) {
				return;
			}
		}
		// every service search has been completed
		synchronized (this) {
			notify();
		}
	}


	/**
	 * Wakes mainLoop, which acts on whatever state is current; in READY that starts a device
	 * inquiry.
	 */
	void requestSearch(){
		synchronized(this){
			notify();
		}
	}

	/**
	 * index is a position in devices, matching the order of the names that showDevicesFound
	 * received. The request is accepted only in READY.
	 */
	void connectToDevice(int index){
		this.deviceToConnect = index;
		if(state == READY){
			state = DEVICE_SEARCH_CONNECT;
			requestSearch();
		}
		else{
			own.informInformation("Local bluetooth device is busy!");
		}
	}

	void cancelSearch(){
		// Set before taking the lock so that a search woken by the cancel returns "User cancel!"
		// or false instead of using partial results.
		userCancel = true;
		// mainLoop releases the monitor only while in wait, so this block runs during an inquiry
		// or service search. During other steps, such as opening a connection, it blocks until
		// that step ends.
		synchronized(this) {
			if(action != ACTION_IDLE){
				if(action == ACTION_INQUIRY){
					// cancelInquiry leads to inquiryCompleted, whose notify wakes searchDevices.
					discoveryAgent.cancelInquiry(this);
				}
				else if(action == ACTION_SERVICE_SEARCH){
					for(int i=0; i< searchIDs.length; i++){
						discoveryAgent.cancelServiceSearch(searchIDs[i]);
					}
				}
				state = READY;
			}
		}
	}

	/**
	 * Shuts the client down in order: flag and wake the worker, wait for it to finish, then stop
	 * the receiver thread.
	 */
	void destroy (){
		synchronized(this){
			isClosed = true;
			notify();
		}
		try {
			// While the worker is still in a search, the notify ends that search, and mainLoop
			// then exits through its while condition and closes conn after the loop.
			processorThread.join();
		}
		catch (InterruptedException ie) {
		}
		if (server != null) {
			server.destroy();
		}
	}

	public void write(byte[] wrt) {
		// Bytes passed in any other state are dropped without notice.
		if(state == CONNECTED){
			try{
				out.write(wrt);
				out.flush();
			}
			catch (Exception er) {
				own.informError("Exception! Can't send data to PC: " + er);
				try {
					// On a send failure only the connection is closed here; the state is left as
					// it is.
					conn.close();
				}
				catch (Exception er2) {}
			}
			catch (Error err) {
				own.informError("Error! Can't send data to PC: " + err);
			}
		}
	}

	/**
	 * Holds the monitor for its whole run, so every wait inside it, including those in
	 * searchDevices and searchServices, releases the lock to the callbacks and UI calls.
	 */
	private synchronized void mainLoop() {
		state = READY;
		while (!isClosed) {
			BluetoothRemoteControl.debug("Bt wait...");
			try {
				wait();
			}
			catch (InterruptedException e) {
				// Relying on notify()
				BluetoothRemoteControl.debugError("Unexpected interuption: " + e);
				return;
			}
			BluetoothRemoteControl.debug("Bt wait end");
			if (isClosed) {
				// A link that is still up is closed with all its streams, as Back does.
				disconnect();
				return;
			}
			// Cleared on every wake, so a cancel that arrived after the last search cannot abort
			// the next one.
			userCancel = false;
			switch (state) {
			case READY:
					BluetoothRemoteControl.debug("Inquiry!");
					action = ACTION_INQUIRY;
					// An empty string means the inquiry succeeded; any other text is shown to the
					// user as an error.
					String notifyMsg = searchDevices();
					if (notifyMsg.length() > 0) {
						own.informError(notifyMsg);
						action = ACTION_IDLE;
						break;
					}
					if (devices.size() == 0) {
						own.informInformation("No Bluetooth devices found!");
						action = ACTION_IDLE;
						break;
					}
					action = ACTION_IDLE;
					BluetoothRemoteControl.debug("Inquiry done!");
					break;
				case DEVICE_SEARCH_CONNECT:
					action = ACTION_SERVICE_SEARCH;
					// The custom service UUID is searched first. Only when it yields no record
					// does the step retry with the short UUID 0x1101.
					uuidSet[0] = BRC_SERVER;
					if (searchServices() == false) {
						parent.informSearchError("Service search failed!");
						action = ACTION_IDLE;
						state = READY;
						break;
					}
					if (records.size() == 0) {
						action = ACTION_SERVICE_SEARCH;
						uuidSet[0] = new UUID(0x1101);
						if (searchServices() == false) {
							parent.informSearchError("Service search failed!");
							action = ACTION_IDLE;
							state = READY;
							break;
						}
						if (records.size() == 0) {
							parent.informSearchError("No correct service found!");
							action = ACTION_IDLE;
							state = READY;
							break;
						}
					}
					action = ACTION_CONNECTING;
					// false makes connectToBluetoothDevice take the first found record and save
					// its URL for later reconnects.
					if (connectToBluetoothDevice(false) == false) {
						parent.informSearchError("Failed to connect!");
						action = ACTION_IDLE;
						state = READY;
						break;
					}
					state = CONNECTED;
					parent.connectSuccess();
					action = ACTION_IDLE;
					break;
				// A wake in these states, such as one from requestSearch while a link is up, does
				// nothing.
				case CONNECTED:
				case INACTIVE:
					break;
				case DIRECT_CONNECT:
					// A non-empty result means a URL was saved by an earlier successful service
					// search.
					notifyMsg = readRecord();
					if(notifyMsg.length() > 0){
						BluetoothRemoteControl.debug("Connecting...");
						action = ACTION_CONNECTING;
						if (connectToBluetoothDevice(true) == false) {
							own.informError("Bluetooth connection failed!");
							action = ACTION_IDLE;
							state = READY;
							break;
						}
						state = CONNECTED;
						parent.connectSuccess();
						action = ACTION_IDLE;
						break;
					}
					own.informInformation("A Bluetooth device has never been connected!");
					state = READY;
					break;

				default:
					BluetoothRemoteControl.debugError("State error");
					break;
			}
		}
		// Reached when isClosed is set while a search is waiting, so the loop ends by its
		// condition instead of through disconnect.
		try {
			if (conn != null) {
				conn.close();
			}
		} catch (IOException ex) {}
		finally{
		}
	}

	/**
	 * Runs on the worker with the monitor held; it returns an empty string on success and
	 * otherwise a message for the user.
	 */
	private String searchDevices() {
		// Forget the devices found by an earlier inquiry
		devices.removeAllElements();
		String strNotify = "";
		Vector deviName = new Vector();
		//get device discriptions
		try {
			// GIAC finds devices in general discoverable mode; results arrive through
			// deviceDiscovered until inquiryCompleted notifies.
			discoveryAgent.startInquiry(DiscoveryAgent.GIAC, this);
		} catch (BluetoothStateException e) {
			strNotify = "Can't start inquiry now: " + e;
			return strNotify;
		}
		try {
			wait();
			BluetoothRemoteControl.debug("searchDevices");
		} catch (InterruptedException e) {
			strNotify = "Unexpected interuption: " + e;
			return strNotify;
		}
		if (isClosed) {
			strNotify = "User cancel!";
			return strNotify;
		}
		if (userCancel) {
			strNotify = "User cancel!";
			return strNotify;
		}
		switch (discType) {
		case DiscoveryListener.INQUIRY_COMPLETED:
		// An inquiry that ends in error is handled like a completed one, and the devices found
		// before the error are still offered.
		case DiscoveryListener.INQUIRY_ERROR:
			strNotify = "";
			BluetoothRemoteControl.debug("INQUIRY_COMPLETED");
			if (devices.size() != 0) {
				BluetoothRemoteControl.debug("Devices in range!");
				try {
					for (int i = 0; i < devices.size(); i++) {
						// Names are collected in the same order as devices, so the position the
						// user picks can be passed straight to connectToDevice.
						deviName.addElement(((RemoteDevice) devices.elementAt(
								i)).getFriendlyName(false));
					}
				} catch (IOException e) {
					strNotify = "Unexpected interuption: " + e;
					BluetoothRemoteControl.debugError(strNotify);
					return strNotify;
				}
				parent.showDevicesFound(deviName);
			}
			break;
		case DiscoveryListener.INQUIRY_TERMINATED:
			// After a terminated inquiry the device list is emptied, so no stale index can be used
			// to connect.
			devices.removeAllElements();
			BluetoothRemoteControl.debug("INQUIRY_TERMINATED");
			strNotify = "INQUIRY_TERMINATED...";
			break;
		default:
			strNotify = "System error:  Unexpected device discovery code: " +
					discType;
			break;
		}
		BluetoothRemoteControl.debug("Inquiry end!");
		return strNotify;
	}

	/**
	 * Precondition: deviceToConnect must index an entry of devices from the latest inquiry.
	 * Returns true once the search has ended normally, with any matches left in records.
	 */
	private boolean searchServices() {
		records.removeAllElements();
		// A single transaction, so serviceSearchCompleted notifies as soon as this one ID is
		// cleared.
		searchIDs = new int[1];
		RemoteDevice dev = (RemoteDevice) devices.elementAt(deviceToConnect);//peer
			try {
				searchIDs[0] =
						discoveryAgent.searchServices(null, uuidSet, dev, this);
			} catch (BluetoothStateException e) {
				BluetoothRemoteControl.debugError("Can't search services for: " +
						dev.getBluetoothAddress() + " due to " + e);
				return false;
			}
		try {
			wait();
		} catch (InterruptedException e) {
			BluetoothRemoteControl.debugError("Unexpected interuption: " + e);
			return false;
		}
		if (isClosed || userCancel) {
			return false;
		}
		return true;
	}

	/**
	 * With reConnect false, opens the first record's URL and saves it. With true, opens the URL
	 * saved by an earlier connection. On success, output goes to out and a new receiver thread
	 * reads the input side.
	 */
	private boolean connectToBluetoothDevice(boolean reConnect){
		String url = null;
		try {
			if(reConnect == false){
				ServiceRecord record = (ServiceRecord) records.firstElement();
				// Security level 0 asks for neither authentication nor encryption; false means
				// this device need not be master.
				url = record.getConnectionURL(0, false);
				// The URL is stored before Connector.open, so it is kept even if this open fails.
				storeRecord(url);
				conn =(StreamConnection) Connector.open(url);
			}
			else{
				url = readRecord();
				BluetoothRemoteControl.debug(url);
				conn =(StreamConnection) Connector.open(url);
			}
		} catch (IOException ex) {
			parent.informSearchError("Connection failed!");
			return false;
		}
		try {
			out = conn.openOutputStream();
		}
		catch (IOException ex1) {
			parent.informSearchError("Connection failed no output stream!");
			try {
				conn.close();
			} catch (IOException ex2) {
			}finally{
			}
			return false;
		}
		finally{
		}
		// The receiver opens conn's input stream itself, so conn must already be open here.
		server = new BluetoothServer();
		return true;
	}

	public void reConnect() {
		// The value is not used here; the worker reads the record again in the DIRECT_CONNECT
		// step.
		readRecord();
		if(state == READY){
			state = DIRECT_CONNECT;
			requestSearch();
		}
		else{
			own.informInformation("Local bluetooth device is busy!");
		}
	}

	/**
	 * Called only from the receiver thread's kill, after it has closed its input stream. Returning
	 * to READY lets new searches and connects be accepted.
	 */
	private void disconnectedByRemote(){
		try {
			out.close();
		} catch (IOException ex) {}
		finally{
		}
		try {
			conn.close();
		} catch (IOException ex1) {}
		finally{
		}
		own.informInformation("Bluetooth disconnect detected!");
		state = READY;
	}

	public void disconnect() {
		if(state == CONNECTED){
			try {
				out.close();
			} catch (IOException ex1) {}
			finally{
			}
			try {
				conn.close();
			} catch (IOException ex2) {}
			finally{
			}
			// The receiver thread is stopped last: closing its input stream, the last one open,
			// closes the link, which ends the read it waits in.
			server.destroy();
			state = READY;
		}
	}

	/**
	 * Returns the saved URL, or an empty string when the store has no record or anything fails.
	 * The store is closed on every path.
	 */
	private String readRecord(){
		String url = "";
		try {
			db = RecordStore.openRecordStore("BluetoothRemoteControl", true);
			// first check if something exist in the recordstore...
			// if not, the connection has never been set up
			byte[] encached;
			try {
				if(db.getNumRecords() <= 0){
					db.closeRecordStore();
					return url;
				}
				else{
					// If there already exist something, read it to the MIDlet
					encached = db.getRecord(1);
				}
			}
			catch (InvalidRecordIDException ex) {
				BluetoothRemoteControl.debugError("Please connect to a device...");
				db.closeRecordStore();
				return url;
			}
			finally {
			}
			ByteArrayInputStream bais = new ByteArrayInputStream(encached);
			DataInputStream dis = new DataInputStream(bais);
			// Reads the UTF form written by writeUTF in storeRecord.
			url = dis.readUTF();
			db.closeRecordStore();
			return url;
		}
		catch (Exception ex4) {
			BluetoothRemoteControl.debugError("Exception recordstore...");
			// The store may have been opened before the failure.
			try {
				db.closeRecordStore();
			} catch (Exception ex5) {}
			return url;
		}
		finally {
		}
	}

	/**
	 * Keeps at most one URL: deleting the whole store first makes the new record the only one,
	 * with ID 1. Failures are only logged, so a connection still goes ahead without a saved URL.
	 */
	private void storeRecord(String url){
		try{
			try {
				//remove the previously stored connection.
				RecordStore.deleteRecordStore("BluetoothRemoteControl");
			} catch (Exception ex1) {
				// continue if no records exist
			}
			finally{
			}
			// now store the new connection.
			db = RecordStore.openRecordStore("BluetoothRemoteControl", true);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeUTF(url);
			byte[] encached = baos.toByteArray();
			db.addRecord(encached, 0, encached.length);
			db.closeRecordStore();
		}
		catch (Exception ex3) {
			BluetoothRemoteControl.debugError("Exception recordstore...");
		}
		finally{
		}
	}

	/**
	 * Receiver thread for one connection; the constructor starts it straight away, and it runs
	 * until kill or destroy clears alive.
	 */
	public class BluetoothServer implements Runnable {
		private boolean alive;
		private InputStream in = null;
		private Thread serverProcessorThread;

		public BluetoothServer() {
			serverProcessorThread = new Thread(this);
			serverProcessorThread.start();
		}

		public void run() {
			try {
				in = conn.openInputStream();
			}catch (Exception ex) {
				own.informInformation(
						"Please restart! Exception connection failed no input stream!");
				return;
			}catch (Error err) {
				own.informInformation(
						"Please restart! Exception connection failed no input stream!");
				return;
			}
			alive = true;
			// Each frame is a 4-byte header followed by the payload; whole frames are delivered to
			// own.receive starting at buf[0].
			final int MES_HEADER_SIZE = 4;
			final int STATE_FIRST = 0;
			final int STATE_CONTINUE = 1;
			final int MAX_PACKET_SIZE = 50000;
			byte[] buf = new byte[MAX_PACKET_SIZE];
			int state = STATE_FIRST;
			int readIndex = 0;
			int recvLength = 0;
			int mesLength = 0;
			int got = 0;
			boolean complete = false;
			while (alive) {
				try {
					// New bytes go after the readIndex bytes already buffered, and 500 bytes at
					// the end of buf are never filled.
					recvLength = in.read(buf, readIndex, MAX_PACKET_SIZE -
							readIndex - 500);
				} catch (IOException ex) {
					// kill runs again when recvLength is -1 below; its alive check keeps
					// disconnectedByRemote to a single call.
					kill();
					recvLength = -1;
				}catch (Exception ex1) {
					own.informInformation(
							"Please restart! Exception Receive 1: " +
							ex1.toString());
					return;
				}
				catch (Error err) {
					kill();
					recvLength = -1;
				}
				finally {
				}
				// end of stream: the remote side has closed the connection
				if (recvLength < 0) {
					kill();
				}
				try {
					if (recvLength > 0) {
						// Fewer than 4 bytes so far: keep them and read again until a whole header
						// is present.
						if (readIndex + recvLength < MES_HEADER_SIZE) {
							readIndex = readIndex + recvLength;
							continue;
						} else {
							// got counts all valid bytes in buf, including those kept from earlier
							// reads.
							got = readIndex + recvLength;
							boolean hadData = true;
							while (hadData && readIndex + recvLength >=
									MES_HEADER_SIZE) {
								// Bytes 0..3 of buf are the frame header; the value read at offset
								// 2 is the payload length, so a whole frame is mesLength +
								// MES_HEADER_SIZE bytes.
								mesLength = GUIGeneral.getLengthAtPos(buf, 2);
								// A negative length or a frame too large for the usable buffer
								// ends the connection rather than being read.
								if (mesLength < 0 || mesLength + MES_HEADER_SIZE >
										MAX_PACKET_SIZE - 500) {
									kill();
									break;
								}
								switch (state) {
								// not in a MPL message
								case STATE_FIRST:
									// Example: mesLength = 10 with 8 bytes buffered gives 10 > 8 -
									// 4, so the 8 bytes are kept and the loop waits for more data.
									if (mesLength > readIndex + recvLength -
																								MES_HEADER_SIZE
											) {
										state = STATE_CONTINUE;
										readIndex = readIndex + recvLength;
										hadData = false;
									} else {
										complete = true;
									}
									break;
								case STATE_CONTINUE:
									if (mesLength > readIndex + recvLength -
																								MES_HEADER_SIZE) {
										readIndex = readIndex + recvLength;
										hadData = false;
									} else {
										complete = true;
									}
									break;
								}
								// alive is checked so no frame is delivered after kill or destroy.
								if (alive && (complete == true)) {
									own.receive(buf, mesLength + MES_HEADER_SIZE);
									state = STATE_FIRST;
									complete = false;
									// Worked example: got = 10 and mesLength = 3 give a 7-byte frame,
									// so readIndex = 3 and bytes 7..9 move to 0..2; the loop then
									// parses those 3 leftover bytes as the next header.
									if (got > mesLength + MES_HEADER_SIZE) {
										readIndex =
												got - (mesLength + MES_HEADER_SIZE);
										restoreMem(buf, 0, mesLength +
												MES_HEADER_SIZE, readIndex);
										got = readIndex;
										// recvLength is reset because readIndex already counts the
										// moved bytes; the while condition then checks whether
										// they hold another header.
										recvLength = 0;
									} else {
										readIndex = 0;
										recvLength = 0;
										hadData = false;
									}
								}
							} // END-WHILE
						} // END-ELSE
					}
				} catch (Exception ex2) {
					own.informError("Please restart! Receive Exception 2: " +
							ex2.toString());
					return;
				}
				catch (Error err) {
					own.informInformation("Please restart! Receive Error 2: " +
							err.toString());
					return;
				}
				finally {
				}
			} //while
		}

		/**
		 * The alive check makes the close and the disconnect report happen once, however many
		 * error paths call this.
		 */
		private void kill() {
			if (alive == true) {
				alive = false;
				try {
					in.close();
				} catch (IOException ex1) {}
				finally {
				}
				disconnectedByRemote();
			}
		}

		/**
		 * Copies front to back, which is correct here because to is always 0 and below from, so no
		 * source byte is overwritten before it is copied.
		 */
		private void restoreMem(byte[] buf, int to, int from, int length){
			for(int i = 0; i < length; i++)
			{
				buf[to + i] = buf[from + i];
			}
		}

		/**
		 * Sets the first length bytes of buf to zero.
		 */
		private void clearBuf(byte[] buf, int length){
			for(int i = 0; i < length; i++)
			{
				buf[i] = 0;
			}
		}

		/**
		 * Closing in makes a read the thread is blocked in return, so the join below can finish;
		 * alive false stops the loop without a disconnect report.
		 */
		public void destroy() {
			synchronized(this) {
				alive = false;
				notify();
				try {
					in.close();
				}
				catch (IOException ex3) {}
				finally {
				}
			}
			try {
				serverProcessorThread.join();
			}
			catch (InterruptedException ie) {
			}
			finally {
			}
		}
	}

	private static final UUID PICTURES_SERVER_UUID = new UUID(0x12345);
	/**
	 * The custom service UUID, written as 32 hex digits; false selects the long, 128-bit form. It
	 * is the first UUID each service search tries.
	 */
	private static final UUID BRC_SERVER = new UUID(
		"7771FDC2FDDF4c9bAFFC98BCD91BF93B", false);
	private static final int IMAGES_NAMES_ATTRIBUTE_ID = 0x4321;

	/**
	 * Worker states: mainLoop switches on them, and the UI entry points start a step only from
	 * READY.
	 */
	private static final int READY = 0;
	private static final int DEVICE_SEARCH_CONNECT = 1;
	private static final int CONNECTED = 2;
	private static final int INACTIVE = 3;
	private static final int DIRECT_CONNECT = 4;

	/**
	 * Which discovery operation is running, so cancelSearch knows whether to cancel an inquiry or
	 * the service searches.
	 */
	private static final int ACTION_IDLE = 0;
	private static final int ACTION_INQUIRY = 1;
	private static final int ACTION_SERVICE_SEARCH = 2;
	private static final int ACTION_CONNECTING = 3;

	/**
	 * Written by both UI callers and the worker thread; 0 is READY.
	 */
	private int state = 0;
	private DiscoveryAgent discoveryAgent;
	private GUISearch parent;
	private BluetoothRemoteControl own;
	private boolean isClosed;
	private Thread processorThread = null;
	private Vector devices = new Vector();
	private Vector records = new Vector();
	private int discType;
	/**
	 * Transaction IDs of running service searches; -1 marks one that has finished.
	 */
	private int[] searchIDs;
	private String imageNameToLoad;
	private Hashtable base = new Hashtable();
	private UUID[] uuidSet;
	private int deviceToConnect;
	private StreamConnection conn = null;
	private OutputStream out = null;
	private BluetoothServer server;
	private boolean userCancel = false;
	private int action;
	private RecordStore db;

	/**
	 * Starts the worker thread at once; registerConnectUI should follow before any search or
	 * connect is requested.
	 */
	BluetoothClient(BluetoothRemoteControl own) {
		this.own = own;
		processorThread = new Thread(this);
		processorThread.start();
	}
}
