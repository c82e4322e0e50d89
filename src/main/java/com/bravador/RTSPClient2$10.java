package com.bravador;

import android.view.View;

class RTSPClient2$10 implements Runnable {
    final RTSPClient2 rtspClient;
    RTSPClient2$10(RTSPClient2 rtspClient) {
        this.rtspClient = rtspClient;
    }
    /**
     * Hides both the top and bottom bars together; RTSPClient2$9 shows them again.
     */
    public void run() {
        this.rtspClient.top_layout.setVisibility(View.INVISIBLE);
        this.rtspClient.bot_layout.setVisibility(View.INVISIBLE);
    }
}
