/*
 * Builds a menu of icon items in one of two forms. Given an anchor view, it shows a QuickAction
 * popup at once at the given coordinates. Without one, it builds an AlertDialog backed by
 * IconMenuAdapter and returns it for the caller to show. In both forms a tap ends in the chosen
 * item's listener, with the item's station id as the second argument. The dialog form sets the
 * application's alerted dialog back to NONE when it closes.
 */
package com.blogspot.dordenix.underground.custom.ctxmenu;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.blogspot.dordenix.underground.App;
import com.blogspot.dordenix.underground.R;
import com.blogspot.dordenix.underground.enums.AlertedDialog;

import java.util.ArrayList;
import java.util.List;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

public final class IconContextMenu {
	
	private IconContextMenu() {
	}
    
	/**
	 * 
	 * @param ctx здесь будет показан диалог
	 * @param menuTitle заголовок диалога
	 * @param items пункты меню
	 * @param icon Если<b>null</b>, то без иконки
	 * @return AlertDialog
	 */
    public static Dialog createMenu(final Context ctx, String menuTitle, final List<IconContextMenuItem> items, Drawable icon, View view, Integer x, Integer y) {
    			
    	final AlertDialog menu;
    	
    	// With an anchor view the popup is already showing and the method returns null, so callers
    	// must not show the result in that case.
    	if(view != null) {
    			showPopup(ctx, menuTitle, items, icon, view, x, y);
    			menu = null;
    	} else {
	        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
	        // ctx must be an Activity whose application is App, or this cast throws
	        // ClassCastException.
	        final App app = (App) ((Activity) ctx).getApplication();
	        builder.setTitle(menuTitle);
	        if(icon != null) {
	        	builder.setIcon(icon);
	        }
	        final IconMenuAdapter menuAdapter = new IconMenuAdapter(ctx, R.layout.small_custom_list_row, items);
	        builder.setAdapter(menuAdapter, new DialogInterface.OnClickListener() {
	          @Override
	          public void onClick(DialogInterface dialoginterface, int i) {
	            // The tapped row position i is the same index in items, because the adapter was
	            // built over that list.
	            IconContextMenuItem item = menuAdapter.getItem(i);
	            item.onClick();
	          }
	        });
	        builder.setInverseBackgroundForced(true);
	        menu = builder.create();
	        // Cancel and dismiss both clear the alerted-dialog state, so it is reset however the
	        // dialog closes.
	        menu.setOnCancelListener(new  DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialoginterface) {
					app.setAlertedDialog(AlertedDialog.NONE);
					dialoginterface.dismiss();
				}
			});
	        menu.setOnDismissListener(new  DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialoginterface) {
					app.setAlertedDialog(AlertedDialog.NONE);
					dialoginterface.dismiss();
				}
			});
    	} // else
        return menu;
    }
    
	/**
	 * Показывает <b>QuickAction</b>
	 * 
	 * @param ctx где показывать
	 * @param menuTitle заголовок
	 * @param items пункты
	 * @param icon Иконка
	 * @param view View для стикинга
	 * @param x
	 * @param y
	 */
	public static void showPopup(Context ctx, String menuTitle, final List<IconContextMenuItem> items, Drawable icon, View view, Integer x, Integer y) {
		QuickAction menuQuickAction = new QuickAction(ctx, 1);
		ActionItem titleItem = new ActionItem(1, menuTitle, icon);
		titleItem.setDisabled(true);
		titleItem.setSticky(true);
		menuQuickAction.addActionItem(titleItem);
		// Id 1 belongs to the disabled title row, so item ids start at 2, and the click handler
		// subtracts 2 to get back the list index. For example, the third item gets id 4, and 4 - 2
		// gives index 2.
		int i = 2; // This is first ID
		final List<DialogInterface.OnClickListener> listeners = new ArrayList<DialogInterface.OnClickListener>(items.size());
		for(IconContextMenuItem item : items) {
			ActionItem actionItem = new ActionItem(i, item.text.toString(), item.image);
			actionItem.setDisabled(false);
			actionItem.setSticky(false);
			menuQuickAction.addActionItem(actionItem);
			listeners.add(item.listener);
			i++;
		}
		menuQuickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
			@Override
			public void onItemClick(QuickAction source, int pos,
					int actionId) {
				listeners.get(actionId - 2).onClick(null, items.get(actionId - 2).stationId);
			}
		});
		menuQuickAction.setAnimStyle(2);
		menuQuickAction.show(x, y, view);
	}
}
