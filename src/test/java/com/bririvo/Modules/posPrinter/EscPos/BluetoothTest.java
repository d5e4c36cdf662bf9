/*
 * Drives the module's Bluetooth calls through the host-style call helper, against Robolectric's
 * shadow adapter and device. Each test starts with the radio on and a named remote device at ADDR.
 * thenDo callbacks send the broadcasts a real radio would send, while the helper waits for the
 * answer. The tests cover listing bonded and scanned devices, the Bluetooth-off error of each
 * call, bonding and unbonding with a pin, and printing plus status over the socket of a kept-alive
 * printer.
 */
package com.bririvo.Modules.posPrinter.EscPos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.bririvo.Modules.posPrinter.EscPos.Util.AlivePrinterManager;
import com.bririvo.Modules.posPrinter.PrinterTestBase;

import java.io.InputStream;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class BluetoothTest extends PrinterTestBase {

    static final String ADDR = "00:11:22:33:44:66";
    /**
     * Error answers come as a JSON object with msg, and this is the text getEnabledAdapter stores.
     */
    static final String OFF = "{\"msg\":\"该设备不支持蓝牙或者未启用蓝牙功能，请先打开蓝牙功能\"}";
    static final String OK = "{\"result\":\"ok\"}";

    BluetoothAdapter adapter;
    BluetoothDevice device;

    @Before
    public void enableBluetooth() {
        adapter = BluetoothAdapter.getDefaultAdapter();
        // Enabled for every test; callsNeedBluetoothOn turns it off again to reach the error path.
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(ADDR);
        shadowOf(device).setName("BT-P1");
    }

    /**
     * Sent through the application, so receivers the module registered on that context get it. For
     * actions that need no device, a null device is put as a null extra.
     */
    static void broadcast(String action, BluetoothDevice device) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    }

    @Test
    public void getBluetoothPrintersListsBondedOrScannedDevices() throws Exception {
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        assertEquals("[{\"name\":\"BT-P1\",\"address\":\"" + ADDR + "\"}]", call("getBluetoothPrinters", "{\"status\":\"bonded\"}")[0]);

        BluetoothDevice other = adapter.getRemoteDevice("00:11:22:33:44:77");
        // The scan posts nothing until DISCOVERY_FINISHED, so the broadcasts go out from thenDo
        // after the call has started the scan. other is found twice but kept once, in first-seen
        // order.
        String[] answer = call("getBluetoothPrinters", "{}", () -> {
            broadcast(BluetoothDevice.ACTION_FOUND, other);
            broadcast(BluetoothDevice.ACTION_FOUND, device);
            broadcast(BluetoothDevice.ACTION_FOUND, other);
            broadcast(BluetoothAdapter.ACTION_DISCOVERY_FINISHED, null);
        });
        // other has no name set, so its name comes out as an empty string rather than null.
        assertEquals("[{\"name\":\"\",\"address\":\"00:11:22:33:44:77\"},{\"name\":\"BT-P1\",\"address\":\"" + ADDR + "\"}]", answer[0]);
    }

    @Test
    public void callsNeedBluetoothOn() throws Exception {
        shadowOf(adapter).setEnabled(false);
        assertEquals(OFF, call("getBluetoothPrinters", "{}")[1]);
        assertEquals(OFF, call("getBluetoothPrinters", "{\"status\":\"bonded\"}")[1]);
        assertEquals(OFF, call("createBondToPrinter", "{\"address\":\"" + ADDR + "\"}")[1]);
        assertEquals(OFF, call("removeBondToPrinter", "{\"address\":\"" + ADDR + "\"}")[1]);
    }

    @Test
    public void createBondAndRemoveBondPairAndUnpair() throws Exception {
        String params = "{\"address\":\"" + ADDR + "\",\"pin\":\"1234\"}";
        shadowOf(device).setCreatedBond(true); // the printer accepts: createBond bonds it
        assertEquals(OK, call("createBondToPrinter", params,
                () -> broadcast(BluetoothDevice.ACTION_BOND_STATE_CHANGED, device))[0]);
        // The pin from params reaches the device's setPin as its bytes.
        assertArrayEquals("1234".getBytes(), shadowOf(device).getPin());
        // A second bond request for the already bonded device answers ok without any broadcast.
        assertEquals(OK, call("createBondToPrinter", params)[0]);

        assertEquals(OK, call("removeBondToPrinter", params)[0]);
        assertEquals(BluetoothDevice.BOND_NONE, device.getBondState());

        String failed = "{\"msg\":\"绑定失败\"}";
        shadowOf(device).setCreatedBond(true); // bonding starts, then the printer refuses
        assertEquals(failed, call("createBondToPrinter", params, () -> {
            shadowOf(device).setBondState(BluetoothDevice.BOND_NONE);
            broadcast(BluetoothDevice.ACTION_BOND_STATE_CHANGED, device);
        })[1]);
        shadowOf(device).setCreatedBond(false); // bonding does not start, so no state comes
        assertEquals(failed, call("createBondToPrinter", params)[1]);
        // This runs after both failure paths; an empty list means no receiver was left registered
        // by any of the calls above.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());

        // A missing address reaches the platform's address check, and that check's message comes
        // back as msg.
        assertEquals("{\"msg\":\"null is not a valid Bluetooth address\"}", call("removeBondToPrinter", "{}")[1]);
    }

    @Test
    public void printAndGetPrinterStatusOverTheSerialSocket() throws Exception {
        // Before the device is bonded, printing to its address fails with a message asking to pair
        // first.
        assertEquals("打印出错，请先绑定配对蓝牙打印机", new JSONObject(call("print", "{\"taskList\":[{\"printerAddr\":\""
                + ADDR + "\",\"content\":\"hi\"}]}")[1]).getString("msg"));

        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        assertEquals(OK, call("print", "{\"taskList\":[{\"printerAddr\":\"" + ADDR + "\",\"content\":\"<B>hi</B>\",\"keepAlive\":true}]}")[0]);
        // With keepAlive the printer stays open in AlivePrinterManager. The test relies on asking
        // again for ADDR returning that same printer, so it can read what the printer's socket
        // sent.
        Printer_Bluetooth kept = (Printer_Bluetooth) AlivePrinterManager.createPrinter(ADDR, null, true, true);
        InputStream sink = shadowOf(kept.mSocket).getOutputStreamSink();
        byte[] sent = new byte[sink.available()];
        sink.read(sent);
        // Expected stream: alignment, size and bold reset, bold on for <B>, the bytes of "hi",
        // then line feeds.
        assertEquals("1b6100" + "1d2100" + "1b4500" + "1b4501" + "6869" + "0a" + "0a0a", hex(sent));

        // Two bytes fed as the printer's replies to the status queries; the module derives
        // cashboxOpen, online and paper from them.
        shadowOf(kept.mSocket).getInputStreamFeeder().write(new byte[]{0x12, 0x32});
        assertEquals("{\"cashboxOpen\":\"yes\",\"online\":\"yes\",\"paper\":\"no\"}",
                call("getPrinterStatus", "{\"printerAddr\":\"" + ADDR + "\"}")[0]);
    }
}
