/*
 * Turns URLs that start with the command prefix into key/value parameters, then carries out the
 * command named by the "action" parameter. Actions launch apps, store pages or a browser, show
 * toasts, copy to the clipboard, write preferences, or call JavaScript functions in the WebView
 * with device data. Callers must run isAppCommand on a URL before doAlert, because doAlert reads
 * only the parameters that isAppCommand stored. The context and WebView are static fields, so
 * every instance shares the ones passed to the most recent constructor, until destroy clears them.
 */
package com.brabelor.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.Toast;

import com.brabelor.http.api.BaseResult;

import java.io.UnsupportedEncodingException;
import java.net.NetworkInterface;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

public class Utils {
	/**
	 * Shared by all instances and replaced by each constructor call. The "close" action casts it
	 * to Activity, so that action needs an Activity here.
	 */
	private static Context context;
	private static WebView mWebView;

	// ------------------------------------------------------
	// PACKAGE MANAGER
	// ------------------------------------------------------
	private PackageManager pm;
	/**
	 * Set by the "set_ad" action or by setAdNo, and read back through getAdNo.
	 */
	private String mAdNo;

	/**
	 * Everything after this prefix is parsed as '&'-separated key=value pairs.
	 */
	public static final String CMD_PREFIX = "app_cmd>";

	// ar params split by '=' & return array key='value' pair
	public Hashtable<String, String> mParams = new Hashtable<String, String>();

	/**
	 * constructor
	 * 
	 * @param c
	 *            context
	 * @param p
	 *            PackageManager
	 */
	public Utils(Context c, PackageManager p, WebView webView) {
		// These statics are replaced for every existing instance, not just this one.
		context = c;
		pm = p;
		mWebView = webView;
	}

	private static AdvertisingIdClient.AdInfo adInfo = null;
	private static String advertising_id = null;

