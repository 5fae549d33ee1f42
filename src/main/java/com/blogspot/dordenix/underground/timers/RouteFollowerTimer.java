package com.blogspot.dordenix.underground.timers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.view.Gravity;

import com.blogspot.dordenix.underground.App;
import com.blogspot.dordenix.underground.MainScreen;
import com.blogspot.dordenix.underground.R;
import com.blogspot.dordenix.underground.commons.Prefs;
import com.blogspot.dordenix.underground.commons.UICommons;
import com.blogspot.dordenix.underground.enums.AppPreference;
import com.blogspot.dordenix.underground.enums.TouchState;
import com.blogspot.dordenix.underground.jaxb.IdType;
import com.blogspot.dordenix.underground.jaxb.MapPositionType;
import com.blogspot.dordenix.underground.jaxb.Way;
import com.blogspot.dordenix.underground.services.RouteTracker;
import com.blogspot.dordenix.underground.view.RoutePainterWorkArounds;

import java.util.ArrayList;
import java.util.List;

/**
 * Отслеживание передвижения пользователя, согласно построенному маршруту, а так же различные действия с замеренной GSM-станцией
 */
public final class RouteFollowerTimer extends CountDownTimer implements NavyEvent {

  /**
   * Приложение
   */
  private final App app;

  /**
   * RouteTracker поведение
   */
  private final RouteTracker rt;

  /**
   * RoutePainterWorkArounds поведение
   */
  private final RoutePainterWorkArounds wa;

  /**
   * Был ли отменен таймер
   */
  private boolean canceled = false;

  /**
   * Степень оповещения классом MainScreen, выход/пересадка(0), за 2 станция до выхода(1), за 1 станция до выхода(2), выход на след.станции(3) ...
   */
  private int vibrateNum = -1;

  /**
   * Последняя предыдущая точка для пересадки
   */
  private IdType lastTransition = null;

  /**
   * Паттерн вибрации
   */
  private final long[] shortVibro = new long[] { 75, 75, 75, 75, 75, 75 };

  /**
   * The 75 ms pulses come in groups of six, with 750 ms pauses between groups: short is one group,
   * normal is three, long is four.
   */
  private final long[] normalVibro = new long[] { 75, 75, 75, 75, 75, 75, 750, 75, 75, 75, 75, 75, 75, 750, 75, 75, 75, 75, 75, 75 };

  private final long[] longVibro = new long[] { 75, 75, 75, 75, 75, 75, 750, 75, 75, 75, 75, 75, 75, 750, 75, 75, 75, 75, 75, 75,
      750, 75, 75, 75, 75, 75, 75 };

  /**
   * Момент создания таймера (трей-оповещения не выдаются в первые 3 секунды после него)
   */
  private final long startTime = System.currentTimeMillis();

  /**
   * MainScreen или RouteTracker могут быть null
   */
  private final MainScreen ms;


  /**
   * Таймер обновления инфы по передвижению на маршруте.
   * @param ctx            активити, в которой запускается
   * @param curRoute       маршрут, по которому идет движение
   * @param resume         подкладывание в таймер нового маршрута, для случая, когда старый есть
   * @param tracker        сервис, запускающий RouteFollowerTimer
   */
  public RouteFollowerTimer(final MainScreen ctx, final Way curRoute, final boolean resume, final RouteTracker tracker) {
    // The countdown lasts three times the planned route time, so a route of 600 s gives 1 800 000
    // ms with a tick every 1.5 s. A null route gets a 1 s timer that clears tracing state at once.
    super(curRoute == null ? 1000 : 3L * curRoute.getRouteTimeSecs().longValue() * 1000L, 1500);
    vibrateNum = -1;
    ms = ctx;
    rt = tracker;
    // At least one of ms or tracker must be non-null, or this line throws.
    app = ms != null ? (App) ms.getApplication() : (App) rt.getApplication();
    if (curRoute == null) {
      canceled = true;
      app.setTraceRoute(false);
      app.setTraceRouteStartTime(0);
      app.setTraceRouteEndTime(0);
      app.setNavyRoute(null);
      wa = null;
      app.releasePower();
    } else {
      // On resume the navigation state already in App is kept, so a running route is not restarted
      // or re-copied.
      if (!resume) {
        app.goodSignalCounter = 0;
        app.badSignalCounter = 0;
        app.lastStation = curRoute.getFirst();
        // The timer works on its own copy of the route, so later changes to curRoute do not shift
        // the tracked positions.
        app.setNavyRoute(curRoute.deepCopy(app.getCurCity())); //делаем копию маршрута
        app.setTraceRoute(true);
        app.setTraceRouteStartTime(System.currentTimeMillis());
        app.setTraceRouteEndTime(curRoute.getRouteTimeSecs() * 1000L + System.currentTimeMillis());
      }
      // Map waypoints are used only when there is a screen; the tray-only service does no drawing.
      wa = ms != null ? app.getWa() : null;
    }
  }

