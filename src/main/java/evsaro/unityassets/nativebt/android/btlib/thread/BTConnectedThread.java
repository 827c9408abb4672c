package evsaro.unityassets.nativebt.android.btlib.thread;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import evsaro.unityassets.nativebt.android.btlib.BTLib;

// Handles the management of a bluetooth connection once a socket connection has been established
public class BTConnectedThread extends Thread
{
    private Handler _btHandler;
    private BluetoothSocket _btS;
    private InputStream _inputStream;
    private OutputStream _outputStream;
    /**
     * Volatile because cancel() is called from another thread while run() reads it.
     */
    private volatile boolean _doRun = true;
    private String _delimeter = "\n";

    public BTConnectedThread(Handler _btHandler, BluetoothSocket btS, String delimeter) throws IOException
    {
        this._btHandler = _btHandler;
        this._btS = btS;
        this._delimeter = delimeter;

        try
        {
            // Obtain the input and output stream associated with the provided bluetooth socket
            // This is the communication socket (not the accept socket) either created from a server
            // that has accepted a connection or from a client who has connect to a server
            this._inputStream = this._btS.getInputStream();
            this._outputStream = this._btS.getOutputStream();
        }
        catch(IOException e)
        {
            throw new IOException(e);
        }
    }

    public void run()
    {
        byte[] buffer;
        int byteCount;

        // Both buffers live outside the loop, so a message split across several reads is
        // reassembled.
        ByteArrayOutputStream readMessage = new ByteArrayOutputStream();
        StringBuilder readBuffer = new StringBuilder();
        // cancel() clears the field from another thread, so the loop reads through its own reference
        InputStream inputStream = this._inputStream;

        // The while loop allows us to keep listening for input while there is data
        while(this._doRun)
        {
            try
            {
                // Obtain a byte count for the data that is waiting to be read on the connection
                byteCount = inputStream.available();

                // there is data waiting to be read
                if(byteCount > 0)
                {
                    buffer = new byte[byteCount];

                    // The returned number of bytes read is discarded
                    inputStream.read(buffer);

                    for(int i = 0; i < buffer.length; i++)
                    {
                        // Each byte is compared with the delimiter as a char of its own; the message
                        // keeps the bytes and is decoded as UTF-8 once the delimiter is found.
                        char letter = (char) buffer[i];

                        // Any character that occurs in the delimiter goes into readBuffer, never
                        // into the message. A message is sent once readBuffer ends with the whole
                        // delimiter. With "\r\n", input "hi\r\n" sends "hi", and "\n\r\n" sends an
                        // empty message.
                        if(this._delimeter.indexOf(letter) >= 0)
                        {
                            readBuffer.append(letter);

                            if(containsDelimeter(readBuffer.toString()))
                            {
                                sendReadMessage(new String(readMessage.toByteArray(), StandardCharsets.UTF_8));

                                readMessage = new ByteArrayOutputStream();
                                readBuffer = new StringBuilder();
                            }
                        }
                        else
                        {
                            readMessage.write(buffer[i]);
                            // A non-delimiter character discards a partial delimiter, so delimiter
                            // characters are dropped even when the sequence is broken. With
                            // "\r\n", input "a\rb" builds "ab".
                            readBuffer = new StringBuilder();
                        }
                    }
                }
            }
            catch(IOException e)
            {
                // A read failure ends the thread, and any unterminated text is discarded without
                // being sent.
                this._doRun = false;
            }
        }
    }

    // Function to check if a message contains the string delimeter used in order to assemble a message
    private boolean containsDelimeter(String message)
    {
        boolean containsDelimeter = false;

        int delimeterLength = this._delimeter.length();
        int messageLength = message.length();

        if(messageLength >= delimeterLength)
        {
            if(message.substring(messageLength - delimeterLength).equals(this._delimeter))
            {
                containsDelimeter = true;
            }
        }

        return containsDelimeter;
    }

    // Hands a received message to the handler
    private void sendReadMessage(String readMessage)
    {
        Message readBTMessage = this._btHandler.obtainMessage(BTLib.BTLibHandler.BTHANDLER_BTMESSAGE_RECEIVED, readMessage);
        this._btHandler.sendMessage(readBTMessage);
    }

    // return the device associated with the communication socket
    public BluetoothDevice getConnectedDevice()
    {
        BluetoothDevice connectedDevice = null;

        if(this._btS != null)
        {
            // Returns null once cancel() has cleared the socket.
            connectedDevice = this._btS.getRemoteDevice();
        }

        return connectedDevice;
    }

    // write a user supplied string to the communication socket
    public void write(String buffer) throws IOException
    {
        try
        {
            // getBytes() encodes with the platform default charset.
            write(buffer.getBytes());
        }
        catch(IOException e)
        {
            throw new IOException(e);
        }
    }

    // write a user supplied byte array to the communication socket
    public void write(byte[] buffer) throws IOException
    {
        try
        {
            this._outputStream.write(buffer);

            Message writtenMsg = this._btHandler.obtainMessage(BTLib.BTLibHandler.BTHANDLER_BTMESSAGE_SENT, new String(buffer));
            this._btHandler.sendMessage(writtenMsg);
        }
        catch(IOException e)
        {
            throw new IOException(e);
        }
    }

    // cancel this thread and clean up the bluetooth sockets and streams related to this thread
    public void cancel() throws IOException
    {
        // The flag is cleared before closing, so run() stops on its next check even if a close
        // below throws.
        this._doRun = false;

        if(this._btS != null)
        {
            try
            {
                this._inputStream.close();
                this._inputStream = null;

                this._outputStream.close();
                this._outputStream = null;

                this._btS.close();
                this._btS = null;
            }
            catch(IOException e)
            {
                throw new IOException(e);
            }
        }
    }
}
