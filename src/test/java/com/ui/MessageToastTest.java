/*
 * Checks MessageToast's status decoding and its messages, and EmojiFilter's refusal of emoji, all
 * without a device; show2's toast is posted, so shown idles the main looper before reading it.
 */
package com.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.text.SpannableStringBuilder;

import org.robolectric.RuntimeEnvironment;

import com.talrinex.smarp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MessageToastTest {
	private final Context context = RuntimeEnvironment.getApplication();

	private String shown(int status) {
		MessageToast.show2(context, status);
		ShadowLooper.idleMainLooper();
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void theLowByteIsTheResultAndZeroIsSuccess() {
		// 70148 is 0x11204, whose low byte is 4; 70144 (0x11200) and 66816 (0x10500) end in 0, so
		// they count as success.
		assertEquals(4, MessageToast.getCommandStatus(70148));
		assertTrue(MessageToast.isCommandSuccess(70144));
		assertTrue(MessageToast.isCommandSuccess(66816));
		assertFalse(MessageToast.isCommandSuccess(0x10500 | 210));
	}

	@Test
	public void show2TellsEachFailuresOwnMeaning() {
		assertEquals(context.getString(R.string.setting_command_success), shown(69376));
		assertEquals(context.getString(R.string.file_damage), shown(70148));
		assertEquals(context.getString(R.string.SD_is_formatting), shown(0x10700 | 210));
		assertEquals(context.getString(R.string.please_try_later), shown(0x12200 | 127));
		assertEquals(context.getString(R.string.download_fail), shown(1110033));
		// 17760513 is 0x10F0101, and it and 0x11B01 both end in 1 yet toast different texts, so
		// show2 also reads the bytes above the result.
		assertEquals(context.getString(R.string.device_error), shown(17760513));
		assertEquals(context.getString(R.string.setting_command_fail), shown(0x11B01));
	}

	@Test
	public void emojiFilterDropsAnInsertionWithASymbolAndKeepsPlainText() {
		EmojiFilter filter = new EmojiFilter(context);
		SpannableStringBuilder dest = new SpannableStringBuilder("ab");
		// Returning the insertion unchanged keeps it; an empty string drops it and toasts
		// not_support_typing_emoji.
		assertEquals("cam 1", filter.filter("cam 1", 0, 5, dest, 2, 2));
		assertEquals("", filter.filter("cam \uD83D\uDE00", 0, 6, dest, 2, 2));
		ShadowLooper.idleMainLooper();
		assertEquals(context.getString(R.string.not_support_typing_emoji), ShadowToast.getTextOfLatestToast());
		// A single symbol character with no surrogate pair is dropped too.
		assertEquals("", filter.filter("\u2600", 0, 1, dest, 2, 2));
	}
}
