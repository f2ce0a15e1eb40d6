/*
 * Shows a settings screen built from JSON UI data that AppPreferences supplies, and reports back
 * to the caller when the user leaves. SettingsFragment reads a description holding a web app path,
 * a validation function name and categories of typed items, and creates matching Preference
 * widgets seeded from the default SharedPreferences. Each change is held unpersisted and sent to a
 * JavaScript validation function in a hidden WebView. The reply returns through resultCallback to
 * javascriptCallFinished, which either stores the value or reopens the editor and shows a dialog
 * that reverts it. The shared field prefComponent is the item under construction while building
 * and afterwards the item changed last, so a validation reply applies to whichever item was
 * changed most recently.
 */
package com.sap.mp.cordova.plugins.apppreferences;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.preference.TwoStatePreference;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.sap.mp.cordova.plugins.core.SMPBasePlugin;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts SettingsFragment as its whole content and sets the activity result: RESULT_OK on the back
 * key, RESULT_PAUSED on any other pause, while button handlers set their own codes before
 * finishing.
 */
public class PrefsActivity extends Activity {

	/**
	 * A reference to the WebView, used to invoke JavaScript functions in
	 * the web application.
	 */
	private static WebView webView;

	/**
	 * Set only by the back key handler, so onPause can tell a back-press exit apart from any other
	 * way of leaving.
	 */
	private boolean finishing = false;

