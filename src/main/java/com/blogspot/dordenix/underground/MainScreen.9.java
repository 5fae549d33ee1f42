package com.blogspot.dordenix.underground;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;

import com.blogspot.dordenix.underground.async.AsyncCallback;
import com.blogspot.dordenix.underground.async.BackgroundTaskExecutor;
import com.blogspot.dordenix.underground.async.tasks.LaTimetablesLoader;
import com.blogspot.dordenix.underground.async.tasks.LondonSchedulesLoader;
import com.blogspot.dordenix.underground.commons.Prefs;
import com.blogspot.dordenix.underground.commons.UICommons;
import com.blogspot.dordenix.underground.compatability.LocaleCpb;
import com.blogspot.dordenix.underground.compatability.ViewFlipperBugs;
import com.blogspot.dordenix.underground.enums.AlertedDialog;
import com.blogspot.dordenix.underground.enums.AnimationSpeed;
import com.blogspot.dordenix.underground.enums.AppPreference;
import com.blogspot.dordenix.underground.jaxb.MapPositionType;
import com.blogspot.dordenix.underground.jaxb.StationType;
import com.blogspot.dordenix.underground.jaxb.Way;
import com.blogspot.dordenix.underground.timers.MoveZoomAnimator;
import com.blogspot.dordenix.underground.timers.RouteFollowerTimer;
import com.blogspot.dordenix.underground.timers.ZoomButtons;
import com.blogspot.dordenix.underground.view.ClosedWalksPainter;
import com.blogspot.dordenix.underground.view.FavStationsPainter;
import com.blogspot.dordenix.underground.view.RoutePainter;
import java.util.ArrayList;
import java.util.List;

