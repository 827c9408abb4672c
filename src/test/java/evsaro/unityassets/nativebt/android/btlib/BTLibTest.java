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

	private static final String UUID_TEXT = "00001101-0000-1000-8000-00805f9b34fb";

	private final List<String> _events = Collections.synchronizedList(new ArrayList<String>());
	private ActivityController<BTLibActivity> _controller;
	private BTLibActivity _activity;
	private BTLib _btLib;
	private BluetoothAdapter _btAdapter;
	private BluetoothDevice _device;

	@Before
	public void start() throws Exception {
		// BTLib keeps the first activity it is given, so each test starts without one
		Field instance = BTLib.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);

		// Unity launches the manifest's launcher activity
		_controller = Robolectric.buildActivity(BTLibActivity.class, launchIntent()).setup();
		_activity = _controller.get();

		// The game's C# proxy records each callback by name and arguments
		_activity.setActivity(_activity);
		_activity.setIBTEvents((IBluetoothEvents) Proxy.newProxyInstance(IBluetoothEvents.class.getClassLoader(),
				new Class<?>[] { IBluetoothEvents.class },
				(proxy, method, args) -> _events.add(method.getName() + (args == null ? "" : Arrays.asList(args)))));
		_activity.init();
		_btLib = _activity.getBTLib();

		_btAdapter = BluetoothAdapter.getDefaultAdapter();
		_device = _btAdapter.getRemoteDevice("00:11:22:33:44:55");
	}

	@After
	public void stop() {
		if(!_activity.isDestroyed()) {
			_controller.pause().stop().destroy();
		}
	}

	@Test
	public void startsFromLauncherAndFollowsLifecycle() throws Exception {
		assertEquals(BTLibActivity.class.getName(), launchIntent().getComponent().getClassName());
		assertEquals(_btAdapter, _btLib.getBTAdapter());

		broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
		_controller.pause();
		broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
		_controller.resume();
		broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
		assertEquals(Arrays.asList("onBTAdapterDiscoveryStarted", "onBTAdapterDiscoveryStarted"), _events);

		_btLib.listen(true, UUID_TEXT);
		BluetoothServerSocket server = (BluetoothServerSocket) field(field(_btLib, "_btAcceptThread"), "_btSS");
		_controller.pause().stop().destroy();
		assertThrows(IOException.class, server::accept);
	}

	@Test
	public void exchangesMessages() throws Exception {
		BluetoothSocket remote = connectedRemote();
		_btLib.send("hi");
		byte[] sent = new byte[2];
		assertEquals(2, shadowOf(remote).getOutputStreamSink().read(sent));
		assertEquals("hi", new String(sent, StandardCharsets.UTF_8));
		waitFor(() -> _events.contains("onBTMessageSent[hi]"));

		// With no delimiter set, messages end at "\n"
		shadowOf(remote).getInputStreamFeeder().write("ping\n".getBytes(StandardCharsets.UTF_8));
		waitFor(() -> _events.contains("onBTMessageReceived[ping]"));
	}

	@Test
	public void receivedTextFollowsDelimiterRules() throws Exception {
		_btLib.setDelimeter("\r\n");
		BluetoothSocket remote = connectedRemote();
		InputStream received = remote.getInputStream();
		OutputStream feeder = shadowOf(remote).getInputStreamFeeder();
		byte[] text = "hé\r\na\rb\r\n\n\r\n".getBytes(StandardCharsets.UTF_8);

		// Split inside "é", so both the message and the character arrive over two reads
		feeder.write(text, 0, 2);
		waitFor(() -> available(received) == 0);
		feeder.write(text, 2, text.length - 2);
		waitFor(() -> _events.size() == 4);
		assertEquals(Arrays.asList("onBTMessageReceived[hé]", "onBTMessageReceived[ab]", "onBTMessageReceived[]"),
				_events.subList(1, 4));
	}

	// Listens and lets the device connect; returns the connected session's socket
	private BluetoothSocket connectedRemote() throws Exception {
		_btLib.listen(true, UUID_TEXT);
		BluetoothServerSocket server = (BluetoothServerSocket) field(field(_btLib, "_btAcceptThread"), "_btSS");
		BluetoothSocket remote = shadowOf(server).deviceConnected(_device);
		waitFor(() -> _btLib.getConnectedDevice() != null);
		return remote;
	}

	private static Intent launchIntent() {
		Context app = RuntimeEnvironment.getApplication();
		return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
	}

	private void broadcast(Intent intent) {
		_activity.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	// Worker-thread results arrive once the main looper runs
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		for(int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	private static int available(InputStream stream) {
		try {
			return stream.available();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	// Robolectric's adapter keeps no handle on the server sockets it makes, so tests reach them here
	private static Object field(Object owner, String name) {
		try {
			Field field = owner.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return field.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}
}
