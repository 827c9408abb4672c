import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.lang.reflect.Proxy;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import evsaro.unityassets.nativebt.android.btlib.BTLib;
import evsaro.unityassets.nativebt.android.btlib.BTLibActivity;
import evsaro.unityassets.nativebt.android.btlib.event.IBluetoothEvents;

// Plays the Unity script's part under Robolectric, since Unity cannot run here. It is not a test:
// run it with the README's example command.
@RunWith(RobolectricTestRunner.class)
public class BTLibExample {

	@Test
	public void run() throws Exception {
		// Unity launches the plug-in's activity as the game's main activity
		Context app = RuntimeEnvironment.getApplication();
		BTLibActivity activity = Robolectric.buildActivity(BTLibActivity.class,
				app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();

		// The game hands in its IBluetoothEvents through Unity's Java proxy; this one prints each callback
		activity.setActivity(activity);
		activity.setIBTEvents((IBluetoothEvents) Proxy.newProxyInstance(IBluetoothEvents.class.getClassLoader(),
				new Class<?>[] { IBluetoothEvents.class }, (proxy, method, args) -> {
					System.out.println(method.getName() + (args == null ? "()" : Arrays.asList(args)));
					return null;
				}));
		activity.init();

		BTLib btLib = activity.getBTLib();
		btLib.enable();
		System.out.println("paired devices: " + btLib.getPairedDevices());
		btLib.listen(true, "00001101-0000-1000-8000-00805f9b34fb");
		btLib.startDiscoverDevices();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
