/*
 * Sells point items through Google Play in-app billing using IabHelper and reports each purchase
 * to the app server. onCreate starts Fabric, and then setupBilling creates the helper and starts
 * its async setup. Once setup succeeds, it queries the inventory and consumes any owned item
 * listed in AppConfig.itemNames. A buy button launches the purchase flow, whose result comes back
 * through onActivityResult to the helper and then to purchaseFinishedListener. That listener
 * starts consumption and sends the receipt to the server, whose reply updates MyInfo.point and
 * broadcasts "point_update".
 */
package com.velrelix.ui.activity

import android.content.Intent
import android.os.Bundle
import android.support.v4.content.LocalBroadcastManager
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Toast
import com.crashlytics.android.Crashlytics
import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.PurchaseEvent
import com.example.android.trivialdrivesample.util.IabHelper
import com.example.android.trivialdrivesample.util.IabResult
import com.example.android.trivialdrivesample.util.Inventory
import com.example.android.trivialdrivesample.util.Purchase
import com.brabelor.lib.BrabelorSession
import com.mntwon.viewting.R
import com.velrelix.AppConfig
import com.velrelix.data.http.model.FmPurchaseResponse
import com.velrelix.data.model.MyInfo
import com.velrelix.helper.CommonUtil
import io.fabric.sdk.android.Fabric
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.math.BigDecimal
import java.util.Currency

class ShopActivity : BaseActivity() {

    /**
     * Stays null until setupBilling runs; the purchase, consume and inventory listeners return
     * early while it is null.
     */
    var iabHelper: IabHelper? = null

