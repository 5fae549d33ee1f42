/*
 * Shows a full-screen popup centred over an anchor view, holding either a spinning wait indicator
 * with a caption or a time picker whose buttons store the chosen time in the App and ask the
 * MainScreen to build a route. setText must be called before one of the two content builders,
 * because the caption is read only while the content is being built. show() must come after a
 * builder, since preShow refuses to show without content. isTimeSelector records which of the two
 * builders ran last.
 */
package com.blogspot.dordenix.underground.commons;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.TimePicker.OnTimeChangedListener;

import com.blogspot.dordenix.underground.App;
import com.blogspot.dordenix.underground.MainScreen;
import com.blogspot.dordenix.underground.R;

import java.util.Calendar;

public final class CustomWaitWindow {
	/**
	 * Supplies the context, resources and inflater, and is the view the popup is shown over.
	 */
	private final View anchor;
	private final PopupWindow window;
	/**
	 * Null until a content builder runs; preShow throws while it is still null.
	 */
	private View root = null;
	private Drawable background = null;
	private String text = null;
	/**
	 * Set to true by prepareTimeSelectDialog and reset to false by setContentView(int), so callers
	 * can tell which content is loaded.
	 */
	private boolean isTimeSelector = false;

	/**
	 * Constructor.
	 * 
	 * @param anchor
	 *            the view on which to pin the popup window
	 */
	public CustomWaitWindow(View anchor) {
		this.anchor = anchor;
		this.window = new PopupWindow(this.anchor.getContext());
	}

	/**
	 * Pre-show.
	 */
	private void preShow() {
		if (root == null)
			throw new IllegalStateException("Root must not be null!");

		// Without a caller-supplied drawable, an empty BitmapDrawable built from the anchor's
		// resources becomes the background.
		if (background == null)
			window.setBackgroundDrawable(new BitmapDrawable(anchor.getResources()));
		else
			window.setBackgroundDrawable(background);

		// Together with Gravity.CENTER in show(), MATCH_PARENT on both sides makes the popup cover
		// the whole window.
		window.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
		window.setHeight(WindowManager.LayoutParams.MATCH_PARENT);
		window.setTouchable(true);
		// The content still takes touches, but a non-focusable popup does not take key events, so
		// they stay with the activity beneath.
		window.setFocusable(false);
		window.setOutsideTouchable(false);
		window.setContentView(root);
	}

	/**
	 * Set the drawable to be used as the popup window's background.
	 * 
	 * @param background
	 *            a {@link android.graphics.drawable.Drawable}
	 */
	public void setBackgroundDrawable(Drawable background) {
		this.background = background;
	}

	/**
	 * Sets the content view. Probably best if we pass in a view we inflated ourselves.
	 * 
	 * @param root
	 *            the view the popup will display
	 */
	private void setContentView(View root) {
		this.root = root;
		this.window.setContentView(root);
	}

	/**
	 * Set custom text caption.
	 * 
	 * @param text
	 *            text to set
	 */
	public void setText(String text) {
		this.text = text;
	}

	/**
	 * Build simple wait animation dialog content view.
	 * 
	 * @param layoutResID
	 *            Resource ID to be inflated.
	 */
	public void setContentView(int layoutResID) {
		isTimeSelector = false;
		LayoutInflater inflator = (LayoutInflater) anchor.getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		View pbView = inflator.inflate(layoutResID, null);
		View pbRotator_img = pbView.findViewById(R.id.pb_rotator_img);
		TextView txtView = (TextView) pbView.findViewById(R.id.custom_pb_text);
		// Falls back to a fixed English caption when setText was not called first.
		if (text != null)
			txtView.setText(text);
		else
			txtView.setText("Please, wait..");
		// The repeat count is forced to INFINITE whatever the animation resource sets, and the
		// animation starts on the inflated view before it is shown.
		Animation pbAnim = AnimationUtils.loadAnimation(anchor.getContext(), R.anim.rotate_infinity);
		pbAnim.setRepeatCount(Animation.INFINITE);
		pbRotator_img.startAnimation(pbAnim);
		setContentView(pbView);
	}

