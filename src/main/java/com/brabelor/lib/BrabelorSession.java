/*
 * Static entry point of an ad reward SDK that keeps one shared set of static session fields for
 * every call. init stores the context, reads the device id and starts a background advertising-ID
 * lookup, and setUserId records the customer. Each public action fills the statics (context,
 * callback, test flag, ad and group numbers) and then runs a private worker. The worker reads
 * partner_id from the app's manifest meta-data, builds encrypted request headers in setHeader and
 * enqueues a Retrofit call. Results reach SessionCallback.onResult as the server value or -1,
 * after which destroy clears the context and callback, so overlapping calls overwrite each other's
 * state.
 */
package com.brabelor.lib;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.brabelor.R;
import com.brabelor.http.CSyncApi;
import com.brabelor.http.HttpManager;
import com.brabelor.http.api.ResActionCompleted;
import com.brabelor.http.api.ResAppStarted;
import com.brabelor.http.api.ResGetCheck;
import com.brabelor.http.api.ResGetPoint;
import com.brabelor.http.api.ResSetPoint;
import com.brabelor.http.util.DialogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Every member is static, so the class acts as a single process-wide session and is never
 * instantiated in the shown code.
 */
public class BrabelorSession {

	/**
	 * Sent to the server both in the getCheck request and as the sdk_ver header.
	 */
	public static final String SDK_VERSION = "5.2.5";

	private static final int MY_PERMISSIONS_REQUEST_READ_PHONE_STATE = 100;

	/**
	 * Boolean preference recording that the user accepted the ad-ID confirmation dialog; once it
	 * is true, showAdsyncList skips the dialog.
	 */
	private static final String PREF_KEY_ACCEPT_ADID = "pref_key_accept_adid";
	/**
	 * setUserId persists the last customer id under this key, and compares a new id against it to
	 * decide whether the cached mUid is stale.
	 */
	public static final String PREF_KEY_CUSTOMER_ID = "pref_key_customer_id";
	/**
	 * AdHandler stores the encoded advertising id here, and only when no value has been saved yet.
	 */
	public static final String PREF_KEY_ADVER_ID="pref_key_adver_id";

	public static final String ARG_OPEN_NO="com.brabelor.open_no";
	public static final String ARG_AD_LIST="com.brabelor.ad_list";
	public static final String ARG_AD_NO = "com.brabelor.ad_no";
	public static final String ARG_IMG_URL="com.brabelor.img_url";
	public static final String ARG_LINK_URL="com.brabelor.landing_url";

	/**
	 * Shared by every entry point and read by the asynchronous callbacks; each public call sets
	 * it, and destroy nulls it after a network result.
	 */
	private static Context mCtx;
	private static String mGender;
	private static String mPartnerId = null;    // 파트너ID
	private static String mDeviceId = null;        // 기기 고유 ID
	private static String market_id = null;        // 마켓 사용자 ID
	private static String mCustomerId = null;    // 사용자 고유 ID
	private static String mUid;                    // 포팡 사용자 고유 인덱스
	private static String mAdverId = null;        // 광고 ID
	private static String mPubIdx;
	private static boolean ispopup = false;
	private static String mWithdrawDesc;
	private static int mAge;
	/**
	 * Only one callback is held at a time, so a second request started before the first completes
	 * replaces the receiver of the first result.
	 */
	private static SessionCallback mCallback;

	/**
	 * Re-entry guard: while true, showAdsyncList returns at once. The dialog path sets it, a
	 * getCheck error response clears it, and setIsStartedAdList lets other package classes reset
	 * it.
	 */
	private static boolean mIsStartedAdList = false;
	/**
	 * Stays false until AdHandler receives the first lookup result; appStarted is deferred until
	 * then.
	 */
	private static boolean mIsCheckedAdId = false;
	/**
	 * Set when appStarted had to wait for the advertising id, so AdHandler knows to run it once
	 * the id arrives.
	 */
	private static boolean mRequestAppStart = false;
	/**
	 * Set by the emulator checks and never set back to false in this class, so once a check
	 * matches, every later list launch opens FreePangPang in blind mode.
	 */
	private static boolean mIsBlind = false;
	/**
	 * Passed to HttpManager.setServerUrl by each worker to choose the test or the live server.
	 */
	private static boolean mIsTest = false;

	/**
	 * Written by the lookup thread in advertisingId and read there once the lookup ends.
	 */
	private static AdvertisingIdClient.AdInfo adInfo = null;

	/**
	 * Zero makes getAdList start the AdSyncList activity; a non-zero value is taken as the
	 * container view id for AdSyncFragment.
	 */
	private static int mFragmentResId;

	/**
	 * Substrings searched for in the start of the /proc files read by checkQEmuDrivers.
	 */
	private static final String[] QEMU_DRIVERS = {"goldfish"};

	/**
	 * Tells getCheck which step to continue with once the uid and pubIdx are known.
	 */
	private enum Functype {ADLIST, GET_POINT, SET_POINT}

	// 광고 No
	private static String mAdNo = "";

	// 그룹 No
	private static String mGrpNo = "";

	static {
		// Defaults sent by getCheck when setGender or setAge were never called: an empty gender
		// and age 0.
		mGender = "";
		mAge = 0;
		mFragmentResId = 0;
		mWithdrawDesc = "";
	}

