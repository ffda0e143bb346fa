/*
 * Checks CCBluetoothUtils against Robolectric's Bluetooth adapter. A session lists paired peers at
 * once and lists discovered ones when discovery finishes. It stops without further reports,
 * ignores a connect to an address it has not listed, and moves data as Base64 text in both
 * directions. Peers and states reach the test as OnSessionDidChangeState calls recorded by
 * NativeCalls. Their fields are a state, then the peer's name (or its address when it has none),
 * then the address.
 */
package com.galrotix.PLTMobile.extensions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import com.galrotix.PLTMobile.AppTestBase;
import com.galrotix.PLTMobile.NativeCalls;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

public class BluetoothTest extends AppTestBase {
    /**
     * A and B are paired by adapterWithPeers; C is not paired.
     */
    private static final String A = "00:11:22:33:44:01", B = "00:11:22:33:44:02", C = "00:11:22:33:44:03";

    private static BluetoothDevice device(String mac, String name) {
        BluetoothDevice d = ShadowBluetoothDevice.newInstance(mac);
        shadowOf(d).setName(name);
        return d;
    }

    /**
     * Enables the default adapter and pairs A, named Alpha, and B, which has no name.
     */
    private static BluetoothAdapter adapterWithPeers() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(device(A, "Alpha"), device(B, null))));
        return adapter;
    }

    private static List<String> states() {
        return NativeCalls.named("OnSessionDidChangeState");
    }

    @Test
    public void sessionListsPairedAndFoundPeersAndStopsOnce() {
        // Without Bluetooth, starting a session fails and tells the user in a dialog.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        start();
        assertFalse(CCBluetoothUtils.StartSession());
        assertEquals("Your device does not have bluetooth.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        ShadowBluetoothAdapter.setIsBluetoothSupported(true);
        BluetoothAdapter adapter = adapterWithPeers();
        start();
        NativeCalls.clear();
        assertTrue(CCBluetoothUtils.StartSession());
        // B has no name, so its address fills both fields.
        assertTrue(states().containsAll(Arrays.asList("OnSessionDidChangeState(0, Alpha, " + A + ")",
                "OnSessionDidChangeState(0, " + B + ", " + B + ")")));
        assertEquals(2, states().size());
        assertTrue(adapter.isDiscovering());
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE,
                shadowOf(activity).getNextStartedActivity().getAction());

        NativeCalls.clear();
        // A found device is held back until discovery finishes. At that point the whole list, the
        // two paired peers plus Gamma, is reported again, three calls in all.
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device(C, "Gamma")));
        idle();
        assertTrue(states().isEmpty());
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        idle();
        assertEquals(3, states().size());
        assertTrue(states().contains("OnSessionDidChangeState(0, Gamma, " + C + ")"));

        // After a stop, a late discovery-finished broadcast and a second stop record nothing.
        CCBluetoothUtils.StopSession();
        idle();
        assertFalse(adapter.isDiscovering());
        NativeCalls.clear();
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        CCBluetoothUtils.StopSession();
        idle();
        assertTrue(NativeCalls.all().isEmpty());
    }

    @Test
    public void connectedPeerExchangesBase64Data() throws Exception {
        BluetoothAdapter adapter = adapterWithPeers();
        adapter.setName("Host");
        shadowOf(adapter).setAddress("AA:BB:CC:DD:EE:FF");
        start();
        assertTrue(CCBluetoothUtils.StartSession());
        assertEquals("Host", CCBluetoothUtils.GetDeviceName());
        assertEquals("AA:BB:CC:DD:EE:FF", CCBluetoothUtils.GetMacAddress());
        NativeCalls.clear();

        // C was not listed in this session, so the connect records nothing.
        CCBluetoothUtils.ConnectToPeer(C);
        idle();
        assertTrue(NativeCalls.all().isEmpty());

        CCBluetoothUtils.ConnectToPeer(A);
        // The connection runs in the background, and its two state calls arrive in this order.
        await(() -> states().size() == 2);
        assertEquals(Arrays.asList("OnSessionDidChangeState(4, Alpha, " + A + ")",
                "OnSessionDidChangeState(2, Alpha, " + A + ")"), states());

        // Robolectric hands every RFCOMM client the same socket.
        BluetoothSocket socket = adapter.getRemoteDevice(A).createRfcommSocketToServiceRecord(UUID.randomUUID());
        // "AQID" is Base64 for the bytes 1, 2, 3, which must reach the socket as raw bytes.
        CCBluetoothUtils.SendData("AQID");
        idle();
        InputStream sent = shadowOf(socket).getOutputStreamSink();
        byte[] bytes = new byte[3];
        assertEquals(3, sent.read(bytes));
        assertArrayEquals(new byte[] {1, 2, 3}, bytes);

        // The bytes 4, 5, 6 read from the socket reach the game Base64-encoded as "BAUG".
        shadowOf(socket).getInputStreamFeeder().write(new byte[] {4, 5, 6});
        shadowOf(socket).getInputStreamFeeder().flush();
        await(() -> !NativeCalls.named("OnReceivedData").isEmpty());
        assertEquals("OnReceivedData(BAUG)", NativeCalls.named("OnReceivedData").get(0));

        // Closing the peer's stream ends the connection and adds a third state call for Alpha.
        shadowOf(socket).getInputStreamFeeder().close();
        await(() -> states().size() == 3);
        assertEquals("OnSessionDidChangeState(3, Alpha, " + A + ")", states().get(2));
        CCBluetoothUtils.StopSession();
        idle();
    }
}
