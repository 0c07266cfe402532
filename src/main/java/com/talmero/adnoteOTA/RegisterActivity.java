/*
 * Runs a two-stage device registration screen against a remote HTTP backend. The first submit
 * posts the mobile number and device details; if the server reports an order, the user and device
 * ids from the reply are saved to shared preferences and the single input field switches to taking
 * an activation code. The second submit posts that code with the user details. When the server
 * allows registration, the saved FCM token is broadcast to the activity's own receiver, which
 * resolves user and device ids and starts a sync of token, order details and customer rows, then
 * offers to restore message history. Static strings carry form values between stages, and
 * AsyncTask subclasses run every network call on a background thread, reporting back through
 * shared activity fields.
 */
package com.talmero.adnoteOTA;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.talmero.adnoteOTA.Services.TalmeroListTextView;
import com.talmero.adnoteOTA.Services.TalmeroTextView;
import com.talmero.adnoteOTA.Tables.GCMUsers;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ExecutionException;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.GenderAdapter;
import unnamed.AlertHelper;
import unnamed.Validator;
import unnamed.KeyboardHelper;
import unnamed.Logger;
import unnamed.DeviceInfo;
import unnamed.NetworkUtils;
import unnamed.PreferenceHelper;

/**
 * The register button and the keyboard Done action both lead into submitRegistration, while
 * onClick serves the date field and the terms link. The nested task classes read and write this
 * activity's fields directly, so the order in which tasks run decides which values each request
 * carries.
 */
public class RegisterActivity extends Activity implements View.OnClickListener,TextView.OnEditorActionListener {
    /**
     * Overwritten by submitRegistration and by the SyncRegIdTask and ActivationCodeTask
     * constructors, so whichever ran last supplies the value sent next.
     */
    String imei;
    String serialNumber;
    /**
     * Taken from the verification reply only when the server asks for SMS interception; nothing
     * else in this class reads it.
     */
    int actCodeLength;
    /**
     * Set from the verification reply: 2 when the server reports the same device, otherwise 3.
     * SyncRegIdTask posts it as reg_type.
     */
    int regType;
    /**
     * Order list from the verification reply. SyncRegIdTask calls toString on it, so a
     * verification that found an order must come before any sync.
     */
    JSONArray orderDetails;
    /**
     * Delimiter from the verification reply that a typed activation code must contain away from
     * both ends; it stays null until an order has been found, and the activation stage is only
     * reachable after that.
     */
    String separator;
    /**
     * The whole sms_string from the verification reply; the activation request and the sync
     * request both send it back as actual_activation_code.
     */
    String actualActivationCode;
    /**
     * Becomes true only when the server asks for interception and the device has telephony;
     * onPause and onDestroy reset it.
     */
    boolean smsInterceptActive = false;
    AlertHelper alertHelper = new AlertHelper();
    public String activationCodeInput;

    public static String logTag = RegisterActivity.class.getSimpleName();
    /**
     * Form values are static, so they belong to the class rather than to one screen instance and
     * stay set after the activity is rebuilt.
     */
    public static String firstName = "";
    public static String lastName = "";
    public static String dateOfBirth = "";
    public static String gender = "";
    public static String emailId = "";
    /**
     * Captured from the input during the first stage and reused by the activation stage's length
     * check, by ActivationCodeTask's request body and by both token update paths, which store it
     * when it is non-empty.
     */
    public static String mobileNumber = "";
    public static int colorRed = Color.parseColor("#DE1B1B");
    public static int colorWhite = Color.parseColor("#FFFFFF");
    /**
     * Sender from the verification reply, kept static alongside the other reply values; only
     * filled when interception is requested.
     */
    public static String smsSender;
    String smsConstContent;


    EditText firstNameInput;
    EditText lastNameInput;
    EditText dobInput;
    EditText emailInput;
    EditText mobileInput;
    Spinner genderSpinner;
    Context context;
    TalmeroListTextView termsText;
    /**
     * Stage flag: true while the single input holds a mobile number, false once an order was found
     * and the input holds an activation code. It picks the endpoint, the progress text and the
     * branch taken in submitRegistration.
     */
    boolean verifyingMobile = true;
    Button registerButton;
    Button yesButton;
    Button noButton;
    TalmeroListTextView dialogMessage;
    TalmeroListTextView dialogTitle;
    /**
     * Shared by RegisterTask, RestoreHistoryTask and SyncRegIdTask. After a successful activation
     * the dialog opened by RegisterTask is left showing until SyncRegIdTask's completion dismisses
     * it.
     */
    Dialog progressDialog;
    ArrayList<String> genderOptions;
    ArrayAdapter genderAdapter;
    TextView headerText;
    /**
     * Set when updateRegistrationId runs, marking the upgrade path.
     */
    boolean appUpgraded = false;
    boolean gcmRegOnAppUpgrade = false;
    boolean gcmRegPending = false;
    TextView messageLabel;
    PreferenceHelper registrationStore;
    /**
     * Decided once in onCreate from the package manager; verification only activates SMS
     * interception when this is true.
     */
    boolean hasTelephony = false;
    /**
     * Filled in onCreate with the same four permissions that defaultPermissions returns, then
     * checked and, if any is missing, requested.
     */
    String[] permissionList = new String[4];

    /**
     * Returns true when any listed permission is not granted; a null list falls back to
     * defaultPermissions. Every entry is checked even after a miss. If an exception occurs midway,
     * the flag as it stood at that moment is returned, so a failure before any denial was seen
     * reports false.
     */
    public static boolean hasMissingPermissions(Context context, String[] permissionList){
        boolean missingPermissions = false;
        try {
            if(permissionList == null){
                permissionList = defaultPermissions();
            }
            Log.v(logTag,  "permission_list " + permissionList.toString() );

            for (int i = 0; i < permissionList.length; i++) {
                int result = ContextCompat.checkSelfPermission(context,permissionList[i]);
                Log.v(logTag, "result " + result);
                if (result != PackageManager.PERMISSION_GRANTED) {
                    missingPermissions = true;
                }
            }
            Log.v(logTag, "missingPermissions " +  missingPermissions );
            return missingPermissions;
        }catch (Exception ex){
            ex.printStackTrace();
            return  missingPermissions;
        }
    }



    /**
     * Registers with the App Server and creates the User account, saving the same to an Internal DB.
     */
    final class RegisterTask extends AsyncTask {
        /**
         * response holds the parsed reply; orderExists and canRegister are outcome flags read on
         * the UI thread after the request, and message carries either the server's text or the
         * fallback for the toast.
         */
        JSONObject response;
        String smsString;
        boolean orderExists = false;
        boolean canRegister = false;
        String message;
        /**
         * Built once in a constructor, so each task instance carries one fixed request; which
         * endpoint receives it is decided later from verifyingMobile.
         */
        RequestBody body;

