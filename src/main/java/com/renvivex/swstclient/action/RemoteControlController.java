/*
 * Remote-controls a server's screen through protocol group 3. It starts and stops the control
 * session and sends pointer, scroll, key and text input. Pointer positions are scaled from the
 * local view rectangle or screen size into the range 0..maxCoordinate. UDP events carry a
 * timestamp in ms since the controller was created. A control request is answered by command 101;
 * on success a BroadcastClient is started on the returned port and actionStartRequest is emitted
 * with no arguments. destroy tears that client down.
 */
package com.renvivex.swstclient.action;

import android.graphics.Point;
import android.graphics.RectF;
import android.os.SystemClock;
import android.text.TextUtils;

import com.renvivex.framework.controller.BaseController;
import com.renvivex.framework.event.EventBus;
import com.renvivex.framework.event.EventMessage;
import com.renvivex.easiair.client.R;
import com.renvivex.easiair.protocol.CloseBaseResponse;
import com.renvivex.easiair.protocol.Message;
import com.renvivex.easiair.protocol.remotecontrol.InputText;
import com.renvivex.easiair.protocol.remotecontrol.RemoteControlRequest;
import com.renvivex.easiair.protocol.remotecontrol.RemoteControlResponse;
import com.renvivex.easiair.protocol.remotecontrol.UdpKeyDirection;
import com.renvivex.easiair.protocol.remotecontrol.UdpKeyFunction;
import com.renvivex.easiair.protocol.remotecontrol.UdpKeyVolume;
import com.renvivex.easiair.protocol.remotecontrol.UdpPoint;
import com.renvivex.swstclient.application.MyApplication;
import com.renvivex.swstclient.connect.BroadcastClient;
import com.renvivex.swstclient.transport.CommandSender;
import com.renvivex.swstclient.transport.ScreenUtils;

public class RemoteControlController extends BaseController {

    private static final String actionPrefix = RemoteControlController.class.getName() + '.';
    /**
     * 按下鼠标左键
     */
    public static final String actionLeftDown = actionPrefix + "action_left_down";
    /**
     * 抬起鼠标左键
     */
    public static final String actionLeftUp = actionPrefix + "action_left_up";
    /**
     * 按下鼠标右键
     */
    public static final String actionRightDown = actionPrefix + "action_right_down";
    /**
     * 抬起鼠标右键
     */
    public static final String actionRightUp = actionPrefix + "action_right_up";

    /**
     * 鼠标移动
     */
    public static final String actionMove = actionPrefix + "action_move";
    /**
     * 发送键盘输入字符
     */
    public static final String actionSendKeyboardString = actionPrefix + "action_send_keyboard_string";
    /**
     * 发送退格键
     */
    public static final String actionSendBackspace = actionPrefix + "action_send_backspace";
    /**
     * 监听网络消息
     */
    public static final String actionReceive = actionPrefix + "action_receive";
    /**
     * 开始请求控制
     */
    public static final String actionStartRequest = actionPrefix + "action_start_request";
    /**
     * 停止控制
     */
    public static final String actionStopRequest = actionPrefix + "action_stop_request";
    /**
     * 获取远端分辨率
     */
    public static final String actionRemoteSize = actionPrefix + "action_remote_size";
    /**
     * 鼠标双击
     */
    public static final String actionDoubleClick = actionPrefix + "action_double_click";
    /**
     * 鼠标左键单击
     */
    public static final String actionLeftSingleClick = actionPrefix + "action_left_single_click";
    /**
     * 鼠标右键单击
     */
    public static final String actionRightSingleClick = actionPrefix + "action_right_single_click";
    /**
     * 鼠标滚轮动作
     */
    public static final String actionMouseScroll = actionPrefix + "action_mouse_scroll";
    /**
     * 鼠标相对移动
     */
    public static final String actionMouseOffsetMove = actionPrefix + "action_mouse_offset_move";
    /**
     * 按键“方向”
     */
    public static final String actionDirection = actionPrefix + "action_direction";
    /**
     * 按键“音量”
     */
    public static final String actionVolume = actionPrefix + "action_volume";
    /**
     * 按键“功能”
     */
    public static final String actionFunction = actionPrefix + "action_function";
    /**
     * 服务被占用
     */
    public static final String actionServerDeny = actionPrefix + "action_server_deny";

    /**
     * 开启遥控失败（向服务端发起请求，返回的结果不是 1、-101、-102）
     */
    public static final String actionControlFailed = actionPrefix + "action_control_failed";

    /**
     * 遥控次数超限
     */
    public static final String actionControlOutOfRange = actionPrefix + "action_control_out_of_range";

    /**
     * 服务端退出
     */
    public static final String actionServerExit = actionPrefix + "action_server_exit";

    /**
     * Full-scale value that both axes are mapped onto.
     */
    private static final int maxCoordinate = 65535;

    /**
     * Reference point for every timestamp; the int cast keeps the elapsed time exact only up to
     * 2^31 ms, about 24.8 days.
     */
    private long startTime = SystemClock.elapsedRealtime();

