/*
 * Static UI helpers for the subway screens. Three toast styles share static timing state, so a new
 * toast lengthens its own display to wait out a toast of another type still on screen. A second
 * group works on the linked Way route: getTrainIcon and getLineName choose extra rows per node,
 * and hasGeneratedRouteBitmap draws those rows into a PNG on external storage. The rest build the
 * address dialog and status bar, map city ids to locales and hint strings, launch map intents and
 * probe EGL for the texture size; all activity launches go through startActivity for the API 16+
 * fade transition.
 */
package com.blogspot.dordenix.underground.commons;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.blogspot.dordenix.underground.App;
import com.blogspot.dordenix.underground.MainScreen;
import com.blogspot.dordenix.underground.R;
import com.blogspot.dordenix.underground.StartupScreen;
import com.blogspot.dordenix.underground.compatability.LocaleCpb;
import com.blogspot.dordenix.underground.enums.AlertedDialog;
import com.blogspot.dordenix.underground.jaxb.NameType;
import com.blogspot.dordenix.underground.jaxb.StationType;
import com.blogspot.dordenix.underground.jaxb.SubwayType;
import com.blogspot.dordenix.underground.jaxb.TransitType;
import com.blogspot.dordenix.underground.jaxb.Way;
import com.blogspot.dordenix.underground.view.SmallStationAdapter;
import com.blogspot.dordenix.underground.view.TimeTablesLa;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

/**
 * Holds only static members. The toast fields below are process-wide and shared by every activity
 * that calls these helpers.
 */
public final class UICommons {

	/**
	 * One cached toast per style. A call reuses it, swapping only the text, when its gravity and
	 * x/y offsets match the request; otherwise the call replaces it with a new toast.
	 */
	static Toast s_oldInfoToast = null;
	static Toast s_oldWarnToast = null;
	static Toast s_oldErrToast = null;
	/**
	 * Style of the most recent toast: 1 info, 2 warn, 3 error, 0 before any toast was shown.
	 */
	static int s_lastToastType = 0;
	/**
	 * Milliseconds credited to the last toast, including any overlap time it inherited, and the
	 * wall-clock time it was shown. getAdditionalToastTime uses these two fields.
	 */
	static long s_lastToastDuration = 0;
	static long s_lastToastTimeStamp = 0;

	/**
	 * Private so the class can't be instantiated.
	 */
	private UICommons() {

	}

	/**
	 * Returns the remaining display time of a toast of another type that is
	 * still shown, or 0
	 */
	private static long getAdditionalToastTime(int toastType) {
		// Returns 0 for the same style, so a toast never waits for its own kind. Example: an info
		// toast shown at T with 3000 ms, then a warn toast requested at T+1000, gives 2000 ms
		// extra.
		return toastType != s_lastToastType
				&& s_lastToastTimeStamp + s_lastToastDuration > System
						.currentTimeMillis() ? s_lastToastTimeStamp
				+ s_lastToastDuration - System.currentTimeMillis() : 0;
	}

	/**
	 * Display time comes from getToastTime plus any time left on a toast of another style. Toast
	 * offers only two fixed lengths, so the toast is shown once and shown again after
	 * secondDuration to cover the rest.
	 */
	public static void showInfoToast(final Activity ctx, final String msg,
			final int gravity, final int dx, final int dy) {

		final long duration = getToastTime(msg);

		long additionalTime = getAdditionalToastTime(1);
		// Time beyond the base length the code assumes for one show: 3000 ms long, 1500 ms short.
		// Example: a 12-character text gives 1800 ms, shown short, so secondDuration is 300 ms
		// plus any overlap.
		final long secondDuration = duration > 2999 ? duration - 3000 + additionalTime
				: duration - 1500 + additionalTime;

		View layout;

		// Reuse is keyed on placement only. A cached toast with different gravity or offsets is
		// dropped and rebuilt below.
		if (s_oldInfoToast != null
				&& s_oldInfoToast.getGravity() == gravity
				&& s_oldInfoToast.getXOffset() == dx
				&& s_oldInfoToast.getYOffset() == dy) {
			layout = s_oldInfoToast.getView();
			((TextView) layout.findViewById(R.id.info_toast_text)).setText(msg);
		} else {

			s_oldInfoToast = new Toast(ctx.getApplicationContext());

			LayoutInflater inflater = ctx.getLayoutInflater();
			// The view is inflated with the activity's inflater. The root is looked up by id in
			// the current activity's layout.
			layout = inflater.inflate(
					R.layout.my_custom_info_toast,
					(ViewGroup) ctx.findViewById(R.id.info_toast_layout_root));

			TextView text = (TextView) layout
					.findViewById(R.id.info_toast_text);

			text.setText(msg);

			s_oldInfoToast.setGravity(gravity, dx, dy);
			s_oldInfoToast.setView(layout);
		}

		/*
		 * Long messages use the long toast duration; the toast is shown once
		 * more after secondDuration to extend the display time
		 */
		if (duration > 2999)
			s_oldInfoToast.setDuration(Toast.LENGTH_LONG);
		else
			s_oldInfoToast.setDuration(Toast.LENGTH_SHORT);

		s_oldInfoToast.show();

		// Repeats of 250 ms or less are skipped. The delayed show reads the static field when it
		// fires, so it shows whichever info toast is cached at that moment.
		if (secondDuration > 250) {
			layout.postDelayed(new Runnable() {
				public void run() {
					if (s_oldInfoToast != null)
						s_oldInfoToast.show();
				}
			}, secondDuration);
		}

		// Records this toast so the next toast of another style can compute how long it must still
		// wait.
		s_lastToastType = 1;
		s_lastToastDuration = duration + additionalTime;
		s_lastToastTimeStamp = System.currentTimeMillis();
	}

