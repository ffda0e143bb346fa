/*
 * Wraps a BluetoothChatService to find nearby peers, connect to them and exchange data, and
 * reports each result to the MainActivity singleton. BT_StartSession registers m_Receiver for
 * discovery, scan-mode and adapter-state broadcasts and asks for discoverability. It then calls
 * BT_PostStartSession straight away if the adapter is on, or later when the adapter-on broadcast
 * arrives. That method restarts the service, reports bonded devices and starts discovery. Devices
 * are kept in m_rDevicesMap by MAC address so BT_ConnectToPeer can find them. Payloads cross the
 * API as Base64 strings: BT_SendData decodes them before writing, and the static handler encodes
 * received bytes.
 */
package com.galrotix.PLTMobile;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;

import com.galrotix.PLTMobile.extensions.BluetoothChatService;

import java.util.HashMap;
import java.util.Set;

public class BluetoothManager {
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_TOAST = 5;

    public static final String DEVICE_NAME = "device_name";
    public static final String TOAST = "toast";

    // Handler
    static final private Handler m_Handler = new Handler()
    {
	    @Override
	    public void handleMessage(Message msg) 
	    {
	        switch (msg.what) 
	        {
	        case BluetoothManager.MESSAGE_WRITE:
	            break;
	        case BluetoothManager.MESSAGE_READ:
	            byte[] readBuf = (byte[]) msg.obj;

	            // Only the first msg.arg1 bytes of the read buffer are encoded, so msg.arg1 must
	            // hold the number of valid bytes read. NO_WRAP keeps the string free of line
	            // breaks so MainActivity gets one unbroken token.
	            String sData = Base64.encodeToString(readBuf, 0, msg.arg1, Base64.NO_WRAP);

                MainActivity.GetInstance().OnReceivedData(sData);

	            break;
	        case BluetoothManager.MESSAGE_DEVICE_NAME:
	            // save the connected device's name
	            BluetoothDevice device = msg.getData().getParcelable(BluetoothManager.DEVICE_NAME);
	            if(device != null)
	            {
                    MainActivity.GetInstance().OnReceivedConnectionRequestFromPeer(device.getName(), device.getAddress());
	            }
	            break;
	        case BluetoothManager.MESSAGE_STATE_CHANGE:

	            // chat service state codes
	            switch (msg.arg1) 
	            {
    	            // Translates chat service states into this class's codes. Listening and none
    	            // become Disconnected.
    	            case BluetoothChatService.STATE_CONNECTED:
    	            	// The connected and connecting states read the device from the message
    	            	// data and pass its name and address along with the matching E_PCS code.
    	            	device = msg.getData().getParcelable(BluetoothManager.DEVICE_NAME);
                        MainActivity.GetInstance().OnSessionDidChangeState(E_PCS_Connected, device.getName(), device.getAddress());
    	                
    	                break;
    	            case BluetoothChatService.STATE_CONNECTING:
    	            	device = msg.getData().getParcelable(BluetoothManager.DEVICE_NAME);
                        MainActivity.GetInstance().OnSessionDidChangeState(E_PCS_Connecting, device.getName(), device.getAddress());
    	                break;
    	            case BluetoothChatService.STATE_LISTEN:
    	            case BluetoothChatService.STATE_NONE:
    	            	device = msg.getData().getParcelable(BluetoothManager.DEVICE_NAME);
                        // A disconnect is only reported when the message carries a device; a state
                        // change with no device bundle is dropped.
                        if(device != null)
                        {
                            MainActivity.GetInstance().OnSessionDidChangeState(E_PCS_Disconnected, device.getName(), device.getAddress());
                        }
	                	        	                
	                break;
	            }
	            break;
	        case BluetoothManager.MESSAGE_TOAST:
	            break;  
	        }
	    }
    };

    // Peer connection states
    private static final int E_PCS_Available    = 0;
    private static final int E_PCS_Unavailable  = 1;
    private static final int E_PCS_Connected    = 2;
    private static final int E_PCS_Disconnected = 3;
    private static final int E_PCS_Connecting   = 4;


