/*
 * Drives the launcher's grid screen under Robolectric and checks its gallery, its rotation
 * handling, the first-launch shortcut offer, its options menu and the About screen behind Help.
 * The static helpers are shared with the online and share tests. launch resolves the launcher
 * entry from the manifest, follow builds whatever screen an activity started last, select fires a
 * menu item by its title, and pick clicks a button inside the latest dialog. Robolectric gives
 * each test a fresh app, so stored preferences and recorded dialogs and toasts start empty.
 */
package com.norbezo.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GridViewActivityTest {
	/** Starts the activity that the manifest gives the launcher, as a launcher does. */
	static ActivityController<? extends Activity> launch() throws Exception {
		// Limiting the query to the app's own package leaves out other packages' launchers. With
		// no match, info is null and the next line throws.
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
		// asSubclass throws ClassCastException if the manifest's class is not an Activity.
		// setClassName makes the intent explicit, and setup runs the activity up to resumed and
		// visible.
		return Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class),
				intent.setClassName(info.activityInfo.packageName, info.activityInfo.name)).setup();
	}

	static GridViewActivity grid() throws Exception {
		// The cast holds only while the launcher entry is GridViewActivity.
		return (GridViewActivity) launch().get();
	}

	/** Builds the activity that the last startActivity of the given one asked for. */
	static <T extends Activity> T follow(Activity from, Class<T> type) {
		// getNextStartedActivity consumes the intent, so a second follow for the same start gets
		// null and throws.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	static List<MenuItem> menu(Activity activity) {
		MenuBuilder menu = new MenuBuilder(activity);
		activity.onCreateOptionsMenu(menu);
		// Only visible items are kept, in the menu's order.
		return new ArrayList<MenuItem>(menu.getVisibleItems());
	}

	static void select(Activity activity, int title) {
		for (MenuItem item : menu(activity)) {
			// Matching is by displayed title, and every matching item is selected. With no match
			// nothing happens, and the caller's later assertion fails instead.
			if (item.getTitle().toString().equals(activity.getString(title))) {
				activity.onOptionsItemSelected(item);
			}
		}
	}

	/** Clicks a radio button in the custom view of the dialog shown last. */
	static AlertDialog pick(int buttonId) {
		// This needs a dialog shown since the last reset, or it is null here. The button must lie
		// in the dialog's custom view.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dialog).getView().findViewById(buttonId).performClick();
		return dialog;
	}

	private static int cellSize(GridView grid) {
		View cell = grid.getAdapter().getView(0, null, grid);
		// Equal width and height in the params the adapter sets on a fresh cell make the cell
		// square.
		assertEquals(cell.getLayoutParams().width, cell.getLayoutParams().height);
		return cell.getLayoutParams().width;
	}

	@Test
	public void launcherOpensGalleryOfAllPicturesInThreeSquareColumns() throws Exception {
		GridViewActivity activity = grid();
		GridView grid = (GridView) activity.findViewById(R.id.myGrid);
		assertEquals(252, grid.getAdapter().getCount());
		assertEquals(3, grid.getNumColumns());
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Each column gets a third of the width less six, with integer division. For a 320-pixel
		// width: 320 / 3 = 106, less 6 = 100.
		assertEquals(metrics.widthPixels / 3 - 6, cellSize(grid));
	}

	@Test
	public void rotationSwitchesBetweenFourAndThreeColumns() throws Exception {
		ActivityController<? extends Activity> controller = launch();
		Activity activity = controller.get();
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		RuntimeEnvironment.setQualifiers("+land");
		// configurationChange delivers the landscape configuration, and idling the main looper
		// runs whatever the activity posted in response.
		controller.configurationChange();
		shadowOf(Looper.getMainLooper()).idle();
		// The same instance means the activity handles rotation itself rather than being
		// recreated, so the grid found next is the one already on screen.
		assertSame(activity, controller.get());
		GridView grid = (GridView) activity.findViewById(R.id.myGrid);
		assertEquals(4, grid.getNumColumns());
		// This relies on the landscape width equalling the portrait height read earlier. For 470:
		// 470 / 4 = 117, less 6 = 111.
		assertEquals(metrics.heightPixels / 4 - 6, cellSize(grid));
		RuntimeEnvironment.setQualifiers("+port");
		controller.configurationChange();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, grid.getNumColumns());
	}

	@Test
	public void tappingAPictureToastsALineOfUnknown() throws Exception {
		GridViewActivity activity = grid();
		GridView grid = (GridView) activity.findViewById(R.id.myGrid);
		// The toast is one line out of R.array.unknown, so only membership is checked.
		grid.performItemClick(grid.getAdapter().getView(5, null, grid), 5, 5);
		List<String> lines = Arrays.asList(activity.getResources().getStringArray(R.array.unknown));
		assertTrue(lines.contains(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void shortcutYesBroadcastsTheShortcutAndIsNotOfferedAgain() throws Exception {
		GridViewActivity activity = grid();
		// With no stored choice the first launch shows the offer, so it is the latest dialog.
		AlertDialog dialog = pick(R.id.Shortcut_Yes);
		assertEquals(activity.getString(R.string.shortcut_title), shadowOf(dialog).getTitle());
		assertFalse(dialog.isShowing());
		List<Intent> broadcasts = shadowOf(activity.getApplication()).getBroadcastIntents();
		Intent shortcut = broadcasts.get(broadcasts.size() - 1);
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
		assertEquals(activity.getString(R.string.app_name), shortcut.getCharSequenceExtra(Intent.EXTRA_SHORTCUT_NAME).toString());
		Intent target = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(GridViewActivity.class.getName(), target.getComponent().getClassName());
		Intent.ShortcutIconResource icon = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
		assertEquals(activity.getResources().getResourceName(R.drawable.ic_launcher), icon.resourceName);
		// Yes leaves "0" under "Shortcut", and with it stored the next launch shows no dialog.
		assertEquals("0", activity.getSharedPreferences("NorbeZo", 0).getString("Shortcut", null));
		assertEquals(activity.getString(R.string.shortcut_to_creater), ShadowToast.getTextOfLatestToast());
		// Resetting the record makes null below mean that no new dialog was shown.
		ShadowAlertDialog.reset();
		grid();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void shortcutNoIsRememberedAndNextTimeAsksAgain() throws Exception {
		GridViewActivity activity = grid();
		// Next Time stores nothing, so the offer returns. No then stores "1", which silences it.
		pick(R.id.Shortcut_Next_Time);
		assertEquals(activity.getString(R.string.shortcut_attention_next_time), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.getSharedPreferences("NorbeZo", 0).contains("Shortcut"));
		ShadowAlertDialog.reset();
		grid();
		pick(R.id.Shortcut_No);
		assertEquals("1", activity.getSharedPreferences("NorbeZo", 0).getString("Shortcut", null));
		assertEquals(activity.getString(R.string.shortcut_no_attention), ShadowToast.getTextOfLatestToast());
		ShadowAlertDialog.reset();
		grid();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void menuListsShareHelpOnlineAndExitLastAndOpensTheirScreens() throws Exception {
		GridViewActivity activity = grid();
		List<String> titles = new ArrayList<String>();
		for (MenuItem item : menu(activity)) {
			titles.add(item.getTitle().toString());
		}
		// The titles are literal English, so this test depends on the default string resources.
		assertEquals(Arrays.asList("Share", "Help", "Online", "Exit"), titles);
		select(activity, R.string.menu_online);
		assertEquals(OnLineActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		select(activity, R.string.menu_share);
		assertEquals(activity.getString(R.string.menu_share_confirm), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	@Test
	public void exitFromMenuFinishesAndBackKeyCancelKeepsTheScreen() throws Exception {
		GridViewActivity activity = grid();
		// Back opens an Exit dialog instead of finishing. Its cancel only dismisses the dialog.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = pick(R.id.cancel);
		assertEquals("Exit", shadowOf(dialog).getTitle());
		assertFalse(dialog.isShowing());
		assertFalse(activity.isFinishing());
		select(activity, R.string.menu_exit);
		pick(R.id.exit);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void helpShowsAboutTextWithItsAddressLinkedAndBackCloses() throws Exception {
		GridViewActivity activity = grid();
		select(activity, R.string.menu_help);
		AboutActivity about = follow(activity, AboutActivity.class);
		TextView text = (TextView) about.findViewById(R.id.txtAbout);
		// links[0] fails unless the About text was linkified.
		assertTrue(text.getText().toString().startsWith("NorbeZo\r\n"));
		assertTrue(text.getText().toString().endsWith("norbezo\r\n"));
		URLSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class);
		assertEquals("http://www.example.com/norbezo", links[0].getURL());
		// About closes on Back without asking first.
		about.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(about.isFinishing());
	}
}
