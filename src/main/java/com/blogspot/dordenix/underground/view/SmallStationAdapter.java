/*
 * Binds StationType items to compact list rows, reusing inflated rows through a ViewHolder kept in
 * the view tag. A row with a blank station name shows a line label. Otherwise it shows the station
 * name plus one of two things: a signed duration and a clock time per station when a times list
 * was given, or an expandable description from getFavName. When the app is tracing the selected
 * route, durations count down from the trace start and turn red once passed. Icons are resolved
 * from the station's icon name through Painter.
 */
package com.blogspot.dordenix.underground.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.blogspot.dordenix.underground.App;
import com.blogspot.dordenix.underground.R;
import com.blogspot.dordenix.underground.commons.Painter;
import com.blogspot.dordenix.underground.commons.Strings;
import com.blogspot.dordenix.underground.jaxb.StationType;

import java.util.Calendar;
import java.util.List;

/** List view adapter.
 */
public final class SmallStationAdapter extends ArrayAdapter<StationType> {
    /** Items. */
    private final List<StationType> items;
    /** Times. */
    private final List<Long> times;

    /** App link.
     */

    private final App appLink;

    /** Context. */
    private Context ctx = null;
    /** Red color. */
    private final int colorRed = Color.parseColor("#ffaa4444");
    /** Green color. */
    private final int colorGreen = Color.parseColor("#ff116611");

    /** Contstuctor.
     * @param context context of the application
     * @param textViewResourceId layout id of the element
     * @param itemz stations
     * @param app link to application
     * @param timesSecs list of times. If list is null - don't show times
     */
    public SmallStationAdapter(final Context context, final int textViewResourceId, final List<StationType> itemz, final App app, final List<Long> timesSecs) {
        super(context, textViewResourceId, itemz);
        // items and times are read by position, so times must hold at least as many entries as
        // items, and its last entry serves as the route total.
        this.items = itemz;
        this.times = timesSecs;
        this.appLink = app;
        // ctx is cast to Activity for icon loading in getView, so the adapter needs an Activity
        // context.
        this.ctx = context;
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inPurgeable = true;
        opt.inInputShareable = true;
        opt.inDither = false;
    }


    /** ViewHolder pattern.
     */
    static class ViewHolder {
       /**  textView - station name/line direction.  */
        public TextView textView = null;
        /** time1 - time left to departure.  */
        public TextView timeView = null;
        /** img - station type icon.  */
        public ImageView img = null;
        /** Expand Image */
        public ImageView imgExp = null;
        /** Line Name. */
        public TextView lineName = null;
        /** MainAdapter.*/
        public LinearLayout mainAdapter = null;
    }