  @Override
  public void onTick(final long millisUntilFinished) {
    if (!app.isTraceRoute()) {
      cancel2();
    }
    // Thirty seconds past the planned end, tracking stops even if the long countdown is still
    // running.
    if (System.currentTimeMillis() > app.getTraceRouteEndTime() + 30000) { //30 сек запаса после расчетного окончания маршрута
      if (rt != null) {
        rt.stopSelf();
      }
      cancel2();
    }
    // This is checked after the two possible cancel2() calls, so a stopped route does no more
    // position work in the same tick.
    if (!canceled) {
      final MapPositionType mpt = getCurTimeXY();
      // Past the planned end, this tick still updates the position, but later ticks stop.
      if (System.currentTimeMillis() > app.getTraceRouteEndTime()) {
        canceled = true;
      }
      testGsmSignal();
      if (ms != null && ms.isForeground()) {
        ms.updateCurrentPosition(mpt);
      }
      if (rt != null) {
        rt.updateTrayProgress();
      }
    }
  }

  @Override
  public void onFinish() {
    if (!app.isTraceRoute()) {
      cancel2();
    }
    if (!canceled) {
      final MapPositionType mpt = getCurTimeXY();
      testGsmSignal();
      if (ms != null && ms.isForeground()) {
        ms.updateCurrentPosition(mpt);
      }
      if (rt != null) {
        rt.updateTrayProgress();
      }
    }
    // Tracking state in App is not reset here, only the service is stopped and power released;
    // cancel2() does the full reset.
    canceled = true;
    if (rt != null) {
      rt.stopSelf();
    }
    app.releasePower();
  }

  /**
   * Останов таймера со сбросом состояния слежения за маршрутом
   */
  public void cancel2() {
    // This clears the global tracking state as well, unlike cancel3(), which only stops this timer
    // instance.
    canceled = true;
    app.setTraceRoute(false);
    app.setTraceRouteStartTime(0);
    app.setTraceRouteEndTime(0);
    cancel();
    app.lastStation = null;
    app.goodSignalCounter = 0;
    app.badSignalCounter = 0;
    app.releasePower();
  }

  /**
   * Когда отработаем переключение активити без полного уничожения таймера
   */
  public void cancel3() {
    // This leaves App tracing data untouched, so a new timer created with resume=true can carry on
    // the same route.
    canceled = true;
    cancel();
  }

  /**
   * Принудительное обновление текущей позиции на экране
   */
  public void forceUpdate() {
    if (app.isTraceRoute()) {
      // ms must be non-null here; this is only meant to be called on a timer created with a
      // screen.
      ms.updateCurrentPosition(getCurTimeXY());
    }
  }