	/**
	 * 광고 액션 리턴
	 *
	 * @param ctx      Context
	 * @param adNo     광고 No
	 * @param grpNo    Group No
	 * @param actValue 액션 종류
	 * @param callback SessionCallback
	 */
	public static void actionCompleted(Context ctx, String adNo, String grpNo, final String actValue, SessionCallback callback) {
		// The private worker and its asynchronous callbacks read these statics, so they must be
		// filled before the worker runs.
		mCtx = ctx;
		mAdNo = adNo;
		mGrpNo = grpNo;
		mCallback = callback;
		mIsTest = false;

		actionCompleted(actValue);
	}

	/**
	 * Shared worker for the live and test variants. It selects the server, checks the partner id,
	 * builds headers, encrypts the device id and parses the ad and group numbers. For example,
	 * adNo "123" becomes 123, while "abc" or null raises NumberFormatException and the method
	 * returns.
	 */
	private static void actionCompleted(final String actValue) {
		HttpManager manager = HttpManager.getInstance();
		// Must come before getApiService so the call is built against the server chosen by
		// mIsTest.
		manager.setServerUrl(mIsTest);

		// When partner_id is missing, checkPartner shows a toast and returns false, and no request
		// is sent and the callback is not invoked.
		if (checkPartner(mCtx)) {
			setHeader();

			String encDeviceId;

			try {
				// On an encryption failure the method only logs and returns, so the callback gets
				// no result.
				encDeviceId = AES_Util.encrypt(mDeviceId);
			} catch (Exception e) {
				LogUtil.e("Encoding Exception : " + e.getMessage());
				return;
			}

			int adNo;
			int grpNo;
			try {
				adNo = Integer.valueOf(mAdNo);
				grpNo = Integer.valueOf(mGrpNo);

			} catch (NumberFormatException e) {
				LogUtil.e("Illegal parameter Ad No and Group No : " + e.getMessage());
				return;
			}

			final Call<ResActionCompleted> call = manager.getApiService().actionCompleted(adNo, mAdverId, encDeviceId, grpNo, actValue);
			call.enqueue(new Callback<ResActionCompleted>() {
				@Override
				public void onResponse(Call<ResActionCompleted> call, Response<ResActionCompleted> response) {
					// Retrofit yields a null body for unsuccessful HTTP statuses or an empty
					// payload, and such a response is reported as -1.
					if (mCallback != null) {
						ResActionCompleted res = response.body();
						if (res != null) {
							mCallback.onResult(mCtx, res.getFinal());
						} else {
							mCallback.onResult(mCtx, -1);
							LogUtil.e("Server Response Error");
						}
					}

					// Clearing mCtx and mCallback here means the next request must supply both
					// again through a public entry point.
					destroy();
				}

				@Override
				public void onFailure(Call<ResActionCompleted> call, Throwable t) {
					// Transport errors such as no connection or a timeout are reported as -1, the
					// same value as an empty body.
					if (mCallback != null) mCallback.onResult(mCtx, -1);
					destroy();
				}
			});
		}
	}

	/**
	 * 광고 액션 (테스트서버) 리턴
	 *
	 * @param ctx      Context
	 * @param adNo     광고 No
	 * @param grpNo    Group No
	 * @param actValue 액션 종류
	 * @param callback SessionCallback
	 */
	public static void actionCompletedTest(Context ctx, String adNo, String grpNo, final String actValue, SessionCallback callback) {
		mCtx = ctx;
		mAdNo = adNo;
		mGrpNo = grpNo;
		mCallback = callback;
		mIsTest = true;

		actionCompleted(actValue);
	}

	/**
	 * The lookup runs on its own thread, and the result is posted to mAdHandler in a Bundle under
	 * "adver_id". That handler then updates mAdverId and related flags on the thread that owns
	 * mAdHandler.
	 */
	static void advertisingId(final Context ctx) {
		// 광고 ID는 백그라운드 스레드에서 조회한 뒤 핸들러로 전달한다
		Thread lookupThread = new Thread() {
			public void run() {

				String adverId = null;

				try {
					// A placeholder AdInfo is stored first so that adInfo refers to an object even
					// if the real lookup throws.
					adInfo = new AdvertisingIdClient.AdInfo(null, false);

					adInfo = AdvertisingIdClient.getAdvertisingIdInfo(ctx);

				} catch (Exception e) {
					e.printStackTrace();
				}
				adverId = adInfo.getId();

				Bundle bundle = new Bundle();
				bundle.putString("adver_id", adverId);

				Message msg = mAdHandler.obtainMessage();
				msg.setData(bundle);

				mAdHandler.sendMessage(msg);
			}
		};
		lookupThread.start();
	}

	/**
	 * 광고 설치 시작 카운팅 리턴
	 */
	private static void appStarted() {

		// When init has not yet delivered the advertising id, the request is only flagged.
		// AdHandler calls this method again when the id arrives, and it then reuses mAdNo, mGrpNo
		// and mCallback as they are at that moment.
		if (!mIsCheckedAdId) {
			mRequestAppStart = true;
			return;
		}

		// Cleared before sending so that a later AdHandler message does not report the same start
		// again.
		mRequestAppStart = false;

		HttpManager manager = HttpManager.getInstance();
		manager.setServerUrl(mIsTest);

		if (checkPartner(mCtx)) {
			setHeader();

			String encDeviceId;


			try {
				encDeviceId = AES_Util.encrypt(mDeviceId);
			} catch (Exception e) {
				LogUtil.e("Encoding Exception : " + e.getMessage());
				return;
			}

			int adNo;
			int grpNo;
			try {
				adNo = Integer.valueOf(mAdNo);
				grpNo = Integer.valueOf(mGrpNo);

			} catch (NumberFormatException e) {
				LogUtil.e("Illegal parameter Ad No and Group No : " + e.getMessage());
				return;
			}
			// Same request shape as actionCompleted but without an action value; the response is
			// handled the same way.
			final Call<ResAppStarted> call = manager.getApiService().appStarted(adNo, mAdverId, encDeviceId, grpNo);
			call.enqueue(new Callback<ResAppStarted>() {
				@Override
				public void onResponse(Call<ResAppStarted> call, Response<ResAppStarted> response) {
					if (mCallback != null) {
						ResAppStarted res = response.body();
						if (res != null) {
							mCallback.onResult(mCtx, res.getFinal());
						} else {
							mCallback.onResult(mCtx, -1);
							LogUtil.e("Server Response Error");
						}
					}

					destroy();
				}

				@Override
				public void onFailure(Call<ResAppStarted> call, Throwable t) {
					if (mCallback != null) mCallback.onResult(mCtx, -1);
					destroy();
				}
			});

		}
	}

