/*
 * Keeps one Bluetooth RFCOMM link, with every read and write of the thread fields and m_State done
 * while holding the service's monitor; the worker threads take the same lock before calling back.
 * Each callback from a worker first checks that the calling thread is still the current one, so a
 * cancelled or replaced thread changes nothing. After a failed connect or a lost link the service
 * goes back to listening. The handler receives the state in arg1 of MESSAGE_STATE_CHANGE with the
 * device in the bundle, as well as read data, written data, the peer on connection, and toast
 * text.
 */
package com.galrotix.PLTMobile.extensions;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.galrotix.PLTMobile.BluetoothManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * One RFCOMM link at a time: a thread listening for an incoming connection, a thread connecting
 * to a peer, and a thread moving data over the connection. Every event goes to the handler as
 * BluetoothManager reads it.
 */
public class BluetoothChatService {
    private static final String TAG = "BluetoothChatService";

    // Both sides listen and connect with this service name and UUID.
    private static final String NAME = "PLTMobile";
    private static final UUID MY_UUID = UUID.fromString("4336f297-87f1-4838-851f-7ead01f02a87");

    // States, as sent in arg1 of MESSAGE_STATE_CHANGE
    public static final int STATE_NONE       = 0;
    public static final int STATE_LISTEN     = 1;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED  = 3;

    private final BluetoothAdapter m_Adapter;
    private final Handler m_Handler;
    private AcceptThread m_AcceptThread;
    private ConnectThread m_ConnectThread;
    private ConnectedThread m_ConnectedThread;
    /**
     * Read under the lock by write and by the accept thread to decide whether a connection may be
     * used.
     */
    private int m_State;

    public BluetoothChatService(Handler handler)
    {
        // null on a device without Bluetooth
        m_Adapter = BluetoothAdapter.getDefaultAdapter();
        m_Handler = handler;
        m_State = STATE_NONE;
    }

    public BluetoothAdapter getBluetoothAdapter()
    {
        return m_Adapter;
    }

    // The peer, when there is one, goes under DEVICE_NAME.
    private synchronized void setState(int state, BluetoothDevice device)
    {
        m_State = state;
        // arg1 carries the new state; arg2 is unused.
        Message msg = m_Handler.obtainMessage(BluetoothManager.MESSAGE_STATE_CHANGE, state, -1);
        Bundle bundle = new Bundle();
        // The device is null when the state change comes from start or stop.
        bundle.putParcelable(BluetoothManager.DEVICE_NAME, device);
        msg.setData(bundle);
        m_Handler.sendMessage(msg);
    }

    /** Listens for an incoming connection. */
    public synchronized void start()
    {
        listen(null);
    }

    // Drops any connection and listens; a lost or failed peer is reported with the new state.
    private synchronized void listen(BluetoothDevice lostDevice)
    {
        // Any outgoing attempt and any connection are cancelled before listening; a running accept
        // thread is kept, so its server socket is not opened twice.
        if (m_ConnectThread != null) {m_ConnectThread.cancel(); m_ConnectThread = null;}
        if (m_ConnectedThread != null) {m_ConnectedThread.cancel(); m_ConnectedThread = null;}

        if (m_AcceptThread == null)
        {
            m_AcceptThread = new AcceptThread();
            m_AcceptThread.start();
        }
        setState(STATE_LISTEN, lostDevice);
    }

    public synchronized void connect(BluetoothDevice device)
    {
        // The accept thread keeps running, so an incoming connection can still win while this
        // attempt is in progress.
        if (m_ConnectThread != null) {m_ConnectThread.cancel(); m_ConnectThread = null;}
        if (m_ConnectedThread != null) {m_ConnectedThread.cancel(); m_ConnectedThread = null;}

        m_ConnectThread = new ConnectThread(device);
        m_ConnectThread.start();
        setState(STATE_CONNECTING, device);
    }