  /**
   * Получаем координаты тек.точки
   */
  private MapPositionType getCurTimeXY() {
    long sumTime = 0;
    final long followTime = System.currentTimeMillis() - app.getTraceRouteStartTime();
    Way cur = app.getNavyRoute().getFirst();
    // This walks the legs while their summed durations are still behind the elapsed time. cur ends
    // as the first point reached after now, or null once the route is over.
    while ((cur != null) && sumTime < followTime) { //находим искомый переезд (или переход)
      if (cur.getNextGoTime() != null) {
        sumTime += cur.getNextGoTime() * 1000L;
      }
      cur = cur.getNext();
    }
    final MapPositionType rv;
    if (cur == null) { //если мы "упали" в бесконечную сумму времени, то находимся на последней станции
      final Way tmp = app.getNavyRoute().getLast();
      // app.lastStation must be non-null here. The constructor sets it on a fresh start, and
      // cancel2() clears it.
      if (!tmp.getStation().equals(app.lastStation.getStation())) {
        app.lastStation = tmp;
        onTimerStation(); //обновление данных
      }
      rv = tmp.getStation().getMap();
    } else {
      final Way onePoint = cur.getPrevious();
      // onTimerStation() fires only when the current station changes, not on every tick.
      if (!onePoint.getStation().equals(app.lastStation.getStation())) {
        app.lastStation = onePoint;
        onTimerStation();
      }
      final long betweenPointsTime = onePoint.getNextGoTime() * 1000L; //время в пути между двумя точками
      // Example: a 120 s leg where the cumulative sum overshoots now by 30 s gives 90 000 ms done,
      // so the fraction is 0.75.
      final long curBetweenPointsTime = betweenPointsTime - (sumTime - followTime); //сколько проехали от начала переезда
      final float lastBetweenPercents = ((float) curBetweenPointsTime) / betweenPointsTime; //и когда - в процентах
      List<MapPositionType> waPoints = null;
      if (wa != null) {
        waPoints = wa.getAdditionalWaPoints(onePoint.getStation().getId().getId(), cur.getStation().getId().getId());
      }
      // Alerts are only checked while the map is in TouchState.NONE. They are not queued, so one
      // station may go unannounced.
      if (ms == null || ms.mode == TouchState.NONE) { //не дергаем пользователя, если у него открыта менюха
        // vibrateNum only rises, so each of the exit alerts 3, 2 and 1 fires at most once. Because
        // the checks run from 3 down to 1, a later stage blocks the earlier ones.
        if (vibrateNum < 3 && cur.getStation().equals(cur.getLast().getStation())) {
          vibrateNum = 3;
          if (ms != null) {
            displayNotify(3);
          } else if (rt != null) {
            trayAndVibroNotify(3);
          }
        }
        // This assumes the last point has a previous one, meaning the route has at least two
        // points.
        if (vibrateNum < 2 && cur.getStation().equals(cur.getLast().getPrevious().getStation())) {
          vibrateNum = 2;
          if (ms != null) {
            displayNotify(2);
          } else if (rt != null) {
            trayAndVibroNotify(2);
          }
        }
        if (vibrateNum < 1 && cur.getLast().getPrevious().getPrevious() != null
            && cur.getStation().equals(cur.getLast().getPrevious().getPrevious().getStation())) {
          vibrateNum = 1;
          if (ms != null) {
            displayNotify(1);
          } else if (rt != null) {
            trayAndVibroNotify(1);
          }
        }
        // lastTransition keeps the same transfer station from being announced on every tick.
        if (!cur.getStation().getId().equals(lastTransition) && cur.getNextWalkTransit() != null && cur.getNextWalkTransit()) {
          lastTransition = cur.getStation().getId();
          if (ms != null) {
            displayNotify(0);
          } else if (rt != null) {
            trayAndVibroNotify(0);
          }
        }
      }
      // Within the service no coordinates are needed, so null is returned and callers there must
      // ignore it.
      if (rt != null) {
        rv = null;
      } else if (waPoints != null && !waPoints.isEmpty()) {
        final int waCount = waPoints.size() + 1; //количество точек, для которых строится вспомогательная точка
        final float waLineWeight = 100.0f / waCount; //вес процентной доли линии между начальной-конечной точкой в общем между ними
        // Example: with 3 waypoints, waCount is 4 and the weight is 25. A fraction of 0.6 gives
        // 60/25+1, which is segment 3. Because the weight is truncated to an int, the result can
        // exceed waCount, and that is why it is clamped below.
        int curWaLine = ((int) (100.0f * lastBetweenPercents)) / ((int) waLineWeight) + 1; //в какой линии мы находимся между двумя точками
        if (curWaLine > waCount) { //ошибка расчета для последней вспомогательной точки
          curWaLine = waCount;
        }
        MapPositionType firstMap, map;
        if (curWaLine == 1) { //нулевая вспомогательная точка - это первая станция
          firstMap = onePoint.getStation().getMap();
        } else {
          // Segment n starts at waypoint n-2, since segment 1 starts at the departure station.
          firstMap = waPoints.get(curWaLine - 2);
        }
        if (curWaLine == waCount) { //для последней ли
          map = cur.getStation().getMap();
        } else {
          map = waPoints.get(curWaLine - 1);
        }
        final long x1 = firstMap.getX(), //находим координаты отрезка, на котором находится тек.точка
            y1 = firstMap.getY();
        final long x2 = map.getX(), //..
            y2 = map.getY();
        final long dx = x2 - x1; //и ширину-высоту этого отрезка
        final long dy = y2 - y1;
        // This rescales the leg fraction to a position within the segment. Example: 0.6/0.25 - 2 =
        // 0.4 of the way along segment 3.
        final float kx = (dx * (lastBetweenPercents / (waLineWeight / 100.0f) - (curWaLine - 1))); //и находим коэф-т, на котором находится тек.точка на этом отрезке
        final float ky = (dy * (lastBetweenPercents / (waLineWeight / 100.0f) - (curWaLine - 1))); //..
        final long x0 = x1 + (long) kx; //и находим искомые текущие координаты
        final long y0 = y1 + (long) ky; //..
        rv = new MapPositionType();
        rv.setX(x0);
        rv.setY(y0);
      } else {
        final long x1 = onePoint.getStation().getMap().getX(), //находим координаты отрезка, на котором находится тек.точка
            y1 = onePoint.getStation().getMap().getY();
        final long x2 = cur.getStation().getMap().getX(), //..
            y2 = cur.getStation().getMap().getY();
        final long dx = x2 - x1; //и ширину-высоту этого отрезка
        final long dy = y2 - y1;
        final float kx = (dx * lastBetweenPercents); //и находим коэф-т, на котором находится тек.точка на этом отрезке
        final float ky = (dy * lastBetweenPercents); //..
        final long x0 = x1 + (long) kx; //и находим искомые текущие координаты
        final long y0 = y1 + (long) ky; //..
        rv = new MapPositionType();
        rv.setX(x0);
        rv.setY(y0);
      }
    }
    return rv;
  }

