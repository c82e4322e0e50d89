/*
 * Checks the H.264 header code on a real 1280x720 key frame read from a test resource. VideoHeader
 * splits off the SPS and PPS with their start codes and reads the size. H264HeaderParser reads the
 * cropped size from one SPS and resets the size to zero on any other NAL unit.
 */
package com.android.VideoCodec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.InputStream;
import java.util.Arrays;

import org.junit.Test;

/** A real key frame (SPS, PPS, IDR with 4-byte start codes) of a 1280x720 H.264 stream. */
public class VideoHeaderTest {

	static byte[] keyFrame() throws Exception {
		// Each call returns a fresh array, so a test may change its bytes without affecting the
		// others.
		try (InputStream in = VideoHeaderTest.class.getResourceAsStream("/keyframe_1280x720.h264")) {
			return in.readAllBytes();
		}
	}

	@Test
	public void splitsSpsAndPpsAtTheirStartCodesAndReadsTheSize() throws Exception {
		byte[] frame = keyFrame();
		VideoHeader header = new VideoHeader();
		header.parseHeader(frame);

		assertEquals(13, header.getSPS().length);
		assertEquals(0x67, header.getSPS()[4]);
		assertEquals(9, header.getPPS().length);
		assertArrayEquals(new byte[] {0, 0, 0, 1, 0x68}, Arrays.copyOf(header.getPPS(), 5));
		// Offset 13 + 9 + 4 = 26 is the IDR's NAL header, right after the SPS, the PPS and the
		// IDR's own start code.
		assertEquals(0x65, frame[header.getSPS().length + header.getPPS().length + 4]);
		assertEquals(22, header.getSPSPPS().length);
		assertEquals(1280, header.getWidth());
		assertEquals(720, header.getHeight());
	}

	@Test
	public void ignoresFramesThatDoNotStartWithAnSps() throws Exception {
		byte[] frame = keyFrame();
		VideoHeader header = new VideoHeader();
		// Dropping the first 13 bytes leaves a frame that starts at the PPS.
		header.parseHeader(Arrays.copyOfRange(frame, 13, frame.length));
		assertNull(header.getSPS());
		assertNull(header.getSPSPPS());
		assertEquals(0, header.getWidth());
	}

	@Test
	public void parserResetsToZeroForANonSps() throws Exception {
		H264HeaderParser parser = new H264HeaderParser();
		byte[] sps = Arrays.copyOf(keyFrame(), 13);
		parser.parse(sps);
		assertEquals(1280, parser.getWidth());

		byte[] pps = Arrays.copyOfRange(keyFrame(), 13, 22);
		parser.parse(pps);
		assertEquals(0, parser.getWidth());
		assertEquals(0, parser.getHeight());
	}

	@Test
	public void readsTheCroppedSizeWhateverTheSpsReferenceLevel() throws Exception {
		// the start of a 1920x1080 SPS from x264: 1088 coded lines, 8 cropped at the bottom
		byte[] sps = { 0, 0, 0, 1, 0x67, 0x42, (byte) 0xc0, 0x28, (byte) 0xd9, 0x00, 0x78, 0x02, 0x27, (byte) 0xe5,
				(byte) 0xc0, 0x44 };
		H264HeaderParser parser = new H264HeaderParser();
		parser.parse(sps);
		assertEquals(1920, parser.getWidth());
		assertEquals(1080, parser.getHeight());

		byte[] frame = keyFrame();
		// 0x27 keeps NAL type 7 but lowers nal_ref_idc from 3 to 1, and the size is still read.
		frame[4] = 0x27;
		VideoHeader header = new VideoHeader();
		header.parseHeader(frame);
		assertEquals(1280, header.getWidth());
		assertEquals(720, header.getHeight());
	}
}
