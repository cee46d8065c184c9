/*
 * Declares the app's HTTP API as a Retrofit interface: every method is a POST to a path under
 * /index.php/api/, and calling one only builds a Call, which sends nothing until the caller
 * executes or enqueues it. Form methods take plain Java values that Retrofit turns into strings,
 * while multipart methods need each value wrapped in a RequestBody by the caller. Three endpoints
 * have an overload that adds one unnamed file part on the same path. The type parameter of each
 * Call decides which model the Retrofit instance's converter parses the reply into.
 */
package com.velrelix.data.http;

import com.velrelix.data.http.model.AnnounceInfoList;
import com.velrelix.data.http.model.FmCashHeartResponse;
import com.velrelix.data.http.model.FmHistoryResponse;
import com.velrelix.data.http.model.FmLiveResponse;
import com.velrelix.data.http.model.FmOnlineResponse;
import com.velrelix.data.http.model.FmPointResponse;
import com.velrelix.data.http.model.FmPurchaseResponse;
import com.velrelix.data.http.model.FmRecommendZzalbeResponse;
import com.velrelix.data.http.model.FmResponse;
import com.velrelix.data.http.model.FmRoomInfoResponse;
import com.velrelix.data.http.model.FmSigninInfo;
import com.velrelix.data.http.model.FmUpdateInfoResponse;
import com.velrelix.data.http.model.FmUploadResponse;
import com.velrelix.data.http.model.FmZzalCreateResponse;
import com.velrelix.data.http.model.FmZzalInfoResponse;
import com.velrelix.data.http.model.FmZzalbeCommentResponse;
import com.velrelix.data.http.model.FmZzalbeContentResponse;
import com.velrelix.data.http.model.FmZzalbeImageResponse;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

/**
 * Paths start with a slash, so Retrofit resolves them against the host of the base URL and drops
 * any path segment the base URL carries.
 */
public interface HttpService {
    /**
     * Signup without a photo: each value travels as its own named text part, and a null
     * RequestBody is left out of the body instead of being sent empty.
     */
    @Multipart
    @POST("/index.php/api/signup")
    Call<FmSigninInfo> signup(
            @Part("device_id") RequestBody device_id,
            @Part("phone_number") RequestBody phone_number,
            @Part("nickname") RequestBody nickname,
            @Part("mail") RequestBody mail,
            @Part("sex") RequestBody sex,
            @Part("birth") RequestBody birth,
            @Part("partner") RequestBody partner,
            @Part("type") RequestBody type
    );

    /**
     * Same signup path with a profile file added; the part needs no name here because a
     * MultipartBody.Part carries its own form-data name and filename, set where the caller builds
     * it.
     */
    @Multipart
    @POST("/index.php/api/signup")
    Call<FmSigninInfo> signup(
            @Part("device_id") RequestBody device_id,
            @Part("phone_number") RequestBody phone_number,
            @Part("nickname") RequestBody nickname,
            @Part("mail") RequestBody mail,
            @Part("sex") RequestBody sex,
            @Part("birth") RequestBody birth,
            @Part("partner") RequestBody partner,
            @Part("type") RequestBody type,
            @Part MultipartBody.Part profile
    );

    /**
     * Signin is keyed by device_id plus type and partner, and a null String field is skipped by
     * Retrofit rather than sent; the reply model is the same FmSigninInfo that signup and
     * getUserInfo return.
     */
    @FormUrlEncoded
    @POST("/index.php/api/signin")
    Call<FmSigninInfo> signin(
            @Field("device_id") String device_id,
            @Field("type") String type,
            @Field("partner") String partner
    );

    /**
     * The Java name differs from the path loadUserInfo, and deviceToken goes out as device_id;
     * only the annotation strings reach the server, so renaming a parameter changes nothing on the
     * wire.
     */
    @FormUrlEncoded
    @POST("/index.php/api/loadUserInfo")
    Call<FmSigninInfo> getUserInfo(@Field("device_id") String deviceToken);

    /**
     * The numeric uid is written as its decimal string, so uid 42 is sent as the field value "42".
     */
    @FormUrlEncoded
    @POST("/index.php/api/signout")
    Call<FmResponse> signout(@Field("uid") int uid);

