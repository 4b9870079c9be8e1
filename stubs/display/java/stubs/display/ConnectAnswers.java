package stubs.display;

import com.renvivex.easiair.protocol.connect.BaseGranted;
import com.renvivex.easiair.protocol.connect.Function;
import com.renvivex.easiair.protocol.connect.GrantedRequest;
import com.renvivex.easiair.protocol.connect.ReportRequest;

import java.lang.reflect.Field;

import stubs.protocol.WireCodec;

/**
 * Stands in for the display's side of the connect part: other phones on the same display, which
 * ask for functions (1/102 reports), the answers this phone gives them (1/1), and the display
 * closing the link. Commands on standard input: {@code grant [NAME...]} (this phone let in, the
 * named phones already there), {@code request NAME [FUNCTION_TYPE]} (another phone asks, 5 = show
 * its screen by default), {@code leave NAME}, {@code disconnect}.
 */
final class ConnectAnswers {
    /** Function state the display reports after this phone's answer: 17 allow, 18 refuse, 19 stop. */
    private static final int RUNNING = 3;
    private static final int REFUSED = 6;
    private static final int ENDED = 0;

    private ConnectAnswers() {
    }

    static void install(DisplayStandIn display) {
        display.on(1, 1, (phone, m) -> {
            BaseGranted answer = (BaseGranted) m;
            Function asked = answer.getFunctions()[0];
            int state = asked.getState() == 17 ? RUNNING : asked.getState() == 18 ? REFUSED : ENDED;
            phone.send(report(answer.getIdentity(), answer.getName(), answer.getType(), true, asked.getType(), state));
        });
        display.commands.put("grant", words -> {
            GrantedRequest granted = DisplayStandIn.header(new GrantedRequest(), 1, 101, 0);
            granted.setGranted(true);
            BaseGranted[] devices = new BaseGranted[words.length - 1];
            for (int i = 1; i < words.length; i++) {
                devices[i - 1] = new BaseGranted();
                devices[i - 1].setIdentity("phone-" + words[i]);
                devices[i - 1].setName(words[i]);
                devices[i - 1].setType(1);
                devices[i - 1].setFunctions(new Function[0]);
            }
            granted.setDevices(devices);
            return granted;
        });
        display.commands.put("request", words -> report("phone-" + words[1], words[1], 1, true,
                words.length > 2 ? Integer.parseInt(words[2]) : 5, 1));
        display.commands.put("leave", words -> report("phone-" + words[1], words[1], 1, false, 0, ENDED));
        display.commands.put("disconnect", words -> {
            for (DisplayStandIn.Session phone : display.phones) {
                phone.socket.close();
            }
            return null;
        });
    }

    /** Another phone's state as the display reports it: one function of the given type and state. */
    static ReportRequest report(String identity, String name, int deviceType, boolean connected,
                                int functionType, int functionState) throws Exception {
        ReportRequest report = DisplayStandIn.header(new ReportRequest(), 1, 102, 0);
        report.setIdentity(identity);
        report.setName(name);
        report.setType(deviceType);
        Function function = new Function();
        function.setType(functionType);
        function.setState(functionState);
        report.setFunctions(new Function[]{function});
        for (Field field : WireCodec.fields(ReportRequest.class)) {
            if (field.getName().equals("connected")) {
                field.set(report, connected);
            }
        }
        return report;
    }
}