    private val purchaseFinishedListener = object : IabHelper.OnIabPurchaseFinishedListener {
        override fun onIabPurchaseFinished(result: IabResult, purchase: Purchase?) {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase)

            if (iabHelper == null) return

            // A failed purchase is only logged, and nothing is consumed or sent to the server.
            if (result.isFailure) {
                Log.d(TAG, "Error purchasing: " + result)
                return
            } else {
                Log.d(TAG, "Purchase successful.")
            }

            Log.d(TAG, "Purchase is gas. Starting gas consumption.")
            // Consumption is started before the server call, and both run asynchronously, so their
            // completion order is not fixed.
            iabHelper!!.consumeAsync(purchase, consumeFinishedListener)

            sendPurchaseToServer(purchase!!)
        }


    }

    private val consumeFinishedListener = object : IabHelper.OnConsumeFinishedListener {
        // Only logs the outcome; points change only from the server reply in sendPurchaseToServer.
        override fun onConsumeFinished(purchase: Purchase?, result: IabResult) {
            Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result)

            if (iabHelper == null) return

            if (result.isSuccess) {
                Log.d(TAG, "Consumption successful. Provisioning.")
            } else {
                Log.d(TAG, "Error while consuming: " + result)
            }

            Log.d(TAG, "End consumption flow.")
        }
    }

    private val inventoryListener = object : IabHelper.QueryInventoryFinishedListener {
        override fun onQueryInventoryFinished(result: IabResult, inventory: Inventory?) {
            Log.d(TAG, "Query inventory finished.")

            if (iabHelper == null) return

            // Is it a failure?
            if (result.isFailure) {
                Toast.makeText(this@ShopActivity, "Failed to query inventory: " + result, Toast.LENGTH_SHORT).show()
                return
            }

            Log.d(TAG, "Query inventory was successful.")

            // For each configured item name, any purchase still owned is consumed; this path does
            // not call sendPurchaseToServer.
            val itemNames = AppConfig.itemNames
            for (i in itemNames.indices) {
                val itemName = itemNames[i]
                consumePurchase(inventory!!.getPurchase(itemName))
            }

            Log.d(TAG, "Initial inventory query finished; enabling main UI.")
        }
    }

    /**
     * A null purchase means the item is not owned, so nothing happens.
     */
    private fun consumePurchase(purchase: Purchase?) {
        if (purchase != null) {
            Log.d(TAG, "We have gas. Consuming it.")
            iabHelper!!.consumeAsync(purchase, consumeFinishedListener)
        }
    }

    private fun launchPurchaseFlow(itemName: String) {
        // Empty names are ignored, and the safe call makes this a no-op while iabHelper is null.
        if (itemName.isNotEmpty()) {
            try {
                // purchaseRequestCode must match the code the helper checks in
                // handleActivityResult for the result to reach purchaseFinishedListener.
                iabHelper?.launchPurchaseFlow(this, itemName, purchaseRequestCode, purchaseFinishedListener, "")

            } catch (e: IllegalStateException) {
                // When the helper refuses to start the flow with IllegalStateException, the user
                // only sees a toast.
                Toast.makeText(this, R.string.shop_6, Toast.LENGTH_SHORT).show()

            }

        }
    }

    private fun sendPurchaseToServer(purchase: Purchase) {
        // Sends the user id with the purchase's SKU, order id, raw JSON and signature.
        val call = Http.purchaseItem(MyInfo.userId, purchase.sku, purchase.orderId, purchase.originalJson, purchase.signature)
        call.enqueue(object : Callback<FmPurchaseResponse> {
            override fun onResponse(call: Call<FmPurchaseResponse>?, response: Response<FmPurchaseResponse>?) {
                if (response?.body() != null) {
                    val res = response.body()
                    // Only a body with result_code 0 updates the balance, so other codes and empty
                    // bodies change nothing and show nothing.
                    if (res != null && res.result_code == 0) {
                        MyInfo.point = res.result_data.point
                        // The purchase is logged to Answers with the server's price in KRW and a
                        // name made from the purchased points plus "Point".
                        Answers.getInstance().logPurchase(PurchaseEvent()
                                .putItemPrice(BigDecimal.valueOf(res.result_data.price.toLong()))
                                .putCurrency(Currency.getInstance("KRW"))
                                .putItemName(res.result_data.purchased_point.toString() + "Point")
                                .putItemType(purchase.itemType)
                                .putItemId(purchase.sku)
                                .putSuccess(true))

                        // Local broadcast, so only receivers in this app registered for
                        // "point_update" see it.
                        LocalBroadcastManager.getInstance(this@ShopActivity).sendBroadcast(Intent("point_update"))

                        Toast.makeText(this@ShopActivity, R.string.shop_5, Toast.LENGTH_SHORT).show()
                    }
                }
            }

            override fun onFailure(call: Call<FmPurchaseResponse>?, t: Throwable?) {
                // A network failure shows a toast, but the purchase has already been sent for
                // consumption.
                Toast.makeText(this@ShopActivity, R.string.msg_faild_connect_server, Toast.LENGTH_SHORT).show()
            }
        })
    }

    private fun setupBilling() {
        Log.d(TAG, "Creating IAB helper.")
        // The helper is created with the first entry of AppConfig.publicKeys.
        iabHelper = IabHelper(this, AppConfig.publicKeys[0])
        iabHelper!!.enableDebugLogging(true)

        Log.d(TAG, "Starting setup.")
        // Setup is asynchronous, and the inventory is queried only after it reports success.
        iabHelper!!.startSetup(object : IabHelper.OnIabSetupFinishedListener {
            override fun onIabSetupFinished(result: IabResult) {
                Log.d(TAG, "Setup finished.")

                // On failure the helper stays assigned but no inventory query runs.
                if (!result.isSuccess) {
                    Toast.makeText(this@ShopActivity, "Problem setting up in-app billing: " + result, Toast.LENGTH_SHORT).show()
                    return
                }

                if (iabHelper == null) return

                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                Log.d(TAG, "Setup successful. Querying inventory.")
                iabHelper!!.queryInventoryAsync(inventoryListener)
            }
        })
    }

    private fun setupButtons() {
        findViewById<ImageButton>(R.id.btClose).setOnClickListener { finish() }

        // The five buy buttons map to the fixed SKUs item_01 to item_05.
        findViewById<Button>(R.id.btBuy1).setOnClickListener { launchPurchaseFlow("item_01") }

        findViewById<Button>(R.id.btBuy2).setOnClickListener { launchPurchaseFlow("item_02") }

        findViewById<Button>(R.id.btBuy3).setOnClickListener { launchPurchaseFlow("item_03") }

        findViewById<Button>(R.id.btBuy4).setOnClickListener { launchPurchaseFlow("item_04") }

        findViewById<Button>(R.id.btBuy5).setOnClickListener { launchPurchaseFlow("item_05") }

        findViewById<LinearLayout>(R.id.llFreeShop).setOnClickListener {
            // The session gets its market and the user id as a string before the list is shown.
            BrabelorSession.init(this)
            BrabelorSession.setMarket("google")
            BrabelorSession.setUserId(MyInfo.userId.toString())
            BrabelorSession.showAdsyncList(this, getString(R.string.shop_8))
        }
        // The free-shop container is shown only when CommonUtil.isKorean returns true.
        if (!CommonUtil.isKorean(this)) {
            findViewById<LinearLayout>(R.id.llFreeShopContainer).visibility = View.GONE
        }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (iabHelper == null) {
            super.onActivityResult(requestCode, resultCode, data)
            return
        }

        // The helper gets the result first; results it does not handle go to the superclass.
        if (iabHelper!!.handleActivityResult(requestCode, resultCode, data)) {
            Log.d(TAG, "onActivityResult handled by IABUtil.")
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Crashlytics is started through Fabric before the layout or billing is set up.
        Fabric.with(Fabric.Builder(this).kits(Crashlytics()).build())

        setContentView(R.layout.activity_shop)

        // Billing setup starts before the buttons are wired, and it finishes later on its own
        // callback.
        setupBilling()

        setupButtons()
    }

    companion object {
        private var TAG = "ShopActivity"
        /**
         * Request code passed to launchPurchaseFlow and matched when the result returns.
         */
        private var purchaseRequestCode = 10001
    }

}