    private BluetoothChatService    m_rBTService = null;
    /**
     * Known peers keyed by MAC address. It is replaced with an empty map at session start and
     * stop, so BT_ConnectToPeer only finds devices seen during the current session.
     */
    private HashMap<String, BluetoothDevice> m_rDevicesMap = null;
    /**
     * Guards BT_StopSession so that unregisterReceiver runs only after BT_StartSession has
     * registered the receiver.
     */
    private boolean                 m_activeSession = false;
    
    // Constructor
    public BluetoothManager()
    {
        m_rDevicesMap = new HashMap<>();
        // Every instance posts to the same static handler, so all service events end up at
        // MainActivity.GetInstance().
        m_rBTService = new BluetoothChatService(m_Handler);

        m_activeSession = false;
    }

    public void onDestroy()
    {
        BT_StopSession();
    }
    
    // request discoverability if not already discoverable
    private void EnableBlueTooth()
    {
        // Only asks when the adapter is not already both connectable and discoverable, so the user
        // isn't prompted again while discoverable.
        if(m_rBTService.getBluetoothAdapter().getScanMode() !=
                BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE)
        {
            // enable discoverability
            Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
            // Asks the system to keep the device discoverable for 300 seconds; the scan-mode
            // broadcast handling asks again when that window lapses.
            discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
            MainActivity.GetInstance().startActivity(discoverableIntent);
        }
    }
    
    // send data to peers    
    public void BT_SendData(String sData)
    {
        // Reverses the Base64 encoding done in the handler, turning the string back into the raw
        // bytes sent to the peer.
        byte abData[] =  Base64.decode(sData.getBytes(), 0, sData.length(), Base64.NO_WRAP);
    	m_rBTService.write(abData);
    }
    
    // connect to a known peer
    public void BT_ConnectToPeer(String macAddress)
    {        
        // Addresses not seen as bonded or discovered in this session are silently ignored; no
        // connect attempt is made.
        BluetoothDevice device = m_rDevicesMap.get(macAddress);
        if(device != null)
        {
	    	// try to connect                 	
	    	m_rBTService.connect(device);
        }
    } 
    
    // return my device name
    public String BT_GetDeviceName()
    {
        return m_rBTService.getBluetoothAdapter().getName();
    }
    
    // return my mac address
    public String BT_GetMacAddress()
    {
    	return  m_rBTService.getBluetoothAdapter().getAddress();
    }
    
    public void BT_StopSession()
    {
    	if(m_activeSession)
    	{
            // Drops all remembered peers so a later connect can't reach a device from the ended
            // session.
            m_rDevicesMap = new HashMap<>();
			// Stop all threads
	        //This function will end the connections you have established (listening to connections, connecting to a known device, and/or sending/receiving data)
	        m_rBTService.stop(); 
	        
	        // cancel any ongoing discovery
	        if (m_rBTService.getBluetoothAdapter().isDiscovering())
            {
	            m_rBTService.getBluetoothAdapter().cancelDiscovery();
            }            

            // Must pair with the registerReceiver call in BT_StartSession; the m_activeSession
            // check keeps this from running for a receiver that was never registered.
            MainActivity.GetInstance().unregisterReceiver( m_Receiver );

	        m_activeSession = false;
    	}   
    }

    private void BT_PostStartSession()
    {
        // Starts each pass with an empty peer list. This pass can run more than once per session,
        // because every adapter-on broadcast triggers it.
        m_rDevicesMap = new HashMap<>();

        // Stopping before starting tears down any previous connection or threads, so the service
        // begins again from a clean state.
        m_rBTService.stop();
        m_rBTService.start();

        // retrieve paired device
        Set<BluetoothDevice> pairedDevices = m_rBTService.getBluetoothAdapter().getBondedDevices();

        // if any, add this to the list
        if(pairedDevices.size() > 0)
        {
            for(BluetoothDevice device : pairedDevices)
            {
                // Each bonded device is reported as available at once, using its address as the
                // display name when the name is null.
                MainActivity.GetInstance().OnSessionDidChangeState(E_PCS_Available, device.getName() != null ? device.getName() : device.getAddress(), device.getAddress());
                m_rDevicesMap.remove(device.getAddress());
                m_rDevicesMap.put(device.getAddress(), device);
            }
        }

        // If already in discovery, stop it
        if (m_rBTService.getBluetoothAdapter().isDiscovering())
        {
            // startDiscovery would clash with a scan already running, so that scan is cancelled
            // first.
            m_rBTService.getBluetoothAdapter().cancelDiscovery();
        }

        // Request discover from BluetoothAdapter
        m_rBTService.getBluetoothAdapter().startDiscovery();

    }
    
