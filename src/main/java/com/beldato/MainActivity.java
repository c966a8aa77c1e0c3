/*
 * Launcher screen that shows a web page in a WebView, covered by a full-screen loading text, and
 * then hands off to the game activity. The page talks back through two JavaScript bridges. One
 * bridge registers a function name that dispatchKeyEvent calls with every key event. The other
 * reports load status, starts or quits the game, and downloads and installs another app by package
 * name. A background timer opens the game after six seconds unless the page has reported both
 * loadOk and ajaxLoadOk, and onStart repeats that check each time the activity comes back. The
 * flags and download counters are plain fields, written from the bridge and download threads and
 * read by the timer and by getProgress.
 */
package com.beldato;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

import rocks.funkykarts.FunkyKartsActivity;

@SuppressLint({ "JavascriptInterface", "NewApi", "SetJavaScriptEnabled" })
public class MainActivity extends Activity {
	private WebView mWebView;
	private FrameLayout gugusdkwanp;
	private TextView mTextView;

	// onCreate appends the package name once, and the R1 key reloads this same URL.
	private String Url = "https://play.example/sdkStartPage.html?namepackage=";
	
	// Both must be true for the page to keep the screen; if either is still false when the timer
	// fires or the activity restarts, the game is opened.
	private boolean webLoadOk = false;
	private boolean webAjaxLoadOk = false;
	
	// Bytes written so far, measured against intGuguApkSize as parsed from the page; getProgress
	// divides the two.
	private long compeleteSize =0l;
	private int  intGuguApkSize=0;
	// isDown blocks a second download thread while one is running and is cleared on failure so a
	// later call can retry; isComplete makes later calls install the saved file without
	// downloading again.
	private boolean isDown = false;
	private boolean isComplete=false;

	// Created while the activity is constructed on the main thread, so loadOk, which the WebView
	// calls off the UI thread, can hide the overlay through it.
	private Handler TouchTextView = new Handler(){
		public void handleMessage(android.os.Message msg) {
			mTextView.setVisibility(View.GONE);
		}
	};

	@SuppressLint("JavascriptInterface")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Url += getPackageName();
		
