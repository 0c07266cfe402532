/*
 * Lets the signed-in user view and edit their profile on this device. onCreate reads the stored
 * mobile number to pick the legacy or current endpoints, collects device identifiers and starts
 * LoadProfileTask. That task posts the identifiers on a background thread, then builds the form
 * with showProfileForm and fills it from the returned user_details. Tapping the date field opens a
 * picker whose listener writes the date back as dd/MM/yyyy. The Save button or the email field's
 * Next action runs saveProfile, which validates the form and starts UpdateProfileTask. Both tasks
 * share the activity's useLegacyApi flag and its progressDialog, which each creates in
 * onPreExecute and dismisses in onPostExecute.
 */
package com.talmero.adnoteOTA.UI;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.talmero.adnoteOTA.R;
import com.talmero.adnoteOTA.Services.TalmeroListTextView;
import com.talmero.adnoteOTA.Services.TalmeroTextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AlertHelper;
import unnamed.DeviceInfo;
import unnamed.GenderAdapter;
import unnamed.KeyboardHelper;
import unnamed.NetworkUtils;
import unnamed.PreferenceHelper;
import unnamed.Validator;

/**
 * The Profile Updating Screen for the adnoteOTA Application
 */
public class Profile extends AdnoteActivity implements View.OnClickListener, TextView.OnEditorActionListener {

