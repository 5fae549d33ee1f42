/*
 * Lists stations with a favourite name for choosing a station, one row per station with a letter
 * header, its name and an icon from Painter.getIconFromStr, and serves as a SectionIndexer for
 * fast scrolling. The constructor maps each first letter of getFavName() to the first row holding
 * it and sorts those letters into sections, which getSections and getPositionForSection read.
 * Which station shows as checked depends on statA: null compares with App.getSearchStation(), true
 * with App.getFromStation(), false with App.getToStation(). getView casts the stored context to
 * Activity, so the adapter needs an Activity context.
 */
package com.blogspot.dordenix.underground.view;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.blogspot.dordenix.underground.App;
import com.blogspot.dordenix.underground.R;
import com.blogspot.dordenix.underground.commons.Painter;
import com.blogspot.dordenix.underground.jaxb.StationType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Custom Adapter for stations list.
 */
public final class FavStationAdapter extends ArrayAdapter<StationType> implements SectionIndexer {

	/**
	 * Three-state mode for the check mark: null for the search station, true for the from station,
	 * false for the to station.
	 */
	private final Boolean statA;
    private final List<StationType> items;
    private final App appLink;
    private final HashMap<String, Integer> alphaIndexer;
    private final String[] sections;
    private Context ctx = null;
    
    public FavStationAdapter(Context context, int textViewResourceId, List<StationType> itemz, App app, Boolean stA) {
            super(context, textViewResourceId, itemz);
            statA = stA;
            items = itemz;
            appLink = app;
            ctx = context;
            alphaIndexer = new HashMap<String, Integer>();
            int size = items.size();
            // Backward iteration lets earlier rows overwrite later ones, so each letter keeps its
            // lowest index: Dock, Dome, Gate gives D->0, G->2. Empty names make substring(0, 1)
            // throw.
            for (int i = size - 1; i >= 0; i--) {
                String element = items.get(i).getFavName();
                alphaIndexer.put(element.substring(0, 1), i);
            }
            List<String> keyList = new ArrayList<String>(alphaIndexer.keySet());
            // Natural String order places uppercase letters before lowercase; the example yields
            // [D, G].
            Collections.sort(keyList);
            sections = new String[keyList.size()];
            keyList.toArray(sections);
    }
    
    public int getPositionForSection(int section) {
        // section must be in 0..sections.length-1, otherwise the array access throws.
        return alphaIndexer.get(sections[section]);
    }

    public int getSectionForPosition(int position) {
        return 0;
    }

    public Object[] getSections() {
        return sections;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                LayoutInflater vi = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.custom_list_row, null);
            }
            StationType station = items.get(position);
            if (station != null) {
                    TextView textView = (TextView) v.findViewById(R.id.custom_list_row_text);
                    RadioButton radb = (RadioButton) v.findViewById(R.id.custom_list_row_chkbox);
                    ImageView img = (ImageView)v.findViewById(R.id.custom_list_icon);
                    TextView header = (TextView) v.findViewById(R.id.id_custom_list_header);
                    // Every branch sets header visibility because rows are recycled; Dock, Dome,
                    // Gate show headers D, none, G.
                    if (position != 0) {
                        if (!station.getFavName().substring(0,1).equals(items.get(position-1).getFavName().substring(0,1))) {
                            header.setText(station.getFavName().substring(0, 1));
                            header.setVisibility(View.VISIBLE);
                        } else {
                            header.setVisibility(View.GONE);
                        }
                    } else {
                        header.setText(station.getFavName().substring(0, 1));
                        header.setVisibility(View.VISIBLE);
                    }
                    textView.setText(station.getFavName());
                    // Each branch sets the check explicitly so a recycled row drops an old mark. A
                    // null station in App leaves every row unchecked. Stations are compared with
                    // equals against the row's StationType object.
                    if (this.statA == null) {
                        if (appLink.getSearchStation() != null && appLink.getSearchStation().equals(station)) {
                                radb.setChecked(true);
                        } else {
                                radb.setChecked(false);
                        }
                    } else {
                        if (statA) {
                            if (this.appLink.getFromStation() != null && this.appLink.getFromStation().equals(station)) {
                                radb.setChecked(true);
                            } else {
                                radb.setChecked(false);
                            }
                        } else {
                            if (this.appLink.getToStation() != null && this.appLink.getToStation().equals(station)) {
                                radb.setChecked(true);
                            } else {
                                radb.setChecked(false);
                            }
                        }
                    }
                    // A context that is not an Activity fails this cast here, on the first row
                    // drawn, not in the constructor.
                    img.setImageDrawable(Painter.getIconFromStr(station.getIcon(), (Activity)this.ctx));
            }
            return v;
    }
}
