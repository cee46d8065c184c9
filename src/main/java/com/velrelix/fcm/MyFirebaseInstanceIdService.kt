/*
 * Sends each refreshed Firebase registration token to the app server for the logged-in user and,
 * once the server accepts it, stores it locally through MyInfo.saveGcmRegId.
 */
package com.velrelix.fcm

import android.widget.Toast
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.FirebaseInstanceIdService
import com.mntwon.viewting.R
import com.velrelix.MyApplication
import com.velrelix.data.http.model.FmResponse
import com.velrelix.data.model.MyInfo
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MyFirebaseInstanceIdService : FirebaseInstanceIdService() {

    override fun onTokenRefresh() {
        // Refreshed token
        val refreshedToken: String? = FirebaseInstanceId.getInstance().getToken()
        val application = applicationContext as MyApplication
        // Nothing is sent when no one is logged in or the token is null; the request runs
        // asynchronously through Retrofit's enqueue.
        if(MyInfo.isLoggedIn && refreshedToken!=null) {
            application.service.registerFCMToken(
                    MyInfo.userId,
                    refreshedToken
            ).enqueue(object : Callback<FmResponse> {
                override fun onResponse(call: Call<FmResponse>?, response: Response<FmResponse>?) {
                    if (response?.body()!=null) {
                        val result = response.body()
                        // Only result_code 0 saves the token; another code or an empty body leaves
                        // the stored value unchanged.
                        if (result!!.result_code == 0) {
                            //Successfully registered
                            MyInfo.saveGcmRegId(this@MyFirebaseInstanceIdService.baseContext,refreshedToken)
                        }
                    }
                }

                override fun onFailure(call: Call<FmResponse>?, t: Throwable?) {
                    // A network or conversion failure shows a short toast and does not retry.
                    Toast.makeText(this@MyFirebaseInstanceIdService.baseContext, R.string.msg_faild_connect_server, Toast.LENGTH_SHORT).show()
                }
            })
        }
    }
}
