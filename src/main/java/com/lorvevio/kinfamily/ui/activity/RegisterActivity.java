/*
 * Collects a phone number, checks it against the country held by Me, asks the user to confirm it,
 * then registers it with the server. Typing shows the full number in the toolbar and enables Next.
 * Next, or the keyboard's next action, calls goNext, which runs isValidNumber and, if the user
 * confirms, callApi. callApi saves the digit-only number to AppPreferences and Me before posting,
 * and opens VerificationActivity when the reply has a success status. Tapping the country row
 * opens CountryListActivity, and onStart reads the country from Me again whenever the screen
 * becomes visible.
 */
package com.lorvevio.kinfamily.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.lorvevio.kinfamily.R;
import com.lorvevio.kinfamily.api.ApiConstants;
import com.lorvevio.kinfamily.api.ResponseListener;
import com.lorvevio.kinfamily.api.ServiceRequest;
import com.lorvevio.kinfamily.dao.Me;
import com.lorvevio.kinfamily.utils.AnalyticsHelper;
import com.lorvevio.kinfamily.utils.AppPreferences;
import com.lorvevio.kinfamily.utils.Constants;
import com.lorvevio.kinfamily.utils.Utils;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends ParentActivity {

	EditText txt_phone_number;
	Button btn_next;
	TextView lbl_county, lbl_title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		setUI();
	}

	private void setUI() {

		Toolbar toolbar_top = (Toolbar) findViewById(R.id.toolbar);
		lbl_title = (TextView) toolbar_top.findViewById(R.id.toolbar_title);
		btn_next = (Button) toolbar_top.findViewById(R.id.btn_next);
		// Next stays disabled until the field has text, so the button cannot send an empty number.
		btn_next.setEnabled(false);

		lbl_county = (TextView) findViewById(R.id.label_country_code);

		txt_phone_number = (EditText) findViewById(R.id.txt_number);

		txt_phone_number.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Shows the full number as typed in the title. With country code 44 and text
				// "7700", the title reads "+44 7700".
				if (s.length() != 0) {
					lbl_title.setText("+" +
							Me.getInstance(RegisterActivity.this).myCountry().getCountryCode() + " " + s);
					btn_next.setEnabled(true);
				} else {
					lbl_title.setText("");
					btn_next.setEnabled(false);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		txt_phone_number.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
										  KeyEvent event) {

				// Only the keyboard's next action is consumed. Returning false for other actions
				// leaves them to the default handling.
				if (actionId == EditorInfo.IME_ACTION_NEXT) {
					goNext();
					return true;
				}
				return false;

			}
		});

		btn_next.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				goNext();
			}

		});

		LinearLayout county = (LinearLayout) findViewById(R.id.layout_country);
		county.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent country_intent = new Intent(RegisterActivity.this, CountryListActivity.class);
				startActivity(country_intent);
			}
		});
	}

	/**
	 * Confirms only a number that passed isValidNumber, which has already shown its own error
	 * dialog if it failed. The second listener is empty, so choosing "Edit" sends nothing and
	 * leaves the text in place.
	 */
	private void goNext() {
		if (isValidNumber()) {
			Utils.showAlertDialogOkCancel(this, "",
					String.format(Constants.ALERT_MESSAGE_PHONE_NUMBER,
							Me.getInstance(RegisterActivity.this).myCountry().getCountryCode(), txt_phone_number
									.getText().toString()), "OK", "Edit",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							callApi();
						}
					}, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					});
		}
	}

	/**
	 * Accepts 7 to 15 characters of the raw text, then parses it with the selected country's ISO
	 * code as the default region. It passes only if the parsed country code equals the selected
	 * country's code. Every failing branch shows an "Error" dialog and returns false. For example,
	 * "12345" fails as too short, and a number typed with "+" and another country's code parses
	 * but fails the code comparison.
	 */
	public boolean isValidNumber() {
		boolean flag = false;
		String phoneNumber = txt_phone_number.getText().toString();
		// The length is measured before trimming, so spaces and separators count toward both
		// limits.
		if (phoneNumber.length() <= 6) {
			Utils.showAlertDialog(RegisterActivity.this, "Error", Constants.ALERT_MESSAGE_TOO_SHORT + Me.getInstance(RegisterActivity.this).myCountry().getName
					());
		} else if (phoneNumber.length() > 15) {
			Utils.showAlertDialog(RegisterActivity.this, "Error", Constants.ALERT_MESSAGE_TOO_LONG + Me.getInstance(RegisterActivity.this).myCountry().getName());
		} else {
			try {
				PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
				// Without a leading "+", the parser assigns the default region's code. With one,
				// the number keeps its own code, which the check below compares.
				Phonenumber.PhoneNumber numberProto = phoneUtil.parse(txt_phone_number.getText().toString().trim(), Me.getInstance(RegisterActivity.this).myCountry().getIso());
				if (numberProto != null && Me.getInstance(RegisterActivity.this)
						.myCountry().getCountryCode() == numberProto.getCountryCode()) {
					flag = true;
				} else {
					String message = Constants.ALERT_MESSAGE_VALID_NUMBER_FOR_COUNTRY + Me.getInstance(RegisterActivity.this).myCountry().getName();
					Utils.showAlertDialog(RegisterActivity.this, "Error", message);

					// The alert is already shown, so any failure while logging is caught and only
					// printed.
					try {
						HashMap eventProps = new HashMap<>();
						eventProps.put("Message", message);
						eventProps.put("mno", txt_phone_number
								.getText().toString().trim());
						eventProps.put("Country", Me.getInstance(RegisterActivity.this).myCountry().getCountryCode());
						AnalyticsHelper.logEvent("Invalid Number",eventProps);

					} catch (Exception ee) {
						ee.printStackTrace();
					}
				}
			} catch (Exception e) {
				// This branch runs when parsing throws, for example on text the parser cannot read
				// as a number.
				String message = Constants.ALERT_MESSAGE_VALID_NUMBER_FOR_COUNTRY + Me.getInstance(RegisterActivity.this).myCountry().getName();

				// The logging is wrapped so that a failure here cannot stop the alert shown after
				// it.
				try {
					HashMap eventProps = new HashMap<>();
					eventProps.put("error", e.getLocalizedMessage() + " : " + e.toString());
					eventProps.put("Message", message);
					eventProps.put("mno", txt_phone_number
							.getText().toString().trim());
					eventProps.put("Country", Me.getInstance(RegisterActivity.this).myCountry().getCountryCode());
					AnalyticsHelper.logEvent("Invalid Number",eventProps);

				} catch (Exception ee) {
					ee.printStackTrace();
				}

				Utils.showAlertDialog(RegisterActivity.this, "Error", message);
			}
		}
		return flag;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Runs on every return to the screen, so the label picks up any country change made in
		// CountryListActivity.
		lbl_county.setText(Me.getInstance(RegisterActivity.this).myCountry().getName() + " (+" + Me.getInstance(RegisterActivity.this).myCountry().getCountryCode() + ")");

	}

	/**
	 * Prefixes the country code and strips every non-digit. Code 44 with "07700 900" gives
	 * "4407700900". The number is saved to preferences and Me before the request, so it stays
	 * stored even if registration fails.
	 */
	private void callApi() {
		String phone = (Me.getInstance(RegisterActivity.this).myCountry().getCountryCode()
				+ txt_phone_number.getText().toString().trim()).replaceAll("[^\\d]", "");
		AppPreferences.getInstance(RegisterActivity.this).putString(Constants.ME_NUMBER, phone);
		AppPreferences.getInstance(RegisterActivity.this).putString(Constants.ME_COUNTRY_ISO, Me.getInstance(RegisterActivity.this).getCountryISO());
		Me.getInstance(RegisterActivity.this).setNumber(phone);

		try {
			HashMap<String, String> registerEventProps = new HashMap<>();
			registerEventProps.put("mno", phone);
			AnalyticsHelper.registerSuperProperties(registerEventProps);
			AnalyticsHelper.logEvent("Register", registerEventProps);
			Utils.showProgressDialog(RegisterActivity.this, "Sending code by SMS", "", false);

			JSONObject json = new JSONObject();
			json.put(Constants.COUNTRY_ABBREV, Me.getInstance(RegisterActivity.this).getCountryISO());
			// Reads back the number set on Me above, so the request carries the same value that
			// was stored.
			json.put(Constants.MNO, Me.getInstance(RegisterActivity.this).getNumber());
			// The field stays locked while the request runs. Each failure path below unlocks it;
			// the success path finishes the activity instead.
			txt_phone_number.setEnabled(false);
			ServiceRequest.getInstance(RegisterActivity.this).callApi(ApiConstants.API_URL_REGISTER, json,
					new ResponseListener() {

						@Override
						public void requestSuccess(JSONObject response) {
							Utils.dismissProgressDialog();

							try {

								// getString throws JSONException when the status key is missing,
								// which the catch below handles like a failure.
								if (response.getString(ApiConstants.API_STATUS).equalsIgnoreCase(ApiConstants.API_SUCCESS)) {
									AnalyticsHelper.startTimedEvent("SMS Time");

									Intent confirmation_intent = new Intent(RegisterActivity.this, VerificationActivity.class);
									// The verification screen receives the trimmed text as typed,
									// not the digit-only number with the country code.
									confirmation_intent.putExtra(Constants.MNO, txt_phone_number
											.getText().toString().trim());
									startActivity(confirmation_intent);
									finish();
								} else {
									txt_phone_number.setEnabled(true);
									Utils.showToast(RegisterActivity.this, "Something went wrong, please try again");
									try {
										HashMap eventProps = new HashMap<>();
										eventProps.put("Message", response.toString());
										eventProps.put("mno", Me.getInstance(RegisterActivity.this).getNumber());
										eventProps.put("Country", Me.getInstance(RegisterActivity.this).myCountry().getCountryCode());
										AnalyticsHelper.logEvent("Invalid Number",eventProps);

									} catch (Exception ee) {
										ee.printStackTrace();
									}

								}

							} catch (JSONException e) {
								e.printStackTrace();
								txt_phone_number.setEnabled(true);
								Utils.showToast(RegisterActivity.this, "Something went wrong, please try again");
							}
						}

						@Override
						public void requestFail(VolleyError error) {
							Utils.dismissProgressDialog();
							txt_phone_number.setEnabled(true);
							Utils.showToast(RegisterActivity.this, error.getLocalizedMessage());

						}
					});

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
