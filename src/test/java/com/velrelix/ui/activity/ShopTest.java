/*
 * Drives the shop and its offerwall under Robolectric against the backend and ad server reached
 * through ProfileTest's helpers, checking which purchases turn into points. storeKey installs a
 * fresh RSA public key in AppConfig and in the run dir. purchase signs order JSON with a chosen
 * private key. IabHelper.setTestPurchase queues that purchase as the store's answer, either before
 * openShop or after it. adServerDown and the @After method share adHost, so the offerwall SDK host
 * is put back after each test, along with the store key and the queued purchase.
 */
package com.velrelix.ui.activity;

import static com.velrelix.AppTestSupport.waitFor;
import static com.velrelix.ui.activity.ProfileTest.MALE;
import static com.velrelix.ui.activity.ProfileTest.backend;
import static com.velrelix.ui.activity.ProfileTest.click;
import static com.velrelix.ui.activity.ProfileTest.runDir;
import static com.velrelix.ui.activity.ProfileTest.settle;
import static com.velrelix.ui.activity.ProfileTest.signedIn;
import static com.velrelix.ui.activity.ProfileTest.text;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import com.brabelor.http.CSyncApi;
import com.brabelor.http.HttpManager;
import com.brabelor.http.api.ResAdList;
import com.brabelor.lib.AdAdapter;
import com.brabelor.lib.AdSyncList;
import com.brabelor.lib.BrabelorSession;
import com.example.android.trivialdrivesample.util.IabHelper;
import com.example.android.trivialdrivesample.util.Purchase;
import com.google.gson.Gson;
import com.mntwon.viewting.R;
import com.velrelix.AppConfig;
import com.velrelix.AppTestRunner;
import com.velrelix.data.model.MyInfo;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs H1-H3 of the shop, against the unpaid billing stand-in, the stand-in backend and its ad server. */
@RunWith(AppTestRunner.class)
public class ShopTest {