	@Override
	protected void onPause() {
		super.onPause();
		// Any pause not preceded by the back key, such as switching apps, ends the activity with
		// RESULT_PAUSED and an errorInfo extra.
		if (!finishing) {
			/*
			 * The activity is being left without the back button, thus it
			 * finishes with the error result.
			 */
			Intent intent = new Intent(this, AppPreferences.class);
			intent.putExtra("errorInfo", "Left app.");
			setResult(AppPreferences.RESULT_PAUSED, intent);
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Fragment settingsFragment = new SettingsFragment();
		// The fragment replaces the activity's content root, so no layout is inflated and the
		// preference list is the entire UI.
		getFragmentManager().beginTransaction().replace(android.R.id.content, settingsFragment).commit();

		// The key is read only at creation, so a change to it takes effect on this window only
		// after the activity is created again.
		if (PreferenceManager.getDefaultSharedPreferences(this)
				.getBoolean("org.devgeeks.privacyscreen/PrivacyScreenEnabled", false)) {
			// Set the FLAG_SECURE system flag, this prevents both screen
			// recording and screenshots for this PrefsActivity
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		}
	}

	/**
	 * Handles the back key on release: the result is set and finishing marked before finish(), so
	 * the onPause that follows keeps RESULT_OK instead of overwriting it.
	 */
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK: {
				/*
				 * The application is about to finish due to the back button
				 * pressing.
				 */
				setResult(Activity.RESULT_OK);
				finishing = true;
				finish();

				return true;
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Builds and owns the preference items; the inner preference classes use this fragment's
	 * preferences field, prefComponent and getActivity() directly.
	 */
	public static class SettingsFragment extends PreferenceFragment {

		/**
		 * The screen containing all the preferences
		 */
		private PreferenceScreen screen = null;
		/**
		 * A reference to the component for which the onPreferenceChangeListener
		 * was called through the onPreferenceChange event.
		 */
		private Preference prefComponent = null;
		/**
		 * A reference to the application preferences.
		 */
		private SharedPreferences preferences = null;
		/**
		 * A reference to the potential new value for the current preference. Is
		 * changed when the onPreferenceChange is called.
		 */
		private String storedNewValue = "";

		/**
		 * preferences must be assigned before building, because the builder reads the stored
		 * values to seed each widget's default and summary.
		 */
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			// The UI description comes from AppPreferences, not from the launching intent.
			JSONArray preferencesJsonArray = AppPreferences.getPreferencesUIData();
			preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

			/* build preferences ui */
			buildPreferencesScreen(preferencesJsonArray);
		}

		/**
		 * Loads a JavaScript function from the web application so that it can
		 * be called from native code. A callback function is created in the
		 * interface so that when the JavaScript function returns result, the
		 * native callback is invoked, more specifically javascriptCallFinished
		 *
		 * @param webAppPath
		 *            the file path of the web application
		 */
		@SuppressLint({ "JavascriptInterface", "SetJavaScriptEnabled" })
		private void loadWebApp(String webAppPath) {

			// The WebView is not added to any layout; it exists only to run the web app's
			// validation function. Because it is held in a static field, each fragment creation
			// replaces the instance every change listener uses.
			webView = new WebView(getActivity());
			webView.getSettings().setJavaScriptEnabled(true);
			// JavaScript sees this bridge as the global AndroidFunction; the change listener
			// builds URLs that call AndroidFunction.resultCallback.
			webView.addJavascriptInterface(new WebAppInterface(getActivity()), "AndroidFunction");
			webView.loadUrl(webAppPath);
		}

		/**
		 * Defines communication interface with the web application.
		 */
		public class WebAppInterface {
			Context mContext;

			/**
			 * The constructor
			 *
			 * @param c
			 *            context
			 */
			WebAppInterface(Context c) {
				mContext = c;
			}

			/**
			 * Invoked by the web application with result of the custom
			 * validation, delegates it to javascriptCallFinished.
			 *
			 * @param value
			 *            the stringified version of the JavaScript object
			 */
			@JavascriptInterface
			public void resultCallback(String value) {
				// Methods marked @JavascriptInterface run on a WebView background thread, not the
				// UI thread, which is why the dialog and summary helpers downstream post their
				// work with runOnUiThread.
				javascriptCallFinished(value);
			}
		}

		/**
		 * The method is called in the end of a JavaScript function, thus it is
		 * signaled that the custom validation has finished. Based on the result
		 * from that validation, the UI is updated respectively
		 *
		 */
		public void javascriptCallFinished(String value) {
			// These defaults make a malformed reply count as a failed validation with an empty
			// message. The fields are read in order, so a reply like {"validationResult":true}
			// with no descriptionResult still keeps true, because the exception comes after that
			// assignment.
			boolean validationResult = false;
			String descriptionResult = "";

			// Expected reply is a stringified object such as
			// {"validationResult":false,"descriptionResult":"Too short"}.
			try {
				JSONObject validationReturnValue = new JSONObject(value);
				validationResult = validationReturnValue.getBoolean("validationResult");
				descriptionResult = validationReturnValue.getString("descriptionResult");
			} catch (JSONException e) {
				SMPBasePlugin.logStackTrace(AppPreferences.clientLogger, e);
				AppPreferences.clientLogger.logError(e.toString());
			}

			/* Validation failed */
			if (!validationResult) {
				/*
				 * reopens the dialog of the preference so that the value can
				 * be entered again.
				 */
				if (prefComponent instanceof EditTextPreference) {
					// The lookup by key returns the subclass instance that has show(); the casts
					// hold because buildPreferencesScreen creates every edit text item as
					// EditTextPref and every list item as ListPref.
					EditTextPref editTextPref = (EditTextPref) findPreference(prefComponent.getKey());
					editTextPref.show();

				} else if (prefComponent instanceof ListPreference) {
					ListPref listPref = (ListPref) findPreference(prefComponent.getKey());
					listPref.show();
				}

				// A button gets no error dialog when validation fails.
				if (prefComponent instanceof ButtonPref)
					return;

				// The dialog's OK button reverts check boxes, switches and lists to the value
				// still stored in preferences.
				showKapselDialog(descriptionResult, prefComponent.getTitle().toString());

			}
			/* Validation succeeded */
			else {
				// Persistence, turned off by the change listener, is restored, and storedNewValue
				// is written directly; it is held as text, so booleans are parsed back, e.g.
				// "true" becomes true.
				prefComponent.setPersistent(true);
				SharedPreferences.Editor editor = preferences.edit();

				if (prefComponent instanceof CheckBoxPreference || prefComponent instanceof SwitchPreference) {
					editor.putBoolean(prefComponent.getKey(), Boolean.parseBoolean(storedNewValue));
					editor.apply();
				} else if (prefComponent instanceof EditTextPreference || prefComponent instanceof ListPreference) {
					editor.putString(prefComponent.getKey(), storedNewValue);
					editor.apply();
					// The summary is re-read from preferences; apply() updates the in-memory
					// values at once, so this read already sees the new value.
					setSummaryWithValue(preferences.getString(prefComponent.getKey(), ""));
				}
			}
		}

		/*
		 * Undoes the prefComponent setting. The value object is used to set
		 * the previous value of the prefComponent.
		 */
		public void undoSelection(Object value) {
			// Widget changes must happen on the UI thread, and the dialog handler is one caller.
			// The old value arrives as an object and is converted through its string form; edit
			// text items are not reverted here, since their dialog is reopened instead.
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					SharedPreferences.Editor editor = preferences.edit();
					if (prefComponent instanceof CheckBoxPreference || prefComponent instanceof SwitchPreference) {
						boolean undoneValue = Boolean.parseBoolean(value.toString());
						((TwoStatePreference) prefComponent).setChecked(undoneValue);
						editor.putBoolean(prefComponent.getKey(), undoneValue);
					} else if (prefComponent instanceof ListPreference) {
						String undoneValue = value.toString();
						((ListPreference) prefComponent).setValue(undoneValue);
						editor.putString(prefComponent.getKey(), undoneValue);
					}
					editor.apply();
				}
			});
		}

		/**
		 * Creates and adds the preferences to the content view
		 *
		 * @param preferencesUIData
		 *            Data needed for the creation of the UI Structure
		 */
		private void buildPreferencesScreen(final JSONArray preferencesUIData) {

			// Any JSON or other exception while building ends the activity through
			// setExceptionResult with RESULT_CANCELED and the message as errorInfo.
			try {

				screen = getPreferenceManager().createPreferenceScreen(getActivity());
				/* Start JSON Parsing */
				JSONObject jsonObject = preferencesUIData.getJSONObject(0);

				// Only the first array element is read, and webapppath, validationfunction and
				// preferences are required; a missing one throws and ends the activity.
				String webAppPath = jsonObject.getString("webapppath");
				String validationFunction = jsonObject.getString("validationfunction");

				JSONObject titles = jsonObject.isNull("titles") ? null : jsonObject.getJSONObject("titles");
				// title2, when present, becomes the header of the version category.
				String title1 = null;
				String title2 = null;
				if (titles != null) {
					title1 = titles.isNull("title1") ? null : titles.getString("title1");
					title2 = titles.isNull("title2") ? null : titles.getString("title2");
				}
				// A missing or null displayVersion means true; otherwise optBoolean is used, which
				// reads any value other than a boolean or the text true/false as false.
				boolean displayVersion = jsonObject.isNull("displayVersion") ? true : jsonObject.optBoolean("displayVersion");

				JSONArray preferencesArray = jsonObject.getJSONArray("preferences");

				// The web app starts loading before any item exists, and every listener created
				// below calls the validationFunction read above.
				loadWebApp(webAppPath);

				for (int categoryIndex = 0; categoryIndex < preferencesArray.length(); categoryIndex++) {

					/*
					 * Fetch the category name for the current index and its
					 * preferences
					 */
					JSONObject preferencesObject = preferencesArray.getJSONObject(categoryIndex);

					/*
					 * The first key of the object is taken as the category
					 * name.
					 */
					@SuppressWarnings("rawtypes")
					Iterator prefKeyIterator = preferencesObject.keys();

					// Only one key is read from each category object, so a category object is
					// expected to hold exactly one key, and any other keys are ignored; an empty
					// object throws NoSuchElementException, which the general handler catches.
					String categoryName = (String) prefKeyIterator.next();
					JSONArray prefCategory = preferencesObject.getJSONArray(categoryName);

					/* Create and add the category */
					PreferenceCategory category = new PreferenceCategory(getActivity());
					category.setTitle(categoryName);
					screen.addPreference(category);

					// Each item needs key, type and title, or getString throws; readonly is
					// optional and defaults to false.
					for (int itemIndex = 0; itemIndex < prefCategory.length(); itemIndex++) {
						JSONObject prefItem = prefCategory.getJSONObject(itemIndex);

						String prefKey = prefItem.getString("key");
						String prefType = prefItem.getString("type");
						String prefTitle = prefItem.getString("title");
						boolean readOnly = false;
						if (prefItem.has("readonly"))
							readOnly = prefItem.getBoolean("readonly");

						// Types match case-insensitively, and an unknown type falls back to a
						// plain Preference with only a key and title.
						if (prefType.equalsIgnoreCase("CheckBox")) {
							prefComponent = new CheckBoxPreference(getActivity());
							// The stored value is used as the default so the widget opens showing
							// its current state.
							prefComponent.setDefaultValue(preferences.getBoolean(prefKey, false));
							String prefSummary = prefItem.getString("summary");
							prefComponent.setSummary(prefSummary);
							if (readOnly)
								prefComponent.setEnabled(false);
						} else if (prefType.equalsIgnoreCase("EditText")) {
							// Each subclass is handed a reference to itself, which its handlers
							// use later to read its key.
							prefComponent = new EditTextPref(getActivity());
							((EditTextPref) prefComponent).setPreferenceObject(prefComponent);
							String prefCurrentValue = preferences.getString(prefKey, "");
							prefComponent.setDefaultValue(prefCurrentValue);
							// prefComponent is the item being built at this point, so
							// setSummaryWithValue updates this item.
							setSummaryWithValue(prefCurrentValue);
							if (readOnly)
								prefComponent.setEnabled(false);
						} else if (prefType.equalsIgnoreCase("List")) {
							// listentries are the labels shown and listvalues the values stored;
							// they are paired by index, so both arrays should have the same
							// length.
							JSONArray prefListEntries = prefItem.getJSONArray("listentries");
							JSONArray prefListValues = prefItem.getJSONArray("listvalues");

							prefComponent = new ListPref(getActivity());

							ArrayList<String> prefListEntriesArrayList = convertJsonArraytoArrayList(prefListEntries);
							((ListPreference) prefComponent)
									.setEntries(prefListEntriesArrayList
											.toArray(new CharSequence[prefListEntriesArrayList.size()]));

							ArrayList<String> prefListValuesArrayList = convertJsonArraytoArrayList(prefListValues);
							((ListPreference) prefComponent).setEntryValues(prefListValuesArrayList
									.toArray(new CharSequence[prefListValuesArrayList.size()]));

							String prefCurrentValue = preferences.getString(prefKey, "");

							prefComponent.setDefaultValue(prefCurrentValue);

							setSummaryWithValue(prefCurrentValue);

						} else if (prefType.equalsIgnoreCase("switch")) {
							prefComponent = new SwitchPref(getActivity());
							((SwitchPref) prefComponent).setPreferenceObject(prefComponent);
							prefComponent.setDefaultValue(preferences.getBoolean(prefKey, false));
							String prefSummary = prefItem.getString("summary");
							prefComponent.setSummary(prefSummary);
							if (readOnly)
								prefComponent.setEnabled(false);
						} else if (prefType.equalsIgnoreCase("button")) {
							// Optional button fields are copied into the item's extras Bundle for
							// ButtonPref.onClick to read; a missing or null field leaves its key
							// absent, and callbackOnPress defaults to false.
							prefComponent = new ButtonPref(getActivity());
							((ButtonPref) prefComponent).setPreferenceObject(prefComponent);
							String prefSummary = prefItem.getString("summary");
							prefComponent.setSummary(prefSummary);
							Bundle bundle = prefComponent.getExtras();
							String postClickToast = (prefItem.isNull("postClickToast") ? null : prefItem
									.getString("postClickToast"));
							if (postClickToast != null)
								bundle.putString("postClickToast", postClickToast);
							String confirmTitle = (prefItem.isNull("confirmTitle") ? null : prefItem
									.getString("confirmTitle"));
							if (confirmTitle != null)
								bundle.putString("confirmTitle", confirmTitle);
							String confirmMessage = (prefItem.isNull("confirmMessage") ? null : prefItem
									.getString("confirmMessage"));
							if (confirmMessage != null)
								bundle.putString("confirmMessage", confirmMessage);
							String confirmButton1 = (prefItem.isNull("confirmButton1") ? null : prefItem
									.getString("confirmButton1"));
							if (confirmButton1 != null)
								bundle.putString("confirmButton1", confirmButton1);
							String confirmButton2 = (prefItem.isNull("confirmButton2") ? null : prefItem
									.getString("confirmButton2"));
							if (confirmButton2 != null)
								bundle.putString("confirmButton2", confirmButton2);
							boolean callbackOnPress = (prefItem.isNull("callbackOnPress") ? false : prefItem
									.getBoolean("callbackOnPress"));
							((ButtonPref) prefComponent).setCallbackOnPress(callbackOnPress);
						} else {
							prefComponent = new Preference(getActivity());
						}

						// Key and title are set for every type after the type-specific setup and
						// before the item joins its category.
						prefComponent.setKey(prefKey);
						prefComponent.setTitle(prefTitle);
						category.addPreference(prefComponent);

						// One listener per item, but each assigns the changed preference to the
						// shared prefComponent, so the validation reply is applied to the item the
						// user touched.
						prefComponent.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

							@Override
							@SuppressLint("NewApi")
							public boolean onPreferenceChange(Preference preference, Object newValue) {
								// Text equal to the current value after trimming is rejected with
								// false: nothing is stored and no validation call is made, e.g.
								// existing "abc" and entry " abc ".
								if (preference instanceof EditTextPref) {
									String existingText = ((EditTextPref) preference).getText();
									if (existingText.equals(newValue.toString().trim()))
										return false;
								}

								// Turning persistence off lets the widget accept the change
								// without writing it; javascriptCallFinished writes it only after
								// validation succeeds, so preferences keeps the old value until
								// then.
								prefComponent = preference;
								prefComponent.setPersistent(false);

								/*
								 * The new value is kept in its string form,
								 * booleans included.
								 */
								storedNewValue = newValue.toString().trim();
								// All current preferences go to the validation function as JSON,
								// so it can check the new value against the others.
								Map<String, ?> preferencesMap = preferences.getAll();
								JSONObject preferencesJson = new JSONObject(preferencesMap);
								String preferenceJsonStr = preferencesJson.toString();
								/*
								 * Doubles the backslashes on the
								 * pdjsonstring so that its escapes are not lost in the
								 * call in the web app.
								 */
								preferenceJsonStr = preferenceJsonStr.replace("\\", "\\\\");
								/* Keeps the values inside the single-quoted JavaScript strings */
								preferenceJsonStr = preferenceJsonStr.replace("'", "\\'");
								// Backslashes are doubled before quotes are escaped, so the added
								// backslashes are not doubled again: a'b\c becomes a\'b\\c.
								String escapedValue = storedNewValue.replace("\\", "\\\\").replace("'", "\\'");

								// Produces a URL such as javascript:AndroidFunction.resultCallback
								// (fn ('Key', 'value', '{...}')), so whatever the validation
								// function returns goes straight to resultCallback and must be the
								// stringified object javascriptCallFinished parses.
								String javascript = String.format("%s ('%s', '%s', '%s')", validationFunction,
										prefComponent.getKey(), escapedValue, preferenceJsonStr);
								String javascriptCall = "javascript:AndroidFunction.resultCallback (" + javascript
										+ ")";
								webView.loadUrl(javascriptCall);
								// True accepts the widget change before validation finishes; a
								// failed validation reverts it afterwards.
								return true;
							}

						});

					}
				}

				// The version category is added after all configured categories, so it appears
				// last.
				if (displayVersion)
					addVersionPreference(title2);

				// The screen is attached only if every step succeeded; otherwise the exception
				// handlers finish the activity.
				setPreferenceScreen(screen);
			} catch (JSONException e) {
				SMPBasePlugin.logStackTrace(AppPreferences.clientLogger, e);
				AppPreferences.clientLogger.logError(e.toString());
				setExceptionResult(e.toString());
			} catch (Exception e) {
				SMPBasePlugin.logStackTrace(AppPreferences.clientLogger, e);
				AppPreferences.clientLogger.logError(e.toString());
				setExceptionResult(e.toString());
			}
		}

		/**
		 * Adds a preference category with a normal preference containing the
		 * version string of this application.
		 *
		 * @param Title
		 *            The title of the category containing the version info.
		 */
		private void addVersionPreference(final String Title) {
			/* Add version info category */
			PreferenceCategory category = new PreferenceCategory(getActivity());
			// A null title leaves the category header untitled.
			if (Title != null)
				category.setTitle(Title);
			screen.addPreference(category);

			/* Fetch version info from native side */
			Preference prefComponent;
			// The app label and versionName come from the package manager; if the app's own
			// package is not found, the category stays empty and the method returns.
			CharSequence appName = getActivity().getApplicationInfo().loadLabel(
					getActivity().getPackageManager());
			CharSequence versionName;
			try {
				versionName = getActivity().getPackageManager().getPackageInfo(
						getActivity().getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				SMPBasePlugin.logStackTrace(AppPreferences.clientLogger, e);
				return;
			}

			/* Build version preference */
			prefComponent = new Preference(getActivity());

			prefComponent.setKey("Version");
			prefComponent.setTitle(appName);
			prefComponent.setSummary(versionName);

			/* Add preference to version info category */
			category.addPreference(prefComponent);
		}

		/**
		 * The dialog cannot be cancelled by a touch outside or the back key, so OK is the only way
		 * out and the revert always runs. For an edit text item undoneValue stays null and
		 * undoSelection changes no widget.
		 */
		private void showKapselDialog(final String resultMsg, final String PrefTitle) {

			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setMessage(resultMsg).setTitle(PrefTitle);
					builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							Object undoneValue = null;
							// Persistence was off during the change, so preferences still holds
							// the value from before it.
							if (prefComponent instanceof CheckBoxPreference || prefComponent instanceof SwitchPreference)
								undoneValue = preferences.getBoolean(prefComponent.getKey(), false);
							else if (prefComponent instanceof ListPreference)
								undoneValue = preferences.getString(prefComponent.getKey(), "");
							undoSelection(undoneValue);
						}
					});
					AlertDialog dialog = builder.create();
					dialog.setCanceledOnTouchOutside(false);
					dialog.setCancelable(false);
					dialog.show();
				}
			});
		}

		/**
		 * Edit text item that can reopen its own dialog from any thread and resets its text to the
		 * stored value when cancelled.
		 */
		public class EditTextPref extends EditTextPreference {

			private Preference preference;

			public EditTextPref(Context context) {
				super(context);
			}

			public void show() {
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						showDialog(null);
					}
				});
			}

			public void setPreferenceObject(Preference pref) {
				preference = pref;
			}

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// On cancel the field text is reset to the stored value, so the next time it opens
				// it shows the saved value, not the rejected edit.
				if (which == DialogInterface.BUTTON_NEGATIVE) {

					/* keep the current value */
					setText(preferences.getString(preference.getKey(), ""));
				}
				super.onClick(dialog, which);
			}

			/**
			 * Posted to the UI thread because it can be reached from the JavaScript bridge thread
			 * through javascriptCallFinished.
			 */
			public void setSummaryValue(final String summary, final Preference pref) {
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						pref.setSummary(summary);
					}
				});
			}

		}

		/**
		 * Clickable item whose action is chosen by its key; by default a press toggles a boolean
		 * stored under that key.
		 */
		public class ButtonPref extends Preference {

			private Preference preference;
			private boolean callbackOnPress = false;

			void setCallbackOnPress(boolean useCallback) {
				callbackOnPress = useCallback;
			}

			public ButtonPref(Context context) {
				super(context);
			}

			public void setPreferenceObject(Preference pref) {
				preference = pref;
			}

			@Override
			protected void onBindView(View view) {
				super.onBindView(view);

				// Lets long titles wrap over several lines instead of being cut off.
				TextView titleView = (TextView) view.findViewById(android.R.id.title);
				if (titleView != null)
					titleView.setSingleLine(false);
			}

			protected void onClick() {

				boolean newValue;
				// The value under this key may not be a boolean; a ClassCastException then yields
				// false. A stored false yields newValue true.
				try {
					/*
					 * Buttons are represented as booleans in the preferences
					 * and thereby needs to be toggled also when pressed.
					 */
					newValue = !(preferences.getBoolean(preference.getKey(), false));
				} catch (ClassCastException e) {
					newValue = false;
				}

				String key = preference.getKey();

				Bundle bundle = getExtras();
				final String callbackString = key;
				final String confirmMessage = bundle.getString("confirmMessage", null);
				// ResetSettings asks for confirmation, then stores true, sets RESULT_FIRST_USER
				// and finishes.
				if (key.equals("ResetSettings")) {
					final String confirmTitle = bundle.getString("confirmTitle", "");
					final String confirmButton1 = bundle.getString("confirmButton1", "");
					final String confirmButton2 = bundle.getString("confirmButton2", "");
					new AlertDialog.Builder(getActivity())
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setTitle(confirmTitle)
							.setMessage(confirmMessage)
							.setPositiveButton(confirmButton1,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int which) {
											AppPreferences.clientLogger.logError("Set ResetSettings true");
											getEditor().putBoolean(preference.getKey(), true)
													.apply();
											getActivity().setResult(RESULT_FIRST_USER);
											getActivity().finish();
										}
									}).setNegativeButton(confirmButton2, null).show();
				} else if (key.equals("ClearLog") || key.equals("ClearBrowserCache")) {
					final String confirmTitle = bundle.getString("confirmTitle", "");
					final String confirmButton1 = bundle.getString("confirmButton1", "");
					final String confirmButton2 = bundle.getString("confirmButton2", "");
					// On confirmation ClearBrowserCache always stores true, while ClearLog stores
					// the toggled value: with true stored, ClearLog stores false.
					final boolean value = (newValue || key.equals("ClearBrowserCache"));
					new AlertDialog.Builder(getActivity())
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setTitle(confirmTitle)
							.setMessage(confirmMessage)
							.setPositiveButton(confirmButton1,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int which) {
											getEditor().putBoolean(preference.getKey(), value)
													.apply();
										}
									}).setNegativeButton(confirmButton2, null).show();
				} else if (key.equals("SwitchToProduction")) {
					// SwitchToProduction acts without confirmation: it stores true, sets
					// RESULT_FIRST_USER and finishes.
					AppPreferences.clientLogger.logDebug("Set " + preference.getKey() + " " + true);
					getEditor().putBoolean(preference.getKey(), true).apply();
					getActivity().setResult(RESULT_FIRST_USER);
					getActivity().finish();
				} else if (key.equals("ClearCertificateSelections")) {
					// ClearCertificateSelections stores nothing and only shows its toast.
					String postClickToast = bundle.getString("postClickToast", null);
					if (postClickToast != null)
						showToast(postClickToast);
				} else if (key.equals("PrivacyScreenEnabled")) {
					// PrivacyScreenEnabled finishes with result code 4 and the key as
					// callbackString on confirmation; its toast shows at once without waiting for
					// the dialog.
					final String confirmTitle = bundle.getString("confirmTitle", "");
					final String confirmButton1 = bundle.getString("confirmButton1", "");
					final String confirmButton2 = bundle.getString("confirmButton2", "");
					new AlertDialog.Builder(getActivity())
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setTitle(confirmTitle)
							.setMessage(confirmMessage)
							.setPositiveButton(confirmButton1,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int which) {
											Intent data = new Intent().putExtra("callbackString", callbackString);
											getActivity().setResult(4, data);
											getActivity().finish();

										}
									}).setNegativeButton(confirmButton2, null).show();
					String postClickToast = bundle.getString("postClickToast", null);
					if (postClickToast != null)
						showToast(postClickToast);
				} else {
					// Any other key stores the toggled value and then shows its toast, if one was
					// configured.
					getEditor().putBoolean(preference.getKey(), newValue).apply();
					String postClickToast = bundle.getString("postClickToast", null);
					if (postClickToast != null)
						showToast(postClickToast);
				}
				// Runs after whichever branch above returns, without waiting for an open
				// confirmation dialog, finishing with result code 3 and the key as callbackString.
				if (callbackOnPress) {
					Intent data = new Intent();
					data.putExtra("callbackString", callbackString);
					getActivity().setResult(3, data);
					getActivity().finish();
				}
			}

			private void showToast(String toastText) {
				// Blocks the calling thread for 200 ms, then shows the toast at the top of the
				// screen.
				SystemClock.sleep(200);
				int duration = Toast.LENGTH_SHORT;
				Toast toast = Toast.makeText(getContext(), toastText, duration);
				toast.setGravity(Gravity.TOP, 0, 0);
				toast.show();
			}

		}

		/**
		 * List item with the same UI-thread reopen and summary helpers as EditTextPref.
		 */
		public class ListPref extends ListPreference {
			public ListPref(Context context) {
				super(context);
			}

			public void show() {
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						showDialog(null);
					}
				});
			}

			public void setSummaryValue(final String summary, final Preference pref) {
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						pref.setSummary(summary);
					}
				});
			}
		}

		/**
		 * Switch item whose click sends the change through the listener itself instead of the
		 * default toggle.
		 */
		public class SwitchPref extends SwitchPreference {
			private Preference preference;

			public SwitchPref(Context context) {
				super(context);
			}

			public void setPreferenceObject(Preference pref) {
				preference = pref;
			}

			protected void onClick() {

				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						// The new state is the stored value inverted, not the widget state;
						// persistence is off during validation, so it inverts the last validated
						// value. Stored false gives true, which the listener stringifies to
						// "true". setChecked runs after the listener, so the switch moves before
						// validation ends.
						boolean newValue = !preferences.getBoolean(preference.getKey(), false);
						/*
						 * Switches are represented as booleans in the
						 * preferences and thereby needs to be toggled also when
						 * pressed.
						 */

						/* Call listener */
						preference.getOnPreferenceChangeListener()
								.onPreferenceChange(preference, newValue);

						/* Update UI */
						((SwitchPref) preference).setChecked(newValue);
					}
				});
			}
		}

		/**
		 * Copies a JSON array into strings; a null array yields an empty list.
		 */
		private ArrayList<String> convertJsonArraytoArrayList(JSONArray jsonValueArray) {
			ArrayList<String> convertedArrayList = new ArrayList<String>();
			try {
				// On a bad element the list built so far is returned, while setExceptionResult
				// finishes the activity with RESULT_CANCELED.
				if (jsonValueArray != null)
					for (int index = 0; index < jsonValueArray.length(); index++)
						convertedArrayList.add(jsonValueArray.getString(index));
			} catch (JSONException e) {
				SMPBasePlugin.logStackTrace(AppPreferences.clientLogger, e);
				AppPreferences.clientLogger.logError(e.toString());
				setExceptionResult(e.toString());
			}
			return convertedArrayList;
		}

		/**
		 * Ends the activity with RESULT_CANCELED and passes the message to the caller in the
		 * errorInfo extra.
		 */
		private void setExceptionResult(String exceptionString) {
			Intent intent = new Intent(getActivity(), AppPreferences.class);
			intent.putExtra("errorInfo", exceptionString);
			getActivity().setResult(Activity.RESULT_CANCELED, intent);
			getActivity().finish();
		}

		/**
		 * Sets the summary of a preference item with the current value
		 *
		 * @param value
		 *            the preference value
		 */
		private void setSummaryWithValue(String value) {

			String newSumString = "";
			// Works on whatever prefComponent holds now: edit text items show the raw value as
			// their summary.
			if (prefComponent instanceof EditTextPreference) {
				newSumString = (String.format("%s", value));
				((EditTextPref) prefComponent).setSummaryValue(newSumString, prefComponent);

			} else if (prefComponent instanceof ListPreference) {
				// List items show the label paired with the value: entries [Low, High], values [1,
				// 2] and value "2" give "High".
				CharSequence[] listEntries = ((ListPreference) prefComponent).getEntries();
				int index = ((ListPreference) prefComponent).findIndexOfValue(value);
				if (index > -1) {
					newSumString = (String.format("%s",
							listEntries[((ListPreference) prefComponent).findIndexOfValue(value)]));
					((ListPref) prefComponent).setSummaryValue(newSumString, prefComponent);
				} else {
					// A value not in the list, such as the empty string when nothing is stored,
					// leaves the summary unchanged and logs the value with all labels.
					StringBuilder errorMsg = new StringBuilder();
					errorMsg.append("Error setting summary for list preference.  Value '");
					errorMsg.append(value).append("' not found in list[");
					for (int i = 0; i < listEntries.length; i++) {
						if (i > 0)
							errorMsg.append(",");
						errorMsg.append(listEntries[i]);
					}
					errorMsg.append("]");

					AppPreferences.clientLogger.logError(errorMsg.toString());
				}
			}
		}
	}
}
