package com.renvivex.easiair.protocol.connect;

/** A device's change of state (1/102); not connected means it left. */
public class ReportRequest extends BaseGranted {
    private boolean connected;

    public boolean isConnected() {
        return connected;
    }
}
