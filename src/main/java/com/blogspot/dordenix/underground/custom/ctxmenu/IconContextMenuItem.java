/*
 * Holds one menu entry: its text, icon, optional text size in dip, click listener, and the station
 * id that onClick passes to that listener.
 */
package com.blogspot.dordenix.underground.custom.ctxmenu;

import android.content.DialogInterface;
import android.graphics.drawable.Drawable;

public final class IconContextMenuItem {
	
	public final CharSequence text;
	public final Drawable image;
	public Float textSizeDip = null;
	public final int stationId;
	
	public DialogInterface.OnClickListener listener = null;
  
	public IconContextMenuItem(Long stId, CharSequence aTitle, Drawable anIcon, DialogInterface.OnClickListener aListener, Float textSizeD) {
		text = aTitle;
		image = anIcon;
		listener = aListener;
		// stId must not be null; intValue keeps only the low 32 bits of larger values.
		stationId = stId.intValue();
		textSizeDip = textSizeD;
	}
  
	public void onClick() {
		listener.onClick(null, stationId);
	}
}
