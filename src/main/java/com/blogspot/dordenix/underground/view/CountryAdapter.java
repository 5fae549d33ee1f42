/*
 * Supplies the rows of a country picker list: each row shows the country name and an icon found by
 * the name in country.getIcon(), and its radio button is checked when the country id equals
 * App.getSelectCountryId(). getView reuses the recycled row or inflates custom_list_row. The
 * counter firstTimeAnimated limits the slide-in animation to the first items.size() rows built,
 * after which rows appear without motion.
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
import com.blogspot.dordenix.underground.jaxb.CountryType;

import java.util.List;

public final class CountryAdapter extends ArrayAdapter<CountryType> {

    private final List<CountryType> items;
    private final App appLink;
    /**
     * Counts row animations started; when it reaches items.size(), no further row is animated.
     */
    private int firstTimeAnimated = 0;
    private Context ctx = null;
    
    public CountryAdapter(Context context, int textViewResourceId, List<CountryType> itemz, App app) {
        super(context, textViewResourceId, itemz);
        items = itemz;
        appLink = app;
        ctx = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // A new row is inflated only when the ListView offers no recycled one.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.custom_list_row, null);
            }
            CountryType country = items.get(position);
            if (country != null) {
                    TextView textView = (TextView) v.findViewById(R.id.custom_list_row_text);
                    RadioButton radb = (RadioButton) v.findViewById(R.id.custom_list_row_chkbox);
                    ImageView img = (ImageView)v.findViewById(R.id.custom_list_icon);
                    
                    textView.setText(country.getName().getName());
                    // Both states are set because a recycled row may keep the check of another
                    // country. getSelectCountryId() must not be null, or equals throws.
                    if (this.appLink.getSelectCountryId().equals(country.getId().getId())) {
                    	radb.setChecked(true);
                    } else {
                    	radb.setChecked(false);
                    }
                    // getIdentifier finds the drawable whose resource name equals
                    // country.getIcon() in this app's package, and returns 0 when none matches.
                    img.setImageResource(ctx.getResources().
                                    getIdentifier(country.getIcon(),"drawable",ctx.getPackageName()));
                    
                    if (this.firstTimeAnimated < this.items.size()) {
                        // Y runs from position row-heights down to 0, so the row at position 2
                        // starts two heights lower and slides up over 350 ms.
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
