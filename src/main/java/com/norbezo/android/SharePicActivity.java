package com.norbezo.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * Picks the picture to share: the app's own pictures one at a time, or an image file on the SD
 * card. The pick goes back under Const.SELECTEDPIC, a raw id in decimal or a file path; Back
 * finishes with no Intent.
 */
public class SharePicActivity extends Activity {
	private ArrayList<Integer> picIds = new ArrayList<Integer>();
	private int current = 0;
	private ImageView ivShareImage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.weibo_share_pic);
		for (Field f : R.raw.class.getFields()) {
			try {
				picIds.add(f.getInt(null));
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		ivShareImage = (ImageView) findViewById(R.id.weibo_ivShareImage);
		showPic(0);
		ivShareImage.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				selectPic(String.valueOf(picIds.get(current)));
			}
		});
		findViewById(R.id.weibo_imageleft).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showPic(current - 1);
			}
		});
		findViewById(R.id.weibo_imageright).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showPic(current + 1);
			}
		});
		findViewById(R.id.weibo_select_pic_path).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				selectFile();
			}
		});
	}

	// Steps round: before the first picture comes the last.
	private void showPic(int index) {
		current = (index + picIds.size()) % picIds.size();
		ivShareImage.setImageResource(picIds.get(current));
	}

	private void selectPic(String strPath) {
		Intent data = new Intent();
		data.putExtra(Const.SELECTEDPIC, strPath);
		setResult(RESULT_OK, data);
		finish();
	}

	private void selectFile() {
		final ArrayList<String> paths = new ArrayList<String>();
		findPics(Environment.getExternalStorageDirectory(), paths);
		if (paths.isEmpty()) {
			Toast.makeText(this, R.string.weibo_no_share_pic, Toast.LENGTH_SHORT).show();
			return;
		}
		new AlertDialog.Builder(this).setTitle(R.string.weibo_share_select_pic_path)
				.setAdapter(new ArrayAdapter<String>(this, R.layout.weibo_list_item_pic, R.id.text1, paths),
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						selectPic(paths.get(which));
					}
				}).show();
	}

	// Image files are the names that Const.isRawFile rejects.
	private void findPics(File dir, ArrayList<String> paths) {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File f : files) {
			if (f.isDirectory()) {
				findPics(f, paths);
			} else if (!Const.isRawFile(f.getName())) {
				paths.add(f.getAbsolutePath());
			}
		}
	}
}