    /**
     * Profile edit without a photo; here uid must be wrapped in a RequestBody, unlike the form
     * methods that take it as an int.
     */
    @Multipart
    @POST("/index.php/api/updateProfile")
    Call<FmSigninInfo> updateProfile(
            @Part("uid") RequestBody uid,
            @Part("nickname") RequestBody nickname,
            @Part("nation") RequestBody nation,
            @Part("mail") RequestBody mail,
            @Part("sex") RequestBody sex,
            @Part("birth") RequestBody birth
    );

    /**
     * Overload that sends a new profile image in the same updateProfile request as the text
     * fields.
     */
    @Multipart
    @POST("/index.php/api/updateProfile")
    Call<FmSigninInfo> updateProfile(
            @Part("uid") RequestBody uid,
            @Part("nickname") RequestBody nickname,
            @Part("nation") RequestBody nation,
            @Part("mail") RequestBody mail,
            @Part("sex") RequestBody sex,
            @Part("birth") RequestBody birth,
            @Part MultipartBody.Part profile
    );

    /**
     * Replaces only the photo through the updatePhoto path, and returns the full FmSigninInfo
     * model like the profile calls.
     */
    @Multipart
    @POST("/index.php/api/updatePhoto")
    Call<FmSigninInfo> updatePhotoProfile(@Part("uid") RequestBody uid, @Part MultipartBody.Part file);

    /**
     * The answer comes back as the generic FmResponse, with no typed payload of its own.
     */
    @FormUrlEncoded
    @POST("/index.php/api/checkNickname")
    Call<FmResponse> checkNickname(@Field("nickname") String nickname);

    /**
     * All three values are multipart text parts; fid is the other user's id, the same field that
     * carries friendId in the form-encoded calls.
     */
    @Multipart
    @POST("/index.php/api/addReportUser")
    Call<FmResponse> addReportUser(@Part("uid") RequestBody uid,
                                   @Part("fid") RequestBody fid,
                                   @Part("type") RequestBody type);

    /**
     * addSupport has two overloads on one path; this one sends the message text only.
     */
    @Multipart
    @POST("/index.php/api/addSupport")
    Call<FmResponse> addSupport(@Part("uid") RequestBody uid,
                                          @Part("msg") RequestBody msg,
                                          @Part("type") RequestBody type);

    /**
     * Adds an attachment part; Retrofit omits a null file part, which makes this behave like the
     * text-only overload.
     */
    @Multipart
    @POST("/index.php/api/addSupport")
    Call<FmResponse> addSupport(@Part("uid") RequestBody uid,
                                          @Part("msg") RequestBody msg,
                                          @Part("type") RequestBody type,
                                          @Part MultipartBody.Part file);

    /**
     * Paged history: offset and limit are passed through as given, so a caller reading 20 rows at
     * a time asks for offset 0, then 20, then 40.
     */
    @FormUrlEncoded
    @POST("/index.php/api/getUserHistory")
    Call<FmHistoryResponse> getUserHistory(@Field("uid") int uid,
                                           @Field("type") int type,
                                           @Field("offset") int offset,
                                           @Field("limit") int limit);

    /**
     * Wire names differ from parameters here: myUid goes out as uid, roomId as rid, friendId as
     * fid and giftId as box.
     */
    @FormUrlEncoded
    @POST("/index.php/api/sendGift")
    Call<FmPointResponse> sendGift(@Field("uid") int myUid,
                                               @Field("rid") int roomId,
                                               @Field("fid") int friendId,
                                               @Field("box") int giftId);

    /**
     * The preferred gender is an int under fav_sex, the same field name that joinRoom and
     * randomStartVideoChat send.
     */
    @FormUrlEncoded
    @POST("/index.php/api/updateFavSex")
    Call<FmPointResponse> updateFavSex(@Field("uid") int uid,
                                                   @Field("fav_sex") int gender);

    /**
     * The location preference is a string field fav_location, separate from the fav_nation field
     * sent when joining a room.
     */
    @FormUrlEncoded
    @POST("/index.php/api/updateFavLocation")
    Call<FmPointResponse> updateFavLocation(@Field("uid") int uid,
                                                        @Field("fav_location") String favLocation);

    /**
     * The Java name joinRoom maps to the joinRoom2 path; it returns FmRoomInfoResponse, the model
     * the direct and random video chat calls also return.
     */
    @FormUrlEncoded
    @POST("/index.php/api/joinRoom2")
    Call<FmRoomInfoResponse> joinRoom(@Field("uid") int uid,
                                               @Field("room_type") int type,
                                               @Field("fav_nation") String nationFavorite,
                                               @Field("fav_sex") int sexFavorite,
                                               @Field("secret") String secret);

