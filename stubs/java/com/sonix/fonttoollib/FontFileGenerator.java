/*
 * Stand-in for com.sonix.fonttoollib.FontFileGenerator, the camera maker's OSD font tool (no
 * registry serves it). It renders each character of the text into a square cell of the given
 * pixel size with android.graphics and writes the cells to the output file, one after another in
 * the text's order: size rows per cell, each row packed into (size + 7) / 8 bytes, most
 * significant bit first, a set bit for a lit pixel.
 */
package com.sonix.fonttoollib;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FontFileGenerator {
	private String mChip = "";
	private int mSize = 0;
	private String mOutPutFile = "";
	private String mText = "";
	private List<Bitmap> mBitmapList = new ArrayList<Bitmap>();

	/** The camera chip the file is for; this stand-in writes the one format described above. */
	public void setChip(String chip) {
		mChip = chip;
	}

	/** The cell's width and height in pixels. */
	public void setSize(int size) {
		mSize = size;
	}

	public void setOutPutFile(String path) {
		mOutPutFile = path;
	}

	public void setText(String text) {
		mText = text;
	}

	/** Renders the text and writes the file; false when there is nothing to render or it can't be written. */
	public boolean generateFile() {
		mBitmapList = new ArrayList<Bitmap>();
		if (mSize <= 0 || mText == null || mText.length() == 0) {
			return false;
		}
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.WHITE);
		paint.setTextSize(mSize);
		Paint.FontMetrics fm = paint.getFontMetrics();
		float baseline = (mSize - (fm.descent - fm.ascent)) / 2 - fm.ascent;
		int rowBytes = (mSize + 7) / 8;
		byte[] data = new byte[mText.length() * mSize * rowBytes];
		int offset = 0;
		for (int i = 0; i < mText.length(); i++) {
			String ch = mText.substring(i, i + 1);
			Bitmap bitmap = Bitmap.createBitmap(mSize, mSize, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			canvas.drawColor(Color.BLACK);
			canvas.drawText(ch, (mSize - paint.measureText(ch)) / 2, baseline, paint);
			for (int y = 0; y < mSize; y++) {
				for (int x = 0; x < mSize; x++) {
					int pixel = bitmap.getPixel(x, y);
					if (Color.red(pixel) + Color.green(pixel) + Color.blue(pixel) >= 3 * 128) {
						data[offset + x / 8] |= (byte) (0x80 >> (x % 8));
					}
				}
				offset += rowBytes;
			}
			mBitmapList.add(bitmap);
		}
		File file = new File(mOutPutFile);
		if (file.getParentFile() != null) {
			file.getParentFile().mkdirs();
		}
		try {
			FileOutputStream out = new FileOutputStream(file);
			out.write(data);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/** One bitmap per character of the text, white on black, made by the last generateFile(). */
	public List<Bitmap> getBitmapList() {
		return mBitmapList;
	}
}
