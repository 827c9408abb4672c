/*
 * Tests the plug-in under Robolectric by building its launcher activity as Unity would, handing it
 * a proxy IBluetoothEvents that logs every callback into _events, then driving BTLib and comparing
 * the logged sequence. Broadcasts and worker-thread results reach the proxy only when the main
 * looper runs. For that reason broadcast() idles the looper right after sending, and waitFor()
 * polls while idling it. Private sockets and threads are read by reflection through field(). The
 * static BTLib.instance is cleared before each test, and the activity is torn down afterwards
 * unless the test already destroyed it.
 */
package evsaro.unityassets.nativebt.android.btlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.ParcelUuid;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import evsaro.unityassets.nativebt.android.btlib.event.IBluetoothEvents;

// Each test starts the plug-in as Unity does and plays the game's script; Robolectric's shadows
// stand in for the radio and the remote devices.
@RunWith(RobolectricTestRunner.class)
public class BTLibTest {

	/**
	 * The same service UUID is used for listening, for connecting and as the paired device's only
	 * service, and getUUIDS must return it in exactly this lowercase form.
	 */
	private static final String UUID_TEXT = "00001101-0000-1000-8000-00805f9b34fb";

	/**
	 * Synchronized because waitFor reads the list on the test thread while callbacks add to it.
	 * Entries look like "onBTDeviceFound[device]", or the bare method name when the callback has
	 * no arguments.
	 */
	private final List<String> _events = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Drives lifecycle transitions; tests call pause(), stop() and destroy() through it to check
	 * what the plug-in does on each.
	 */
	private ActivityController<BTLibActivity> _controller;
	private BTLibActivity _activity;
	private BTLib _btLib;
	private BluetoothAdapter _btAdapter;
	private BluetoothDevice _device;

	@Before
	public void start() throws Exception {
		// BTLib keeps the first activity it is given, so each test starts without one
		Field instance = BTLib.class.getDeclaredField("instance");
		// The field is private, so it must be made accessible; passing null as the target sets the
		// static field.
		instance.setAccessible(true);
		instance.set(null, null);

		// Unity launches the manifest's launcher activity
		_controller = Robolectric.buildActivity(BTLibActivity.class, launchIntent()).setup();
		// setup() has already taken the activity through create, start and resume, so every test
		// begins in the resumed state.
		_activity = _controller.get();

		// The game's C# proxy records each callback by name and arguments
		_activity.setActivity(_activity);
		// Proxy passes null args for a no-argument method, which is why the name is then logged
		// alone.
		_activity.setIBTEvents((IBluetoothEvents) Proxy.newProxyInstance(IBluetoothEvents.class.getClassLoader(),
				new Class<?>[] { IBluetoothEvents.class },
				(proxy, method, args) -> _events.add(method.getName() + (args == null ? "" : Arrays.asList(args)))));
		// init runs only after both setters, and getBTLib is read only after init.
		_activity.init();
		_btLib = _activity.getBTLib();

		_btAdapter = BluetoothAdapter.getDefaultAdapter();
		_device = _btAdapter.getRemoteDevice("00:11:22:33:44:55");
	}

	@After
	public void stop() {
		// Tests that destroy the activity themselves would otherwise be driven through pause and
		// destroy a second time.
		if(!_activity.isDestroyed()) {
			_controller.pause().stop().destroy();
		}
	}

	@Test
	public void startsFromLauncherAndFollowsLifecycle() throws Exception {
		// Confirms that the manifest's launch intent resolves to the plug-in's activity.
		assertEquals(BTLibActivity.class.getName(), launchIntent().getComponent().getClassName());
		assertEquals(_btAdapter, _btLib.getBTAdapter());

		broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
		_controller.pause();
		broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
		_controller.resume();
		broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
		// Three broadcasts yield two events, because the broadcast sent while paused is not
		// delivered.
		assertEquals(Arrays.asList("onBTAdapterDiscoveryStarted", "onBTAdapterDiscoveryStarted"), _events);

		_btLib.listen(true, UUID_TEXT);
		BluetoothServerSocket server = (BluetoothServerSocket) field(field(_btLib, "_btAcceptThread"), "_btSS");
		_controller.pause().stop().destroy();
		// Destroying the activity must close the listening server socket, so a later accept fails.
		assertThrows(IOException.class, server::accept);
	}