	/**
	 * get wifi mac address Android 6.0 & above 에서는 wlan0 혹은 eth0을 사용한다.
	 * 
	 * @return (string) mac address
	 */
	public static String getDeviceId(Context context) {
		// On API 23 and above the address comes from the network interfaces, trying wlan0 and then
		// eth0. Older releases ask WifiManager instead. The result is "" when no address is found.
		String sDeviceId = "";
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			sDeviceId = getMACAddress("wlan0");
			if (sDeviceId.isEmpty()) {
				sDeviceId = getMACAddress("eth0");
			}
		} else {
			WifiManager wManager = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);
			sDeviceId = wManager.getConnectionInfo().getMacAddress();
		}

		return sDeviceId;
	}

	/**
	 * 
	 * Android 6.0 에서 쓰는 MAC Address Get method
	 */

	public static String getMACAddress(String interfaceName) {
		// A null name matches the first interface listed. The first match decides the result: if
		// its hardware address is null, "" is returned and later interfaces are not checked. Any
		// exception also gives "".
		try {
			List<NetworkInterface> interfaces = Collections
					.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface intf : interfaces) {
				if (interfaceName != null) {
					if (!intf.getName().equalsIgnoreCase(interfaceName))
						continue;
				}
				byte[] mac = intf.getHardwareAddress();
				if (mac == null)
					return "";
				StringBuilder buf = new StringBuilder();
				// Each byte becomes two uppercase hex digits and a colon, and the final colon is
				// removed, so bytes 0x0A, 0x1B give "0A:1B".
				for (int idx = 0; idx < mac.length; idx++)
					buf.append(String.format("%02X:", mac[idx]));
				if (buf.length() > 0)
					buf.deleteCharAt(buf.length() - 1);
				return buf.toString();
			}
		} catch (Exception ex) {
		} // for now eat exceptions
		return "";
	}

	private void goMarket(String package_name) {
		// Opens the store's details page for the given package id.
		Intent marketLaunch = new Intent(Intent.ACTION_VIEW,
				Uri.parse("market://details?id=" + package_name));

		context.startActivity(marketLaunch);
	}

	private boolean isPackageInstalled(String package_name) {
		PackageManager pm = context.getPackageManager();
		boolean installed = false;
		try {
			// getPackageInfo throws NameNotFoundException for an unknown package, and that
			// exception is the only "not installed" signal.
			pm.getPackageInfo(package_name, PackageManager.GET_ACTIVITIES);
			installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			installed = false;
		}
		return installed;
	}

	private boolean isSystemPackage(String package_name) {
		boolean ret = false;

		LogUtil.d("isSystemPackage");

		@SuppressWarnings("static-access")
		List<PackageInfo> appinfo = pm
				.getInstalledPackages(pm.GET_UNINSTALLED_PACKAGES);
		LogUtil.i("appinfo: " + appinfo);
		for (int i = 0; i < appinfo.size(); i++) {
			if ((appinfo.get(i).packageName).equals(package_name)) {
				ret = true;
				break;
			}
		}

		return ret;
	}

	public void destroy() {
		// Because these fields are static, no instance may call a method that uses context or the
		// WebView after this.
		context = null;
		mWebView = null;
	}

	public Hashtable<String, String> getParam() {
		return mParams;
	}

	public String base64toString(String urlStr) {
		byte[] backToBytes = null;
		String result = "";
		if (urlStr == null || urlStr.length() < 1) {
			return result;
		}

		// A null or empty input returns "" early. Otherwise the text is decoded and turned into a
		// String with the platform charset, so "aGk=" gives "hi".
		backToBytes = Base64.decode(urlStr.getBytes(), Base64.DEFAULT);
		result = new String(backToBytes);

		return result;
	}

	public boolean isAppCommand(String url) {
		boolean result = false;
		// A null url throws here. The old parameters are cleared first so keys from an earlier
		// command cannot leak in. For example, "app_cmd>action=toast&text=hi" stores action=toast
		// and text=hi. A pair with no '=' is skipped, "a=b=c" stores only a=b, and when a key
		// repeats the last value wins.
		if (url.startsWith(CMD_PREFIX)) {
			mParams.clear();
			String[] commandStore = url
					.substring((CMD_PREFIX).length())
					.split("\\&");
			for (int i = 0; i < commandStore.length; i++) {
				String[] t = commandStore[i].split("\\=");

				if (t.length < 2)
					continue;
				mParams.put(t[0], t[1]);
			}
			result = true;
			return true;
		}

		return result;
	}

	// action 파라미터에 따라 커맨드를 처리한다.
	public void doAlert() {
		// With no "action" or an unknown one, nothing happens.
		String cmd = mParams.get("action");
		LogUtil.e("action=[" + cmd + "]");
		if (cmd != null) {
			switch (cmd) {
			case "close":
				((Activity) context).finish();
				break;
			case "intent":
				String pkg_name = mParams.get("package_name");
				// An installed package is started through its launch intent. If the package has no
				// launch intent, nothing happens. A package that is not installed opens its store
				// page instead.
				if (isPackageInstalled(pkg_name)) {
					Intent i = context.getPackageManager()
							.getLaunchIntentForPackage(pkg_name);
					if (i != null)
						context.startActivity(i);
				} else {
					goMarket(pkg_name);
				}

				break;
			case "market":
				Uri uri;
				Intent intent = new Intent(Intent.ACTION_VIEW);

				String marketUrl = base64toString(mParams.get("url"));
				
				LogUtil.d("WebCommand "
						+ String.format("market=> %s", marketUrl));
				if(marketUrl.startsWith("market://")) {
					uri = Uri.parse(marketUrl);
					intent.setData(uri);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	
					context.startActivity(intent);
				}

				break;
			case "browse":
				String url = base64toString(mParams.get("url"));

				Uri browseUri = Uri.parse(url);
				Intent browseIntent = new Intent(Intent.ACTION_VIEW, browseUri);

				// startActivity throws when no app can handle the URI. Only the tstore: scheme
				// then shows a dialog; any other failure is ignored.
				try {
					context.startActivity(browseIntent);
				} catch (Exception e) {
					if (url.startsWith("tstore:")) {
						// 설치해야 한다.
						AlertDialog.Builder builder = new AlertDialog.Builder(
								context);
						builder.setTitle("알림")
								.setMessage(
										"티스토어가 설치되어 있지 않습니다.\n"
												+ "티스토어 설치 후 다시 하십시오")
								.setPositiveButton(android.R.string.ok, null)
								.setCancelable(false);

						builder.create();
						builder.show();
					}
				}
				break;
			case "toast":
				try {
					// The text is URL-decoded, so "%20" and '+' both become a space.
					showToast(URLDecoder.decode(mParams.get("text"), "utf8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				break;
			case "set_ad":
				mAdNo = mParams.get("ad_no");
				break;
			case "device_id":
				// The MAC-based id is encrypted with AES_Util, URL-encoded so it can sit inside
				// the quoted JavaScript argument, and passed to the page's setDeviceID. Any
				// failure is printed and skips the call.
				String deviceId = getDeviceId(context.getApplicationContext());
				LogUtil.d("device_id: " + String.format("origin => %s", deviceId));

				try {
					deviceId = AES_Util.encrypt(deviceId);
					deviceId = URLEncoder.encode(deviceId, "UTF-8");
					LogUtil.e("device_id=[" + deviceId + "]");
					mWebView.loadUrl("javascript:setDeviceID('" + deviceId
							+ "');");
				} catch (Exception e) {
					e.printStackTrace();
				}

				break;

			case "advertising_id":
				Context ctx = context.getApplicationContext();
				SharedPreferences sharedPref = PreferenceManager
						.getDefaultSharedPreferences(ctx);
				// The id is read from default preferences under pref_key_adver_id. If that value
				// is empty, the page function is not called.
				String adid = sharedPref.getString("pref_key_adver_id", "");
				LogUtil.d("case adid = " + adid);
				if (adid.length() <= 0)
					break;
				mWebView.loadUrl("javascript:setAdvertisingID('" + adid + "');");
				break;
			case "installed":
				// 앱설치여부를 자바스크립트로 알려준다.
				InstalledAppCheck(mParams.get("package_name"));

				break;
			case "packadd": // App 설치관련
				int idx = 0;
				String newPkgName = mParams.get("package_name");

				SharedPreferences pkg_pref = context.getSharedPreferences("PackageList", 0); // 0 - for private mode
		        SharedPreferences.Editor editor = pkg_pref.edit();

				ArrayList<String> pkg_list = new ArrayList<String>();
				// The list is stored as a PL_size count plus keys PN_0 to PN_(size-1). The new
				// name is appended with no check for duplicates. With size 2, adding X writes
				// PL_size 3 and PN_2=X.
				int sz = pkg_pref.getInt("PL_size", 0);

				// 기설치된 패키지리스트를 읽어온다
				for (idx=0;idx<sz;idx++){
					String savedPkgName = pkg_pref.getString("PN_"+idx, null);
					pkg_list.add(savedPkgName);
				}
				LogUtil.d("doAlert>> PackageList: " + pkg_list.toString());

				// 신규 패키지명을 추가한다
				pkg_list.add(newPkgName);
				LogUtil.d("doAlert>> PackageList + package_name: " + pkg_list.toString());

				// 결과를 쓰기 전에 모두 초기화한다
				editor.clear();

				// 패키지 리스트사이즈를 Pref에 기록한다
				editor.putInt("PL_size", pkg_list.size());

				// 지정한 포맷에 의해 패키지명을 순차적으로 기록한다
				for (idx=0;idx<pkg_list.size();idx++){
					// The editor's clear is applied before these puts at commit, so every other
					// key in the PackageList file is lost.
					editor.remove("PN_"+idx);
					editor.putString("PN_"+idx, pkg_list.get(idx));
				}

				// 기록을 반영한다
				editor.commit();
				break;

			case "clipboard": // 클립보드 복사 커맨드
				// The clipboard classes used here need Honeycomb, so older releases skip the copy
				// and show no toast.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					try {
						String text = URLDecoder.decode(mParams.get("text"),
								"utf8");

						ClipboardManager clipboard = (ClipboardManager) context
								.getSystemService(context.CLIPBOARD_SERVICE);
						ClipData clip = ClipData.newPlainText("text", text);

						clipboard.setPrimaryClip(clip);
						showToast("클립보드에 복사되었습니다.");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
				break;

			case "popopen": // 팝업오픈시 처리명령
				// The whole PopupData file is cleared and only PopupNo is kept, set to the new
				// pno. The previous value is only logged.
				String popNo = mParams.get("pno");
				LogUtil.d("doAlert>> popopen.pno: " + popNo);

				SharedPreferences pop_pref = context.getSharedPreferences("PopupData",0); // 0 - for private mode
		        String prevPopNo = pop_pref.getString("PopupNo", null);
				LogUtil.d("doAlert>> PopupData.PopupNo: " + prevPopNo);

				SharedPreferences.Editor popEditor = pop_pref.edit();
		        popEditor.clear();

				popEditor.remove("PopupNo");
				popEditor.putString("PopupNo", popNo);

		        popEditor.commit();

				break;

			case "onestore":  // 원스토어 처리 커맨드
				Intent onestoreIntent = new Intent(Intent.ACTION_VIEW);

				String onestoreUrl = base64toString(mParams.get("url"));

				if(onestoreUrl.startsWith("onestore://")) {
					uri = Uri.parse(onestoreUrl);
					onestoreIntent.setData(uri);

					try {
						context.startActivity(onestoreIntent);
					} catch (Exception e) {
						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						builder.setTitle("알림").setMessage("ONE 스토어 앱이 설치되어 있지 않습니다.\nONE 스토어 설치 후 다시 시도해 주세요.")
								.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://m.onestore.co.kr"));
										context.startActivity(intent);
									}
								}).setCancelable(false);

						builder.create();
						builder.show();
					}
				}

				break;
			}
		}
	}

	public void showToast(String message) {
		// Uses the application context, so the toast does not depend on the Activity still
		// running.
		Toast.makeText(context.getApplicationContext(), message,
				Toast.LENGTH_SHORT).show();
	}

	public String getAdNo() {
		return mAdNo;
	}

	public void setAdNo(String adNo) {
		mAdNo = adNo;
	}

	public static void showErrorToast(Context context, BaseResult rs) {
		// Does nothing unless LogUtil reports a debug build.
		if (!LogUtil.isDebug())
			return;

		String str = "";

		// A positive getResultOpen shows the server message. Otherwise a fixed contact line
		// follows the code.
		if (rs.getResultOpen() > 0) {
			str = "[" + rs.getResultCode() + "] " + rs.getResultMesg();
		} else {
			str = "[" + rs.getResultCode()
					+ "] 궁금한 사항이 있으면 support@vendor.example로 문의바랍니다.";
		}

		Toast.makeText(context, str, Toast.LENGTH_SHORT).show();
	}

	public void InstalledAppCheck(String uniq_id) {

		// The result comes from the installed-package list scan and is passed to the page's
		// confirm_coupon as the literal true or false.
		boolean is_inst = isSystemPackage(uniq_id);
		LogUtil.d("javascript:confirm_coupon("+is_inst+");");

		mWebView.loadUrl("javascript:confirm_coupon("+is_inst+");");

	}
}