    /**
     * Returns false only when the device has no Bluetooth adapter, after showing an alert. It
     * returns true even if the adapter is off, in which case the peer scan waits for the
     * adapter-on broadcast.
     */
    public boolean BT_StartSession()
    {
        boolean bisOk = true;
        if (m_rBTService.getBluetoothAdapter() == null)
        {
            AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(MainActivity.GetInstance());
            dlgAlert.setMessage("Your device does not have bluetooth.");
            dlgAlert.setTitle("Bluetooth");
            dlgAlert.setPositiveButton("OK", null);
            dlgAlert.setCancelable(true);

            AlertDialog alert = dlgAlert.create();
            alert.show();

            bisOk = false;
        }
        else
        {
            // Set before the receiver is registered so that BT_StopSession will unregister it.
            m_activeSession = true;

            // Setup the intent filter
            IntentFilter intentFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND );

            // Register for discovery, scan mode and adapter state broadcasts
            intentFilter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
            intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);

            MainActivity.GetInstance().registerReceiver( m_Receiver , intentFilter);
            EnableBlueTooth();

            // If Bluetooth is off, nothing more happens here; the STATE_CHANGED branch of
            // m_Receiver starts the scan once the adapter turns on.
            if (m_rBTService.getBluetoothAdapter().isEnabled())
            {
                BT_PostStartSession();
            }
        }

        return bisOk;
    }


    // BroadcastReceiver for discovery, scan mode and adapter state events
    private final BroadcastReceiver m_Receiver = new BroadcastReceiver()
    {
        // Records that discoverable mode was reached since the last request. Discoverability is
        // then asked for again only after it actually lapses, not on every scan-mode change.
        private boolean m_oWasDiscoverable = false;

        @Override
        public void onReceive(Context context, Intent intent) 
        {
            String action = intent.getAction();

            // When discovery finds a device
            if (BluetoothDevice.ACTION_FOUND.equals(action))
            {
            	BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);                     
                // Found devices are only stored here; they are reported together when discovery
                // finishes. Keying by address means a device found twice is kept once.
                m_rDevicesMap.remove(device.getAddress());
            	m_rDevicesMap.put(device.getAddress(), device);      		
            }
            // else if the discovery was over
            else if(BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action))
            {
                // Reports every device in the map, which also holds the bonded devices already
                // reported at session start, so those are reported again.
                for (BluetoothDevice device : m_rDevicesMap.values())
                {
                    MainActivity.GetInstance().OnSessionDidChangeState(E_PCS_Available, device.getName()!=null?device.getName():device.getAddress(), device.getAddress());
                }                
            }
            // if the scan mode changed
            else if(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED.equals(action))
            {
                // A missing extra reads as 0, which matches none of the scan modes tested below,
                // so nothing happens.
                int bt_new_scan_mode = intent.getIntExtra(BluetoothAdapter.EXTRA_SCAN_MODE, 0);

                // became discoverable
                if(bt_new_scan_mode == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE)
                {
                    m_oWasDiscoverable = true;
                }
                // if no longer discoverable, request discoverability again
                else if(m_oWasDiscoverable == true && (bt_new_scan_mode == BluetoothAdapter.SCAN_MODE_NONE  ||
                		                              bt_new_scan_mode == BluetoothAdapter.SCAN_MODE_CONNECTABLE))
                {
                    m_oWasDiscoverable = false;
                    EnableBlueTooth();
                }
            }
            else if(BluetoothAdapter.ACTION_STATE_CHANGED.equals(action))
            {
                // Each time the adapter turns on while the receiver is registered, the peer list
                // is rebuilt and discovery restarts.
                int bt_new_state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                if(bt_new_state == BluetoothAdapter.STATE_ON)
                {
                    BT_PostStartSession();
                }
            }
        }
    };    
}
