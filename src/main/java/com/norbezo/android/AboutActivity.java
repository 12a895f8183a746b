/*
 * Shows a help screen whose text is read from the asset file about.txt as UTF-8. onCreate inflates
 * the layout and calls initAbout, which fills the TextView through getContentFromFile and then
 * turns any links, addresses or numbers in it into clickable spans. The Back key closes the
 * screen.
 */
package com.norbezo.android;

import android.app.Activity;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.KeyEvent;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class AboutActivity extends Activity{
	public Boolean isShowPoint = false;
	
	private String ENCODING="UTF-8";
	private String ABOUT="about.txt";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		initAbout();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean returnVal = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			returnVal = true;
		} else {
			returnVal = super.onKeyDown(keyCode, event);
		}
		return returnVal;
	}
	
	/**
	 * Linkify runs after setText because it scans the text that is already set and would find
	 * nothing in an empty view.
	 */
	private void initAbout(){
		TextView txtAbout = (TextView) findViewById(R.id.txtAbout);
		txtAbout.setText(getContentFromFile(ABOUT));
		Linkify.addLinks(txtAbout, Linkify.ALL);
	}
	
	/**
	 * Joins the asset's lines with CRLF, so a file with lines "a" and "b" yields "a\r\nb\r\n"; an
	 * IOException is printed and an empty string is returned, since strContent is only assigned
	 * after the whole file is read.
	 */
	private String getContentFromFile(String fileName){
		String strContent = "";
		InputStream inputStream = null;
		StringBuffer strBuffer = new StringBuffer();
		try {
			inputStream = getAssets().open(fileName);
			BufferedReader bufReader = new BufferedReader(
					new InputStreamReader(inputStream, ENCODING));

			while (true) {
				String line = bufReader.readLine();
				if (line == null)
					break;
				strBuffer.append(line);
				strBuffer.append("\r\n");
			}

			strContent = strBuffer.toString();
			
			if (bufReader != null) {
				bufReader.close();
			}
			if (inputStream != null) {
				inputStream.close();
			}
		} catch (IOException e) {
        	e.printStackTrace();
		}
		return strContent;
	}
}
