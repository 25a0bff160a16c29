/*
 * TimerTask that, while the static BaseSessionManager.running flag is set, gives the listener an
 * empty result for the current static state: a false connection status for 3, null device info for
 * 5 and a null APDU reply for 8.
 */
package com.garvivan.bleSdk;

import java.util.TimerTask;

final class StateCheckTask extends TimerTask {
    private BaseSessionManager connection;

    StateCheckTask(BaseSessionManager connection) {
        super();
        this.connection = connection;
    }

    @Override
    public final void run() {
        if(BaseSessionManager.running) {
            switch(BaseSessionManager.state) {
                case 3:
                    this.connection.listener.onReceiveConnectionStatus(false);
                    break;
                case 5:
                    this.connection.listener.onReceiveGetDeviceVisualInfo(null);
                    break;
                case 8: {
                    this.connection.listener.onReceiveRfmSentApduCmd(null);
                    break;
                }
                // Any other state reports nothing.
                default:

            }
        }
    }
}
