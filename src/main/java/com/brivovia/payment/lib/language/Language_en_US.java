/*
 * Builds a fixed table of English (US) user-interface strings for the payment screens, dialogs,
 * notifications and error messages, keyed by short identifiers. All entries go into one static
 * HashMap during class initialization, so the table is filled the first time the class is used and
 * is then read by key. Values are plain text: apart from one format placeholder and some sentence
 * fragments, nothing here is assembled or translated at run time.
 */
package com.brivovia.payment.lib.language;

import java.util.HashMap;

/**
 * Holds no instance state; every value lives in the static map, so creating an instance would give
 * nothing extra.
 */
public class Language_en_US {
    /**
     * Public, static and not final, so any caller can read it, put new entries or replace the
     * whole map. A get with a key that was never put returns null rather than throwing, and keys
     * are case-sensitive: "OkBtnTxt" starts with a capital letter, so a lookup of "okBtnTxt"
     * returns null.
     */
    public static HashMap<String, String> language;
    
    static {
        // The map is created before any put, inside the static block, so it is populated once when
        // the JVM initializes the class. A second put with an existing key would overwrite the
        // earlier value, because HashMap keeps only the last value per key.
        Language_en_US.language = new HashMap<String, String>();
        // Keys in this block name screen titles and header text; several different keys share the
        // same English value, for example initSDK and loadWeb both map to "Loading...".
        Language_en_US.language.put("title", "Nine Game");
        Language_en_US.language.put("subTitle", "Nine Game Payment SDK");
        Language_en_US.language.put("sdkFrameTitle", "Payment");
        Language_en_US.language.put("sdkFrameFooter", "www.paysdk.example");
        Language_en_US.language.put("feedback", "Support");
        // The two fb-prefixed keys hold identifiers (an instance name and a language code) rather
        // than sentences, so they are lookup values passed along with feedback, not text to show.
        Language_en_US.language.put("fbInstance", "client_sdk_report_en");
        Language_en_US.language.put("fbLang", "en");
        Language_en_US.language.put("fbExitTip", "Do you really want to exit?");
        // Entries from here to the test entry label payment methods; the menu-prefixed keys are
        // separate from the page-title keys, so a method can have one label in a menu and another
        // as a page title.
        Language_en_US.language.put("creditCardPayTitleTxt", "BankCard Payment");
        Language_en_US.language.put("amountInputTitleTxt", "Or Enter Amount");
        Language_en_US.language.put("chooseAmountTitle", "Choose an Amount");
        Language_en_US.language.put("buyBtnTxt", "Buy");
        Language_en_US.language.put("initSDK", "Loading...");
        Language_en_US.language.put("loadWeb", "Loading...");
        Language_en_US.language.put("payMainPageTitle", "Payment");
        Language_en_US.language.put("googleWalletTitleTxt", "Google Wallet");
        Language_en_US.language.put("oneStoreTitleTxt", "OneStore");
        Language_en_US.language.put("menuPhoneNoTxt", "Mobile Payment");
        Language_en_US.language.put("menuCreditCardPayTxt", "More Options");
        Language_en_US.language.put("menuGoogleWalletPayTxt", "Google Wallet");
        Language_en_US.language.put("menuOneStoreWalletPayTxt", "OneStore");
        Language_en_US.language.put("menuHuaweiWalletPayTxt", "Huawei");
        Language_en_US.language.put("menuSamsungWalletPayTxt", "Samsung");
        Language_en_US.language.put("menuDebitCardTxt", "Debit Card");
        Language_en_US.language.put("menuNetBankTxt", "E-Bank");
        Language_en_US.language.put("menuOneCardTxt", "OneCard");
        Language_en_US.language.put("menuPayTMTxt", "PayTM");
        Language_en_US.language.put("menuCashUTxt", "CashU");
        // Each menu key maps to one display label; to add a payment method to a menu, a matching
        // key has to be put here, or the lookup for that key returns null.
        Language_en_US.language.put("menuCarrierBilling", "Mobile Account");
        Language_en_US.language.put("menuUnipinExpress", "Unipin");
        Language_en_US.language.put("menuTelkomselVoucher", "Telkomsel voucher");
        Language_en_US.language.put("menuXLVoucher", "XL voucher");
        Language_en_US.language.put("menuMOL", "MOL");
        Language_en_US.language.put("menuATM", "ATM Transfer");
        Language_en_US.language.put("menuCodaSeven", "7-ELEVEN");
        Language_en_US.language.put("menuUPI", "UPI");
        Language_en_US.language.put("menuBrivoViaTestPayTxt", "Test");
        // Keys for the progress page and the mobile-number page follow; the tip string states a
        // fixed two-minute wait as literal text, not as a computed value.
        Language_en_US.language.put("payProgressPageTitle", "Payment");
        Language_en_US.language.put("enquiryBtnTxt", "Check Status");
        Language_en_US.language.put("backToGameBtnTxt", "Back to game");
        Language_en_US.language.put("progressContentTips", "You should receive payment message within 2 mins. If you do not receive the message, please try again later.");
        Language_en_US.language.put("productListPageTitleTxt", "Product list");
        Language_en_US.language.put("mobilePaymentPageTitleTxt", "Mobile Payment");
        Language_en_US.language.put("phoneNumInputTitle", "Mobile number:");
        // These three values are fragments that each end with a colon and a space, so text placed
        // directly after them (an SMS body, a number) reads as a complete line, for example "to: "
        // followed by a short code.
        Language_en_US.language.put("msgSendTips", "Please send: ");
        Language_en_US.language.put("msgToTips", "to: ");
        Language_en_US.language.put("msgfromTips", "by mobile no: ");
        Language_en_US.language.put("sendForMeBtnTxt", "Send again");
        Language_en_US.language.put("hadSentbtnTxt", "Back to game");
        Language_en_US.language.put("mobileInputHint", "Input your mobile number...");
        Language_en_US.language.put("orderInputHint", "Order amount");
        // The quit-dialog keys split title, two tip lines and two button labels;
        // dialogCancelBtnTxt is "No" and dialogContinueBtnTxt is "Yes", so the continue button
        // agrees to cancel the payment in answer to dialogTips2.
        Language_en_US.language.put("dialogTitle", "Quit");
        Language_en_US.language.put("dialogTips1", "The payment is not finished.");
        Language_en_US.language.put("dialogTips2", "Do you really want to cancel payment ?");
        Language_en_US.language.put("dialogCancelBtnTxt", "No");
        Language_en_US.language.put("dialogContinueBtnTxt", "Yes");
        // Region-selection strings; countrySure and countryBar have different values although both
        // act as confirm labels, so the choice of key decides which word appears.
        Language_en_US.language.put("countrySure", "Done");
        Language_en_US.language.put("countryBar", "Confirm");
        Language_en_US.language.put("countryTitle", "Please set your current region:");
        Language_en_US.language.put("tips", "Tips");
        Language_en_US.language.put("countrySettingTips", "Please set the region");
        Language_en_US.language.put("orderCreatintgTips", "Processing");
        // Entries from here to the SMS failure text cover order creation, amount validation and
        // the SMS confirmation dialog shown before a carrier charge.
        Language_en_US.language.put("orderCreatintgFailTips", "Could not create order ! Please try again later .");
        Language_en_US.language.put("amountSelectTips", "Please choose an amount !");
        Language_en_US.language.put("OkBtnTxt", "OK");
        Language_en_US.language.put("selectCountryDialogTitle", "Confirm");
        Language_en_US.language.put("selectCountryDialogTips", "Please select country you are in");
        Language_en_US.language.put("selectCountryDialogHint", "Choose a region");
        Language_en_US.language.put("selectCountryDialogOkTxt", "Done");
        Language_en_US.language.put("smsOrderCreateDialogTitle", "Notice");
        Language_en_US.language.put("smsOrderCreateDialogTips", "To continue with payment, an SMS will be sent to your carrier, Continue ?");
        Language_en_US.language.put("dialogContinuePayBtnTxt", "Continue");
        Language_en_US.language.put("progressDialogTxt", "Please Wait");
        Language_en_US.language.put("smsSendFailTips", "SMS failed");
        Language_en_US.language.put("templeRun", "Temple Run");
        Language_en_US.language.put("chooseItemTxt", "Choose an item:");
        // paid1, paid2 and paid3 read as pieces of one sentence: paid1 ends with an opening
        // parenthesis that paid2 closes, so a full message needs them in order with other text
        // placed between them.
        Language_en_US.language.put("paySuccess", "Success");
        Language_en_US.language.put("payFail", "Oops!");
        Language_en_US.language.put("payError", "Error");
        Language_en_US.language.put("paid1", "You have successfully purchased (");
        Language_en_US.language.put("paid2", ") with");
        Language_en_US.language.put("paid3", ", enjoy your game.");
        // Despite the key name, this value is a full advisory sentence rather than a short title.
        Language_en_US.language.put("failTitle", "please check your account balance or internet connection, change SIM Card or phone, and try again.");
        Language_en_US.language.put("failTips1", "");
        Language_en_US.language.put("failTips2", "");
        Language_en_US.language.put("failTips3", "");
        Language_en_US.language.put("failTips4", "");
        // The numbering in this value is part of the text itself; nothing in the map computes it.
        Language_en_US.language.put("failTips21", "2.  Transaction error");
        Language_en_US.language.put("failPageTips1", "Sorry, an error has occurred.");
        Language_en_US.language.put("failPageTips2", "Please go back to game and try again.");
        // footerTips1 and footerTips2 form one sentence across two keys, split before "contact
        // us." so the second part can be shown separately.
        Language_en_US.language.put("footerTips1", "If anything doubtful about the payment,please");
        Language_en_US.language.put("footerTips2", "contact us.");
        // Notification keys give the ticker text, the title and one content line for each result:
        // success, failure, and a failed result query.
        Language_en_US.language.put("notificationTickerTxt", "Notice");
        Language_en_US.language.put("notificationTitle", "Pay result");
        Language_en_US.language.put("notificationSuccessContent", "paid success!");
        Language_en_US.language.put("notificationFailContent", "paid fail !");
        Language_en_US.language.put("notificationErrorContent", "result query fail !");
        Language_en_US.language.put("contactTel", "tel:10086");
        Language_en_US.language.put("progressText", "Processing...");
        // The "(30s)" here and the "(5s...)" in sendSMSTitle are fixed characters, not
        // placeholders, so a live countdown would need to build its own text.
        Language_en_US.language.put("smsProgressText", "SMS sending…(30s)");
        Language_en_US.language.put("orderQuerying", "Enquirying the payment result");
        Language_en_US.language.put("orderQueryingToast", "Check status...");
        Language_en_US.language.put("moneyInvalidTips", "Please input the valid price");
        Language_en_US.language.put("waitingTips", "Please Wait");
        Language_en_US.language.put("sendSMSTitle", "Oops!(5s...)");
        Language_en_US.language.put("smsReSendTips", "Could not send out SMS, please change SIM card or phone, or try again later.");
        Language_en_US.language.put("noAvalilalblePayType", "No available pay type!");
        Language_en_US.language.put("quickDialogTips1", "");
        // quickDialogTips4 ends with an opening parenthesis and quickDialogTips5 is the closing
        // one, so a product name placed between them gives "you will purchase product(name)".
        Language_en_US.language.put("quickDialogTips2", "will be charged to your mobile account for purchasing");
        Language_en_US.language.put("quickDialogTips3", "Entering recharge page...");
        Language_en_US.language.put("quickDialogTips4", "you will purchase product(");
        Language_en_US.language.put("quickDialogTips5", ")");
        Language_en_US.language.put("quickDialogTips6", "1 SMS will be send");
        Language_en_US.language.put("paymentUnavailableTxt", "Sorry, payment is not available");
        Language_en_US.language.put("paymentNoCompletedTxt", "Sorry, your phone doesn't support Google In-App Payment");
        Language_en_US.language.put("cancelPaymentTxt", "Do you really want to cancel payment?");
        Language_en_US.language.put("txtYes", "Yes");
        Language_en_US.language.put("txtNo", "No");
        Language_en_US.language.put("quickConfirmDialogBtn", "BUY");
        // Upper-case keys from here to INVALID_CURRENCY_ID read as status or error names; looking
        // up such a name directly gives its English message, and a name with no entry gives null.
        Language_en_US.language.put("FAILURE", "Failure");
        Language_en_US.language.put("SUCCESSFUL", "Successful");
        Language_en_US.language.put("UNSUPPORT_ENCODING", "Encoding is not support");
        Language_en_US.language.put("NETWORK_ERROR", "Network error");
        Language_en_US.language.put("PARSE_DATA_ERROR", "Parse data error");
        Language_en_US.language.put("SIGNATURE_ERROR", "Signature error");
        Language_en_US.language.put("VERIFY_ERROR", "Verify error");
        Language_en_US.language.put("UNSUPPORT_SIGNATURE_METHOD", "Not support signature method");
        Language_en_US.language.put("AUTHORIZE_BODY_EMPTY", "Authorize body empty");
        Language_en_US.language.put("AUTHORIZE_TYPE_EMPTY", "Authorize type empty");
        Language_en_US.language.put("SERVER_SYSTEM_ERROR", "Server system error");
        Language_en_US.language.put("SERVER_INVALID_REQUEST_IP", "Server invalid request IP");
        Language_en_US.language.put("SERVER_INVALID_REQUEST_PARAM", "Server invalid request parameter");
        Language_en_US.language.put("INVALID_APP_ID", "Invalid APPID");
        Language_en_US.language.put("INVALID_ORDER_ID", "Invalid orderID");
        Language_en_US.language.put("ORDER_EXISTS", "Order exists");
        Language_en_US.language.put("UNSUPPORT_AMOUNT", "The amount is not support");
        // Neither amount-limit message contains the limit itself, so any number shown with it must
        // come from elsewhere and be appended.
        Language_en_US.language.put("INVALID_AMOUNT_MAX", "Amount could not higher than");
        Language_en_US.language.put("INVALID_AMOUNT_MIN", "Amount could not lower than ");
        Language_en_US.language.put("INVALID_ATTACH_INFO", "Invalid attach info");
        Language_en_US.language.put("INVALID_NOTIFY_URL", "Invalid notify URL");
        Language_en_US.language.put("INVALID_USER_ID", "Invalid user id");
        Language_en_US.language.put("INVALID_PAY_TYPE", " Invalid pay type");
        Language_en_US.language.put("ORDER_NOT_EXISTS", "Order on exists");
        Language_en_US.language.put("INVALID_CHANNEL_ID", "Invalid channel id");
        Language_en_US.language.put("INVALID_VERSION", "Invalid version");
        Language_en_US.language.put("INVALID_MERCHANT", "Invalid merchant");
        Language_en_US.language.put("INVALID_COUNTRY_ID", "Invalid country id");
        Language_en_US.language.put("INVALID_CURRENCY_ID", "Invalid currency id");
        // Permission-prompt strings: permissionPhone and permissionSMS are short names meant to
        // fill the placeholder in permissionPromptTips.
        Language_en_US.language.put("permissionPromptTitle", "Notice");
        Language_en_US.language.put("readPhoneStatePromptTips", "To continue, we need your permission to access telephone & SMS, denying may cause it to no longer function.");
        Language_en_US.language.put("permissionPhone", "Phone");
        Language_en_US.language.put("permissionSMS", "SMS");
        Language_en_US.language.put("permissionPromptSettingTxt", "Confirm");
        // The value holds one %s, so it works as a String.format pattern with one argument;
        // formatting it with the value of permissionSMS gives "Activate “SMS” in Settings -> Apps
        // -> this app -> Permissions, to use payment features."
        Language_en_US.language.put("permissionPromptTips", "Activate “%s” in Settings -> Apps -> this app -> Permissions, to use payment features.");
        Language_en_US.language.put("menuMyCardPayTxt", "MyCard");
        Language_en_US.language.put("refresh", "refresh");
        // Store error messages carry their numeric code inside braces at the end of the text,
        // after a full-width colon, so the code reaches the user as part of the string; the number
        // after the key prefix is not the embedded code, for example googleError_2 carries
        // 50010002.
        Language_en_US.language.put("googleError_2", "Network exception. Try again later.{code：50010002}");
        Language_en_US.language.put("googleError_3", "Google Play version too old. Please update your Google services.{code：50010003}");
        Language_en_US.language.put("googleError_4", "Purchase failed. Try again later or contact customer support.{code：50010004}");
        Language_en_US.language.put("googleError_5", "Purchase exception. Try restarting the game, or contact customer support.{code：50010005}");
        Language_en_US.language.put("googleError_6", "Purchase exception. Try restarting the game, or contact customer support.{code：50010006}");
        Language_en_US.language.put("googleError_7", "Your order is under recovering, please try again later.{code：50010007}");
        Language_en_US.language.put("googleError_8", "Purchase failed. Restart the game and try again, or contact customer support.{code：50010008}");
        Language_en_US.language.put("googleError_1001", "Purchased failed. You already have this subscription.{code：10000011}");
        Language_en_US.language.put("googleError_10000028", "{You've subscribed this item with an another account. Please subscribe after it expires.code：10000028}");
        // A general trade-failure message with no embedded code, usable when no store-specific key
        // applies.
        Language_en_US.language.put("common_trade_error", "Purchase exception. Please contact support.");
        // The onestore_ and huawei_ keys reuse the same code numbers, for example both remote
        // errors embed 10002, so the code in the text alone does not tell which store failed; the
        // key does.
        Language_en_US.language.put("onestore_remote_error", "Network exception. Try again later.{code：10002}");
        Language_en_US.language.put("onestore_security_error", "Purchase failed. Try again later or contact customer support.{code：10003}");
        Language_en_US.language.put("onestore_need_update_error", "ONE store version too old. Please update your ONE store services.{code：10004}");
        Language_en_US.language.put("onestore_on_error", "Purchase failed. Try again later or contact customer support.{code：10005}");
        Language_en_US.language.put("onestore_no_login_error", "Purchase failed, please retry after login ONE store.{code：10006}");
        Language_en_US.language.put("onestore_no_support_error", "Sorry, your phone doesn't support ONE store in-app Payment.{code：10007}");
        Language_en_US.language.put("onestore_ownex_error", "Your order is under recovering, please try again later.{code：10008}");
        // This block maps store-specific failure names to messages; its codes run from 10000 to
        // 10008, with 10007 used here for a parameter error rather than for missing support.
        Language_en_US.language.put("huawei_no_support_error", "Sorry, your phone doesn't support Huawei in-app Payment.{code：10000}");
        Language_en_US.language.put("huawei_need_login_error", "Huawei Wallet service requires user login.{code：10001}");
        Language_en_US.language.put("huawei_remote_error", "Network exception. Try again later.{code：10002}");
        Language_en_US.language.put("huawei_security_error", "Purchase failed. Try again later or contact customer support.{code：10003}");
        Language_en_US.language.put("huawei_need_update_error", "Huawei Services version too old. Please update your Huawei services.{code：10004}");
        Language_en_US.language.put("huawei_on_error", "Purchase failed. Try again later or contact customer support.{code：10005}");
        Language_en_US.language.put("huawei_no_login_error", "Purchase failed, please retry after login Huawei.{code：10006}");
        Language_en_US.language.put("huawei_ownex_error", "Your order is under recovering, please try again later.{code：10008}");
        Language_en_US.language.put("huawei_parameter_error", "Huawei wallet parameter error.{code：10007}");
        // The samsung_ keys use four-digit codes in a different range; samsung_already_purchased
        // uses the same recovering-order text that other stores use for their ownership errors.
        Language_en_US.language.put("samsung_already_purchased", "Your order is under recovering, please try again later.{code：1003}");
        Language_en_US.language.put("samsung_error_initialization", "Purchase failed, please restart app or mobile phone.{code：1000}");
        Language_en_US.language.put("samsung_need_upgrade", "Galaxy Apps Store version too old. Please update your Galaxy Apps Store services.{code：1001}");
        Language_en_US.language.put("samsung_error_common", "Purchase failed. Try again later or contact customer support.{code：1002}");
        Language_en_US.language.put("samsung_error_network", "Network exception. Try again later.{code：1008}");
        Language_en_US.language.put("samsung_need_login", "Purchase failed. Please login to Galaxy Apps Store and try again.{code：1014}");
        // Last entry of the table; the static block ends after it, so the map is complete once
        // class initialization finishes.
        Language_en_US.language.put("samsung_no_support_error", "Sorry, your phone doesn't support Samsung in-app Payment.{code：1015}");
    }
}
