// Stand-in for the offerwall SDK's Retrofit API (com.brabelor.http.api.AdSyncApiService; the ad service can't
// be had here): the calls BrabelorSession and the ad list make, POST form requests to <API_HOST><name>.
package com.brabelor.http.api;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface AdSyncApiService {
    @FormUrlEncoded
    @POST("getCheck")
    Call<ResGetCheck> getCheck(@Field("pid") String pid, @Field("key") String key, @Field("ci") String encCustomerId,
                               @Field("sdk_ver") String sdkVersion, @Field("age") int age, @Field("gender") String gender);

    @FormUrlEncoded
    @POST("getPoint")
    Call<ResGetPoint> getPoint(@Field("pn") String partnerId, @Field("uid") String uid, @Field("ci") String encCustomerId);

    @FormUrlEncoded
    @POST("setPoint")
    Call<ResSetPoint> setPoint(@Field("pn") String partnerId, @Field("uid") String uid, @Field("ci") String encCustomerId,
                               @Field("desc") String desc);

    @FormUrlEncoded
    @POST("appStarted")
    Call<ResAppStarted> appStarted(@Field("ad_no") int adNo, @Field("adid") String adverId,
                                   @Field("d_key") String encDeviceId, @Field("grp_no") int grpNo);

    @FormUrlEncoded
    @POST("actionCompleted")
    Call<ResActionCompleted> actionCompleted(@Field("ad_no") int adNo, @Field("adid") String adverId,
                                             @Field("d_key") String encDeviceId, @Field("grp_no") int grpNo,
                                             @Field("act_value") String actValue);

    @FormUrlEncoded
    @POST("getAdList")
    Call<ResAdList> getAdList(@Field("pn") String partnerId, @Field("uid") String uid, @Field("ci") String encCustomerId,
                              @Field("pub_idx") String pubIdx);
}
