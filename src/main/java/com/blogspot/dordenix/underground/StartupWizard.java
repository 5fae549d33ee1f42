/*
 * A four-screen setup wizard: welcome, country choice, city choice, then installing the chosen
 * city's map package from the market. Screens are layout ids kept on two stacks: wizardNextScreens
 * holds the screens still ahead, and wizardPrevScreens holds the screens already shown, with the
 * current one on top. nextScreen moves one id forward and prevScreen moves one back, and each
 * re-inflates the layout and rebinds its buttons and list. The chosen country and city ids live on
 * App and go into the saved-state bundle. The last Next button passes the activity to
 * BackgroundTaskExecutor, whose callbacks save the choice to preferences and then open MainScreen,
 * or finish when the data version is too old.
 */
package com.blogspot.dordenix.underground;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.blogspot.dordenix.underground.async.AsyncCallback;
import com.blogspot.dordenix.underground.async.BackgroundTaskExecutor;
import com.blogspot.dordenix.underground.commons.Prefs;
import com.blogspot.dordenix.underground.commons.SubwaySearch;
import com.blogspot.dordenix.underground.commons.UICommons;
import com.blogspot.dordenix.underground.enums.AppPreference;
import com.blogspot.dordenix.underground.exception.VersionTooOldException;
import com.blogspot.dordenix.underground.jaxb.CityType;
import com.blogspot.dordenix.underground.timers.WizardScreensTimer;
import com.blogspot.dordenix.underground.view.CityAdapter;
import com.blogspot.dordenix.underground.view.CountryAdapter;

import java.util.Collection;
import java.util.EmptyStackException;
import java.util.Stack;

public final class StartupWizard extends Activity implements AsyncCallback {

