package com.renvivex.swstclient.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renvivex.easiair.protocol.connect.BaseGranted;
import com.renvivex.easiair.protocol.connect.Function;
import com.renvivex.easiair.protocol.connect.GrantedRequest;
import com.renvivex.easiair.protocol.connect.ReportRequest;
import com.renvivex.swstclient.model.SessionInfo;

import android.os.SystemClock;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Other phones' sessions as the display reports them, and this phone's answers to them. */
@RunWith(RobolectricTestRunner.class)
public class DeviceSessionManagerTest {

    private final DeviceSessionManager manager = DeviceSessionManager.getInstance();

    @Before
    public void clear() {
        manager.clearAll();
    }

    private static ReportRequest report(String identity, boolean connected, int functionType, int state)
            throws ReflectiveOperationException {
        ReportRequest report = new ReportRequest();
        report.setIdentity(identity);
        report.setName("phone " + identity);
        report.setType(1);
        Function function = new Function();
        function.setType(functionType);
        function.setState(state);
        report.setFunctions(new Function[] {function});
        // The display sets this flag; the message has no setter.
        Field field = ReportRequest.class.getDeclaredField("connected");
        field.setAccessible(true);
        field.set(report, connected);
        return report;
    }

    @Test
    public void requestIsPendingUntilAnsweredAndItsAnswerMapsTheDecision() throws Exception {
        manager.handleReport(report("a", true, 5, 1));
        manager.handleReport(report("b", true, 7, 3));

        List<SessionInfo> sessions = manager.getSortedSessions();
        assertEquals("a", sessions.get(0).getIdentity());
        assertFalse(manager.isPendingEmpty());
        BaseGranted allow = manager.buildGranted(sessions.get(0), 0, false);
        assertEquals(17, allow.getFunctions()[0].getState());
        assertEquals(5, allow.getFunctions()[0].getType());
        assertEquals(18, manager.buildGranted(sessions.get(0), 1, false).getFunctions()[0].getState());
        assertEquals(19, manager.buildGranted(sessions.get(1), 1, false).getFunctions()[0].getState());

        manager.handleReport(report("a", true, 5, 3));
        assertTrue(manager.isPendingEmpty());
        assertEquals(2, manager.getSortedSessions().size());
    }

    @Test
    public void finishedFunctionLeavesTheSessionAndALeavingPhoneIsDropped() throws Exception {
        manager.handleReport(report("a", true, 5, 1));
        manager.handleReport(report("a", true, 5, 6));

        SessionInfo session = manager.getSortedSessions().get(0);
        assertEquals(0, session.getFunctions().size());
        assertTrue(manager.isPendingEmpty());
        // Nothing left to answer: the reply ends the session, typed by the device (1 -> 6).
        assertEquals(16, manager.buildGranted(session, 0, false).getFunctions()[0].getState());
        assertEquals(6, manager.buildGranted(session, 0, false).getFunctions()[0].getType());

        manager.handleReport(report("a", false, 0, 0));
        assertTrue(manager.getSortedSessions().isEmpty());
    }

    @Test
    public void grantReplacesTheSessionsAndARefusalLeavesNone() throws Exception {
        manager.handleReport(report("old", true, 5, 3));
        GrantedRequest granted = new GrantedRequest();
        granted.setGranted(true);
        granted.setDevices(new BaseGranted[] {report("x", true, 3, 3), report("y", true, 5, 3)});

        assertTrue(manager.handleGranted(granted));
        List<SessionInfo> sessions = manager.getSortedSessions();
        assertEquals(2, sessions.size());
        assertEquals("x", sessions.get(0).getIdentity());
        assertEquals("phone x", manager.getActiveName());

        granted.setGranted(false);
        assertFalse(manager.handleGranted(granted));
        assertTrue(manager.getSortedSessions().isEmpty());
    }

    @Test
    public void laterSessionSortsFirstAfterWeeksOfUptimeAndAnEmptyReportKeepsTwoFunctions()
            throws Exception {
        manager.handleReport(report("a", true, 5, 3));
        SystemClock.setCurrentTimeMillis(SystemClock.uptimeMillis() + 25L * 24 * 3600 * 1000);
        manager.handleReport(report("b", true, 5, 3));
        assertEquals("b", manager.getSortedSessions().get(0).getIdentity());

        manager.handleReport(report("b", true, 7, 3));
        ReportRequest empty = report("b", true, 0, 0);
        empty.setFunctions(new Function[0]);
        manager.handleReport(empty);
        assertEquals(2, manager.getSortedSessions().get(0).getFunctions().size());
    }
}
