/*
 * Resolves a PIN code into a host IP and a port. It first waits briefly for the device to have a
 * local IP, then passes the PIN and that IP to PINManager.parsePin. The result is reported on the
 * same action, either as resultSuccess with a dotted IP string and a port, or as resultFailure
 * alone.
 */
package com.renvivex.swstclient.action;

import com.renvivex.framework.controller.BaseController;
import com.renvivex.framework.event.EventBus;
import com.renvivex.framework.event.EventMessage;
import com.renvivex.log.Logger;
import com.renvivex.pinlib.PINManager;
import com.renvivex.swstclient.transport.IpUtils;
import com.renvivex.swstclient.transport.ScreenUtils;

import java.util.Map;

public class PinController extends BaseController {

    private static final String prefix = PinController.class.getName() + '.';
    /**
     * 获取PIN的供投射IP
     */
    public static final String actionGetPin = prefix + "action_get_pin";

    public static final int resultFailure = 0;
    public static final int resultSuccess = 1;

    // 按 PIN 解析出的 "port" 索引取端口
    private static final int[] portTable = new int[]{
            7385,
            29736,
            2067,
            39458
    };

    public PinController(EventBus bus) {
        super(bus, actionGetPin);
    }

    @Override
    public void onAction(EventMessage event, Object... args) {
        if (event != null && event.getAction() != null) {
            if (event.equals(actionGetPin)) {
                verifyPin(event, (String) args[0]);
            }
        }
    }

    private void verifyPin(EventMessage event, String pinCode) {
        // While the local IP is 0, the Wi-Fi info is refreshed up to 3 times with a 500 ms sleep
        // each, blocking the calling thread for at most about 1.5 s. If the IP is still 0, parsing
        // goes ahead with 0. An interrupted sleep is printed and the loop continues.
        for (int i = 0; ScreenUtils.getIpAddress() == 0 && i < 3; i++) {
            ScreenUtils.updateWifiInfo();
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        Logger.debug(TAG, "pinCode: " + pinCode);
        Logger.debug(TAG, "local ip: " + IpUtils.intToIp(ScreenUtils.getIpAddress()));
        // A null map means the PIN could not be parsed. Otherwise "ip" is an int turned into a
        // dotted string and "port" picks an entry of portTable.
        Map<String, Integer> map = PINManager.parsePin(pinCode,  ScreenUtils.getIpAddress());
        if (map != null) {
            notifyAction(event, resultSuccess,
                    IpUtils.intToIp(map.get("ip")),
                    portTable[map.get("port")]);
        } else {
            notifyAction(event, resultFailure);
        }
    }
}