  /**
   * Вибрация и трей-оповещение
   * @param reason причина оповещения
   */
  private void trayAndVibroNotify(final int reason) {
    // Tray and vibration alerts are suppressed for the first 3 s after the timer is created, so
    // creating the timer does not trigger one at once.
    if (startTime + 3000 <= System.currentTimeMillis()) {
      // When SET_1_ST_REMINDER is on, only transfer (0), exit-next (3) and finish (4) alerts get
      // through. displayNotify applies the same rule.
      if (!(Prefs.readBoolean(AppPreference.SET_1_ST_REMINDER, app.getApplicationContext()) && reason != 0 && reason != 3 && reason != 4)) {
        final Vibrator vibro = (Vibrator) rt.getSystemService(Context.VIBRATOR_SERVICE);
        final NotificationManager tray = (NotificationManager) rt.getSystemService(Context.NOTIFICATION_SERVICE);
        final CharSequence notifyTitle;
        final CharSequence notifyText;
        final Context context = rt.getApplicationContext();
        final Intent notificationIntent = new Intent(rt, MainScreen.class);
        final long notifyTime = System.currentTimeMillis();
        final PendingIntent contentIntent = PendingIntent.getActivity(rt, 0, notificationIntent, 0);
        final int icoId = R.drawable.ic_list_walk;
        final Notification notification = new Notification(icoId, rt.getResources().getString(R.string.navy_tray_label), notifyTime);
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        notification.flags = notification.flags | Notification.FLAG_SHOW_LIGHTS;
        if (app.isSpeakingEngineOk()) {
          // Voice replaces the notification sound only when the speech engine is ready.
          sayIfNeeded(reason);
        } else {
          notification.defaults = notification.defaults | Notification.DEFAULT_SOUND;
        }
        notifyTitle = rt.getResources().getString(R.string.navy_tray_text_title);
        switch (reason) {
          case 0:
            vibro.vibrate(longVibro, -1);
            notifyText = rt.getResources().getString(R.string.navy_tray_text_transit);
            notification.ledARGB = 0xffff0000;
            notification.ledOnMS = 300;
            notification.ledOffMS = 1000;
            break;
          case 1:
            vibro.vibrate(shortVibro, -1);
            notifyText = rt.getResources().getString(R.string.navy_tray_text_2_st_left);
            notification.ledARGB = 0xff00ff00;
            notification.ledOnMS = 300;
            notification.ledOffMS = 1000;
            break;
          case 2:
            vibro.vibrate(normalVibro, -1);
            notifyText = rt.getResources().getString(R.string.navy_tray_text_1_st_left);
            notification.ledARGB = 0xff0000ff;
            notification.ledOnMS = 300;
            notification.ledOffMS = 1000;
            break;
          case 3:
            vibro.vibrate(longVibro, -1);
            notifyText = rt.getResources().getString(R.string.navy_tray_text_0_st_left);
            notification.ledARGB = 0xffff0000;
            notification.ledOnMS = 300;
            notification.ledOffMS = 1000;
            break;
          case 4:
            vibro.vibrate(longVibro, -1);
            notifyText = rt.getResources().getString(R.string.speach_engine_finish_station);
            notification.ledARGB = 0xffff0000;
            notification.ledOnMS = 300;
            notification.ledOffMS = 1000;
            break;
          default:
            // An unknown reason returns before notify(), so nothing is posted, although vibration
            // may not have started either.
            return;
        }
        notification.setLatestEventInfo(context, notifyTitle, notifyText, contentIntent);
        // Every alert uses id 0, so a new one replaces the previous tray entry.
        tray.notify(0, notification);
      }
    }
  }

