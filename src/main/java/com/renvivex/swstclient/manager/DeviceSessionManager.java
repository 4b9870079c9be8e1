/*
 * Tracks remote device sessions and their function requests in one process-wide instance.
 * handleGranted rebuilds the session list from a handshake. handleReport updates or removes one
 * session per report, shows toasts for refused or cancelled states, and keeps a per-identity list
 * of functions still requesting. It also posts request-count and empty events on the shared event
 * bus. The other public methods derive display data from the stored sessions: status strings, a
 * sorted copy, the active device name and a reply built by buildGranted.
 */
package com.renvivex.swstclient.manager;

import android.os.SystemClock;

import com.renvivex.framework.event.EventBus;
import com.renvivex.framework.event.EventMessage;
import com.renvivex.easiair.client.R;
import com.renvivex.easiair.protocol.Message;
import com.renvivex.easiair.protocol.connect.BaseGranted;
import com.renvivex.easiair.protocol.connect.Function;
import com.renvivex.easiair.protocol.connect.GrantedRequest;
import com.renvivex.easiair.protocol.connect.ReportRequest;
import com.renvivex.swstclient.action.EventKeys;
import com.renvivex.swstclient.application.MyApplication;
import com.renvivex.swstclient.model.PendingFunctionList;
import com.renvivex.swstclient.model.SessionInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DeviceSessionManager {
    private static volatile DeviceSessionManager instance = null;

    /**
     * Holds one PendingFunctionList per device identity, as long as entries are added only through
     * addFunction. The lists hold functions reported in state 1, and countPending sums their
     * counts.
     */
    private List<PendingFunctionList> pendingFunctions = new CopyOnWriteArrayList<PendingFunctionList>();
    /**
     * Kept in insertion order; only getSortedSessions returns them in SessionComparator order.
     */
    private List<SessionInfo> sessions = new CopyOnWriteArrayList<SessionInfo>();
    private SessionComparator sessionComparator = new SessionComparator();

    private DeviceSessionManager() {
    }

    public static DeviceSessionManager getInstance() {
        if (instance == null) {
            synchronized (DeviceSessionManager.class) {
                if (instance == null) {
                    instance = new DeviceSessionManager();
                }
            }
        }
        return instance;
    }

    /** 处理握手请求消息。清除sessions。 */
    public boolean handleGranted(Message message) {
        // 清空sessions
        sessions.clear();
        // offset replaces each new session's clock time. Because devices are walked from the last,
        // the last device gets 0 and the first gets the highest value. With three devices,
        // devices[0] gets 2 and sorts ahead of the others when priority and state tie.
        long offset = 0;
        boolean isDeviceConnected = false;

        // The message must be a GrantedRequest or the cast throws. Sessions are already cleared at
        // this point, so a refused handshake leaves the list empty.
        GrantedRequest grantedRequest = (GrantedRequest) message;
        if (grantedRequest.isGranted()) {
            // 已连接的设备
            BaseGranted[] devices = grantedRequest.getDevices();
            for (int i = devices.length - 1; i >= 0; --i) {
                SessionInfo sessionInfo = createSession(devices[i]);
                addSession(sessionInfo, devices[i], offset++);
            }
            isDeviceConnected = true;
        } else {
            isDeviceConnected = false;
        }
        return isDeviceConnected;
    }

    public void handleReport(Message message) {
        // A connected report updates the session, shows toasts and refreshes pending requests, in
        // that order. A disconnect drops both the session and its pending list.
        ReportRequest reportRequest = (ReportRequest) message;
        if (reportRequest.isConnected()) {
            updateSession(reportRequest);
            // 更新
            notifyFunctionStates(reportRequest);
            refreshFunctionState(reportRequest);
        } else {
            // 断开
            removeSession(reportRequest.getIdentity());
            // 断开连接的设备，从pending移除
            removePending(reportRequest.getIdentity());
        }
        // Runs on both paths, so a disconnect that empties the pending lists also posts the idle
        // event.
        notifyIdleIfEmpty();
    }

    public boolean isPendingEmpty() {
        return pendingFunctions == null || pendingFunctions.isEmpty();
    }

    /** 获取已排序的SessionInfo */
    public List<SessionInfo> getSortedSessions() {
        // Sorts a copy, so the stored order that getActiveName and hasMatchingSession scan stays
        // unchanged.
        List<SessionInfo> sortedSessions = new ArrayList<SessionInfo>(sessions);
        Collections.sort(sortedSessions, sessionComparator);
        return sortedSessions;
    }

    /** 清除所有会话数据 */
    public void clearAll() {
        sessions.clear();
        pendingFunctions.clear();
    }

    public String getStatusText(int type, int state) {
        // Types 5, 6 and 10 share one set of texts. An unlisted type, or a state its helper does
        // not list, yields an empty string.
        switch (type) {
            case 3:
                return getControlText(state);
            case 4:
                return getMirrorToClientText(state);
            case 5:
            case 6:
            case 10:
                return getMirrorToServerText(state);
            case 7:
                return getCameraText(state);
            case 8:
                return getMediaText(state);
            case 9:
                return getPhotoText(state);
            case 11:
                return getFileText(state);
            case 12:
                return getBroadcastingText();
            default:
                return "";
        }
    }

    private String getBroadcastingText() {
        return MyApplication.getInstance().getString(R.string.content_broadcasting);
    }

    /**
     * Builds a one-function reply for a session, copying identity, name, type and protocol version
     * and taking the function's state from mapState on the chosen source function. With isReversed
     * the source is the function that pickPrimaryFunction would not pick. That path reads indexes
     * 0 and 1, so the session then needs at least two functions.
     */
    public BaseGranted buildGranted(SessionInfo session, int decision, boolean isReversed) {
        BaseGranted baseGranted = new BaseGranted();
        baseGranted.setIdentity(session.getIdentity());
        baseGranted.setName(session.getName());
        baseGranted.setType(session.getType());
        baseGranted.setProtoVersion(session.getProtoVersion());

        Function primaryFunction = null;
        if (session.getFunctions().size() > 0) {
            if (isReversed) {
                primaryFunction = selectOtherFunction(session.getFunctions());
            } else {
                primaryFunction = pickPrimaryFunction(session.getFunctions());
            }
        } else {
            // With no stored functions, the state comes from a newly created Function.
            primaryFunction = new Function();
        }

        // A new Function is filled rather than the stored one, so the session's own function keeps
        // its state.
        Function function = new Function();
        Function[] functions = new Function[1];
        functions[0] = function;

        // Example: a primary function in state 1 with decision 0 gives 17, and with any
        // other value gives 18.
        functions[0].setState(mapState(primaryFunction.getState(), decision));
        // State 16, from source states 0, 4 or 6, takes its type from the session type: 2 or 7
        // give 5, 8 gives 10, anything else gives 6. For example, session type 7 with source state
        // 4 yields type 5 and state 16. Other states keep the source function's type.
        if (functions[0].getState() == 16) {
            if (isScreenCastType(baseGranted)) {
                functions[0].setType(5);
            } else if (isControlType(baseGranted)) {
                functions[0].setType(10);
            } else {
                functions[0].setType(6);
            }
        } else {
            functions[0].setType(primaryFunction.getType());
        }

        baseGranted.setFunctions(functions);

        return baseGranted;
    }

    public boolean hasMatchingSession(SessionInfo sessionInfo, boolean isReversed) {
        // Returns true on the first stored session that isSameFunctionState matches, and false
        // when sessions is empty.
        boolean hasSession = false;
        for (int i = 0; i < sessions.size(); ++i) {
            SessionInfo session = sessions.get(i);
            if (isSameFunctionState(session, sessionInfo, isReversed)) {
                hasSession = true;
                break;
            }
        }
        return hasSession;
    }

    public String getActiveName() {
        // Scans in stored, not sorted, order. It returns the name of the first session whose
        // primary function has type 3 or 4 and state 3, or null when none does.
        String name = null;
        for (int i = 0; i < sessions.size(); ++i) {
            SessionInfo sessionInfo = sessions.get(i);
            if (hasActiveFunction(sessionInfo)) {
                Function function = pickPrimaryFunction(sessionInfo.getFunctions());
                if (function.getState() == 3) {
                    name = sessions.get(i).getName();
                    break;
                }
            }
        }
        return name;
    }

    /**
     * States 0, 4 and 6 map to 16. State 1 maps to 17 on decision 0, otherwise 18. State 3 maps
     * to 19. Every other state maps to 0.
     */
    public int mapState(int state, int decision) {
        int mapState = 0;
        switch (state) {
            case 0:
            case 4:
            case 6:
                mapState = 16;
                break;
            case 1:
                mapState = decision == 0 ? 17 : 18;
                break;
            case 3:
                mapState = 19;
                break;
            default:
                break;
        }
        return mapState;
    }

    public boolean hasActiveFunction(SessionInfo sessionInfo) {
        // With an empty list, the check runs on a newly created Function rather than a stored one.
        Function function = pickPrimaryFunction(sessionInfo.getFunctions());
        return 4 == function.getType()
            || 3 == function.getType();
    }

    /**
     * Chooses from at most the first two functions: the first, unless there are two or more and
     * its type is 8, in which case the second. An empty list yields a new Function that is not
     * added to any session. Example: types 8 and 4 give the type-4 function.
     */
    public Function pickPrimaryFunction(List<Function> functions) {
        Function primaryFunction = null;
        if (functions.size() == 0) {
            primaryFunction = new Function();
        } else if (functions.size() == 1) {
            primaryFunction = functions.get(0);
        } else {
            primaryFunction = functions.get(0);
            Function secondFunction = functions.get(1);
            // 第一个功能类型为8时，选第二个
            if (primaryFunction.getType() == 8) {
                primaryFunction = secondFunction;
            }
        }
        return primaryFunction;
    }

    /**
     * Maps a state to a rank for isStateLower and isStateLowerOrEqual: 1 gives 0, 2 gives 1, 3 and
     * 9 keep the initial 2, and every other state gives 3.
     */
    public static int stateRank(int state) {
        int rank = 2;
        switch (state) {
            case 1:
                rank = 0;
                break;
            case 2:
                rank = 1;
                break;
            case 3:
            case 9:
                break;
            default:
                rank = 3;
                break;
        }
        return rank;
    }

    private void updateSession(ReportRequest report) {
        // Matches by identity; a report for an unknown identity creates a new session below. A
        // session holding more than two functions is left unchanged by every branch.
        SessionInfo sessionInfo = findSession(report);
        if (sessionInfo != null) {
            // A report without a function array only refreshes the device fields, the state and
            // the time; stored functions stay.
            if (report.getFunctions() == null) {
                fillSessionFromRequest(sessionInfo, report);
            } else if (sessionInfo.getFunctions().size() == 0) {
                for (Function function : report.getFunctions()) {
                    if (!isFinishedState(function)) {
                        sessionInfo.addFunction(function);
                    }
                    if (isOpenState(function)) {
                        sessionInfo.setTime(SystemClock.elapsedRealtime());
                    }
                }
            } else if (sessionInfo.getFunctions().size() == 1) {
                Function mainFunction = sessionInfo.getFunctions().get(0);
                for (Function function : report.getFunctions()) {
                    if (function.getType() == mainFunction.getType()) {
                        // State 4 on an existing function is stored as 1, so it does not count as
                        // finished and the function stays listed.
                        if (4 == function.getState()) {
                            mainFunction.setState(1);
                        } else {
                            mainFunction.setState(function.getState());
                        }
                        // 更新会话状态
                        sessionInfo.updateFunction(mainFunction);
                        if (isOpenState(mainFunction)) {
                            sessionInfo.setTime(SystemClock.elapsedRealtime());
                        }
                        if (isFinishedState(mainFunction)) {
                            // 功能已结束任务，就从列表中移除
                            sessionInfo.removeFunction(mainFunction);
                        }
                    } else {
                        // A reported function of another type is added unless finished, and the
                        // time is refreshed whatever its state.
                        if (!isFinishedState(function)) {
                            sessionInfo.addFunction(function);
                        }
                        sessionInfo.setTime(SystemClock.elapsedRealtime());
                    }
                }
            } else if (sessionInfo.getFunctions().size() == 2 && report.getFunctions().length > 0) {
                // Only the first reported function is used; an empty function array changes
                // nothing, as with the other counts.
                Function mainFunction = report.getFunctions()[0];
                Function function1 = sessionInfo.getFunctions().get(0);
                Function function2 = sessionInfo.getFunctions().get(1);
                // Matches by type against the first stored function only; any other type, even one
                // matching neither, updates the second.
                if (mainFunction.getType() == function1.getType()) {
                    updateTwoFunctions(sessionInfo, function1, function2, mainFunction);
                } else {
                    updateTwoFunctions(sessionInfo, function2, function1, mainFunction);
                }
            }
        } else {
            // 未找到，重新添加
            sessionInfo = createSession(report);
            // The new session gets every reported function, finished ones included, unlike the
            // update paths above.
            addSessionFunctions(sessionInfo, report);
        }
    }

    private void fillSessionFromRequest(SessionInfo sessionInfo, ReportRequest report) {
        sessionInfo.setIdentity(report.getIdentity());
        sessionInfo.setName(report.getName());
        sessionInfo.setType(report.getType());
        sessionInfo.setProtoVersion(report.getProtoVersion());
        sessionInfo.setTime(SystemClock.elapsedRealtime());
        // Marks the session state 3, as createSession does.
        sessionInfo.setState(3);
    }

    private SessionInfo findSession(ReportRequest report) {
        SessionInfo sessionInfo = null;
        for (int i = 0; i < sessions.size(); ++i) {
            sessionInfo = sessions.get(i);
            // The stored identity is the receiver of equals, so every stored session needs a
            // non-null identity.
            if (sessionInfo.getIdentity().equals(report.getIdentity())) {
                break;
            } else {
                // Reset so a loop that ends without a match returns null rather than the last
                // session checked.
                sessionInfo = null;
            }
        }
        return sessionInfo;
    }

    private boolean isStateLower(Function function1, Function function2) {
        return stateRank(function1.getState()) < stateRank(function2.getState());
    }

    private boolean isStateLowerOrEqual(Function function1, Function function2) {
        return stateRank(function1.getState()) <= stateRank(function2.getState());
    }

    /**
     * Applies the reported state to the stored function of the same type (oldFunction1), comparing
     * ranks against the other stored function. Example: old1 in state 1 (rank 0) and old2 in state
     * 3 (rank 2) refresh the time. A new state 3 then gives rank 2, not above 2, so old1 is
     * updated, while a new state 0 removes it.
     */
    private void updateTwoFunctions(SessionInfo sessionInfo, Function oldFunction1,
                                    Function oldFunction2, Function newFunction) {
        // 前2是SessionInfo内部的，后1为报文的
        if (isStateLower(oldFunction1, oldFunction2)) {
            // The time refresh depends on the ranks before the new state is copied.
            sessionInfo.setTime(SystemClock.elapsedRealtime());
        }

        // Only the state is copied; the stored function keeps its own type.
        oldFunction1.setState(newFunction.getState());
        if (isFinishedState(oldFunction1)) {
            // 功能已结束任务，就从列表中移除
            sessionInfo.removeFunction(oldFunction1);
        } else if (isStateLowerOrEqual(oldFunction1, oldFunction2)) {
            // Runs only when old1's new rank is not above old2's. For example, a new state 5 (rank
            // 3) beside old2 in state 3 is set but not passed to updateFunction.
            sessionInfo.updateFunction(oldFunction1);
        }
    }

    private boolean isOpenState(Function function) {
        // Every state except 5 and 8 counts as open, so finished states refresh times too.
        return function.getState() != 5
            && function.getState() != 8;
    }

    private boolean isFinishedState(Function function) {
        // These four states drop a function from a session. mapState sends 0, 4 and 6 to 16, but 7
        // to 0.
        return function.getState() == 0
            || function.getState() == 4
            || function.getState() == 6
            || function.getState() == 7;
    }

    private boolean isScreenCastType(BaseGranted baseGranted) {
        return baseGranted.getType() == 2
            || baseGranted.getType() == 7;
    }

    private boolean isControlType(BaseGranted baseGranted) {
        return baseGranted.getType() == 8;
    }

    private boolean isSameFunctionState(SessionInfo session1, SessionInfo session2,
                                        boolean isReversed) {
        // Sessions match only with equal identity and equal function count, so two sessions with
        // no functions and the same identity match.
        boolean same = session1.getIdentity().equals(session2.getIdentity())
            && session1.getFunctions().size() == session2.getFunctions().size();
        if (same) {
            int count = session1.getFunctions().size();
            if (count != 0) {
                if (count == 1) {
                    same = isSameTypeAndState(session1.getFunctions().get(0),
                        session2.getFunctions().get(0));
                } else {
                    // With two or more functions, only the one chosen by pickPrimaryFunction or,
                    // when reversed, by selectOtherFunction is compared, so differences in the
                    // other function are ignored.
                    Function function1 = null;
                    Function function2 = null;
                    if (isReversed) {
                        function1 = selectOtherFunction(session1.getFunctions());
                        function2 = selectOtherFunction(session2.getFunctions());
                    } else {
                        function1 = pickPrimaryFunction(session1.getFunctions());
                        function2 = pickPrimaryFunction(session2.getFunctions());
                    }
                    same = isSameTypeAndState(function1, function2);
                }
            }
        }
        return same;
    }

    private boolean hasFunctions(BaseGranted baseGranted) {
        return baseGranted.getFunctions() != null && baseGranted.getFunctions().length > 0;
    }

    private boolean isSameTypeAndState(Function func1, Function func2) {
        return func1.getType() == func2.getType() && func1.getState() == func2.getState();
    }

    /**
     * Returns the second function when the first's type is not 8, and the first otherwise. For a
     * list of two or more, this is the opposite position to the one pickPrimaryFunction returns.
     * It reads indexes 0 and 1, so the list needs at least two entries.
     */
    private Function selectOtherFunction(List<Function> functions) {
        Function function1 = functions.get(0);
        Function function2 = functions.get(1);
        return function1.getType() != 8 ? function2 : function1;
    }

    /** 远程控制 - 状态文字 */
    private String getControlText(int state) {
        String str = "";
        switch (state) {
            case 1:
                str = MyApplication.getInstance().getString(R.string.request_control_screen);
                break;
            case 3:
                str = MyApplication.getInstance().getString(R.string.content_controling);
                break;
            default:
                break;
        }
        return str;
    }

    /** 投屏至移动端 - 状态文字 */
    private String getMirrorToClientText(int state) {
        String str = "";
        switch (state) {
            case 1:
                str = MyApplication.getInstance().getString(R.string.request_mirroring_to_client);
                break;
            case 3:
                str = MyApplication.getInstance().getString(R.string.content_mirroring);
                break;
            default:
                break;
        }
        return str;
    }

    /** 来自移动端的投屏 - 状态文字 */
    private String getMirrorToServerText(int state) {
        String str = "";
        switch (state) {
            case 1:
                str = MyApplication.getInstance().getString(R.string.request_mirroring_to_server);
                break;
            case 2:
                // Only this text set has a state 2 entry, the waiting text.
                str = MyApplication.getInstance().getString(R.string.request_screen_waiting);
                break;
            case 3:
                str = MyApplication.getInstance().getString(R.string.content_screening);
                break;
            default:
                break;
        }
        return str;
    }

    /** 相机 - 状态文字 */
    private String getCameraText(int state) {
        String str = "";
        switch (state) {
            case 1:
                str = MyApplication.getInstance().getString(R.string.request_camera);
                break;
            case 3:
                str = MyApplication.getInstance().getString(R.string.content_cameraing);
                break;
            default:
                break;
        }
        return str;
    }

    /** 媒体 - 状态文字 */
    private String getMediaText(int state) {
        String str = "";
        switch (state) {
            case 1:
                str = MyApplication.getInstance().getString(R.string.request_media);
                break;
            case 3:
                str = MyApplication.getInstance().getString(R.string.content_mediaing);
                break;
            default:
                break;
        }
        return str;
    }

    /** 拍照 - 状态文字 */
    private String getPhotoText(int state) {
        String str = "";
        switch (state) {
            case 1:
                str = MyApplication.getInstance().getString(R.string.request_photo);
                break;
            case 3:
                str = MyApplication.getInstance().getString(R.string.content_photoing);
                break;
            default:
                break;
        }
        return str;
    }

    /** 文件传输 - 状态文字 */
    private String getFileText(int state) {
        String str = "";
        switch (state) {
            case 1:
                str = MyApplication.getInstance().getString(R.string.request_file);
                break;
            case 3:
                str = MyApplication.getInstance().getString(R.string.content_filing);
                break;
            default:
                break;
        }
        return str;
    }

    /**
     * Posts a toast for each reported function in state 4, 6, 7 or 8, so a report with several
     * such functions shows several toasts; other states post nothing.
     */
    private void notifyFunctionStates(BaseGranted baseGranted) {
        if (hasFunctions(baseGranted)) {
            for (Function function : baseGranted.getFunctions()) {
                switch (function.getState()) {
                    case 4:
                        showToastResource(R.string.max_support_screen_title);
                        break;
                    case 6:// 远端回复不允许，提示内容
                        showToastResource(R.string.remote_refused_content);
                        break;
                    case 7:// 用户取消
                        // State 7 posts two toasts: the content text alone, then title and content
                        // joined by a full-width comma.
                        showToastResource(R.string.client_canceled_content);
                        showToastText(MyApplication.getInstance().getString(R.string.client_canceled_title)
                            + "，"
                            + MyApplication.getInstance().getString(R.string.client_canceled_content));
                        break;
                    case 8:
                        showToastResource(R.string.system_not_support_content);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private void showToastResource(int name) {
        // The resource is resolved to a string here, so both toast paths post text with
        // ACTION_SHOW_TOAST.
        EventBus.getInstance().post(new EventMessage(EventKeys.ACTION_SHOW_TOAST),
            MyApplication.getInstance().getString(name));
    }

    private void showToastText(String text) {
        EventBus.getInstance().post(new EventMessage(EventKeys.ACTION_SHOW_TOAST), text);
    }

    private void addSession(SessionInfo sessionInfo, BaseGranted baseGranted, long offset) {
        // The offset overrides the clock time set by createSession, so handshake sessions sort by
        // device position rather than by creation time.
        sessionInfo.setTime(offset);
        addSessionFunctions(sessionInfo, baseGranted);
    }

    private void addSessionFunctions(SessionInfo sessionInfo, BaseGranted baseGranted) {
        if (hasFunctions(baseGranted)) {
            for (Function function : baseGranted.getFunctions()) {
                sessionInfo.addFunction(function);
            }
        }
        // Appended without a duplicate check. handleGranted clears the list first, and
        // updateSession calls this only after findSession found no session with this identity.
        sessions.add(sessionInfo);
    }

    private SessionInfo createSession(BaseGranted baseGranted) {
        SessionInfo sessionInfo = new SessionInfo();
        sessionInfo.setIdentity(baseGranted.getIdentity());
        sessionInfo.setName(baseGranted.getName());
        sessionInfo.setType(baseGranted.getType());
        sessionInfo.setProtoVersion(baseGranted.getProtoVersion());
        // Overwritten by addSession on the handshake path, and kept on the report path for a new
        // identity.
        sessionInfo.setTime(SystemClock.elapsedRealtime());
        sessionInfo.setState(3);
        return sessionInfo;
    }

    private void removeSession(String identity) {
        for (int i = 0; i < sessions.size(); ++i) {
            SessionInfo info = sessions.get(i);
            // Removes only the first session with this identity; identity must be non-null because
            // it is the equals receiver.
            if (identity.equals(info.getIdentity())) {
                sessions.remove(info);
                break;
            }
        }
    }

    private void removePending(String identity) {
        for (int i = 0; i < pendingFunctions.size(); ++i) {
            if (identity.equals(pendingFunctions.get(i).getIdentity())) {
                // Removes only the first pending list for this identity.
                pendingFunctions.remove(i);
                break;
            }
        }
    }

    /** 更新pending信息。 */
    private void updatePendingFromGranted(BaseGranted baseGranted) {
        // Reported functions are taken out of the identity's pending list one by one; a report
        // with no functions drops the identity's whole list.
        if (hasFunctions(baseGranted)) {
            for (Function function : baseGranted.getFunctions()) {
                removeFunction(baseGranted.getIdentity(), function);
            }
        } else {
            removePending(baseGranted.getIdentity());
        }
    }

    private void refreshFunctionState(BaseGranted baseGranted) {
        // Functions are first removed from pending, then those reported in state 1 are added back,
        // so notifyFunctionCount counts after both changes.
        updatePendingFromGranted(baseGranted);

        // 更新pending信息
        updatePendingFunctions(baseGranted);

        // 更新功能数量
        notifyFunctionCount(baseGranted);
    }

    private void updatePendingFunctions(BaseGranted baseGranted) {
        String identity = baseGranted.getIdentity();
        if (hasFunctions(baseGranted)) {
            for (Function function : baseGranted.getFunctions()) {
                if (isRequesting(function)) {
                    addFunction(identity, function);
                }
            }
        }
    }

    private void notifyFunctionCount(BaseGranted baseGranted) {
        // Only a report whose first function is in state 1 posts anything. A later requesting
        // function in the same report is added to pending but posts no request event.
        if (hasFunctions(baseGranted) && isRequesting(baseGranted.getFunctions()[0])) {
            int count = countPending();
            // Example: two devices each holding one pending request give 2, so only the count is
            // posted. With 1, the name, type and state of this report's first function are posted
            // instead.
            if (count > 1) {
                EventBus.getInstance().post(new EventMessage(EventKeys.ACTION_SHOW_REQUEST),
                    count);
            } else {
                Function function = baseGranted.getFunctions()[0];
                EventBus.getInstance().post(new EventMessage(EventKeys.ACTION_SHOW_REQUEST),
                    baseGranted.getName(),
                    function.getType(), function.getState());
            }
            // Posted after either request event, with false marking the request list as not empty.
            EventBus.getInstance().post(new EventMessage(EventKeys.ACTION_REQUEST_EMPTY), false);
        }
    }

    private void removeFunction(String identity, Function function) {
        for (int i = 0; i < pendingFunctions.size(); ++i) {
            // A function reported in state 4 leaves every pending list untouched.
            if (function.getState() != 4) {
                PendingFunctionList list = pendingFunctions.get(i);
                if (identity.equals(list.getIdentity())) {
                    list.removeFunction(function);
                    // A list emptied by the removal is dropped, so countPending and removePending
                    // meet no empty entries.
                    if (list.getCount() == 0) {
                        pendingFunctions.remove(i);
                    }
                }
            }
        }
    }

    private void addFunction(String identity, Function function) {
        boolean found = false;
        for (int i = 0; i < pendingFunctions.size(); ++i) {
            PendingFunctionList list = pendingFunctions.get(i);
            // Appends to the first list for this identity, or starts a new one, so repeated
            // requests from one device share a list.
            if (identity.equals(list.getIdentity())) {
                found = true;
                list.addFunction(function);
                break;
            }
        }
        if (!found) {
            PendingFunctionList newList = new PendingFunctionList();
            newList.setIdentity(identity);
            newList.addFunction(function);
            pendingFunctions.add(newList);
        }
    }

    private boolean isRequesting(Function function) {
        // State 1 marks a function as requesting, and only such functions are put on a pending
        // list.
        return function.getState() == 1;
    }

    private int countPending() {
        int count = 0;
        for (int i = 0; i < pendingFunctions.size(); ++i) {
            // Sums across devices, so one device with two pending functions counts 2.
            count += pendingFunctions.get(i).getCount();
        }
        return count;
    }

    private void notifyIdleIfEmpty() {
        // Posted with true once no pending function is left.
        if (countPending() == 0) {
            EventBus.getInstance().post(new EventMessage(EventKeys.ACTION_REQUEST_EMPTY), true);
        }
    }

    /**
     * Raw Comparator: compare casts both arguments, so it accepts only lists of SessionInfo.
     */
    private static class SessionComparator implements Comparator {
        @Override
        public int compare(Object obj1, Object obj2) {
            SessionInfo info1 = (SessionInfo) obj1;
            SessionInfo info2 = (SessionInfo) obj2;
            return compareSessions(info1, info2);
        }

        /**
         * 排序方式：<br>
         * 1. 先根据优先级<br>
         * 2. 再根据状态的高低<br>
         * 3. 最后根据时间的先后顺序.<br>
         * 
         * @return 负数表示 lhs &lt; rhs，正数表示lhs &gt; rhs
         * 
         */
        public int compareSessions(SessionInfo lhs, SessionInfo rhs) {
            // Sorts lower priority values first, then higher states, then later times. Example:
            // with equal priority and state, times 100 and 250 give a difference of -150, whose
            // sign is negated to 1, so the 250 session sorts first.
            int result = 0;
            int priority1 = lhs.getPriority();
            int priority2 = rhs.getPriority();

            // Lower priority values sort first; only ties go on to state and time.
            result = priority1 - priority2;
            if (result == 0) {
                // 优先级相等，根据状态比较。
                int state1 = lhs.getState();
                int state2 = rhs.getState();
                int stateDiff = state1 - state2;
                if (stateDiff != 0) {
                    // Example: states 3 and 1 give a difference of 2, negated to -2, so the
                    // state-3 session sorts first.
                    result = -stateDiff;
                } else {
                    // 状态/优先级都相同的情况下，根据时间来最终比较，时间越晚的排在前面
                    long timeDiff = lhs.getTime() - rhs.getTime();
                    // Long.signum reduces the long difference to -1, 0 or 1. This avoids a
                    // narrowing cast to int, which could flip the sign of a large difference.
                    result = -Long.signum(timeDiff);
                }
            }
            return result;
        }
    }

}
