/*
 * Declares the backend HTTP endpoints as a Retrofit interface. Each method is bound to one path
 * constant and returns a Call, which the caller executes or enqueues. It covers registration,
 * login (current and legacy), password reset, purchases, and log upload. It also covers per-user
 * whitelist and blacklist-report sync, call notification and a self-test. Request bodies are
 * serialised to JSON by the Gson converter on the Retrofit client, and the response type decides
 * how the reply is read.
 */
package com.callavio.callblocker.api;

import com.callavio.callblocker.database.BlacklistItem;
import com.callavio.callblocker.database.WhitelistContact;
import com.callavio.callblocker.api.request.MessageRequest;
import com.callavio.callblocker.api.request.SubscriptionCheckRequest;
import com.callavio.callblocker.api.request.AccountRequest;
import com.callavio.callblocker.api.request.BlockReportRequest;
import com.callavio.callblocker.api.request.DeviceStatusRequest;
import com.callavio.callblocker.api.request.ContactRequest;
import com.callavio.callblocker.api.request.EmailRequest;
import com.callavio.callblocker.api.request.LoginRequest;
import com.callavio.callblocker.api.request.PhoneLoginRequest;
import com.callavio.callblocker.api.request.PhoneNumberRequest;
import com.callavio.callblocker.api.request.PurchaseRequest;
import com.callavio.callblocker.api.request.RegisterRequest;
import com.callavio.callblocker.response.NumberSettingsResponse;
import com.callavio.callblocker.response.VerificationResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;

import java.util.List;

public interface ApiService {
    boolean ENABLED = true;

    String REGISTER_PATH = "/api/v2/user/register";
    String LOGIN_PATH = "/api/v2/user/login";
    String FORGOT_PASSWORD_PATH = "/api/v2/user/forgotpassword";
    String RESET_PASSWORD_PATH = "/api/v2/user/resetpassword";
    /**
     * This path lies outside /api/v2 and is used only by legacyLogin.
     */
    String LOGIN_V1_PATH = "/api/User/Login";
    // to retrieve whitelist for a given user
    String WHITELIST_USER_PATH = "/api/v2/WhiteList/{userId}";
    String WHITELIST_NOTIFY_PATH = "/api/v2/WhiteList/NotifyCall";
    // to add number to whitelist (POST) or delete number from whitelist (DELETE)
    String WHITELIST_PATH = "/api/v2/WhiteList";
    String WHITELIST_ALT_PATH = "/api/v2/WhiteList";
    // to get blacklist reports for a given user
    String BLACKLIST_REPORTS_PATH = "/api/v2/BlackList/reports/{userId}";
    String BLACKLIST_REPORT_PATH = "/api/v2/BlackList/Report";
    /**
     * Removing a report uses its own path rather than a DELETE on BLACKLIST_REPORT_PATH.
     */
    String BLACKLIST_REPORT_DELETE_PATH = "/api/v2/BlackList/Report/Delete";
    String SELF_TEST_NUMBER_PATH = "/api/v2/SelfTest/TestNumber";
    String SELF_TEST_PATH = "/api/v2/SelfTest";
    String PURCHASE_PATH = "/api/v2/user/purchase/Post";
    String LOGS_PATH = "/api/v2/Logs";

    /**
     * Every path starts with "/", so Retrofit resolves it from the host root of the base URL. Any
     * path segment in the base URL is dropped.
     */
    @GET(WHITELIST_USER_PATH)
    Call<List<WhitelistContact>> getWhitelist(@Path("userId") String userId);

    @HTTP(method="DELETE", path=WHITELIST_PATH, hasBody=true)
    @Headers("Content-Type: application/json")
    Call<Void> deleteWhitelist(@Body PhoneNumberRequest body);

    /**
     * The reply is parsed by Gson into NumberSettingsResponse, the same type that login returns.
     */
    @Headers("Content-Type: application/json")
    @POST(LOGIN_V1_PATH)
    Call<NumberSettingsResponse> legacyLogin(@Body PhoneLoginRequest phoneLoginRequest);

    /**
     * A Call<Void> discards the response body, so the caller judges success only from the HTTP
     * status.
     */
    @Headers("Content-Type: application/json")
    @POST(RESET_PASSWORD_PATH)
    Call<Void> resetPassword(@Body RegisterRequest registerRequest);

    /**
     * There is no request body, and the String return type yields the raw reply text through the
     * scalars converter.
     */
    @GET(SELF_TEST_NUMBER_PATH)
    Call<String> getTestNumber();

    @Headers("Content-Type: application/json")
    @POST(FORGOT_PASSWORD_PATH)
    Call<Void> forgotPassword(@Body EmailRequest emailRequest);

    @Headers("Content-Type: application/json")
    @POST(PURCHASE_PATH)
    Call<Void> postPurchase(@Body PurchaseRequest purchaseRequest);

    @Headers("Content-Type: application/json")
    @POST(LOGIN_PATH)
    Call<NumberSettingsResponse> login(@Body LoginRequest loginRequest);

    @Headers("Content-Type: application/json")
    @POST(REGISTER_PATH)
    Call<Void> register(@Body AccountRequest accountRequest);

    @Headers("Content-Type: application/json")
    @POST(WHITELIST_PATH)
    Call<Void> addWhitelist(@Body ContactRequest body);

    @Headers("Content-Type: application/json")
    @POST(BLACKLIST_REPORT_PATH)
    Call<Void> reportBlacklist(@Body BlockReportRequest body);

    /**
     * Unlike most POSTs here, this one parses a reply body, into VerificationResponse.
     */
    @Headers("Content-Type: application/json")
    @POST(WHITELIST_NOTIFY_PATH)
    Call<VerificationResponse> notifyCall(@Body SubscriptionCheckRequest body);

    @Headers("Content-Type: application/json")
    @POST(LOGS_PATH)
    Call<Void> sendLog(@Body MessageRequest body);

    /**
     * The userId substitution works the same way as in getWhitelist.
     */
    @GET(BLACKLIST_REPORTS_PATH)
    Call<List<BlacklistItem>> getBlacklistReports(@Path("userId") String userId);

    @Headers("Content-Type: application/json")
    @POST(SELF_TEST_PATH)
    Call<Void> runSelfTest(@Body DeviceStatusRequest deviceStatusRequest);

    /**
     * This uses the same DELETE-with-body pattern as deleteWhitelist, but on the Report/Delete
     * path.
     */
    @HTTP(method="DELETE", path=BLACKLIST_REPORT_DELETE_PATH, hasBody=true)
    @Headers("Content-Type: application/json")
    Call<Void> deleteBlacklistReport(@Body PhoneNumberRequest body);
}