  /**
   * Демонстрация пользователю окна с информацией о следующей станции поездки
   * @param reason причина оповещения
   */
  private void displayNotify(final int reason) {
    if (!Prefs.readBoolean(AppPreference.SET_1_ST_REMINDER, app.getApplicationContext()) || reason == 0 || reason == 3 || reason == 4) {
      switch (reason) {
        case 0:
          UICommons.showErrToast(ms, ms.getResources().getString(R.string.navy_next_transition), Gravity.LEFT | Gravity.TOP, 5, 5);
          break;
        case 1:
          UICommons.showWarnToast(ms, ms.getResources().getString(R.string.navy_exit_before_2), Gravity.LEFT | Gravity.TOP, 5, 5);
          break;
        case 2:
          UICommons.showInfoToast(ms, ms.getResources().getString(R.string.navy_exit_before_1), Gravity.LEFT | Gravity.TOP, 5, 5);
          break;
        case 3:
          UICommons.showErrToast(ms, ms.getResources().getString(R.string.navy_exit_next), Gravity.LEFT | Gravity.TOP, 5, 5);
          break;
        case 4:
          UICommons.showErrToast(ms, ms.getResources().getString(R.string.speach_engine_finish_station), Gravity.LEFT | Gravity.TOP, 5, 5);
          break;
        default:
          break;
      }
    }
  }

