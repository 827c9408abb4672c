package evsaro.unityassets.nativebt.android.btlib.thread;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.util.UUID;

import evsaro.unityassets.nativebt.android.btlib.BTLib;

// Handles the creation of a bluetooth socket client connection to a server
// All this thread does is connect to a server using the supplied device and UUID arguments
public class BTConnectThread extends Thread
{
    private Handler _btHandler;
    private BluetoothDevice _btDevice;
    private BluetoothSocket _btS;

    public BTConnectThread(Handler _btHandler, BluetoothDevice bluetoothDevice, UUID secureUUID) throws IOException
    {
        this._btHandler = _btHandler;
        this._btDevice = bluetoothDevice;

        try
        {
            // Create the socket that will be used to communicate with the server
            // This is not connected yet but is simply the socket used in order to make that connection
            this._btS = bluetoothDevice.createRfcommSocketToServiceRecord(secureUUID);
        }
        catch(IOException e)
        {
            throw new IOException(e);
        }
    }

    /**
     * Makes a single connection attempt with no retry.
     */
    public void run()
    {
        // cancel() clears the field from another thread, so this attempt keeps its own reference
        BluetoothSocket btS = this._btS;

        try
        {
            // Connect to the server (This will block until the connection is made or an exception occurs
            btS.connect();

            // Obtain a message with the connect state that associates the communication socket with the message
            // allowing us to then use this socket in any handler
            Message msg = this._btHandler.obtainMessage(BTLib.BTLibHandler.BTHANDLER_BTCONNECTTHREAD_FINISHED, btS);
            this._btHandler.sendMessage(msg);
        }
        catch(IOException e)
        {
            // Send a message to the handler that this connection failed so that the state of the bluetooth service can be changed
            Message msg = this._btHandler.obtainMessage(BTLib.BTLibHandler.BTHANDLER_BTCONNECTTHREAD_FAILED, this._btDevice);
            this._btHandler.sendMessage(msg);

            try
            {
                btS.close();
            }
            catch(IOException e2)
            {
                // a failure to close is ignored
            }
        }
    }

    // stop this thread and close down the communication socket
    public void cancel() throws IOException
    {
        if(this._btS != null)
        {
            try
            {
                this._btS.close();
                // Cleared so that a repeated cancel() does nothing.
                this._btS = null;
            }
            catch(IOException e)
            {
                throw new IOException(e);
            }
        }
    }
}