    /**
     * Both sides' start and end times go out as strings next to their mask-free int flags, while
     * leaveRoom2 sends a duration and two long times instead.
     */
    @FormUrlEncoded
    @POST("/index.php/api/leaveRoom")
    Call<FmPointResponse> leaveRoom(@Field("uid") int uid,
                                                @Field("rid") int roomId,
                                                @Field("fid") int friendId,
                                                @Field("local_mask_free") int localMaskFree,
                                                @Field("local_start_time") String localStartTime,
                                                @Field("local_end_time") String localEndTime,
                                                @Field("remote_mask_free") int remoteMaskFree,
                                                @Field("remote_start_time") String remoteStartTime,
                                                @Field("remote_end_time") String remoteEndTime,
                                                @Field("cur_time") int curTime,
                                                @Field("secret") String secret);

    /**
     * The chat length travels twice, as duration_in_second and as the start_time and end_time
     * pair; nothing here derives one from the other.
     */
    @FormUrlEncoded
    @POST("/index.php/api/leaveRoom2")
    Call<FmPointResponse> leaveRoom2(@Field("uid") int uid,
                                                 @Field("room_id") int roomId,
                                                 @Field("duration_in_second") int videoChatTimeSecond,
                                                 @Field("start_time") long startTime,
                                                 @Field("end_time") long endTime);

    /**
     * The push token is registered under the field gcm_token on the registerGCMToken path, though
     * the method and parameter names say FCM.
     */
    @FormUrlEncoded
    @POST("/index.php/api/registerGCMToken")
    Call<FmResponse> registerFCMToken(@Field("uid") int uid,
                                                 @Field("gcm_token") String fcmToken);

    /**
     * All ids travel in one string field, so joining several ids into that string is the caller's
     * job.
     */
    @FormUrlEncoded
    @POST("/index.php/api/checkOnline")
    Call<FmOnlineResponse> checkOnline(@Field("ids") String ids);

    /**
     * No body annotation and no parameters: Retrofit still sends this POST, with an empty request
     * body.
     */
    @POST("/index.php/api/getAnnounceList")
    Call<AnnounceInfoList> getAnnounceList();

    /**
     * The identities argument is sent as the part named category.
     */
    @Multipart
    @POST("/index.php/api/uploadFile")
    Call<FmUploadResponse> uploadFile(@Part("uid") RequestBody uid,
                                                @Part("category") RequestBody identities,
                                                @Part MultipartBody.Part file);

    /**
     * Paired with verifyEmailCode, which repeats the same uid and email alongside the code.
     */
    @FormUrlEncoded
    @POST("/index.php/api/verifyEmail")
    Call<FmResponse> verifyEmail(@Field("uid") int uid,
                                             @Field("email") String email);

    @FormUrlEncoded
    @POST("/index.php/api/verifyEmailCode")
    Call<FmResponse> verifyEmailCode(@Field("uid") int uid,
                                                 @Field("email") String email,
                                                 @Field("code") String code);

    /**
     * Both settings are ints, so on and off are encoded as numbers, and each call sends both
     * values together.
     */
    @FormUrlEncoded
    @POST("/index.php/api/updateSetting")
    Call<FmResponse> updateSetting(@Field("uid") int uid,
                                               @Field("screenshot") int screenshot,
                                               @Field("alarm") int alarm);

    /**
     * Conversion goes both ways and both return FmCashHeartResponse; the amount field is point
     * here and cash in exchangeCash2Point.
     */
    @FormUrlEncoded
    @POST("/index.php/api/exchangePoint2Cash")
    Call<FmCashHeartResponse> exchangePoint2Cash(@Field("uid") int uid,
                                                           @Field("point") int point);

    @FormUrlEncoded
    @POST("/index.php/api/exchangeCash2Point")
    Call<FmCashHeartResponse> exchangeCash2Point(@Field("uid") int uid,
                                                           @Field("cash") int cash);

    /**
     * Payout details go out as separate form fields, with the amount as an int cash field, and the
     * reply is FmPointResponse.
     */
    @FormUrlEncoded
    @POST("/index.php/api/widthdrawCash")
    Call<FmPointResponse> widthdrawCash(@Field("uid") int uid,
                                                    @Field("name") String name,
                                                    @Field("phone_number") String phone_number,
                                                    @Field("address") String address,
                                                    @Field("bank") String bank,
                                                    @Field("account_number") String account_number,
                                                    @Field("cash") int cash,
                                                    @Field("resident_number") String resident_number);