  /**
   * @param reason нужно ли голосовое оповещение или нет
   */
  private void sayIfNeeded(final int reason) {
    // Unlike the tray rule, reason 4 is not exempt here, so with the setting on the finish alert
    // is not spoken from this path. onTimerStation speaks it separately.
    if (!(Prefs.readBoolean(AppPreference.SET_1_ST_REMINDER, app.getApplicationContext()) && reason != 0 && reason != 3)) {
      // The station name is always spoken first, from app.lastStation, which getCurTimeXY updated
      // just before this call.
      app.sayByVoice(app.getSpeakText(R.string.speach_engine_station) + " " + app.lastStation.getStation().getName().getName() + ".");
      switch (reason) {
        case 0:
          app.sayByVoice(app.getSpeakText(R.string.navy_next_transition));
          break;
        case 1:
          app.sayByVoice(app.getSpeakText(R.string.navy_exit_before_2));
          break;
        case 2:
          app.sayByVoice(app.getSpeakText(R.string.navy_exit_before_1));
          break;
        case 3:
          app.sayByVoice(app.getSpeakText(R.string.navy_exit_next));
          break;
        default:
          break;
      }
    }
  }

  @Override
  public void onTimerStation() {
    // Reaching a point with no successor means arrival at the destination.
    if (app.lastStation.getNext() == null) {
      if (ms != null) {
        displayNotify(4);
      } else if (rt != null) {
        trayAndVibroNotify(4);
      }
      app.sayByVoice(app.getSpeakText(R.string.speach_engine_finish_station));
    }
    app.initTimerTimestamp();
  }

  @Override
  public void onGsmStation() {
    final List<Integer> cellIds = new ArrayList<Integer>();
    cellIds.add(app.getLastCid());
    final List<Integer> lacIds = new ArrayList<Integer>();
    lacIds.add(app.getLastLac());
    final List<Integer> asus = new ArrayList<Integer>();
    asus.add(app.getLastAsu());
    final Long gsmStationId = app.getS24Database().getGsmStationId(cellIds, lacIds, asus);
    if (gsmStationId != null) {
      // The position is re-fixed to the same station only when ASU is above 20. Otherwise it is
      // fixed only when the station changes.
      if (app.lastFixedStationId != gsmStationId.longValue() || app.getLastAsu() > 20) { //новая станция или сильный сигнал - фиксируем позицию
        app.fixNavyPositionToStation(gsmStationId, System.currentTimeMillis(), false);
      }
    }
    app.initGsmTimestamp();
  }

  private void testGsmSignal() {
    // если в wifi находимся, то проверяем ids wifi и, если нашли — позиция = этой станции
    if (app.getWifiState() > 0) {
      // A wifi state above 1 is treated like a strong GSM signal: the position is re-fixed even
      // when the station matches the last fix.
      final Long wifiStationId = app.getS24Database().getWifiStationId();
      if (wifiStationId != null) {
        if (app.lastFixedStationId != wifiStationId.longValue() || app.getWifiState() > 1) {
          app.fixNavyPositionToStation(wifiStationId, System.currentTimeMillis(), false);
        }
      }
    }
    if (app.isLastGsmOk()) {
      app.goodSignalCounter++;
      app.badSignalCounter = 0;
      // Example: the sixth good tick in a row triggers onGsmStation() and the streak starts again
      // from zero.
      if (app.goodSignalCounter > 5) { // больше 5 проверок подряд с сигналом - привязываемся к станции
        app.goodSignalCounter = 0;
        onGsmStation();
      }
    } else {
      app.badSignalCounter++;
      app.goodSignalCounter = 0;
      // The bad counter only wraps back to 0 after four in a row. Nothing else reads it here.
      if (app.badSignalCounter > 3) { // сброс счетчика плохого сигнала
        app.badSignalCounter = 0;
      }
    }
  }

