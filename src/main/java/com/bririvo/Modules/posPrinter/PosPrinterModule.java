/*
 * Exposes script-callable methods (the jsmethod_ prefix) that list USB and Bluetooth printers,
 * pair and unpair Bluetooth devices, read printer status, print batches of tasks and send raw
 * command bytes. Every method answers once through the UZModuleContext, with success carrying a
 * JSON result and error carrying a JSON object whose "msg" holds the failure text. Printer objects
 * are obtained from AlivePrinterManager.createPrinter by address and pin. The two print methods
 * first create keep-alive printers on the calling thread, then start a coordinator thread that
 * runs one worker thread per task and polls each task's "__done" flag before reporting the batch
 * result.
 */
package com.bririvo.Modules.posPrinter;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.bririvo.Modules.posPrinter.Devices.BluetoothDeviceManager;
import com.bririvo.Modules.posPrinter.Devices.UsbDeviceManager;
import com.bririvo.Modules.posPrinter.EscPos.Printer_Base;
import com.bririvo.Modules.posPrinter.EscPos.Util.AlivePrinterManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PosPrinterModule extends UZModule {

	/**
	 * Static, so every instance shares one context and handler and the most recently constructed
	 * module wins; getUsbPrinters reads staticContext rather than an instance field.
	 */
	public static Context staticContext;
	public static Handler staticHandler;

	public PosPrinterModule(UZWebView webView) {
		super(webView);
		// The no-argument Handler constructor binds to the current thread's Looper, so the module
		// must be constructed on a thread that has one, or this throws.
		staticHandler = new Handler();
		staticContext = webView.getContext();
	}

	@SuppressLint("NewApi")
	public void jsmethod_getUsbPrinters(final UZModuleContext moduleContext) {
		try {
			// Builds one {name, address} entry per attached USB device and returns the array as a
			// string.
			UsbDeviceManager manager = new UsbDeviceManager(staticContext);
			ArrayList<UsbDevice> devices = manager.getUsbDeviceInfos();
			JSONArray jsonArr = new JSONArray();
			for (UsbDevice device : devices) {
				JSONObject jo = new JSONObject();
				// Each device has its own try, so a device that throws (for example one with no
				// interfaces, where getInterface(0) fails) is left out and the rest are still
				// listed.
				try {
					int interfaceNum = device.getInterfaceCount();
					UsbInterface usbInterface = device.getInterface(0);
					String interfaceClass = "none";
					// USB_CLASS_PRINTER (7) is the standard USB printer class. Only the first
					// interface is checked.
					if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) {
						interfaceClass = "Printer";
					}
					String addr;
					// getSerialNumber exists only from API 21, so older systems drop that part;
					// e.g. product id 1234 with a printer interface and serial "AB12" gives
					// "u:1234:Printer:AB12", or "u:1234:Printer" before Lollipop.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						addr = "u:" + device.getProductId() + ":" + interfaceClass + ":" + device.getSerialNumber();
					} else {
						addr = "u:" + device.getProductId() + ":" + interfaceClass;
					}
					Log.i("usb device", addr);
					jo.put("name", device.getDeviceName());
					jo.put("address", addr);
					jsonArr.put(jo);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			moduleContext.success(jsonArr.toString(), true, true);
		} catch (Exception ex) {
			JSONObject errObj = new JSONObject();
			try {
				// JSONObject.put with a null value removes the key, so an exception without a
				// message yields an error object with no "msg".
				errObj.put("msg", ex.getMessage());
			} catch (JSONException e) {
			}
			moduleContext.error(null, errObj, true);
		}
	}

	public void jsmethod_getBluetoothPrinters(final UZModuleContext moduleContext) {
		try {
			// Only the value "bonded" returns the already paired list synchronously; any other
			// value, including an absent one, starts a scan whose result arrives later through
			// scanHandler.
			String status = moduleContext.optString("status");
			BluetoothDeviceManager deviceManager = new BluetoothDeviceManager();
			if ("bonded".equals(status)) {
				List<BluetoothDeviceManager.BTDevice> bondedbtDevices = deviceManager.GetBondedDevices();
				String strJson = BluetoothDeviceManager.GetJsonOfDeviceList(bondedbtDevices);
				moduleContext.success(strJson, true, true);
			} else {

				// This handler runs on the calling thread's Looper and only reacts to what == 4; a
				// null payload is treated as an empty list, so the caller then gets an empty JSON
				// list rather than an error.
				Handler scanHandler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						switch (msg.what) {
							case 4: // 扫描已完成
								try {
									List<BluetoothDeviceManager.BTDevice> btDevices;
									if(msg.obj==null){
										btDevices=new ArrayList<BluetoothDeviceManager.BTDevice>();
									}else{
										btDevices = (List<BluetoothDeviceManager.BTDevice>) msg.obj;
									}
									String strJson = BluetoothDeviceManager.GetJsonOfDeviceList(btDevices);
									moduleContext.success(strJson, true, true);
								} catch (Exception e) {
									String err = e.getMessage();
									if (err == null)
										err = "";
									JSONObject errObj = new JSONObject();
									try {
										errObj.put("msg", err);
									} catch (JSONException e1) {
									}
									moduleContext.error(null, errObj, true);
								}
								break;
						}

						super.handleMessage(msg);
					}
				};
				deviceManager.ScanBluetoothDevices(mContext, scanHandler);
				// A non-empty mErrorMsg left by ScanBluetoothDevices is reported as the error
				// right away, without waiting for the handler.
				if(deviceManager.mErrorMsg!=null&&deviceManager.mErrorMsg.length()>0){
					JSONObject errObj=new JSONObject();
					try {
						errObj.put("msg",deviceManager.mErrorMsg);
					} catch (JSONException e) {
					}
					moduleContext.error(null,errObj,true);
					return;
				}
			}
		} catch (Exception ex) {
			JSONObject errObj = new JSONObject();
			try {
				errObj.put("msg", ex.getMessage());
			} catch (JSONException e) {
			}
			moduleContext.error(null, errObj, true);
		}
	}

	public void jsmethod_createBondToPrinter(final UZModuleContext moduleContext) {
		// The fallback "null" is not a valid Bluetooth address, so getRemoteDevice throws
		// IllegalArgumentException and the outer catch reports it.
		final String deviceAddr = moduleContext.optString("address", "null");
		String strPin = moduleContext.optString("pin", "0000");

		BluetoothAdapter blueAdapter = BluetoothAdapter.getDefaultAdapter();
		// A missing adapter and a switched-off adapter are reported with the same message.
		if (blueAdapter == null || blueAdapter.isEnabled() == false) {
			JSONObject errObj = new JSONObject();
			try {
				errObj.put("msg", "该设备不支持蓝牙或者未启用蓝牙功能，请先打开蓝牙功能");
			} catch (JSONException e) {
			}
			moduleContext.error(null, errObj, true);
			return;
		}
		// Discovery is cancelled first, since an ongoing scan competes with pairing for the
		// adapter.
		if (blueAdapter.isDiscovering()) {
			// 停止搜索
			blueAdapter.cancelDiscovery();
		}
		try {
			BluetoothDevice remoteDevice = blueAdapter.getRemoteDevice(deviceAddr);
			if (remoteDevice == null) {
				throw new Exception("未找到指定的蓝牙设备");
			} else {
				if (remoteDevice.getBondState() != BluetoothDevice.BOND_BONDED) {
					// Ignores events for other devices and the intermediate BOND_BONDING state; it
					// answers once, on BOND_BONDED (success) or BOND_NONE (failure), and
					// unregisters itself in both cases so it does not outlive the request.
					BroadcastReceiver receiver = new BroadcastReceiver() {
						@Override
						public void onReceive(Context context, Intent intent) {
							String action = intent.getAction();
							BluetoothDevice actioningDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
							if (actioningDevice.getAddress().equals(deviceAddr)) {
								if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
									int state = actioningDevice.getBondState();
									if (state == BluetoothDevice.BOND_BONDED) {
										context.unregisterReceiver(this);
										JSONObject ret = new JSONObject();
										try {
											ret.put("result", "ok");
										} catch (JSONException e) {
										}
										moduleContext.success(ret, true);
									} else if (state == BluetoothDevice.BOND_NONE) {
										context.unregisterReceiver(this);
										JSONObject errObj = new JSONObject();
										try {
											errObj.put("msg", "绑定失败");
										} catch (JSONException e) {
										}
										moduleContext.error(null, errObj, true);
									}
								} else if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)) {
									// 蓝牙配对
								}
							}
						}
					};
					IntentFilter filter = new IntentFilter();
					filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
					filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
					// The receiver is registered before SetPin and createBond, so a bond state
					// change that follows those calls is seen. When either throws, or bonding does
					// not start, no state will come: the receiver is removed and the error reported.
					moduleContext.getContext().registerReceiver(receiver, filter);
					try {
						// A false return from createBond is turned into an exception, so the catch
						// below removes the receiver and the outer catch reports the error.
						BluetoothDeviceManager.SetPin(remoteDevice.getClass(), remoteDevice, strPin);// 设置匹配码
						if (!BluetoothDeviceManager.createBond(remoteDevice.getClass(), remoteDevice))
							throw new Exception("绑定失败");
					} catch (Exception e) {
						moduleContext.getContext().unregisterReceiver(receiver);
						throw e;
					}
				} else {
					// An already bonded device is answered immediately and no receiver is
					// registered.
					JSONObject ret = new JSONObject();
					ret.put("result", "ok");
					moduleContext.success(ret, true);
				}
			}
		} catch (Exception e) {
			JSONObject errObj = new JSONObject();
			try {
				errObj.put("msg", e.getMessage());
			} catch (JSONException e1) {
			}
			moduleContext.error(null, errObj, true);
		}
	}

	public void jsmethod_removeBondToPrinter(final UZModuleContext moduleContext) {
		String deviceAddr = moduleContext.optString("address", "null");

		BluetoothAdapter blueAdapter = BluetoothAdapter.getDefaultAdapter();
		if (blueAdapter == null || blueAdapter.isEnabled() == false) {
			JSONObject errObj = new JSONObject();
			try {
				errObj.put("msg", "该设备不支持蓝牙或者未启用蓝牙功能，请先打开蓝牙功能");
			} catch (JSONException e) {
			}
			moduleContext.error(null, errObj, true);
			return;
		}
		if (blueAdapter.isDiscovering()) {
			// 停止搜索
			blueAdapter.cancelDiscovery();
		}
		try {
			BluetoothDevice remoteDevice = blueAdapter.getRemoteDevice(deviceAddr);
			// The bond is removed only when the device is currently bonded; in every case where no
			// exception is thrown, including an unbonded device, the caller gets "ok".
			if (remoteDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
				BluetoothDeviceManager.removeBond(remoteDevice.getClass(), remoteDevice);
			}
			JSONObject ret = new JSONObject();
			ret.put("result", "ok");

			moduleContext.success(ret, true);
		} catch (Exception e) {
			JSONObject errObj = new JSONObject();
			try {
				errObj.put("msg", e.getMessage());
			} catch (JSONException e1) {
			}
			moduleContext.error(null, errObj, true);
		}
	}

	public void jsmethod_getPrinterStatus(final UZModuleContext moduleContext) {
		// Runs on a new thread, so this method returns at once and the status arrives later
		// through moduleContext; the printer is requested with keepAlive false and canReadStatus
		// true.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String printerAddr = moduleContext.optString("printerAddr");
					String pin = moduleContext.optString("pin", "0000");
					Printer_Base printer = AlivePrinterManager.createPrinter(printerAddr, pin, false, true);

					JSONObject ret = printer.getStatus();
					moduleContext.success(ret, true);
				} catch (Exception e) {
					JSONObject errObj = new JSONObject();
					try {
						errObj.put("msg", e.getMessage());
					} catch (JSONException e1) {
					}
					moduleContext.error(null, errObj, true);
				}
			}
		});
		thread.start();
	}

	public void jsmethod_print(final UZModuleContext moduleContext) {
		// If taskList is missing, the pre-pass below fails silently and the coordinator thread
		// reports the resulting exception as the error.
		final JSONArray taskList = moduleContext.optJSONArray("taskList");
		// The lock makes the separator check, message append and errDetail append one step, so
		// concurrent workers cannot interleave a message with another task's detail entry.
		final Lock printLock = new ReentrantLock();
		final StringBuffer errString = new StringBuffer();
		final JSONArray errDetail = new JSONArray();

		try {
			// Pre-pass on the calling thread: printers are created here only for keep-alive tasks,
			// before any worker starts; a task without printerAddr makes getString throw, which
			// silently ends the pre-pass for the remaining tasks.
			for (int i = 0; i < taskList.length(); i++) {
				JSONObject jo = taskList.getJSONObject(i);
				String printerAddr = jo.getString("printerAddr");
				String pin = jo.optString("pin", "0000");
				boolean canReadStatus = jo.optBoolean("canReadStatus", true);
				boolean keepAlive = jo.optBoolean("keepAlive", false);
				if (keepAlive) {
					AlivePrinterManager.createPrinter(printerAddr, pin, keepAlive, canReadStatus);
				}
			}
		} catch (Exception e) {

		}

		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {

				try {
					for (int i = 0; i < taskList.length(); i++) {
						final int taskIndex = i;
						JSONObject jo = taskList.getJSONObject(i);

						// One thread per task, so all printers print concurrently; each worker
						// reads its own task object jo.
						Thread thread = new Thread(new Runnable() {
							@Override
							public void run() {
								String printerAddr = "";
								try {
									printerAddr = jo.optString("printerAddr", null);
									String content = jo.optString("content", null);
									String printerEncoding = jo.optString("printerEncoding", null);
									boolean ignoreBlank = jo.optBoolean("ignoreBlank", false);

									String pin = jo.optString("pin", "0000");
									// Type 2 selects label mode and requires tscSetting, otherwise
									// the task fails with "tscSetting is null"; width, height and
									// gap default to 0.
									int printerType = jo.optInt("type", 1);// 打印机类型：1小票，2标签
									boolean canReadStatus = jo.optBoolean("canReadStatus", true);
									JSONObject tscSetting = null;
									try {
										tscSetting = jo.getJSONObject("tscSetting");// 标签打印机的设置：标签宽高间隔
									} catch (Exception e) {
									}
									int copyNum = jo.optInt("copyNum", 1);
									boolean keepAlive = jo.optBoolean("keepAlive", false);
									boolean openCashBox = jo.optBoolean("openCashBox", false);// 是否打开钱箱
									JSONArray sendCmd = jo.optJSONArray("cmd");// 发送打印机的头部控制命令
									byte[] cmd = null;
									if (sendCmd != null) {
										// Each integer is cast to a byte, keeping its low 8 bits:
										// 27 becomes 0x1B, 255 and -1 both become 0xFF, and 256
										// becomes 0.
										cmd = new byte[sendCmd.length()];
										for (int i = 0; i < cmd.length; i++) {
											cmd[i] = (byte) sendCmd.getInt(i);
										}
									}
									Printer_Base printer = AlivePrinterManager.createPrinter(printerAddr, pin, keepAlive, canReadStatus);
									if (printerType == 2) {
										// 标签打印机
										if (tscSetting == null)
											throw new Exception("tscSetting is null");
										printer.IsTSCPrinter = true;
										printer.IsTagContent = true;
										printer.TagWidth = tscSetting.optInt("width", 0);
										printer.TagHeight = tscSetting.optInt("height", 0);
										printer.TagGap = tscSetting.optInt("gap", 0);
									}
									printer.IgnoreBlank = ignoreBlank;
									// The cash box is opened before printing, and the header bytes
									// and encoding are set on the printer before print runs.
									if (openCashBox) {
										printer.openCashBox();
									}
									if (cmd != null) {
										printer.HeaderCmd = cmd;
									}
									if (printerEncoding != null)
										printer.PrinterEncoding = printerEncoding;
									printer.print(content, copyNum);
								} catch (Exception e) {
									// With two failures, errString becomes "first
									// message\r\nsecond message" and errDetail gets one
									// {printerAddr, msg, taskIndex} entry per failed task, in the
									// order the failures happen.
									printLock.lock();
									if (errString.length() > 0)
										errString.append("\r\n");
									errString.append(e.getMessage());
									JSONObject errObj = new JSONObject();
									try {
										errObj.put("printerAddr", printerAddr);
										errObj.put("msg", e.getMessage());
										errObj.put("taskIndex", taskIndex);
										errDetail.put(errDetail.length(), errObj);
									} catch (JSONException e1) {
									}
									printLock.unlock();
								} finally {
									try {
										// The finally block marks the task as finished whether it
										// succeeded or not; the flag is written into the caller's
										// task object and guarded by the same monitor that the
										// polling loop uses.
										synchronized (jo) {
											jo.put("__done", true);
										}
									} catch (JSONException e) {
									}
								}
							}
						});
						thread.start();
					}

					// Checks every 500 ms, stopping at the first unfinished task; it reports only
					// after every task is marked, and keeps waiting as long as any worker is still
					// running.
					while (true) {
						// 检查所有的子线程是否全部完毕
						boolean allDone = true;
						for (int i = 0; i < taskList.length(); i++) {
							JSONObject jo = taskList.getJSONObject(i);
							boolean done;
							synchronized (jo) {
								done = jo.optBoolean("__done", false);
							}
							if (done == false) {
								allDone = false;
								break;
							}
						}

						if (allDone) {
							// One failed task turns the whole batch into an error, even when other
							// tasks printed; "errors" lists the failures one by one.
							if (errString.length() > 0) {
								JSONObject errObj = new JSONObject();
								try {
									errObj.put("msg", errString.toString());
									errObj.put("errors", errDetail);
								} catch (JSONException e2) {
								}
								moduleContext.error(null, errObj, true);
							} else {
								JSONObject ret = new JSONObject();
								try {
									ret.put("result", "ok");
								} catch (JSONException e2) {
								}
								moduleContext.success(ret, true);
							}
							return;
						} else {
							Thread.sleep(500);
						}
					}
				} catch (Exception e) {
					// Reached, for example, when taskList is null or an entry is not a JSON
					// object.
					JSONObject errObj = new JSONObject();
					try {
						errObj.put("msg", e.getMessage());
					} catch (JSONException e1) {
					}
					moduleContext.error(null, errObj, true);
				}
			}
		});

		thread.start();
	}

	/*
	 * 向指定的打印机发送打印
	 */
	public void jsmethod_printOnSpecifiedPrinters(final UZModuleContext moduleContext) {
		// Same batch flow as print, except that label mode is chosen by whether a task has
		// tscSetting, not by a type field.
		final JSONArray taskList = moduleContext.optJSONArray("taskList");
		final Lock printLock = new ReentrantLock();
		final StringBuffer errString = new StringBuffer();
		final JSONArray errDetail = new JSONArray();

		try {
			for (int i = 0; i < taskList.length(); i++) {
				JSONObject jo = taskList.getJSONObject(i);
				String printerAddr = jo.getString("printerAddr");
				String pin = jo.optString("pin", "0000");
				boolean canReadStatus = jo.optBoolean("canReadStatus", true);
				boolean keepAlive = jo.optBoolean("keepAlive", false);

				JSONObject tscSetting = null;
				try {
					tscSetting = jo.getJSONObject("tscSetting");// 标签打印机的设置：标签宽高间隔
				} catch (Exception e) {
				}

				if (keepAlive) {
					AlivePrinterManager.createPrinter(printerAddr, pin, keepAlive, canReadStatus);
				}
			}
		} catch (Exception e) {

		}

		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {

				try {
					for (int i = 0; i < taskList.length(); i++) {
						final int taskIndex = i;
						JSONObject jo = taskList.getJSONObject(i);

						Thread thread = new Thread(new Runnable() {
							@Override
							public void run() {
								String printerAddr = "";
								try {
									printerAddr = jo.optString("printerAddr", null);
									String content = jo.optString("content", null);
									String printerEncoding = jo.optString("printerEncoding", null);
									String tagContent = jo.optString("tagContent", null);

									boolean ignoreBlank = jo.optBoolean("ignoreBlank", false);

									String pin = jo.optString("pin", "0000");
									boolean canReadStatus = jo.optBoolean("canReadStatus", true);
									JSONObject tscSetting = null;
									try {
										tscSetting = jo.getJSONObject("tscSetting");// 标签打印机的设置：标签宽高间隔
									} catch (Exception e) {
									}
									int copyNum = jo.optInt("copyNum", 1);
									boolean keepAlive = jo.optBoolean("keepAlive", false);
									boolean openCashBox = jo.optBoolean("openCashBox", false);// 是否打开钱箱
									JSONArray sendCmd = jo.optJSONArray("cmd");// 发送打印机的头部控制命令
									byte[] cmd = null;
									if (sendCmd != null) {
										cmd = new byte[sendCmd.length()];
										for (int i = 0; i < cmd.length; i++) {
											cmd[i] = (byte) sendCmd.getInt(i);
										}
									}
									Printer_Base printer = AlivePrinterManager.createPrinter(printerAddr, pin, keepAlive, canReadStatus);
									// With tscSetting and tagContent, tagContent replaces content
									// and IsTagContent is true; with tscSetting but no tagContent,
									// content is printed on the label printer with IsTagContent
									// false.
									if (tscSetting != null) {
										// 标签打印机
										printer.IsTSCPrinter = true;
										if (tagContent != null) {
											content = tagContent;
											printer.IsTagContent = true;
										} else {
											printer.IsTagContent = false;
										}
										printer.TagWidth = tscSetting.optInt("width", 0);
										printer.TagHeight = tscSetting.optInt("height", 0);
										printer.TagGap = tscSetting.optInt("gap", 0);
									}
									printer.IgnoreBlank = ignoreBlank;
									if (openCashBox) {
										printer.openCashBox();
									}
									if (cmd != null) {
										printer.HeaderCmd = cmd;
									}
									if (printerEncoding != null)
										printer.PrinterEncoding = printerEncoding;
									printer.print(content, copyNum);
								} catch (Exception e) {
									// Same error collection as in print: one line per failure in
									// errString and one detail entry per failed task.
									printLock.lock();
									if (errString.length() > 0)
										errString.append("\r\n");
									errString.append(e.getMessage());
									JSONObject errObj = new JSONObject();
									try {
										errObj.put("printerAddr", printerAddr);
										errObj.put("msg", e.getMessage());
										errObj.put("taskIndex", taskIndex);
										errDetail.put(errDetail.length(), errObj);
									} catch (JSONException e1) {
									}
									printLock.unlock();
								} finally {
									try {
										synchronized (jo) {
											jo.put("__done", true);
										}
									} catch (JSONException e) {
									}
								}
							}
						});
						thread.start();
					}

					// Same polling as in print: one report after every task has set "__done".
					while (true) {
						// 检查所有的子线程是否全部完毕
						boolean allDone = true;
						for (int i = 0; i < taskList.length(); i++) {
							JSONObject jo = taskList.getJSONObject(i);
							boolean done;
							synchronized (jo) {
								done = jo.optBoolean("__done", false);
							}
							if (done == false) {
								allDone = false;
								break;
							}
						}

						if (allDone) {
							if (errString.length() > 0) {
								JSONObject errObj = new JSONObject();
								try {
									errObj.put("msg", errString.toString());
									errObj.put("errors", errDetail);
								} catch (JSONException e2) {
								}
								moduleContext.error(null, errObj, true);
							} else {
								JSONObject ret = new JSONObject();
								try {
									ret.put("result", "ok");
								} catch (JSONException e2) {
								}
								moduleContext.success(ret, true);
							}
							return;
						} else {
							Thread.sleep(500);
						}
					}
				} catch (Exception e) {
					JSONObject errObj = new JSONObject();
					try {
						errObj.put("msg", e.getMessage());
					} catch (JSONException e1) {
					}
					moduleContext.error(null, errObj, true);
				}
			}
		});

		thread.start();
	}

	public void jsmethod_sendEscCommandToPrinter(final UZModuleContext moduleContext) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String printerAddr = moduleContext.optString("printerAddr");
					// The pin is always "0000" here; a missing decCmd makes decCmd.length() throw,
					// which is reported through the catch below.
					boolean keepAlive = moduleContext.optBoolean("keepAlive", false);
					JSONArray decCmd = moduleContext.optJSONArray("decCmd");
					boolean canReadStatus = moduleContext.optBoolean("canReadStatus", true);
					byte[] cmd = new byte[decCmd.length()];
					// Each value keeps only its low 8 bits, as in print; e.g. [27, 64] sends the
					// bytes 0x1B 0x40.
					for (int i = 0; i < cmd.length; i++) {
						cmd[i] = (byte) decCmd.getInt(i);
					}
					Printer_Base printer = AlivePrinterManager.createPrinter(printerAddr, "0000", keepAlive, canReadStatus);
					printer.sendEscCommand(cmd);
					JSONObject ret = new JSONObject();
					try {
						ret.put("result", "ok");
					} catch (JSONException e) {
					}
					moduleContext.success(ret, true);
				} catch (Exception e) {
					JSONObject errObj = new JSONObject();
					try {
						errObj.put("msg", e.getMessage());
					} catch (JSONException e1) {
					}
					moduleContext.error(null, errObj, true);
				}
			}
		});
		thread.start();
	}
}
