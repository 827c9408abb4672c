/*
 * Unity player activity that forwards its lifecycle to the shared BTLib. setActivity and
 * setIBTEvents must be called before init, because init gets BTLib with the stored activity and
 * registers the stored listener. onPause and onResume unregister and re-register the broadcast
 * receiver, onDestroy closes the worker threads, and onActivityResult passes on the answer to the
 * enable request.
 */
package evsaro.unityassets.nativebt.android.btlib;

import android.content.Intent;
import android.os.Bundle;

import com.unity3d.player.UnityPlayerActivity;

import evsaro.unityassets.nativebt.android.btlib.event.IBluetoothEvents;

public class BTLibActivity extends UnityPlayerActivity {

    /**
     * BTLib registers receivers and starts requests on this activity, not on this object itself.
     */
    private UnityPlayerActivity _activity;
    private BTLib _btLib;
    private IBluetoothEvents _iBTEvents;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(_btLib != null) {
            _btLib.unregisterListeners();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Listeners are re-registered only once init has run and a listener has been set.
        if(_btLib != null && _iBTEvents != null) {
            _btLib.registerListeners(_iBTEvents);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(_btLib != null) {
            _btLib.close();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(_btLib != null) {
            _btLib.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * init must run before registerListeners, because it creates the receiver that
     * registerListeners registers.
     */
    public void init() {
        _btLib = BTLib.getInstance(_activity);
        _btLib.init();
        _btLib.registerListeners(_iBTEvents);
        _btLib.initBTHandler();
    }

    public void setActivity(UnityPlayerActivity activity) {
        _activity = activity;
    }

    public void setIBTEvents(IBluetoothEvents events) {
        _iBTEvents = events;
    }

    public BTLib getBTLib() {
        return _btLib;
    }
}