        /**
         * Activation-stage constructor: copies the Bundle entries built by submitRegistration into
         * form fields and adds the activation code saved from the verification reply, so both the
         * typed and the expected code reach the server.
         */
        public RegisterTask(int appId, Bundle userInfo) {
            String mobNum = userInfo.getString("mob_num");
            String activationCode = userInfo.getString("activation_code");
            String emailAddress = userInfo.getString("email_id");
            String userFirstName = userInfo.getString("first_name");
            String userLastName = userInfo.getString("last_name");
            String userImei = userInfo.getString("imei");
            String serialNum = userInfo.getString("serial_num");
            String dob = userInfo.getString("dob");
            String userGender = userInfo.getString("gender");

            this.body = new FormBody.Builder()
                    .add("app_id", String.valueOf(appId))
                    .add("mob_num", mobNum)
                    .add("activation_code", activationCode)
                    .add("email_id", emailAddress)
                    .add("first_name", userFirstName)
                    .add("last_name", userLastName)
                    .add("imei", userImei)
                    .add("serial_num", serialNum)
                    .add("dob", dob)
                    .add("gender", userGender)
                    .add("actual_activation_code", actualActivationCode)
                    .build();
        }

        /**
         * Verification-stage constructor: posts the mobile number with device identity, model, OS
         * and app version details collected by submitRegistration.
         */
        public RegisterTask(int appId, String mobileNumber, String imei, String serialNum,
                            String versionCode,String versionName, Bundle deviceInfo) {

            String deviceModel = deviceInfo.getString("device_model");
            String osId = deviceInfo.getString("os_id");
            String osVersion = deviceInfo.getString("os_version");
            String deviceEmailId = deviceInfo.getString("device_emailid");
            String deviceMobileNo = deviceInfo.getString("device_mobileno");

            // Each optional device value that is null or empty is replaced by an empty string, so
            // the request always carries all five fields even when the device reports nothing.
            if(TextUtils.isEmpty(deviceModel)){
                deviceModel = "";
            }
            if(TextUtils.isEmpty(osId)){
                osId = "";
            }
            if(TextUtils.isEmpty(osVersion)){
                osVersion = "";
            }

            if(TextUtils.isEmpty(deviceEmailId)){
                deviceEmailId = "";
            }
            if(TextUtils.isEmpty(deviceMobileNo)){
                deviceMobileNo = "";
            }

            this.body = new FormBody.Builder()
                    .add("app_id", String.valueOf(appId))
                    .add("mob_num", mobileNumber)
                    .add("imei", imei)
                    .add("serial_num", serialNum)
                    .add("device_model", deviceModel)
                    .add("os_id", osId)
                    .add("os_version", osVersion)
                    .add("device_emailid", deviceEmailId)
                    .add("device_mobileno", deviceMobileNo )
                    .add("version_code", versionCode)
                    .add("version_name",versionName)
                    .build();
        }

