/*
 * Exercises the phone-side file screens against real files written under Const.download_path.
 * setUp lays down two 1000-byte recordings with red and blue JPEG thumbnails and one green
 * picture. Each test opens a screen through FileTypeManagerActivity's buttons via tap and open,
 * then drives the grid with choose and rename and checks both the files on disk and the cells. The
 * helpers share the screen and grid fields, so open must run before name, thumbnail, choose,
 * rename or toasted. Colours and sizes are picked so that a decoded pixel or a width tells which
 * file reached the screen and at what scale.
 */
package com.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.player.PlayerActivity;
import com.dash.Const;
import com.talrinex.smarp.R;
import com.talrinex.smarp.TestHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/**
 * The phone's files: FileTypeManagerActivity's folders, FileManagerActivity's grid with its
 * thumbnails, rename, delete and taps, and PhotoShowActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class FileManagerActivityTest {
	/** Downloaded recordings, each with its thumbnail in record/thumbnail (red, then blue). */
	static final String[] VIDEOS = { "20261217_101500_12.avi", "20261217_102500_8.avi" };
	static final String PICTURE = "20261217_102100.jpg";

	private ActivityController<? extends Activity> screen;
	private GridView grid;

	@Before
	public void setUp() throws Exception {
		// One phone storage, as on a phone: Robolectric gives each test a new one, while Const's
		// folders keep the one they were first read from (FileManagerActivity reads both).
		ShadowEnvironment.setExternalStorageDirectory(new File(Const.download_path).getParentFile().toPath());
		// Starts each test from an empty download folder, so files left by an earlier test cannot
		// add cells to the grid.
		TestHost.delete(new File(Const.download_path));
		for (int i = 0; i < VIDEOS.length; i++) {
			// The recordings' contents are never checked; only their names, their presence and
			// their thumbnails matter here.
			write(phone("record/" + VIDEOS[i]), new byte[1000]);
			// Each thumbnail sits in record/thumbnail under its video's name with .jpg, which is
			// where rename and delete are checked to find it.
			jpeg(phone("record/thumbnail/" + jpg(VIDEOS[i])), 640, 360, i == 0 ? Color.RED : Color.BLUE);
		}
		// The picture is 1280x720, so the photo screen's bitmap size shows the file was shown at
		// full size.
		jpeg(phone("picture/" + PICTURE), 1280, 720, Color.GREEN);
	}

	@After
	public void tearDown() {
		// screen is set only by open, so tests that never open the grid skip this teardown.
		if (screen != null) {
			screen.pause().stop().destroy();
		}
	}

	static File phone(String path) {
		return new File(Const.download_path, path);
	}

	static String jpg(String video) {
		// String.replace changes every ".avi", which suits these names since each has it once, at
		// the end.
		return video.replace(".avi", ".jpg");
	}

	static void write(File file, byte[] bytes) throws Exception {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), bytes);
	}

	static void jpeg(File file, int width, int height, int color) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// Asserting on compress makes a failed encode fail setUp instead of surfacing later as
			// a missing thumbnail.
			assertTrue(bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out));
		}
	}


	/** Taps a button of FileTypeManagerActivity and returns the Intent it starts. */
	static Intent tap(int button) {
		// A fresh FileTypeManagerActivity is built per call, so intents from earlier taps are not
		// waiting in its started-activity queue.
		Activity types = Robolectric.buildActivity(FileTypeManagerActivity.class).setup().get();
		types.findViewById(button).performClick();
		return shadowOf(types).getNextStartedActivity();
	}

	/** Opens FileManagerActivity from that button and waits for its grid. */
	private void open(int button, int files) {
		screen = Robolectric.buildActivity(FileManagerActivity.class, tap(button)).setup();
		grid = (GridView) screen.get().findViewById(R.id.gridView);
		// Waiting on the exact count also fails if a stray file adds an extra cell.
		assertTrue(TestHost.until(() -> grid.getChildCount() == files, 5000));
	}

	private String name(int position) {
		return ((TextView) grid.getChildAt(position).findViewById(R.id.txt_file_name)).getText().toString();
	}

	/**
	 * The thumbnail a cell shows, once Picasso has delivered it: its dispatcher thread hands results
	 * on in batches 200 ms apart by the clock, so the clock moves on while waiting.
	 */
	private Bitmap thumbnail(int position) {
		ImageView image = (ImageView) grid.getChildAt(position).findViewById(R.id.img_phone_file);
		assertTrue(TestHost.untilClocked(() -> image.getDrawable() instanceof BitmapDrawable, 5000));
		return ((BitmapDrawable) image.getDrawable()).getBitmap();
	}

	/** Long-presses a cell and picks an action (R.id.positive_btn rename, R.id.Neutral_btn delete). */
	private void choose(int position, int action) {
		// The listener is called directly, with position also passed as the row id; the dialog it
		// opens is then the latest one.
		grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(position), position, position);
		ShadowDialog.getLatestDialog().findViewById(action).performClick();
	}

	/** Renames the cell's file to name through the dialog. */
	private void rename(int position, String name) {
		choose(position, R.id.positive_btn);
		// Choosing rename opens a second dialog holding edt_rename; its own positive button
		// confirms the new name.
		CamAlertDialog dialog = (CamAlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.edt_rename)).setText(name);
		dialog.findViewById(R.id.positive_btn).performClick();
	}

	private boolean toasted(int text) {
		// Only the latest toast is compared, so each check must come right after the action whose
		// toast it expects.
		return screen.get().getString(text).equals(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theButtonsOpenTheFoldersWhereFilesLand() {
		// Each row holds the button, the expected type extra and the expected filePath extra;
		// phone pictures share the "picture" type but point at Const.PHONE_SNAPSHOT_PATH.
		Object[][] buttons = { { R.id.btn_record, "record", phone("record") },
				{ R.id.btn_pic, "picture", phone("picture") }, { R.id.btn_protect, "protect", phone("protect") },
				{ R.id.btn_phone_pic, "picture", Const.PHONE_SNAPSHOT_PATH },
				{ R.id.btn_phone_record, "phone_record", Const.PHONE_RECORD_PATH } };
		for (Object[] b : buttons) {
			Intent intent = tap((Integer) b[0]);
			// Joining all three values into one string makes a mismatch show the whole row at
			// once.
			assertEquals(FileManagerActivity.class.getName() + " " + b[1] + " " + b[2], intent.getComponent().getClassName()
					+ " " + intent.getStringExtra("type") + " " + intent.getStringExtra("filePath"));
		}
	}

	@Test
	public void theGridShowsEachVideoWithItsThumbnail() {
		open(R.id.btn_record, 2);
		for (int i = 0; i < VIDEOS.length; i++) {
			assertEquals(VIDEOS[i], name(i));
			Bitmap thumbnail = thumbnail(i);
			// The 640x360 thumbnail file reaches the cell as 320x180, half in each direction.
			assertEquals(320, thumbnail.getWidth());
			assertEquals(180, thumbnail.getHeight());
			// Sampled at the centre of the 320x180 bitmap, with a tolerance of 8 for JPEG
			// rounding; red in cell 0 and blue in cell 1 also prove the cells keep the order of
			// VIDEOS.
			int pixel = thumbnail.getPixel(160, 90);
			assertEquals(i == 0 ? 255 : 0, Color.red(pixel), 8);
			assertEquals(i == 0 ? 0 : 255, Color.blue(pixel), 8);
		}
	}

	@Test
	public void renameRefusesAnUnchangedOrTakenNameAndTakesTheThumbnailAlong() {
		open(R.id.btn_record, 2);
		String taken = VIDEOS[1].replace(".avi", "");
		// Renaming to the same base name gives please_input_another_name.
		rename(0, VIDEOS[0].replace(".avi", ""));
		assertTrue(toasted(R.string.please_input_another_name));
		// A name already used by the other recording gives rename_fail, and both the video and its
		// thumbnail stay where they were.
		rename(0, taken);
		assertTrue(toasted(R.string.rename_fail));
		assertTrue(phone("record/" + VIDEOS[0]).exists());
		assertTrue(phone("record/thumbnail/" + jpg(VIDEOS[0])).exists());

		// A free name moves the video and its thumbnail together, keeping .avi and .jpg.
		rename(0, "trip");
		assertTrue(toasted(R.string.rename_success));
		assertFalse(phone("record/" + VIDEOS[0]).exists());
		assertTrue(phone("record/trip.avi").exists());
		assertFalse(phone("record/thumbnail/" + jpg(VIDEOS[0])).exists());
		assertTrue(phone("record/thumbnail/trip.jpg").exists());
		// After the rename, the list puts the untouched recording first and trip.avi second.
		assertTrue(TestHost.until(() -> name(0).equals(VIDEOS[1]) && name(1).equals("trip.avi"), 5000));

		// a name with a dot of its own keeps its extension through the next rename
		rename(1, "trip.2");
		assertTrue(TestHost.until(() -> name(1).equals("trip.2.avi"), 5000));
		// Renaming trip.2.avi to day gives day.avi, not day.2.avi, so only the part after the last
		// dot is kept as the extension.
		rename(1, "day");
		assertTrue(toasted(R.string.rename_success));
		assertTrue(phone("record/day.avi").exists());
		assertTrue(phone("record/thumbnail/day.jpg").exists());
	}

	@Test
	public void deleteTakesTheThumbnailWithTheFile() {
		open(R.id.btn_record, 2);
		// Neutral_btn deletes with no second dialog, and only the tapped recording's thumbnail
		// goes with it.
		choose(0, R.id.Neutral_btn);
		assertFalse(phone("record/" + VIDEOS[0]).exists());
		assertFalse(phone("record/thumbnail/" + jpg(VIDEOS[0])).exists());
		assertTrue(phone("record/thumbnail/" + jpg(VIDEOS[1])).exists());
		assertTrue(TestHost.until(() -> grid.getChildCount() == 1 && name(0).equals(VIDEOS[1]), 5000));
	}

	@Test
	public void aVideoTapStartsThePlayerWithTheFile() {
		open(R.id.btn_record, 2);
		// Position 1 is the second recording; the player gets its full path in playFile.
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		Intent next = shadowOf(screen.get()).getNextStartedActivity();
		assertEquals(PlayerActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(phone("record/" + VIDEOS[1]).getPath(), next.getStringExtra("playFile"));
	}

	@Test
	public void aPictureTapShowsThePicture() {
		open(R.id.btn_pic, 1);
		// Cell 0 is green, the picture's colour, before the tap.
		assertEquals(255, Color.green(thumbnail(0).getPixel(160, 90)), 8);
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		Intent next = shadowOf(screen.get()).getNextStartedActivity();
		assertEquals(PhotoShowActivity.class.getName(), next.getComponent().getClassName());
		// The started Intent is replayed into PhotoShowActivity to see what that screen shows.
		Activity photo = Robolectric.buildActivity(PhotoShowActivity.class, next).setup().get();
		assertEquals(PICTURE, ((TextView) photo.findViewById(R.id.title_text)).getText().toString());
		Bitmap shown = ((BitmapDrawable) ((ImageView) photo.findViewById(R.id.img_pic)).getDrawable()).getBitmap();
		assertEquals(1280, shown.getWidth());
		assertEquals(720, shown.getHeight());
	}

	@Test
	public void aDamagedPictureLeavesTheScreenEmpty() throws Exception {
		// Overwrites the picture with 1000 zero bytes, which are not a JPEG.
		write(phone("picture/" + PICTURE), new byte[1000]);
		Activity photo = Robolectric.buildActivity(PhotoShowActivity.class,
				new Intent().putExtra("filename", phone("picture/" + PICTURE).getPath())).setup().get();
		assertEquals(PICTURE, ((TextView) photo.findViewById(R.id.title_text)).getText().toString());
		// The title still shows, while the ImageView holds a BitmapDrawable with no bitmap.
		assertNull(((BitmapDrawable) ((ImageView) photo.findViewById(R.id.img_pic)).getDrawable()).getBitmap());
	}
}