	private static final String NEXT_SCR = "NEXT_SCR";
	private static final String PREV_SCR = "PREV_SCR";
	private static final String SEL_COU = "SEL_COU";
	private static final String SEL_CIT = "SEL_CIT";
	/**
	 * Layout ids still to be shown; the top one is the next screen. The ids are pushed in reverse
	 * order, so the welcome layout ends up on top.
	 */
	final Stack<Integer>wizardNextScreens = new Stack<Integer>();
	final Stack<Integer>wizardPrevScreens = new Stack<Integer>();
	/**
	 * Indexed by wizardPrevScreens.size()-1, so entry i holds the button id inside screen i+1's
	 * layout. This only works while that size stays between 1 and 4.
	 */
	private final int[]nextButtons = {R.id.setup_button_next_01,R.id.setup_button_next_02,R.id.setup_button_next_03,R.id.setup_button_next_04};
	private final int[]prevButtons = {R.id.setup_button_prev_01,R.id.setup_button_prev_02,R.id.setup_button_prev_03,R.id.setup_button_prev_04};
	/**
	 * Uses the same size-1 indexing as the button arrays: one title per screen, in wizard order.
	 */
	private final int[]screenTitles = new int[] {R.string.wizard_1st_screen_welcome_01,
												 R.string.wizard_1st_screen_welcome_02,
			  									 R.string.wizard_1st_screen_welcome_03,
			  									 R.string.wizard_1st_screen_welcome_04};
	/**
	 * Slides a view in from one own-width to the right (leftSlide comes from the left). onCreate
	 * and onNewIntent set both durations to 200 ms.
	 */
	final TranslateAnimation rightSlide = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
	final TranslateAnimation leftSlide = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
	/**
	 * True from onCreate or a wipe in onNewIntent until the next onResume. It stops onResume and
	 * downloadChecker from rebuilding screen 4 that was only just built.
	 */
	boolean justCreated = false;
	private ProgressDialog dlg = null;
	/**
	 * Set by the background task or by a failed country reload, and read in
	 * onBackgroundTaskComplete to pick between the error path and the main screen.
	 */
	private volatile boolean isAppOutOfDate = false;
	// Delayed checker to detect that the user has installed the map package while being in another app
	boolean stopRefreshing = false;
	/**
	 * True only between onResume and onPause, so the checker acts only while the wizard is
	 * visible.
	 */
	boolean foreground = false;
	Button nextBtn  = null;
	/**
	 * Posts itself again every 1000 ms, before it checks anything. When screen 4 is current and
	 * visible and the city's package now resolves, it re-shows screen 4 in its installed state.
	 * The re-post already queued then does nothing, because stopRefreshing is true.
	 */
	final Runnable downloadChecker=new Runnable(){
    	@Override
		public void run(){
    		if(nextBtn != null && !stopRefreshing){
    			nextBtn.postDelayed(downloadChecker, 1000);
    		}
			if(!justCreated && wizardPrevScreens.size() == 4 && foreground && !stopRefreshing){
				App app = (App)getApplication();
				Long selectedCityId = app.getSelectCityId();
				if(selectedCityId != null) {
		    		CityType selectedCity = SubwaySearch.findCityById(selectedCityId, app.getCountries());
		    		if(selectedCity != null) {
		    			String selectedCityPkgName = selectedCity.getSubway().getExtMapPackage(); 
		    			try {
		    				getPackageManager().getResourcesForApplication(selectedCityPkgName);
		    				// Moving the current id back onto the next stack and calling
		    				// nextScreen re-inflates the same screen. onCreate and onResume
		    				// refresh a screen the same way.
		    				wizardNextScreens.push(wizardPrevScreens.pop());
		    				nextScreen();
		    				stopRefreshing = true;
		    			} catch (NameNotFoundException e) {
		    			}
		    		}
		    	}
			}
    	}
    };
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	overridePendingTransition(R.anim.fade_in, R.anim.disappear);
    	// When UICommons.isRestartOnDied reports true, setup stops here and no wizard screen is
    	// built.
    	if(UICommons.isRestartOnDied(this)) {
    		return;
    	}
    	// The default is written only when the key is absent, so an existing user choice is kept.
    	if(!Prefs.isPrefExist(AppPreference.SET_DISABLE_ZOOM_BTNS, this)) {
    		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    		// not set yet: initialize with the default value
    		prefs.edit().putBoolean(AppPreference.SET_DISABLE_ZOOM_BTNS.getValue(), true).commit();
    	}
    	foreground = false;
    	stopRefreshing = false;
    	App app = ((App)this.getApplication());
    	justCreated  = true;
    	rightSlide.setDuration(200);
        leftSlide.setDuration(200);
    	wizardNextScreens.clear();
    	wizardPrevScreens.clear();
       	// Restores both stacks, then moves the shown top screen back onto the next stack so
       	// nextScreen displays it again. A saved id of 0 means nothing was selected, which the >= 1
       	// checks treat as unset.
       	if(savedInstanceState != null && savedInstanceState.getSerializable(NEXT_SCR) != null){
    		wizardNextScreens.addAll((Collection<Integer>)savedInstanceState.getSerializable(NEXT_SCR));
    		wizardPrevScreens.addAll((Collection<Integer>)savedInstanceState.getSerializable(PREV_SCR));
    		wizardNextScreens.push(wizardPrevScreens.pop());
    		app.setSelectCountryId(savedInstanceState.getLong(SEL_COU));
    		app.setSelectCityId(savedInstanceState.getLong(SEL_CIT));
    	} else {
    		// Fresh start: the pushes are in reverse, so the pops give welcome, country, city,
    		// download.
    		wizardNextScreens.push(R.layout.wizard04_download_map);
    		wizardNextScreens.push(R.layout.wizard03_select_city);
    		wizardNextScreens.push(R.layout.wizard02_select_country);
    		wizardNextScreens.push(R.layout.wizard01_welcome);
    	}
    	nextScreen();
	}

    @Override
	protected void onNewIntent(Intent intent) {
    	// The reset runs only when no country is chosen (null or 0). The wizard then starts over
    	// at the welcome screen with empty stacks.
    	if(intent != null && intent.getExtras() != null) {
    		if(intent.getExtras().getBoolean("wipe_data")) {
    			if(((App)this.getApplication()).getSelectCountryId() == null || ((App)this.getApplication()).getSelectCountryId().equals(0L)) {
    				intent.getExtras().remove("wipe_data");
    				dlg = null;
    				justCreated = true;
    				isAppOutOfDate = false;
    				rightSlide.setDuration(200);
    				leftSlide.setDuration(200);
    				wizardNextScreens.clear();
    				wizardPrevScreens.clear();
    				wizardNextScreens.push(R.layout.wizard04_download_map);
    				wizardNextScreens.push(R.layout.wizard03_select_city);
    				wizardNextScreens.push(R.layout.wizard02_select_country);
    				wizardNextScreens.push(R.layout.wizard01_welcome);
    				nextScreen();
    			}
    		}
    	}
		super.onNewIntent(intent);
	}

	/**
	 * Store wizard field to bundle before activity dies{@inheritDoc}
	 */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
       	super.onSaveInstanceState(outState);
    	App app = ((App)this.getApplication());
       	outState.putSerializable(NEXT_SCR, wizardNextScreens);
       	outState.putSerializable(PREV_SCR, wizardPrevScreens);
       	// Both ids are stored as primitive longs, and onCreate reads them back with getLong.
       	outState.putLong(SEL_COU, app.getSelectCountryId());
       	outState.putLong(SEL_CIT, app.getSelectCityId());
    }

    /**
     * Synchronized with prevScreen so that screen switches do not interleave. If no screen is
     * ahead, the pop throws and the method returns with nothing changed.
     */
    public synchronized void nextScreen() {
		try {
			setContentView(wizardPrevScreens.push(wizardNextScreens.pop()));
		} catch (EmptyStackException e) {
			// no more screens to show
			return;
		}
		// Looks up the buttons after setContentView, because each layout has its own button ids.
		// For example, on the third screen the size is 3, so index 2 is used.
		nextBtn = (Button)findViewById(nextButtons[wizardPrevScreens.size()-1]);
		final Button prevBtn = (Button)findViewById(prevButtons[wizardPrevScreens.size()-1]);
		if(prevBtn.getVisibility() == View.VISIBLE) {
			prevBtn.startAnimation(leftSlide);
		}
		boolean showNext = true;
		ListView lv = (ListView)findViewById(R.id.wiz_countries_list);
		if(lv != null) {
			lv.setWillNotDraw(true);
			// Next stays hidden until a country id of at least 1 is chosen.
			showNext = ((App)this.getApplication()).getSelectCountryId() >= 1;
			final CountryAdapter tmpAda = new CountryAdapter(this, R.layout.custom_list_row, 
					((App)this.getApplication()).getCountries().getCountry(), (App)this.getApplication());
			lv.setAdapter(tmpAda);
			lv.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
					((App)StartupWizard.this.getApplication()).
    						setSelectCountryId(((App)StartupWizard.this.getApplication()).getCountries().getCountry().get(i).getId().getId());
					((App)StartupWizard.this.getApplication()).setSelectCityId(0L);
					// On the first pick, the hidden Next button is shown and slid in. After that
					// it is already visible and is left alone.
					if(nextBtn.getVisibility() == View.INVISIBLE) {
						nextBtn.setVisibility(View.VISIBLE);
						nextBtn.startAnimation(rightSlide);
					}
					tmpAda.notifyDataSetChanged();
				}
		    });
		} else {
			ListView lv2 = (ListView)findViewById(R.id.wiz_cities_list);
			if(lv2 != null) {
				lv2.setWillNotDraw(true);
				// The city list is filtered by the selected country. Next stays hidden until a
				// city id of at least 1 is chosen.
				showNext = ((App)this.getApplication()).getSelectCityId() >= 1;
				final CityAdapter tmpAda = new CityAdapter(this, R.layout.custom_list_row, 
						SubwaySearch.findCitiesByCountryId(((App)this.getApplication()).getSelectCountryId(), ((App)this.getApplication()).getCountries()),
						(App)this.getApplication());
				lv2.setAdapter(tmpAda);
				lv2.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
						((App)StartupWizard.this.getApplication()).
	    						setSelectCityId(SubwaySearch.findCountryById(((App)StartupWizard.this.getApplication()).getSelectCountryId(),
	    								((App)StartupWizard.this.getApplication()).getCountries()).getCity().get(i).getId().getId());
						if(nextBtn.getVisibility() == View.INVISIBLE) {
							nextBtn.setVisibility(View.VISIBLE);
							nextBtn.startAnimation(rightSlide);
						}
						tmpAda.notifyDataSetChanged();
					}
			});
			}
		}
		// Screen 4 (download). Polling starts, and the Next button's state depends on whether the
		// map package is already installed.
		if(wizardPrevScreens.size() == 4) {
			if(nextBtn != null) {
				stopRefreshing = false;
				nextBtn.postDelayed(downloadChecker, 1000);
			}
			final TextView wiz4Text1 = (TextView)findViewById(R.id.id_text_download1);
			final TextView wiz4Text2 = (TextView)findViewById(R.id.id_text_download2);
			final Button wiz4Button = (Button)findViewById(R.id.id_btn_download);
			final String neededPkgName = getSelCityNeedDownloadPackage();
			final LinearLayout successLayout = (LinearLayout)findViewById(R.id.id_succes_wizard);
			// A null package means either that the city's package resolves or that no city was
			// found. In both cases the success layout and Next are shown, and polling stops.
			if(neededPkgName == null) {
				successLayout.setVisibility(View.VISIBLE);
				wiz4Text1.setText(R.string.wizard_map_installed);
				wiz4Button.setVisibility(View.GONE);
				showNext = true;
				stopRefreshing = true;
			} else {
				successLayout.setVisibility(View.GONE);
				wiz4Text1.setText(R.string.wizard_map_not_installed1);
				wiz4Text2.setText(R.string.wizard_map_not_installed2);
				wiz4Button.setVisibility(View.VISIBLE);
				showNext = false;
				wiz4Button.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						// Opens the market listing for the missing package. If nothing can handle
						// market URIs, an error toast is shown instead.
						final Uri marketUri = Uri.parse("market://details?id="+neededPkgName);
						final Intent intent = new Intent(Intent.ACTION_VIEW, marketUri);
						try {
							UICommons.startActivity(StartupWizard.this, intent);
						} catch(ActivityNotFoundException e) {
							UICommons.showErrToast(StartupWizard.this, 
									StartupWizard.this.getResources().getString(R.string.market_not_found_msg), Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, 0, 35);
					    }
					}
				});
			}
		}
		// A button that should be hidden is made invisible here. A click in a list later reveals
		// it.
		if(showNext) {
			nextBtn.startAnimation(rightSlide);
		} else {
			nextBtn.setVisibility(View.INVISIBLE);
		}
		setTitle(screenTitles[wizardPrevScreens.size() - 1]);
		// An empty next stack means this is the last screen. Next then locks both buttons, shows a
		// progress dialog and starts the background save, so the save cannot be started twice.
		if(wizardNextScreens.isEmpty()) {
			nextBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					nextBtn.setEnabled(false);
					prevBtn.setEnabled(false);
					showProgressDlg();
					new BackgroundTaskExecutor().execute(StartupWizard.this);
				}
			});
		} else {
			nextBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					postNext();
				}
			});
		}
		// On the first screen the back button gets a listener that does nothing. This replaces any
		// listener kept from an earlier binding.
		if(wizardPrevScreens.size() == 1) {
			prevBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
				}
			});
		} else {
			prevBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					postPrev();
				}
			});
		}
    }
    
    @Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Runs once the window has focus on API 11 and later. The maximum GL texture size is
		// stored only if no value exists yet and hardware acceleration is on; the acceleration
		// setting defaults to true on these versions. Only sizes of at least 512 are kept.
		if(hasFocus && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			if(!Prefs.isPrefExist(AppPreference.MAX_TEXTURE_SIZE, this) &&
					Prefs.readBooleanOrInit(AppPreference.USE_HWA, this, Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)) {
				final int maxGLTextureSize = UICommons.getMaximumTextureSize();
				if(maxGLTextureSize > 511) {
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
					prefs.edit().putInt(AppPreference.MAX_TEXTURE_SIZE.getValue(), maxGLTextureSize).commit();
				}
			}
		}
	}

	/**
	 * Moves the current screen back onto the next stack and shows the screen now on top of the
	 * shown stack. Unlike nextScreen, Next always goes to postNext here, because at least one
	 * screen is always ahead after going back.
	 */
	public synchronized void prevScreen() {
		try {
			wizardNextScreens.push(wizardPrevScreens.pop());
			setContentView(wizardPrevScreens.peek());
		} catch (EmptyStackException e) {
			return;
		}
		nextBtn = (Button)findViewById(nextButtons[wizardPrevScreens.size() -1]);
		final Button prevBtn = (Button)findViewById(prevButtons[wizardPrevScreens.size() -1]);
		// Next is animated without any selection check, and country or city clicks here do not
		// reveal it.
		nextBtn.startAnimation(rightSlide);
		if(prevBtn.getVisibility() == View.VISIBLE) {
			prevBtn.startAnimation(leftSlide);
		}
		
		ListView lv = (ListView)findViewById(R.id.wiz_countries_list);
		if(lv != null) {
			lv.setWillNotDraw(true);
			final CountryAdapter tmpAda = new CountryAdapter(this, R.layout.custom_list_row, 
					((App)this.getApplication()).getCountries().getCountry(), (App)this.getApplication());
			lv.setAdapter(tmpAda);
			lv.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
					((App)StartupWizard.this.getApplication()).
    						setSelectCountryId(((App)StartupWizard.this.getApplication()).getCountries().getCountry().get(i).getId().getId());
					((App)StartupWizard.this.getApplication()).setSelectCityId(0L);
					tmpAda.notifyDataSetChanged();
				}
		    });
		} else {
			ListView lv2 = (ListView)findViewById(R.id.wiz_cities_list);
			if(lv2 != null) {
				lv2.setWillNotDraw(true);
				final CityAdapter tmpAda = new CityAdapter(this, R.layout.custom_list_row, 
						SubwaySearch.findCitiesByCountryId(((App)this.getApplication()).getSelectCountryId(), ((App)this.getApplication()).getCountries()),
						(App)this.getApplication());
				lv2.setAdapter(tmpAda);
				lv2.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
						((App)StartupWizard.this.getApplication()).
	    						setSelectCityId(SubwaySearch.findCountryById(((App)StartupWizard.this.getApplication()).getSelectCountryId(),
	    								((App)StartupWizard.this.getApplication()).getCountries()).getCity().get(i).getId().getId());
						tmpAda.notifyDataSetChanged();
					}
			});
			}
		}
		setTitle(screenTitles[wizardPrevScreens.size()-1]);
		if(wizardPrevScreens.size() == 1) {
			prevBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
				}
			});
		} else {
			prevBtn.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View view) {
    				postPrev();
    			}
    		});
		}
		nextBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				postNext();
			}
    	});
    }
	
	/**
	 * Forward changes go through WizardScreensTimer with true, and backward changes in postPrev
	 * use false, instead of calling nextScreen or prevScreen directly.
	 */
	void postNext(){
		new WizardScreensTimer(this, true).start();
	}
	
	void postPrev(){
		new WizardScreensTimer(this, false).start();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		// Back on the first screen sends the task to the background instead of finishing the
		// activity. On any other screen it steps back one screen. In both cases the key is
		// consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(wizardPrevScreens.size() == 1) {
				moveTaskToBack(true);
			} else {
				postPrev();
			}
			ret = true;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
	    return ret;
	}
	
	/**
	 * Returns the package name the user still has to install. It returns null when no city matches
	 * the selected id or when the city's package already resolves.
	 */
	private String getSelCityNeedDownloadPackage() {
		String selectedCityPkgName;
		App app = (App)this.getApplication();
		// The id is read before any reload, so the reset to 0 in the NameNotFoundException branch
		// does not change this call's lookup.
		Long selectedCityId = app.getSelectCityId();
		// When the country data is not loaded, it is reloaded first. A too-old version only sets
		// the flag, and the lookup below still runs.
		if(app.getCountries() == null) {
			try {
				app.reInitCountries();
			} catch (NameNotFoundException e) {
				((App)this.getApplication()).setSelectCityId(0L);
			} catch (VersionTooOldException e) {
				isAppOutOfDate = true;
			}
		}
		final CityType selectedCity = SubwaySearch.findCityById(selectedCityId, app.getCountries()); 
		if(selectedCity == null) {
			selectedCityPkgName = null;
		} else {
			selectedCityPkgName = selectedCity.getSubway().getExtMapPackage(); 
    		try {
				// getResourcesForApplication succeeding means the package is installed. Null then
				// signals that nothing needs downloading.
				getPackageManager().getResourcesForApplication(selectedCityPkgName);
				selectedCityPkgName = null;
			} catch (NameNotFoundException e) {
			}
		}
		return selectedCityPkgName;
	}

	@Override
	protected void onPause() {
		foreground = false;
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Coming back to screen 4, for example from the market, rebuilds the screen so the package
		// is checked again. Right after onCreate this is skipped because the screen was just
		// built.
		if(!justCreated && wizardPrevScreens.size() == 4) {
			wizardNextScreens.push(wizardPrevScreens.pop());
			nextScreen();
		}
		justCreated = false;
		foreground = true;
	}
	
	void showProgressDlg(){
		// The dialog is indeterminate and has an empty title. The reference is kept so that onStop
		// can dismiss it.
		dlg = ProgressDialog.show(this, "", getResources().getString(R.string.wait_dialog_msg), true);
	}
	
	public void goToMainScreen(){
		final Intent myIntent = new Intent(this, MainScreen.class);
		UICommons.startActivity(this, myIntent);
		// Finishing removes the wizard from the back stack, so Back from MainScreen does not
		// return to it.
		finish();
	}

    @Override
    protected void onStop() {
       	// Dismisses the progress dialog if it is still open when the activity stops.
       	if(dlg != null) {
       		dlg.dismiss();
       	}
       	super.onStop();
    }

	@Override
	public void executeBackgroundTask() {
		// Both ids are stored as strings from Long.toString. The countries are then reloaded for
		// the saved selection.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefs.edit().putString(AppPreference.SET_SEL_COUNTRY.getValue(), ((App)StartupWizard.this.getApplication()).getSelectCountryId().toString()).
				 putString(AppPreference.SET_SEL_CITY.getValue(), ((App)StartupWizard.this.getApplication()).getSelectCityId().toString()).
					commit();
		try {
			((App)this.getApplication()).reInitCountries();
		} catch (NameNotFoundException e) {
			((App)this.getApplication()).setSelectCityId(0L);
		} catch (VersionTooOldException e) {
			isAppOutOfDate = true;
		}
	}

	@Override
	public void onBackgroundTaskComplete() {
		// An outdated version shows the error toast and closes the wizard on the UI thread.
		// Otherwise MainScreen is opened.
		if(isAppOutOfDate) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					UICommons.showErrToast(StartupWizard.this, 
							StartupWizard.this.getResources().getString(R.string.old_version_error), Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, 0, 35);
					StartupWizard.this.finish();
				}
			});
		} else {
			goToMainScreen();
		}
	}

	public boolean isForeground() {
		return foreground;
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
    	// Uses the same fade transition that onCreate applies when the wizard opens.
    	overridePendingTransition(R.anim.fade_in, R.anim.disappear);
	}
}
