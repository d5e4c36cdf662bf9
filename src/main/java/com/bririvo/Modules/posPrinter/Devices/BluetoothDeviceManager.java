/*
 * Lists paired Bluetooth devices, scans for nearby ones and calls the hidden pairing methods of
 * BluetoothDevice by reflection. Listing and scanning both first check the default adapter through
 * getEnabledAdapter, which stores the reason in mErrorMsg when the radio is missing or off.
 * Listing then throws with that text, while scanning just returns and leaves the caller to read
 * mErrorMsg. A scan reports asynchronously: a receiver registered for the scan collects devices
 * and posts them as message what 4 once discovery finishes. GetJsonOfDeviceList turns either list
 * into a JSON array of name and address.
 */
package com.bririvo.Modules.posPrinter.Devices;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 蓝牙设备管理：已配对列表、扫描、配对
 */
@SuppressLint("MissingPermission")
public class BluetoothDeviceManager {

	/**
	 * 最后一次失败的原因，成功时为null
	 */
	public String mErrorMsg;

	/**
	 * Copies a device's name and address at the moment it was seen. Name can be null for an
	 * unnamed device, and GetJsonOfDeviceList writes that as an empty string.
	 */
	public static class BTDevice {
		public String Name;
		public String Address;

		BTDevice(BluetoothDevice device) {
			Name = device.getName();
			Address = device.getAddress();
		}
	}

	/**
	 * 蓝牙不可用时记下原因并返回null
	 */
	private BluetoothAdapter getEnabledAdapter() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null || !adapter.isEnabled()) {
			mErrorMsg = "该设备不支持蓝牙或者未启用蓝牙功能，请先打开蓝牙功能";
			return null;
		}
		return adapter;
	}

	/**
	 * Throws instead of returning an empty list when Bluetooth is off, so callers can tell "off"
	 * apart from "nothing paired". The message is the one getEnabledAdapter stored.
	 */
	public List<BTDevice> GetBondedDevices() throws Exception {
		BluetoothAdapter adapter = getEnabledAdapter();
		if (adapter == null)
			throw new Exception(mErrorMsg);
		List<BTDevice> devices = new ArrayList<BTDevice>();
		for (BluetoothDevice device : adapter.getBondedDevices()) {
			devices.add(new BTDevice(device));
		}
		return devices;
	}

	/**
	 * 扫描附近的蓝牙设备；扫描结束时以消息4把找到的设备列表交给handler
	 */
	public void ScanBluetoothDevices(Context context, final Handler handler) {
		final BluetoothAdapter adapter = getEnabledAdapter();
		if (adapter == null)
			return;
		// Only the receiver fills this list. A device reported again with the same address is
		// skipped, so a scan reporting A, B, A yields [A, B] in first-seen order.
		final List<BTDevice> devices = new ArrayList<BTDevice>();
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
					BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					for (BTDevice found : devices) {
						if (found.Address.equals(device.getAddress()))
							return;
					}
					devices.add(new BTDevice(device));
				} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {
					// Unregistering here makes each scan's receiver deliver its result once; a
					// later scan registers a fresh receiver with a fresh list.
					context.unregisterReceiver(this);
					// The handler recognises the finished scan by what 4, and obj carries the
					// collected list.
					Message.obtain(handler, 4, devices).sendToTarget();
				}
			}
		};
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		context.registerReceiver(receiver, filter);
		// Cancelling a discovery that is already running makes startDiscovery begin a new one.
		if (adapter.isDiscovering())
			adapter.cancelDiscovery();
		// If the start fails, the receiver is removed at once, because no finish broadcast will
		// come to unregister it. The handler is then never called, so the caller must check
		// mErrorMsg.
		if (!adapter.startDiscovery()) {
			context.unregisterReceiver(receiver);
			mErrorMsg = "无法开始扫描蓝牙设备";
		}
	}

	public static String GetJsonOfDeviceList(List<BTDevice> devices) throws JSONException {
		JSONArray jsonArr = new JSONArray();
		for (BTDevice device : devices) {
			JSONObject jo = new JSONObject();
			jo.put("name", device.Name == null ? "" : device.Name);
			jo.put("address", device.Address);
			jsonArr.put(jo);
		}
		return jsonArr.toString();
	}

	/**
	 * 设置配对码；class是设备的类，按名称调用设备的配对方法
	 */
	public static boolean SetPin(Class<?> btClass, BluetoothDevice device, String pin) throws Exception {
		// Looks up setPin by name on btClass and invokes it on device with the pin's bytes in the
		// platform default charset. A missing method or a non-Boolean result ends in an exception.
		return (Boolean) btClass.getMethod("setPin", byte[].class).invoke(device, pin.getBytes());
	}

	public static boolean createBond(Class<?> btClass, BluetoothDevice device) throws Exception {
		return (Boolean) btClass.getMethod("createBond").invoke(device);
	}

	public static boolean removeBond(Class<?> btClass, BluetoothDevice device) throws Exception {
		return (Boolean) btClass.getMethod("removeBond").invoke(device);
	}
}