    public RemoteControlController(EventBus bus) {
        super(bus,
                actionLeftDown,
                actionLeftUp,
                actionRightDown,
                actionRightUp,
                actionMove,
                actionSendKeyboardString,
                actionSendBackspace,
                actionReceive,
                actionStartRequest,
                actionStopRequest,
                actionRemoteSize,
                actionDoubleClick,
                actionLeftSingleClick,
                actionRightSingleClick,
                actionMouseScroll,
                actionMouseOffsetMove,
                actionDirection,
                actionVolume,
                actionFunction,
                actionServerDeny,
                actionControlFailed,
                actionControlOutOfRange,
                actionServerExit
        );
    }

    @Override
    public void onAction(EventMessage event, Object... args) {
        if (event != null && event.getAction() != null) {
            dispatchAction(event, args);
        }
    }

    private void dispatchAction(EventMessage event, Object... args) {
        if (event.equals(actionStartRequest)) {
            // An incoming actionStartRequest needs the request type in args[0]; startRemoteControl
            // emits the same action with no arguments.
            requestRemoteControl((int) args[0]);
        } else if (event.equals(actionStopRequest)) {
            stopRemoteControl();
        } else if (event.equals(actionLeftDown)) {
            // Pointer command ids are 21 left down, 22 left up, 23 right down, 24 right up, 25
            // move, 26 left click, 27 right click and 28 double click.
            sendPointerEvent((byte) 21, args);
        } else if (event.equals(actionLeftUp)) {
            sendPointerEvent((byte) 22, args);
        } else if (event.equals(actionRightDown)) {
            sendPointerEvent((byte) 23, args);
        } else if (event.equals(actionRightUp)) {
            sendPointerEvent((byte) 24, args);
        } else if (event.equals(actionMove)) {
            sendPointerEvent((byte) 25, args);
        } else if (event.equals(actionSendKeyboardString)) {
            sendKeyboardText((String) args[0]);
        } else if (event.equals(actionLeftSingleClick)) {
            sendPointerEvent((byte) 26, args);
        } else if (event.equals(actionRightSingleClick)) {
            sendPointerEvent((byte) 27, args);
        } else if (event.equals(actionDoubleClick)) {
            sendPointerEvent((byte) 28, args);
        } else if (event.equals(actionSendBackspace)) {
            sendBackspace();
        } else if (event.equals(actionReceive)) {
            handleMessage((Message) args[0]);
        } else if (event.equals(actionRemoteSize)) {
            // 不做处理
        } else if (event.equals(actionMouseScroll)) {
            sendMouseScroll(args);
        } else if (event.equals(actionMouseOffsetMove)) {
            sendMouseOffsetMove(args);
        } else if (event.equals(actionDirection)) {
            sendDirection((int) args[0]);
        } else if (event.equals(actionVolume)) {
            sendVolume((int) args[0]);
        } else if (event.equals(actionFunction)) {
            sendFunction((int) args[0]);
        }
    }

    private void sendPointerEvent(byte commandId, Object[] args) {
        UdpPoint event = new UdpPoint();
        // With no arguments the event goes out with enable 0 and no coordinates. Otherwise the
        // arguments are x int, y int and the RectF of the local view.
        if (args == null || args.length == 0) {
            event.setEnable(0);
        } else {
            Point point = toRemotePoint((int) args[0], (int) args[1], (RectF) args[2]);
            event.setX(point.x);
            event.setY(point.y);
            event.setEnable(1);
        }
        event.setTimeStamp((int) (SystemClock.elapsedRealtime() - startTime));
        CommandSender.sendCommandOverUdp((byte) 3, commandId, event);
    }

    private void sendMouseScroll(Object... args) {
        UdpPoint event = new UdpPoint();
        Point screenSize = (Point) args[1];
        event.setX(0);
        // Arguments are a delta double and a screen Point, and only Y is scaled, by the screen
        // height. For example, a delta of 100 on a 1920-high screen gives 100*65535/1920 ≈ 3413.3,
        // sent as command 29.
        event.setY(((double) args[0]) * maxCoordinate / screenSize.y);
        event.setEnable(1);
        event.setTimeStamp((int) (SystemClock.elapsedRealtime() - startTime));
        CommandSender.postCommandOverUdp((byte) 3, (byte) 29, event);
    }

    private void sendMouseOffsetMove(Object... args) {
        UdpPoint event = new UdpPoint();
        Point screenSize;
        // Arguments are dx, dy and an optional screen Point; without one, a Point built from
        // ScreenUtils.getScreenWidth() for both fields is used.
        if (args.length >= 3) {
            screenSize = (Point) args[2];
        } else {
            screenSize = new Point(ScreenUtils.getScreenWidth(), ScreenUtils.getScreenWidth());
        }
        // A dx of 10 on a 1080-wide screen gives 655350/1080 ≈ 606.8. The event reuses move id 25,
        // but with enable 0 instead of the 1 that absolute moves send.
        event.setX(((double) args[0]) * maxCoordinate / screenSize.x);
        event.setY(((double) args[1]) * maxCoordinate / screenSize.y);
        event.setEnable(0);
        event.setTimeStamp((int) (SystemClock.elapsedRealtime() - startTime));
        CommandSender.postCommandOverUdp((byte) 3, (byte) 25, event);
    }