public final class MainScreen extends Activity
		implements View.OnTouchListener, AsyncCallback {

	public final PointF start = new PointF();

	public ImageView view = null;

	public ZoomButtons zoomButtonsHide = null;

	public ViewFlipperBugs searchAnimation = null;

	private ViewFlipperBugs curPosAnimation = null;

	public ImageView routeStartPoint = null;

	public ImageView routeFinishPoint = null;

	public boolean moveToSearch = false;

	public RoutePainter routePainter = null;

	FavStationsPainter favPainter = null;

	ClosedWalksPainter cwPainter = null;

	public Dialog alert = null;

	AnimationSpeed animSpeed = null;

	LocationManager gpsLm = null;

	LocationListener locationLis = null;

	private ImageView nearestStation = null;

	volatile ImageView goDirection = null;

	public ImageView tapCircle = null;

	int sensors = 0;

	volatile Bitmap directionPic = null;

	public RouteFollowerTimer curPosition = null;

	boolean foreground = false;

	int netTestCount = 0;

	private Bitmap mapBitmap = null;

	private long lastNavyCenterTime = 0;

	App app = null;

	public float normScale = 1f;

	private void clearBitmaps() {

		if (routePainter != null) {
			routePainter.destroy();
		}

		if (favPainter != null) {
			favPainter.clear2();
		}

		if (cwPainter != null) {
			cwPainter.clear2();
		}

		{
			if (mapBitmap != null) {
				mapBitmap.recycle();
				mapBitmap = null;
			}
		}

		if (tapCircle != null) {
			Bitmap bmp01 = tapCircle.getDrawingCache();
			if (bmp01 != null) {
				bmp01.recycle();
			}

			tapCircle.setImageBitmap(null);
			tapCircle.setImageDrawable(null);

			tapCircle = null;
		}

		if (goDirection != null) {
			Bitmap bmp01 = goDirection.getDrawingCache();
			if (bmp01 != null) {
				bmp01.recycle();
			}

			goDirection.setImageBitmap(null);
			goDirection.setImageDrawable(null);

			goDirection = null;
		}

		if (nearestStation != null) {
			Bitmap bmp01 = nearestStation.getDrawingCache();
			if (bmp01 != null) {
				bmp01.recycle();
			}

			nearestStation.setImageBitmap(null);
			nearestStation.setImageDrawable(null);

			nearestStation = null;
		}

		if (routeFinishPoint != null) {
			Bitmap bmp01 = routeFinishPoint.getDrawingCache();
			if (bmp01 != null) {
				bmp01.recycle();
			}

			routeFinishPoint.setImageBitmap(null);
			routeFinishPoint.setImageDrawable(null);

			routeFinishPoint = null;
		}

		if (routeStartPoint != null) {
			Bitmap bmp01 = routeStartPoint.getDrawingCache();
			if (bmp01 != null) {
				bmp01.recycle();
			}

			routeStartPoint.setImageBitmap(null);
			routeStartPoint.setImageDrawable(null);

			routeStartPoint = null;
		}

		if (directionPic != null) {
			directionPic.recycle();
			directionPic = null;
		}

		if (view != null) {
			Bitmap bmp01 = view.getDrawingCache();
			if (bmp01 != null) {
				bmp01.recycle();
			}

			view.setImageBitmap(null);
			view.setImageDrawable(null);

			view = null;
		}

		if (tapCircle != null) {
			Bitmap bmp01 = tapCircle.getDrawingCache();
			if (bmp01 != null) {
				bmp01.recycle();
			}

			tapCircle.setImageBitmap(null);
			tapCircle.setImageDrawable(null);

			tapCircle = null;
		}

		if (curPosAnimation != null) {
			curPosAnimation.stopFlipping();
			Bitmap bmp02 = curPosAnimation.getDrawingCache();
			if (bmp02 != null) {
				bmp02.recycle();
			}

			curPosAnimation = null;
		}

		if (searchAnimation != null) {
			searchAnimation.stopFlipping();
			Bitmap bmp03 = searchAnimation.getDrawingCache();
			if (bmp03 != null) {
				bmp03.recycle();
			}

			searchAnimation = null;
		}

	}

	public boolean isForeground() {
		return foreground;
	}

	public void showGsmStationSaveDlg(
			final StationType station) {
		if (station != null) {

			boolean existStation = false;

			if (app.getGsmStations().contains(station)
					|| app.getWifiStations().contains(station)) {
				existStation = true;
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(
					MainScreen.this);
			builder.setCancelable(true);
			builder.setIcon(R.drawable.ic_target);

			if (existStation) {
				builder.setTitle(R.string.im_here_del_title);
				builder.setMessage(R.string.im_here_del_msg);
				builder.setPositiveButton(
						R.string.im_here_del_dlg_overwrite_btn,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								if (view != null) {
									app.setAlertedDialog(AlertedDialog.NONE);
									netTestCount = 0;
									view.postDelayed(new Runnable() {
										public void run() {
											if (foreground) {
												boolean gsmSavedOk =
														runNetTest(station);
												boolean wifiSavedOk = false;
												if (app.getWifiState() > 0) {
													app
															.getS24Database()
															.putWifiStation(
																	station.getId()
																			.getId());
													wifiSavedOk = true;
												}
												if (!gsmSavedOk
														&& wifiSavedOk == false) {
													UICommons
															.showErrToast(
																	MainScreen.this,
																	getResources()
																			.getString(
																					R.string.save_gsm_station_bad_signal),
																	Gravity.TOP
																			| Gravity.LEFT,
																	5,
																	5);
												} else {
													UICommons
															.showWarnToast(
																	MainScreen.this,
																	getResources()
																			.getString(
																					R.string.save_gsm_station_saved_ok)
																			+ " "
																			+ station
																					.getName()
																					.getName(),
																	Gravity.TOP
																			| Gravity.LEFT,
																	5,
																	5);
												}
												fixCurrentPositionIfNeeded(station
														.getId()
														.getId());
											}
										}
									}, 200);
									dialog.dismiss();
								}
							}
						});
				builder.setNegativeButton(R.string.im_here_del_dlg_del_btn,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								app.getS24Database().deleteGsmStation(
										station.getId().getId());
								app.getS24Database().deleteWifiStation(
										station.getId().getId());
								app.setAlertedDialog(AlertedDialog.NONE);
								dialog.dismiss();
								UICommons.showErrToast(
										MainScreen.this,
										getResources().getString(
												R.string.im_here_deleted)
												+ " " + station.getName()
												.getName(),
										Gravity.TOP | Gravity.LEFT, 5, 5);
							}
						});
			} else {

				long showedTimes =
						Prefs.readLong(
								AppPreference.SET_SAVE_GSM_DLG_SHOWED_CNT,
								this);
				if (showedTimes > 10) {
					if (view != null) {
						app.setAlertedDialog(AlertedDialog.NONE);
						netTestCount = 0;
						view.postDelayed(new Runnable() {
							public void run() {
								if (foreground) {
									boolean gsmSavedOk =
											runNetTest(station);
									boolean wifiSavedOk = false;
									if (app.getWifiState() > 0) {
										app.getS24Database()
												.putWifiStation(station
														.getId().getId());
										wifiSavedOk = true;
									}
									if (!gsmSavedOk && wifiSavedOk == false) {
										UICommons
												.showErrToast(
														MainScreen.this,
														getResources()
																.getString(
																		R.string.save_gsm_station_bad_signal),
														Gravity.TOP
																| Gravity.LEFT,
														5, 5);
									} else {
										UICommons
												.showWarnToast(
														MainScreen.this,
														getResources()
																.getString(
																		R.string.save_gsm_station_saved_ok)
																+ " "
																+ station
																		.getName()
																		.getName(),
														Gravity.TOP
																| Gravity.LEFT,
														5, 5);
									}
									fixCurrentPositionIfNeeded(
											station.getId().getId());
								}
							}
						}, 200);
					}
					return;
				}

				SharedPreferences prefs =
						PreferenceManager.getDefaultSharedPreferences(this);
				prefs.edit().putLong(
						AppPreference.SET_SAVE_GSM_DLG_SHOWED_CNT
								.getValue(),
						showedTimes + 1).commit();
				builder.setTitle(R.string.dlg_im_here_title);
				builder.setMessage(R.string.dlg_im_here_msg);
				builder.setPositiveButton(R.string.btn_save_gsm_station,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								if (view != null) {
									app.setAlertedDialog(AlertedDialog.NONE);
									netTestCount = 0;
									view.postDelayed(new Runnable() {
										public void run() {
											if (foreground) {
												boolean gsmSavedOk =
														runNetTest(station);
												boolean wifiSavedOk = false;
												if (app.getWifiState() > 0) {
													app
															.getS24Database()
															.putWifiStation(station
																	.getId()
																	.getId());
													wifiSavedOk = true;
												}
												if (!gsmSavedOk
														&& wifiSavedOk == false) {
													UICommons
															.showErrToast(
																	MainScreen.this,
																	getResources()
																			.getString(
																					R.string.save_gsm_station_bad_signal),
																	Gravity.TOP
																			| Gravity.LEFT,
																	5,
																	5);
												} else {
													UICommons
															.showWarnToast(
																	MainScreen.this,
																	getResources()
																			.getString(
																					R.string.save_gsm_station_saved_ok)
																			+ " "
																			+ station
																					.getName()
																					.getName(),
																	Gravity.TOP
																			| Gravity.LEFT,
																	5,
																	5);
												}
												fixCurrentPositionIfNeeded(station
														.getId()
														.getId());
											}
										}
									}, 200);
									dialog.dismiss();
								}
							}
						});
				builder.setNegativeButton(R.string.dialog_downl_map_cancel_btn,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								app
										.setAlertedDialog(AlertedDialog.NONE);
								dialog.dismiss();
							}
						});
			}

			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					app.setAlertedDialog(AlertedDialog.NONE);
					dialog.dismiss();
				}
			});
			alert = builder.create();
			app
					.setAlertedDialog(AlertedDialog.DLG_SEL_NEAREST_STAT);
			alert.show();
		}
	}

	boolean runNetTest(StationType station) {
		boolean saved = true;
		if (app.isLastGsmOkForSave()) {
			List<Integer> cellIds = new ArrayList<Integer>();
			List<Integer> lacIds = new ArrayList<Integer>();
			cellIds.add(app.getLastCid());
			lacIds.add(app.getLastLac());
			app.getS24Database().putGsmStation(station.getId().getId(), cellIds,
					lacIds, true);

		} else {
			saved = false;
		}
		return saved;
	}

	private void fixCurrentPositionIfNeeded(long stationId) {
		if (app.isTraceRoute()) {
			app.goodSignalCounter = 0;
			app.badSignalCounter = 0;
			app.fixNavyPositionToStation(stationId,
					System.currentTimeMillis(), true);
		}
	}

	public void showInTitle() {
		Way route = app.getSelectedRoute();
		if (route == null) {
			UICommons.updateStatusBar(this, app.getCity()
					.getName().getName(), null, null, null);
		} else {
			Long routeTime = route.getRouteTimeSecs();
			Integer routeWalks =
					app.getSelectedRoute()
							.getRouteTransitWalksCount();
			List<Way> allRoutes = app.getRoutes();
			int curRouteNum = allRoutes.indexOf(route) + 1;
			int totalRoutesNums = allRoutes.size();

			String humanTime =
					(routeTime / 60L % 60L > 9 ? "" : "0")
							+ Long
									.valueOf(
											routeTime / 60L % 60L)
									.toString()
							+ ':'
							+ (routeTime % 60 > 9 ? "" : "0")
							+ Long.valueOf(routeTime % 60).toString();
			if (routeTime / 60L > 59L) {
				humanTime =
						(routeTime / 60L / 60L)
								+ ":" + humanTime;
			}

			UICommons.updateStatusBar(this, null, humanTime,
					routeWalks.toString(),
					String.valueOf(curRouteNum) + "("
							+ String.valueOf(
									totalRoutesNums) + ")");
		}
	}

	private void postCreateComplete() {

		Bundle bun = getIntent().getExtras();

		if (bun != null
				&& bun.getBoolean("build_route")) {
			if (app.getFromStation() != null
					&& app.getToStation() != null) {
				boolean newTask =
						app.lastIntentTimestamp < bun
								.getLong("timeStamp");
				if (newTask && view != null) {
					app.lastIntentTimestamp =
							bun.getLong("timeStamp");
					if (foreground) {
						enableRouteStartPoint();
						enableRouteFinishPoint();
						buildRouteIfNeeded(false);
					}
				}
			}
		}

		if (!app.isAutodetectedStartGsmPoint
				&& Prefs.readBoolean(
						AppPreference.SET_AUTO_ROUTE_START_POINT_ON_GSM,
						this)) {
			app.isAutodetectedStartGsmPoint = true;
			netTestCount = 0;
			view.postDelayed(new Runnable() {
				public void run() {
					if (foreground) {
						initStartPoint(app);
					}
				}
			}, 500L);
		}

		if (bun != null
				&& bun.getLong("ttId") != 0
				&& bun.getString("ttName") != null
				&& view != null) {
			if (app.lastIntentTimestamp < bun
					.getLong("timeStamp")) {
				app.lastIntentTimestamp =
						bun.getLong("timeStamp");
				if (foreground) {
					long ttStId =
							bun.getLong("ttId");

					StationType ttSt = app.getIdxStationById(ttStId);
					app.setClickedStation(ttSt);
					if (ttSt != null) {
						if (LocaleCpb.isLondon(app)) {
							showProgressDlg(R.string.please_wait);
							LondonSchedulesLoader dcdl =
									new LondonSchedulesLoader(this,
											ttSt);
							BackgroundTaskExecutor bte =
									new BackgroundTaskExecutor();
							bte.execute(new AsyncCallback[] {dcdl});
						} else if (LocaleCpb.isLosAngeles(app)) {
							showProgressDlg(R.string.please_wait);
							LaTimetablesLoader ltl =
									new LaTimetablesLoader(this,
											ttStId);
							BackgroundTaskExecutor bte =
									new BackgroundTaskExecutor();
							bte.execute(new AsyncCallback[] {ltl});
						}
					}
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

		overridePendingTransition(R.anim.fade_in, R.anim.disappear);

	}

	void postEachResume() {
		if (app.isTraceRoute()) {

			if (curPosition == null && view != null) {
				if (foreground) {
					enableCurPosAnimation();
					curPosition =
							new RouteFollowerTimer(MainScreen.this, app
									.getNavyRoute(), true, null);
					curPosition.start();
					if (gpsLm == null || locationLis == null) {
						app.setListenGps(false);
						gpsOnOff(true);
					}
				}
			} else {
				if (curPosAnimation != null && !curPosAnimation.isFlipping()) {
					curPosAnimation.startFlipping();
				}
				showCurPosAni();
			}

			if (lastNavyCenterTime + 5000 < System.currentTimeMillis()) {
				final MapPositionType navyXy =
						RouteFollowerTimer.getNavyPointMapXY(app);

				if (navyXy != null) {
					if (foreground) {
						lastNavyCenterTime = System.currentTimeMillis();
						MoveZoomAnimator mza =
								new MoveZoomAnimator(this, normScale, navyXy
										.getX().longValue(), navyXy
										.getY().longValue(), animSpeed, null, null, null);
						zoomButtonsHide.cancel2();
						mza.start();
						moveToSearch = false;
					}
				}
			}
		}

		final StationType stat = app.getSearchStation();

		if (stat != null) {
			if (moveToSearch && view != null) {
				view.postDelayed(new Runnable() {
					public void run() {
						if (foreground) {
							MoveZoomAnimator mza =
									new MoveZoomAnimator(MainScreen.this,
											normScale, stat
													.getMap().getX().longValue(),
											stat.getMap()
													.getY().longValue(), animSpeed,
											null, null, null);
							zoomButtonsHide.cancel2();
							mza.start();
							enableSearchAnimation();
						}
					}
				}, 350);
				moveToSearch = false;
			} else {
				// Animated flying circle above the point
				enableSearchAnimation();
			}
		}

		if (app.isListenGps()) {
			if (sensors > 0 || app.isTraceRoute()) {
				// GPS stays on in the background
			} else {
				app.setListenGps(false);
				gpsOnOff(true);
			}
		}
	}

	public void locateMe() {
		view.postDelayed(new Runnable() {
			public void run() {
				if (foreground) {
					initStartPoint(app);
				}
			}
		}, 250L);
		gpsOnOff(false);
	}

	public static int fixDensity(int badDpi) {
		if (badDpi == 213) {
			return 240;
		}
		return badDpi;
	}

}
