package com.bravador;

import android.widget.Toast;

import com.talrinex.smarp.R;

class RTSPClient2$29$1 implements Runnable {
    final RTSPClient2$29 parent;
    RTSPClient2$29$1(RTSPClient2$29 parent) {
        this.parent = parent;
    }
    /**
     * The progress dialog is closed before the failure toast, so the user is not left waiting.
     */
    public void run() {
        this.parent.this$0.closeProgressDialog();
        Toast.makeText(this.parent.this$0, this.parent.this$0.getString(R.string.send_command_fail), Toast.LENGTH_SHORT).show();
    }
}
