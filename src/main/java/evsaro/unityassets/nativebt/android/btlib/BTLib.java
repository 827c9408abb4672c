/*
 * Wraps the Android Bluetooth adapter in one shared object that turns system broadcasts and
 * worker-thread messages into calls on an IBluetoothEvents listener. Callers get it through
 * getInstance, then call init, registerListeners and initBTHandler before listen or
 * connectToDevice, because those need the adapter, the receiver and the handler. Connections go
 * through worker threads. An accept thread or a connect thread posts its socket to BTLibHandler,
 * which drops that thread's reference and starts a connected thread for reading and writing. Only
 * one connected-thread reference is kept, and starting a new one first cancels the old one through
 * disconnect.
 */
package evsaro.unityassets.nativebt.android.btlib;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelUuid;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.UUID;

import evsaro.unityassets.nativebt.android.btlib.event.IBluetoothEvents;
import evsaro.unityassets.nativebt.android.btlib.thread.BTAcceptThread;
import evsaro.unityassets.nativebt.android.btlib.thread.BTConnectThread;
import evsaro.unityassets.nativebt.android.btlib.thread.BTConnectedThread;

public class BTLib {

	/**
	 * Created once by getInstance and shared by every later caller.
	 */
	private static BTLib instance;
	/**
	 * Passed to startActivityForResult and matched again in onActivityResult to recognise the
	 * answer to the enable request.
	 */
	public static final int BTREQUEST_ENABLE_CODE = 1;
	private Activity _activity;

	private BTAcceptThread _btAcceptThread;
	private BluetoothAdapter _btAdapter;
	private BTConnectThread _btConnectThread;
	private BTConnectedThread _btConnectedThread;
	private BroadcastReceiver _btReceiver;
	/**
	 * Holds the devices reported during the current discovery. It is replaced by a fresh list when
	 * discovery starts, so a list already handed to the listener is not changed afterwards.
	 */
	private ArrayList<BluetoothDevice> _btFoundDevices = new ArrayList<BluetoothDevice>();
	/**
	 * Each new connected thread receives the value current at its start, so setDelimeter has no
	 * effect on a connection that is already running.
	 */
	private String _delimeter = "\n";
	private IBluetoothEvents _btEvents;
	/**
	 * Worker threads post their results here; the accept and connect threads receive this field
	 * when they are built, so initBTHandler must run before listen or connectToDevice.
	 */
	private Handler _btThreadHandler;

	/**
	 * The first caller's Activity is kept; later calls return the same object and ignore their
	 * argument.
	 */
	protected static BTLib getInstance(Activity activity) {
		if (instance == null) {
			instance = new BTLib(activity);
		}
		return instance;
	}

	private BTLib(Activity activity) {
		_activity = activity;
	}

	/**
	 * registerListeners registers the receiver created here, so init must run before it.
	 */
	protected void init() {
		_btReceiver = new BTLibBroadcastReceiver();
		_btAdapter = BluetoothAdapter.getDefaultAdapter();
	}

	protected void initBTHandler() {
		_btThreadHandler = new BTLibHandler();
	}

	/**
	 * The listener stored here receives every event this class raises. BTLibActivity calls this
	 * again in onResume after unregisterListeners in onPause.
	 */
	protected void registerListeners(IBluetoothEvents btEvents) {
		_btEvents = btEvents;

		IntentFilter btFilter = new IntentFilter();
		btFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
		btFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		btFilter.addAction(BluetoothDevice.ACTION_FOUND);
		btFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
		btFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            btFilter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        }

		btFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);

		_activity.registerReceiver(_btReceiver, btFilter);


	}

	protected void unregisterListeners() {
		_activity.unregisterReceiver(_btReceiver);
	}

	/**
	 * Only the answer to the enable request is handled; any other request code, or a result other
	 * than OK or CANCELED, is ignored.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == BTREQUEST_ENABLE_CODE) {
			if(resultCode == Activity.RESULT_OK) {
				this.handleBTEnableApproved();
			} else if(resultCode == Activity.RESULT_CANCELED) {
				this.handleBTEnableCanceled();
			}
		}
	}

	/**
	 * The accept thread is stopped first, then a pending connect is cancelled, then the references
	 * are cleared. An IOException from any step ends the sequence without a report.
	 */
	protected void close() {
		try {
			this.stopAcceptThread();
			// A connect still in progress is cancelled, which closes its socket; its finished
			// message is then dropped, so no connection stays open.
			if(_btConnectThread != null) {
				_btConnectThread.cancel();
			}
			this.stopConnectThread();
			this.stopConnectedThread();
		} catch (IOException e) { }
	}

	/**
	 * onBTEnabled fires as soon as enable() returns, not when the adapter reports that it is on;
	 * nothing happens if the adapter is already on.
	 */
	public void enable() {
		if (!_btAdapter.isEnabled()) {
			_btAdapter.enable();
			_btEvents.onBTEnabled();
		}
	}

	public void disable() {
		if (_btAdapter.isEnabled()) {
			_btAdapter.disable();
			_btEvents.onBTDisabled();
		}
	}

	/**
	 * The user's answer comes back through the Activity's onActivityResult with
	 * BTREQUEST_ENABLE_CODE.
	 */
	public void showBTEnableRequest() {
		Intent enConnectableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		_activity.startActivityForResult(enConnectableIntent, BTREQUEST_ENABLE_CODE);
	}

	/**
	 * maxTime is passed as the discoverable duration in seconds; the activity is started without a
	 * result, so no event follows.
	 */
	public void showBTDiscoverRequest(int maxTime) {
		Intent discovIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
		discovIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, maxTime);
		_activity.startActivity(discovIntent);
	}

	/**
	 * Results arrive through the receiver as discovery started, then one found event per device,
	 * then discovery finished.
	 */
	public void startDiscoverDevices() {
		if (!_btAdapter.isDiscovering()) {
			_btAdapter.startDiscovery();
		}
	}

	/**
	 * The listener receives the devices found so far; no event is raised when discovery was not
	 * running.
	 */
	public void cancelDiscoverDevices() {
		if (_btAdapter.isDiscovering()) {
			_btAdapter.cancelDiscovery();
			_btEvents.onBTAdapterDiscoveryCanceled(_btFoundDevices);
		}
	}

	private void handleBTEnableApproved() {
		_btEvents.onBTEnableApproved();
	}

	private void handleBTEnableCanceled() {
		_btEvents.onBTEnableCanceled();
	}

	private void handleBTAdapterDiscoveryStarted() {
		_btEvents.onBTAdapterDiscoveryStarted();

		// A new list is assigned rather than the old one cleared, which keeps the list passed with
		// the previous finished event intact.
		_btFoundDevices = new ArrayList<BluetoothDevice>();
		_btFoundDevices.clear();
	}

	private void handleBTAdapterDiscoveryFinished() {
		_btEvents.onBTAdapterDiscoveryFinished(_btFoundDevices);
	}

	/**
	 * Each found broadcast adds its device, so a device reported twice in one discovery appears
	 * twice in the list.
	 */
	private void handleBTDeviceFound(Intent data) {
		BluetoothDevice btDevice = data.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

		if(btDevice != null) {
			_btFoundDevices.add(btDevice);
			_btEvents.onBTDeviceFound(btDevice);
		}
	}

	private void handleBTDeviceConnected(Intent data) {
		BluetoothDevice btDevice = data.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

		if(btDevice != null) {
			_btEvents.onBTDeviceConnected(btDevice);
		}
	}

	private void handleBTDeviceDisconnected(Intent data) {
		BluetoothDevice btDevice = data.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

		if(btDevice != null) {
			_btEvents.onBTDeviceDisconnected(btDevice);
		}
	}

	private void handleBTPairingRequest(Intent data) {
		BluetoothDevice btDevice = data.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

		if(btDevice != null) {
			_btEvents.onBTPairingRequest(btDevice);
		}
	}

	/**
	 * A missing extra reads as BluetoothDevice.ERROR, which matches neither specific case. For
	 * example, BOND_BONDING to BOND_NONE raises onBTBondStateChanged and then onBTPairingFailed,
	 * while BOND_BONDING to BOND_BONDED raises onBTPaired.
	 */
	private void handleBTBondStateChanged(Intent data) {
		int newState = data.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
		int oldState = data.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR);
		BluetoothDevice btDevice = data.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

		_btEvents.onBTBondStateChanged(newState, oldState);

		if(newState == BluetoothDevice.BOND_BONDED && oldState == BluetoothDevice.BOND_BONDING) {
			_btEvents.onBTPaired(btDevice);
		}

		if(newState == BluetoothDevice.BOND_NONE && oldState == BluetoothDevice.BOND_BONDING) {
			_btEvents.onBTPairingFailed(btDevice);
		}
	}

	/**
	 * A finished message that arrives after the accept thread was stopped finds a null reference
	 * and is dropped. Otherwise the listening thread is cancelled and its socket goes to a new
	 * connected thread.
	 */
	private void handleBTAcceptThreadFinished(BluetoothSocket socket) {
		if(_btAcceptThread != null) {
			try {
				this.stopAcceptThread();
				this.startConnectedThread(socket);
			} catch (IOException e) { }
		}
	}

	/**
	 * A null reference means close or a newer request already dropped this connect, so its socket
	 * is ignored.
	 */
	private void handleBTConnectThreadFinished(BluetoothSocket socket) {
		if(_btConnectThread != null) {
			try {
				this.stopConnectThread();
				this.startConnectedThread(socket);
			} catch (IOException e) { }
		}
	}

	/**
	 * Any existing connection is dropped first. onBTDeviceConnecting only means the attempt has
	 * started; success or failure arrives later through BTLibHandler.
	 */
	private void startConnectThread(BluetoothDevice btDevice, UUID uuid) throws IOException {
		this.disconnect();

		if(_btConnectThread != null) {
			_btConnectThread.cancel();
		}

		try {
			_btConnectThread = new BTConnectThread(_btThreadHandler, btDevice, uuid);
			_btConnectThread.start();

			_btEvents.onBTDeviceConnecting(btDevice);
		} catch (IOException e) {
			throw new IOException(e);
		}
	}

	/**
	 * This only clears the reference. It is reached after the connect thread has delivered its
	 * finished message, or from close once the thread is cancelled.
	 */
	private void stopConnectThread() {
		_btConnectThread = null;
	}

	private void startAcceptThread(boolean isSecure, UUID uuid) throws IOException {
		this.disconnect();

		if(_btAcceptThread != null) {
			_btAcceptThread.cancel();
		}

		try {
			// The accept thread receives the fixed service name "NativeBT" along with the UUID;
			// the listener is told the UUID in its string form.
			_btAcceptThread = new BTAcceptThread(_btThreadHandler, _btAdapter, isSecure, "NativeBT", uuid);
			_btAcceptThread.start();
			_btEvents.onBTDeviceListening(uuid.toString());
		} catch (IOException e) {
			throw new IOException(e);
		}
	}

	private void stopAcceptThread() throws IOException {
		if(_btAcceptThread != null)
		{
			try {
				_btAcceptThread.cancel();
				_btAcceptThread = null;
			} catch (IOException e) {
				throw new IOException(e);
			}
		}
	}

	/**
	 * The socket comes from either the accept thread or the connect thread; the previous connected
	 * thread is cancelled before the new one starts.
	 */
	private void startConnectedThread(BluetoothSocket socket) throws IOException {
		this.disconnect();
		
		try {
			_btConnectedThread = new BTConnectedThread(_btThreadHandler, socket, _delimeter);
			_btConnectedThread.start();
		} catch (IOException e) {
			throw new IOException(e);
		}
	}

	/**
	 * The reference is cleared only after cancel succeeds; if cancel throws, it stays set.
	 */
	private void stopConnectedThread() throws IOException {
		if(_btConnectedThread != null)
		{
			try {
				_btConnectedThread.cancel();
				_btConnectedThread = null;
			} catch (IOException e) {
				throw new IOException(e);
			}
		}
	}

	public void setDelimeter(String delimeter) {
		_delimeter = delimeter;
	}

	public BluetoothAdapter getBTAdapter() {
		return _btAdapter;
	}

	/**
	 * Returns an empty list when there is no adapter or it is off; bonded devices are copied into
	 * a new list.
	 */
	public ArrayList<BluetoothDevice> getPairedDevices() {
        ArrayList<BluetoothDevice> pairedDevices = new ArrayList<BluetoothDevice>();

		if(_btAdapter != null && _btAdapter.isEnabled()) {
            for (BluetoothDevice btDevice : _btAdapter.getBondedDevices()) {
                pairedDevices.add(btDevice);
            }
        }

        return pairedDevices;
	}

    /**
     * Returns an empty list on platform levels below ICE_CREAM_SANDWICH_MR1.
     */
    public ArrayList<String> getUUIDS(BluetoothDevice device) {
        ArrayList<String> uuids = new ArrayList<String>();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {

            ParcelUuid[] parcelUuids = device.getUuids();

            // getUuids() returns null when no UUIDs are cached for the device
            if (parcelUuids != null) {
                for (ParcelUuid uuid : parcelUuids) {
                    uuids.add(uuid.getUuid().toString());
                }
            }
        }

        return uuids;
    }

	/**
	 * createBond is called through reflection. Failures are thrown again as the same exception
	 * type.
	 */
	public void createBond(BluetoothDevice device) throws Exception {
		try {
			Method method = device.getClass().getMethod("createBond");
			if(method != null)
				method.invoke(device);
		} catch (NoSuchMethodException e1) {
			throw new NoSuchMethodException(e1.getMessage());
		} catch (IllegalAccessException e2) {
			throw new IllegalAccessException(e2.getMessage());
		} catch (InvocationTargetException e3) {
			throw new InvocationTargetException(e3);
		}
	}

	/**
	 * Returns null when no connection is running.
	 */
	public BluetoothDevice getConnectedDevice() {
		if(_btConnectedThread != null) {
			return _btConnectedThread.getConnectedDevice();
		}

		return null;
	}

	/**
	 * UUID.fromString throws IllegalArgumentException for a malformed string before any Bluetooth
	 * work starts.
	 */
	public void connectToDevice(BluetoothDevice btDevice, String uuid) throws IOException {
		UUID tUuid = UUID.fromString(uuid);

		try {
			this.connectToDevice(btDevice, tUuid);
		} catch (IOException e) {
			throw new IOException(e);
		}
	}

	public void connectToDevice(BluetoothDevice btDevice, UUID uuid) throws IOException {
		// Discovery is cancelled without a check, and unlike cancelDiscoverDevices this raises no
		// cancelled event.
		_btAdapter.cancelDiscovery();

		try {
			this.startConnectThread(btDevice, uuid);
		} catch (IOException e) {
			throw new IOException(e);
		}
	}

	/**
	 * Only the connected thread is stopped; a listening or connecting thread keeps running.
	 */
	public void disconnect() throws IOException {
		this.stopConnectedThread();
	}

	public void listen(boolean isSecure, String uuid) throws IOException {
		UUID tUuid = UUID.fromString(uuid);

		try {
			this.listen(isSecure, tUuid);
		} catch (IOException e) {
			throw new IOException(e);
		}
	}

	public void listen(boolean isSecure, UUID uuid) throws IOException {
		_btAdapter.cancelDiscovery();

		try {
			this.startAcceptThread(isSecure, uuid);
		} catch (IOException e) {
			throw new IOException(e);
		}
	}

	/**
	 * getBytes uses the platform default charset.
	 */
	public void send(String message) throws IOException {
		try {
			this.send(message.getBytes());
		} catch (IOException e) {
			throw new IOException(e);
		}
	}

	/**
	 * With no connected thread the bytes are dropped without an error.
	 */
	public void send(byte[] bytes) throws IOException {
		if(_btConnectedThread != null) {
			try {
				_btConnectedThread.write(bytes);
			} catch (IOException e) {
				throw new IOException(e);
			}
		}
	}

	public class BTLibBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the actions added in registerListeners are delivered here.
			switch(intent.getAction()) {
				case BluetoothAdapter.ACTION_DISCOVERY_STARTED:
					handleBTAdapterDiscoveryStarted();
					break;
				case BluetoothAdapter.ACTION_DISCOVERY_FINISHED:
					handleBTAdapterDiscoveryFinished();
					break;
				case BluetoothDevice.ACTION_FOUND:
					handleBTDeviceFound(intent);
					break;
				case BluetoothDevice.ACTION_ACL_CONNECTED:
					handleBTDeviceConnected(intent);
					break;
				case BluetoothDevice.ACTION_ACL_DISCONNECTED:
					handleBTDeviceDisconnected(intent);
					break;
				case BluetoothDevice.ACTION_PAIRING_REQUEST:
					handleBTPairingRequest(intent);
					break;
				case BluetoothDevice.ACTION_BOND_STATE_CHANGED:
					handleBTBondStateChanged(intent);
					break;
			}
		}
	}

	/**
	 * Built with the no-argument Handler constructor, so messages run on the Looper of the thread
	 * that called initBTHandler.
	 */
	public class BTLibHandler extends Handler {

		/**
		 * The obj carried with each code is a BluetoothSocket for the two finished codes, a
		 * BluetoothDevice for connect failure, and a String for received and sent messages.
		 */
		public static final int BTHANDLER_BTCONNECTTHREAD_FINISHED = 1;
		public static final int BTHANDLER_BTCONNECTTHREAD_FAILED = 2;
		public static final int BTHANDLER_BTACCEPTTHREAD_FINISHED = 3;
		public static final int BTHANDLER_BTMESSAGE_RECEIVED = 4;
		public static final int BTHANDLER_BTMESSAGE_SENT = 5;

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case BTHANDLER_BTACCEPTTHREAD_FINISHED:
					handleBTAcceptThreadFinished((BluetoothSocket) msg.obj);
					break;
				case BTHANDLER_BTCONNECTTHREAD_FINISHED:
					handleBTConnectThreadFinished((BluetoothSocket) msg.obj);
					break;
				case BTHANDLER_BTCONNECTTHREAD_FAILED:
					_btEvents.onBTDeviceConnectingFailed((BluetoothDevice) msg.obj);
					break;
				case BTHANDLER_BTMESSAGE_RECEIVED:
					_btEvents.onBTMessageReceived((String)msg.obj);
					break;
				case BTHANDLER_BTMESSAGE_SENT:
					_btEvents.onBTMessageSent((String)msg.obj);
			}
		}
	}
}