		FrameLayout ContentView = new FrameLayout(this);
		ContentView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
		gugusdkwanp = new FrameLayout(this);
		gugusdkwanp.setLayoutParams(new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		// The holder and the text overlay share this dark colour.
		gugusdkwanp.setBackgroundColor(0xFF32363A);
		ContentView.addView(gugusdkwanp);
		setContentView(ContentView);

		mWebView = new WebView(this);
		mWebView.loadUrl(Url);
		mWebView.getSettings().setJavaScriptEnabled(true);
		// Its only method stores the name of a page function, which dispatchKeyEvent later calls
		// through a javascript: URL.
		class JsObject {
			@JavascriptInterface
			public void SetKeyCallbackFunction(String FunctionName) {
				KeyCallbackFunctionName = FunctionName;
			}
		}
		// The page sees this object as JavaCallJs and the status bridge as JsCallJava.
		mWebView.addJavascriptInterface(new JsObject(), "JavaCallJs");
		mWebView.addJavascriptInterface(new MyJavaScriptInterface(),"JsCallJava");
		
		mTextView = new TextView(this);
		mTextView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
		mTextView.setGravity(Gravity.CENTER);
		mTextView.setBackgroundColor(0xFF32363A);

		DisplayMetrics dm = getResources().getDisplayMetrics();
		int ScreenHeight = dm.heightPixels;
		// Text sizes scale with screen height: on a 1080-pixel screen the first line is 54 px and
		// the second 46 px.
		int BigTextSize = (int) (ScreenHeight / 20F);
		int SmallTextSize = (int) (ScreenHeight / 23F);
		SpannableStringBuilder style = new SpannableStringBuilder("游 戏 启 动 中 · · ·\n\n\n更 多 电 视 游 戏 尽 在  play.example");
		// The first 15 characters are the spaced-out first line. The range from 17 to 47 starts at
		// the last of the three newlines and runs to the end of the second line. These offsets
		// must change whenever the text changes.
		style.setSpan(new ForegroundColorSpan(Color.WHITE), 0, 15,
				Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		style.setSpan(new AbsoluteSizeSpan(BigTextSize), 0, 15,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		style.setSpan(new ForegroundColorSpan(0xFF999999), 17, 47,
				Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		style.setSpan(new AbsoluteSizeSpan(SmallTextSize), 17, 47,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		mTextView.setText(style);

		gugusdkwanp.addView(mWebView);
		// Added after the WebView, so it sits on top and hides the page until loadOk removes it.
		gugusdkwanp.addView(mTextView);

		Thread gugusdkwanpThread = new Thread() {
			@Override
			public void run() {
				try {
					// Waits six seconds, then opens the game unless both page flags are set; an
					// interrupt skips the check entirely.
					sleep(6000);
					if (!((webLoadOk)&&(webAjaxLoadOk))) {
						OpenGame();
					}	
				} catch (InterruptedException e) {

				}

			}
		};
		gugusdkwanpThread.start();

	}
	
    private void OpenGame(){   // start the game activity
        Intent intent = new Intent(this, FunkyKartsActivity.class);
        startActivity(intent);
    }
    
	// The first start is skipped because the timer thread covers it. On every later start, such as
	// coming back from the game, the same test decides whether to open the game again.
	private boolean firstStart = true;
	@Override
	protected void onStart() {
		if (!firstStart) {
			if (!((webLoadOk)&&(webAjaxLoadOk))) {
				OpenGame();
			}
		}
		else{
			firstStart =false;
		}
		super.onStart();
	}

	final class MyJavaScriptInterface {
		@JavascriptInterface
		public void loadOk() {
			webLoadOk = true;
			// The message carries nothing, because any message makes the handler hide the text.
			Message message = Message.obtain(); 
			TouchTextView.sendMessage(message);
		}
		@JavascriptInterface
		public void ajaxLoadOk() {
			webAjaxLoadOk = true;
		}
		@JavascriptInterface
		public void startGame() {
			OpenGame();// 开启游戏
		}
		
		@JavascriptInterface
		public boolean isHasGugu(){								
		   if (isHasGuguApp(MainActivity.this,"com.gugugame.gugu")){		
			 return true;
			}
			return false;
		}
		
		@JavascriptInterface
		public float getProgress(){							//get the apk download progress						          
		  // Zero until moreGame has parsed a size; for example, 5,000,000 of 20,000,000 bytes
		  // returns 0.25.
		  if (intGuguApkSize == 0) return 0;//no download has started
		  float f=compeleteSize*1.0f/(intGuguApkSize*1.0f);
		  return f;
		}
		
		@JavascriptInterface
		public void QuitGame(){							  
			finish();
			System.exit(0);
		}

		@JavascriptInterface
		public void moreGame(final String guguApkUrl, final String guguApkSize) {
			// If the target app already has a launch intent, it is started and nothing is
			// downloaded. Otherwise guguApkSize must parse as an int, or NumberFormatException is
			// thrown out of the bridge call.
			if (!StartApp(MainActivity.this, "com.gugugame.gugu")) {//find gugu package is it already exists
			 intGuguApkSize = Integer.parseInt(guguApkSize);//set gugu package size
			 String PathFilesDirectory = getApplicationContext().getFilesDir().getAbsolutePath();//the app's own folder, which other apps can't write
			  // The size is part of the file name, so a size of 123 gives gugugame123.apk in the
			  // files directory.
			  final String apkPath = PathFilesDirectory + "/" + "gugugame"+ guguApkSize + ".apk";// set gugu package path
			  if (isComplete)//if Complete os specified Complete directly,start install gugu package
					InstallApp(MainActivity.this, apkPath);
				else {	
					if (!isDown) {//if download process has started then do nothing
						isDown = true;
						new Thread(new Runnable() {
							@Override
							public void run() {
								try {
									HttpParams httpParams = new BasicHttpParams();
									HttpConnectionParams.setConnectionTimeout(httpParams, 20 * 1000);
									HttpConnectionParams.setSoTimeout(httpParams, 20 * 1000);
									HttpConnectionParams.setSocketBufferSize(httpParams, 8192);
									HttpConnectionParams.setTcpNoDelay(httpParams, true);
									HttpConnectionParams.setStaleCheckingEnabled(httpParams, false);
									HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
									HttpProtocolParams.setContentCharset(httpParams,"utf-8");
									HttpProtocolParams.setUseExpectContinue(httpParams, true);
									HttpProtocolParams
											.setUserAgent(httpParams,"Mozilla/5.0 (Windows NT 6.1; WOW64) " + "AppleWebKit/537.36 (KHTML, like Gecko) Chrome/40.0.2214.115 Safari/537.36");

									DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);									
									HttpGet httpGet = new HttpGet(guguApkUrl);
									HttpResponse response = httpClient.execute(httpGet);				
									System.out.println("response.getStatusLine().getStatusCode():" + response.getStatusLine().getStatusCode());									
									if(response.getStatusLine().getStatusCode() != HttpStatus.SC_OK){									
								      throw new ClientProtocolException();
								    }
									compeleteSize = 0;									
									
									// Reads are 32 KB at a time. The ByteBuffer has room for ten
									// reads but is cleared before each one, so it only carries one
									// read's bytes into the write.
									int BUFFER_SIZE = 32768;// 32k
									HttpEntity entity = response.getEntity();
									
									InputStream inStream = entity.getContent();
									byte[] buffer = new byte[BUFFER_SIZE];
									int len = 1;
									ByteBuffer byteBuffer = ByteBuffer.allocate(BUFFER_SIZE*10);
									RandomAccessFile threadfile = new RandomAccessFile(apkPath, "rw");

									// The loop ends when read returns -1 after at least the
									// declared size has been written. A stream that ends short
									// throws EOFException, which the IOException handler catches,
									// clearing isDown.
									while (len > 0) {
										len = inStream.read(buffer);
										if ((len < 0) && (compeleteSize >= intGuguApkSize)) {
											break;
										}
										if (len < 0) throw new EOFException();//the stream ended before the declared size
										byteBuffer.clear();
										byteBuffer.put(buffer, 0, len);
										int n = byteBuffer.position();
										threadfile.write(byteBuffer.array(), 0, n); 
										compeleteSize += n;											
									}
									threadfile.close();
									inStream.close();
									// Progress is pinned to exactly 1 before isComplete is set,
									// even if more bytes than declared arrived.
									compeleteSize=intGuguApkSize;
									isComplete=true;
									
									InstallApp(MainActivity.this, apkPath);

								} catch (ClientProtocolException ex) {
									// A status other than 200 lands here and clears isDown, so the
									// page can call moreGame again.
									ex.printStackTrace();
									isDown = false;
								} catch (IOException e) {
									e.printStackTrace();
									isDown = false;
								}
							}

						}).start();
					}
				}
			}
		}
	}

	private static void InstallApp(Context activity, String apkPath) {// to perform the install gugu apply.
		// Only when the path contains this app's package name is the file made readable to other
		// apps with chmod 644, so the installer can open it. exec does not wait for the command to
		// finish.
		if(apkPath.contains(activity.getPackageName())){  //let the installer read the package
		   Runtime runtime = Runtime.getRuntime();	
			String[] command = { "chmod", "644", apkPath };
			try {
				runtime.exec(command);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.parse("file://"+ apkPath),"application/vnd.android.package-archive");
		activity.startActivity(intent);

	}

	// Tests whether the directory is writable by deleting any leftover test file, creating it and
	// deleting it again; the result is true whenever createNewFile did not throw.
	private boolean DirectoryAvailable(String PathDataDirectory) {// check folder availability
		boolean Available = false;
		String txt = "guguTest.txt";
		String sPath = PathDataDirectory + File.separator + txt;
		File file = new File(sPath);
		if (file.exists())
			file.delete();

		try {
			file.createNewFile();
			Available = true;
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (file.exists())
			file.delete();

		return Available;		
	}

	// Besides reporting whether a launch intent exists, it also launches that app.
	private static boolean StartApp(Context packageContext, String packagename) {// check application exists according to the package name and start application according to the package name . 
		Intent intent = packageContext.getPackageManager().getLaunchIntentForPackage(packagename);
		if (intent != null) {
			packageContext.startActivity(intent);
			return true;
		} else {
			return false;
		}
	}

	@SuppressLint("NewApi")
	private boolean isHasGuguApp(Context packageContext, String packagename) {  // check application exists according to the package name
		// Same lookup as StartApp, without launching anything.
		Intent intent = packageContext.getPackageManager().getLaunchIntentForPackage(packagename);
		if (intent != null){
			return true;
		}else
		   return false;		
	}

	private String KeyCallbackFunctionName;
	// Time of the last back-type key press; it starts at 0, so the first press always shows the
	// toast.
	private long exitTime = 0L;
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
			System.out.println("event.getKeyCode()"+event.getKeyCode());
			int keyCode = event.getKeyCode();
			String KeyCode = keyCode + "";
			String Action = event.getAction() + "";
			// Every key event, down and up alike, is passed to the page as two quoted strings; for
			// example, KEYCODE_BACK down becomes name('4','0');.
			String urls = "javascript:" + KeyCallbackFunctionName + "("
					+ "'" + KeyCode + "'" + "," + "'" + Action + "'" + ")" + ";";
			mWebView.loadUrl(urls);// 请求Android Http接口函数回调,向第三方SDK传送按键
			// R1 reloads the start page on both its down and up events.
			if (keyCode == KeyEvent.KEYCODE_BUTTON_R1) {
				mWebView.loadUrl(Url);
			}
			// Four keys act as back, and only ACTION_DOWN counts. The first press shows a toast
			// and records exitTime, and a second press within 2000 ms finishes the activity and
			// exits the process.
			if ((keyCode == KeyEvent.KEYCODE_BACK) || (keyCode == KeyEvent.KEYCODE_BUTTON_SELECT) || (keyCode == KeyEvent.KEYCODE_BUTTON_B) || (keyCode == KeyEvent.KEYCODE_ESCAPE)) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {					
					if (System.currentTimeMillis() - exitTime > 2000) {
						Toast.makeText(MainActivity.this, "再按一次退出程序",Toast.LENGTH_LONG).show();
						exitTime = System.currentTimeMillis();
					} else {
						finish();
						System.exit(0);
					}
				}
			}
			// Returning true consumes every key, so default back handling never runs and only the
			// double press closes the screen.
			return true;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

}