	@Test
	public void switchesBluetoothOnAndOff() {
		// The adapter starts disabled so that enable() actually changes its state.
		shadowOf(_btAdapter).setEnabled(false);
		_btLib.enable();
		assertTrue(_btAdapter.isEnabled());
		_btLib.disable();
		assertFalse(_btAdapter.isEnabled());
		assertEquals(Arrays.asList("onBTEnabled", "onBTDisabled"), _events);
	}

	@Test
	public void asksUserToSwitchOn() {
		_btLib.showBTEnableRequest();
		ShadowActivity.IntentForResult request = shadowOf(_activity).getNextStartedActivityForResult();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
		// The matching request code is what lets the result below be routed back to the plug-in.
		assertEquals(BTLib.BTREQUEST_ENABLE_CODE, request.requestCode);

		shadowOf(_activity).receiveResult(request.intent, Activity.RESULT_OK, null);
		shadowOf(_activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
		// RESULT_OK maps to the approved callback and RESULT_CANCELED to the canceled one, each
		// reported once.
		assertEquals(Arrays.asList("onBTEnableApproved", "onBTEnableCanceled"), _events);
	}

	@Test
	public void asksToBeDiscoverable() {
		_btLib.showBTDiscoverRequest(120);
		Intent request = shadowOf(_activity).getNextStartedActivity();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, request.getAction());
		// The duration in seconds is passed through as the extra; the default of 0 makes a missing
		// extra fail the check.
		assertEquals(120, request.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0));
	}

	@Test
	public void discoversDevicesAndReportsEachRunsList() {
		BluetoothDevice other = _btAdapter.getRemoteDevice("66:77:88:99:AA:BB");

		// A device found before any start broadcast, as when registered mid-discovery, is reported
		broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, other));
		_btLib.startDiscoverDevices();
		assertTrue(_btAdapter.isDiscovering());
		broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
		broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, _device));
		// The finished event lists only _device. The earlier find of other came before the start
		// broadcast, so it is not part of this run.
		broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));

		// A cancelled run reports only the devices it found so far
		broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
		broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, other));
		// The new start broadcast reset the run's list, so the canceled event carries only other.
		_btLib.cancelDiscoverDevices();
		assertFalse(_btAdapter.isDiscovering());

		assertEquals(Arrays.asList("onBTDeviceFound[" + other + "]",
				"onBTAdapterDiscoveryStarted", "onBTDeviceFound[" + _device + "]",
				"onBTAdapterDiscoveryFinished[[" + _device + "]]",
				"onBTAdapterDiscoveryStarted", "onBTDeviceFound[" + other + "]",
				"onBTAdapterDiscoveryCanceled[[" + other + "]]"), _events);
	}

	@Test
	public void listsPairedDevicesAndTheirServices() {
		// No UUIDs are set on this device, so getUUIDS must return an empty list rather than null.
		BluetoothDevice uncached = _btAdapter.getRemoteDevice("66:77:88:99:AA:BB");
		shadowOf(_btAdapter).setEnabled(true);
		shadowOf(_btAdapter).setBondedDevices(Collections.singleton(_device));
		shadowOf(_device).setUuids(new ParcelUuid[] { ParcelUuid.fromString(UUID_TEXT) });

		assertEquals(Arrays.asList(_device), _btLib.getPairedDevices());
		assertEquals(Arrays.asList(UUID_TEXT), _btLib.getUUIDS(_device));
		assertEquals(Arrays.asList(), _btLib.getUUIDS(uncached));

		shadowOf(_btAdapter).setEnabled(false);
		// With the adapter disabled, the bonded set is ignored and an empty list comes back.
		assertEquals(Arrays.asList(), _btLib.getPairedDevices());
	}

	@Test
	public void pairsWithDevice() throws Exception {
		// With this set, the shadow's createBond succeeds and the device reads as bonded.
		shadowOf(_device).setCreatedBond(true);
		_btLib.createBond(_device);
		assertEquals(BluetoothDevice.BOND_BONDED, _device.getBondState());

		broadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST).putExtra(BluetoothDevice.EXTRA_DEVICE, _device));
		bondStateChanged(BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_BONDED);
		// Tracing bondStateChanged(BONDING, BONDED): the callback gets [12, 11], new state first
		// and previous second, and onBTPaired follows.
		assertEquals(Arrays.asList("onBTPairingRequest[" + _device + "]", "onBTBondStateChanged[12, 11]",
				"onBTPaired[" + _device + "]"), _events);
	}

	@Test
	public void onlyBondingToNoneFailsPairing() {
		bondStateChanged(BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_NONE);
		bondStateChanged(BluetoothDevice.BOND_NONE, BluetoothDevice.BOND_BONDING);
		bondStateChanged(BluetoothDevice.BOND_BONDED, BluetoothDevice.BOND_NONE);
		// Only BONDING to NONE adds onBTPairingFailed; NONE to BONDING and BONDED to NONE report
		// the state change alone.
		assertEquals(Arrays.asList("onBTBondStateChanged[10, 11]", "onBTPairingFailed[" + _device + "]",
				"onBTBondStateChanged[11, 10]", "onBTBondStateChanged[10, 12]"), _events);
	}

	@Test
	public void reportsLinkEvents() {
		broadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, _device));
		broadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, _device));
		assertEquals(Arrays.asList("onBTDeviceConnected[" + _device + "]", "onBTDeviceDisconnected[" + _device + "]"),
				_events);
	}

	@Test
	public void connectsAsClient() throws Exception {
		// Created before connectToDevice, so the test holds the same socket the plug-in's connect
		// reaches.
		BluetoothSocket socket = _device.createRfcommSocketToServiceRecord(UUID.fromString(UUID_TEXT));
		_btLib.connectToDevice(_device, UUID_TEXT);
		// Connecting is reported synchronously, before the connect attempt has finished.
		assertEquals(Arrays.asList("onBTDeviceConnecting[" + _device + "]"), _events);
		// The connect finishes on a worker thread; _btConnectedThread becomes non-null once a
		// session exists.
		waitFor(() -> field(_btLib, "_btConnectedThread") != null);
		assertTrue(socket.isConnected());
	}

	@Test
	public void failedOrMalformedConnectIsReported() throws Exception {
		// The shadow's connect fails on a closed socket
		_device.createRfcommSocketToServiceRecord(UUID.fromString(UUID_TEXT)).close();
		_btLib.connectToDevice(_device, UUID.fromString(UUID_TEXT));
		waitFor(() -> _events.contains("onBTDeviceConnectingFailed[" + _device + "]"));

		// A malformed UUID string is thrown to the caller instead of being reported through a
		// callback.
		assertThrows(IllegalArgumentException.class, () -> _btLib.connectToDevice(_device, "not-a-uuid"));
		assertNull(_btLib.getConnectedDevice());
	}

	@Test
	public void listensAsServer() throws Exception {
		connectedRemote();
		// onBTDeviceListening is the first event, logged before the remote connects.
		assertEquals("onBTDeviceListening[" + UUID_TEXT + "]", _events.get(0));
		assertEquals(_device, _btLib.getConnectedDevice());
	}

	@Test
	public void exchangesMessages() throws Exception {
		BluetoothSocket remote = connectedRemote();
		_btLib.send("hi");
		byte[] sent = new byte[2];
		// Exactly the two UTF-8 bytes of "hi" are read from the remote end.
		assertEquals(2, shadowOf(remote).getOutputStreamSink().read(sent));
		assertEquals("hi", new String(sent, StandardCharsets.UTF_8));
		waitFor(() -> _events.contains("onBTMessageSent[hi]"));

		// With no delimiter set, messages end at "\n"
		shadowOf(remote).getInputStreamFeeder().write("ping\n".getBytes(StandardCharsets.UTF_8));
		// The "\n" ending is stripped from the reported text.
		waitFor(() -> _events.contains("onBTMessageReceived[ping]"));
	}

	@Test
	public void receivedTextFollowsDelimiterRules() throws Exception {
		// The delimiter is set before the session starts.
		_btLib.setDelimeter("\r\n");
		BluetoothSocket remote = connectedRemote();
		InputStream received = remote.getInputStream();
		OutputStream feeder = shadowOf(remote).getInputStreamFeeder();
		// Expected split: "\r\n" ends "hé"; in "a\rb\r\n" the lone "\r" is dropped, giving "ab";
		// in "\n\r\n" the lone "\n" is dropped and "\r\n" ends an empty message.
		byte[] text = "hé\r\na\rb\r\n\n\r\n".getBytes(StandardCharsets.UTF_8);

		// Split inside "é", so both the message and the character arrive over two reads
		feeder.write(text, 0, 2);
		// Waits until the plug-in has drained those bytes, so the rest arrives in a separate read.
		waitFor(() -> available(received) == 0);
		feeder.write(text, 2, text.length - 2);
		// Four events means the listening event plus three messages.
		waitFor(() -> _events.size() == 4);
		assertEquals(Arrays.asList("onBTMessageReceived[hé]", "onBTMessageReceived[ab]", "onBTMessageReceived[]"),
				_events.subList(1, 4));
	}

	@Test
	public void disconnectsAndClosesOnDestroy() throws Exception {
		BluetoothSocket remote = connectedRemote();
		_btLib.disconnect();
		assertNull(_btLib.getConnectedDevice());
		assertFalse(remote.isConnected());

		// A connect attempt still waiting on the device is stopped as well
		BluetoothSocket client = _device.createRfcommSocketToServiceRecord(UUID.fromString(UUID_TEXT));
		// The socket's connect blocks, so the connect thread is still waiting when the activity is
		// destroyed.
		shadowOf(client).blockConnect();
		_btLib.connectToDevice(_device, UUID_TEXT);
		// The thread is captured now because it has to be joined after destroy.
		Thread connecting = (Thread) field(_btLib, "_btConnectThread");
		remote = connectedRemote();
		_controller.pause().stop().destroy();
		// The join is capped at five seconds; destroy has to end both the pending connect and the
		// listening session.
		connecting.join(5000);
		assertFalse(client.isConnected());
		assertNull(_btLib.getConnectedDevice());
		assertFalse(remote.isConnected());
	}

	// Listens and lets the device connect; returns the connected session's socket
	private BluetoothSocket connectedRemote() throws Exception {
		_btLib.listen(true, UUID_TEXT);
		// The server socket is read after listen() has stored it in the accept thread.
		BluetoothServerSocket server = (BluetoothServerSocket) field(field(_btLib, "_btAcceptThread"), "_btSS");
		// Simulates the remote side connecting and returns that side's socket, used to feed and
		// read data.
		BluetoothSocket remote = shadowOf(server).deviceConnected(_device);
		// The connected session is set up on a worker thread, so it is polled for.
		waitFor(() -> _btLib.getConnectedDevice() != null);
		return remote;
	}

	private static Intent launchIntent() {
		Context app = RuntimeEnvironment.getApplication();
		return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
	}

	private void bondStateChanged(int oldState, int newState) {
		// The previous state and the new state go in separate extras, which the plug-in reports in
		// the order new, then previous.
		broadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
				.putExtra(BluetoothDevice.EXTRA_DEVICE, _device)
				.putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, oldState)
				.putExtra(BluetoothDevice.EXTRA_BOND_STATE, newState));
	}

	private void broadcast(Intent intent) {
		_activity.sendBroadcast(intent);
		// Running the main looper delivers the broadcast to registered receivers before the caller
		// asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	// Worker-thread results arrive once the main looper runs
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Polls up to 500 times at 10 ms each, about five seconds. If the time runs out, the final
		// assert fails the test instead of letting it hang.
		for(int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	private static int available(InputStream stream) {
		try {
			// Wrapped in a helper so it can be used inside a BooleanSupplier, which cannot throw a
			// checked IOException.
			return stream.available();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	// Robolectric's adapter keeps no handle on the server sockets it makes, so tests reach them here
	private static Object field(Object owner, String name) {
		try {
			// getDeclaredField looks only at the runtime class itself, so the named field must be
			// declared there and not in a superclass.
			Field field = owner.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return field.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}
}
