/*
 * Shows a remote page in a WebView with back, forward and share controls. onCreate first probes
 * the online URL with tryOnLine and loads either that page or the url_404 page. The CheckView
 * client then keeps every link inside the view and shows or hides the shared progressDialog as
 * pages start and finish. MyWebChromeClient turns page alerts and confirms into native dialogs.
 * Sharing starts in shareOptions, which routes to SMS, mail or UMSnsService; the picture route
 * goes through SharePicActivity and comes back in onActivityResult under Const.INT_RESULT before
 * reaching share2Sina.
 */
package com.norbezo.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Environment;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.api.sns.UMSnsService;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * 网页展示
 */
public class OnLineActivity extends Activity {

	private WebView onLineWebView = null;
	/**
	 * Created in onCreate before the WebView clients are attached, so CheckView can always rely on
	 * it existing when a page starts or finishes.
	 */
	public ProgressDialog progressDialog;
    private ClipboardManager clipboard;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.online);
		
		// 随机弹出一句话
		final String[] waiting = getResources().getStringArray(R.array.weibo_entrence);
		Random random = new Random();
		// nextInt(length) yields an index from 0 to length-1, so the weibo_entrence array must not
		// be empty; nextInt(0) throws IllegalArgumentException.
		int arrayId = random.nextInt(waiting.length);
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(waiting[arrayId]);

		onLineWebView = (WebView) findViewById(R.id.online_webView);
		// JavaScript is on and may open windows by itself, and LOAD_NO_CACHE makes every load go
		// to the network instead of reusing stored copies.
		onLineWebView.getSettings().setJavaScriptEnabled(true);
		onLineWebView.getSettings().setDefaultTextEncodingName("utf-8");
		onLineWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE); // 不使用缓存
		onLineWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		onLineWebView.setWebViewClient(new CheckView());
		onLineWebView.setWebChromeClient(new MyWebChromeClient());

		// 首先尝试上网，如果成功则加载页面，否则加载错误页面
		// The probe runs on its own thread, as the main thread may not use the network, and the
		// page is loaded back on the main thread: the online URL only after it answered HTTP 200;
		// any other outcome shows the url_404 page instead.
		new Thread(new Runnable() {
			public void run() {
				final boolean online = tryOnLine(getText(R.string.url_online).toString());
				runOnUiThread(new Runnable() {
					public void run() {
						try{
							if(online){
								onLineWebView.loadUrl(getText(R.string.url_online).toString());
							}else{
								onLineWebView.loadUrl(getText(R.string.url_404).toString());
							}
						}catch(Exception e){
							Toast.makeText(OnLineActivity.this, R.string.check_hint, Toast.LENGTH_LONG).show();
						}
					}
				});
			}
		}).start();

		//分享
		TextView tvShare = (TextView) findViewById(R.id.online_rl_share);
		tvShare.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				shareOptions(getText(R.string.share_anything).toString());
			}
		});
		//上一个
		TextView tvBefore = (TextView) findViewById(R.id.online_rl_before);
		tvBefore.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Mirrors the hardware back key in onKeyDown: it steps back through the page
				// history and closes the activity only when there is no history left.
				if(onLineWebView.canGoBack()){
					onLineWebView.goBack();
				}else{
					finish();
				}
			}
		});
		//下一个
		TextView tvNext = (TextView) findViewById(R.id.online_rl_next);
		tvNext.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// With no forward history the click does nothing.
				if(onLineWebView.canGoForward()){
					onLineWebView.goForward();
				}
			}
		});
	}

	
	/** 分享信息 **/
	public void shareOptions(final String strText) {
		View shareView = getLayoutInflater().inflate(R.layout.share, null);
		final RadioButton mRadioButtonMsg; // 分享:短信
		final RadioButton mRadioButtonMail; // 分享:邮件
		final RadioButton mRadioButtonSinaTxt; // 分享:新浪微博
		final RadioButton mRadioButtonSinaImg; // 分享:新浪微博 图片
		mRadioButtonMsg = (RadioButton) shareView.findViewById(R.id.message);
		mRadioButtonMail = (RadioButton) shareView.findViewById(R.id.mail);
		mRadioButtonSinaTxt = (RadioButton) shareView.findViewById(R.id.sinaTxt);
		mRadioButtonSinaImg = (RadioButton) shareView.findViewById(R.id.sinaImg);
		final RadioGroup mRadioGroup;// 分享方式选项
		mRadioGroup = (RadioGroup) shareView
				.findViewById(R.id.myRadioGroupShare);
		// 自定义模态对话框
		final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle(getText(R.string.menu_share_confirm));
		alertDialog.setView(shareView);
		alertDialog.show();
		// Each choice dismisses the dialog first, so one opening of the dialog leads to at most
		// one share action.
		mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				alertDialog.dismiss();
				if(checkedId == mRadioButtonMsg.getId()) {
					sendSMS(strText);
				} else if(checkedId == mRadioButtonMail.getId()) {
					sendEmail(strText);
				} else if(checkedId == mRadioButtonSinaTxt.getId()) {
					// 如果字数大于140字则取前137个字并加上省略号
					String strTmp = strText;
					// Keeps the text within 140 characters; for a 200-character text, the first
					// 137 characters plus "..." make exactly 140.
					if(strText.length() > 140){
						strTmp = strText.substring(0, 137)+"...";
					}
					share2Sina(strTmp, null);
				}else if(checkedId == mRadioButtonSinaImg.getId()){
					// 检测sd是否可用
					String sdStatus = Environment.getExternalStorageState();
					// The picture route needs mounted external storage; otherwise only a hint is
					// shown and no picker opens.
					if(!sdStatus.equals(Environment.MEDIA_MOUNTED)) { // 检测sd是否可用
						Toast.makeText(getApplicationContext(), R.string.weibo_save_sdcard_state, Toast.LENGTH_LONG).show();
					}else{
						// 选择张图片
						Intent it = new Intent();
						it.setClass(getApplicationContext(), SharePicActivity.class);
						// Const.INT_RESULT must match the case in onActivityResult, which reads
						// the chosen path and shares it.
						startActivityForResult(it, Const.INT_RESULT);
					}
				}
			}
		});
	}
	private void copyMsg(String content){
		clipboard.setText(content);
	}
	private void sendEmail(String content){
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		// The message/rfc822 type limits the chooser to apps that handle mail.
		emailIntent.setType("message/rfc822");// 设定邮件格式
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getText(R.string.mail_title));// 设置主题
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, content);// 设置内容
		startActivity(Intent.createChooser(emailIntent,"Select email application."));// 选择邮件客户端
	}
	private void sendSMS(String content){
		// An smsto: URI with no number opens the SMS composer, and sms_body fills in the text.
		Intent it = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
		it.putExtra("sms_body", content);
		startActivity(it);
	}
	private void share2Sina(String content, String strPicPath){
		// A null, empty or blank path means a text-only share; any other path is read as a
		// picture.
		if(strPicPath == null || strPicPath.trim().length()==0){
			shareTxt(content);
		}else{
			shareTxtImg(content, strPicPath);
		}
	}
	private void shareTxt(String content){
		UMSnsService.share(this, content, null);
	}
	private void shareTxtImg(String content, String strPicPath){
		// 图片的路径 获得需要分享的图片
		BufferedInputStream bis = null;
		try {
			// When Const.isRawFile accepts the path, the path string is parsed as an integer raw
			// resource id rather than used as a file name.
			if(Const.isRawFile(strPicPath)){// 如果该路径是raw界面的值则资源是本地
				bis = new BufferedInputStream(getResources().openRawResource(Integer.valueOf(strPicPath)));
			}else{
				bis = new BufferedInputStream(new FileInputStream(strPicPath));
			}
		} catch (IOException e) {
			e.printStackTrace();
		} 
		// 通过bis得到bitmap
		Bitmap bmp = BitmapFactory.decodeStream(bis);
		try {
			if (bis != null) bis.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// 图片无法读取时不分享
		if (bmp == null){
			// Nothing is shared when the stream gives no decodable bitmap.
			return;
		}
		// 将bitmap压缩成png图片
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// The bitmap is re-encoded as PNG, which ignores the quality value, and only the resulting
		// bytes are passed to UMSnsService.
		bmp.compress(Bitmap.CompressFormat.PNG, 100, stream);
		// 待分享的图片
		byte[] picture = stream.toByteArray();
		// 回收
		if (bmp != null && !bmp.isRecycled()){
			// The bitmap can be recycled here because only the byte array is used after this
			// point.
			bmp.recycle();
		}
		UMSnsService.share(this, picture, content, null);
	}
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case Const.INT_RESULT: // 微博 选择图片
			// 返回选择的图片路径
			String strTmpPath = "";
			try{
				// If the picker returns no Intent, data is null and this call throws; the catch
				// shows a hint, strTmpPath stays empty, and the check below skips the share.
				strTmpPath = data.getStringExtra(Const.SELECTEDPIC);
			}catch (Exception e) {
				Toast.makeText(OnLineActivity.this, getResources().getString(R.string.weibo_not_select_pic), Toast.LENGTH_SHORT).show();
			}
			if(!TextUtils.isEmpty(strTmpPath)){
				// The picture is shared with empty text.
				share2Sina("", strTmpPath);
			}
			super.onActivityResult(requestCode, resultCode, data);
			break;
		default:
		}
	}


	/** 可连接 上网 **/
	private Boolean tryOnLine(String strUrl){
		try{
			// First step: open a plain connection with a 7-second connect timeout; any failure
			// here, such as a bad URL or no network, returns false at once.
			URL url = new URL(strUrl);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(7000);
			connection.connect();
			connection.disconnect();
		}catch (Exception e) {
			return false;
		}
		// Second step: a full GET, where only status 200 counts as online; other codes and any
		// exception fall through to false.
		HttpGet httpGet = new HttpGet(strUrl);
		HttpClient httpClient = new DefaultHttpClient();
		try {
			HttpResponse response = httpClient.execute(httpGet);
			if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
				return true;
			}
		} catch (Exception e) {
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		return false;
	}

	// 录入流，返回字符串
	public String convertToString(InputStream inputStream) {
		StringBuffer string = new StringBuffer();
		BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
		try {
			String line = "";
			// Each line gets a trailing newline, so the result always ends with one even if the
			// input did not; an IOException stops reading and returns what was read so far.
			while ((line = reader.readLine()) != null) {
				string.append(line + "\n");
			}
		} catch (IOException e) {
		}
		return string.toString();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isConsumed = true;
		// Back walks the WebView history first and closes the activity only when that history is
		// empty; all other keys go to the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && onLineWebView.canGoBack()) {
			onLineWebView.goBack();
		} else if(keyCode == KeyEvent.KEYCODE_BACK && !onLineWebView.canGoBack()){
			//关闭当前页面
			finish();
		} else {
			isConsumed = super.onKeyDown(keyCode, event);
		}
		return isConsumed;
	}

	@Override
	protected void onDestroy() {
		progressDialog.dismiss();
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids 2 and 3 must match the ids checked in onOptionsItemSelected.
		menu.add(Menu.NONE,2,Menu.NONE, getText(R.string.menu_help));
		menu.add(Menu.NONE,3,1, getText(R.string.menu_back));
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		boolean isConsumed = true;
		// Id 2 opens AboutActivity and id 3 closes this activity; any other id is left to the
		// default handling.
		if(id == 2){
			Intent intent = new Intent(OnLineActivity.this, AboutActivity.class);
			startActivity(intent);
		}else if(id == 3){
			finish();
		}else{
			isConsumed = super.onOptionsItemSelected(item);
		}
		return isConsumed;
	}
	
	/** 加载对话框 **/
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		// The string resource id R.string.loading serves as the dialog id, and the message is
		// picked at random from the entrence array, which must not be empty.
		if(id == R.string.loading){
			// 从资源文件中随机取得一个字符串
			final String[] waiting = getResources().getStringArray(R.array.entrence);
			Random random = new Random();
			int arrayId = random.nextInt(waiting.length);
			
			ProgressDialog dialogProgress = new ProgressDialog(this);
			dialogProgress.setMessage(waiting[arrayId]);
			dialog = dialogProgress;
		}else{
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}
	
	private class CheckView extends WebViewClient {
		@Override
		public void onPageFinished(WebView view, String url) {
			// Dismisses the dialog that onPageStarted showed; the isShowing check covers finishes
			// that had no matching start.
			if(progressDialog.isShowing()){
				progressDialog.dismiss();
			}
			super.onPageFinished(view, url);
		}
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// The dialog is not shown while the activity is finishing, since a dialog cannot be
			// attached to a window that is going away.
			if(!progressDialog.isShowing() && !isFinishing()){
				progressDialog.show();
			}
			super.onPageStarted(view, url, favicon);
		}
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String strUrl) {
			// Every link is loaded in this same view, and returning true stops the system from
			// handing the URL to another app.
			view.loadUrl(strUrl);
			return true;
		}
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {
			// Cancelling stops loading any page whose certificate check failed.
			handler.cancel();// 证书无效时取消加载
		}
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			// A failed load is replaced by the url_404 page inside the same view.
			view.loadUrl(getText(R.string.url_404).toString());
			super.onReceivedError(view, errorCode, description, failingUrl);
		}
	}
	private class MyWebChromeClient extends WebChromeClient{
		@Override
		public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
			// The JsResult must be confirmed or cancelled, or the page script waits for it; OK
			// confirms, and Cancel, the back key or a tap outside cancels.
			new AlertDialog.Builder(OnLineActivity.this).setTitle("App Titler").setMessage(message).setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
					result.confirm();
				}
			}).setNegativeButton(android.R.string.cancel, new AlertDialog.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
					result.cancel();
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener(){
				public void onCancel(DialogInterface dialog) {
					result.cancel();
				}
			}).create().show();
			// Returning true tells the WebView that the alert is handled here, so it shows no
			// dialog of its own.
			return true;
		}
		@Override
		public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
			new AlertDialog.Builder(OnLineActivity.this).setTitle("App Titler").setMessage(message).setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
					result.confirm();
				}
			}).setNegativeButton(android.R.string.cancel, new AlertDialog.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
					result.cancel();
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener(){
				public void onCancel(DialogInterface dialog) {
					result.cancel();
				}
			}).create().show();
			return true;
		}
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// WebView reports progress from 0 to 100 while the window progress bar runs from 0 to
			// 10000, so 50 percent becomes 5000.
			OnLineActivity.this.getWindow().setFeatureInt(Window.FEATURE_PROGRESS, newProgress*100);
			super.onProgressChanged(view, newProgress);
		}
	}
}
