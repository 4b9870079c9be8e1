/*
 * Checks how PINManager.parsePin turns a typed code and the phone's own Wi-Fi address into the
 * display's address and port index, in normal and advanced mode. It also checks that malformed
 * codes give null.
 */
package com.renvivex.pinlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Map;

import org.junit.After;
import org.junit.Test;

public class PINManagerTest {

    /** An address as Android's WifiInfo gives it: first octet in the lowest byte. */
    private static int ip(int a, int b, int c, int d) {
        // The shift binds tighter than the OR, so ip(192, 168, 1, 5) is 192 + 43008 + 65536 +
        // 83886080 = 83994816.
        return a | b << 8 | c << 16 | d << 24;
    }

    @After
    public void normalMode() {
        // Advanced mode is static state on PINManager, so it is reset after every test.
        PINManager.setAdvancedMode(false);
    }

    @Test
    public void sixDigitsCarryTheLastTwoOctetsAndThePortIndex() {
        Map<String, Integer> display = PINManager.parsePin("023582", ip(192, 168, 1, 5));

        assertEquals(ip(192, 168, 7, 23), (int) display.get("ip"));
        assertEquals(2, (int) display.get("port"));
    }

    @Test
    public void nineDigitsInAdvancedModeCarryTheLastThreeOctets() {
        PINManager.setAdvancedMode(true);

        Map<String, Integer> display = PINManager.parsePin("010516563", ip(10, 0, 0, 9));

        assertEquals(ip(10, 20, 30, 40), (int) display.get("ip"));
        assertEquals(3, (int) display.get("port"));
    }

    @Test
    public void wrongCodesGiveNull() {
        int phone = ip(192, 168, 1, 5);
        assertNull(PINManager.parsePin("02358", phone));
        assertNull(PINManager.parsePin("02a582", phone));
        assertNull(PINManager.parsePin("999999", phone));
        PINManager.setAdvancedMode(true);
        assertNull(PINManager.parsePin("023582", phone));
    }
}