    private Point toRemotePoint(int x, int y, RectF layout) {
        // With layout left 0 and width 1000, x 250 gives pctX 0.25 and a coordinate of 16383.
        // Points outside the rectangle yield values below 0 or above 65535, since nothing clamps
        // them.
        float pctX = (x - layout.left) / layout.width();
        float pctY = (y - layout.top) / layout.height();
        return new Point((int) (pctX * maxCoordinate), (int) (pctY * maxCoordinate));
    }

    private void sendDirection(int direction) {
        UdpKeyDirection udpKeyDirection = new UdpKeyDirection();
        udpKeyDirection.setDirection(direction);
        udpKeyDirection.setTimeStamp((int) (SystemClock.elapsedRealtime() - startTime));
        // Key ids are 61 for direction, 62 for volume and 63 for function; the int argument is
        // sent unchanged.
        CommandSender.postCommandOverUdp((byte) 3, (byte) 61, udpKeyDirection);
    }

    private void sendVolume(int increment) {
        UdpKeyVolume udpKeyVolume = new UdpKeyVolume();
        udpKeyVolume.setIncrement(increment);
        udpKeyVolume.setTimeStamp((int) (SystemClock.elapsedRealtime() - startTime));
        CommandSender.postCommandOverUdp((byte) 3, (byte) 62, udpKeyVolume);
    }

    private void sendFunction(int funKeyCode) {
        UdpKeyFunction udpKeyFunction = new UdpKeyFunction();
        udpKeyFunction.setFunction(funKeyCode);
        udpKeyFunction.setTimeStamp((int) (SystemClock.elapsedRealtime() - startTime));
        CommandSender.postCommandOverUdp((byte) 3, (byte) 63, udpKeyFunction);
    }

    private void requestRemoteControl(int requestType) {
        RemoteControlRequest controlRequest = new RemoteControlRequest();
        controlRequest.setRequestType(requestType);
        // The request goes with a sequence number, and its reply arrives as command 101.
        CommandSender.sendCommandWithSequence((byte) 3, (byte) 1, controlRequest);
    }

    private void stopRemoteControl() {
        // Sends no payload; the BroadcastClient stays running until destroy.
        CommandSender.postCommand((byte) 3, (byte) 2);
    }

    private void sendKeyboardText(String text) {
        InputText inputText = new InputText();
        inputText.setContent(text);
        // Text is sent without a sequence number.
        CommandSender.postCommandWithoutSequence((byte) 3, (byte) 3, inputText);
    }

    private void sendBackspace() {
        CommandSender.postCommand((byte) 3, (byte) 4);
    }

    private void handleMessage(Message message) {
        if (101 == message.getCommandId()) {
            RemoteControlResponse response = (RemoteControlResponse) message;
            byte version = response.getVersion();
            int port = response.getPort();
            // A reply with version below 2 starts control on the port without checking the result
            // type; version 2 and up go through handleRequestResult.
            if (version < 2) {
                startRemoteControl(port);
            } else {
                handleRequestResult(response.getResultType(), port, response.getFailReason());
            }
        } else if (102 == message.getCommandId()) {
            notifyAction(new EventMessage(actionServerExit),
                    ((CloseBaseResponse) message).getType());
        }
    }

    private void handleRequestResult(int resultType, int port, String reason) {
        // 1 starts control. -100 gives a failure with the localized controller_start_failed text,
        // -101 means out of range and -102 a server deny. Any other code gives a failure with the
        // server reason, or unknown_failure if that reason is null or empty.
        switch (resultType) {
            case 1:
                startRemoteControl(port);
                break;
            case -100:
                notifyAction(new EventMessage(actionControlFailed),
                        MyApplication.getInstance().getString(R.string.controller_start_failed));
                break;
            case -101:
                notifyAction(new EventMessage(actionControlOutOfRange));
                break;
            case -102:
                notifyAction(new EventMessage(actionServerDeny));
                break;
            default:
                if (TextUtils.isEmpty(reason)) {
                    notifyAction(new EventMessage(actionControlFailed),
                            MyApplication.getInstance().getString(R.string.unknown_failure));
                } else {
                    notifyAction(new EventMessage(actionControlFailed), reason);
                }
                break;
        }
    }

    /**
     * 开始远程控制需要做的事
     *
     * @param port 服务端返回的遥控端口
     */
    private void startRemoteControl(int port) {
        // The client is started on the reply's port before actionStartRequest is emitted with no
        // arguments.
        BroadcastClient.getInstance().start(port);

        notifyAction(new EventMessage(actionStartRequest));
    }

    @Override
    public void destroy() {
        // Runs the base teardown first, then destroys the shared BroadcastClient instance.
        super.destroy();
        BroadcastClient.getInstance().destroy();
    }
}
