package com.bravador;

final class RTSPClient2$31 implements Runnable {
    public void run() {
        RTSPClient2.seekBar.setEnabled(false);
        // Queue limits change only while the sync thread runs; the seek bar is disabled
        // regardless.
        if (RTSPClient2.mSyncThread.isSyncThreadRun())
        {
            RTSPClient2.mSyncThread.setCurrentAudioQueueSizeLimit(1);
            RTSPClient2.mSyncThread.setCurrentVideoQueueSizeLimit(1);
        }
    }
}