    /**
     * Receives the date chosen in the picker that performDate opens and writes it into dobField as
     * zero-padded dd/MM/yyyy, the same form performDate later splits on slashes.
     */
    public class BirthDateListener implements DatePickerDialog.OnDateSetListener {

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear,
		int dayOfMonth) {

	    // The picker reports months zero-based, so January arrives as 0 and is stored as 1. For
	    // example, 2 March 1990 arrives as (1990, 2, 2) and becomes "02/03/1990".
	    int month = monthOfYear + 1;
	    String formattedDay = String.valueOf(dayOfMonth);
	    String formattedMonth = String.valueOf(month);

	    if (dayOfMonth < 10) {
		formattedDay = "0" + String.valueOf(dayOfMonth);
	    }

	    if (month < 10) {
		formattedMonth = "0" + String.valueOf(month);
	    }

	    dobField.setText(formattedDay + "/" + formattedMonth + "/" + year);
	}
    }

    /**
     * Fetches the stored profile for this device on a background thread; the reply is kept in
     * fields that onPostExecute reads on the main thread.
     */
    final class LoadProfileTask extends AsyncTask<String, Void, String> {

	String message;
	JSONObject response;
	RequestBody formBody;
	boolean profileFound = false;
	JSONObject userDetails;

	/**
	 * The form body is built at construction on the calling thread; mobileNumber is sent as empty
	 * when it is null, which is the legacy-API case.
	 */
	public LoadProfileTask(int appId, Bundle profile) {

	    String imei = profile.getString("imei");
	    String serialNum = profile.getString("serial_num");
	    formBody = new FormBody.Builder().add("app_id", String.valueOf(appId)).add("imei", imei)
		    .add("serial_num", serialNum).add("mob_num", mobileNumber != null ? mobileNumber : "").build();
	}

	@Override
	protected String doInBackground(String... params) {

	    String url = null;

	    // useLegacyApi is set once in onCreate, from whether a mobile number was stored in the
	    // session.
	    if (useLegacyApi) {
		url = "https://www.api-server.example/adnote/101/fbase/get_user_profile_old.php";
	    } else {
		url = "https://www.api-server.example/adnote/101/fbase/get_user_profile.php";
	    }

	    try {
		OkHttpClient client = new OkHttpClient();

		Request request = new Request.Builder().url(url).post(formBody).build();
		Response res = client.newCall(request).execute();
		String result = res.body().string();
		// An empty body leaves response null, which is then handled the same way as a network or
		// parse failure.
		if (!TextUtils.isEmpty(result)) {
		    response = new JSONObject(result);
		}

	    } catch (Exception e) {
		// Any network or JSON exception is only printed; response stays null and the error message
		// below is used.
		e.printStackTrace();
	    }

	    if (response != null) {
		try {
		    // A profile counts as found only when all five flags in the reply are set; otherwise
		    // profileFound stays false and onPostExecute shows a toast instead of filling the
		    // form.
		    if ((response.getInt("success") == 1) && (response.getInt("conn_success") == 1)
			    && (response.getBoolean("app_active")) && (response.getBoolean("device_exists"))
			    && (response.getBoolean("app_user_present_and_active"))) {
			profileFound = true;
			userDetails = response.getJSONObject("user_details");
		    }
		} catch (JSONException e) {
		    e.printStackTrace();
		    message = "Unexpected Error!";
		}
	    } else {
		message = "Unexpected Error!";
	    }
	    return null;
	}

	@Override
	protected void onPostExecute(String resultJson) {
	    super.onPostExecute(resultJson);

	    // showProfileForm calls setContentView and looks up every view again, so it must run
	    // before the fields are filled. It runs whether or not a profile was found, so the form
	    // appears either way.
	    showProfileForm();

	    if (profileFound) {
		try {

		    String dob = userDetails.getString("dob");
		    String gender = userDetails.getString("gender");
		    String firstName = userDetails.getString("first_name");
		    String lastName = userDetails.getString("last_name");
		    String emailId = userDetails.getString("email_id");

		    dobField.setText(dob);
		    // Gender codes map to the spinner positions built in showProfileForm: "M" selects Male
		    // at 1, "F" selects Female at 2, and any other value selects the "Gender" placeholder
		    // at 0.
		    if (gender != null) {
			if (gender.equals("M")) {
			    genderSpinner.setSelection(1);
			} else if (gender.equals("F")) {
			    genderSpinner.setSelection(2);
			} else {
			    genderSpinner.setSelection(0);
			}
		    }
		    firstNameField.setText(firstName);
		    lastNameField.setText(lastName);
		    emailField.setText(emailId);
		} catch (JSONException e) {
		    e.printStackTrace();
		}
	    } else {
		try {
		    if (response != null) {
			// The server's own message is preferred when a reply was parsed; if reading it fails,
			// the message set in doInBackground is kept.
			message = response.getString("message");
		    }
		} catch (JSONException e) {
		    e.printStackTrace();
		}
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	    }
	    // progressDialog is a shared activity field, so this dismisses the dialog this task
	    // created in onPreExecute.
	    progressDialog.dismiss();
	}

	@Override
	protected void onPreExecute() {
	    super.onPreExecute();
	    // The dialog cannot be cancelled by back or by touching outside, so the screen stays
	    // blocked until onPostExecute dismisses it.
	    progressDialog = new Dialog(context, R.style.talmeroDialogStyle);
	    progressDialog.setContentView(R.layout.progressbar_round);
	    TalmeroTextView loading = (TalmeroTextView) progressDialog.findViewById(R.id.loading);
	    loading.setText("Loading Profile Details...");
	    progressDialog.setCancelable(false);
	    progressDialog.setCanceledOnTouchOutside(false);
	    progressDialog.show();
	}

    }

    /**
     * Posts the edited profile to the server and shows a toast with the server's message, or
     * "Unexpected Error!" when no reply could be parsed or a field was missing.
     */
    final class UpdateProfileTask extends AsyncTask<String, Void, String> {

	String message;
	JSONObject response;
	RequestBody formBody;

	/**
	 * Every value comes from the Bundle built in saveProfile; only mob_num is defaulted to empty
	 * here.
	 */
	public UpdateProfileTask(int appId, Bundle profile) {

	    String emailId = profile.getString("email_id");
	    String firstName = profile.getString("first_name");
	    String lastName = profile.getString("last_name");
	    String imei = profile.getString("imei");
	    String serialNum = profile.getString("serial_num");
	    String dob = profile.getString("dob");
	    String gender = profile.getString("gender");
	    String mobNum = profile.getString("mob_num");
	    if (mobNum == null) {
		mobNum = "";
	    }
	    formBody = new FormBody.Builder().add("app_id", String.valueOf(appId)).add("email_id", emailId)
		    .add("first_name", firstName).add("last_name", lastName).add("imei", imei)
		    .add("serial_num", serialNum).add("dob", dob).add("gender", gender).add("mob_num", mobNum).build();
	}

	@Override
	protected String doInBackground(String... params) {

	    String url = null;

	    if (useLegacyApi) {
		url = "https://www.api-server.example/adnote/101/fbase/update_user_profile_old.php";
	    } else {
		url = "https://www.api-server.example/adnote/101/fbase/update_user_profile.php";
	    }

	    try {
		OkHttpClient client = new OkHttpClient();

		Request request = new Request.Builder().url(url).post(formBody).build();
		Response res = client.newCall(request).execute();
		String result = res.body().string();
		if (!TextUtils.isEmpty(result)) {
		    response = new JSONObject(result);
		}

	    } catch (Exception e) {
		e.printStackTrace();
	    }

	    if (response != null) {
		try {
		    if ((response.getInt("success") == 1) && (response.getInt("conn_success") == 1)
			    && (response.getBoolean("app_active")) && (response.getBoolean("device_exists"))
			    && (response.getBoolean("app_user_present_and_active"))) {

		    }
		    // The message is taken regardless of the flags above, so success and rejection are
		    // both reported through the same toast.
		    message = response.getString("message");

		} catch (JSONException e) {
		    e.printStackTrace();
		    message = "Unexpected Error!";
		}
	    } else {
		message = "Unexpected Error!";
	    }
	    return null;
	}

	@Override
	protected void onPostExecute(String resultJson) {
	    super.onPostExecute(resultJson);

	    // The toast appears before the dialog is dismissed; both run on the main thread after
	    // doInBackground returns.
	    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();

	    progressDialog.dismiss();
	}

	@Override
	protected void onPreExecute() {
	    super.onPreExecute();
	    progressDialog = new Dialog(context, R.style.talmeroDialogStyle);
	    progressDialog.setContentView(R.layout.progressbar_round);
	    TalmeroTextView loading = (TalmeroTextView) progressDialog.findViewById(R.id.loading);
	    loading.setText("Updating Profile...");
	    progressDialog.setCancelable(false);
	    progressDialog.setCanceledOnTouchOutside(false);
	    progressDialog.show();
	}
    }

    AlertHelper alertHelper = new AlertHelper();
    Context context;
    String firstName = "";
    String lastName = "";
    TalmeroListTextView termsView;
    Button registerButton;
    EditText dobField;
    String dob = "";
    String gender = "";
    EditText emailField;
    EditText mobileField;
    String email = "";
    Spinner genderSpinner;
    ArrayList<String> genderOptions;

    ArrayAdapter genderAdapter;

    String imei;
    String serialNum;

    EditText firstNameField;
    EditText lastNameField;
    ImageView iconView;
    /**
     * Shared by both tasks; each task replaces it with a new dialog in onPreExecute.
     */
    Dialog progressDialog;
    PreferenceHelper sessionStore;
    /**
     * Loaded from the session in onCreate; a null value there selects the legacy endpoints and is
     * sent as empty in both requests.
     */
    String mobileNumber = "";
    boolean useLegacyApi = false;
    TextView messageLabel;

    public static String simpleName = Profile.class.getSimpleName();
    public static int redColor = Color.parseColor("#DE1B1B");

    public static int whiteColor = Color.parseColor("#FFFFFF");

    /**
     * Reuses the registration layout as a profile editor: the terms view and mobile field are
     * hidden and the button is relabelled Save. Each call re-inflates the layout, so every view
     * reference, font, adapter and listener is set again and any typed text is lost.
     */
    public void showProfileForm() {

	messageLabel = (TextView) findViewById(R.id.lblMessage);
	setContentView(R.layout.activity_register);
	titleText.setText("Profile");
	iconView = (ImageView) findViewById(R.id.iv_adnoteIcon);
	iconView.setVisibility(View.INVISIBLE);
	Typeface font = Typeface.createFromAsset(context.getAssets(),
		"fonts/AvenirLTStd-Light.otf");
	mobileField = (EditText) findViewById(R.id.et_mobileNo);
	firstNameField = (EditText) findViewById(R.id.et_firstName);
	lastNameField = (EditText) findViewById(R.id.et_lastName);
	dobField = (EditText) findViewById(R.id.et_dob);
	emailField = (EditText) findViewById(R.id.et_emailId);
	genderSpinner = (Spinner) findViewById(R.id.sp_gender);
	termsView = (TalmeroListTextView) findViewById(R.id.tv_termsCond);
	termsView.setVisibility(View.GONE);
	// The email field's keyboard action goes to onEditorAction, which saves when Next is pressed.
	emailField.setOnEditorActionListener(this);
	mobileField.setVisibility(View.INVISIBLE);
	registerButton = (Button) findViewById(R.id.btnRegister);

	firstNameField.setTypeface(font);
	lastNameField.setTypeface(font);
	dobField.setTypeface(font);
	emailField.setTypeface(font);
	registerButton.setTypeface(font);

	registerButton.setTextColor(whiteColor);
	// The order of these options must match the gender codes used in saveProfile and in
	// LoadProfileTask's onPostExecute.
	genderOptions = new ArrayList<String>();

	genderOptions.add("Gender");
	genderOptions.add("Male");
	genderOptions.add("Female");

	genderAdapter = new GenderAdapter(Profile.this, R.layout.gender_row, genderOptions);

	genderAdapter.setDropDownViewResource(R.layout.gender_dropdown);

	genderSpinner.setAdapter(genderAdapter);

	dobField.setOnClickListener(this);
	registerButton.setOnClickListener(this);
	registerButton.setText("Save");

	KeyboardHelper.adjustForKeyboard(this);
    }

    /**
     * Checks the trimmed fields in order: first name, last name, email presence, then email
     * format. It shows a toast and focuses the first failing field. Only when all checks pass does
     * it read the device identifiers again and start UpdateProfileTask, provided the network is
     * connected.
     */
    public void saveProfile() {

	firstName = firstNameField.getText().toString().trim();
	lastName = lastNameField.getText().toString().trim();
	dob = dobField.getText().toString().trim();
	// Gender is sent as the one-letter code LoadProfileTask reads back: "M", "F", or "" for the
	// "Gender" placeholder.
	gender = new String[]{"", "M", "F"}[genderSpinner.getSelectedItemPosition()];
	email = emailField.getText().toString().trim();

	if (firstName == null) {
	    firstName = "";
	}

	if (lastName == null) {
	    lastName = "";
	}

	if (dob == null) {
	    dob = "";
	}

	if (gender == null) {
	    gender = "";
	}

	if (email == null) {
	    email = "";
	}

	if (firstName.length() == 0) {
	    Toast.makeText(context, "Please enter first name", Toast.LENGTH_SHORT).show();
	    firstNameField.requestFocus();
	} else if (lastName.length() == 0) {
	    Toast.makeText(context, "Please enter last name", Toast.LENGTH_SHORT).show();
	    lastNameField.requestFocus();
	} else if (email.length() == 0) {
	    Toast.makeText(context, "Please enter email-id", Toast.LENGTH_SHORT).show();
	    emailField.requestFocus();
	} else if (Validator.isEmail(email) == false) {
	    Toast.makeText(context, "Please enter valid email-id", Toast.LENGTH_SHORT).show();
	    emailField.setText("");
	    emailField.requestFocus();
	} else {
	    // Device identifiers are read again at save time rather than reused from onCreate.
	    imei = DeviceInfo.getImei(context);
	    // Before Gingerbread no serial number is requested; an available IMEI alone identifies the
	    // device and the serial is sent as empty.
	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
		if (imei != null && imei.length() > 0) {
		    serialNum = "";
		} else {
		    Toast.makeText(this, "Sorry, device not supported", Toast.LENGTH_SHORT).show();
		}
	    } else {
		serialNum = DeviceInfo.getSerialNumber();
	    }
	    if (firstName.trim().length() > 0) {
		if (NetworkUtils.isConnected(context)) {
		    Bundle profileDetails = new Bundle();
		    profileDetails.putString("email_id", email);
		    profileDetails.putString("first_name", firstName);
		    profileDetails.putString("last_name", lastName);
		    profileDetails.putString("imei", imei);
		    profileDetails.putString("serial_num", serialNum);
		    profileDetails.putString("dob", dob);
		    profileDetails.putString("gender", gender);
		    profileDetails.putString("mob_num", mobileNumber);
		    // 10001 is the same app_id that LoadProfileTask sends when the screen opens.
		    new UpdateProfileTask(10001, profileDetails).execute();
		} else {
		    Toast.makeText(this, "No Internet Connection!", Toast.LENGTH_SHORT).show();
		}
	    } else {
		Toast.makeText(this, "Invalid details!", Toast.LENGTH_SHORT).show();
	    }

	}

    }

    @Override
    public void onBackPressed() {
	// Back first closes an open side drawer; only a press with the drawer closed finishes the
	// activity.
	if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
	    drawerLayout.closeDrawer(slideDrawer);
	} else {
	    finish();
	}
    }

    @Override
    public void onClick(View v) {
	// The base activity gets the click first, and then this screen's own view ids are dispatched.
	super.onClick(v);
	switch (v.getId()) {
	case R.id.et_dob:
	    performDate(v);
	    break;
	case R.id.btnRegister:
	    saveProfile();
	    break;
	default:
	    break;
	}
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	// context must be set before PreferenceHelper, DeviceInfo and the tasks use it.
	this.context = this;
	this.sessionStore = new PreferenceHelper(context);
	searchChatLayout.setVisibility(View.GONE);
	// mob_num from the session decides the endpoint family for both tasks started by this screen.
	Bundle session = sessionStore.getUserDetails();
	mobileNumber = session.getString("mob_num");
	// Users without a stored mobile number are served by the older API
	if (mobileNumber == null) {
	    this.useLegacyApi = true;
	} else {
	    this.useLegacyApi = false;
	}
	// On Gingerbread and later the serial number is sent alongside the IMEI; on older versions
	// only the IMEI is used.
	this.imei = DeviceInfo.getImei(context);

	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
	    if (imei != null && imei.length() > 0) {
		this.serialNum = "";
	    } else {
		Toast.makeText(this, "Sorry, device not supported", Toast.LENGTH_SHORT).show();
	    }
	} else {
	    this.serialNum = DeviceInfo.getSerialNumber();
	}

	Bundle user = new Bundle();
	user.putString("imei", imei);
	user.putString("serial_num", serialNum);

	// The form views do not exist until this task's onPostExecute calls showProfileForm.
	new LoadProfileTask(10001, user).execute();

    }

    /**
     * Pressing Next on the email keyboard submits the form; returning false leaves the event
     * unconsumed.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	if (actionId == EditorInfo.IME_ACTION_NEXT) {
	    saveProfile();
	}
	return false;
    }

    @Override
    protected void onStart() {
	super.onStart();
    }

    @Override
    protected void onStop() {
	super.onStop();
    }

    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void performDate(View view) {
	TextView v = (TextView) view;

	String dateValue = v.getText().toString();

	SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
	if (dateValue.length() <= 0) {
	    dateValue = sdf.format(new Date());
	}

	// Expects day/month/year separated by slashes. An empty field falls back to today in that same
	// format. For example, "05/01/1990" gives day 5, month 1, year 1990.
	String[] date_elems = dateValue.split("/");
	// Text that is not three slash-separated numbers makes this throw, so the field must hold the
	// form BirthDateListener writes.
	int year = Integer.valueOf(date_elems[2]);
	int month = Integer.valueOf(date_elems[1]);
	int day = Integer.valueOf(date_elems[0]);

	// The picker expects a zero-based month
	DatePickerDialog dpdFrom = new DatePickerDialog(context, 0,
		new BirthDateListener(), year, month - 1, day);

	// maxDate starts as the current moment, which keeps birth dates from being set in the future.
	Date maxDate = new Date();
	String dobMinDateValue = sdf.toString();

	if (dobMinDateValue.length() > 0) {
	    try {
		maxDate = sdf.parse(sdf.toString());
	    } catch (ParseException e) {
		e.printStackTrace();
	    }
	}

	// The picker rejects any date after maxDate, so the latest date that can be selected is today.
	dpdFrom.getDatePicker().setMaxDate(maxDate.getTime());
	dpdFrom.show();

    }

}