    /**
     * The busy state goes out as an int field named busy.
     */
    @FormUrlEncoded
    @POST("/index.php/api/setLineBusy")
    Call<FmResponse> setLineBusy(@Field("uid") int uid,
                                             @Field("busy") int state);


    /**
     * Carries uid plus separate from_uid and to_uid fields, and returns the room model used by the
     * accept and start calls.
     */
    @FormUrlEncoded
    @POST("/index.php/api/sendDirectVideoChat2")
    Call<FmRoomInfoResponse> sendDirectVideoChat2(@Field("uid") int uid,
                                                        @Field("from_uid") int fromUid,
                                                        @Field("to_uid") int toUid);


    /**
     * Answers a direct chat by its room_id and returns the room model again.
     */
    @FormUrlEncoded
    @POST("/index.php/api/acceptDirectVideoChat2")
    Call<FmRoomInfoResponse> acceptDirectVideoChat2(@Field("uid") int uid,
                                                              @Field("room_id") int roomId);



    /**
     * startVideoChat and cancelVideoChat take the same uid and room_id pair; only start returns a
     * room model.
     */
    @FormUrlEncoded
    @POST("/index.php/api/startVideoChat")
    Call<FmRoomInfoResponse> startVideoChat(@Field("uid") int uid, @Field("room_id") int roomId);

    @FormUrlEncoded
    @POST("/index.php/api/cancelVideoChat")
    Call<FmResponse> cancelVideoChat(@Field("uid") int uid, @Field("room_id") int roomId);



    /**
     * Random start adds the sex and nation preferences to the uid and room id.
     */
    @FormUrlEncoded
    @POST("/index.php/api/randomStartVideoChat")
    Call<FmRoomInfoResponse> randomStartVideoChat(@Field("uid") int uid,
                                                            @Field("room_id") int roomId,
                                                            @Field("fav_sex") int favSex,
                                                            @Field("fav_nation") String favNation);



    /**
     * One call whose int flag selects the action for the fid user.
     */
    @FormUrlEncoded
    @POST("/index.php/api/setBlackUser")
    Call<FmResponse> setBlackUser(@Field("uid") int uid,
                                              @Field("fid") int friendId,
                                              @Field("flag") int flag);

    /**
     * Returns FmPointResponse, like the gift and leave calls.
     */
    @FormUrlEncoded
    @POST("/index.php/api/sendNoteOne")
    Call<FmPointResponse> sendNoteOne(@Field("uid") int uid,
                                                @Field("fid") int friendId);

    /**
     * The request carries only an email and an int cash amount besides the uid.
     */
    @FormUrlEncoded
    @POST("/index.php/api/paypal")
    Call<FmPointResponse> paypal(@Field("uid") int uid,
                                           @Field("email") String email,
                                           @Field("cash") int cash);


    /**
     * Sends only the uid and gets an FmPointResponse back.
     */
    @FormUrlEncoded
    @POST("/index.php/api/shareFacebook")
    Call<FmPointResponse> shareFacebook(@Field("uid") int uid);


    /**
     * Product id, order id, purchase data and signature are passed through as given strings; the
     * reply has its own FmPurchaseResponse model.
     */
    @FormUrlEncoded
    @POST("/index.php/api/purchaseItem")
    Call<FmPurchaseResponse> purchaseItem(@Field("uid") int uid,
                                          @Field("productId") String productId,
                                          @Field("orderId") String orderId,
                                          @Field("purchase_data") String purchaseData,
                                          @Field("purchase_signature") String signature);


    /**
     * Same offset and limit paging as getUserHistory, with type choosing which list.
     */
    @FormUrlEncoded
    @POST("/index.php/api/getLiveList")
    Call<FmLiveResponse> getLiveList(@Field("uid") int uid,
                                               @Field("type") int type,
                                               @Field("offset") int offset,
                                               @Field("limit") int limit);

    /**
     * Gift by point amount to target_uid; sendGiftInZzalbe sends the same point field but keys it
     * by zid.
     */
    @FormUrlEncoded
    @POST("/index.php/api/sendGiftInMessage")
    Call<FmPointResponse> sendGiftInMessage(@Field("uid") int uid,
                                                      @Field("target_uid") int targetUid,
                                                      @Field("point") int point);