    private synchronized void connected(BluetoothSocket socket, BluetoothDevice device)
    {
        // When ConnectThread calls this it has already cleared m_ConnectThread, so its newly
        // connected socket is not closed here; a call from the accept thread cancels any pending
        // outgoing attempt instead.
        if (m_ConnectThread != null) {m_ConnectThread.cancel(); m_ConnectThread = null;}
        if (m_ConnectedThread != null) {m_ConnectedThread.cancel(); m_ConnectedThread = null;}
        // Only one connection: stop listening.
        if (m_AcceptThread != null) {m_AcceptThread.cancel(); m_AcceptThread = null;}

        // From here the ConnectedThread owns the socket and closes it on cancel.
        m_ConnectedThread = new ConnectedThread(socket, device);
        m_ConnectedThread.start();

        // The peer goes out in its own message, before the state change.
        Message msg = m_Handler.obtainMessage(BluetoothManager.MESSAGE_DEVICE_NAME);
        Bundle bundle = new Bundle();
        bundle.putParcelable(BluetoothManager.DEVICE_NAME, device);
        msg.setData(bundle);
        m_Handler.sendMessage(msg);

        setState(STATE_CONNECTED, device);
    }

    /** Stops all threads. */
    public synchronized void stop()
    {
        if (m_ConnectThread != null) {m_ConnectThread.cancel(); m_ConnectThread = null;}
        if (m_ConnectedThread != null) {m_ConnectedThread.cancel(); m_ConnectedThread = null;}
        if (m_AcceptThread != null) {m_AcceptThread.cancel(); m_AcceptThread = null;}
        setState(STATE_NONE, null);
    }

    /** Writes to the connected peer; does nothing when not connected. */
    public void write(byte[] out)
    {
        ConnectedThread r;
        synchronized (this)
        {
            if (m_State != STATE_CONNECTED) return;
            r = m_ConnectedThread;
        }
        // The write runs outside the lock, so a blocking socket write does not hold up state
        // changes.
        r.write(out);
    }

    private void sendToast(String text)
    {
        Message msg = m_Handler.obtainMessage(BluetoothManager.MESSAGE_TOAST);
        Bundle bundle = new Bundle();
        bundle.putString(BluetoothManager.TOAST, text);
        msg.setData(bundle);
        m_Handler.sendMessage(msg);
    }

    // A thread that was cancelled or replaced reports nothing.
    private synchronized void connectionFailed(ConnectThread thread, BluetoothDevice device)
    {
        if (m_ConnectThread != thread) return;
        m_ConnectThread = null;
        sendToast("Unable to connect device");
        listen(device);
    }

    private synchronized void connectionLost(ConnectedThread thread, BluetoothDevice device)
    {
        if (m_ConnectedThread != thread) return;
        m_ConnectedThread = null;
        sendToast("Device connection was lost");
        listen(device);
    }

    // Waits for one incoming connection.
    private class AcceptThread extends Thread
    {
        private final BluetoothServerSocket m_ServerSocket;

        public AcceptThread()
        {
            BluetoothServerSocket tmp = null;
            try {
                // When registering the service fails, the socket stays null and run ends at once.
                tmp = m_Adapter.listenUsingRfcommWithServiceRecord(NAME, MY_UUID);
            } catch (IOException e) {
                Log.e(TAG, "listen() failed", e);
            }
            m_ServerSocket = tmp;
        }

        public void run()
        {
            if (m_ServerSocket == null) return;
            while (true)
            {
                BluetoothSocket socket;
                try {
                    // Blocks until a peer connects; cancel closes the server socket, which makes
                    // accept throw and ends the loop.
                    socket = m_ServerSocket.accept();
                } catch (IOException e) {
                    Log.e(TAG, "accept() failed", e);
                    break;
                }
                synchronized (BluetoothChatService.this)
                {
                    // A thread that has been replaced or cancelled stops here.
                    if (m_AcceptThread != this) break;
                    if (m_State == STATE_LISTEN || m_State == STATE_CONNECTING)
                    {
                        // connected also cancels this accept thread, which closes only the server
                        // socket; the accepted socket stays open.
                        connected(socket, socket.getRemoteDevice());
                        break;
                    }
                }
                // Already connected or stopped: refuse the new socket.
                try {
                    socket.close();
                } catch (IOException e) {
                    Log.e(TAG, "Could not close unwanted socket", e);
                }
            }
        }

