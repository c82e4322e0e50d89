package com.android.VideoCodec;

public class VideoHeader{
	
	private byte[] sps					= null;
	private byte[] pps					= null;
	private byte[] spspps				= null;
	
	private H264HeaderParser mHeaderParser	= null;
	
	
	/**
	 * Expects Annex B data that starts with a 4-byte start code and an SPS NAL (type 7). Only the
	 * first 40 bytes are scanned. The SPS keeps its start code and ends where the PPS start code
	 * begins.
	 */
	public void parseHeader(byte[] rawData)
	{
		if(rawData == null || rawData.length < 5) {
			return;
		}
		if((rawData[4] & 0x1f) == 7) {
			int sps_len = 0;
			int limit = Math.min(40, rawData.length);
			for(int i = 4; i < limit; i++) {

				if(((rawData[i] & 0x1f) == 8) &&
						(rawData[i - 1] == 0x01) &&
						(rawData[i - 2] == 0x00) &&
						(rawData[i - 3] == 0x00) &&
						(rawData[i - 4] == 0x00)) {
					sps_len = i - 4;
					sps = new byte[sps_len];
					System.arraycopy(rawData, 0, sps, 0, sps_len);
					
					mHeaderParser = new H264HeaderParser();
					mHeaderParser.parse(sps);
				}
				if(((rawData[i] & 0x1f) == 5) &&
						(rawData[i - 1] == 0x01) &&
						(rawData[i - 2] == 0x00) &&
						(rawData[i - 3] == 0x00) &&
						(rawData[i - 4] == 0x00)) {
					// The PPS runs from its start code up to the IDR start code. For example, a
					// PPS start code at 14 and the IDR header at 30 give bytes 14..25 (length 12).
					int pps_len = i - sps_len - 4;
					pps = new byte[pps_len];
					System.arraycopy(rawData, sps_len, pps, 0, pps_len);
				}	
				
			}
		}
	}
	
	public int getWidth(){
		return mHeaderParser != null ? mHeaderParser.getWidth() : 0;
	}
	
	public int getHeight(){
		return mHeaderParser != null ? mHeaderParser.getHeight() : 0;
	}
	
	public byte[] getSPS(){
		return sps;
	}
	
	public byte[] getPPS(){
		return pps;
	}
	
	/**
	 * Rebuilt on each call. Returns null until both the SPS and the PPS have been found.
	 */
	public byte[] getSPSPPS(){
		if( (sps != null) && (pps != null) ){
			spspps = new byte[sps.length + pps.length];
			System.arraycopy(sps, 0, spspps, 0, sps.length);
			System.arraycopy(pps, 0, spspps, sps.length, pps.length);
			return spspps;
		}
		else{
			return null;		
		}
	}	
	
}