	/**
	 * 광고 설치 시작 카운팅 리턴
	 *
	 * @param ctx      Context
	 * @param adNo     광고 No
	 * @param grpNo    Group No
	 * @param callback SessionCallback
	 */
	public static void appStarted(Context ctx, String adNo, String grpNo, SessionCallback callback) {
		mCtx = ctx;
		mAdNo = adNo;
		mGrpNo = grpNo;
		mCallback = callback;
		mIsTest = false;

		appStarted();
	}

	/**
	 * 광고 설치 시작 카운팅 (테스트서버) 리턴
	 *
	 * @param ctx      Context
	 * @param adNo     광고 No
	 * @param grpNo    Group No
	 * @param callback SessionCallback
	 */
	public static void appStartedTest(Context ctx, String adNo, String grpNo, SessionCallback callback) {
		mCtx = ctx;
		mAdNo = adNo;
		mGrpNo = grpNo;
		mCallback = callback;
		mIsTest = true;

		appStarted();
	}

	/**
	 * Returns true when any installed application's package name is in the fixed list. It walks
	 * the whole installed-app list and stops at the first match.
	 */
	private static boolean checkPackageName() {

		List<String> pkgs = new ArrayList<String>();
		pkgs.add("com.google.android.launcher.layouts.genymotion");
		pkgs.add("com.bluestacks");
		pkgs.add("com.bignox.app");
		pkgs.add("com.microvirt.memuime");
		pkgs.add("com.vphone.launcher");
		pkgs.add("org.greatfruit.andy.ime");
		pkgs.add("org.greatfruit.andy.clipboard");
		pkgs.add("org.greatfruit.andy.appmonitor");

		PackageManager pm = mCtx.getPackageManager();

		List<ApplicationInfo> list;
		list = pm.getInstalledApplications(PackageManager.GET_META_DATA);
		for (ApplicationInfo ai : list) {
			if (pkgs.contains(ai.packageName)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Reads partner_id from the app's manifest meta-data into mPartnerId. If the package lookup
	 * throws NameNotFoundException, mPartnerId keeps whatever an earlier call stored.
	 */
	private static boolean checkPartner(Context context) {

		boolean isExist = true;
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			mPartnerId = ai.metaData.getString("partner_id");
		} catch (PackageManager.NameNotFoundException e) {
			LogUtil.e("Exception : " + e.getMessage());
		}

		if (mPartnerId == null) {
			Toast.makeText(context, "파트너 ID 가 설정되지 않았습니다." ,Toast.LENGTH_SHORT).show();
			isExist = false;
		}

		return isExist;
	}

	/**
	 * Reads at most the first 1024 bytes of each file into a zero-filled buffer and decodes them
	 * with the platform charset. It returns true on the first file containing a listed substring,
	 * and skips files that are missing or unreadable.
	 */
	private static boolean checkQEmuDrivers() {
		for (File drivers_file : new File[]{new File("/proc/tty/drivers"), new File("/proc/cpuinfo")}) {
			if (drivers_file.exists() && drivers_file.canRead()) {
				byte[] data = new byte[1024];
				try {
					InputStream is = new FileInputStream(drivers_file);
					is.read(data);
					is.close();
				} catch (Exception exception) {
					exception.printStackTrace();
				}

				String driver_data = new String(data);
				for (String known_qemu_driver : QEMU_DRIVERS) {
					if (driver_data.indexOf(known_qemu_driver) != -1) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * 셋업된 정보를 클린업
	 */
	public static void destroy() {
		LogUtil.i("Clean Up");
		mCtx = null;
		mCallback = null;
	}

	/**
	 * 광고ID for Send
	 *
	 * @param advId
	 * @return
	 */
	static String encodeAdvertisingId(String advId) {

		if (advId == null) {
			return null;
		}

		String result = advId;

		try {
			result = AES_Util.encrypt(advId);
			result = URLEncoder.encode(result, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Three ways to open the list, in priority order: blind mode opens FreePangPang;
	 * mFragmentResId 0 starts the AdSyncList activity with the session values as extras; otherwise
	 * an AdSyncFragment is added to that container.
	 */
	private static void getAdList(String title) {
		if (mIsBlind) {
			Intent intent = new Intent(mCtx, FreePangPang.class);
			intent.putExtra("com.brabelor.blind", mIsBlind);
			mCtx.startActivity(intent);
		} else if (mFragmentResId == 0) {
			Intent intent = new Intent(mCtx, AdSyncList.class);
			intent.putExtra("com.brabelor.cust_id", mCustomerId);
			intent.putExtra("com.brabelor.pub_idx", mPubIdx);
			intent.putExtra("com.brabelor.uid_num", mUid);
			intent.putExtra("com.brabelor.title", title);
			intent.putExtra("com.brabelor.partner_no", mPartnerId);
			intent.putExtra("com.brabelor.device_id", mDeviceId);
			intent.putExtra("com.brabelor.advertising_id", mAdverId);
			intent.putExtra("com.brabelor.test", mIsTest);

			mCtx.startActivity(intent);
		} else {
			// This branch needs mCtx to be a FragmentActivity, because it adds the fragment into
			// mFragmentResId through that class's fragment manager.
			AdSyncFragment fr = AdSyncFragment.newInstance(mAdverId, mPartnerId, mUid, mPubIdx, mDeviceId, title, mCustomerId, mIsTest);
			((FragmentActivity)mCtx).getSupportFragmentManager().beginTransaction().add(mFragmentResId, fr).commit();
		}
	}

	/**
	 * Operator name of the current mobile network, sent as the carrier header.
	 */
	private static String getCarrier(Context context) {
		TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return manager.getNetworkOperatorName();
	}

	/**
	 * Resolves the server-side uid and pubIdx for the current customer, then continues with the
	 * requested function. The continuation runs only when the result flag is true. A network
	 * failure leaves mIsStartedAdList unchanged; any failure reports -1 to a point call's callback.
	 */
	private static void getCheck(final String title, final Functype functype) {
		HttpManager manager = HttpManager.getInstance();

		String pid;
		String key;
		String encCustomerId;

		try {
			// Both values derive from the partner id; the second uses the two-argument encrypt
			// overload with true.
			pid = AES_Util.encrypt(mPartnerId);
			key = AES_Util.encrypt(mPartnerId, true);
			encCustomerId = AES_Util.encrypt(mCustomerId);
		} catch (Exception e) {
			LogUtil.e("Encoding Exception : " + e.getMessage());
			return;
		}

		// Age and gender come from setAge and setGender, or the static-initializer defaults.
		final Call<ResGetCheck> call = manager.getApiService().getCheck(pid, key, encCustomerId, SDK_VERSION, mAge, mGender);
		call.enqueue(new Callback<ResGetCheck>() {
			@Override
			public void onResponse(Call<ResGetCheck> call, Response<ResGetCheck> response) {
				ResGetCheck res = response.body();
				if (res == null) {
					LogUtil.e("getCheck API Fail : response body is null");
					mIsStartedAdList = false;
					checkFailed(functype);
				} else if (!res.getResult()) {
					LogUtil.e("Get Check API Error : " + res.getResultMesg());
					Utils.showErrorToast(mCtx, res);
					mIsStartedAdList = false;
					checkFailed(functype);
				} else {
					LogUtil.d("getCheck API ok");
					// Caching these lets later list and point calls skip getCheck until setUserId
					// sees a different customer.
					mUid = res.getUid();
					mPubIdx = res.getPubIdx();
					switch (functype) {
						case ADLIST:
							getAdList(title);
							break;
						case GET_POINT:
							getPoint();
							break;
						case SET_POINT:
							setPoint();
							break;
					}
				}
			}

			@Override
			public void onFailure(Call<ResGetCheck> call, Throwable t) {
				checkFailed(functype);
			}
		});

	}

	/** A point query or withdrawal waiting on getCheck gets -1, as getPoint and setPoint report their failures. */
	private static void checkFailed(Functype functype) {
		if (functype != Functype.ADLIST) {
			mCallback.onResult(mCtx, -1);
			destroy();
		}
	}

	/**
	 * Returns an empty string for null input or when encryption throws, so the header values it
	 * produces are never null.
	 */
	private static String getEnc(String text) {
		String ans = "";

		if (text != null) {
			try {
				ans = AES_Util.encrypt(text);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return ans;
	}

	/**
	 * Sends the raw partner id and cached uid with the encrypted customer id. It reports the
	 * server point value, or -1 on an empty body or failure, and then clears the session. The
	 * callback is called without a null check, so it relies on getUserPoint having set mCallback.
	 */
	private static void getPoint() {
		HttpManager manager = HttpManager.getInstance();

		LogUtil.d("mCustomerId = " + mCustomerId);

		String encCustomerId;

		try {
			encCustomerId = AES_Util.encrypt(mCustomerId);
		} catch (Exception e) {
			LogUtil.e("Encoding Exception : " + e.getMessage());
			return;
		}

		LogUtil.d("call getPoint : pn=" + mPartnerId + ", uid=" + mUid + ", ci=" + encCustomerId);

		final Call<ResGetPoint> call = manager.getApiService().getPoint(mPartnerId, mUid, encCustomerId);

		call.enqueue(new Callback<ResGetPoint>() {
			@Override
			public void onResponse(Call<ResGetPoint> call, Response<ResGetPoint> response) {
				ResGetPoint res = response.body();
				int point = res != null ? res.getPoint() : -1;
				mCallback.onResult(mCtx, point);
				destroy();
			}

			@Override
			public void onFailure(Call<ResGetPoint> call, Throwable t) {
				mCallback.onResult(mCtx, -1);
				destroy();
			}
		});
	}

	/**
	 * 고객의 포인트를 조회하는 API.
	 *
	 * @param ctx      Application context
	 * @param callback 포인트 조회 응답 결과를 전달받기 위한 callback
	 */
	public static void getUserPoint(Context ctx, SessionCallback callback) {
		getUserPoint(ctx, callback, false);
	}

	/**
	 * 고객의 포인트를 조회하는 API.
	 *
	 * @param ctx      Application context
	 * @param callback 포인트 조회 응답 결과를 전달받기 위한 callback
	 */
	private static void getUserPoint(Context ctx, SessionCallback callback, boolean isTest) {
		// Validates in order: partner id from meta-data, then customer id. Then it selects the
		// server and sets headers before any request is built, so getCheck and getPoint both send
		// the current headers.
		mCtx = ctx;
		mIsTest = isTest;
		mCallback = callback;

		try {
			ApplicationInfo ai = mCtx.getPackageManager().getApplicationInfo(mCtx.getPackageName(), PackageManager.GET_META_DATA);
			mPartnerId = ai.metaData.getString("partner_id");
		} catch (PackageManager.NameNotFoundException e) {
			LogUtil.e("Exception : " + e.getMessage());
		}

		if (mPartnerId == null) {
			Toast.makeText(mCtx, "파트너 ID 가 설정되지 않았습니다." ,Toast.LENGTH_SHORT).show();
			return;
		}

		// isEmpty rejects both null and "", so setUserId must have run with a real id first.
		if (TextUtils.isEmpty(mCustomerId)) {
			Toast.makeText(mCtx, "고객ID가 설정되지 않았습니다. 앱을 다시 시작해 주세요.", Toast.LENGTH_SHORT).show();
			return;
		}

		HttpManager.getInstance().setServerUrl(mIsTest);
		setHeader();

		// Without a cached uid, the point request is chained through getCheck. The callback then
		// gets -1 if getCheck fails.
		if (mUid == null) {
			getCheck("", Functype.GET_POINT);
		} else {
			getPoint();
		}
	}

	/**
	 * 고객의 포인트를 (테스트서버) 조회하는 API.
	 *
	 * @param ctx
	 * @param callback
	 */
	public static void getUserPointTest(Context ctx, SessionCallback callback) {
		getUserPoint(ctx, callback, true);
	}

	/**
	 * Takes the first account of type "com.google", keeps the part before the first '@' and
	 * returns it encrypted. It returns "" when there is no account, no '@', or any exception.
	 */
	public static String getUsername() {
		try {
			Account[] accounts = AccountManager.get(mCtx).getAccountsByType("com.google");
			List<String> possibleEmails = new LinkedList<String>();

			for (Account account : accounts) {
				possibleEmails.add(account.name);
			}

			if (!possibleEmails.isEmpty() && possibleEmails.get(0) != null) {
				String email = possibleEmails.get(0);
				String[] parts = email.split("@");
				if (parts.length > 1)
					return getEnc(parts[0]);
			}

		} catch (Exception e) {
			LogUtil.e("getAccount Error : " + e.getMessage());
		}

		return "";
	}

	/**
	 * SDK를 초기화한다. 이 메소드는 다른 SDK메소드보다 반드시 먼저 호출되어야 한다.
	 *
	 * @param ctx Application Context
	 */
	public static void init(Context ctx) {
		// Stored first because AdHandler only saves the advertising id preference when mCtx is
		// non-null.
		mCtx = ctx;

		advertisingId(ctx);

		mDeviceId = Utils.getDeviceId(ctx);
	}

	/**
	 * Checks for the directory windows/BstSharedFolder under external storage.
	 */
	private static Boolean isBlueStacks() {
		String extStoregePath = Environment.getExternalStorageDirectory().toString() + File.separatorChar + "windows" + File.separatorChar + "BstSharedFolder";
		File bsFile = new File(extStoregePath);

		if (bsFile.exists()) {
			return true;
		}

		return false;
	}

	/**
	 * Scores eight independent groups of Build properties, each adding at most one point, and
	 * treats four or more as an emulator. For example, PRODUCT "sdk_x86", BRAND "generic_x86",
	 * DEVICE "generic_x86" and HARDWARE "goldfish" score 4 and return true, while any three alone
	 * return false.
	 */
	static boolean isEmulator() {
		int newRating = 0;
		if (
				(Build.PRODUCT.equals("sdk") ||
						Build.PRODUCT.equals("google_sdk") ||
						Build.PRODUCT.equals("sdk_phone_x86") ||
						Build.PRODUCT.equals("sdk_phone_x86_64") ||
						Build.PRODUCT.equals("sdk_x86") ||
						Build.PRODUCT.toLowerCase().contains("nox") ||
						Build.PRODUCT.toLowerCase().contains("a0001") ||
						Build.PRODUCT.equals("vbox86p"))) {
			newRating++;
		}

		if (Build.MANUFACTURER.equals("unknown") ||
				Build.MANUFACTURER.contains("Genymotion")) {
			newRating++;
		}

		if (Build.BRAND.equals("generic") ||
				Build.BRAND.equals("generic_x86") ||
				Build.BRAND.equals("Android")) {
			newRating++;
		}

		if (Build.DEVICE.equals("generic") ||
				Build.DEVICE.equals("generic_x86") ||
				Build.DEVICE.equals("generic_x86_64") ||
				Build.DEVICE.equals("vbox86p")) {
			newRating++;
		}

		if (Build.MODEL.equals("sdk") ||
				Build.MODEL.contains("google_sdk") ||
				Build.MODEL.toLowerCase().contains("droid4x") ||
				Build.MODEL.contains("Emulator") ||
				Build.MODEL.equals("Android SDK built for x86") ||
				Build.MODEL.equals("Android SDK built for x86_64")) {
			newRating++;
		}

		if (Build.HARDWARE.equals("goldfish") ||
				Build.HARDWARE.equals("vbox86")) {
			newRating++;
		}

		if (Build.FINGERPRINT.startsWith("generic") ||
				Build.FINGERPRINT.contains("Android/sdk_phone_x86_64/generic_x86_64")) {
			newRating++;
		}

		if (Build.BOARD.toLowerCase().contains("nox") || Build.BOOTLOADER.toLowerCase().contains("nox") ||
				Build.HARDWARE.toLowerCase().contains("nox") ||
				Build.SERIAL.toLowerCase().contains("nox")) {
			newRating++;
		}

		LogUtil.d("newRating = " + newRating);
		return newRating >= 4;
	}

	/**
	 * True only when the active network exists and is of the mobile type; a null context or no
	 * active network gives false.
	 */
	private static boolean isOnlineToMobile() {
		if (mCtx == null) {
			return false;
		}

		ConnectivityManager cm = (ConnectivityManager) mCtx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();

		if (ni != null && ni.getType() == ConnectivityManager.TYPE_MOBILE) {
			LogUtil.d("isOnline : TYPE_MOBILE");
			return true;
		}
		return false;
	}

	private static boolean isOnlineToWifi() {
		if (mCtx == null) {
			return false;
		}

		ConnectivityManager cm = (ConnectivityManager) mCtx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();

		if (ni != null && ni.getType() == ConnectivityManager.TYPE_WIFI) {
			LogUtil.d("isOnline : TYPE_WIFI");
			return true;
		}
		return false;
	}

	/**
	 * Writes through the application context with apply, which commits to disk asynchronously;
	 * mCtx must be non-null when called.
	 */
	static void savePreference(String key, String value) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mCtx.getApplicationContext()).edit();
		editor.putString(key, value);
		editor.apply();
	}

	/**
	 * Tell SDK to turn on or off logging
	 *
	 * @param isDebug true or false
	 */
	public static void setDebug(boolean isDebug) {
		LogUtil.setDebug(isDebug);
	}

	/**
	 * 광고리스트 연령 셋팅
	 *
	 * @param age
	 */
	public static void setAge(int age) {
		mAge = age;
	}

	/**
	 * A non-numeric string is logged and leaves the previous age unchanged.
	 */
	public static void setAge(String age) {
		try {
			setAge(Integer.parseInt(age));
		} catch (NumberFormatException e) {
			LogUtil.e("Not valid number for age");
		}
	}

	/**
	 * 광고리스트 성별 셋팅
	 *
	 * @param gender
	 */
	public static void setGender(String gender){
		// Stored upper-cased, so "m" and "M" are sent identically to getCheck.
		mGender = gender.toUpperCase();
	}

	/**
	 * Builds the header map shared by all requests and hands it to HttpManager. If any step
	 * throws, the exception is logged and this map is not passed on.
	 */
	private static void setHeader() {
		Map<String, String> header = new HashMap<String, String>();

		try {

			String pn = AES_Util.encrypt(mPartnerId);
			String k = AES_Util.encrypt(mPartnerId, true);
			// Uses getEnc, so a null customer id becomes "", whereas pn and k call encrypt
			// directly and a throw there aborts the whole header.
			String ci = getEnc(mCustomerId);

			LogUtil.e("pn = " + mPartnerId);
			LogUtil.e("ci = " + mCustomerId);
			LogUtil.e("di = " + mDeviceId);

			header.put("pn", pn);
			header.put("ci", ci);
			header.put("adid", mAdverId == null ? "" : mAdverId);
			header.put("d_key", getEnc(mDeviceId));
			header.put("os_type", "A");
			header.put("os_ver", Build.VERSION.RELEASE);
			header.put("kernel", System.getProperty("os.version"));
			header.put("sdk_ver", SDK_VERSION);
			header.put("key", k);
			header.put("carrier", getCarrier(mCtx));
			header.put("device_name", Build.MODEL);
			// getUsername supplies the encrypted local part of the first Google account, or "".
			header.put("appstore_id", getUsername());

			HttpManager.getInstance().setHeader(header);

			LogUtil.d("header = " + header);
		} catch (Exception e) {
			LogUtil.e("Exception : " + e.getMessage());
		}
	}

	/**
	 * Package-level hook for other SDK classes to clear the guard checked at the start of
	 * showAdsyncList.
	 */
	static void setIsStartedAdList(boolean isStartedAdList) {
		mIsStartedAdList = isStartedAdList;
	}

	/**
	 * 리워드 마켓 사용자 ID
	 *
	 */
	public static void setMarket(String marketId) {
		BrabelorSession.market_id = marketId;
	}

	/**
	 * 사용자 ID(선택 입력)
	 *
	 * @param customerId
	 */
	public static void setUserId(String customerId) {

		// The preference lookup below needs a context, so setUserId throws unless init (or another
		// entry point) has set mCtx.
		if (mCtx == null) {
			LogUtil.e("먼저 init을 호출해야 합니다");
			throw new IllegalStateException("Please call init() first.");
		}

		mCustomerId = customerId;

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mCtx.getApplicationContext());
		String preCustomerId = pref.getString(PREF_KEY_CUSTOMER_ID, "");

		// On a change only mUid is cleared; showAdsyncList re-runs getCheck when either mUid or
		// mPubIdx is null, so this is enough to refresh both.
		if (!mCustomerId.equals(preCustomerId)) {
			LogUtil.d("Customer Id changed");
			mUid = null;        // 고객이 변경되었으면 Uid를 새로 가져와야 한다.
		}

		savePreference(PREF_KEY_CUSTOMER_ID, customerId);
	}

	/**
	 * 무료충전소 목록을 AdSync Fgragment 로 사용함
	 *
	 * @param activity     FragmentActivity 객체
	 * @param resId        AdSync Fgragment 가 overlay 할 컨테이너 ID
	 * @param cpTitle 대표혜택 썸네일 텍스트
	 */
	public static void showAdSyncFragment(FragmentActivity activity, int resId, String cpTitle) {
		// The non-zero container id makes getAdList take the fragment branch; the activity must be
		// a FragmentActivity for that cast.
		mFragmentResId = resId;
		showAdsyncList(activity, cpTitle, false);
	}

	/**
	 * 포인트몰 호출
	 *
	 * @param ctx Application context
	 */
	public static void showAdsyncList(Context ctx) {
		showAdsyncList(ctx, "");
	}

	/**
	 * 광고리스트 화면 호출(혜택 문구 설정 가능)
	 *
	 * @param ctx
	 * @param cpTitle 대표혜택 썸네일 텍스트
	 */
	public static void showAdsyncList(Context ctx, String cpTitle) {
		// Reset so that a container id left by an earlier showAdSyncFragment does not switch this
		// call to the fragment branch.
		mFragmentResId = 0;
		showAdsyncList(ctx, cpTitle, false);
	}

	/**
	 * 포인트몰 호출(혜택 문구 설정 가능)
	 *
	 * @param ctx Application context
	 */
	private static void showAdsyncList(final Context ctx, final String cpTitle, boolean isTest) {

		if (mIsStartedAdList) {
			return;
		}

		mCtx = ctx;
		mIsTest = isTest;

		// The checks short-circuit left to right, so the installed-package scan runs only when the
		// cheaper checks found nothing. A match does not stop the launch; it only switches
		// getAdList to blind mode.
		if( isEmulator() || isBlueStacks() || checkQEmuDrivers() || checkPackageName()) {
			LogUtil.d("running Emulator!!!");
			mIsBlind = true;
		}

        // Requires an active Wi-Fi or mobile network; other network types also count as offline
        // here.
        if (!isOnlineToWifi() && !isOnlineToMobile()) {
            Toast.makeText(mCtx, "네트워크가 연결되어 있지 않습니다. 확인 후 다시 실행 해 주세요", Toast.LENGTH_SHORT).show();
            LogUtil.d("showAdsyncList2>> Wifi 혹은 모바일 네트워크 연결 확인하세요!!!");
            return;
        }

		try {
			ApplicationInfo ai = mCtx.getPackageManager().getApplicationInfo(mCtx.getPackageName(), PackageManager.GET_META_DATA);
			mPartnerId = ai.metaData.getString("partner_id");
		} catch (PackageManager.NameNotFoundException e) {
			LogUtil.e("Exception : " + e.getMessage());
		}

		if (mPartnerId == null) {
			Toast.makeText(mCtx, "파트너 ID 가 설정되지 않았습니다." ,Toast.LENGTH_SHORT).show();
			return;
		}

		if (TextUtils.isEmpty(mCustomerId)) {
			Toast.makeText(mCtx, "고객ID가 설정되지 않았습니다. 앱을 다시 시작해 주세요.", Toast.LENGTH_SHORT).show();
			return;
		}

		HttpManager.getInstance().setServerUrl(mIsTest);
		setHeader();

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mCtx);
		boolean acceptAdId = prefs.getBoolean(PREF_KEY_ACCEPT_ADID, false);

		// With consent already recorded, cached uid and pubIdx go straight to the list; otherwise
		// getCheck fetches them first.
		if (acceptAdId) {
			if (mUid == null || mPubIdx == null) {
				getCheck(cpTitle, Functype.ADLIST);
			} else {
				getAdList(cpTitle);
			}
		} else {
			// Only the positive button has a listener, so dismissing the dialog records nothing
			// and the next call shows it again.
			DialogUtil.getInsance(mCtx).showMessageConfirm(R.string.guide_ad_confirm, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					prefs.edit().putBoolean(PREF_KEY_ACCEPT_ADID, true).apply();
					if (mUid == null || mPubIdx == null) {
						getCheck(cpTitle, Functype.ADLIST);
					} else {
						// Set before opening the list, so repeat calls return at the guard until
						// setIsStartedAdList(false) is called.
						mIsStartedAdList = true;
						getAdList(cpTitle);
					}
				}
			}, null);
		}
	}

	/**
	 * 포인트몰 호출(혜택 문구 설정 가능) (테스트서버)
	 *
	 * @param ctx
	 * @param cpTitle
	 */
	public static void showAdsyncListTest(Context ctx, String cpTitle) {
		mFragmentResId = 0;
		showAdsyncList(ctx, cpTitle, true);
	}

	/**
	 * Web variant: opens FreePangPang directly, without the partner id, customer id or consent
	 * checks of showAdsyncList.
	 */
	public static void showAdsyncListWeb(Context ctx, String cpTitle) {
		startFreePangPang(ctx, cpTitle, false);
	}

	public static void showAdsyncListWebTest(Context ctx, String cpTitle) {
		startFreePangPang(ctx, cpTitle, true);
	}

	private static void startFreePangPang(Context context, String cpTitle, boolean isTest) {

		if (context == null) {
			LogUtil.e("showAdsyncList2>> Context is null!!");
			return;
		}

		// Only the build-property and BlueStacks checks run here, not the driver-file or
		// installed-package checks.
		if (isEmulator() || isBlueStacks()) {
			LogUtil.d("running Emulator!!");
			mIsBlind = true;
		}

		mCtx = context;

		if (!isOnlineToWifi() && !isOnlineToMobile()) {
			Toast.makeText(mCtx, mCtx.getString(R.string.no_network), Toast.LENGTH_SHORT).show();
			LogUtil.d("showAdsyncList2>> Wifi 혹은 모바일 네트워크 연결 확인하세요!!!");
			return;
		}

		// The advertising ID lookup is restarted on every web-list launch, and mAdHandler updates
		// mAdverId when it completes.
		advertisingId(mCtx);

		Intent intent = new Intent(context, FreePangPang.class);
		intent.putExtra("com.brabelor.cust_id", mCustomerId);

		if (!TextUtils.isEmpty(cpTitle)) {
			intent.putExtra("com.brabelor.title", cpTitle);
		}
		// Static test flag set before the activity starts so that code reading it sees the chosen
		// server.
		CSyncApi.isTest = isTest;

		intent.putExtra("com.brabelor.market", market_id);		// 마켓 사용자 ID
		intent.putExtra("com.brabelor.test", isTest);
		intent.putExtra("com.brabelor.blind", mIsBlind);
		context.startActivity(intent);
	}

	/**
	 * 고객의 포인트를 차감시키는 API.
	 *
	 * @param ctx      Application context
	 * @param callback 포인트 조회 응답 결과를 전달받기 위한 callback
	 */
	public static void withdrawUserPoint(Context ctx, SessionCallback callback, String desc) {
		// Stored before the worker runs because setPoint reads mWithdrawDesc when it builds the
		// request.
		mWithdrawDesc = desc;
		withdrawUserPoint(ctx, callback, false);
	}

	/**
	 * 고객의 포인트를 차감시키는 API.
	 *
	 * @param ctx      Application context
	 * @param callback 포인트 조회 응답 결과를 전달받기 위한 callback
	 */
	private static void withdrawUserPoint(Context ctx, SessionCallback callback, boolean isTest) {
		mCtx = ctx;
		mIsTest = isTest;
		mCallback = callback;

		try {
			ApplicationInfo ai = mCtx.getPackageManager().getApplicationInfo(mCtx.getPackageName(), PackageManager.GET_META_DATA);
			mPartnerId = ai.metaData.getString("partner_id");
		} catch (PackageManager.NameNotFoundException e) {
			LogUtil.e("Exception : " + e.getMessage());
		}

		if (mPartnerId == null) {
			Toast.makeText(mCtx, "파트너 ID 가 설정되지 않았습니다." ,Toast.LENGTH_SHORT).show();
			return;
		}

		if (TextUtils.isEmpty(mCustomerId)) {
			Toast.makeText(mCtx, "고객ID가 설정되지 않았습니다. 앱을 다시 시작해 주세요.", Toast.LENGTH_SHORT).show();
			return;
		}

		HttpManager.getInstance().setServerUrl(mIsTest);
		setHeader();

		// Same chaining as getUserPoint: without a cached uid the withdrawal waits on getCheck,
		// which reports -1 to the callback if it fails.
		if (mUid == null) {
			getCheck("", Functype.SET_POINT);
		} else {
			setPoint();
		}
	}

	/**
	 * 고객의 포인트를 차감시키는 API.(테스트서버)
	 *
	 * @param ctx
	 * @param callback
	 * @param desc
	 */
	public static void withdrawUserPointTest(Context ctx, SessionCallback callback, String desc) {
		mWithdrawDesc = desc;
		withdrawUserPoint(ctx, callback, true);
	}

	/**
	 * Receives the lookup result posted by advertisingId, replaces mAdverId with its encoded form
	 * and marks the id as checked. It saves the first id to preferences and resumes an appStarted
	 * call that was waiting for it.
	 */
	static class AdHandler extends Handler {
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			mAdverId = bundle.getString("adver_id");
			mIsCheckedAdId = true;

			// A null id stays null because encodeAdvertisingId returns null for it, and setHeader
			// then sends an empty adid.
			mAdverId = encodeAdvertisingId(mAdverId);

			if (mCtx != null) {
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mCtx);
				String prevAdvertisingId = pref.getString(PREF_KEY_ADVER_ID, "");

				// Only the first id is persisted; later lookups update mAdverId in memory without
				// overwriting the stored value.
				if (TextUtils.isEmpty(prevAdvertisingId)) {
					savePreference(PREF_KEY_ADVER_ID, mAdverId);
				}
			}

			// Runs the deferred start with the statics set by the last appStarted or
			// appStartedTest call.
			if (mRequestAppStart) {
				appStarted();
			}
		}
	}

	/**
	 * Created during class initialization with the no-argument Handler constructor, so it binds to
	 * the looper of the thread that first uses this class.
	 */
	static AdHandler mAdHandler = new AdHandler();

	/**
	 * Withdrawal request carrying the description from withdrawUserPoint. It reports the point
	 * value from the response, or -1 on an empty body or failure, and then clears the session.
	 */
	private static void setPoint() {
		HttpManager manager = HttpManager.getInstance();

		LogUtil.d("mCustomerId = " + mCustomerId);

		String encCustomerId;

		try {
			encCustomerId = AES_Util.encrypt(mCustomerId);
		} catch (Exception e) {
			LogUtil.e("Encoding Exception : " + e.getMessage());
			return;
		}

		LogUtil.d("call getPoint : pn=" + mPartnerId + ", uid=" + mUid + ", ci=" + encCustomerId);

		final Call<ResSetPoint> call = manager.getApiService().setPoint(mPartnerId, mUid, encCustomerId, mWithdrawDesc);

		call.enqueue(new Callback<ResSetPoint>() {
			@Override
			public void onResponse(Call<ResSetPoint> call, Response<ResSetPoint> response) {
				ResSetPoint res = response.body();
				int point = res != null ? res.getPoint() : -1;
				mCallback.onResult(mCtx, point);
				destroy();
			}

			@Override
			public void onFailure(Call<ResSetPoint> call, Throwable t) {
				mCallback.onResult(mCtx, -1);
				destroy();
			}
		});
	}

}
