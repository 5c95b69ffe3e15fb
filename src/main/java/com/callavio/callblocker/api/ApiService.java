package com.callavio.callblocker.api;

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

import h.y.a_2;
import h.y.f_2;
import h.y.h_2;
import h.y.k;
import h.y.o;
import h.y.s;

import java.util.List;

public interface ApiService {
    boolean ENABLED = true;

    String REGISTER_PATH = "/api/v2/user/register";
    /**
     * Despite the constant's name, this path is the one used by login(), while legacyLogin() uses
     * LOGIN_V1_PATH.
     */
    String LEGACY_LOGIN_PATH = "/api/v2/user/login";
    String FORGOT_PASSWORD_PATH = "/api/v2/user/forgotpassword";
    String RESET_PASSWORD_PATH = "/api/v2/user/resetpassword";
    String LOGIN_V1_PATH = "/api/User/Login";
    // to retrieve whitelist for a given user
    String WHITELIST_USER_PATH = "/api/v2/WhiteList/{userId}";
    String WHITELIST_NOTIFY_PATH = "/api/v2/WhiteList/NotifyCall";
    // to add number to whitelist (POST) or delete number from whitelist (DELETE)
    String WHITELIST_PATH = "/api/v2/WhiteList";
    /**
     * Same value as WHITELIST_PATH.
     */
    String WHITELIST_ALT_PATH = "/api/v2/WhiteList";
    // to get blacklist reports for a given user
    String BLACKLIST_REPORTS_PATH = "/api/v2/BlackList/reports/{userId}";
    String BLACKLIST_REPORT_PATH = "/api/v2/BlackList/Report";
    String BLACKLIST_REPORT_DELETE_PATH = "/api/v2/BlackList/Report/Delete";
    String SELF_TEST_NUMBER_PATH = "/api/v2/SelfTest/TestNumber";
    String SELF_TEST_PATH = "/api/v2/SelfTest";
    String PURCHASE_PATH = "/api/v2/user/purchase/Post";
    String LOGS_PATH = "/api/v2/Logs";

    @f_2(WHITELIST_USER_PATH)
    h.b_2<List<WhitelistContact>> getWhitelist(@s("userId") String userId);

    /**
     * A DELETE with a body must declare hasBody=true, otherwise the request cannot be built with a
     * body.
     */
    @h_2(method="DELETE", path=WHITELIST_PATH, hasBody=true)
    @k("Content-Type: application/json")
    h.b_2<Void> deleteWhitelist(@a_2 PhoneNumberRequest body);

    @k("Content-Type: application/json")
    @o(LOGIN_V1_PATH)
    h.b_2<NumberSettingsResponse> legacyLogin(@a_2 PhoneLoginRequest phoneLoginRequest);

    @k("Content-Type: application/json")
    @o(RESET_PASSWORD_PATH)
    h.b_2<Void> resetPassword(@a_2 RegisterRequest registerRequest);

    @f_2(SELF_TEST_NUMBER_PATH)
    h.b_2<String> getTestNumber();

    @k("Content-Type: application/json")
    @o(FORGOT_PASSWORD_PATH)
    h.b_2<Void> forgotPassword(@a_2 EmailRequest emailRequest);

    @k("Content-Type: application/json")
    @o(PURCHASE_PATH)
    h.b_2<Void> postPurchase(@a_2 PurchaseRequest purchaseRequest);

    @k("Content-Type: application/json")
    @o(LEGACY_LOGIN_PATH)
    h.b_2<NumberSettingsResponse> login(@a_2 LoginRequest loginRequest);

    @k("Content-Type: application/json")
    @o(REGISTER_PATH)
    h.b_2<Void> register(@a_2 AccountRequest loginRequest);

    @k("Content-Type: application/json")
    @o(WHITELIST_PATH)
    h.b_2<Void> addWhitelist(@a_2 ContactRequest body);

    @k("Content-Type: application/json")
    @o(BLACKLIST_REPORT_PATH)
    h.b_2<Void> reportBlacklist(@a_2 BlockReportRequest body);

    @k("Content-Type: application/json")
    @o(WHITELIST_NOTIFY_PATH)
    h.b_2<VerificationResponse> notifyCall(@a_2 SubscriptionCheckRequest body);

    @k("Content-Type: application/json")
    @o(LOGS_PATH)
    h.b_2<Void> sendLog(@a_2 MessageRequest body);

    @f_2(BLACKLIST_REPORTS_PATH)
    h.b_2<List<com.callavio.callblocker.database.BlacklistItem>> getBlacklistReports(@s("userId") String userId);

    @k("Content-Type: application/json")
    @o(SELF_TEST_PATH)
    h.b_2<Void> runSelfTest(@a_2 DeviceStatusRequest loginRequest);

    /**
     * Uses a DELETE with a JSON body, like deleteWhitelist.
     */
    @h_2(method="DELETE", path=BLACKLIST_REPORT_DELETE_PATH, hasBody=true)
    @k("Content-Type: application/json")
    h.b_2<Void> deleteBlacklistReport(@a_2 PhoneNumberRequest body);
}
