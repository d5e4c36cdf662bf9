package com.bririvo.Modules.posPrinter.EscPos.Util;

import com.bririvo.Modules.posPrinter.EscPos.Printer_Base;
import com.bririvo.Modules.posPrinter.EscPos.Printer_Bluetooth;
import com.bririvo.Modules.posPrinter.EscPos.Printer_IP;
import com.bririvo.Modules.posPrinter.EscPos.Printer_Usb;

import java.util.ArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 保活打印机管理器
 */
@SuppressWarnings("ALL")
public class AlivePrinterManager {
    /**
     * 保活打印机列表
     */
    static ArrayList<Printer_Base> AlivePrinters = new ArrayList<>();
    /**
     * 锁
     */
    static Lock lock = new ReentrantLock();

    /**
     * 创建打印机
     * @param address 地址
     * @param pin 连接密码
     * @param keepAlive 保活
     * @param canReadStatus 是否查询打印机状态
     * @return 打印机
     */
    public static Printer_Base createPrinter(String address, String pin, boolean keepAlive, boolean canReadStatus) throws Exception {
        lock.lock();
        Printer_Base _printer;
        try {
            // An address that is already kept alive returns its existing printer, so pin and flags
            // passed now are ignored for it.
            for (Printer_Base printer : AlivePrinters) {
                if (printer.getAddress().equals(address)) {
                    return printer;
                }
            }
            // A missing or empty pin falls back to a default; it is only used for Bluetooth
            // printers.
            if (pin == null || pin.length() == 0) {
                pin = "0000";
            }
            // The order of these checks matters: a "u:" address also contains ':', so USB must be
            // tested before Bluetooth, and an IP address with a port would match Bluetooth.
            if (address.startsWith("u:")) {
                _printer = new Printer_Usb(address, keepAlive, canReadStatus);
            } else if (address.contains(":")) {
                _printer = new Printer_Bluetooth(address, pin, keepAlive, canReadStatus);
            } else if (address.contains(".")) {
                _printer = new Printer_IP(address, keepAlive, canReadStatus);
            } else {
                throw new Exception("打印机地址错误:" + address);
            }
            // Only kept-alive printers are stored for reuse; any other printer is returned to the
            // caller and not tracked here.
            if (keepAlive) {
                AlivePrinters.add(_printer);
            }
        } finally {
            lock.unlock();
        }
        return _printer;
    }

    /**
     * 断开连接所有打印机
     */
    public static void disconnectAllPrinters(){
        lock.lock();
        try {
            for (int i = 0; i < AlivePrinters.size(); i++) {
                Printer_Base printer = AlivePrinters.get(i);
                // A failure to disconnect one printer is ignored, so the rest are still
                // disconnected and the list is always cleared. The printer is no longer kept, so its
                // keep-alive thread ends on its next tick.
                printer.KeepAlive = false;
                try {
                    printer.disConnect();
                } catch (Exception ex) {
                }
            }
            AlivePrinters.clear();
        } catch (Exception ex) {
        } finally {
            lock.unlock();
        }
    }
}