    /** A store key pair of this test, its public half given to the app and to the backend (the run dir's iab_key). */
    static KeyPair storeKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        String publicKey = Base64.getEncoder().encodeToString(pair.getPublic().getEncoded());
        // Slot 0 of the app's public keys is overwritten in place, and dropStoreKey resets it
        // after each test; a test that never calls storeKey leaves whatever the slot held.
        AppConfig.Companion.getPublicKeys()[0] = publicKey;
        // getEncoded of an RSA public key gives its X.509 form, which is written as Base64 text so
        // that the backend reads the same key the app checks with.
        Files.write(runDir("iab_key").toPath(), publicKey.getBytes(StandardCharsets.US_ASCII));
        return pair;
    }

    /** A purchase of this SKU as the store reports it: its JSON signed with the store's key. */
    static Purchase purchase(KeyPair store, String sku) throws Exception {
        // System.nanoTime makes the order id and the purchase token differ between calls, so two
        // purchases built in one run carry distinct ids.
        String json = "{\"orderId\":\"GPA." + System.nanoTime() + "\",\"productId\":\"" + sku
                + "\",\"purchaseToken\":\"token-" + System.nanoTime() + "\"}";
        // The signature covers the exact UTF-8 bytes of json, so the JSON handed to Purchase must
        // be the same string, unchanged after signing.
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(store.getPrivate());
        signature.update(json.getBytes(StandardCharsets.UTF_8));
        return new Purchase(IabHelper.ITEM_TYPE_INAPP, json, Base64.getEncoder().encodeToString(signature.sign()));
    }

    /** The shop, once billing is set up and the leftover purchases are handled. */
    static ShopActivity openShop() throws Exception {
        ShopActivity shop = Robolectric.buildActivity(ShopActivity.class).setup().get();
        waitFor(() -> true);
        return shop;
    }

    /** Row {@code position} of the offerwall list for this ad server reply (lenient JSON), bound as the list binds it. */
    static View adRow(String reply, int position) {
        // Gson's fromJson reads leniently, which lets the tests pass replies with unquoted keys
        // and values and single-quoted strings.
        ResAdList res = new Gson().fromJson(reply, ResAdList.class);
        AdAdapter adapter = new AdAdapter(RuntimeEnvironment.getApplication(), res.getAdList(), res.getBannerList(),
                res.getCompleteList(), 0, "P");
        // The FrameLayout is only a parent for inflating the row; the view type is asked of the
        // adapter, so header, ad and banner positions each get their own layout.
        RecyclerView.ViewHolder row = adapter.createViewHolder(new FrameLayout(RuntimeEnvironment.getApplication()),
                adapter.getItemViewType(position));
        // The row is bound directly, without being attached to any RecyclerView, so the returned
        // view holds exactly what bindViewHolder wrote.
        adapter.bindViewHolder(row, position);
        return row.itemView;
    }

    /**
     * Holds the SDK host saved by adServerDown; it stays null in tests that never call it, so
     * dropStoreKey restores the host only where it was changed.
     */
    private String adHost;

    /** Points the offerwall SDK at a loopback port that nothing listens on. */
    private void adServerDown() throws Exception {
        adHost = CSyncApi.API_HOST;
        // Port 0 asks the OS for a free port, and the socket closes at once, so connections to
        // that port find no listener and are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            CSyncApi.API_HOST = "http://127.0.0.1:" + socket.getLocalPort() + "/adsync/";
        }
    }

    @After
    public void dropStoreKey() {
        AppConfig.Companion.getPublicKeys()[0] = "";
        runDir("iab_key").delete();
        IabHelper.setTestPurchase(null);
        if (adHost != null) CSyncApi.API_HOST = adHost;
    }

    @Test
    public void h1_aPurchaseFlowWithoutAPaymentCreditsNothing() throws Exception {
        signedIn("browser", MALE);
        ShopActivity shop = openShop();
        // No purchase is queued, so the buy flow gets no payment: the 1000 points the new user
        // starts with stay unchanged in the app and on the backend, and no toast is shown.
        click(shop.getWindow().getDecorView(), R.id.btBuy1);
        settle();
        assertEquals(1000, MyInfo.INSTANCE.getPoint());
        assertEquals(1000, backend().getPoint());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void h1_aPurchaseTheStoreReportsIsCreditedWithThePointsTheBackendComputes() throws Exception {
        signedIn("buyer", MALE);
        KeyPair store = storeKey();
        ShopActivity shop = openShop();
        // The purchase is queued after the shop has opened, so it answers the buy click rather
        // than the leftover check the shop runs on opening.
        IabHelper.setTestPurchase(purchase(store, "item_02"));
        click(shop.getWindow().getDecorView(), R.id.btBuy2);
        // The backend adds 3300 points for item_02, so the app's count is polled until it reaches
        // 1000 + 3300 = 4300, and the backend must agree.
        waitFor(() -> MyInfo.INSTANCE.getPoint() == 1000 + 3300);
        assertEquals(4300, backend().getPoint());
        assertEquals(shop.getString(R.string.shop_5), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void h2_aLeftoverPurchaseIsConsumedWhenTheShopOpensAndNotCredited() throws Exception {
        signedIn("leftover", MALE);
        // Queued before the shop opens, the purchase is met as a leftover and consumed there, so
        // the later click on btBuy1 has nothing to credit and the points stay at 1000.
        IabHelper.setTestPurchase(purchase(storeKey(), "item_01"));
        ShopActivity shop = openShop();
        click(shop.getWindow().getDecorView(), R.id.btBuy1);
        settle();
        assertEquals(1000, MyInfo.INSTANCE.getPoint());
        assertEquals(1000, backend().getPoint());
    }

    @Test
    public void h1_aPurchaseNotSignedWithTheAppsKeyIsRefused() throws Exception {
        signedIn("forger", MALE);
        storeKey();
        ShopActivity shop = openShop();
        // The purchase is signed with a freshly generated pair, while the app holds storeKey's
        // public key, so verification fails and neither side's points move.
        IabHelper.setTestPurchase(purchase(KeyPairGenerator.getInstance("RSA").generateKeyPair(), "item_01"));
        click(shop.getWindow().getDecorView(), R.id.btBuy1);
        settle();
        assertEquals(1000, MyInfo.INSTANCE.getPoint());
        assertEquals(1000, backend().getPoint());
    }

    @Test
    @Config(qualifiers = "ko")
    public void h3_theFreeChargeRowOpensTheOfferwallListWithWhatTheAdServerLists() throws Exception {
        signedIn("freebie", MALE);
        ShopActivity shop = openShop();
        click(shop.getWindow().getDecorView(), R.id.llFreeShop);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A one-element array lets the lambda store the started intent, since a lambda can only
        // capture effectively final locals.
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(shop).getNextStartedActivity()) != null);
        assertEquals(AdSyncList.class.getName(), started[0].getComponent().getClassName());

        AdSyncList offerwall = Robolectric.buildActivity(AdSyncList.class, started[0]).setup().get();
        // The offerwall's list is taken as the first child of its content view.
        RecyclerView list = (RecyclerView) ((ViewGroup) offerwall.findViewById(android.R.id.content)).getChildAt(0);
        // The list reaches five children once the ad server's reply is bound: a header at 0, then
        // ads and image rows.
        waitFor(() -> list.getAdapter() != null && list.getChildCount() == 5);
        View header = list.getChildAt(0), firstAd = list.getChildAt(1);
        assertEquals("0", text(header, com.brabelor.R.id.ad_point));
        assertEquals("P", text(header, com.brabelor.R.id.ad_point_txt));
        assertEquals("Partner page", text(firstAd, com.brabelor.R.id.ad_title));
        // Child 2's first child carries the SDK's image id, which marks that position as an image
        // row rather than an ad row.
        assertEquals(com.brabelor.R.id.image, ((ViewGroup) list.getChildAt(2)).getChildAt(0).getId());
    }

    @Test
    public void h3_adsKeepTheirOrderAroundBannersListedOutOfOrder() {
        // Banners with Seq 4 and 2 take positions 4 and 2 whatever order they are listed in,
        // leaving the ads at 1, 3 and 5 after the header at 0; rows 1, 3 and 5 must read A1, A2,
        // A3.
        String reply = "{AdList:[{AdSubject:A1,Color:'#3f51b5'},{AdSubject:A2,Color:'#3f51b5'},{AdSubject:A3,Color:'#3f51b5'}],"
                + "BannerList:[{Seq:4},{Seq:2}]}";
        assertEquals(asList("A1", "A2", "A3"), asList(text(adRow(reply, 1), com.brabelor.R.id.ad_title),
                text(adRow(reply, 3), com.brabelor.R.id.ad_title), text(adRow(reply, 5), com.brabelor.R.id.ad_title)));
    }

    @Test
    public void h3_anAdWithoutAColorShowsItsPoints() {
        // Row 1 is the only ad, after the header at 0; with no Color given, its point field must
        // show FrontPoint's "5".
        assertEquals("5", text(adRow("{AdList:[{AdSubject:A1,FrontPoint:'5'}]}", 1), com.brabelor.R.id.ad_point));
    }

    @Test
    public void h3_anActionReportWithoutACallbackSurvivesAnUnreachableAdServer() throws Exception {
        adServerDown();
        BrabelorSession.init(RuntimeEnvironment.getApplication());
        // The action report passes a null callback while the connection is refused. The test waits
        // until the HTTP client has no running calls, then idles the main looper so any posted
        // failure handling runs and would throw here.
        BrabelorSession.actionCompleted(RuntimeEnvironment.getApplication(), "1", "1", "install", null);
        waitFor(() -> HttpManager.getInstance().getClient().dispatcher().runningCallsCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void h3_aPointQueryHearsOfAnUnreachableAdServer() throws Exception {
        adServerDown();
        BrabelorSession.init(RuntimeEnvironment.getApplication());
        // A user id that differs on each run keeps this query from matching any earlier user.
        BrabelorSession.setUserId("customer-" + System.nanoTime());
        int[] point = {0};
        BrabelorSession.getUserPoint(RuntimeEnvironment.getApplication(), (context, result) -> point[0] = result);
        // The query's callback must arrive even though the server is unreachable; -1 is the point
        // value the test waits for in that case.
        waitFor(() -> point[0] == -1);
    }

    @Test
    public void h3_theWebListWithATitleStaysOnTheServiceServer() {
        BrabelorSession.showAdsyncListWeb(Robolectric.buildActivity(Activity.class).setup().get(), "Free charge");
        // Opening the titled web list must leave CSyncApi.isTest false.
        assertFalse(CSyncApi.isTest);
    }
}
