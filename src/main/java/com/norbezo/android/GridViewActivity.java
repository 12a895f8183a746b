/*
 * Shows a grid with one tile for each resource in R.raw, sized to the screen, with 3 columns in
 * portrait and 4 in landscape. On creation it may ask whether to add a launcher shortcut, and it
 * keeps the answer in SharedPreferences. The options menu opens sharing by SMS, email or the
 * UMSnsService text or picture share, the About screen, OnLineActivity and an exit prompt. For a
 * picture share, SharePicActivity is started for a result; its chosen path comes back in
 * onActivityResult and goes through share2Sina to shareTxtImg. Back and the Exit item both open
 * the exit confirmation dialog.
 */
package com.norbezo.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.umeng.api.sns.UMSnsService;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Random;

public class GridViewActivity extends Activity {
    private GridView gridView;
    private GridImageAdapter imageAdapter;
    /**
     * Column count that getView divides the screen size by; it must match the value given to
     * gridView.setNumColumns.
     */
    private int imageCol = 3;
    private DisplayMetrics displayMetrics;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        imageAdapter = new GridImageAdapter(this);
        setContentView(R.layout.mygridview);
        gridView = (GridView) findViewById(R.id.myGrid);
        gridView.setAdapter(imageAdapter);
        gridView.setOnItemClickListener(new OnItemClick(this));
		//For get the screen resolution
		displayMetrics = new DisplayMetrics();
		// Read only once here. onConfigurationChanged does not refresh these metrics, and getView
		// takes them as in portrait, so a start in landscape swaps them and shows 4 columns.
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// Example: an 800x480 landscape start becomes width 480 and height 800, so 4-column
			// tiles are 800/4-6=194 pixels.
			int landscapeWidth = displayMetrics.widthPixels;
			displayMetrics.widthPixels = displayMetrics.heightPixels;
			displayMetrics.heightPixels = landscapeWidth;
			imageCol = 4;
			gridView.setNumColumns(imageCol);
		}
		
		SharedPreferences settings = getSharedPreferences(Const.PREFS_NAME, Context.MODE_PRIVATE);
		// Until the user picks yes or no, the value stays NEXT_TIME and the dialog appears on
		// every onCreate; "next time" writes nothing.
		String strShortcut = settings.getString(Const.SHORT_CUT, Const.SHORT_CUT_NEXT_TIME);
		
		if (Const.SHORT_CUT_NEXT_TIME.equals(strShortcut)) {
			//To create shortcut of this application.
			shortcutOptions();
		}
    }
    
    private RadioButton mRadioButtonExit,mRadioButtonCancel;
	private RadioGroup mRadioGroup,mShortCutRadioGroup;
    /**
     * The dialog is dismissed on the first radio selection, so one choice is acted on for each
     * showing.
     */
    public void shortcutOptions(){
		View addView = getLayoutInflater().inflate(R.layout.shortcut, null);
		final RadioButton mRadioButtonShortcutYes = (RadioButton)addView.findViewById(R.id.Shortcut_Yes);
		final RadioButton mRadioButtonShortcutNo = (RadioButton)addView.findViewById(R.id.Shortcut_No);
		final RadioButton mRadioButtonShortcutNext = (RadioButton)addView.findViewById(R.id.Shortcut_Next_Time);
		mShortCutRadioGroup = (RadioGroup)addView.findViewById(R.id.ShortcutRadioGroup);
		final AlertDialog alertDialog = new AlertDialog.Builder(GridViewActivity.this).create();
		alertDialog.setTitle(this.getText(R.string.shortcut_title));
		alertDialog.setView(addView);
    	alertDialog.show();
		mShortCutRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				alertDialog.dismiss();
				if(checkedId== mRadioButtonShortcutYes.getId()){
					//Broadcast to create shortcut.
					Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
					shortcutIntent.addCategory(Intent.CATEGORY_LAUNCHER);
					shortcutIntent.setClass(getApplicationContext(), GridViewActivity.class);

					Parcelable icon = Intent.ShortcutIconResource.fromContext(
							getApplicationContext(), R.drawable.ic_launcher);

					Intent addShortcut = new Intent(
					"com.android.launcher.action.INSTALL_SHORTCUT");
					addShortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, getText(R.string.app_name));
					addShortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
					addShortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);

					sendBroadcast(addShortcut);
					
					SharedPreferences settings = getSharedPreferences(Const.PREFS_NAME, Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					// Storing CREATED stops onCreate from offering the dialog again.
					editor.putString(Const.SHORT_CUT, Const.SHORT_CUT_CREATED);
					editor.commit();
					Toast.makeText(getApplicationContext(),getText(R.string.shortcut_to_creater), Toast.LENGTH_SHORT).show();
				}else if (checkedId == mRadioButtonShortcutNo.getId()){
					SharedPreferences settings = getSharedPreferences(Const.PREFS_NAME, Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					editor.putString(Const.SHORT_CUT, Const.SHORT_CUT_NO_CREATE);
					editor.commit();
					Toast.makeText(getApplicationContext(),getText(R.string.shortcut_no_attention), Toast.LENGTH_SHORT).show();
				}else if (checkedId == mRadioButtonShortcutNext.getId()){
					Toast.makeText(getApplicationContext(),getText(R.string.shortcut_attention_next_time), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
    
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		try {
	        super.onConfigurationChanged(newConfig);
	
	        // Configuration changed to landscape
	        if (this.getResources().getConfiguration().orientation == 
	            Configuration.ORIENTATION_LANDSCAPE) { 
	
	            imageCol = 4;
	
	        } 
	        // Configuration changed to portrait
	        else if (this.getResources().getConfiguration().orientation == 
	            Configuration.ORIENTATION_PORTRAIT) { 
	
	            imageCol = 3;
	        }
	        
	        gridView.setNumColumns(imageCol);
	        // A new adapter rescans R.raw and rebinds the grid so getView runs again with the new
	        // imageCol.
	        gridView.setAdapter(new GridImageAdapter(GridViewActivity.this));
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	
	  /**
	   * Equals Menu.FIRST+3, because Menu.FIRST is 1, so this case matches the "online" item added
	   * in onCreateOptionsMenu.
	   */
	  private static final int MENU_ONLINE = 4;
	  @Override
	    public boolean onCreateOptionsMenu(Menu menu) {
	        // Add commamd
		  	menu.add(Menu.NONE, Menu.FIRST+1, Menu.NONE, getText(R.string.menu_share));
	        menu.add(Menu.NONE, Menu.FIRST+2, Menu.NONE, getText(R.string.menu_help));
	        menu.add(Menu.NONE, Menu.FIRST+3, Menu.NONE, getText(R.string.menu_online));
	        // Exit alone gets order 1 while the others use Menu.NONE (0), so it sorts after them.
	        menu.add(Menu.NONE, Menu.FIRST+4, 1, getText(R.string.menu_exit));
	        return super.onCreateOptionsMenu(menu);
	    }
	  
	  @Override
	    public boolean onOptionsItemSelected(MenuItem item) {
	        boolean returnVal = true;
	        switch (item.getItemId()) {
	            case Menu.FIRST+4 :
	            	exitOptions();
	                break;
	            case Menu.FIRST+1 :
	            	shareOptions(getResources().getString(R.string.weibo_share_something));
	                break;
	            case Menu.FIRST+2 :
	            	Intent intent = new Intent(this,AboutActivity.class);
	            	startActivity(intent);
	                break;
	            case MENU_ONLINE:
                	Intent onlineIntent = new Intent(getApplicationContext(), OnLineActivity.class);
                	startActivity(onlineIntent);
                	break;
                default :
	                returnVal = super.onOptionsItemSelected(item);
	                break;
	        }
	        return returnVal;
	    }
	  
	  private void sendEmail(String strText){
		  // Use the built-in E-Mail application to send email 
		  Intent emailIntent = new Intent(Intent.ACTION_SEND);
		  // The message/rfc822 type, with a chooser, limits the targets to apps that handle email.
		  emailIntent.setType("message/rfc822");
		  emailIntent.putExtra(Intent.EXTRA_SUBJECT,this.getText(R.string.menu_share_confirm));
		  emailIntent.putExtra(Intent.EXTRA_TEXT, strText);
		  startActivity(Intent.createChooser(emailIntent, "Select email application."));
	  }
	  
	  private void sendSMS(String strText){
		  // The smsto: URI with no number opens the messaging app with only the body filled in
		  // from sms_body.
		  Intent smsi=new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
		  smsi.putExtra("sms_body", strText);
		  startActivity(smsi);
	  }
	  
	  public void shareOptions(final String strText){
			View addView = getLayoutInflater().inflate(R.layout.share, null);
			final RadioButton mRadioButtonMsg = (RadioButton)addView.findViewById(R.id.message);
			final RadioButton mRadioButtonMail = (RadioButton)addView.findViewById(R.id.mail);
			final RadioButton mRadioButtonSinaTxt = (RadioButton)addView.findViewById(R.id.sinaTxt);
			final RadioButton mRadioButtonSinaImg = (RadioButton)addView.findViewById(R.id.sinaImg);
			RadioGroup mRadioGroup = (RadioGroup)addView.findViewById(R.id.myRadioGroupShare);
			final AlertDialog alertDialog = new AlertDialog.Builder(GridViewActivity.this).create();
			alertDialog.setTitle(this.getText(R.string.menu_share_confirm));
			alertDialog.setView(addView);
	    	alertDialog.show();
			mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					alertDialog.dismiss();
					if(checkedId== mRadioButtonMsg.getId()){
						sendSMS(strText);
					}else if (checkedId == mRadioButtonMail.getId()){
						sendEmail(strText);
					}else if (checkedId == mRadioButtonSinaTxt.getId()){
						String strTmp = strText;
						// Caps the text at 140 characters: a 200-character text becomes its first
						// 137 characters plus "..." (140).
						if(strText.length() > 140){
							strTmp = strText.substring(0, 137) + "...";
						}
						share2Sina(strTmp,null);
					}else if (checkedId == mRadioButtonSinaImg.getId()){
						// Picture sharing needs mounted external storage; otherwise only a toast
						// is shown and no picker starts.
						if(Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)){
							Intent intent = new Intent();
				            intent.setClass(getApplicationContext(), SharePicActivity.class);
				            startActivityForResult(intent, Const.INT_RESULT);
						}else{
							Toast.makeText(getApplicationContext(), R.string.weibo_save_sdcard_state, Toast.LENGTH_LONG).show();
						}
					}
				}
			});
	  }
	  
	  private void share2Sina(String strText,String strImgPath){
		  // A null or blank path means a text-only share.
		  if(strImgPath == null || strImgPath.trim().length() == 0){
			  shareTxt(strText);
		  }else{
			  shareTxtImg(strText,strImgPath);
		  }
	  }
	  
	  private void shareTxt(final String title){
	      UMSnsService.share(GridViewActivity.this, title, null);
	  }
	  
	  private void shareTxtImg(final String title,String strPicPath){
			BufferedInputStream bis = null;  
		    try{  
		    	// The path is either a numeric raw resource id, which isRawFile reports as raw, or
		    	// a file path ending in an image extension.
		    	if(Const.isRawFile(strPicPath)){
		    		bis = new BufferedInputStream(this.getResources().openRawResource(Integer.valueOf(strPicPath))); 
		    	}else{
		    		bis = new BufferedInputStream(new FileInputStream(strPicPath));  
		    	}
            }  
            catch (IOException e){  
                e.printStackTrace();  
            }  
            Bitmap bmp = BitmapFactory.decodeStream(bis);
            try{
            	if(bis != null) bis.close();
            }catch(IOException e){
            	e.printStackTrace();
            }
            // When no bitmap could be decoded, nothing is shared.
            if(bmp == null){
            	return;
            }
            ByteArrayOutputStream stream = new ByteArrayOutputStream();  
            // The image is re-encoded as PNG, where the quality value has no effect, and the
            // bitmap is recycled right after because only the bytes are passed on.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, stream);  
            byte[] picture = stream.toByteArray();
            if(bmp!=null && !bmp.isRecycled()){
				bmp.recycle();
			}
            UMSnsService.share(GridViewActivity.this, picture, title, null);
	  }
	  
	  @Override  
	  protected void onActivityResult(int requestCode, int resultCode, Intent data){  
	    switch(requestCode){  
	      case Const.INT_RESULT:   
	    	  String strTmpPath = "";
	    	  try{
	    		  // When the picker returns no Intent the call throws, a toast is shown, and
	    		  // strTmpPath stays empty, so nothing is shared.
	    		  strTmpPath = data.getStringExtra(Const.SELECTEDPIC);
	    	  }catch(Exception ex){
	    		  Toast.makeText(this, getResources().getString(R.string.weibo_not_select_pic), Toast.LENGTH_SHORT).show();
	    	  }
	    	  
	    	  if (!TextUtils.isEmpty(strTmpPath)) {
				// The picture is shared with empty text.
				share2Sina("", strTmpPath);
			  }
	    	  // The superclass is called only for this request code; other codes fall through the
	    	  // switch untouched.
	    	  super.onActivityResult(requestCode, resultCode, data);
	    	  break;
	    }  
	  }  
	  
	  @Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			boolean returnVal = false;
			// Back does not close the activity directly; it asks for confirmation first.
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				exitOptions();
				returnVal = true;
			} else {
				returnVal = super.onKeyDown(keyCode, event);
			}
			return returnVal;
		}
	  
	  /**
	   * The dialog's radio buttons are kept in activity fields; choosing exit finishes the
	   * activity, and any other choice only dismisses the dialog.
	   */
	  public void exitOptions(){
			View addView = getLayoutInflater().inflate(R.layout.exit, null);
			mRadioButtonExit = (RadioButton)addView.findViewById(R.id.exit);
			mRadioButtonCancel = (RadioButton)addView.findViewById(R.id.cancel);
			mRadioGroup = (RadioGroup)addView.findViewById(R.id.myRadioGroup);
			final AlertDialog alertDialog = new AlertDialog.Builder(GridViewActivity.this).create();
			alertDialog.setTitle("Exit");
			alertDialog.setView(addView);
	    	alertDialog.show();
			mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					alertDialog.dismiss();
					if(checkedId== mRadioButtonExit.getId()){
						finish();
					}
				}
			});
		}
	    
	    /**
	     * Shows every image found in R.raw in the grid.
	     * */
	    public class GridImageAdapter extends BaseAdapter {
			public ArrayList<Integer> drawableImages;
			private ImageViewExt imageView;
			private Context mContext;
			
			int value;
			Drawable btnDrawable;
			
			public GridImageAdapter(Context c) {
				this.mContext = c;
				
				allResourceIDs(R.raw.class);
			}
			
			/**
			 * Reads every public static int in the given class by reflection and collects the
			 * values in the order getFields returns them; a field that cannot be read is printed
			 * and skipped.
			 */
			private void allResourceIDs(Class<?> c) throws IllegalArgumentException {
			    drawableImages = new ArrayList<Integer>();

			    Field[] fields = c.getFields();
			    for (Field f : fields) {
			        try {
						// For a static field, the object argument of getInt is ignored.
						value = f.getInt(f);
						drawableImages.add(value);
						Log.d("dbg",c.getSimpleName() + ": "+ f.getName() + "=" + value);
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					}
			    }
			            
			}
			
			@Override
			public int getCount() {
				return drawableImages.size();
			}
			
			@Override
			public Object getItem(int position) {
				// The position itself is returned; callers get no resource id from here.
				return position;
			}
			
			@Override
			public long getItemId(int position) {
				return position;
			}
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Only new views get a size: a square of the screen's short side divided by
				// imageCol, minus 6, for example 480/3-6=154 pixels in portrait.
				if (convertView == null) {
					imageView = new ImageViewExt(mContext);
					// In 4-column (landscape) mode the portrait-form height is used, since it is
					// the longer side of the screen.
					if(imageCol == 4){
						imageView.setLayoutParams(new AbsListView.LayoutParams(
								displayMetrics.heightPixels / imageCol - 6, displayMetrics.heightPixels / imageCol - 6));
					}else{
						imageView.setLayoutParams(new AbsListView.LayoutParams(
								displayMetrics.widthPixels / imageCol - 6, displayMetrics.widthPixels / imageCol - 6));
					}
					imageView.setAdjustViewBounds(true);

					imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				} else {
					// A reused view keeps the size it was given when it was created.
					imageView = (ImageViewExt) convertView;
				}

				// getCount equals the list size, so the modulo leaves the position unchanged.
				imageView.setImageResource(drawableImages.get(position % drawableImages.size()));

				return imageView;
			}
		}
	    
	  public class OnItemClick implements AdapterView.OnItemClickListener {
			  //Shows a random "unknown" string when the user selects an image.
			  private Context mContext;
				public OnItemClick(Context c) {
					mContext = c;
				}
				
				@Override
				public void onItemClick(AdapterView parent, View v, int position, long id) {
						// The clicked position is ignored; every click shows a random entry from
						// R.array.unknown.
						String[] waiting = GridViewActivity.this.getResources().getStringArray(R.array.unknown);
						Random random = new Random();
						int arrayId = random.nextInt(waiting.length);
						Toast.makeText(mContext, waiting[arrayId], Toast.LENGTH_SHORT).show();
					
				}
			}
	  
	    }