        public void cancel()
        {
            try {
                if (m_ServerSocket != null) m_ServerSocket.close();
            } catch (IOException e) {
                Log.e(TAG, "close() of server failed", e);
            }
        }
    }

    // Makes an outgoing connection to a peer.
    private class ConnectThread extends Thread
    {
        private final BluetoothSocket m_Socket;
        private final BluetoothDevice m_Device;

        public ConnectThread(BluetoothDevice device)
        {
            m_Device = device;
            BluetoothSocket tmp = null;
            try {
                tmp = device.createRfcommSocketToServiceRecord(MY_UUID);
            } catch (IOException e) {
                Log.e(TAG, "create() failed", e);
            }
            m_Socket = tmp;
        }

        public void run()
        {
            // Discovery slows a connection down.
            m_Adapter.cancelDiscovery();
            try {
                // A socket that could not be created is treated as a failed connection.
                if (m_Socket == null) throw new IOException("no socket");
                // Blocks until the connection succeeds or fails; a cancel from another thread
                // closes the socket and makes this throw.
                m_Socket.connect();
            } catch (IOException e) {
                // The socket is closed before the failure is reported.
                cancel();
                connectionFailed(this, m_Device);
                return;
            }
            synchronized (BluetoothChatService.this)
            {
                if (m_ConnectThread != this) return;
                // Cleared before connected runs, because connected would otherwise cancel this
                // thread and close the socket it has just connected.
                m_ConnectThread = null;
                connected(m_Socket, m_Device);
            }
        }

        public void cancel()
        {
            try {
                if (m_Socket != null) m_Socket.close();
            } catch (IOException e) {
                Log.e(TAG, "close() of connect socket failed", e);
            }
        }
    }

    // Reads from and writes to a connected peer.
    private class ConnectedThread extends Thread
    {
        private final BluetoothSocket m_Socket;
        private final BluetoothDevice m_Device;
        private InputStream m_InStream;
        private OutputStream m_OutStream;

        public ConnectedThread(BluetoothSocket socket, BluetoothDevice device)
        {
            m_Socket = socket;
            m_Device = device;
            try {
                m_InStream = socket.getInputStream();
                m_OutStream = socket.getOutputStream();
            } catch (IOException e) {
                Log.e(TAG, "temp sockets not created", e);
            }
        }

        public void run()
        {
            try {
                while (true)
                {
                    // A fresh buffer is used for each read, because the handler processes the
                    // message later on another thread and a reused buffer would overwrite data not
                    // yet handled.
                    byte[] buffer = new byte[1024];
                    int bytes = m_InStream.read(buffer);
                    if (bytes < 0) break;
                    // arg1 is the number of valid bytes; the rest of the 1024-byte buffer is not
                    // data.
                    m_Handler.obtainMessage(BluetoothManager.MESSAGE_READ, bytes, -1, buffer).sendToTarget();
                }
            } catch (IOException e) {
                Log.e(TAG, "disconnected", e);
            }
            // Reached on end of stream, on a read error, or when cancel closes the socket;
            // connectionLost ignores the call when this thread was cancelled or replaced.
            connectionLost(this, m_Device);
        }

        public void write(byte[] buffer)
        {
            try {
                m_OutStream.write(buffer);
                m_OutStream.flush();
                // The bytes written are echoed to the handler as MESSAGE_WRITE.
                m_Handler.obtainMessage(BluetoothManager.MESSAGE_WRITE, -1, -1, buffer).sendToTarget();
            } catch (IOException e) {
                Log.e(TAG, "Exception during write", e);
            }
        }

        public void cancel()
        {
            try {
                m_Socket.close();
            } catch (IOException e) {
                Log.e(TAG, "close() of connect socket failed", e);
            }
        }
    }
}
