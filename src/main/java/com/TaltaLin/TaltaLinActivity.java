/*
 * Base activity that checks the server for a newer package at startup, stores device identifiers
 * and flags in shared preferences, builds an options menu, and unlocks a registered mode when the
 * points balance is high enough. All network work runs on worker threads that end by sending
 * exactly one Message (what 2, obj a String) to a Handler created on the main thread, so every UI
 * change happens in a handler. The update path goes from versionhandler to downLoadFilewithtips to
 * downloadhandler, which checks the package signature before opening the installer. The preference
 * file "taltalin" is read back through getprefer, which returns "nil" for missing keys.
 */
package com.TaltaLin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.TaltaLin.iGrammar.Feedbacks;
import com.TaltaLin.iGrammar.R;
import com.TaltaLin.iGrammar.Subjects;
import com.waps.AdView;
import com.waps.AppConnect;
import com.waps.UpdatePointsNotifier;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class TaltaLinActivity extends Activity implements UpdatePointsNotifier {

	/**
	 * Ids start at Menu.FIRST + 100 so they cannot collide with the literal ids 1 and 2 used for
	 * the rating and upgrade items.
	 */
	private static final int MENU_SU = (Menu.FIRST + 100);
	private static final int MENU_ERR = (Menu.FIRST + 101);
	private static final int MENU_FAV = (Menu.FIRST + 102);
	/**
	 * Points needed to register, parsed from a string resource in onCreate; a non-numeric resource
	 * makes parseInt throw there and abort creation.
	 */
	protected int price;
	protected String tag;
	protected ProgressDialog progressDialog;
	public String imei, iccid;
	/**
	 * Set by init(); the update package is downloaded into this folder, and the field is null
	 * before init runs.
	 */
	protected String SD_CARD_TEMP_PATH;
	/**
	 * title and msg carry the text from showMessageBox to mUpdateResults; if two calls come before
	 * the runnable runs, the later text is shown twice.
	 */
	private CharSequence title;
	private CharSequence msg;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// The request has no params and a null encoding; onCreate carries on at once, and the
			// reply reaches versionhandler later.
			sendParamsPost("http://" + getString(R.string.server) + "/" + getString(R.string.ctrl) + "/version",
					null, null, versionhandler);
		} catch (Exception e) {
			e.printStackTrace();
		}
        tag=getResources().getString(R.string.app_name);
    	//产品相关
    	String name=getResources().getString(R.string.yyid);
    	String psw=getResources().getString(R.string.yypsw);    
    	price=Integer.parseInt(getString(R.string.price));
    	// Both identifiers are committed to preferences so other code can read them through
    	// getprefer, as reg does with "iccid".
    	imei=((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).getDeviceId(); 
    	setprefer("imei", imei);
    	iccid=((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).getSimSerialNumber(); 
    	setprefer("iccid", iccid);
    	// init runs last, so SD_CARD_TEMP_PATH is unset during the earlier steps.
    	init();
	}

	public void init() {
		// The parent is created first because isFolderExists makes only one directory level; the
		// results are ignored.
		SD_CARD_TEMP_PATH = "/sdcard/.TaltaLin" + "/" + getPackageName();
		isFolderExists("/sdcard/.TaltaLin");
		isFolderExists(SD_CARD_TEMP_PATH);

	}

	public void showad(LinearLayout adlayout) {

		AdView adview = new AdView(this, adlayout);
		adview.DisplayAd();
		// getprefer gives "nil" until getUpdatePoints writes "true", so the ad stays visible until
		// then; the ad is still requested before the layout is hidden.
		if(getprefer("registed").equals("true")){
			adlayout.setVisibility(View.GONE);
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// When the deof resource is "yes", the rating and upgrade items are left out of the menu.
		if(!getString(R.string.deof).equals("yes")){
			menu.add(0, 1, 0, "完善与成长离不开小伙伴的支持，去评分");	
			menu.add(0, 2, 0, String.valueOf(price) + "积分升级注册版(无广告)");
		}
		menu.add(0, MENU_SU, 0, "交流区");
		menu.add(0, MENU_ERR, 0, "错题集");
		menu.add(0, MENU_FAV, 0, "收藏题集");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean processed = true;
		int itemid = item.getItemId();
		switch (itemid) {

		case MENU_SU:
			startActivity(new Intent(this, Feedbacks.class));
			break;
		case MENU_ERR:
			// The preference is committed before startActivity, so it is already stored when
			// Subjects starts.
			setprefer("stype", "e");
			startActivity(new Intent(this, Subjects.class));
			break;
		case MENU_FAV:
			setprefer("stype", "f");
			startActivity(new Intent(this, Subjects.class));
			break;
		case 1:
			Uri uri = Uri.parse("market://details?id=" + getPackageName());
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(it);
			break;
		case 2:
			reg();
			break;
		default:
			// Returning false lets the framework handle ids this switch does not know.
			processed = false;
			break;

		}

		return processed;
	}

	/**
	 * Posted through mHandler, so the dialog is always built on the main thread; any exception
	 * while building it is caught and dropped.
	 */
	final Runnable mUpdateResults = new Runnable() {
		public void run() {
			try {
				new AlertDialog.Builder(TaltaLinActivity.this)
						.setTitle(title)
						.setMessage(msg)
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										// Only the failure dialog from getUpdatePoints opens the
										// offers wall when OK is pressed, giving the user a way to
										// earn points.
										if(title.equals("积分消费失败")){
											showoffer();
										}
									}
								}).show();
			} catch (Exception e) {

			}
		}
	};

	// ////////////////////计分墙

	private void showoffer() {
		AppConnect.getInstance(this).showOffers(this);

	}

	// //////辅助方法
	protected void showMessageBox(String t, String m) {
		// Safe to call from a worker thread or a library callback, because only the post to
		// mHandler touches the UI.
		title = t;
		msg = m;
		mHandler.post(mUpdateResults);
	}

	/**
	 * Created when the activity is built on the main thread, so the runnables posted to it run on
	 * the main looper.
	 */
	final Handler mHandler = new Handler();

	/**
	 * Returns true if the folder already exists or was just made; mkdir creates only the last path
	 * segment, so a missing parent gives false.
	 */
	static boolean isFolderExists(String strFolder) {
		File file = new File(strFolder);
		if (!file.exists()) {
			if (file.mkdir()) {
				return true;
			} else
				return false;
		}
		return true;
	}

	public void t(String str) {
		Toast.makeText(getApplicationContext(), str, Toast.LENGTH_LONG).show();
	}

	public void d(String str) {
		Log.d(this.tag, "▇▇▇" + this.tag + "▇▇▇" + str);
	}

	public void i(String str) {
		Log.i(this.tag, "▇▇▇" + this.tag + "▇▇▇" + str);
	}

	void openFile(File f) {
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(android.content.Intent.ACTION_VIEW);

		// Package MIME type, so the system installer handles the file.
		String type = "application/vnd.android.package-archive";
		/* 设置intent的file与MimeType */
		intent.setDataAndType(Uri.fromFile(f), type);
		startActivity(intent);
	}

	protected void downLoadFilewithtips(final String url,
			final String filename, final String path, final Handler handler) {
		// The finally block always sends "done", even after an exception, so downloadhandler
		// always reaches its completion branch.
		final Thread downHttpFileThread = new Thread() {
			@Override
			public void run() {
				try {
					downLoadFile(url, filename, path, handler);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					android.os.Message msg = handler.obtainMessage(2, 1, 1,
							"done");
					handler.sendMessage(msg);
				}
			}
		};
		downHttpFileThread.start();
	}

	/**
	 * The File is returned whether or not anything was written; path must end with a separator
	 * because filename is appended directly.
	 */
	protected File downLoadFile(String httpUrl, String filename, String path,
			Handler handler) {
		File folder = new File(path);
		if (!folder.exists()) {
			folder.mkdir();
		}
		final File file = new File(path + filename);

		// 取得inputStream，并将流中的信息写入SDCard
		try {
			URL url = new URL(httpUrl);
			try {
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				int theTotal = conn.getContentLength();
				int current = 0;
				long startTime = Calendar.getInstance().getTimeInMillis();
				InputStream is = conn.getInputStream();
				FileOutputStream fos = new FileOutputStream(file);
				int numRead;
				byte buf[] = new byte[256];
				conn.connect();
				double count = 0;
				// For status codes of 400 or above the loop is skipped, so the file stays empty
				// and the streams are just closed.
				if (conn.getResponseCode() < 400) {
					while (true) {
						if (count > 100) {
							break;
						}
						if (is == null) {
							break;
						}
						numRead = is.read(buf);
						if (numRead <= 0) {
							break;
						}
						current += numRead;
						DecimalFormat fmt = new DecimalFormat("0.##");
						// Integer division throughout: after 2 s with 51200 bytes read and a total
						// of 102400, speed is 51200/2/1024 = 25 and the text reads
						// "50%(100/50kb)".
						long seconds = (Calendar.getInstance().getTimeInMillis() - startTime) / 1000;
						long speed = 0;
						if (seconds > 0)
							speed = current / seconds / 1024;
						// Each chunk of up to 256 bytes sends one progress message before the
						// chunk is written.
						android.os.Message msg = handler.obtainMessage(
								2,
								1,
								1,
								fmt.format((double) current / theTotal * 100)
										+ "%" + "(" + theTotal / 1024 + "/"
										+ current / 1024 + "kb)\n" + "速度:"
										+ speed + "kb/s" + " 耗时:"
										+ seconds);
						handler.sendMessage(msg);
						fos.write(buf, 0, numRead);
					}
				}
				conn.disconnect();
				fos.close();
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		}
		return file;
	}

	/**
	 * Gives "" when the version name is empty or the lookup throws, so callers can call equals
	 * without a null check.
	 */
	public static String getAppVersionName(Context context) {
		String versionName = "";
		try {
			// ---get the package info---
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			versionName = pi.versionName;
			if (versionName == null || versionName.length() <= 0) {
				return "";
			}
		} catch (Exception e) {
			Log.e("VersionInfo", "Exception", e);
		}
		return versionName;
	}

	public String getprefer(String key) {
		// Mode 0 is private to the app; every key shares this one file, and "nil" marks a key
		// never set.
		SharedPreferences preferences = getSharedPreferences("taltalin", 0);
		return preferences.getString(key, "nil");
	}

	public void setprefer(String key, String value) {
		SharedPreferences preferences = getSharedPreferences("taltalin", 0);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(key, value);
		// commit writes synchronously, so the value is on disk before the caller goes on.
		editor.commit();
	}
	/**
	 * Static and free of activity state; the handler gets the body lines joined without newlines,
	 * or "" when the status is not 200 or an I/O error occurs.
	 */
	public static void sendParamsPost(final String path,
			final Map<String, String> params, final String encoding,
			final Handler handler) throws Exception {
		Thread sendthread = new Thread() {
			@Override
			public void run() {
				StringBuilder builder = new StringBuilder();
				List<NameValuePair> pairs = new ArrayList<NameValuePair>();
				if (params != null && !params.isEmpty()) {
					for (Map.Entry<String, String> entry : params.entrySet()) {
						pairs.add(new BasicNameValuePair(entry.getKey(), entry
								.getValue()));
					}
				}
				UrlEncodedFormEntity entity = null;
				try {
					// With a null encoding, the form entity uses HttpClient's default charset.
					entity = new UrlEncodedFormEntity(pairs, encoding);
					HttpPost request = new HttpPost(path);
					request.setEntity(entity);
					DefaultHttpClient httpClient = new DefaultHttpClient();
					HttpResponse response = httpClient.execute(request);
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						BufferedReader in = new BufferedReader(
								new InputStreamReader(response.getEntity()
										.getContent()));
						String line = in.readLine();
						while (line != null) {
							builder.append(line);
							line = in.readLine();
						}
						in.close();
					}
					// A new client is made for each call and its connection manager is shut down
					// afterwards, so no connections are reused.
					httpClient.getConnectionManager().shutdown();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					android.os.Message msg = handler.obtainMessage(2, 1, 1,
							builder.toString());
					handler.sendMessage(msg);
				}
			}
		};
		sendthread.start();
	}

	private Handler versionhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// An empty reply makes the JSONObject constructor throw JSONException, which is
			// caught, so nothing is shown.
			String reply = msg.obj.toString();
			try {
				JSONObject json = new JSONObject(reply);
				boolean doupdate=false;
				// In deof mode an update is also offered when updatenow equals "updatenow", even
				// if the versions match; otherwise only a mismatch counts, e.g. installed "1.2"
				// against cur "1.3".
				if(getString(R.string.deof).equals("yes")){
					if(!getAppVersionName(getApplicationContext()).equals(
							json.getString("cur"))||json.getString("updatenow").equals("updatenow")){
						doupdate=true;
					}	
				}else{
					if(!getAppVersionName(getApplicationContext()).equals(
							json.getString("cur"))){
						doupdate=true;
					}	
				}
				if (doupdate) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							TaltaLinActivity.this);
					builder.setMessage(json.getString("msg"));
					builder.setTitle("提示");
					builder.setPositiveButton("确认",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// The dialog is indeterminate and cannot be cancelled, and it
									// must exist before the download starts because
									// downloadhandler updates and dismisses it.
									progressDialog = ProgressDialog.show(
											TaltaLinActivity.this, "提示",
											"下载中，请尽量使用wifi或者3g网络...", true,
											false);
									// The URL and the filename both come from ctrl, so
									// downloadhandler can rebuild the same path, SD_CARD_TEMP_PATH
									// + "/" + ctrl + ".apk".
									downLoadFilewithtips("http://"
											+ getString(R.string.server) + "/"
											+ getString(R.string.ctrl) + "/"
											+ getString(R.string.ctrl) + ".apk",
											getString(R.string.ctrl) + ".apk",
											SD_CARD_TEMP_PATH + "/",
											downloadhandler);
								}
							});
					builder.setNegativeButton("迟点再说",
							new android.content.DialogInterface.OnClickListener() {
								public void onClick(
										android.content.DialogInterface dialog,
										int whichButton) {
								}
							});
					AlertDialog alert = builder.create();
					alert.show();
				} else {
					// Registered users get isayr and others get isay, each shown icount times; an
					// icount of "3" gives three toasts, and "nil" turns the text off.
					if(getprefer("registed").equals("true")){
						if (!json.getString("isayr").equals("nil")) {
							for (int i = 0; i < Integer.parseInt(json
									.getString("icount")); i++) {
								t(json.getString("isayr"));
							}
						}
					}else{
						if (!json.getString("isay").equals("nil")) {
							for (int i = 0; i < Integer.parseInt(json
									.getString("icount")); i++) {
								// Unregistered users in deof mode still run the loop, but no toast
								// is shown.
								if(!getString(R.string.deof).equals("yes")){
									t(json.getString("isay"));
								}
							}
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};
	private Handler downloadhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String progress = msg.obj.toString();
			// The progress strings from downLoadFile always contain "%", so only the completion
			// message equals "done".
			if (progress.equals("done")) {
				File f = new File(SD_CARD_TEMP_PATH + "/"
						+ getString(R.string.ctrl) + ".apk");
				// The installer opens only when the archive's signatures match this app's;
				// otherwise the file is deleted and a toast is shown.
				if (hasOwnSignature(f)) {
					openFile(f);
				} else {
					f.delete();
					t("安装包校验失败，请稍后重试");
				}
				progressDialog.dismiss();
			} else {
				progressDialog.setMessage("进度:" + progress);
			}
		}
	};
	private boolean hasOwnSignature(File f) {
		try {
			PackageManager pm = getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(
					f.getAbsolutePath(), PackageManager.GET_SIGNATURES);
			if (archive == null || archive.signatures == null
					|| archive.signatures.length == 0) {
				return false;
			}
			PackageInfo own = pm.getPackageInfo(getPackageName(),
					PackageManager.GET_SIGNATURES);
			// Arrays.equals compares the signature arrays element by element, so the order and
			// count must match as well.
			return Arrays.equals(archive.signatures, own.signatures);
		} catch (Exception e) {
			return false;
		}
	}
	private Handler reghandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			
		}
	};
	
	/**
	 * The IMEI fills the name, imei, password and confirmation fields; userinithandler stores the
	 * returned id as "user_id" and then calls inited.
	 */
	public void userinit(){
		  Map<String,String> map=new HashMap<String, String>();
		  map.put("user[name]", imei);
		  map.put("user[iccid]", iccid);
		  map.put("user[imei]", imei);
		  map.put("user[password]", imei);
		  map.put("user[password_confirmation]", imei);
		  try {
			sendParamsPost("http://" + getString(R.string.server) + "/login/userinit", map,
					"utf-8", userinithandler);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	private Handler userinithandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String reply = msg.obj.toString();	
			try {
				JSONObject json = new JSONObject(reply);
				i(json.getString("id"));
				setprefer("user_id", json.getString("id"));
				inited();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};
	private Handler feedbackhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			t(msg.obj.toString());
		}
	};	
	/**
	 * Hook called after "user_id" is stored; it does nothing here.
	 */
	public void inited(){
		
	}
	private void reg(){
		Map<String, String> params = new HashMap<String, String>();
		params.put("iccid",
				getprefer("iccid"));
		// The balance comes back asynchronously through getUpdatePoints or getUpdatePointsFailed
		// on this activity, which is passed as the notifier.
		AppConnect.getInstance(this).getPoints(this);
	}

	@Override
	public void getUpdatePoints(String arg0, int arg1) {
		// Only the balance is compared with price: with price 100, a balance of 120 sets
		// "registed", while 80 shows the failure dialog.
		if(arg1>=price){
			setprefer("registed", "true");
			// showMessageBox posts through mHandler, so these calls work whatever thread the
			// callback arrives on.
			showMessageBox("注册成功", "尊敬的用户:您已成功注册本软件，可使用本软件所有功能，并且已为您去除广告。重新进入程序生效");
		}else{
			showMessageBox("积分消费失败", "您的积分余额不足,当前账户积分余额为:"+arg1);
		}
		
	}

	@Override
	public void getUpdatePointsFailed(String arg0) {
		// Any error from the points lookup only shows a generic toast; registration state is left
		// unchanged.
		this.t("遇到错误了");
	}
	
}
