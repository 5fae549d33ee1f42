package com.blogspot.dordenix.underground;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Matrix;
import android.location.Location;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.blogspot.dordenix.underground.async.AsyncCallback;
import com.blogspot.dordenix.underground.commons.ContextMenuBuilder;
import com.blogspot.dordenix.underground.commons.UICommons;
import com.blogspot.dordenix.underground.compatability.LocaleCpb;
import com.blogspot.dordenix.underground.compatability.ViewFlipperBugs;
import com.blogspot.dordenix.underground.compatability.WrapMotionEvent;
import com.blogspot.dordenix.underground.enums.AlertedDialog;
import com.blogspot.dordenix.underground.enums.AppPreference;
import com.blogspot.dordenix.underground.jaxb.Mlcc;
import com.blogspot.dordenix.underground.jaxb.Way;
import com.blogspot.dordenix.underground.timers.RouteFollowerTimer;
import com.blogspot.dordenix.underground.timers.ZoomButtons;
import java.util.List;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

public final class MainScreen extends Activity implements
		View.OnTouchListener, AsyncCallback {
	public final Matrix matrix = new Matrix(); // Main transform matrix
	public final Matrix savedMatrix = new Matrix(); // Little cache :)

	public float screenWidth = -1; // Screen width
	public float screenHeight = -1; // Screen height
	public final float fmatrix[] = new float[9]; // "matrix" matrix values

	public ImageView view = null;

	public ZoomButtons zoomButtonsHide = null;
	// Минимально допустимый зум карты
	private float minAllowedZoom = 0;

	// Элементы для анимации выбора места поиска
	public ViewFlipperBugs searchAnimation = null;
	private ViewFlipperBugs curPosAnimation = null;

	public boolean moveToSearch = false;

	public Dialog alert = null;

	// Время последней синхронизации, это касается в основном отображения линии
	// маршрута
	long lastSyncTime = 0;

	// Current best location estimate
	Location currentBestLocation = null;

	private TextView directionTxt = null;

	// Статусы датчиков местоположения:
	// -2 - AGPS выключен и GPS запрещен
	// -1 - GPS есть, но выключен
	// 0 - GPS отсутствует (или выключен пользователем)
	// 1 - нет магнитометра/акселерометра
	// иначе - все датчики доступны
	int sensors = 0;

	// Всплывающее контекстное меню
	public ContextMenuBuilder ctxBuilder = null;

	// Для "следования" за текущей позицией
	public RouteFollowerTimer curPosition = null;

	// Метро по адресу
	public String metroAddress = null;
	// Ссылка на корень, нужна для правильного позиционирования точек
	// для поиска по адресу
	private View mainRoot = null;

	// Ссылка глобальное состояние приложения
	App app = null;

	private void showWhatNewDlg() {
		LayoutInflater inflater = (LayoutInflater) MainScreen.this
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.whatisnew,
				(ViewGroup) findViewById(R.id.what_is_new_wnd));

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(layout);

		builder.setInverseBackgroundForced(true);
		builder.setTitle(R.string.what_is_new);
		builder.setIcon(R.drawable.icon2);
		builder.setCancelable(true);
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Cancel and the OK button do the same work: clear the alerted-dialog state, store
				// the current version string so the dialog is not shown again for it, and reset
				// the error counter.
				app.setAlertedDialog(AlertedDialog.NONE);

				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(MainScreen.this);
				prefs.edit().putString(
						AppPreference.SET_WHAT_IS_NEW_VERSION.getValue(),
						MainScreen.this.getResources().getString(
								R.string.about_app_ver)).commit();

				PreferenceManager.getDefaultSharedPreferences(MainScreen.this.app).edit().
					putInt("errorMlcc2", 0).
						commit();
				
				// Если приложение было установлено более суток назад...
				if (Mlcc.getInstalledHoursAgo(app) > 25L) {
					// Flag set only when the install is more than 25 hours old; on a fresher
					// install it is left as it was.
					PreferenceManager.getDefaultSharedPreferences(MainScreen.this.app).edit().
						putBoolean("errorMlcc4", true).
							commit();
				}
			}
		});

		builder.setPositiveButton(R.string.dialog_city_not_sel_ok_btn,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						app.setAlertedDialog(AlertedDialog.NONE);

						SharedPreferences prefs = PreferenceManager
								.getDefaultSharedPreferences(MainScreen.this);
						prefs.edit().putString(
								AppPreference.SET_WHAT_IS_NEW_VERSION
										.getValue(),
								MainScreen.this.getResources().getString(
										R.string.about_app_ver)).commit();
										
						PreferenceManager.getDefaultSharedPreferences(MainScreen.this.app).edit().
							putInt("errorMlcc2", 0).
								commit();
								
						// Если приложение было установлено более суток назад...
						if (Mlcc.getInstalledHoursAgo(app) > 25L) {
							PreferenceManager.getDefaultSharedPreferences(MainScreen.this.app).edit().
								putBoolean("errorMlcc4", true).
									commit();
						}
					}
				});

		alert = builder.create();
		// Marked as the alerted dialog before showing so the state is already set if the dialog is
		// dismissed at once.
		app.setAlertedDialog(AlertedDialog.DLG_SEL_NEAREST_STAT);
		alert.show();
	}

	@Override
	public boolean onTrackballEvent(MotionEvent event) {
		super.onTrackballEvent(event);

		if (view != null) {
			WrapMotionEvent ev = WrapMotionEvent.wrap(event);

			switch (ev.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				// ctxBuilder is used without a null check; it must be set before the map view is.
				ctxBuilder.showMapMainCtxMenu(MainScreen.this);
				break;
			case MotionEvent.ACTION_MOVE:
				hideRoute();
				hideFavs();
				hideCw();
				hideRouteFinishPoint();
				hideRouteStartPoint();
				hideNearestStation();
				hideSearchAni();

				// Trackball deltas are scaled by the event precision and a factor of 20 to get a
				// usable pan distance in pixels.
				float dx = ev.getX() * ev.getXPrecision() * 20f;
				float dy = ev.getY() * ev.getYPrecision() * 20f;

				matrix.postTranslate(dx, dy);
				// The translated values are read into fmatrix, clamped by fixScrollBounds, and
				// written back, so the map cannot be panned past its limits.
				matrix.getValues(fmatrix);
				fixScrollBounds();
				matrix.setValues(fmatrix);

				view.setImageMatrix(matrix);

				// Движение закончилось, надо синхронизировать матрицу
				savedMatrix.set(matrix);
				lastSyncTime = System.currentTimeMillis();
				syncObjectLayerToMain(false);
				break;
			}
		}
		return true;
	}

	// Called when the context menu for this view is being built.
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		final Resources res = this.getResources();

		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.empty_menu, menu);

		final List<Way> rts = app.getRoutes();
		menu.setHeaderTitle(R.string.best_route_maual_sel_title);
		menu.setHeaderIcon(R.drawable.ic_list_route);

		if (rts != null && !rts.isEmpty()) {
			int i = 0;
			for (Way rt : rts) {
				Long routeTime = rt.getRouteTimeSecs();
				Integer routeWalks = rt.getRouteTransitWalksCount();

				String strRouteWalks = res
						.getString(R.string.sel_route_trans_short);
				String min = res.getString(R.string.minutes_trunc);
				String sec = res.getString(R.string.secondes_trunc);

				// Route time in seconds split into minutes and the remainder, e.g. 125 s gives "2"
				// + min + " 5" + sec.
				final String humanTime = new StringBuilder().append(
						Long.valueOf(routeTime / 60).toString()).append(min)
						.append(' ')
						.append(Long.valueOf(routeTime % 60).toString())
						.append(sec).toString();
				final String displayedText = new StringBuilder()
						.append(humanTime).append(" (")
						.append(strRouteWalks).append(": ")
						.append(routeWalks.toString()).append(')').toString();

				MenuItem mi = menu.add(0, i + 1000, 0, displayedText);
				mi.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem menuItem) {
						// Item ids are offset by 1000 from the route's list index; subtracting
						// restores the index into rts. The list is captured when the menu is
						// built, so a later change to app routes is not seen here.
						int id = menuItem.getItemId() - 1000;

						// Start and finish stations follow the chosen route's first and last
						// points, so they must be updated before the layer sync and redraw below.
						app.setSelectedRoute(rts.get(id));

						// Обновим и стартовую и конечные станции в соотв с
						// новым маршрутом
						app.setFromStation(app.getSelectedRoute().getFirst()
								.getStation());
						app.setToStation(app.getSelectedRoute().getLast()
								.getStation());

						syncObjectLayerToMain(true);

						// На экран вывелся новый маршрут. Это надо
						// обработать...
						hideRoute();
						showRoute();
						
						zoomButtonsHide.enableNavyRouteButtons();
						zoomButtonsHide.setInProgress(false);
						
						showInTitle();
						
						fitRouteToScreen(true);

						return true;
					}
				});
				i++;
			}
		}
	}

	public void gpsOnOff(boolean silent) {
		// В режиме тренировки GPS-сообщения не выводятся
		if (app.isTraceRoute())
			silent = true;

		if (app.isListenGps()) {
			app.setListenGps(false); // Теперь не слушаем GPS
			unRegisterGps();
			hideNearestStation();
			app.setNearestStation(null);
			app.setNearestStationDistance(null);

			directionTxt.setText(R.string.near_stat_txt);
			// Resets the sensor status to 0, which is also the "GPS absent" code, so after
			// switching off it reads the same as no GPS.
			sensors = 0;

			if (silent == false) {
				UICommons.showWarnToast(MainScreen.this, getResources()
						.getString(R.string.gps_off),
						Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 5);
			}
		} else {
			// Codes below 1 mean GPS could not be used, so listening stays off and only an error
			// is shown; 1 and above turn listening on.
			sensors = registerGpsSensors(silent);
			if (sensors == -2) {
				if (silent == false) {
					UICommons.showErrToast(
							MainScreen.this,
							getResources().getString(
									R.string.agps_disabled_and_gps_deny),
							Gravity.TOP | Gravity.LEFT,
							5,
							5);
				}
			} else if (sensors == -1) {
				if (silent == false) {
					UICommons.showErrToast(MainScreen.this, getResources()
							.getString(R.string.gps_present_but_disabled),
							Gravity.TOP | Gravity.LEFT,
							5,
							5);
				}
			} else if (sensors == 0) {
				if (silent == false) {
					UICommons.showErrToast(
							MainScreen.this,
							getResources().getString(R.string.gps_absent),
							Gravity.TOP | Gravity.LEFT,
							5,
							5);
				}
			} else {
				if (sensors == 1) {
					if (silent == false) {
						UICommons.showInfoToast(
								MainScreen.this,
								getResources().getString(
										R.string.magn_accel_absent),
								Gravity.TOP | Gravity.LEFT,
								5,
								5);
					}
				} else if (silent == false) {
					UICommons.showWarnToast(MainScreen.this, getResources()
							.getString(R.string.gps_on),
							Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 5);
				}

				app.setListenGps(true); // Теперь слушаем GPS

				if (app.isTraceRoute() == false) {
					directionTxt.setVisibility(View.VISIBLE);
				}

				syncObjectLayerToMain(false);
			}
		}
	}

	public int getGpsSensorsState() {
		int st = 0;
		if (currentBestLocation != null) {
			long fixTime = currentBestLocation.getTime();
			float accuracy = currentBestLocation.getAccuracy();
			boolean hasAccuracy = currentBestLocation.hasAccuracy();
			String provider = currentBestLocation.getProvider();

			long nowTime = System.currentTimeMillis();

			// Координаты считаются актуальными 35 секунд
			if (fixTime + 35000L >= nowTime) {
				// Returns 2 for accuracy under about 100 m, 1 under about 500 m, 0 otherwise;
				// without an accuracy value, a "gps" provider gives 2 and any other named provider
				// gives 1.
				if (hasAccuracy) {
					if (accuracy < 100.1f) {
						st = 2;
					} else if (accuracy < 500.1f) {
						st = 1;
					}
				} else if (provider != null) {
					if (provider.equalsIgnoreCase("gps")) {
						st = 2;
					} else {
						st = 1;
					}
				}
			}
		}
		return st;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Mlcc.onClickCheckTimeout(MainScreen.this, app);

		boolean addNfc = false;

		getMenuInflater().inflate(R.menu.main_menu, menu);

		// Инициализация для NFC-кнопки
		final PackageManager pm = getPackageManager();
		final boolean hasNfc = pm
				.hasSystemFeature(PackageManager.FEATURE_NFC);

		// Пункт NFC доступен только для московской карты
		final boolean isMsk = LocaleCpb.isMapOfMoscow(app);

		// A missing package throws NameNotFoundException, which is the only path that sets addNfc,
		// so the entry shows only when the extension is absent.
		try {
			// Проверим, установлен ли пакет с NFC-расширением
			pm.getPackageInfo(
					"com.blogspot.dordenix.underground.other.nfc",
					PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
			addNfc = true;
		}

		// Есть NFC, карта Москвы, а расширение не установлено
		if (hasNfc && isMsk && addNfc) {
			// The NFC entry is taken to be the last item of main_menu; reordering the menu
			// resource would make this toggle a different item.
			menu.getItem(menu.size() - 1).setVisible(true);
		}

		// Настройка меню через кнопку на панели
		final ImageButton menuPanelBtn = (ImageButton) findViewById(R.id.id_btn_menu_call);
		// The panel menu button being visible is taken as the ICS-phone layout; this decides where
		// the quick-action menu pops up below.
		final boolean icsPhone = (menuPanelBtn.getVisibility() == View.VISIBLE);

		final QuickAction menuQuickAction = new QuickAction(this, 1);
		int mSize = menu.size();
		for (int i = 0; i < mSize; i++) {
			if (menu.getItem(i).isVisible() && menu.getItem(i).isEnabled()) {
				ActionItem actionItem = new ActionItem(i, menu.getItem(i).getTitle().toString(),
						menu.getItem(i).getIcon());
				actionItem.setDisabled(false);
				actionItem.setSticky(false);
				menuQuickAction.addActionItem(actionItem);
			}
		}

		menuQuickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
			@Override
			public void onItemClick(QuickAction source, int pos, int actionId) {
				// actionId is the menu index i given to ActionItem above, not the item's resource
				// id, so it maps straight back through menu.getItem.
				onOptionsItemSelected(menu.getItem(actionId));
			}
		});

		menuQuickAction.setAnimStyle(2);

		menuPanelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				menuQuickAction.show(menuPanelBtn);
			}
		});
		
		// Если интерфейс ICS phone - показываем меню у кнопки
		if (icsPhone)
			menuQuickAction.show(menuPanelBtn);
		// Если интерфейс обычный - показываем меню по центру внизу экрана
		else {
			final int scrTotalHeight = this.getResources().getDisplayMetrics().heightPixels;
			menuQuickAction.show((int) (screenWidth / 2), scrTotalHeight-3, menuPanelBtn);
		}
		
		// Returns false so the system options menu is never shown; the quick-action popup built
		// above replaces it on every menu key press.
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		case R.id.main_menu_search:
			startStationSearch(false);
			return true;
		case R.id.main_menu_get_route:
			startStationSearch(true);
			return true;
		case R.id.main_menu_send_route:
			ctxBuilder.showSendRouteCtxMenu(MainScreen.this);
			return true;
		case R.id.main_menu_gps_on_off:
			gpsOnOff(false);
			return true;
		case R.id.main_menu_find_metro_by_address:
			final String addressHint = UICommons.buildMetroByObjSearchHint(
					app.getSelectCityId(), getResources(), app.getCity().getSubway());
			UICommons.showEditCityObj(MainScreen.this, metroAddress,
					addressHint, null);
			return true;
		case R.id.main_menu_settings:
			startSettings();
			return true;
		case R.id.help_menu_about2:
			LayoutInflater inflater2 = (LayoutInflater) MainScreen.this
					.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			View layout2 = inflater2.inflate(R.layout.about,
					(ViewGroup) findViewById(R.id.id_about_wnd));

			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setView(layout2);
			builder.setInverseBackgroundForced(true);
			builder.setTitle(R.string.about_prof_name);
			builder.setIcon(R.drawable.icon2);
			builder.setCancelable(true);
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
				}
			});

			builder.setPositiveButton(R.string.about_rate_btn_txt,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							// Launch Market
							Uri marketUri = Uri
									.parse("market://details?id="
											+ MainScreen.this.getPackageName());
							Intent marketIntent = new Intent(
									Intent.ACTION_VIEW, marketUri);
							try {
								UICommons.startActivity(MainScreen.this,
										marketIntent);
							} catch (ActivityNotFoundException e) {
								UICommons.showErrToast(MainScreen.this,
										getResources().getString(
												R.string.market_not_found_msg),
										Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,
										0,
										35);
							}
						}
					});
			builder.setNegativeButton(R.string.about_other_apps_txt,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							// Launch Market
							Uri marketUri = Uri
									.parse("market://search?q=pub:\"Sample Publisher\"");
							Intent marketIntent = new Intent(
									Intent.ACTION_VIEW, marketUri);
							try {
								UICommons.startActivity(MainScreen.this,
										marketIntent);
							} catch (ActivityNotFoundException e) {
								UICommons.showErrToast(MainScreen.this,
										getResources().getString(
												R.string.market_not_found_msg),
										Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,
										0,
										35);
							}
						}
					});

			alert = builder.create();
			alert.show();

			return true;

		case R.id.menu_id_nfc: {
			final AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
			builder2.setTitle(R.string.nfc_dwnld_dialog_title);
			builder2.setMessage(R.string.nfc_dwnld_dialog_msg);
			builder2.setCancelable(true);
			builder2.setIcon(android.R.drawable.ic_dialog_info);
			builder2.setPositiveButton(R.string.dialog_downl_map_ok_btn,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();

							// Launch Market
							Uri marketUri = Uri
									.parse("market://details?id=com.blogspot.dordenix.underground.other.nfc");
							Intent marketIntent = new Intent(
									Intent.ACTION_VIEW, marketUri);
							try {
								UICommons.startActivity(MainScreen.this,
										marketIntent);
							} catch (ActivityNotFoundException e) {
								UICommons.showErrToast(MainScreen.this,
										getResources().getString(
												R.string.market_not_found_msg),
										Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0,
										5);
							}
						}
					});
			builder2.setNegativeButton(R.string.dialog_downl_map_cancel_btn,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});
			final AlertDialog alert2 = builder2.create();
			alert2.show();

			return true;
		}
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	private float getRotatedMapZoom() {
		matrix.getValues(fmatrix);
		// Scale is clamped to minAllowedZoom from below; the matrix itself is left unchanged.
		return (fmatrix[Matrix.MSCALE_X] < minAllowedZoom) ? minAllowedZoom
				: fmatrix[Matrix.MSCALE_X];
	}

	private float getRotatedMapX() {
		matrix.getValues(fmatrix);
		// Map X at the screen centre: e.g. translate -300, width 480, scale 2 gives -(-300 - 240)
		// / 2 = 270.
		return (-1.0f) * (fmatrix[Matrix.MTRANS_X] - (screenWidth / 2))
				/ fmatrix[Matrix.MSCALE_X];
	}

	private float getRotatedMapY() {
		matrix.getValues(fmatrix);
		return (-1.0f) * (fmatrix[Matrix.MTRANS_Y] - (screenHeight / 2))
				/ fmatrix[Matrix.MSCALE_Y];
	}

	/**
	 * These conversions read the cached fmatrix, so they are only right after fmatrix was last
	 * filled from the current matrix.
	 */
	public float mapToScreenX(float xc) {
		return xc * fmatrix[Matrix.MSCALE_X] + fmatrix[Matrix.MTRANS_X];
	}

	public float mapToScreenY(float yc) {
		return yc * fmatrix[Matrix.MSCALE_Y] + fmatrix[Matrix.MTRANS_Y];
	}

	public int mapToScreenAbsX(float xc) {
		int[] scrXY = new int[2];
		// Adds the root view's screen offset, so the result is absolute on screen rather than
		// relative to the layout.
		mainRoot.getLocationOnScreen(scrXY);
		return (int) (Math.round(xc * fmatrix[Matrix.MSCALE_X]
				+ fmatrix[Matrix.MTRANS_X]) + scrXY[0]);
	}

	public int mapToScreenAbsY(float yc) {
		int[] scrXY = new int[2];
		mainRoot.getLocationOnScreen(scrXY);
		return (int) (Math.round(yc * fmatrix[Matrix.MSCALE_Y]
				+ fmatrix[Matrix.MTRANS_Y]) + scrXY[1]);
	}

	/**
	 * Inverse of mapToScreenX; a zero scale would divide by zero.
	 */
	public float screenToMapX(float x) {
		return (x - fmatrix[Matrix.MTRANS_X]) / fmatrix[Matrix.MSCALE_X];
	}

	public float screenToMapY(float y) {
		return (y - fmatrix[Matrix.MTRANS_Y]) / fmatrix[Matrix.MSCALE_Y];
	}

	private void enableSearchAnimation() {

		showSearchAni();
		if (searchAnimation != null)
			searchAnimation.startFlipping();
	}

	public void disableSearchAnimation() {

		moveToSearch = false;

		if (searchAnimation != null)
			searchAnimation.stopFlipping();
		hideSearchAni();

		// Stopping the search animation also clears the searched station and the address, so a
		// later search starts from nothing.
		app.setSearchStation(null);
		metroAddress = null;
	}

	void enableCurPosAnimation() {

		showCurPosAni();
		if (curPosAnimation != null)
			curPosAnimation.startFlipping();
	}

	public void disableCurPosAnimation() {

		if (curPosAnimation != null)
			curPosAnimation.stopFlipping();
		hideCurPosAni();

		// Отключить и тренировку
		app.setTraceRoute(false);
		app.setTraceRouteStartTime(0L);
		app.setTraceRouteEndTime(0L);

		if (curPosition != null) {
			// The follower timer is cancelled and dropped so it cannot keep moving the map after
			// following stops.
			curPosition.cancel2();
			curPosition = null;
		}
	}

}
