/*
 * Supplies the rows of a city picker list: each row shows the city name and a subway icon, and its
 * radio button is checked when the city's id equals App.getSelectCityId(). Rows are built by
 * reusing the recycled view the ListView offers, or by inflating custom_list_row when none is
 * offered. The counter firstTimeAnimated limits the slide-in animation to the first items.size()
 * rows built, so rows drawn later, such as during scrolling, appear without motion.
 */
package com.blogspot.dordenix.underground.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.blogspot.dordenix.underground.App;
import com.blogspot.dordenix.underground.R;
import com.blogspot.dordenix.underground.jaxb.CityType;

import java.util.List;

public final class CityAdapter extends ArrayAdapter<CityType> {

    private final List<CityType> items;
    private final App appLink;
    /**
     * Counts the row animations started so far. Once it reaches items.size(), getView stops
     * animating, even for positions that never got an animation.
     */
    private int firstTimeAnimated = 0;
    private Context ctx = null;
    
    public CityAdapter(Context context, int textViewResourceId, List<CityType> itemz, App app) {
            super(context, textViewResourceId, itemz);
            items = itemz;
            appLink = app;
            ctx = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // convertView is a row the ListView hands back for reuse; a new row is inflated only
            // when none is offered.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.custom_list_row, null);
            }
            CityType city = items.get(position);
            if (city != null) {
                    TextView textView = (TextView) v.findViewById(R.id.custom_list_row_text);
                    RadioButton radb = (RadioButton) v.findViewById(R.id.custom_list_row_chkbox);
                    ImageView img = (ImageView)v.findViewById(R.id.custom_list_icon);
                    
                    textView.setText(city.getName().getName());
                    // Both branches set the check state because a recycled row may still carry the
                    // previous city's state. getSelectCityId() must not return null, or equals
                    // throws.
                    if (this.appLink.getSelectCityId().equals(city.getId().getId())) {
                        radb.setChecked(true);
                    } else {
                        radb.setChecked(false);
                    }
                    img.setImageResource(R.drawable.subway);
                    
                    if (this.firstTimeAnimated < this.items.size()) {
                        // Y moves from position times the row's own height to 0. The row at
                        // position 3 starts three row-heights lower and slides up in 350 ms, so
                        // deeper rows travel farther and the list appears staggered.
                        TranslateAnimation tani = new TranslateAnimation(
                                                      TranslateAnimation.RELATIVE_TO_SELF, 
                                                      0,
                                                      TranslateAnimation.RELATIVE_TO_SELF, 
                                                      0, 
                                                      TranslateAnimation.RELATIVE_TO_SELF, 
                                                      position, 
                                                      TranslateAnimation.RELATIVE_TO_SELF, 
                                                      0);
                        tani.setZAdjustment(this.items.size() - position);
                        tani.setDuration(350);
                        v.startAnimation(tani);
                        this.firstTimeAnimated++;
                    }
            }
            return v;
    }
}
