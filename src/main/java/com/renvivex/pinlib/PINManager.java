package com.renvivex.pinlib;

import java.util.HashMap;
import java.util.Map;

/**
 * Decodes a display's connect code. The code is the decimal form of (address part << 2 | port
 * index): six digits carry the last two octets of the display's address, nine digits (advanced
 * mode) the last three; the phone's own address on the same network gives the rest. Addresses are
 * ints with the first octet in the lowest byte, as Android's WifiInfo gives them.
 */
public final class PINManager {
    private static boolean advancedMode;

    private PINManager() {
    }

    public static void setAdvancedMode(boolean advanced) {
        advancedMode = advanced;
    }

    /** Returns {"ip": display address, "port": index 0..3}, or null when the code is not one. */
    public static Map<String, Integer> parsePin(String pin, int localIp) {
        int digits = advancedMode ? 9 : 6;
        if (pin == null || !pin.matches("[0-9]{" + digits + "}")) {
            return null;
        }
        int code = Integer.parseInt(pin);
        int carriedBits = advancedMode ? 24 : 16;
        if (code >>> (carriedBits + 2) != 0) {
            return null;
        }
        int localBits = 32 - carriedBits;
        Map<String, Integer> result = new HashMap<>();
        result.put("ip", (localIp & ((1 << localBits) - 1)) | (code >>> 2) << localBits);
        result.put("port", code & 3);
        return result;
    }
}