    @FormUrlEncoded
    @POST("/index.php/api/sendGiftInZzalbe")
    Call<FmPointResponse> sendGiftInZzalbe(@Field("uid") int uid,
                                             @Field("zid") int zzalbeId,
                                             @Field("point") int point);

    /**
     * image_urls is one string field, so any list of URLs has to be packed into it by the caller;
     * updateZzalbe uses the same layout plus zzalbe_id.
     */
    @FormUrlEncoded
    @POST("/index.php/api/createZzalbe")
    Call<FmZzalCreateResponse> createZzalbe(@Field("uid") int uid,
                                                     @Field("content") String content,
                                                     @Field("image_urls") String imageUrls,
                                                     @Field("category") int category);

    @FormUrlEncoded
    @POST("/index.php/api/updateZzalbe")
    Call<FmZzalCreateResponse> updateZzalbe(@Field("uid") int uid,
                                            @Field("zzalbe_id") int zzalbeId,
                                            @Field("content") String content,
                                            @Field("image_urls") String imageUrls,
                                            @Field("category") int category);

    /**
     * Deletion needs both uid and zzalbe_id.
     */
    @FormUrlEncoded
    @POST("/index.php/api/deleteZzalbe")
    Call<FmResponse> deleteZzalbe(@Field("uid") int uid,
                                            @Field("zzalbe_id") int zzalbeId);

    /**
     * Coordinates are floats that Retrofit writes with String.valueOf, so 37.5f becomes "37.5";
     * unlike most calls, category comes before uid here, which only affects the Java argument
     * order.
     */
    @FormUrlEncoded
    @POST("/index.php/api/getZzalbes")
    Call<FmZzalInfoResponse> getZzalbes(@Field("category") int category,
                                           @Field("uid") int uid,
                                           @Field("latitude") float latitude,
                                           @Field("longitude") float longitude,
                                           @Field("offset") int offset,
                                           @Field("limit") int limit);

    /**
     * Content and comment requests send the caller's coordinates; getZzalbeImages does not.
     */
    @FormUrlEncoded
    @POST("/index.php/api/getZzalbeContent")
    Call<FmZzalbeContentResponse> getZzalbeContent(@Field("uid") int uid,
                                                                 @Field("zzalbe_id") int zzalbeId,
                                                                 @Field("latitude") float latitude,
                                                                 @Field("longitude") float longitude);

    @FormUrlEncoded
    @POST("/index.php/api/getZzalbeImages")
    Call<FmZzalbeImageResponse> getZzalbeImages(@Field("uid") int uid,
                                                      @Field("zzalbe_id") int zzalbeId);

    @FormUrlEncoded
    @POST("/index.php/api/getZzalbeComments")
    Call<FmZzalbeCommentResponse> getZzalbeComments(@Field("uid") int uid,
                                                    @Field("zzalbe_id") int zzalbeId,
                                                    @Field("latitude") float latitude,
                                                    @Field("longitude") float longitude);

    @FormUrlEncoded
    @POST("/index.php/api/writeZzalbeComment")
    Call<FmResponse> writeZzalbeComment(@Field("uid") int uid,
                                                         @Field("zzalbe_id") int zzalbeId,
                                                         @Field("comment") String comment);

    /**
     * Deleting a comment names both zzalbe_id and comment_id.
     */
    @FormUrlEncoded
    @POST("/index.php/api/deleteZzalbeComment")
    Call<FmResponse> deleteZzalbeComment(@Field("uid") int uid,
                                                      @Field("zzalbe_id") int zzalbeId,
                                                      @Field("comment_id") int commentId);

    /**
     * Sends zzalbe_user_id beside zzalbe_id and returns its own FmRecommendZzalbeResponse.
     */
    @FormUrlEncoded
    @POST("/index.php/api/recommendZzalbe")
    Call<FmRecommendZzalbeResponse> recommendZzalbe(@Field("uid") int uid,
                                                   @Field("zzalbe_user_id") int zzalbeUserId,
                                                   @Field("zzalbe_id") int zzalbeId);

    /**
     * Parameterless POST like getAnnounceList, sent with an empty body.
     */
    @POST("/index.php/api/getUpdateInfo")
    Call<FmUpdateInfoResponse> getUpdateInfo();

}