	/**
	 * Build time selection dialog content view.
	 * 
	 * @param layoutResID
	 *            Resource ID to be inflated.
	 * @param ms
	 *            main screen that builds the route once a time is chosen
	 */
	public void prepareTimeSelectDialog(int layoutResID, final MainScreen ms) {
		isTimeSelector = true;
		final App app = (App) ms.getApplication();
		LayoutInflater inflator = (LayoutInflater) anchor.getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		final View selTimeDlg = inflator.inflate(layoutResID, null);
		TextView selTimeText = (TextView) selTimeDlg.findViewById(R.id.selTimeText);
		final Button selTimeBtnNow = (Button) selTimeDlg.findViewById(R.id.selTimeBtnCurTime);
		final Button selTimeBtnCust = (Button) selTimeDlg.findViewById(R.id.selTimeBtnSelTime);
		final TimePicker selTime = (TimePicker) selTimeDlg.findViewById(R.id.selTimeTimePicker);
		selTime.setIs24HourView(true);
		// Each field is read from its own Calendar.getInstance() call, and the picker starts at
		// the device's current time.
		selTime.setCurrentHour(Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
		selTime.setCurrentMinute(Calendar.getInstance().get(Calendar.MINUTE));

		if (text != null)
			selTimeText.setText(text);
		else
			selTimeText.setText("Please, wait..");
		// Zero-pads to two digits: 9 gives "09" and 14 stays "14", so 9:05 is shown as "09:05".
		String hr = null;
		if (selTime.getCurrentHour() < 10)
			hr = "0" + selTime.getCurrentHour();
		else
			hr = String.valueOf(selTime.getCurrentHour());
		String min = null;
		if (selTime.getCurrentMinute() < 10)
			min = "0" + selTime.getCurrentMinute();
		else
			min = String.valueOf(selTime.getCurrentMinute());

		// Both labels show the same picker time; the time-change listener below keeps them in
		// step.
		selTimeBtnCust.setText(ms.getString(R.string.btn_custom_time) + " " + hr + ":" + min);
		selTimeBtnNow.setText(ms.getString(R.string.btn_current_time) + " " + hr + ":" + min);

		selTimeBtnNow.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The handler waits 250 ms before acting, and clears the picker's focus before
				// reading it.
				v.postDelayed(new Runnable() {
					public void run() {
						selTime.clearFocus();
						int mHour = selTime.getCurrentHour();
						int mMinute = selTime.getCurrentMinute();
						// Only the hour and minute are replaced; the date, seconds and
						// milliseconds stay as now. With the clock at 10:15:42 and the picker at
						// 18:00, the result is today at 18:00:42.
						Calendar cal = Calendar.getInstance();
						cal.set(Calendar.HOUR_OF_DAY, mHour);
						cal.set(Calendar.MINUTE, mMinute);
						app.curTime = cal.getTimeInMillis();
						// This is the only difference between the two button handlers: here
						// curTimeDeparture is true, in the other it is false.
						app.curTimeDeparture = true;
						// Dismisses the MainScreen's dialog first, then starts the route build
						// with the time just stored in the App.
						ms.dlg.dismiss();
						ms.buildRoute();
					}
				}, 250);
			}
		});
		selTimeBtnCust.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				v.postDelayed(new Runnable() {
					public void run() {
						selTime.clearFocus();
						int mHour = selTime.getCurrentHour();
						int mMinute = selTime.getCurrentMinute();
						Calendar cal = Calendar.getInstance();
						cal.set(Calendar.HOUR_OF_DAY, mHour);
						cal.set(Calendar.MINUTE, mMinute);
						app.curTime = cal.getTimeInMillis();
						app.curTimeDeparture = false;
						ms.dlg.dismiss();
						ms.buildRoute();
					}
				}, 250);
			}
		});
		// Reformats both button labels with the same zero-padding each time the picker changes.
		selTime.setOnTimeChangedListener(new OnTimeChangedListener() {

			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
				String hr = null;
				if (hourOfDay < 10)
					hr = "0" + hourOfDay;
				else
					hr = String.valueOf(hourOfDay);
				String min = null;
				if (minute < 10)
					min = "0" + minute;
				else
					min = String.valueOf(minute);
				selTimeBtnCust.setText(ms.getString(R.string.btn_custom_time) + " " + hr + ":" + min);
				selTimeBtnNow.setText(ms.getString(R.string.btn_current_time) + " " + hr + ":" + min);
			}
		});
		setContentView(selTimeDlg);
	}

	/**
	 * Shows the window.
	 */
	public void show() {
		// Applies the background, size, touch settings and content, and throws
		// IllegalStateException if no builder has run.
		preShow();
		window.setAnimationStyle(R.style.PopupWaitDialog);
		// Centred in the anchor's window with no offset.
		window.showAtLocation(this.anchor, Gravity.CENTER, 0, 0);
	}

	public void dismiss() {
		window.dismiss();
	}

	public boolean isTimeSelector() {
		return isTimeSelector;
	}
}