        /**
         * Posts the prebuilt form and records the outcome in task fields rather than the return
         * value, which is always null. A reply must have success and conn_success equal to 1 and
         * three true activity flags before any stage-specific field is read; failing any check
         * leaves orderExists and canRegister false but still picks up the server's message.
         */
        protected String verifyOrRegister(String... params) {
            String url = "https://www.service.example/adnote/101/fbase/";
            // The same body shape is never sent to both endpoints: the constructor used must match
            // the current stage, since each endpoint expects its own fields.
            if (verifyingMobile) {
                url += "insert_user_mobile.php";
            } else {
                url += "activate_user.php";
            }
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder().url(url).post(body).build();

            Response serverResponse;
            try {
                // execute blocks until the reply arrives, which is acceptable because this method
                // is only reached from doInBackground.
                serverResponse = client.newCall(request).execute();
                String data = serverResponse.body().string();
                Log.v(logTag, "data received");
                if (!TextUtils.isEmpty(data)) {
                    response = new JSONObject(data);
                    if (response != null) {
                        try {
                            // getInt and getBoolean throw JSONException when a key is missing, so
                            // an incomplete reply falls into the inner catch and shows the generic
                            // error text.
                            if (response.getInt("success") == 1) {
                                if (response.getInt("conn_success") == 1) {
                                    if (response.getBoolean("app_active")) {
                                        if (response.getBoolean("user_present_and_active")) {
                                            if (response.getBoolean("app_user_present_and_active")) {
                                                if (verifyingMobile) {
                                                    boolean hasOrder = response.getBoolean("order_exists");
                                                    if (hasOrder) {
                                                        smsString = response.getString("sms_string");
                                                        // sms_string joins the user id and device id with a
                                                        // dot; for example "812.7" gives user id 812 and
                                                        // device id 7. The dot is escaped because split
                                                        // takes a regex, and a string without a dot makes
                                                        // index 1 throw, which the outer catch turns into
                                                        // the generic error.
                                                        String actualUserId = smsString.split("\\.")[0];
                                                        String actualDeviceId = smsString.split("\\.")[1];

                                                        // Saved under this activity's simple name so the
                                                        // receiver and updateRegistrationId can find the ids
                                                        // later without another server call; commit writes
                                                        // synchronously, which is fine on this background
                                                        // thread.
                                                        SharedPreferences preferences = getSharedPreferences(RegisterActivity.class.getSimpleName(), MODE_PRIVATE);
                                                        SharedPreferences.Editor editor = preferences.edit();
                                                        editor.putString("user_id", actualUserId);
                                                        editor.putString("device_id", actualDeviceId);
                                                        editor.commit();

                                                        actualActivationCode = response.getString("sms_string");
                                                        orderDetails = response.getJSONArray("order_details");
                                                        boolean isSameDevice = response.getBoolean("same_device");
                                                        // For example same_device true gives regType 2,
                                                        // false gives 3.
                                                        regType = isSameDevice ? 2 : 3;
                                                        // This flag is what makes the UI switch to
                                                        // activation-code mode once the request completes.
                                                        orderExists = true;
                                                        separator = response.getString("separator");
                                                        boolean interceptSms = response.getBoolean("intercept_sms");
                                                        Log.v(logTag, "lb_interceptSms : " + interceptSms);
                                                        // The sender, constant content and code length are
                                                        // stored only when interception is requested, and
                                                        // the active flag is raised only on devices with
                                                        // telephony.
                                                        if (interceptSms) {
                                                            smsSender = response.getString("sms_sender");
                                                            smsConstContent = response.getString("sms_const_content");
                                                            actCodeLength = response.getInt("act_code_length");
                                                            Logger.log(logTag, "Registering for SMS");
                                                            if (hasTelephony) {
                                                                smsInterceptActive = true;
                                                            }
                                                        }
                                                    }
                                                } else {
                                                    // Activation stage: the server's can_register
                                                    // decides whether the token broadcast and sync
                                                    // follow.
                                                    canRegister = response.getBoolean("can_register");
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            // Read after the checks whatever their outcome, so the toast shows the
                            // server's own explanation even when a check failed; a missing message
                            // key lands in the catch below.
                            message = response.getString("message");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            message = "Unexpected Error!";
                        }
                    } else {
                        message = "Unexpected Error!";
                    }
                }
            } catch (Exception e) {
                // Network failures, unreadable JSON and a malformed sms_string all end here with
                // the same generic text.
                e.printStackTrace();
                message = "Unexpected Error!";
            }
            return null;
        }


        /**
         * Runs on the UI thread. In the verification stage it toasts the message and switches to
         * activation-code mode only when an order exists, then closes the progress dialog. In the
         * activation stage a true canRegister marks the user registered in two stores and
         * broadcasts the saved token, leaving the dialog open for SyncRegIdTask to close;
         * otherwise the dialog is closed here.
         */
        protected void onVerifyOrRegisterDone(String result) {
            super.onPostExecute(result);
            if (verifyingMobile) {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
            if (verifyingMobile) {
                if (orderExists) {
                    // setInputMode takes the mode as a parameter, so it does not depend on the
                    // field; the field must still be false before the next submit so the
                    // activation branch runs.
                    setInputMode(false);
                    verifyingMobile = false;
                }
                progressDialog.dismiss();

            } else {
                if (canRegister) {
                    Logger.log(logTag, "Can Register with GCM");

                    // isPlayServicesAvailable returns true unconditionally, so a true canRegister
                    // always leads to the broadcast.
                    boolean isGooglePlayServicesAvailable = isPlayServicesAvailable(context);
                    if (isGooglePlayServicesAvailable) {
                        PreferenceHelper registrationStore = new PreferenceHelper(context);
                        registrationStore.setRegistered("Y");
                        SharedPreferences preferences = getSharedPreferences(RegisterActivity.class.getSimpleName(), MODE_PRIVATE);
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString("Isregistered", "Y");
                        editor.commit();
                        // The token is read from the preferences file named after the instance-id
                        // listener service; an absent token yields an empty string, which the
                        // receiver treats as nothing to sync.
                        SharedPreferences sharedPreferences = getSharedPreferences(MyInstanceIDListenerService.class.getSimpleName(), MODE_PRIVATE);
                        String fcm_token = sharedPreferences.getString("fcm_token", "");
                        Log.v("", "fcm_token present : " + !fcm_token.isEmpty());
                        // The action string matches the filter registered in onCreate, so this
                        // broadcast reaches registrationReceiver.
                        Intent intent = new Intent("registered.with.gcm");
                        intent.putExtra("reg_id", fcm_token);
                        context.sendBroadcast(intent);
                    }

                }
                else{
                    progressDialog.dismiss();
                }
            }

        }

        @Override
        protected Object doInBackground(Object[] params) {
            return verifyOrRegister((String[])params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onVerifyOrRegisterDone((String) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new Dialog(RegisterActivity.this, R.style.talmeroDialogStyle);
            progressDialog.setContentView(R.layout.progressbar_round);
            TalmeroTextView message = (TalmeroTextView) progressDialog.findViewById(R.id.loading);
            if (verifyingMobile) {
                message.setText("Verifying Mobile No.... ");
            } else {
                message.setText("Registering... ");
            }
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

    }



    /**
     * Posts app id, IMEI, serial number and app version to the device update endpoint; the reply's
     * msg text, or null, becomes the task result.
     */
    final class DeviceInfoTask extends AsyncTask {
        JSONObject response;
        RequestBody body;
        Context mContext;
        String message;

        public DeviceInfoTask(Context context, int appId, String imei, String serialNum, String versionCode,String versionName) {
            mContext = context;
            this.body = new FormBody.Builder()
                    .add("app_id", String.valueOf(appId))
                    .add("imei", imei)
                    .add("serial_num", serialNum)
                    .add("version_code",versionCode)
                    .add("version_name",versionName)
                    .build();
        }

        /**
         * Returns null unless the reply parses and both flags equal 1; any exception is only
         * printed, leaving message as it was.
         */
        protected String postDeviceUpdate(String... params) {
            try {
                OkHttpClient client = new OkHttpClient();
                Request request = new Request.Builder().url("https://www.service.example/adnote/101/fbase/update_device.php").post(body).build();
                Response serverResponse = client.newCall(request).execute();
                String data = serverResponse.body().string();
                if (!TextUtils.isEmpty(data)) {
                    response = new JSONObject(data);
                    if (response != null) {
                        try {
                            if (response.getInt("success") == 1) {
                                if (response.getInt("conn_success") == 1) {
                                    // The key here is msg, not message as in the other endpoints'
                                    // replies.
                                    message = response.getString("msg");


                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            message = "Unexpected Error!";

                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return message;
        }

        protected void onDeviceUpdateDone(String result) {
            super.onPostExecute(result);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return postDeviceUpdate((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onDeviceUpdateDone((String) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Syncs all information with the last configuration (GCM ID, Device Info, Order details)
     */
    final class SyncRegIdTask extends AsyncTask {
        /**
         * Sends the current token together with the order details and activation code gathered
         * during verification, then rebuilds the local customer table from the reply.
         */
        JSONObject response;
        RequestBody body;
        String message;
        boolean success = false;

        /**
         * Field initialisers read the activity's context, so a task can only be built after
         * onCreate has set it.
         */
        SharedPreferences countPrefs = context.getSharedPreferences("MESSAGE_COUNT", MODE_PRIVATE);
        SharedPreferences.Editor countEditor = countPrefs.edit();

        /**
         * Overwrites the activity's imei and serialNumber fields. Before API 9 the serial is
         * blanked only when an IMEI exists; otherwise it keeps whatever value it already had.
         */
        public SyncRegIdTask(int appId, String userId, int deviceId, String regId) {
            imei = DeviceInfo.getImei(context);

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
                if (imei != null && imei.length() > 0) {
                    serialNumber = "";
                }

            } else {
                serialNumber = DeviceInfo.getSerialNumber();
            }

            // orderDetails, regType and actualActivationCode come from the verification reply, so
            // this constructor depends on a verification that found an order having run first.
            this.body = new FormBody.Builder()
                    .add("app_id", String.valueOf(appId))
                    .add("user_id", userId)
                    .add("device_id", String.valueOf(deviceId))
                    .add("reg_id", regId)
                    .add("order_details", orderDetails.toString())
                    .add("reg_type", String.valueOf(regType))
                    .add("imei", imei)
                    .add("serial_num", serialNumber)
                    .add("actual_activation_code", actualActivationCode)
                    .build();
        }

        /**
         * Only when both flags are 1 are customer rows rebuilt: the reply's list is converted, the
         * old rows cleared, the new ones inserted, and the receiver unregistered so later token
         * broadcasts do not trigger another sync. A JSON error before the end leaves success
         * false.
         */
        protected String syncRegIdInBackground(String... params) {
            try {
                OkHttpClient client = new OkHttpClient();
                Request request = new Request.Builder()
                        .url("https://www.service.example/adnote/101/fbase/update_reg_id.php")
                        .post(body)
                        .build();

                Response serverResponse = client.newCall(request).execute();
                String data = serverResponse.body().string();
                if (!TextUtils.isEmpty(data)) {
                    response = new JSONObject(data);
                    if (response != null) {
                        try {
                            if (response.getInt("success") == 1) {
                                if (response.getInt("conn_success") == 1) {
                                    JSONArray appCustDetails = response.getJSONArray("app_cust_details");
                                    Logger.log(logTag, "App cust details: " + appCustDetails.toString());
                                    ContentValues[] appCustDetailValues = toContentValues(appCustDetails);
                                    GCMUsers customers = new GCMUsers(context);
                                    customers.clearCustomers();
                                    customers.insertUsers(appCustDetailValues);
                                    // Unregistering here is why onDestroy wraps its own unregister
                                    // call in a try block: a second unregister of the same
                                    // receiver throws.
                                    context.unregisterReceiver(registrationReceiver);
                                    success = true;
                                }
                            }
                            // Read after the success path too, so a missing message key turns an
                            // otherwise completed sync into the generic error text while success
                            // stays true.
                            message = response.getString("message");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            message = "Unexpected Error!";

                        }
                    } else {
                        message = "Unexpected Error!";
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return null;
        }

        /**
         * Closes the dialog left open by RegisterTask and offers history restore whether or not
         * the sync succeeded; only a failed sync is toasted.
         */
        protected void onSyncRegIdDone(String result) {
            super.onPostExecute(result);

            progressDialog.dismiss();
            showRestoreDialog();
            if (!success) {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return syncRegIdInBackground((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onSyncRegIdDone((String) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Posts a refreshed token for an already registered user with reg_type fixed at 2 and empty
     * order details, and toasts only when the update fails.
     */
    final class UpdateRegIdTask extends AsyncTask {
        JSONObject response;
        RequestBody body;
        String message;
        boolean success = false;

        /**
         * The serial number is read directly here, without the API level check the other
         * constructors apply.
         */
        public UpdateRegIdTask(int appId, String userId, int deviceId, String regId, String imei) {

            this.body = new FormBody.Builder()
                    .add("app_id", String.valueOf(appId))
                    .add("user_id", userId)
                    .add("device_id", String.valueOf(deviceId))
                    .add("reg_id", regId)
                    .add("order_details", "")
                    .add("reg_type", "2")
                    .add("imei", imei)
                    .add("serial_num", DeviceInfo.getSerialNumber())
                    .build();
        }

        /**
         * Uses the same endpoint as SyncRegIdTask; the outcome is reported through success and
         * message, and the return value is always null.
         */
        protected String updateRegIdInBackground(String... params) {
            try {
                OkHttpClient client = new OkHttpClient();
                Request request = new Request.Builder()
                        .url("https://www.service.example/adnote/101/fbase/update_reg_id.php")
                        .post(body)
                        .build();

                Response serverResponse = client.newCall(request).execute();
                String data = serverResponse.body().string();
                if (!TextUtils.isEmpty(data)) {
                    response = new JSONObject(data);
                    if (response != null) {
                        try {
                            if (response.getInt("success") == 1) {
                                if (response.getInt("conn_success") == 1) {
                                    JSONArray appCustDetails = response.getJSONArray("app_cust_details");
                                    Logger.log(logTag, "App cust details: " + appCustDetails.toString());
                                    toContentValues(appCustDetails);
                                    new GCMUsers(context);
                                    success = true;
                                }
                            }
                            message = response.getString("message");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            message = "Unexpected Error!";

                        }
                    } else {
                        message = "Unexpected Error!";
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return null;
        }

        /**
         * Runs on the UI thread and stays silent on success.
         */
        protected void onUpdateRegIdDone(String result) {
            super.onPostExecute(result);

            if (!success) {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return updateRegIdInBackground((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onUpdateRegIdDone((String) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Asks the server for this device's activation code using IMEI, serial and the static
     * mobileNumber. Callers block on get() and split the result themselves, which is why the
     * completion hook is empty.
     */
    final class ActivationCodeTask extends AsyncTask {
        JSONObject response;
        RequestBody body;
        boolean success = false;
        String activationCode;

        public ActivationCodeTask() {
            // Overwrites the activity's imei and serialNumber fields before building the body, the
            // same way SyncRegIdTask does.
            imei = DeviceInfo.getImei(context);

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
                if (imei != null && imei.length() > 0) {
                    serialNumber = "";
                }

            } else {
                serialNumber = DeviceInfo.getSerialNumber();
            }

            this.body = new FormBody.Builder()
                    .add("app_id", String.valueOf(10001))
                    .add("imei", imei)
                    .add("serial_num", serialNumber)
                    .add("mob_num", mobileNumber)
                    .build();
        }

        /**
         * Returns the activation_code value, or null when the request, the parsing or the key
         * lookup fails; callers map null to a user id of "" and device id 0.
         */
        protected String fetchActivationCode(String... params) {
            try {
                OkHttpClient client = new OkHttpClient();
                Request request = new Request.Builder()
                        .url("https://www.service.example/adnote/101/fbase/get_act_code.php")
                        .post(body)
                        .build();

                Response serverResponse = client.newCall(request).execute();
                String data = serverResponse.body().string();
                if (!TextUtils.isEmpty(data)) {
                    response = new JSONObject(data);
                    if (response != null) {
                        try {
                            activationCode = response.getString("activation_code");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return activationCode;
        }

        protected void onActivationCodeDone(String result) {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchActivationCode((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onActivationCodeDone((String) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Restores previous messages after the user answers YES in the restore history dialog.
     */
    final class RestoreHistoryTask extends AsyncTask {
        private RestoreHistoryTask() {
        }

        /**
         * Asks the FCM listener service to fetch offline messages with the restore flag, then sets
         * RESULT_OK and finishes so the caller sees a completed registration.
         */
        protected String restoreHistory(String... params) {
            MyFcmListenerService service = new MyFcmListenerService();
            service.getAllOfflineMsgs("MESSAGE_HISTORY_YES", context);
            setResult(RESULT_OK);
            finish();
            return null;
        }

        /**
         * Closes the dialog opened in onPreExecute once the fetch has returned.
         */
        protected void dismissProgress(String result) {
            super.onPostExecute(result);

            progressDialog.dismiss();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return restoreHistory((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            dismissProgress((String) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Built from the activity context and made non-cancelable, like the registration
            // dialog, so the screen stays blocked while messages are fetched.
            progressDialog = new Dialog(context, R.style.talmeroDialogStyle);
            progressDialog.setContentView(R.layout.progressbar_round);
            TalmeroTextView message = (TalmeroTextView) progressDialog.findViewById(R.id.loading);
            message.setText("Restoring previous messages... ");
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }
    }

    /**
     * Same as RestoreHistoryTask but passes the flag that declines history, and shows no progress
     * dialog.
     */
    final class SkipHistoryTask extends AsyncTask {
        private SkipHistoryTask() {
        }

        /**
         * Ends the activity with RESULT_OK just like a restore, so the caller cannot tell the two
         * answers apart from the result code.
         */
        protected String skipHistory(String... params) {
            MyFcmListenerService service = new MyFcmListenerService();
            service.getAllOfflineMsgs("MESSAGE_HISTORY_NO", context);
            setResult(RESULT_OK);
            finish();
            return null;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return skipHistory((String[]) params);
        }
    }

    /**
     * Verifies the mobile number first; afterwards submits the activation code with the user details.
     */
    public void submitRegistration() {
        // Runs one stage per call: with verifyingMobile true it validates and posts the mobile
        // number, otherwise it validates the activation code and posts it with the form values.
        String message;

        if (verifyingMobile) {
            mobileNumber = mobileInput.getText().toString();
            String deviceSerial = null;

            // Only Validator's result gates the request; on rejection the field regains focus so
            // the user can correct it.
            boolean status = Validator.isPhoneNumber(mobileNumber);

            if (!status) {
                message = "Please enter 10 digit Mobile No.";
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                mobileInput.requestFocus();
            } else {
                boolean isOnline = NetworkUtils.isOnline(context);
                if (isOnline) {
                    String deviceImei = DeviceInfo.getImei(context);

                    // Before API 9 no serial is read; a device without an IMEI gets a toast, and
                    // deviceSerial stays null.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
                        if (deviceImei != null && deviceImei.length() > 0) {
                            deviceSerial = "";
                        } else {
                            Toast.makeText(this, "Sorry, device not supported", Toast.LENGTH_SHORT).show();
                        }

                    } else {
                        deviceSerial = DeviceInfo.getSerialNumber();
                    }
                    String os_ver = Build.VERSION.RELEASE;
                    String device_model = Build.MODEL;
                    String os_id = "Android";
                    String device_emailid = DeviceInfo.getDeviceEmail(this);
                    String device_mobileno = DeviceInfo.getDeviceMobileNo(this);
                    Bundle deviceInfo = new Bundle();
                    deviceInfo.putString("device_model", device_model);
                    deviceInfo.putString("os_version", os_ver);
                    deviceInfo.putString("os_id", os_id);
                    deviceInfo.putString("device_emailid", device_emailid);
                    deviceInfo.putString("device_mobileno", device_mobileno);
                    String versionName = DeviceInfo.getVersionName(context);
                    String versionCode = DeviceInfo.getVersionCode(context);

                    // App id 10001 is the same value every request in this class sends.
                    new RegisterTask(10001, mobileNumber, deviceImei, deviceSerial, versionCode, versionName, deviceInfo)
                            .execute(new String[0]);
                } else {
                    Toast.makeText(this, "Please connect to working Internet connection!", Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            // Activation stage: all form values are stored in the static fields, which the later
            // length check and the token paths read.
            firstName = firstNameInput.getText().toString().trim();
            lastName = lastNameInput.getText().toString().trim();
            dateOfBirth = dobInput.getText().toString().trim();
            // Spinner position indexes a fixed array matching the adapter order: 0 (the "Gender"
            // prompt) gives "", 1 (Male) gives "M", 2 (Female) gives "F".
            gender = new String[]{"", "M", "F"}[genderSpinner.getSelectedItemPosition()];
            emailId = emailInput.getText().toString().trim();
            // The same EditText that took the mobile number now holds the activation code, because
            // setInputMode repurposed it and cleared its text.
            activationCodeInput = mobileInput.getText().toString().trim();

            if (firstName == null) {
                firstName = "";
            }

            if (lastName == null) {
                lastName = "";
            }

            if (dateOfBirth == null) {
                dateOfBirth = "";
            }

            if (gender == null) {
                gender = "";
            }

            if (emailId == null) {
                emailId = "";
            }

            if (activationCodeInput == null) {
                mobileNumber = "";
            }

            // The separator must lie inside the activation code, not at either end
            boolean valid = hasInnerSeparator(activationCodeInput, separator);
            // For example with separator "." the code "12.5" passes, while ".125" and "125." are
            // rejected.
            Logger.log(logTag, "Act CODE VALID: " + valid);

            if (!valid) {
                message = "Please enter valid Activation Code";
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                mobileInput.requestFocus();
            } else {
                // Refreshes the activity's imei and serialNumber fields, which RegisterTask then
                // receives through the Bundle.
                imei = DeviceInfo.getImei(context);

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
                    if (imei != null && imei.length() > 0) {
                        serialNumber = "";
                    } else {
                        Toast.makeText(this, "Sorry, device not supported", Toast.LENGTH_SHORT).show();
                    }

                } else {
                    serialNumber = DeviceInfo.getSerialNumber();
                }

                // mobileNumber still holds the value typed in the verification stage; fewer than
                // 10 characters after trimming blocks the request.
                if (mobileNumber.trim().length() >= 10) {
                    boolean isOnline = NetworkUtils.isOnline(context);
                    if (isOnline) {
                        Bundle userInfo = new Bundle();
                        userInfo.putString("mob_num", mobileNumber);
                        userInfo.putString("activation_code", activationCodeInput);
                        userInfo.putString("email_id", emailId);
                        userInfo.putString("first_name", firstName);
                        userInfo.putString("last_name", lastName);
                        userInfo.putString("imei", imei);
                        userInfo.putString("serial_num", serialNumber);
                        userInfo.putString("dob", dateOfBirth);
                        userInfo.putString("gender", gender);

                        // This constructor reads actualActivationCode, which the verification
                        // reply set before this stage became reachable.
                        new RegisterTask(10001, userInfo).execute(new String[0]);
                    } else {
                        Toast.makeText(this, "Please connect to working Internet connection!", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(this, "Invalid details!", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }


    /**
     * Sends the device information to the server.
     *
     * @param context Interface to global Class information about an application environment.
     */
    public void sendDeviceInfo(Context context) {
        // Uses local imei and serial variables that shadow the activity fields, and posts only
        // when online; no result is shown to the user.
        String serialNumber = "";
        String imei = DeviceInfo.getImei(context);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
            if (imei != null && imei.length() > 0) {
                serialNumber = "";
            }
        } else {
            serialNumber = DeviceInfo.getSerialNumber();
        }
        String versionName = DeviceInfo.getVersionName(context);
        String versionCode = DeviceInfo.getVersionCode(context);
        boolean isOnline = NetworkUtils.isOnline(context);

        if (isOnline) {
            new DeviceInfoTask(context, 10001, imei, serialNumber, versionCode, versionName).execute(new String[0]);
        }
    }

    /**
     * Updates Registration ID in the backend after an app upgrade.
     *
     * @param context    Interface to global Information about an application environment.
     * @param regId      to be updated
     */
    public void updateRegistrationId(String regId, Context context) {
        // Resolves ids the same way registrationReceiver does: from preferences when present,
        // otherwise through a blocking server lookup.
        appUpgraded = true;
        String userId;
        int deviceId;

        Logger.log(logTag, "In updateRegID_onAppUpgrade");
        SharedPreferences preferences = context.getSharedPreferences(RegisterActivity.class.getSimpleName(), MODE_PRIVATE);
        userId = preferences.getString("user_id", "");
        String deviceIdString = preferences.getString("device_id", "");

        // An empty user id means no verification reply was ever stored on this device, so the
        // activation code is fetched from the server instead.
        if (userId.isEmpty()) {
            ActivationCodeTask task = new ActivationCodeTask();
            userId = null;
            try {
                String actualActivationCode = (String) task.execute(new String[0]).get();
                // A code such as "812.7" splits into user id "812" and device id 7; an empty or
                // null code falls back to {"", "0"}, giving user id "" and device id 0.
                String[] splitActivationCode = TextUtils.isEmpty(actualActivationCode) ? new String[]{"", "0"} : actualActivationCode.split("\\.");
                userId = splitActivationCode[0];
                deviceId = Integer.parseInt(splitActivationCode[1]);

            } catch (InterruptedException e) {
                e.printStackTrace();
                deviceId = 0;
            } catch (ExecutionException e) {
                e.printStackTrace();
                deviceId = 0;
            }
        } else {
            // device_id is written together with user_id in verifyOrRegister, so a non-empty user
            // id implies a stored device id.
            deviceId = Integer.parseInt(deviceIdString);
        }

        // The mobile number is saved only when the static field holds one, which happens after the
        // verification stage ran in this process.
        if (!mobileNumber.equals("")) {
            new PreferenceHelper(context).setMobileNumber(mobileNumber);
        }

        String imei = DeviceInfo.getImei(context);

        new UpdateRegIdTask(10001, userId, deviceId, regId, imei).execute(new String[0]);
    }

    /**
     * Asks whether previous messages should be restored and runs the matching task.
     */
    public void showRestoreDialog() {
        // Called from SyncRegIdTask's completion. Each button dismisses the dialog before starting
        // its task, so the choice is made once and both paths end the activity.
        final Dialog chooseOptionDialog = new Dialog(context, R.style.talmeroDialogStyle);
        chooseOptionDialog.setContentView(R.layout.chat_history_dialog);
        dialogMessage = (TalmeroListTextView) chooseOptionDialog.findViewById(R.id.tv_message);
        dialogTitle = (TalmeroListTextView) chooseOptionDialog.findViewById(R.id.tv_title);
        noButton = (Button) chooseOptionDialog.findViewById(R.id.cb_no);
        yesButton = (Button) chooseOptionDialog.findViewById(R.id.cb_yes);
        // The font is loaded from the app's assets and applied to both buttons, matching the font
        // used on the main form.
        Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/AvenirLTStd-Light.otf");

        noButton.setTypeface(typeface);
        yesButton.setTypeface(typeface);

        dialogMessage.setText("Do you want to restore previous messages, if any?");
        dialogTitle.setText("RESTORE HISTORY");

        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                chooseOptionDialog.dismiss();
                RestoreHistoryTask task = new RestoreHistoryTask();
                task.execute(new String[0]);
            }
        });

        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                chooseOptionDialog.dismiss();
                SkipHistoryTask task = new SkipHistoryTask();
                task.execute(new String[0]);
            }
        });

        chooseOptionDialog.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // context must be set before anything else because the tasks and helpers read it.
        super.onCreate(savedInstanceState);
        context = this;
        // Android requires window features to be requested before setContentView; requesting later
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The permission list is filled first because the check at the end of this method reads
        // it.
        permissionList[0] = Manifest.permission.GET_ACCOUNTS;
        permissionList[1] = Manifest.permission.READ_PHONE_STATE;
        permissionList[2] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        permissionList[3] = Manifest.permission.READ_CONTACTS;
        registrationStore = new PreferenceHelper(this);

        configureStatusBar();

        // isPlayServicesAvailable always returns true, so this warning is never shown.
        boolean gservicesAvailable = isPlayServicesAvailable(context);
        if (!gservicesAvailable) {
            Toast.makeText(context, "Google Play Services not found. Cannot proceed with Registration.", Toast.LENGTH_LONG).show();
        }


        PackageManager pm = context.getPackageManager();
        // Devices without telephony can still register, but SMS interception is never activated on
        // them.
        if (pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            Log.v(logTag, "This device has telephony!");
            hasTelephony = true;
        } else {
            Log.v(logTag, "This device has no telephony!");
            hasTelephony = false;
        }

        messageLabel = (TextView) findViewById(R.id.lblMessage);
        // Views looked up below exist only after the layout is set, so every findViewById that
        // follows depends on this call.
        setContentView(R.layout.activity_register);
        Typeface typeface = Typeface.createFromAsset(context.getAssets(),  "fonts/AvenirLTStd-Light.otf");

        firstNameInput = (EditText) findViewById(R.id.et_firstName);
        lastNameInput = (EditText) findViewById(R.id.et_lastName);
        dobInput = (EditText) findViewById(R.id.et_dob);
        emailInput = (EditText) findViewById(R.id.et_emailId);
        mobileInput = (EditText) findViewById(R.id.et_mobileNo);
        termsText = (TalmeroListTextView) findViewById(R.id.tv_termsCond);
        genderSpinner = (Spinner) findViewById(R.id.sp_gender);
        registerButton = (Button) findViewById(R.id.btnRegister);


        mobileInput.setTypeface(typeface);
        termsText.setTypeface(typeface);

        registerButton.setTextColor(colorWhite);

        genderOptions = new ArrayList<>();
        // The first entry is a prompt rather than a choice; submitRegistration maps its position
        // to an empty gender.
        genderOptions.add("Gender");
        genderOptions.add("Male");
        genderOptions.add("Female");


        genderAdapter = new GenderAdapter(this, R.layout.gender_row, genderOptions);
        genderAdapter.setDropDownViewResource(R.layout.gender_dropdown);
        genderSpinner.setAdapter(genderAdapter);

        dobInput.setOnClickListener(this);
        termsText.setOnClickListener(this);
        IntentFilter filter = new IntentFilter("registered.with.gcm");
        // Registered before any task can run, so the broadcast sent after a successful activation
        // always has a listener; SyncRegIdTask or onDestroy unregisters it.
        registerReceiver(registrationReceiver, filter);
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitRegistration();
            }
        });

        mobileInput.setOnEditorActionListener(this);

        // The screen always starts in mobile-number mode, hiding the detail fields and showing the
        // terms link.
        setInputMode(true);
        KeyboardHelper.adjustForKeyboard(this);

        boolean missingPermissions = hasMissingPermissions(context,permissionList);

        if(missingPermissions){
            // Request code 2012 is the one onRequestPermissionsResult handles.
            ActivityCompat.requestPermissions(this,permissionList,2012);
        }


    }

    /**
     * Handles the token broadcast sent after activation. Only when the stored registration flag is
     * "Y" and the token is non-empty does it resolve user and device ids and start SyncRegIdTask.
     */
    private BroadcastReceiver registrationReceiver = new BroadcastReceiver() {
        @SuppressLint("NewApi")
        @Override
        public void onReceive(Context context, Intent intent) {
            PreferenceHelper preferences = new PreferenceHelper(context);
            String isRegistered = preferences.getRegistered();
            String token = intent.getStringExtra("reg_id");
            Log.v("", "is_registered = " + isRegistered + " token present = " + !TextUtils.isEmpty(token));

            // The flag is set to "Y" by RegisterTask just before it broadcasts, so this condition
            // holds for that broadcast whenever its token is non-empty.
            if (isRegistered.equals("Y") && !token.equals("")) {
                Log.v("", "Going to update FCM token --> is_registered = " + isRegistered);
                if (intent.getAction().equals("registered.with.gcm")) {
                    Logger.log(logTag, "Received the close Progess bar Intent");
                    String regId = intent.getStringExtra("reg_id");
                    SharedPreferences userPrefs = context.getSharedPreferences(RegisterActivity.class.getSimpleName(), MODE_PRIVATE);
                    String actualUserId = userPrefs.getString("user_id", "");
                    String actualDeviceId = userPrefs.getString("device_id", "");
                    int deviceId;

                    // onReceive runs on the main thread, so get() holds that thread until the
                    // server lookup returns.
                    if (actualUserId.isEmpty()) {
                        ActivationCodeTask task = new ActivationCodeTask();
                        actualUserId = null;
                        try {
                            String actualActivationCode = (String) task.execute(new String[0]).get();
                            // The same fallback as updateRegistrationId: for example "812.7" gives
                            // user "812" and device 7, while a null result gives user "" and
                            // device 0.
                            String[] splitActivationCode = TextUtils.isEmpty(actualActivationCode) ? new String[]{"", "0"} : actualActivationCode.split("\\.");
                            actualUserId = splitActivationCode[0];
                            deviceId = Integer.parseInt(splitActivationCode[1]);

                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            deviceId = 0;
                        } catch (ExecutionException e) {
                            e.printStackTrace();
                            deviceId = 0;
                        }
                    } else {
                        deviceId = Integer.parseInt(actualDeviceId);
                    }

                    if (!mobileNumber.equals("")) {
                        preferences.setMobileNumber(mobileNumber);
                    }

                    // The sync needs orderDetails from the verification reply, which has already
                    // arrived by the time activation succeeded in this activity.
                    SyncRegIdTask task = new SyncRegIdTask(10001, actualUserId, deviceId, regId);
                    task.execute(new String[0]);
                }
            }
        }
    };


    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }


    private boolean isPlayServicesAvailable(Context context) {
        // Returns true unconditionally, so every caller proceeds as if Play Services were present.
        return true;
    }

    private boolean hasInnerSeparator(String activationCodeInput, String separator) {
        // Checks only the first occurrence: with "." the code "12.5" has it at index 2, which is
        // neither 0 nor 3 (the last index), so it passes; "125." has it at 3 and fails. "12.5."
        // also passes because its first dot is at index 2.
        if (activationCodeInput.contains(separator) && activationCodeInput.indexOf(separator) != 0 && activationCodeInput.indexOf(separator) != activationCodeInput.length() - 1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Set the mode of the input i.e. Nature of the input to be entered, Mobile Number/Activation Code
     *
     * @param verifyingMobile True to enter Mobile Number, False to enter Activation Code.
     */
    private void setInputMode(boolean verifyingMobile) {
        // Reconfigures the shared input field, its length limit, hint, keyboard and the button
        // label for the given stage, then clears the field.
        String inputHint;
        String buttonText;
        int visibility = verifyingMobile ? View.VISIBLE : View.GONE;
        int maxInputLength;

        // The four detail fields and the gender spinner are hidden in both modes; only the terms
        // link depends on the mode.
        firstNameInput.setVisibility(View.GONE);
        lastNameInput.setVisibility(View.GONE);
        dobInput.setVisibility(View.GONE);
        genderSpinner.setVisibility(View.GONE);
        emailInput.setVisibility(View.GONE);
        termsText.setVisibility(visibility);


        inputHint = verifyingMobile ? "Mobile No." : "Activation Code (Check SMS)";
        buttonText = verifyingMobile ? "Agree and Continue" : "Register";
        maxInputLength = verifyingMobile ? 10 : 20; // Max Length Activation Code can be 20
        InputFilter filter[] = new InputFilter[1];
        filter[0] = new InputFilter.LengthFilter(maxInputLength);
        // setFilters replaces any earlier filters, so switching modes changes the limit instead of
        // stacking a second one.
        mobileInput.setFilters(filter);

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR2) {
            headerText.setText(inputHint);
        }
        mobileInput.setHint(inputHint);
        registerButton.setText(buttonText);
        // Mobile mode offers a numeric keyboard; code mode accepts text with suggestions turned
        // off.
        int inputType = verifyingMobile ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
        mobileInput.setInputType(inputType);

        // Clearing the field stops a typed mobile number from being read back as an activation
        // code.
        mobileInput.setText("");
    }

    @Override
    public void onClick(View view) {

        // Handles clicks only for views registered in onCreate with this activity as listener;
        // other ids fall through unchanged.
        switch (view.getId()) {
            case R.id.et_dob:
                performDate(view);
                break;

            case R.id.tv_termsCond:
                // Opens the terms page in whatever app handles ACTION_VIEW for the URL.
                String url = "http://www.service.example/adnote/legal";
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(i);
                break;

            default:
                break;
        }
    }

    /**
     * Listener attached with Date Picker for receiving callbacks when a date has been set by the User.
     */
    public class DateSetListener implements DatePickerDialog.OnDateSetListener {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // The picker reports a zero-based month; for example day 5 with monthOfYear 2 in 1990
            // becomes "05/03/1990", zero-padded to match the dd/MM/yyyy form performDate reads
            // back.
            int month = monthOfYear + 1;
            String date;
            String formattedDay = String.valueOf(dayOfMonth);
            String formattedMonth = String.valueOf(month);

            if (dayOfMonth < 10) {
                formattedDay = "0" + String.valueOf(dayOfMonth);
            }

            if (month < 10) {
                formattedMonth = "0" + String.valueOf(month);
            }


            date = formattedDay + "/"+formattedMonth+ "/"+ year ;
            dobInput.setText(date);
        }
    }


    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void performDate(View view) {
        // Reads the current text as dd/MM/yyyy; for example "07/11/1995" opens the picker at year
        // 1995, month index 10, day 7. An empty field starts at today's date.
        String dateInput = ((TextView) view).getText().toString();

        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
        if (dateInput.length() <= 0) {
            dateInput = formatter.format(new Date());
        }

        String[] arr = dateInput.split("/");
        int year = Integer.valueOf(arr[2]);
        // DatePickerDialog expects a zero-based month
        int month = Integer.valueOf(arr[1]) - 1;
        int day = Integer.valueOf(arr[0]);


        // Theme 0 leaves the dialog on the default date picker theme.
        DatePickerDialog pickerDialog = new DatePickerDialog(context, 0, new DateSetListener(), year, month, day);

        Date selectedDate = new Date();

        if (formatter.toString().length() > 0) {
            try {
                selectedDate = formatter.parse(formatter.toString());
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        // The picker's upper bound is set from selectedDate before the dialog opens.
        pickerDialog.getDatePicker().setMaxDate(selectedDate.getTime());
        pickerDialog.show();
    }

    public static ContentValues[] toContentValues(JSONArray jArray) throws JSONException {
        // Converts each customer object into one row, setting status to "A" for every row; a
        // missing key throws JSONException to the caller's catch.
        ContentValues[] cArray = new ContentValues[jArray.length()];
        ContentValues values = new ContentValues();

        for (int i = 0; i < jArray.length(); i++) {
            JSONObject jObject = jArray.getJSONObject(i);
            Logger.log(logTag, "JO @ " + i + ": " + jObject.toString());
            // One scratch object is cleared and refilled per element, then copied into a fresh
            // ContentValues, so each array slot holds its own row instead of all slots pointing at
            // the last one.
            values.clear();
            values.put(GCMUsers.COLUMN_CUST_ID, jObject.getInt("cust_id"));
            values.put(GCMUsers.COLUMN_DISPLAY_NAME, jObject.getString("disp_name"));
            values.put(GCMUsers.COLUMN_STATUS, "A");
            values.put(GCMUsers.COLUMN_REG_ID, jObject.getString("reg_id"));
            values.put(GCMUsers.COLUMN_OD_ID, jObject.getInt("od_id"));
            values.put(GCMUsers.COLUMN_EXP_DATE, jObject.getString("exp_date"));
            Logger.log(logTag, "CV @ " + i + ": " + values.toString());
            cArray[i] = new ContentValues(values);
        }

        return cArray;
    }

    @Override
    public void onBackPressed() {
        // Back ends registration with RESULT_CANCELED, while both history choices end with
        // RESULT_OK.
        setResult(RESULT_CANCELED);
        finish();
    }

    public void configureStatusBar() {
        // Status bar colouring needs API 21; on older versions the window keeps its default bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            window.setStatusBarColor(getResources().getColor(R.color.status_bar));
        }

    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the Done action submits; other editor actions are ignored.
        if (actionId == EditorInfo.IME_ACTION_DONE) {

            submitRegistration();


        }

        // Returning false lets the system also apply its default handling of the action.
        return false;


    }


    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen drops SMS interception, so it is only active while the activity is in
        // the foreground.
        if (smsInterceptActive) {
            smsInterceptActive = false;
        }
    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // The receiver may already have been unregistered by SyncRegIdTask, and unregistering
            // it twice throws; the empty catch absorbs that so onDestroy completes.
            unregisterReceiver(registrationReceiver);
            if (smsInterceptActive) {
                smsInterceptActive = false;
            }
        } catch (Exception e) {

        }
    }


    public static String[] defaultPermissions(){

        // Returns the same four permissions that onCreate writes into the activity's
        // permissionList.
        String[] permissionList = new String[4];

        try {
            permissionList[0] = Manifest.permission.GET_ACCOUNTS;
            permissionList[1] = Manifest.permission.READ_PHONE_STATE;

            permissionList[2] = Manifest.permission.WRITE_EXTERNAL_STORAGE;

            permissionList[3] = Manifest.permission.READ_CONTACTS;
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return permissionList;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {


        // Only the 2012 request from onCreate is handled; other codes are ignored.
        switch (requestCode) {
            case 2012:
                try {
                    // An empty result array, which occurs when the request is interrupted, skips
                    // both the toast and the restart.
                    if (grantResults.length > 0 ) {

                        boolean permissionRequired = false;
                        for (int i=0; i < grantResults.length;i++) {
                            Log.v(logTag, "grantResults[i] " + grantResults[i]);
                            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                                   permissionRequired = true;
                            }


                        }
                        Log.v(logTag, "permissionRequired " + permissionRequired);
                        // Any single denial triggers the toast, but the screen restarts in every
                        // case.
                        if(permissionRequired) {
                            Toast.makeText(context,"Permission Denied, You cannot access some features of Ignite Messenger", Toast.LENGTH_LONG).show();
                        }
                        // FLAG_ACTIVITY_FORWARD_RESULT passes this activity's result target to the
                        // new instance, so the original caller still receives the final result;
                        // the new instance reruns onCreate and asks again for any permission still
                        // missing.
                        Intent refresh = new Intent(context, RegisterActivity.class);
                        refresh.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                        startActivity(refresh);
                        finish();

                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;

            default:
                break;
        }
    }


}
