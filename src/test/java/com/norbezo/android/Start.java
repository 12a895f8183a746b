package com.norbezo.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a launcher does and prints what its first screen shows. Run it with
 * mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		Activity activity = GridViewActivityTest.launch().get();
		GridView grid = (GridView) activity.findViewById(R.id.myGrid);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		System.out.println("Started " + activity.getClass().getSimpleName() + ": "
				+ grid.getAdapter().getCount() + " pictures in " + grid.getNumColumns() + " columns"
				+ (dialog != null && dialog.isShowing() ? "; dialog: " + shadowOf(dialog).getTitle() : ""));
	}
}
