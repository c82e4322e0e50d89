/*
 * Declares static native controls for an audio engine, recorder and player, and passes short
 * sample arrays given to onAECData on to the one callback stored in a static field.
 */
package com.android.AudioProc;

public class AEC {
	
	public AEC()
	{
		
	}
	
	/**
	 * Static, so the last callback set on any instance gets all data; it starts null, so
	 * setAECCallback must run before onAECData.
	 */
	static AECCallback callback;	
	
    public void setAECCallback( AECCallback cb ) {
    	callback = cb;
    }

    public static void onAECData(short[] val){
    	callback.onDateReceive(val);
    }
    
    public interface AECCallback {
    	void onDateReceive(short[] val);
    	void callback(int val);
    }
    
	public static native void Init(int st, boolean flag, int delay);
	public static native void GetSPK(short[] buffer, int n);
	public static native void stopRecording();
	public static native void startRecording();
	public static native void shutdown();
    public static native void createEngine();
    public static native boolean createAudioRecorder();
    public static native void createAudioPlayer();

}
