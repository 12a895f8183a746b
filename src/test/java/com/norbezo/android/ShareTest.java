/*
 * Checks the grid's share dialog. SMS and mail carry the share text, and the text channel cuts
 * long text. The picture channel needs mounted storage, opens SharePicActivity and shares what it
 * returns, either a built-in picture or an image file found on the card. Storage is mounted before
 * each test, and share opens the dialog from the menu and picks a way. pickFirstPicture, also used
 * by the online tests, takes the picker's result for its first picture, and receiveResult hands
 * that result back to the activity.
 */
package com.norbezo.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import static com.norbezo.android.GridViewActivityTest.follow;
import static com.norbezo.android.GridViewActivityTest.grid;
import static com.norbezo.android.GridViewActivityTest.pick;
import static com.norbezo.android.GridViewActivityTest.select;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
	/** What the UMSnsService stand-in toasts for a picture handed on with empty text. */
	static final String PICTURE_SHARED = " \\[\\d+ bytes\\]";

	@Before
	public void mountStorage() {
		// The picture channel checks the storage state. The test that needs unmounted storage
		// changes the state itself.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** Opens the share dialog of the grid's menu and picks the given way. */
	private static GridViewActivity share(int way) throws Exception {
		GridViewActivity activity = grid();
		select(activity, R.string.menu_share);
		pick(way);
		return activity;
	}

	/** Picks the picture shown first in the picker that the activity opened under Const.INT_RESULT. */
	static Intent pickFirstPicture(Activity activity) {
		// Peeking leaves the intent queued so that follow can still take it.
		ShadowActivity.IntentForResult request = shadowOf(activity).peekNextStartedActivityForResult();
		assertEquals(Const.INT_RESULT, request.requestCode);
		SharePicActivity picker = follow(activity, SharePicActivity.class);
		// The picker opens on index 0 of its list, so this returns that picture's id.
		picker.findViewById(R.id.weibo_ivShareImage).performClick();
		assertTrue(picker.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		return shadowOf(picker).getResultIntent();
	}

	@Test
	public void smsAndMailCarryTheShareText() throws Exception {
		GridViewActivity activity = share(R.id.message);
		String text = activity.getString(R.string.weibo_share_something);
		// SMS uses ACTION_SENDTO to an empty smsto: address, with the text under sms_body.
		Intent sms = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:", sms.getDataString());
		assertEquals(text, sms.getStringExtra("sms_body"));
		select(activity, R.string.menu_share);
		pick(R.id.mail);
		Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("message/rfc822", mail.getType());
		// The grid's mail subject is menu_share_confirm, where the online screen uses mail_title.
		assertEquals(activity.getString(R.string.menu_share_confirm), mail.getCharSequenceExtra(Intent.EXTRA_SUBJECT).toString());
		assertEquals(text, mail.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void sinaTextOver140CharactersIsCutTo137AndDots() throws Exception {
		GridViewActivity activity = grid();
		// %140s pads "x" with 139 spaces, and the spaces become y, so text140 is exactly 140
		// characters.
		String text140 = String.format("%140s", "x").replace(' ', 'y');
		// At 141 characters the text is cut to its first 137 plus "...", which is 140. At 140 it
		// passes unchanged.
		activity.shareOptions(text140 + "z");
		pick(R.id.sinaTxt);
		assertEquals(text140.substring(0, 137) + "...", ShadowToast.getTextOfLatestToast());
		activity.shareOptions(text140);
		pick(R.id.sinaTxt);
		assertEquals(text140, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sinaPictureSharesThePickedPictureAsPng() throws Exception {
		GridViewActivity activity = share(R.id.sinaImg);
		Intent picked = pickFirstPicture(activity);
		// A built-in pick is a decimal resource id, and Const.isRawFile must accept it.
		assertTrue(Const.isRawFile(picked.getStringExtra(Const.SELECTEDPIC)));
		shadowOf(activity).receiveResult(new Intent(activity, SharePicActivity.class), Activity.RESULT_OK, picked);
		assertTrue(ShadowToast.getTextOfLatestToast().matches(PICTURE_SHARED));
	}

	@Test
	public void sinaPictureNeedsMountedStorageAndAPick() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		GridViewActivity activity = share(R.id.sinaImg);
		// With storage unmounted, a toast appears and no picker starts.
		assertEquals(activity.getString(R.string.weibo_save_sdcard_state), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		select(activity, R.string.menu_share);
		pick(R.id.sinaImg);
		SharePicActivity picker = follow(activity, SharePicActivity.class);
		picker.onBackPressed();
		assertTrue(picker.isFinishing());
		ShadowToast.reset();
		// Back leaves the picker's default result and no intent. These are passed on as they are,
		// and the reset above makes the count cover only the reply.
		shadowOf(activity).receiveResult(new Intent(activity, SharePicActivity.class),
				shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		assertEquals(activity.getString(R.string.weibo_not_select_pic), ShadowToast.getTextOfLatestToast());
		assertEquals(1, ShadowToast.shownToastCount());
	}

	private static int shown(Activity picker) {
		ImageView image = (ImageView) picker.findViewById(R.id.weibo_ivShareImage);
		// Pictures are compared by the resource id that the image was set from.
		return shadowOf(image.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void pickerStepsRoundThePicturesBothWays() throws Exception {
		SharePicActivity picker = follow(share(R.id.sinaImg), SharePicActivity.class);
		int first = shown(picker);
		// Left from the first picture wraps to the last. The three-way difference below needs at
		// least three pictures.
		picker.findViewById(R.id.weibo_imageleft).performClick();
		int last = shown(picker);
		assertNotEquals(first, last);
		picker.findViewById(R.id.weibo_imageright).performClick();
		assertEquals(first, shown(picker));
		picker.findViewById(R.id.weibo_imageright).performClick();
		int second = shown(picker);
		assertNotEquals(first, second);
		assertNotEquals(last, second);
		picker.findViewById(R.id.weibo_ivShareImage).performClick();
		assertEquals(String.valueOf(second), shadowOf(picker).getResultIntent().getStringExtra(Const.SELECTEDPIC));
	}

	@Test
	public void pickerListsImageFilesOnTheCardAndThePickedPathIsShared() throws Exception {
		GridViewActivity activity = share(R.id.sinaImg);
		SharePicActivity picker = follow(activity, SharePicActivity.class);
		picker.findViewById(R.id.weibo_select_pic_path).performClick();
		// The card starts empty, so there is only a toast and no list.
		assertEquals(picker.getString(R.string.weibo_no_share_pic), ShadowToast.getTextOfLatestToast());
		File dir = new File(Environment.getExternalStorageDirectory(), "DCIM");
		dir.mkdirs();
		// findPics lists names that Const.isRawFile rejects. A single row, the PNG, means
		// isRawFile accepts notes.txt and rejects cat.PNG.
		new File(dir, "notes.txt").createNewFile();
		File png = new File(dir, "cat.PNG");
		InputStream in = picker.getResources().openRawResource(R.raw.a0);
		OutputStream out = new FileOutputStream(png);
		// The file gets the bytes of built-in picture a0.
		in.transferTo(out);
		out.close();
		picker.findViewById(R.id.weibo_select_pic_path).performClick();
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(1, list.getListView().getAdapter().getCount());
		// The only row returns the file's absolute path, which is shared like a built-in pick.
		shadowOf(list).clickOnItem(0);
		Intent picked = shadowOf(picker).getResultIntent();
		assertEquals(png.getAbsolutePath(), picked.getStringExtra(Const.SELECTEDPIC));
		shadowOf(activity).receiveResult(new Intent(activity, SharePicActivity.class), Activity.RESULT_OK, picked);
		assertTrue(ShadowToast.getTextOfLatestToast().matches(PICTURE_SHARED));
	}
}
