package evsaro.unityassets.nativebt.android.btlib.thread;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.util.UUID;

import evsaro.unityassets.nativebt.android.btlib.BTLib;

// The accept thread will associate user supplied bluetooth information in order to correctly
// create a server socket that listens for incoming connection that use the desired information provided
public class BTAcceptThread extends Thread
{
    private Handler _btHandler;
    private BluetoothServerSocket _btSS;
    /**
     * Volatile because cancel() runs on another thread while run() polls this flag.
     */
    private volatile boolean _doRun = true;

    public BTAcceptThread(Handler _btHandler, BluetoothAdapter btAdapter, boolean secure, String sdpName, UUID uuid) throws IOException
    {
        this._btHandler = _btHandler;

        try
        {
            // Switch to determine whether to use an insecure or secure connection for this accept thread
            if(secure)
            {
                this._btSS = btAdapter.listenUsingRfcommWithServiceRecord(sdpName, uuid);
            }
            else
            {
                this._btSS = btAdapter.listenUsingInsecureRfcommWithServiceRecord(sdpName, uuid);
            }
        }
        catch(IOException e)
        {
            // A failed listen aborts construction, so a thread object only exists with an open
            // server socket.
            throw new IOException(e);
        }
    }

    public void run()
    {
        // loop until a connection is made or until cancelled
        while(_doRun)
        {
            try
            {
                // This will block until a connection is made or until an exception happens
                BluetoothSocket newBTS = this._btSS.accept();

                if(newBTS != null)
                {
                    // A connection was made so add the new socket back to the handler for later use and then cancel this thread.
                    Message msg = this._btHandler.obtainMessage(BTLib.BTLibHandler.BTHANDLER_BTACCEPTTHREAD_FINISHED, newBTS);

                    this._btHandler.sendMessage(msg);

                    // Only one connection is taken per thread. Closing the server socket stops
                    // further accepts, and a failed close is caught below, which also ends the
                    // loop.
                    cancel();
                }
            }
            catch(IOException e)
            {
                // Any accept failure ends the thread. This includes the failure raised when
                // cancel() closes the socket from another thread.
                this._doRun = false;
            }
        }
    }

    // stop this thread and close down the bluetooth server socket
    public void cancel() throws IOException
    {
        this._doRun = false;

        if(this._btSS != null)
        {
            try
            {
                this._btSS.close();
            }
            catch(IOException e)
            {
                throw new IOException(e);
            }
        }
    }
}
