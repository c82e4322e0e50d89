/*
 * Loads the AECRTSP native library once when the class initializes, and declares static native
 * Init and process calls over short sample buffers.
 */
package com.android.AudioProc;

public class NR {
	
	 static
	    {
	        try
	        {
	        	System.loadLibrary( "AECRTSP" );
	        }
	        catch( UnsatisfiedLinkError ule )
	        {
	            // A load failure is only printed, so the first native call fails instead.
	            System.out.println( "loadLibrary(AECRTSP)," + ule.getMessage() );
	        }
	    }
	

	public static native boolean Init(int SamplingRate, double fNoiseGate, double fAttackTime, double fReleaseTime);
	public static native boolean  process(short[] in, short nSamplesIn, short[] out, short nSamplesOut);
}
