package com.sap.mp.cordova.plugins.apppreferences;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.sap.mp.cordova.plugins.core.SMPBasePlugin;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity to control presentation of all the application preferences.
 * 
 * The class is abstracting:
 * - the preferences UI data (loaded using {@link AppPreferences#getPreferencesUIData()}).
 * - the preferences keys, preferences validation and other preferences convenience functions.
 * 
 * The provided UI:
 * - has a preference category per category in the JSON data.
 * - can have preferences of type EditText, CheckBox, List, switch and Button.
 * - displays values and description for each preference.
 * - validates each modified preference.
 * - provides reset and switch-to-production buttons.
 *
 */
public class PrefsActivity extends Activity {

	// Whether the activity is already finishing (to prevent
	// finish() being called multiple times).
	private boolean finishing = false;
	private static WebView webView;

	/**
	 * Reaching onPause without the finishing flag means the user left without Back (for example
	 * Home); the activity then finishes with result code 2 and an errorInfo extra so the caller
	 * can tell this apart from a normal close.
	 */
	@Override
	protected void onPause() {
		//If the onPause function has been called but the finishing flag has not been set then that means that the user has left the app 
		//(e.g. Home button pressed)
		super.onPause();
		if (!finishing) {
			Intent intent = new Intent(this, AppPreferences.class);
			intent.putExtra("errorInfo", "Left app.");

			setResult(AppPreferences.RESULT_PAUSED, intent);
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getFragmentManager().beginTransaction()
				.replace(android.R.id.content, new SettingsFragment()).commit();
	}

	/**
	 * Back sets finishing before finish() so the onPause that follows does not overwrite RESULT_OK
	 * with the "Left app." result.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			setResult(RESULT_OK);

			finishing = true;
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Class to abstract the Preferences data to dynamically create the UI for
	 * that, and all of that using the Preferences Data.
	 * 
	 */

	public static class SettingsFragment extends PreferenceFragment {
		private PreferenceScreen screen = null;
		private Preference prefComponent = null;
		private SharedPreferences preferences = null;
		private String storedNewValue = "";

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			// create and fill a preferences-screen with validation dynamic
			// data.
			JSONArray preferencesJsonArray = AppPreferences.getPreferencesUIData();
			
			// Get the current preferences stored in the Application.
			preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

			// build the preferences screen and load the validation web app.
			buildPreferencesScreen(preferencesJsonArray);
		}
		
		/**
		 * The WebView is held in a static field so the change listeners can reach it; only one
		 * preferences screen at a time can have its own validator.
		 */
		@SuppressLint({"JavascriptInterface", "SetJavaScriptEnabled"})		
		private void loadWebApp(String webAppPath){
			// Configure the web view in which the validation will executed 
			webView = new WebView(getActivity());
			webView.getSettings().setJavaScriptEnabled(true); // enable javascript
			// The name AndroidFunction must match the object used in the javascript: URL built in
			// onPreferenceChange.
			webView.addJavascriptInterface(new WebAppInterface(getActivity()), "AndroidFunction");
			webView.loadUrl(webAppPath);
		}

		public class WebAppInterface {
			Context mContext;

			/** Instantiate the interface and set the context */
			WebAppInterface(Context c) {
				mContext = c;
			}

			/** Invoked when validation finished to check validation result */
			@JavascriptInterface
			public void resultCallback(String returnValue) {
				// check validation result
				javascriptCallFinished(returnValue);
			}
		}

		/**
		 * Runs on the WebView's JavaScript thread, not the UI thread, which is why the dialogs,
		 * summaries and undo it triggers all post through runOnUiThread. Malformed JSON is logged
		 * and then treated as a failed validation with an empty description.
		 */
		public void javascriptCallFinished(String value) {
			boolean validationResult = false;
			String descriptionResult = "";
			// get json object from result string
			try {
				JSONObject validationReturnValue = new JSONObject(value);

				// parse json object for the validation result and
				// description result
				validationResult = validationReturnValue
						.getBoolean("validationResult");
				descriptionResult = validationReturnValue
						.getString("descriptionResult");
			} catch (JSONException e) {
				SMPBasePlugin.logStackTrace(AppPreferences.clientLogger, e);
				AppPreferences.clientLogger.logError(e.toString());
			}

			// check if validation failed
			if (validationResult == false) {
				// On failure, edit text and list preferences reopen their dialog so the user can
				// enter a different value; buttons get no dialog at all.
				if (prefComponent instanceof EditTextPreference) {
					EditTextPref editTextPref = ((EditTextPref) this
							.findPreference(prefComponent.getKey()));
					editTextPref.show();
				} else if (prefComponent instanceof ListPreference) {
					ListPref listPref = ((ListPref) this
							.findPreference(prefComponent.getKey()));
					listPref.show();
				}
				if (!(prefComponent instanceof ButtonPref)) {
					showKapselDialog(descriptionResult, prefComponent
							.getTitle().toString());
				}
			} else {
				// Success path: persistence is restored and the value kept by onPreferenceChange
				// is stored by hand, because the change itself was made with persistence off.
				prefComponent.setPersistent(true);

				// get preference editor
				SharedPreferences.Editor editor = preferences.edit();

				if ((prefComponent instanceof CheckBoxPreference)
						|| (prefComponent instanceof SwitchPreference)) {
					// Checkbox and switch values arrive as the text "true" or "false" and are
					// parsed back; any other text becomes false.
					editor.putBoolean(prefComponent.getKey(),
							Boolean.parseBoolean(storedNewValue));
					editor.apply();
				} else {
					if ((prefComponent instanceof EditTextPreference)
							|| (prefComponent instanceof ListPreference)) {
						editor.putString(prefComponent.getKey(), storedNewValue);
						editor.apply();

						// update the summary preference
						String storedValue = preferences.getString(
								prefComponent.getKey(), "");
						setSummaryWithValue(storedValue);
					}
				}
			}
		}

		/**
		 * Restores the last stored value after a failed validation. Edit text values need no undo
		 * here because the dialog is reopened instead; value is only null for those, and it is not
		 * dereferenced then.
		 */
		public void undoSelection( final Object value) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					SharedPreferences.Editor editor = preferences.edit();

					if (!(prefComponent instanceof CheckBoxPreference) && !(prefComponent instanceof SwitchPreference)) {
						if (prefComponent instanceof ListPreference) {
							String undoneValue = value.toString();
							((ListPreference) prefComponent).setValue(undoneValue);
							editor.putString(prefComponent.getKey(), undoneValue);
						}
					} else {
						boolean undoneValue = Boolean.parseBoolean(value.toString());
						((TwoStatePreference) prefComponent).setChecked(undoneValue);
						editor.putBoolean(prefComponent.getKey(), undoneValue);
					}

					editor.apply();
				}
			});
		}

		/**
		 * Create a preferences-screen with dynamic data.
		 * 
		 * @param preferencesUIData
		 *            array with the preferences UI data that will be used to
		 *            display preferences and validation. Json string
		 * 
		 *            //{webapppath: "..", validationfunction: "...", preferences: [ { cat-01: [ {key: "..", title: "..", 
		 *                                                      type: "..", summary: ".."}, 
		 *                                                      {key: "..", title: "..", type: "..", summary: ".." } 
		 *                                                     ]
		 *              },
		 *            { cat-02: [ {key: "..", title: "..", type: "..", summary: ".."}, 
		 *                                                      {key: "..", title: "..", type: "..", summary: ".."} 
		 *                                                     ] 
		 *            }, ...
		 */
		private void buildPreferencesScreen(JSONArray preferencesUIData) {
			try {
				
				// create preferences screen (array) to list the hierarchy of preferences.
				screen = getPreferenceManager().createPreferenceScreen(
						getActivity());
				// get the first entry
				JSONObject jsonObject = preferencesUIData.getJSONObject(0);
				// Only the first array entry is read; it must carry webapppath, validationfunction
				// and preferences, or the JSONException closes the activity with result 0.
				String webAppPath = jsonObject.getString("webapppath");
				String validationFunction = jsonObject.getString("validationfunction");
				JSONArray preferencesArray = jsonObject.getJSONArray("preferences");
				
				// Load html&js code in a web-view in order to
				// perform the validation over there.
				loadWebApp(webAppPath);

				// create categories and fill them with preferences.
				for (int k = 0; k < preferencesArray.length(); k++) {
					// json object that contains the different information for
					// a preference
					JSONObject preferencesObject = preferencesArray
							.getJSONObject(k);

					// category name {"category name": [{preference information
					// preference information}, ...]}
					Iterator<String> prefKeyIterator = preferencesObject.keys();
					// Each category object is expected to hold exactly one key, its name; further
					// keys are ignored.
					String categoryName = prefKeyIterator.next(); // categoryName = "category name"

					// preferences inside the category {{"cat_01: [ prefA, prefB ... ]},...}
					JSONArray prefCategory = preferencesObject.getJSONArray(categoryName);
					PreferenceCategory category = new PreferenceCategory(getActivity());
					category.setTitle(categoryName);
					screen.addPreference(category);

					// create preferences for category.
					for (int z = 0; z < prefCategory.length(); z++) {
						JSONObject prefItem = prefCategory.getJSONObject(z);
						String prefKey = prefItem.getString("key");
						String prefType = prefItem.getString("type");
						String prefTitle = prefItem.getString("title");
						boolean ro = false;
						// readonly is optional and defaults to false; list and button preferences
						// ignore it.
						if (prefItem.has("readonly"))
							ro = prefItem.getBoolean("readonly");
						
						if (prefType.equalsIgnoreCase("CheckBox")) {
							// checkbox preference
							prefComponent = new CheckBoxPreference(getActivity());
							// The default value is taken from the stored preference, so the widget
							// shows the current setting instead of a fixed default.
							prefComponent.setDefaultValue(preferences.getBoolean(prefKey, false));
							String prefSummary = prefItem.getString("summary");
							prefComponent.setSummary(prefSummary);
							if (ro)
								prefComponent.setEnabled(false);
						} else if (prefType.equalsIgnoreCase("EditText")) {
							// edit text preference
							prefComponent = new EditTextPref(getActivity());
							((EditTextPref) prefComponent).setPreferenceObject(prefComponent);
							String prefCurrentValue = preferences.getString(prefKey, "");
							prefComponent.setDefaultValue(prefCurrentValue);
							setSummaryWithValue(prefCurrentValue);
							if (ro)
								prefComponent.setEnabled(false);
						} else if (prefType.equalsIgnoreCase("List")) {
							// list preference
							JSONArray prefListEntries = prefItem.getJSONArray("listentries");
							JSONArray prefListValues = prefItem.getJSONArray("listvalues");
							prefComponent = new ListPref(getActivity());

							ArrayList<String> prefListEntriesArrayList = convertJsonArraytoArrayList(prefListEntries);
							((ListPreference) prefComponent)
									.setEntries(prefListEntriesArrayList
											.toArray(new CharSequence[prefListEntriesArrayList
													.size()]));
							ArrayList<String> prefListValuesArrayList = convertJsonArraytoArrayList(prefListValues);
							((ListPreference) prefComponent)
									.setEntryValues(prefListValuesArrayList
											.toArray(new CharSequence[prefListValuesArrayList
													.size()]));
							String prefCurrentValue = preferences.getString(prefKey, "");
							prefComponent.setDefaultValue(prefCurrentValue);
							setSummaryWithValue(prefCurrentValue);
						} else if (prefType.equalsIgnoreCase("switch")) {
							// switch preferences
							prefComponent = new SwitchPref(getActivity());
							((SwitchPref) prefComponent).setPreferenceObject(prefComponent);//set the preference object
							prefComponent.setDefaultValue(preferences.getBoolean(prefKey, false));//get default value.
							String prefSummary = prefItem.getString("summary"); //obtain summary title to be displayed
							prefComponent.setSummary(prefSummary);//set summary title
							if (ro)
								prefComponent.setEnabled(false);
						} else if (prefType.equalsIgnoreCase("button")) {
							// button preferences
							prefComponent = new ButtonPref(getActivity());
							((ButtonPref) prefComponent).setPreferenceObject(prefComponent);//set the preference object
							String prefSummary = prefItem.getString("summary"); //obtain summary title to be displayed
							prefComponent.setSummary(prefSummary);
							
							// The optional toast text travels in the preference extras and is read
							// back in ButtonPref.onClick.
							final String postClickToast = prefItem.isNull("postClickToast") ? null : prefItem.getString("postClickToast");
							if (postClickToast != null) {
								Bundle bundle = prefComponent.getExtras();
								bundle.putString("postClickToast", postClickToast);
							}
						} else {
							// unsupported type, use a plain preference
							prefComponent = new Preference(getActivity());
						}
						prefComponent.setKey(prefKey);
						prefComponent.setTitle(prefTitle);
						category.addPreference(prefComponent);

						// call js validation when the preference changed
						prefComponent.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

							@Override
							@SuppressLint("NewApi")
							public boolean onPreferenceChange(Preference preference, Object newValue) {
								// check if value is changed
								if (preference instanceof EditTextPref) {
									String existingText = ((EditTextPref) preference).getText();
									// Returning false for an unchanged edit text skips validation
									// entirely; the comparison is against the trimmed value, so
									// adding only whitespace counts as no change.
									if (existingText.equals(newValue.toString().trim())) {
										return false;
									}
								}

								// prefComponent is shared fragment state: after the build loop it
								// points at the last created preference, so it is reassigned here
								// to the one being validated before the asynchronous callback
								// reads it.
								prefComponent = preference;
								// Turning persistence off stops the framework writing the value
								// before validation; javascriptCallFinished turns it back on and
								// writes storedNewValue only when the script reports success.
								prefComponent.setPersistent(false);
								storedNewValue = newValue.toString().trim();
								
								//get all preferences and build a json string
								Map<String, ?> preferencesMap = preferences.getAll();
								JSONObject preferencesJson = new JSONObject(preferencesMap);
								String preferenceJsonStr = preferencesJson.toString();
								//double the backslashes and escape quotes to pass json string to script
								preferenceJsonStr = preferenceJsonStr.replace("\\", "\\\\").replace("'", "\\'");
								//escape the new value for a single-quoted script string
								String escapedNewValue = storedNewValue.replace("\\", "\\\\").replace("'", "\\'");
								
								//invoke validation function
								String javascript = String.format("%s ('%s', '%s', '%s')",
																validationFunction, 
																prefComponent.getKey(), 
																escapedNewValue, 
																preferenceJsonStr);
								// The validator's own return value is passed straight to
								// resultCallback, so the script function must return the JSON
								// string {"validationResult": bool, "descriptionResult": string}
								// that javascriptCallFinished parses; any other return leaves
								// validationResult false and shows the failure dialog.
								String javascriptCall = "javascript:AndroidFunction.resultCallback (" + javascript + ")";
								webView.loadUrl(javascriptCall);
								return true;
							}
						});
					}
				}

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
		 * The dialog cannot be dismissed by touching outside or Back, so OK always runs the undo.
		 */
		private void showKapselDialog(final String resultMsg, final String PrefTitle) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setMessage(resultMsg).setTitle(PrefTitle);
					builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							Object undoneValue = null;
							if (!(prefComponent instanceof CheckBoxPreference) && !(prefComponent instanceof SwitchPreference)) {
								if (prefComponent instanceof ListPreference) {
									undoneValue = preferences.getString(prefComponent.getKey(),	"");
								}
							} else {
								undoneValue = preferences.getBoolean(prefComponent.getKey(), false);
							}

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
		 * EditTextPref is the class that extend the EditText preferences. It
		 * allows cancel the selection on the UI made by the user, from the
		 * window that prompt the new preference value.
		 *
		 */
		public class EditTextPref extends EditTextPreference {
			private Preference preference;

			public EditTextPref(Context context) {
				super(context);
			}

			public void show() {
				getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						showDialog(null);
					}
				});
			}

			public void setPreferenceObject( Preference pref) {
				preference = pref;
			}

			/**
			 * Cancelling restores the stored text so the dialog does not keep the rejected edit.
			 */
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// check if the click was on the negative-button.
				if (which == DialogInterface.BUTTON_NEGATIVE) {
					// restore the stored value.
					setText(preferences.getString(preference.getKey(), ""));
				}
				super.onClick(dialog, which);
			}

			public void setSummaryValue( final String summary,  final Preference pref) {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						pref.setSummary(summary);
					}
				});
			}
		}

		public class ButtonPref extends Preference {
			private Preference preference;

			public ButtonPref(Context context) {
				super(context);
			}
			
			public void setPreferenceObject( Preference pref) {
				preference = pref;
			}

			@Override
			@SuppressLint("DefaultLocale")
			protected void onClick() {
				// A button toggles a boolean stored under its own key; a non-boolean stored value
				// makes the new value false instead of throwing.
				boolean newValue;

				try {
					// this will switch the value.
					newValue = !preferences.getBoolean(preference.getKey(),
							false);
				} catch (ClassCastException e) {
					// if cast fails, default to false
					newValue = false;
				}
				
				final String key = preference.getKey();
				// ResetSettings and SwitchToProduction store true and finish with result code 1;
				// only reset asks for confirmation.
				if(key.equals("ResetSettings")){
					// confirmation dialog
					final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				    builder.setIcon(android.R.drawable.ic_dialog_alert)
				           .setTitle("Settings")
				           .setMessage("Do you want to reset the application")
				           .setPositiveButton("YES", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int which) {
								AppPreferences.clientLogger.logError("Set ResetSettings true");
								getEditor().putBoolean(preference.getKey(),true).apply();
								getActivity().setResult(RESULT_FIRST_USER);
								getActivity().finish();
							}
				        }).setNegativeButton("NO", null)
				          .show();	
				}
				else{
					if(key.equals("SwitchToProduction")){
						AppPreferences.clientLogger.logDebug("Set " + preference.getKey() + " " + true);
						getEditor().putBoolean(preference.getKey(), true).apply();
						getActivity().setResult(RESULT_FIRST_USER);
						getActivity().finish();
					}
					else{
						getEditor().putBoolean(preference.getKey(), newValue).apply();
						Bundle bundle = getExtras();

						String postClickToast = bundle.getString("postClickToast", null);
						if (postClickToast != null) {
							// Short delay before the toast after storing the toggled value; this
							// sleep runs on the UI thread.
							SystemClock.sleep(200);
							Toast toast = Toast.makeText(getContext(), postClickToast, Toast.LENGTH_SHORT);
							toast.setGravity(Gravity.TOP, 0, 0);
							toast.show();
						}
					}
				}
			}
		}

		/**
		 * ListPref is the class that implements the List preferences. This class set a Summary in UI made by plugin.
		 *
		 */
		public class ListPref extends ListPreference {
			public ListPref(Context context) {
				super(context);
			}

			public void show() {
				getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						showDialog(null);

					}
				});
			}

			public void setSummaryValue( final String summary,  final Preference pref) {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						pref.setSummary(summary);
					}
				});
			}

		}

		/**
		 * SwitchPref is the class that implements the Switch preferences. This class overrides the onClick method
		 * to invoke the OnPreferenceChangeListener (which calls the validation) and to change the checked value.
		 *
		 */
		public class SwitchPref extends SwitchPreference {
			private Preference preference;

			public SwitchPref(Context context) {
				super(context);
			}

			public void setPreferenceObject( Preference pref) {
				preference = pref;
			}

			/**
			 * The change listener is called directly so switches go through the same script
			 * validation; the checked state is flipped at once and undone by undoSelection if
			 * validation fails.
			 */
			@Override
			protected void onClick() {
				getActivity().runOnUiThread(new Runnable(){
					@Override
					public void run() {
						//Get value in the preference manager
						boolean newValue = !preferences .getBoolean( preference.getKey(), false);
						
						//process preferencechangelistener 
						preference.getOnPreferenceChangeListener().onPreferenceChange(preference, newValue);
						
						((SwitchPref)preference).setChecked(newValue);//set internal checked value
					}
				});
			}

		}

		/**
		 * A null array yields an empty list; a bad element logs, finishes the activity with result
		 * 0, and returns the items read so far.
		 */
		private ArrayList<String> convertJsonArraytoArrayList(
				JSONArray jsonArray) {
			ArrayList<String> arrayList = new ArrayList<String>();

			try {
				if (jsonArray != null) {

					for (int i = 0; i < jsonArray.length(); i++) {
						arrayList.add(jsonArray.getString(i));
					}
				}
			} catch (JSONException e) {
				SMPBasePlugin.logStackTrace(AppPreferences.clientLogger, e);
				AppPreferences.clientLogger.logError(e.toString());
				setExceptionResult(e.toString());
			}

			return arrayList;
		}

		private void setExceptionResult( String exceptionString) {
			Intent intent = new Intent(getActivity(), AppPreferences.class);
			intent.putExtra("errorInfo", exceptionString);
			getActivity().setResult(Activity.RESULT_CANCELED, intent);
			getActivity().finish();
		}

		/**
		 * Summaries are set through runOnUiThread because this is also called from the script
		 * callback thread.
		 */
		private void setSummaryWithValue( String value) {
			String summary = "";
			if (prefComponent instanceof EditTextPreference) {
				summary = String.format("%s", value);
				((EditTextPref) prefComponent)
						.setSummaryValue(summary, prefComponent);
			} else {
				if (prefComponent instanceof ListPreference) {
					CharSequence[] listEntries = ((ListPreference) prefComponent)
							.getEntries();

					int index = ((ListPreference) prefComponent).findIndexOfValue(value);
					// A stored value missing from the list values leaves the summary unchanged and
					// logs the value and the entries instead.
					if(index > -1) {
							
						summary = String.format("%s", listEntries[((ListPreference) prefComponent)
								.findIndexOfValue(value)]);
						((ListPref) prefComponent)
								.setSummaryValue(summary, prefComponent);
					}
					else {
						StringBuilder builder = new StringBuilder();
						builder.append("Error setting summary for list preference.  Value '");
						builder.append(value).append("' not found in list[");
						for(int i = 0; i < listEntries.length; i++) {
							if(i > 0)
								builder.append(",");
							builder.append(listEntries[i]);
						}
						builder.append("]");
						AppPreferences.clientLogger.logError(builder.toString());
					}
				}
			}
		}

	}
}
