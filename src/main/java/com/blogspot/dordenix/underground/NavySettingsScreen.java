/*
 * Settings screen for navigation mode that wires preference clicks to GSM data actions. The
 * preferences are set up only when UICommons.isRestartOnDied returns false. The actions are
 * emailing the data, clearing it after a confirmation dialog, loading the default data, testing
 * voice output, and importing or exporting through FileDialog. The file picker is started with
 * REQUEST_IMPORT or REQUEST_EXPORT, and onActivityResult uses that code to decide what to do with
 * the chosen path. The back key returns to SettingsScreen.
 */
package com.blogspot.dordenix.underground;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.view.Gravity;
import android.view.KeyEvent;

import com.blogspot.dordenix.underground.commons.FileDialog;
import com.blogspot.dordenix.underground.commons.UICommons;
import com.blogspot.dordenix.underground.enums.AppPreference;
import com.blogspot.dordenix.underground.parsers.GsmDataManager;

/**
 * class for settings in NAVY mode
 */
public final class NavySettingsScreen extends PreferenceActivity {

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		overridePendingTransition(R.anim.fade_in, R.anim.disappear);

		if (!UICommons.isRestartOnDied(this)) {

			addPreferencesFromResource(R.xml.navy_settings);

			final Preference clearPref = findPreference("set_clear_gsm");

			final Preference impPref = findPreference("set_import_gsm");

			final Preference expPref = findPreference("set_export_gsm");

			final Preference defDataPref = findPreference("set_default_gsm_data");

			final Preference expEmailPref = findPreference(AppPreference.SET_EMAIL_EXPORT_GSM
					.getValue());

			expEmailPref
					.setOnPreferenceClickListener(new OnPreferenceClickListener() {

						@Override
						public boolean onPreferenceClick(
								final Preference preference) {

							// The current GSM data, turned into text, becomes the email body.
							final String mailText = GsmDataManager
									.getGsmDataAsString((App) getApplication());

							final Intent emailIntent = new Intent(
									android.content.Intent.ACTION_SEND);
							emailIntent.setType("plain/text");
							emailIntent.putExtra(
									android.content.Intent.EXTRA_SUBJECT,
									"Metro 24 [NAVDATA]");
							emailIntent.putExtra(Intent.EXTRA_TEXT, mailText);
							emailIntent.putExtra(Intent.EXTRA_EMAIL,
									new String[] { "feedback@mail.example" });

							// Without an app that can send the email, the chooser fails with
							// ActivityNotFoundException, and an error toast is shown instead.
							try {
								UICommons
										.startActivity(
												NavySettingsScreen.this,
												Intent.createChooser(
														emailIntent,
														NavySettingsScreen.this
																.getResources()
																.getString(
																		R.string.send_route_email_send_with)));
							} catch (final ActivityNotFoundException ex) {
								UICommons.showErrToast(NavySettingsScreen.this,
										getResources().getString(
												R.string.ctx_menu_send_email_failure),
										Gravity.TOP | Gravity.LEFT, 5, 5);
							}

							return true;
						}
					});

			clearPref
					.setOnPreferenceClickListener(new OnPreferenceClickListener() {

						@Override
						public boolean onPreferenceClick(
								final Preference preference) {

							showClearGsmDialog();

							return true;
						}
					});

			// Import and export both open the file picker at the external storage root; only the
			// request code tells onActivityResult which action to run.
			impPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(final Preference preference) {

					final Intent intent = new Intent(NavySettingsScreen.this,
							FileDialog.class);

					final String startPath = Environment
							.getExternalStorageDirectory().getAbsolutePath();

					intent.putExtra(FileDialog.START_PATH, startPath);

					startActivityForResult(intent,
							NavySettingsScreen.REQUEST_IMPORT);

					return true;
				}
			});

			expPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(final Preference preference) {

					final Intent intent = new Intent(NavySettingsScreen.this,
							FileDialog.class);

					final String startPath = Environment
							.getExternalStorageDirectory().getAbsolutePath();

					intent.putExtra(FileDialog.START_PATH, startPath);

					startActivityForResult(intent,
							NavySettingsScreen.REQUEST_EXPORT);

					return true;
				}
			});

			defDataPref
					.setOnPreferenceClickListener(new OnPreferenceClickListener() {

						@Override
						public boolean onPreferenceClick(
								final Preference preference) {

							GsmDataManager
									.loadDefaultGsmData((App) getApplication(),
											null);

							// Reports success once loadDefaultGsmData returns; that call has no
							// result to check here.
							UICommons.showWarnToast(NavySettingsScreen.this,
									getApplicationContext().getResources()
											.getString(R.string.load_gsm_ok),
									Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0,
									20);
							return true;
						}
					});

			final Preference testVoicePref = findPreference("set_ext_test_voice");

			testVoicePref
					.setOnPreferenceClickListener(new OnPreferenceClickListener() {

						@Override
						public boolean onPreferenceClick(
								final Preference preference) {

							final App app = (App) getApplication();

							// Speaks a sample text so the user can hear the current voice output.
							app.sayByVoice(app
									.getSpeakText(R.string.mmenu_test_speech_text));

							UICommons.showInfoToast(NavySettingsScreen.this,
									getResources().getString(
											R.string.mmenu_test_speech_hint),
									Gravity.CENTER, 0, 0);
							return true;
						}
					});
		}
	}

	/**
	 * Request codes that must differ from each other, since onActivityResult tells import from
	 * export by this value alone.
	 */
	static final int REQUEST_EXPORT = 123;
	static final int REQUEST_IMPORT = 321;

	/**
	 * Clears the GSM data only after the user confirms; cancelling, the negative button or tapping
	 * outside just closes the dialog.
	 */
	void showClearGsmDialog() {
		final App app = (App) getApplication();

		final AlertDialog.Builder builder = new AlertDialog.Builder(
				NavySettingsScreen.this);
		builder.setTitle(R.string.gsm_data_clear_dlg_title);
		builder.setMessage(R.string.gsm_data_clear_dlg_text);
		builder.setCancelable(true);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setPositiveButton(R.string.btn_continue_txt,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int id) {

						GsmDataManager.clearGsmData(app);

						dialog.dismiss();
					}
				});

		builder.setNegativeButton(R.string.dialog_downl_map_cancel_btn,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int id) {

						dialog.dismiss();
					}
				});

		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(final DialogInterface dialog) {

				dialog.dismiss();
			}
		});

		final AlertDialog alert = builder.create();

		alert.show();
	}

	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		// Cancelled picks are ignored; RESULT_PATH holds the file the picker chose.
		if (resultCode == Activity.RESULT_OK) {

			// Both the export and import helpers return a boolean, and that result picks the
			// success or failure toast.
			final String filePath = data.getStringExtra(FileDialog.RESULT_PATH);

			if (requestCode == REQUEST_EXPORT) {

				if (GsmDataManager.isExportedGsmDataToFile(filePath,
						(App) getApplication())) {
					UICommons.showWarnToast(this,
							getResources().getString(R.string.saved_gsm_ok),
							Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
				} else {
					UICommons.showErrToast(this,
							getResources().getString(R.string.saved_gsm_fail),
							Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
				}
			} else if (requestCode == REQUEST_IMPORT) {

				if (GsmDataManager.isSmartGsmDataImported(filePath,
						(App) getApplication())) {
					UICommons.showWarnToast(this,
							getResources().getString(R.string.load_gsm_ok),
							Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
				} else {
					UICommons.showErrToast(this,
							getResources().getString(R.string.load_gsm_fail),
							Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
				}
			}
		}
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {

		final boolean retVal;

		// Back is consumed and replaced by opening SettingsScreen and finishing this screen.
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			final Intent myIntent = new Intent(this, SettingsScreen.class);

			UICommons.startActivity(this, myIntent);

			finish();

			retVal = true;
		} else {
			retVal = super.onKeyDown(keyCode, event);
		}
		return retVal;
	}

	@Override
	public void onBackPressed() {

		super.onBackPressed();

		overridePendingTransition(R.anim.fade_in, R.anim.disappear);
	}
}
