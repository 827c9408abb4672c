package evsaro.unityassets.nativebt.android.btlib.event;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;

// This interface will allow all bluetooth events to be captured.
public interface IBluetoothEvents
{
    
    // Primary bluetooth events (Enabled / Disabled / Enable Accepted / Enable Denied)
    void onBTDisabled();
    void onBTEnabled();
    void onBTEnableApproved();
    void onBTEnableCanceled();

    // Bluetooth discovery events
    void onBTDeviceFound(BluetoothDevice device);
    void onBTAdapterDiscoveryStarted();
    /**
     * Both discovery outcomes report the list of devices collected during that discovery run.
     */
    void onBTAdapterDiscoveryFinished(ArrayList<BluetoothDevice> deviceList);
    void onBTAdapterDiscoveryCanceled(ArrayList<BluetoothDevice> deviceList);

    // Bluetooth device events
    void onBTDeviceConnecting(BluetoothDevice device);
    void onBTDeviceConnected(BluetoothDevice device);
    void onBTDeviceDisconnected(BluetoothDevice device);
    void onBTDeviceConnectingFailed(BluetoothDevice device);
    /**
     * Listening is reported by the UUID listened on, not by device.
     */
    void onBTDeviceListening(String uuid);
    void onBTPairingRequest(BluetoothDevice device);
    void onBTPairingFailed(BluetoothDevice device);
    void onBTPaired(BluetoothDevice device);
    void onBTMessageReceived(String message);
    void onBTMessageSent(String message);
    /**
     * The new bond state comes first and the previous state second.
     */
    void onBTBondStateChanged(int bondState, int prevState);
}
