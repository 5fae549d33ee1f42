/*
 * Supplies the rows of the dialog form of the icon menu, one TextView per item with the item's
 * icon drawn left of its text.
 */
package com.blogspot.dordenix.underground.custom.ctxmenu;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public final class IconMenuAdapter extends ArrayAdapter<IconContextMenuItem> {
  private final List<IconContextMenuItem> items;
  private final Context ctx;
  
  public IconMenuAdapter(Context context, int textViewResourceId, List<IconContextMenuItem> objects) {
    super(context, textViewResourceId, objects);
    items = objects;
    this.ctx = context;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View v = convertView;
    IconContextMenuItem item = items.get(position);
    // A row view is built only when no recycled view is passed in. The padding, gravity and
    // inverse large text appearance set here stay on recycled views. The text appearance is
    // applied only if the theme resolves that attribute.
    if(v == null) {
      	TextView temp = new TextView(ctx);
      	AbsListView.LayoutParams param = new AbsListView.LayoutParams(
      			AbsListView.LayoutParams.MATCH_PARENT,
      			AbsListView.LayoutParams.WRAP_CONTENT);
      	temp.setLayoutParams(param);
      	temp.setPadding(5,15,5,15);
      	temp.setGravity(Gravity.CENTER_VERTICAL);
      	Resources.Theme th = ctx.getTheme();
      	TypedValue tv = new TypedValue();
      	if (th.resolveAttribute(android.R.attr.textAppearanceLargeInverse, tv, true)) {
      		temp.setTextAppearance(ctx, tv.resourceId);
      	}
      	temp.setCompoundDrawablePadding(5);
    	v = temp;
    }
    
    //Update with real data
    TextView textView = (TextView)v;
    // Item data is applied on every call, because a recycled view still shows its previous item's
    // text and icon. The item is stored as the tag so code holding the view can read it back.
    textView.setTag(item);
    textView.setText(item.text);
    if(item.textSizeDip != null) textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, item.textSizeDip);
    textView.setCompoundDrawablesWithIntrinsicBounds(item.image, null, null, null);
    return textView;
  }
}