	/**
	 * Same timing and reuse scheme as showInfoToast, with the warn layout and style 2. Overlap
	 * time comes only from a live info or error toast.
	 */
	public static void showWarnToast(final Activity ctx, final String msg,
			final int gravity, final int dx, final int dy) {

		final long duration = getToastTime(msg);
		long additionalTime = getAdditionalToastTime(2);
		final long secondDuration = duration > 2999 ? duration - 3000 + additionalTime
				: duration - 1500 + additionalTime;

		View layout;

		if (s_oldWarnToast != null
				&& s_oldWarnToast.getGravity() == gravity
				&& s_oldWarnToast.getXOffset() == dx
				&& s_oldWarnToast.getYOffset() == dy) {
			layout = s_oldWarnToast.getView();
			((TextView) layout.findViewById(R.id.warn_toast_text)).setText(msg);
		} else {

			s_oldWarnToast = new Toast(ctx.getApplicationContext());

			LayoutInflater inflater = ctx.getLayoutInflater();
			layout = inflater.inflate(
					R.layout.my_custom_warn_toast,
					(ViewGroup) ctx.findViewById(R.id.warn_toast_layout_root));

			TextView text = (TextView) layout
					.findViewById(R.id.warn_toast_text);

			text.setText(msg);

			s_oldWarnToast.setGravity(gravity, dx, dy);
			s_oldWarnToast.setView(layout);
		}

		/*
		 * Long messages use the long toast duration; the toast is shown once
		 * more after secondDuration to extend the display time
		 */
		if (duration > 2999)
			s_oldWarnToast.setDuration(Toast.LENGTH_LONG);
		else
			s_oldWarnToast.setDuration(Toast.LENGTH_SHORT);

		s_oldWarnToast.show();

		// Same 250 ms threshold as the info toast. The repeat again reads the static warn field
		// when it fires.
		if (secondDuration > 250) {
			layout.postDelayed(new Runnable() {
				public void run() {
					if (s_oldWarnToast != null)
						s_oldWarnToast.show();
				}
			}, secondDuration);
		}

		s_lastToastType = 2;
		s_lastToastDuration = duration + additionalTime;
		s_lastToastTimeStamp = System.currentTimeMillis();
	}

	/**
	 * Same timing and reuse scheme as showInfoToast, with the error layout and style 3.
	 */
	public static void showErrToast(final Activity ctx, final String msg,
			final int gravity, final int dx, final int dy) {

		final long duration = getToastTime(msg);
		long additionalTime = getAdditionalToastTime(3);
		final long secondDuration = duration > 2999 ? duration - 3000 + additionalTime
				: duration - 1500 + additionalTime;

		View layout;

		if (s_oldErrToast != null
				&& s_oldErrToast.getGravity() == gravity
				&& s_oldErrToast.getXOffset() == dx
				&& s_oldErrToast.getYOffset() == dy) {
			layout = s_oldErrToast.getView();
			((TextView) layout.findViewById(R.id.err_toast_text)).setText(msg);
		} else {

			s_oldErrToast = new Toast(ctx.getApplicationContext());

			LayoutInflater inflater = ctx.getLayoutInflater();
			layout = inflater.inflate(
					R.layout.my_custom_err_toast,
					(ViewGroup) ctx.findViewById(R.id.err_toast_layout_root));

			TextView text = (TextView) layout.findViewById(R.id.err_toast_text);

			text.setText(msg);

			s_oldErrToast.setGravity(gravity, dx, dy);
			s_oldErrToast.setView(layout);
		}

		/*
		 * Long messages use the long toast duration; the toast is shown once
		 * more after secondDuration to extend the display time
		 */
		if (duration > 2999)
			s_oldErrToast.setDuration(Toast.LENGTH_LONG);
		else
			s_oldErrToast.setDuration(Toast.LENGTH_SHORT);

		s_oldErrToast.show();

		// The repeat reads s_oldErrToast when it fires, so a later showErrToastLowDuration call
		// can change which toast it shows.
		if (secondDuration > 250) {
			layout.postDelayed(new Runnable() {
				public void run() {
					if (s_oldErrToast != null)
						s_oldErrToast.show();
				}
			}, secondDuration);
		}

		s_lastToastType = 3;
		s_lastToastDuration = duration + additionalTime;
		s_lastToastTimeStamp = System.currentTimeMillis();
	}

	/**
	 * Always one LENGTH_SHORT show with no repeat, and it adds no overlap time for another style.
	 * It still records style 3 and 1500 ms, so a following toast of another style waits for it. It
	 * shares s_oldErrToast with showErrToast.
	 */
	public static void showErrToastLowDuration(final Activity ctx,
			final String msg, final int gravity, final int dx, final int dy) {

		View layout;

		if (s_oldErrToast != null
				&& s_oldErrToast.getGravity() == gravity
				&& s_oldErrToast.getXOffset() == dx
				&& s_oldErrToast.getYOffset() == dy) {
			layout = s_oldErrToast.getView();
			((TextView) layout.findViewById(R.id.err_toast_text)).setText(msg);
		} else {

			s_oldErrToast = new Toast(ctx.getApplicationContext());

			LayoutInflater inflater = ctx.getLayoutInflater();
			layout = inflater.inflate(
					R.layout.my_custom_err_toast,
					(ViewGroup) ctx.findViewById(R.id.err_toast_layout_root));

			TextView text = (TextView) layout.findViewById(R.id.err_toast_text);

			text.setText(msg);

			s_oldErrToast.setGravity(gravity, dx, dy);
			s_oldErrToast.setView(layout);
		}

		// The short length is fixed here regardless of text length.
		s_oldErrToast.setDuration(Toast.LENGTH_SHORT);
		s_oldErrToast.show();

		s_lastToastType = 3;
		s_lastToastDuration = 1500;
		s_lastToastTimeStamp = System.currentTimeMillis();
	}

	/**
	 * Info counterpart of showErrToastLowDuration: one short show, recorded as style 1 with 1500
	 * ms.
	 */
	public static void showInfoToastLowDuration(final Activity ctx,
			final String msg, final int gravity, final int dx, final int dy) {

		View layout;

		if (s_oldInfoToast != null
				&& s_oldInfoToast.getGravity() == gravity
				&& s_oldInfoToast.getXOffset() == dx
				&& s_oldInfoToast.getYOffset() == dy) {
			layout = s_oldInfoToast.getView();
			((TextView) layout.findViewById(R.id.info_toast_text)).setText(msg);
		} else {

			s_oldInfoToast = new Toast(ctx.getApplicationContext());

			LayoutInflater inflater = ctx.getLayoutInflater();
			layout = inflater
					.inflate(R.layout.my_custom_info_toast,
							(ViewGroup) ctx
									.findViewById(R.id.info_toast_layout_root));

			TextView text = (TextView) layout
					.findViewById(R.id.info_toast_text);

			text.setText(msg);

			s_oldInfoToast.setGravity(gravity, dx, dy);
			s_oldInfoToast.setView(layout);
		}

		s_oldInfoToast.setDuration(Toast.LENGTH_SHORT);
		s_oldInfoToast.show();

		s_lastToastType = 1;
		s_lastToastDuration = 1500;
		s_lastToastTimeStamp = System.currentTimeMillis();
	}

