/*
 * Rejects typed or pasted text that contains any character from a fixed set of emoji and symbol
 * ranges, showing a MessageToast instead of inserting it.
 */
package com.ui;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;

import com.talrinex.smarp.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmojiFilter implements InputFilter {
	Pattern emoji = Pattern.compile("[\uD83C\uDC00-\uD83C\uDFFF]|[\uD83D\uDC00-\uD83D\uDFFF]|[\u2600-\u27ff]|[\u23e9-\u25fe]|[\u23cf]|[\u20e3]|[\u2328]|[\u2b50]|[\u2b55]|["
			+ "\u2049]|[\u203c]|[\u00ae]|[\u00a9]|[\u3030]|[\u303d]|[\u2122]|[\u2139]|[\u231a-\u231b]|[\u2196-\u2199]|["
			+ "\u2934-\u2935]|[\u2b05-\u2b07]|[\u2194-\u2195]|[\u21a9-\u21aa]|[\u3297-\u3299]|[\u3297-\u3299]|["
			+ "\u2b1b-\u2b1c]", Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);
	Context mContext;
	public EmojiFilter(Context context){
		mContext = context;
	}
	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		// Logs every char of source as hex, including chars outside start..end.
		for (int i = 0; i < source.length(); ++i) {
			Log.d("Quill", "Integer.toHexString(source.charAt(i))=" + Integer.toHexString(source.charAt(i)));
		}

		Matcher emojiMatcher = emoji.matcher(source);
		// One match anywhere rejects the whole insertion, because the empty result inserts
		// nothing.
		if (emojiMatcher.find()) {
			MessageToast.toast(mContext,500,mContext.getString(R.string.not_support_typing_emoji));
			return "";
		}

		// With no match, the text passes through unchanged.
		return source;
	}
}
