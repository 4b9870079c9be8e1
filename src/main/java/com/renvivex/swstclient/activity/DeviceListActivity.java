/*
 * Lists the phones connected to the display, each row showing the state of its primary function.
 * refresh copies the manager's sorted sessions into the adapter; it runs on onResume and whenever
 * ACTION_SHOW_REQUEST or ACTION_REQUEST_EMPTY arrives. A button press goes through answer, which
 * posts the granted message built by the manager. The row then changes only when a new report
 * refreshes the list.
 */
package com.renvivex.swstclient.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.renvivex.easiair.client.R;
import com.renvivex.easiair.protocol.connect.Function;
import com.renvivex.framework.event.EventMessage;
import com.renvivex.framework.listener.EventListener;
import com.renvivex.swstclient.action.EventKeys;
import com.renvivex.swstclient.manager.DeviceSessionManager;
import com.renvivex.swstclient.model.SessionInfo;
import com.renvivex.swstclient.transport.NotificationHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The other phones connected to the display and their requests. A request is allowed or refused,
 * and a running function stopped, by answering the display with DeviceSessionManager.buildGranted
 * (EventKeys.ACTION_ANSWER_REQUEST); the display's next report of that phone refreshes the list.
 */
public class DeviceListActivity extends BaseNotificationActivity {

    /** The decisions buildGranted maps a request to: allow, otherwise refuse or stop. */
    private static final int DECISION_ALLOW = 0;
    /**
     * Both refusing a request and stopping a running function send this value.
     */
    private static final int DECISION_REFUSE = 1;

    /**
     * Its session list starts empty, so the empty view shows until the first refresh.
     */
    private final SessionAdapter adapter = new SessionAdapter();

    /**
     * Either action reloads the whole list; the message and its arguments are not inspected.
     */
    private final EventListener requestListener = new EventListener() {
        @Override
        public void onEvent(EventMessage message, Object... args) {
            refresh();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_list);
        ((TextView) findViewById(R.id.title_textView)).setText(R.string.device_list_title);
        findViewById(R.id.back_imageView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ListView listView = (ListView) findViewById(R.id.device_listView);
        listView.setEmptyView(findViewById(R.id.device_empty_textView));
        listView.setAdapter(adapter);
        // Opening the list clears the request notification, since the requests are now on screen.
        NotificationHelper.cancelNotification(NotificationHelper.NOTIFICATION_ID);
        // Removed in onDestroy with the same two actions.
        registerListener(requestListener, EventKeys.ACTION_SHOW_REQUEST, EventKeys.ACTION_REQUEST_EMPTY);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every return to the screen, so a request that arrived while the screen was
        // hidden appears.
        refresh();
    }

    @Override
    protected void onDestroy() {
        unregisterListener(EventKeys.ACTION_SHOW_REQUEST, EventKeys.ACTION_REQUEST_EMPTY);
        super.onDestroy();
    }

    @Override
    protected View getTopBarView() {
        return findViewById(R.id.top_bar);
    }

    private void refresh() {
        // The adapter's list is replaced outright rather than merged, so rows follow the manager's
        // current order.
        adapter.sessions = DeviceSessionManager.getInstance().getSortedSessions();
        adapter.notifyDataSetChanged();
    }

    /**
     * The third argument to buildGranted is always false here.
     */
    private void answer(SessionInfo session, int decision) {
        postEvent(new EventMessage(EventKeys.ACTION_ANSWER_REQUEST),
                DeviceSessionManager.getInstance().buildGranted(session, decision, false));
    }

    private class SessionAdapter extends BaseAdapter {
        private List<SessionInfo> sessions = new ArrayList<>();

        @Override
        public int getCount() {
            return sessions.size();
        }

        @Override
        public SessionInfo getItem(int position) {
            return sessions.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are row positions, so they change whenever the order of sessions changes.
            return position;
        }

        /** A request shows allow and refuse; a running function shows stop. */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView != null ? convertView
                    : getLayoutInflater().inflate(R.layout.item_device_session, parent, false);
            final SessionInfo session = getItem(position);
            // A session may hold several functions; the row's text and buttons follow only the one
            // the manager picks as primary.
            Function function = DeviceSessionManager.getInstance().pickPrimaryFunction(session.getFunctions());
            ((TextView) view.findViewById(R.id.device_name_textView)).setText(session.getName());
            ((TextView) view.findViewById(R.id.device_state_textView)).setText(
                    DeviceSessionManager.getInstance().getStatusText(function.getType(), function.getState()));
            Button allow = (Button) view.findViewById(R.id.device_allow_button);
            Button refuse = (Button) view.findViewById(R.id.device_refuse_button);
            // State 1 (a request) shows allow and refuse. State 3 shows only the second button,
            // relabelled stop. Any other state hides both buttons.
            allow.setVisibility(function.getState() == 1 ? View.VISIBLE : View.GONE);
            refuse.setVisibility(function.getState() == 1 || function.getState() == 3 ? View.VISIBLE : View.GONE);
            refuse.setText(function.getState() == 1 ? R.string.device_refuse : R.string.device_stop);
            allow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    answer(session, DECISION_ALLOW);
                }
            });
            refuse.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The same DECISION_REFUSE is sent whether the button reads refuse or stop.
                    answer(session, DECISION_REFUSE);
                }
            });
            return view;
        }
    }
}