	/**
	 * Returns duration of toast displayed for particular toastText
	 */
	private static long getToastTime(final String toastText) {

		// A null text throws a NullPointerException here.
		final int txtLen = toastText.length();

		// 150 ms per character, clamped to 1500..6000. Examples: 10 characters give 1500, 25 give
		// 3750, 50 give 7500 cut to 6000, and an empty text gives 0 raised to 1500.
		Long rv = (long) (txtLen * 100 + txtLen * 50); // very simple

		if (rv < 1500)
			rv = 1500L;
		else if (rv > 6000)
			rv = 6000L;

		return rv;

	}

	/**
	 * Gets the train position icon name ("train_N...") for the first station
	 * of the route or the first station after a walking transit, using the
	 * positions of the next transit or of the final exit; otherwise returns
	 * null.
	 */

	public static String getTrainIcon(final Way iRoute) {

		// First-station case. A route that walks right away, or has no next step, gets no icon.
		// Otherwise the scan goes forward from this node to the first line change or to the final
		// station.
		if (iRoute.getStation().equals(iRoute.getFirst().getStation())) {

			if ((iRoute.getNextWalkTransit()) == null
					|| iRoute.getNextWalkTransit()) {

				return null;

			} else {

				// tmp walks the route through getNext. last is the station of the route's final
				// node and ends the scan.
				Way tmp = iRoute;

				final String ICON_PREFIX = "train";

				final StationType last = tmp.getLast().getStation();

				while (tmp != null) { // iterate station for select line names
					// and/or icons

					if (tmp.getPrevWalkTransit() != null
							&& tmp.getPrevWalkTransit()) { // for
															// ex.Changing
															// tube
						// line at some station
						// etc.

						final Long oneId = tmp.getPrevious().getPrevious()
								.getStation().getId().getId();
						// oneId and twoId are the two stations before the change. Their id order
						// decides whether positions are written as given or mirrored.
						final Long twoId = tmp.getPrevious().getStation()
								.getId().getId();

						final Set<TransitType> tts = tmp.getPrevious()
								.getStation().getTransit();

						// Without transit data at the change station no icon can be chosen, so the
						// scan stops with null.
						if (tts == null || tts.isEmpty()) {
							return null;
						}

						final Long curLineId = tmp.getLine().getId().getId();

						for (final TransitType tt : tts) {

							final Long toLineId = tt.getToLine();

							// Only the transit leading onto tmp's line supplies the positions. If
							// none matches, the loop falls through to the final-station check and
							// the scan goes on.
							if (curLineId.equals(toLineId)) {

								final Set<Integer> poses = tt.getPositions();

								if (poses == null || poses.isEmpty()) {
									return null;
								}

								StringBuilder rv = new StringBuilder(
										ICON_PREFIX);

								// Rising ids append positions in the set's iteration order;
								// falling ids write 6 minus each position in reverse order.
								// Example: positions iterated as 1 then 2 give "train_1_2" or
								// "train_4_5".
								if (oneId < twoId) {
									for (final Integer pos : poses) {
										rv.append('_').append(pos);
									}
								} else {
									final StringBuilder bld = new StringBuilder(
											"");
									for (final Integer pos : poses) {
										bld.insert(0, 6 - pos).insert(0, '_');
									}
									rv.append(bld);
								}

								return rv.toString();

							}

						}

					}

					// At the final station, the station's exit positions are used instead.
					// Direction comes from the previous and the final station ids.
					if (tmp.getStation().equals(last)) {
						// reached the final station

						final Long oneId = tmp.getPrevious().getStation()
								.getId().getId();
						final Long twoId = tmp.getStation().getId().getId();

						final TransitType exit = tmp.getStation().getExit();

						if (exit == null) {
							return null;
						}

						final Set<Integer> poses = exit.getPositions();

						if (poses == null || poses.isEmpty()) {
							return null;
						}

						StringBuilder rv = new StringBuilder(ICON_PREFIX);

						// Same encoding as for a line change, so both kinds of icon name follow
						// one scheme.
						if (oneId < twoId) {
							for (final Integer pos : poses) {
								rv.append('_').append(pos);
							}
						} else {
							final StringBuilder bld = new StringBuilder("");
							for (final Integer pos : poses) {
								bld.insert(0, 6 - pos).insert(0, '_');
							}
							rv.append(bld);
						}

						return rv.toString();

					}

					/* Go to next station */
					tmp = tmp.getNext();

				} // END while loop

			}

		}

		// Mid-route case. A null walk flag means no icon.
		if (iRoute.getPrevWalkTransit() == null) {
			return null;
		} else if (iRoute.getPrevWalkTransit()) {

			final StationType last = iRoute.getLast().getStation();

			// A walking arrival gets no icon if it is the last station or is followed by another
			// walk or nothing.
			if (iRoute.getStation().equals(last)
					|| iRoute.getNextWalkTransit() == null
					|| iRoute.getNextWalkTransit()) {

				return null;

			}

			final String ICON_PREFIX = "train";

			// The scan starts at the next node, so this node's own walking arrival isn't taken for
			// a line change.
			Way tmp = iRoute.getNext();

			while (tmp != null) { // iterate station for select line names
				// and/or icons

				if (tmp.getPrevWalkTransit() != null
						&& tmp.getPrevWalkTransit()) { // for
														// ex.Changing tube
					// line at some station
					// etc.

					final Long oneId = tmp.getPrevious().getPrevious()
							.getStation().getId().getId();
					final Long twoId = tmp.getPrevious().getStation().getId()
							.getId();

					final Set<TransitType> tts = tmp.getPrevious().getStation()
							.getTransit();

					if (tts == null || tts.isEmpty()) {
						return null;
					}

					final Long curLineId = tmp.getLine().getId().getId();

					for (final TransitType tt : tts) {

						final Long toLineId = tt.getToLine();

						if (curLineId.equals(toLineId)) {

							final Set<Integer> poses = tt.getPositions();

							if (poses == null || poses.isEmpty()) {
								return null;
							}

							StringBuilder rv = new StringBuilder(ICON_PREFIX);

							if (oneId < twoId) {
								for (final Integer pos : poses) {
									rv.append('_').append(pos);
								}
							} else {
								final StringBuilder bld = new StringBuilder("");
								for (final Integer pos : poses) {
									bld.insert(0, 6 - pos).insert(0, '_');
								}
								rv.append(bld);
							}

							return rv.toString();

						}

					}

				}

				// Final station reached with no earlier change: exit positions, with direction
				// from the last two station ids.
				if (tmp.getStation().equals(last)) {
					// reached the final station

					final Long oneId = tmp.getPrevious().getStation().getId()
							.getId();
					final Long twoId = tmp.getStation().getId().getId();

					final TransitType exit = tmp.getStation().getExit();

					if (exit == null) {
						return null;
					}

					final Set<Integer> poses = exit.getPositions();

					if (poses == null || poses.isEmpty()) {
						return null;
					}

					StringBuilder rv = new StringBuilder(ICON_PREFIX);

					if (oneId < twoId) {
						for (final Integer pos : poses) {
							rv.append('_').append(pos);
						}
					} else {
						final StringBuilder bld = new StringBuilder("");
						for (final Integer pos : poses) {
							bld.insert(0, 6 - pos).insert(0, '_');
						}
						rv.append(bld);
					}

					return rv.toString();

				}

				/* Go to next station */
				tmp = tmp.getNext();

			} // END while loop

		}

		// Reached when the node is neither first nor a walking arrival, or when no scan produced
		// an icon.
		return null;

	}