  /**
   * Получаем координаты точки на маршруте
   */
  public static MapPositionType getNavyPointMapXY(final App app) {
    // This does the same time walk and interpolation as getCurTimeXY but has no side effects: no
    // alerts and no change to lastStation. Keep the two in step.
    long sumTime = 0;
    final long followTime = System.currentTimeMillis() - app.getTraceRouteStartTime();
    Way cur = app.getNavyRoute().getFirst();
    while ((cur != null) && sumTime < followTime) { //находим искомый переезд (или переход)
      if (cur.getNextGoTime() != null) {
        sumTime += cur.getNextGoTime() * 1000l;
      }
      cur = cur.getNext();
    }
    final MapPositionType rv;
    if (cur == null) { //если мы "упали" в бесконечную сумму времени, то находимся на последней станции
      final Way tmp = app.getNavyRoute().getLast();
      rv = tmp.getStation().getMap();
    } else {
      final Way onePoint = cur.getPrevious();
      final long betweenPointsTime = onePoint.getNextGoTime() * 1000L; //время в пути между двумя точками
      final long curBetweenPointsTime = betweenPointsTime - (sumTime - followTime); //сколько проехали от начала переезда
      final float lastBetweenPercents = ((float) curBetweenPointsTime) / betweenPointsTime; //и когда - в процентах
      List<MapPositionType> waPoints = null;
      if (app.getWa() != null) {
        waPoints = app.getWa().getAdditionalWaPoints(onePoint.getStation().getId().getId(), cur.getStation().getId().getId());
      }
      if (waPoints != null && !waPoints.isEmpty()) {
        final int waCount = waPoints.size() + 1; //количество точек, для которых строится вспомогательная точка
        final float waLineWeight = 100f / waCount; //вес процентной доли линии между начальной-конечной точкой в общем между ними
        int curWaLine = ((int) (100f * lastBetweenPercents)) / (int) waLineWeight + 1; //в какой линии мы находимся между двумя точками
        if (curWaLine > waCount) { //ошибка расчета для последней вспомогательной точки
          curWaLine = waCount;
        }
        MapPositionType firstMap, map;
        if (curWaLine == 1) { //нулевая вспомогательная точка - это первая станция
          firstMap = onePoint.getStation().getMap();
        } else {
          firstMap = waPoints.get(curWaLine - 2);
        }
        if (curWaLine == waCount) { //для последней ли
          map = cur.getStation().getMap();
        } else {
          map = waPoints.get(curWaLine - 1);
        }
        final long x1 = firstMap.getX(), //находим координаты отрезка, на котором находится тек.точка
            y1 = firstMap.getY();
        final long x2 = map.getX(), //..
            y2 = map.getY();
        final long dx = x2 - x1; //и ширину-высоту этого отрезка
        final long dy = y2 - y1;
        final float kx = (dx * (lastBetweenPercents / (waLineWeight / 100f) - (curWaLine - 1))); //и находим коэф-т, на котором находится тек.точка на этом отрезке
        final float ky = (dy * (lastBetweenPercents / (waLineWeight / 100f) - (curWaLine - 1))); //..
        final long x0 = x1 + (long) kx; //и находим искомые текущие координаты
        final long y0 = y1 + (long) ky; //..
        rv = new MapPositionType();
        rv.setX(x0);
        rv.setY(y0);
      } else {
        final long x1 = onePoint.getStation().getMap().getX(), //находим координаты отрезка, на котором находится тек.точка
            y1 = onePoint.getStation().getMap().getY();
        final long x2 = cur.getStation().getMap().getX(), //..
            y2 = cur.getStation().getMap().getY();
        final long dx = x2 - x1; //и ширину-высоту этого отрезка
        final long dy = y2 - y1;
        final float kx = (dx * lastBetweenPercents); //и находим коэф-т, на котором находится тек.точка на этом отрезке
        final float ky = (dy * lastBetweenPercents); //..
        final long x0 = x1 + (long) kx; //и находим искомые текущие координаты
        final long y0 = y1 + (long) ky; //..
        rv = new MapPositionType();
        rv.setX(x0);
        rv.setY(y0);
      }
    }
    return rv;
  }

}