    // CHECKSTYLE:OFF
    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
    // CHECKSTYLE:ON
        View v = convertView;
        ViewHolder holder;
        // Rows are inflated once and their child views cached in the tag; recycled rows reuse the
        // cached holder.
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.small_custom_list_row, null);
            holder = new ViewHolder();
            holder.textView = (TextView) v.findViewById(R.id.small_custom_list_row_text);
            holder.timeView = (TextView) v.findViewById(R.id.small_custom_list_row_time);
            holder.img = (ImageView) v.findViewById(R.id.small_custom_list_icon);
            holder.imgExp = (ImageView) v.findViewById(R.id.expand_text_btn);
            holder.lineName = (TextView) v.findViewById(R.id.line_name);
            holder.mainAdapter = (LinearLayout) v.findViewById(R.id.main_adapter);
            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }

        // Visibility is set in each branch because a recycled row keeps the state left by its
        // previous station.
        StationType station = items.get(position);
        if (station != null) {
            // A null or whitespace-only name marks a line label row: only lineName is shown, and
            // only when getFavName is non-null.
            if ((station.getName().getName() == null) || (station.getName().getName().trim().length() == 0)) {
                holder.textView.setVisibility(View.GONE);
                holder.timeView.setVisibility(View.GONE);
                if (station.getFavName() == null) {
                    holder.lineName.setVisibility(View.GONE);
                } else {
                    holder.lineName.setVisibility(View.VISIBLE);
                    holder.lineName.setText(station.getFavName());
                }
            } else {
                holder.lineName.setVisibility(View.GONE);
                holder.textView.setVisibility(View.VISIBLE);
                holder.textView.setText(station.getName().getName());
                if (times != null) {
                    // replace on a digital clock
                    // so what is current time?
                    Long longTime = times.get(position);
                    boolean isExtTimes = false;

                    // The live countdown applies only while tracing and when the navigated route
                    // equals the selected route, compared with equals.
                    if (appLink.isTraceRoute() && (appLink.getNavyRoute() != null) && (appLink.getSelectedRoute() != null)) {
                        if (appLink.getNavyRoute().equals(appLink.getSelectedRoute())) { // if it's the same route - we can calculate current time
                            isExtTimes = true;
                        }
                    }

                    if (isExtTimes) {
                        long startTime = appLink.getTraceRouteStartTime();
                        long curTime = System.currentTimeMillis();
                        // Elapsed whole seconds since the trace started are subtracted, e.g. a
                        // station 300 s away shows 120 s after 180 s of tracing and goes negative
                        // once passed.
                        long diffTimeSec = (curTime - startTime) / 1000;
                        longTime = longTime - diffTimeSec;
                    }

                    String humanTime;
                    // Minutes and seconds are built from the absolute value, each padded to two
                    // digits, e.g. 3725 gives 02:05 and -75 gives 01:15.
                    if (longTime < 0) {
                        humanTime = (-longTime / 60 % 60 > 9 ? "" : "0") + Long.valueOf(-longTime / 60 % 60).toString()
                                + ':' + (-longTime % 60 > 9 ? "" : "0") + Long.valueOf(-longTime % 60).toString();
                    } else {
                        humanTime = (longTime / 60 % 60 > 9 ? "" : "0") + Long.valueOf(longTime / 60 % 60).toString()
                                + ':' + (longTime % 60 > 9 ? "" : "0") + Long.valueOf(longTime % 60).toString();
                    }
                    // Durations of an hour or more get an unpadded hour prefix, so 3725 becomes
                    // 1:02:05; the sign is added last, giving +1:02:05 or -01:15.
                    if ((Math.abs(longTime) / 60) > 59) {
                        if (longTime < 0) {
                            humanTime = String.valueOf((-longTime / 60) / 60) + ':' + humanTime; // hours
                        } else {
                            humanTime = String.valueOf((longTime / 60) / 60) + ':' + humanTime; // hours
                        }
                    }
                    if (longTime < 0) {
                        humanTime = "-" + humanTime;
                    } else {
                        humanTime = "+" + humanTime;
                    }
                    holder.timeView.setVisibility(View.VISIBLE);
                    // The clock time in brackets is computed from the adjusted seconds, with the
                    // last entry of times passed as the route total.
                    holder.timeView.setText(humanTime + "  ( " + timeDiffToStrTime(longTime.intValue(), isExtTimes, times.get(times.size() - 1)) + " )");
                    // Red and green are applied only in live mode.
                    if (isExtTimes) {
                        if (longTime < 0) {
                            holder.timeView.setTextColor(colorRed);
                        } else {
                            holder.timeView.setTextColor(colorGreen);
                        }

                    }
                } else {
                   holder.timeView.setVisibility(View.VISIBLE);
                   // Expandable text
                   final ViewHolder holderRef = holder;
                   // Without times the row shows getFavName as a description, which therefore must
                   // be non-null; text over 110 characters is cut and marked with the expand icon.
                   final int favNameLength = station.getFavName().length();
                   if (favNameLength > 110) {
                      holder.timeView.setText(station.getFavName().substring(0, 110) + "....");
                      holder.imgExp.setVisibility(View.VISIBLE);
                   } else {
                      holder.timeView.setText(station.getFavName());
                      holder.imgExp.setVisibility(View.GONE);
                   }
                   // The listener is set on every bind and replaces the one from the row's
                   // previous station; a click shows the full text and hides the icon, and does
                   // nothing for short text.
                   v.setOnClickListener(new View.OnClickListener() {
                      @Override
                      public void onClick(View view) {
                         if (favNameLength > 110) {
                            holderRef.timeView.setText(station.getFavName());
                            holderRef.imgExp.setVisibility(View.GONE);
                         }
                      }
                   });
                }
            }
            String iconName = station.getIcon();
            // A null icon name hides the whole main_adapter layout and clears the image.
            if (iconName == null) {
                holder.img.setImageDrawable(null);
                holder.mainAdapter.setVisibility(View.GONE);
            } else {
               holder.mainAdapter.setVisibility(View.VISIBLE);
               // Names starting with train_ go through readDrawable, and all others through
               // getIconFromStr.
               if (iconName.startsWith("train_")) {
                  holder.img.setImageDrawable(Painter.readDrawable(iconName, (Activity) ctx));
               } else {
                  holder.img.setImageDrawable(Painter.getIconFromStr(iconName, (Activity) ctx));
               }
            }
        }

        return v;
    }

    /** Counts a real time for a given difference in seconds. */
    public String timeDiffToStrTime(final int diffSecs, final boolean isTraceRoute, final long totalTimeSecs) {
        Calendar arriveStationTime = Calendar.getInstance();
        // Outside trace mode the base is curTime in milliseconds when curTimeDeparture is set;
        // otherwise it is curTime minus the route total, treating curTime as arrival, e.g. a total
        // of 1800 moves the base 30 minutes earlier. In trace mode the base stays at the current
        // system time.
        if (!isTraceRoute) {
            arriveStationTime.setTimeInMillis(appLink.curTimeDeparture ? appLink.curTime : appLink.curTime - 1000 * totalTimeSecs);
        }
        // Adding the offset in seconds gives the time at that station, e.g. a base of 10:00 and
        // 600 seconds give 10:10, formatted as hours and minutes.
        arriveStationTime.add(Calendar.SECOND, diffSecs);
        return Strings.formatDateHhMm(arriveStationTime.getTime());
    }
}