	/**
	 * Opens the address dialog. A non-null poiNearStation switches it to a search around that
	 * station, with the second set of title, text and hint strings.
	 */
	public static void showEditCityObj(final MainScreen ctx,
			final String address, final String addressHint,
			final StationType poiNearStation) {

		boolean nearbySearch = poiNearStation != null;

		final App app = (App) ctx.getApplication();
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

		builder.setTitle(nearbySearch ? R.string.metro_by_address_edit_dlg_title2
				: R.string.metro_by_address_edit_dlg_title);

		builder.setMessage(nearbySearch ? ctx
				.getString(R.string.metro_by_address_edit_dlg_text2)
				+ poiNearStation.getName().getName() + ":"
				: ctx.getString(R.string.metro_by_address_edit_dlg_text));

		builder.setIcon(R.drawable.ic_dialog_search);

		// Single-line text input with sentence capitalisation and auto-complete. Below it a
		// TextView shows the hint string.
		final EditText input = new EditText(ctx);
		input.setBackgroundResource(R.drawable.edit_text_bg);
		input.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
				| InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
		input.setSingleLine();

		TextView txtv = new TextView(ctx);
		txtv.setText(nearbySearch ? R.string.metro_by_address_edit_dlg_hint2
				: R.string.metro_by_address_edit_dlg_hint);
		txtv.setTextColor(Color.parseColor("#ffffeecc"));

		// Both branches prefill the same text, with null becoming empty. Only the hint differs,
		// and a null addressHint leaves it empty.
		if (addressHint == null) {

			input.setText(address == null ? "" : address);

			input.setHint("");

		} else {

			// Show Not Empty Address
			input.setText(address == null ? "" : address);

			input.setHint(addressHint);

		}

		LinearLayout lla = new LinearLayout(ctx);
		lla.setOrientation(LinearLayout.VERTICAL);

		// One LayoutParams object, with 20 px side margins and 5 px bottom margin, is shared by
		// both child views.
		LayoutParams lp = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		lp.rightMargin = 20;
		lp.leftMargin = 20;
		lp.bottomMargin = 5;

		input.setLayoutParams(lp);
		txtv.setLayoutParams(lp);

		lla.addView(input);
		lla.addView(txtv);

		builder.setView(lla);

		builder.setPositiveButton(R.string.btn_ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog,
							final int whichButton) {
						app.setAlertedDialog(AlertedDialog.NONE);
						if (poiNearStation == null) {
							// A blank or whitespace-only entry falls back to addressHint when a
							// hint exists. Otherwise the raw text, even if empty, becomes
							// ctx.metroAddress before the search runs.
							ctx.metroAddress = (addressHint != null && input
									.getText().toString().trim().length() <= 0) ? addressHint
									: input.getText().toString();

							ctx.searchMetroByAddress();
						} else {
							// Same blank-to-hint rule, but the text and station go to
							// PoiPlacesRedirector.redirectCustom instead of the address search.
							final String s = (addressHint != null && input
									.getText().toString().trim().length() <= 0) ? addressHint
									: input.getText().toString();
							PoiPlacesRedirector.redirectCustom(0, 0, ctx, s,
									poiNearStation);
						}
					}
				});

		builder.setNegativeButton(R.string.btn_cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog,
							final int whichButton) {
						app.setAlertedDialog(AlertedDialog.NONE);
						dialog.dismiss();
					}
				});

		// Back-press cancellation also clears the alerted-dialog state, so every way out of the
		// dialog resets it to NONE.
		builder.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(final DialogInterface dialogInterface) {

				app.setAlertedDialog(AlertedDialog.NONE);

			}
		});
		// The dialog is kept in ctx.alert. The app state is marked DLG_SEL_NEAREST_STAT before
		// show, and the three handlers above reset it.
		ctx.alert = builder.create();
		app.setAlertedDialog(AlertedDialog.DLG_SEL_NEAREST_STAT);
		ctx.alert.show();

	}

	/**
	 * Maps a city id to its example-address string resource. Several ids share one string. A null
	 * cityId throws at intValue, and a null subwayType only matters for ids without a case.
	 */
	public static String buildMetroByObjSearchHint(final Long cityId,
			final Resources r, final SubwayType subwayType) {
		final String exampleText;
		int i = cityId.intValue();

		switch (i) {
		case -804:
			exampleText = r
					.getString(R.string.metro_address_example_guangzhou);
			break;
		case -803:
			exampleText = r.getString(R.string.metro_address_example_shanghai);
			break;
		case -802:
			exampleText = r.getString(R.string.metro_address_example_beijing);
			break;
		case -801:
			exampleText = r.getString(R.string.metro_address_example_hk);
			break;
		case -701:
			exampleText = r.getString(R.string.metro_address_example_athens);
			break;
		case -601:
			exampleText = r.getString(R.string.metro_address_example_seoul);
			break;
		case -502:
			exampleText = r.getString(R.string.metro_address_example_osaka);
			break;
		case -501:
			exampleText = r.getString(R.string.metro_address_example_tokyo);
			break;
		case -401:
			exampleText = r.getString(R.string.metro_address_example_prague);
			break;
		case -301:
			exampleText = r.getString(R.string.metro_address_example_spaulo);
			break;
		case -201:
			exampleText = r.getString(R.string.metro_address_example_mexico);
			break;
		case -102:
			exampleText = r.getString(R.string.metro_address_example_munich);
			break;
		case -101:
			exampleText = r.getString(R.string.metro_address_example_berlin);
			break;
		case 101:
		case 110:
		case 111:
			exampleText = r.getString(R.string.metro_address_example_moscow);
			break;
		case 102:
		case 109:
			exampleText = r.getString(R.string.metro_address_example_piter);
			break;
		case 103:
			exampleText = r.getString(R.string.metro_address_example_ekb);
			break;
		case 104:
			exampleText = r.getString(R.string.metro_address_example_kaz);
			break;
		case 105:
			exampleText = r.getString(R.string.metro_address_example_nn);
			break;
		case 106:
			exampleText = r.getString(R.string.metro_address_example_novosib);
			break;
		case 107:
			exampleText = r.getString(R.string.metro_address_example_samara);
			break;
		case 201:
			exampleText = r.getString(R.string.metro_address_example_kiev);
			break;
		case 202:
			exampleText = r.getString(R.string.metro_address_example_dnpr);
			break;
		case 203:
			exampleText = r.getString(R.string.metro_address_example_harkov);
			break;
		case 301:
			exampleText = r.getString(R.string.metro_address_example_minsk);
			break;
		case 401:
			exampleText = r.getString(R.string.metro_address_example_la);
			break;
		case 402:
			exampleText = r.getString(R.string.metro_address_example_nyc);
			break;
		case 403:
			exampleText = r.getString(R.string.metro_address_example_dc);
			break;
		case 501:
		case 502:
			exampleText = r.getString(R.string.metro_address_example_london);
			break;
		case 601:
			exampleText = r.getString(R.string.metro_address_example_madrid);
			break;
		case 602:
			exampleText = r.getString(R.string.metro_address_example_barcelona);
			break;
		case 603:
			exampleText = r.getString(R.string.metro_address_example_valencia);
			break;
		case 604:
			exampleText = r.getString(R.string.metro_address_example_seville);
			break;
		case 701:
			exampleText = r.getString(R.string.metro_address_example_toronto);
			break;
		case 801:
			exampleText = r.getString(R.string.metro_address_example_paris);
			break;
		case 901:
			exampleText = r.getString(R.string.metro_address_example_singapore);
			break;
		default:
			// Ids without a case take the hint from the subway data itself.
			exampleText = subwayType.getPoiHint();
			break;
		}

		return exampleText;

	}

	/**
	 * Provides the native locale of the selected city when native language is
	 * forced, otherwise the default locale.
	 */

	public static Locale matchBestLocale(final App app) {

		// Native-locale mode is driven by isForceRussian. When it is false, the selected city is
		// never consulted.
		final boolean useNative = app.isForceRussian();

		final int cityId = app.getSelectCityId().intValue();

		final Locale matchedLocales;

		if (!useNative) {

			// default locale
			matchedLocales = Locale.getDefault();

		} else {

			// Each group of city ids maps to one fixed locale; ids not listed fall back to the
			// default locale.
			switch (cityId) {

			case -902:
			case -901:
				matchedLocales = Locale.ITALY;
				break;

			case 601:
			case 602:
			case 603:
			case 604:
				// spanish - spain
				matchedLocales = new Locale("es", "ES");
				break;

			case 701:
				matchedLocales = Locale.CANADA;
				break;

			case 801:
				matchedLocales = Locale.FRANCE;
				break;

			case 901:
				matchedLocales = Locale.UK;
				break;

			case 101: // Moscow
			case 110: // Moscow
			case 111: // Moscow
			case 102: // SPB
			case 109: // SPB
			case 103: // EKB
			case 104: // KZN
			case 105: // Nizhny Novgorod
			case 106: // Novosibirsk
			case 107: // Samara
			case 108:

			case 201: // Kiev
			case 202: // Dnepropetrovsk
			case 203: // Kharkov

			case 301: // Minsk

				matchedLocales = new Locale("ru", "RU");
				break;

			case 501:
			case 502:
				// London
				matchedLocales = Locale.UK;
				break;

			case 401:
				// LA
			case 402:
				// NYC
			case 403:
				// DC
				matchedLocales = Locale.US;
				break;

			case -101:
				// Berlin
			case -102:
				// Munich
			case -103:
				matchedLocales = Locale.GERMANY;
				break;

			case -201:
				// Mexico
				matchedLocales = new Locale("es", "MX");
				break;

			case -301:
				// Sao Paulo
				matchedLocales = new Locale("pt", "BR");
				break;

			case -401:
				// Prague
				matchedLocales = new Locale("cs", "CZ");
				break;

			case -501:
				// Tokyo
			case -502:
				// Osaka
				matchedLocales = Locale.JAPAN;
				break;

			// China
			case -801:
				// Hong Kong
			case -802:
				// Beijing
			case -803:
				// Shanghai
			case -804:
				// Guangzhou
				matchedLocales = Locale.CHINA;
				break;

			case -601:
				// Seoul
				matchedLocales = Locale.KOREA;
				break;

			case -701:
				// Athens
				matchedLocales = new Locale("el", "GR");
				break;

			default:
				// unknown case - use default
				matchedLocales = Locale.getDefault();
				break;

			}

		}

		return matchedLocales;

	}

	/**
	 * Hands the two timetables and direction names to TimeTablesLa through App fields rather than
	 * intent extras. A null tt1 only adds the isLondon extra.
	 */
	public static void showTimetablesForLa(final MainScreen ms,
			final List<Date> tt1, final List<Date> tt2, final String dir1Name,
			final String dir2Name) {
		App app = (App) ms.getApplication();
		app.laTimeTable1 = tt1;
		app.laTimeTable2 = tt2;
		app.laDirName1 = dir1Name;
		app.laDirName2 = dir2Name;
		Intent myIntent = new Intent(ms, TimeTablesLa.class);

		if (tt1 == null) { // means london
			myIntent.putExtra("isLondon", true);
		}

		startActivity(ms, myIntent);

	}

	public static void updateStatusBar(final MainScreen ms,
			final String cityName, final String routeTime,
			final String routeWalks, final String routeNum) {

		final TextView tvCityName = (TextView) ms.findViewById(R.id.id_city_name);

		final LinearLayout llRouteInfo = (LinearLayout) ms.findViewById(R.id.id_route_info_lo);

		// A null cityName switches the bar to route mode: the city label is hidden and the route
		// block shows time, walks and number. Tapping the block calls
		// showIfNeededRouteInfo2Dialog(true).
		if (cityName == null) {

			tvCityName.setVisibility(View.GONE);
			llRouteInfo.setVisibility(View.VISIBLE);
			llRouteInfo.setOnClickListener(new OnClickListener() {

				public void onClick(final View view) {
					ms.showIfNeededRouteInfo2Dialog(true);
				}

			});

			final TextView tvRouteTime = (TextView) ms.findViewById(R.id.id_sel_route_time);
			final TextView tvRouteWalks = (TextView) ms.findViewById(R.id.id_sel_route_walks);
			final TextView tvRouteNum = (TextView) ms.findViewById(R.id.id_sel_route_number);

			tvRouteTime.setText(routeTime);
			tvRouteWalks.setText(routeWalks);
			tvRouteNum.setText(routeNum);

		} else {

			// City mode: the label shows the name and tapping it starts station search, while the
			// route block stays hidden.
			tvCityName.setVisibility(View.VISIBLE);

			tvCityName.setOnClickListener(new OnClickListener() {

				public void onClick(final View view) {
					ms.startStationSearch(false);
				}

			});

			// hide route info block
			llRouteInfo.setVisibility(View.GONE);

			tvCityName.setText(cityName);

		}

	}

	/**
	 * A null country list in App is taken as the sign that app state was lost. StartupScreen is
	 * then relaunched and this activity finished; callers should stop their own setup when this
	 * returns true.
	 */
	public static boolean isRestartOnDied(final Activity ctx) {

		// check crash
		final App app = (App) ctx.getApplication();
		final boolean restart = app.getCountries() == null;
		if (restart) {
			final Intent myIntent = new Intent(ctx, StartupScreen.class);
			startActivity(ctx, myIntent);
			ctx.finish();
		}
		return restart;
	}

	/**
	 * Unconditional form of the restart in isRestartOnDied.
	 */
	public static void restartDied(final Activity ctx) {
		final Intent myIntent = new Intent(ctx, StartupScreen.class);
		startActivity(ctx, myIntent);
		ctx.finish();
	}

	/**
	 * Draws the selected route as a station list into a bitmap and saves it as a PNG. It returns
	 * false with an error toast when no route is selected or the folder can't be made, and false
	 * without a toast on file errors.
	 */
	public static boolean hasGeneratedRouteBitmap(final App app,
			final Activity act) {

		boolean result = true;

		final Way selectedRoute = app.getSelectedRoute();

		if (selectedRoute == null) {
			showErrToast(act, act.getResources().getString(R.string.route_info_route_not_selected_msg),
					Gravity.TOP | Gravity.LEFT, 5, 5);
			result = false;
		} else {

			// Width is the shorter screen side, capped at 360 dp. Example: density 2.0 and a
			// 1080x1920 screen give 1080, which is over 720, so the width is 720 px.
			int minSide = Math.min(
					act.getResources().getDisplayMetrics().widthPixels,
					act.getResources().getDisplayMetrics().heightPixels);

			if (minSide > (360 * act.getResources().getDisplayMetrics().density)) {
				minSide = Math.round(360 * act.getResources()
						.getDisplayMetrics().density);
			}

			final int dpi = act.getResources().getDisplayMetrics().densityDpi;

			// Row height is densityDpi/2.9, truncated. Example: 320 dpi gives 110 px; a list of
			// 12 rows (stations, walks, line names and train icons) gives 12 * 110 = 1320 px.
			final int oneRowHeight = (int) (dpi / 2.9); // black
																		// magic

			// Builds two parallel lists, one row per entry: a station or a placeholder with name "
			// ", and a time. Placeholders for train icon, line name and walk get time 0, while
			// real stations carry their time from the route start.
			Way iRoute = selectedRoute.getFirst();

			final List<StationType> stats = new ArrayList<StationType>();

			final List<Long> times = new ArrayList<Long>();

			while (iRoute != null) {

				String trainIcon = UICommons.getTrainIcon(iRoute);
				String lineName = UICommons.getLineName(iRoute);

				// A train icon row carries the line name too, so a line name alone only gets its
				// own row when there is no icon.
				if (trainIcon != null) {

					// random train icon when route building isn't allowed
					if (!SubwaySearch.isMayRouteBuild(act)) {
						// Without route-building permission the real position icon is replaced:
						// currentTimeMillis() % 5 + 1 is 1..5, e.g. "train_3".
						trainIcon = "train_"
								+ (System.currentTimeMillis() % 5 + 1);
					}

					final StationType walkSt = new StationType();
					final NameType nt = new NameType();
					nt.setName("   ");
					walkSt.setName(nt);
					walkSt.setIcon(trainIcon);
					if (lineName != null) {
						walkSt.setFavName(lineName);
					} // draw line name under train

					stats.add(walkSt);
					times.add(Long.valueOf(0));

				} else if (lineName != null) {

					final StationType walkSt = new StationType();
					final NameType nt = new NameType();
					nt.setName("   ");
					walkSt.setName(nt);
					walkSt.setFavName(lineName);

					stats.add(walkSt);
					times.add(Long.valueOf(0));

				}

				stats.add(iRoute.getStation());
				times.add(iRoute.getRouteTimeSecsToCurrent());

				// A walk row follows every station whose next step is a walking transit.
				if (iRoute.getNextWalkTransit() != null
						&& iRoute.getNextWalkTransit()) {

					final StationType walkSt = new StationType();
					final NameType nt = new NameType();
					nt.setName("   ");
					walkSt.setName(nt);
					walkSt.setIcon("ic_list_walk");

					stats.add(walkSt);
					times.add(Long.valueOf(0));

				}

				iRoute = iRoute.getNext();

			}

			final int totalHeight = stats.size() * oneRowHeight;

			LayoutInflater inflater = (LayoutInflater) act
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The view is inflated but never attached to a window. It must be measured and laid
			// out with exact specs below before it can be drawn.
			View layout = inflater.inflate(R.layout.route_info_dlg2,
					(ViewGroup) act.findViewById(R.id.route_info2));

			ListView lv2 = (ListView) layout
					.findViewById(R.id.id_small_station_list);

			if (lv2 != null) {

				lv2.setAdapter(new SmallStationAdapter(act,
						R.layout.small_custom_list_row, stats, app, times));

			}

			final int specW = View.MeasureSpec.makeMeasureSpec(minSide,
					View.MeasureSpec.EXACTLY);
			final int specH = View.MeasureSpec.makeMeasureSpec(totalHeight,
					View.MeasureSpec.EXACTLY);

			layout.setBackgroundColor(Color.WHITE);

			// EXACTLY specs force the computed size, so the list is laid out across the full
			// bitmap height.
			layout.measure(specW, specH);

			layout.layout(0, 0, minSide, totalHeight);

			final Bitmap bottomImage = Bitmap.createBitmap(minSide, totalHeight,
					Bitmap.Config.ARGB_8888);

			final Canvas comboImage = new Canvas(bottomImage);
			// Offsets the canvas by the view's scroll so the drawing starts at the top-left of the
			// bitmap.
			comboImage
					.translate(-layout.getScrollX(), -layout.getScrollY());
			layout.draw(comboImage);

			final String folder = Environment.getExternalStorageDirectory()
					.getAbsolutePath() + "/.metro24";
			final File metro24dir = new File(folder);

			if (!metro24dir.exists()) {
				// mkdir creates only the last folder level, and failure means storage can't be
				// written. The bitmap is freed and false returned.
				if (!metro24dir.mkdir()) {
					showErrToast(
							act,
							act.getResources().getString(
									R.string.err_sd_access),
							Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);

					layout.destroyDrawingCache();
					bottomImage.recycle();
					result = false;
				} else {
					try {
						final String path = Environment
								.getExternalStorageDirectory()
								.getAbsolutePath() + "/.metro24";

						// A .nomedia file in the folder is created only when missing.
						final File nomedia = new File(path, ".nomedia");
						if (!(nomedia.exists() && nomedia.isFile())) {
							nomedia.createNewFile();
						}

						final File file = new File(path, "lastSentRoute.png");
						final OutputStream fOut = new FileOutputStream(file);
						// PNG is lossless, so the quality value 100 has no effect. The saved file
						// is then also inserted into MediaStore.
						try {
							bottomImage.compress(Bitmap.CompressFormat.PNG, 100,
									fOut);
							fOut.flush();
						} finally {
							fOut.close();
						}
						MediaStore.Images.Media.insertImage(
								act.getContentResolver(),
								file.getAbsolutePath(), file.getName(),
								file.getName());
					} catch (FileNotFoundException e) {
						layout.destroyDrawingCache();
						bottomImage.recycle();
						return false;
					} catch (IOException e) {
						layout.destroyDrawingCache();
						bottomImage.recycle();
						return false;
					}
					// The bitmap is recycled after every path, so it must not be used after this
					// point.
					layout.destroyDrawingCache();
					bottomImage.recycle();
				}
			} else {
				// metro24dir.exists()
				try {
					final String path = Environment
							.getExternalStorageDirectory().getAbsolutePath()
							+ "/.metro24";

					final File nomedia = new File(path, ".nomedia");
					if (!(nomedia.exists() && nomedia.isFile())) {
						nomedia.createNewFile();
					}
					final File file = new File(path, "lastSentRoute.png");
					final OutputStream fOut = new FileOutputStream(file);
					try {
						bottomImage.compress(Bitmap.CompressFormat.PNG, 100, fOut);
						fOut.flush();
					} finally {
						fOut.close();
					}
					MediaStore.Images.Media.insertImage(
							act.getContentResolver(), file.getAbsolutePath(),
							file.getName(), file.getName());
				} catch (FileNotFoundException e) {
					layout.destroyDrawingCache();
					bottomImage.recycle();
					return false;
				} catch (IOException e) {
					layout.destroyDrawingCache();
					bottomImage.recycle();
					return false;
				}
				layout.destroyDrawingCache();
				bottomImage.recycle();
			}

		}

		return result;

	}

	public static void buildWalkRoute(final String from, final String to,
			final Activity ctx, final Boolean isWalking) {

		// Travel mode suffix for the map URL: null adds nothing, true adds "&dirflg=w", false adds
		// "&dirflg=r".
		String pedestrian = null;

		if (isWalking == null)
			pedestrian = "";
		else if (isWalking)
			pedestrian = "&dirflg=w";
		else
			pedestrian = "&dirflg=r";

		// When LocaleCpb.isYandexMapsInsteadGoogle is true and both points hold a comma,
		// routeInYandex is tried first. If it returns false, or either point lacks a comma, the
		// Google Maps intent below is used.
		if (LocaleCpb.isYandexMapsInsteadGoogle((App) ctx
				.getApplication())) {

			final int fromComaIdx = from.indexOf(",");
			final int toComaIdx = to.indexOf(",");

			if (fromComaIdx != -1 && toComaIdx != -1) {

				// Each point is split at its first comma. Example: "55.75,37.61" gives "55.75" and
				// "37.61"; latitudes are passed before longitudes.
				final String fromYaLat = from.substring(0, fromComaIdx);
				final String fromYaLon = from.substring(fromComaIdx + 1);

				final String toYaLat = to.substring(0, toComaIdx);
				final String toYaLon = to.substring(toComaIdx + 1);

				if (PoiPlacesRedirector.routeInYandex(ctx, fromYaLat, toYaLat,
						fromYaLon, toYaLon))
					return;
				
			}

			// The explicit class name sends the intent only to the Google Maps app. If that
			// activity is missing, ActivityNotFoundException is caught and an error toast shown.
			final Intent routeIntent = new Intent(
					Intent.ACTION_VIEW,
					Uri.parse("http://maps.google.com/maps?saddr=" + from
							+ "&daddr=" + to + pedestrian));

			routeIntent.setClassName("com.google.android.apps.maps",
					"com.google.android.maps.MapsActivity");

			try {
				startActivity(ctx, routeIntent);
			} catch (ActivityNotFoundException e) {
				showErrToast(ctx, ctx.getResources().getString(R.string.poi_google_maps_absent), Gravity.TOP
						| Gravity.LEFT, 5, 5);
			}

		} else {

			final Intent routeIntent = new Intent(
					Intent.ACTION_VIEW,
					Uri.parse("http://maps.google.com/maps?saddr=" + from
							+ "&daddr=" + to + pedestrian));

			routeIntent.setClassName("com.google.android.apps.maps",
					"com.google.android.maps.MapsActivity");

			try {
				startActivity(ctx, routeIntent);
			} catch (ActivityNotFoundException e) {
				showErrToast(ctx, ctx.getResources().getString(R.string.poi_google_maps_absent), Gravity.TOP
						| Gravity.LEFT, 5, 5);
			}

		}

	}

	/**
	 * @return maximum texture size in the current device
	 */
	public static int getMaximumTextureSize() {
		// Fallback size when EGL can't be queried
		final int IMAGE_MAX_BITMAP_DIMENSION = 511;
		// Locking on the class lets only one thread at a time probe the EGL display.
		synchronized (UICommons.class) {
			try {
				// Get EGL Instance
				final EGL10 egl = (EGL10) EGLContext.getEGL();

				// Get to the default display.
				final EGLDisplay eglDisplay = egl
						.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

				// We can now initialize EGL for that display
				final int[] version = new int[2];
				egl.eglInitialize(eglDisplay, version);

				int[] num_config = new int[1];
				// The first call, with a null array, only fetches the config count. The second
				// call fills an array of that size.
				egl.eglGetConfigs(eglDisplay, null, 0, num_config);

				EGLConfig[] configs1 = new EGLConfig[num_config[0]];
				egl.eglGetConfigs(eglDisplay, configs1, num_config[0], num_config);

				int maxTexture = 0;

				// A context is created for every config and the largest GL_MAX_TEXTURE_SIZE kept.
				// Zero configs give 0.
				for (int i = 0; i < num_config[0]; i++) {

					EGLContext mEGLContext = egl.eglCreateContext(eglDisplay,
							configs1[i], EGL10.EGL_NO_CONTEXT, null);
					// GL answers only for a current context, which needs a surface: a 1x1 pbuffer.
					EGLSurface surface = egl.eglCreatePbufferSurface(eglDisplay, configs1[i],
							new int[] { EGL10.EGL_WIDTH, 1, EGL10.EGL_HEIGHT, 1, EGL10.EGL_NONE });
					egl.eglMakeCurrent(eglDisplay, surface, surface, mEGLContext);

					GL10 mGL = (GL10) mEGLContext.getGL();

					int[] maxTextureSize = new int[1];
					mGL.glGetIntegerv(GL10.GL_MAX_TEXTURE_SIZE, maxTextureSize,
							0);

					if (maxTexture < maxTextureSize[0])
						maxTexture = maxTextureSize[0];

					mGL.glFinish();
					egl.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE,
							EGL10.EGL_NO_CONTEXT);
					egl.eglDestroySurface(eglDisplay, surface);
					egl.eglDestroyContext(eglDisplay, mEGLContext);

				}

				// Free up the EGL instance
				egl.eglTerminate(eglDisplay);

				// Return the resulting size
				return maxTexture;
			} catch (final Throwable e) {
				// Any error or throwable during the probe yields the fallback of 511.
				return IMAGE_MAX_BITMAP_DIMENSION;
			}
		}
	}

	/**
	 * Gets current line name if current iRoute station is the initial station
	 * of the route or a station reached by walking transit, otherwise returns
	 * null.
	 */

	public static String getLineName(final Way iRoute) {

		// A null walk flag counts as not walking. So only the route's first station, or a station
		// reached on foot, gets its line name.
		if (!iRoute.getStation().equals(iRoute.getFirst().getStation())
				&& (iRoute.getPrevWalkTransit() == null || !iRoute
						.getPrevWalkTransit())) {

			return null;

		} else {

			return iRoute.getLine().getName().getName();

		}

	}

	/** Starts the activity without transition animation on API 16+ */
	public static void startActivityNoAnim(Context ctx, Intent intent) {
		// ActivityOptions exists from API 16. Zero animation ids there mean no transition; older
		// devices get the plain launch.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			ActivityOptions options = ActivityOptions
					.makeCustomAnimation(ctx, 0, 0);
			ctx.startActivity(intent, options.toBundle());
		} else {
			ctx.startActivity(intent);
		}
	}

	/** Starts the activity with a fade transition animation on API 16+ */
	public static void startActivity(Context ctx, Intent intent) {
		// fade_in animates the incoming activity and disappear the outgoing one. Every launch in
		// this class goes through here.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

			ActivityOptions options = ActivityOptions.makeCustomAnimation(ctx,
					R.anim.fade_in, R.anim.disappear);
			ctx.startActivity(intent, options.toBundle());
		} else {
			ctx.startActivity(intent);
		}
	}

}
