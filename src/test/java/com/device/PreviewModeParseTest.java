package com.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PreviewModeParseTest {

	@Test
	public void offersTheModesWhoseBitsAreSetWithTheTypesBitrates() {
		PreviewModeParse parse = new PreviewModeParse();
		// FHD@30 at three levels and HD@30 at three levels, no HD@60
		parse.parseCapability(0x1C7, 1);
		assertArrayEquals(new String[] { "FHD@30fps HIGH", "FHD@30fps MID", "FHD@30fps LOW",
				"HD@30fps HIGH", "HD@30fps MID", "HD@30fps LOW" }, parse.getShowArray());
		assertEquals(2, parse.getResolution(1));
		assertEquals(30, parse.getFPS(3));
		assertEquals(1, parse.getResolution(3));
		assertEquals(8000000, parse.getBitrate(1));
		assertEquals(4, parse.getShowArrayPosition(1, 30, 4000000));
		assertEquals(-1, parse.getShowArrayPosition(1, 60, 10000000));

		parse.parseCapability(0x1C7, 0);
		assertEquals(3000000, parse.getBitrate(1));
		assertEquals(-1, parse.getShowArrayPosition(2, 30, 8000000));
	}

	@Test
	public void aWordWithNoModeBitsOffersAllNine() {
		PreviewModeParse parse = new PreviewModeParse();
		parse.parseCapability(0, 1);
		assertEquals(9, parse.getShowArray().length);
		assertEquals("HD@60fps HIGH", parse.getShowArray()[3]);
		assertEquals(60, parse.getFPS(3));
	}
}
