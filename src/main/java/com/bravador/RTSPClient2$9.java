package com.bravador;

import android.view.View;

class RTSPClient2$9 implements Runnable
{
	final RTSPClient2 rtspClient;

	RTSPClient2$9(RTSPClient2 rtspClient) {
		this.rtspClient = rtspClient;
	}

	/**
	 * Shows both the top and bottom bars together; RTSPClient2$10 hides them again.
	 */
	public void run() {
		this.rtspClient.top_layout.setVisibility(View.VISIBLE);
		this.rtspClient.bot_layout.setVisibility(View.VISIBLE);
	}
}
