/*
 * Lists favourite closed walks for FavouritesScreen, one row per walk with its favourite name and
 * the closed-transition icon, and serves as a SectionIndexer for fast scrolling. The constructor
 * maps each first letter of getFavName() to the first row holding it and builds a sorted array of
 * those letters, which getSections and getPositionForSection read. getView shows a letter header
 * above a row only when its first letter differs from the row before, so headers group cleanly
 * only when the list arrives ordered by name; otherwise a letter is shown again each time it
 * resumes.
 */
package com.blogspot.dordenix.underground.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.blogspot.dordenix.underground.FavouritesScreen;
import com.blogspot.dordenix.underground.R;
import com.blogspot.dordenix.underground.jaxb.ClosedWalk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Custom Adapter for closed walks list in the favourites screen.
 */
public final class ClosedWalksListAdapter extends ArrayAdapter<ClosedWalk> implements SectionIndexer {
	
    private final List<ClosedWalk> items;
    private final FavouritesScreen scrLink;    
    private final HashMap<String, Integer> alphaIndexer;
    private final String[] sections;
    private Context ctx = null;
    
    public ClosedWalksListAdapter(Context context, int textViewResourceId, List<ClosedWalk> itemz) {
            super(context, textViewResourceId, itemz);
            items = itemz;
            // The context must be a FavouritesScreen; any other context fails this cast with
            // ClassCastException.
            scrLink = (FavouritesScreen)context;
            ctx = context;
            alphaIndexer = new HashMap<String, Integer>();
            int size = items.size();
            // Walking from last to first lets earlier rows overwrite later ones, so each letter
            // ends mapped to its lowest index. For names Alpha, Arc, Bay the map becomes A->0,
            // B->2. Every name must be non-empty, since substring(0, 1) throws on an empty string.
            for (int i = size - 1; i >= 0; i--) {
                String element = items.get(i).getFavName();
                alphaIndexer.put(element.substring(0, 1), i);
            }
            List<String> keyList = new ArrayList<String>(alphaIndexer.keySet());
            // Sorted by String natural order, so uppercase letters precede lowercase ones; the
            // example above yields sections [A, B].
            Collections.sort(keyList);
            sections = new String[keyList.size()];
            keyList.toArray(sections);
    }
    
    public int getPositionForSection(int section) {
        // section indexes into sections; a value outside 0..sections.length-1 throws.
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
            ClosedWalk closedWalk = items.get(position);
            if (closedWalk != null) {
                    TextView textView = (TextView) v.findViewById(R.id.custom_list_row_text);
                    RadioButton radb = (RadioButton) v.findViewById(R.id.custom_list_row_chkbox);
                    ImageView img = (ImageView)v.findViewById(R.id.custom_list_icon);
                    TextView header = (TextView) v.findViewById(R.id.id_custom_list_header);
                    // Recycled rows may carry a header from an earlier position, so every branch
                    // sets visibility explicitly. Rows Alpha, Arc, Bay show headers A, none, B.
                    if (position != 0) {
                        if (!closedWalk.getFavName().substring(0,1).equals(items.get(position-1).getFavName().substring(0,1))) {
                            header.setText(closedWalk.getFavName().substring(0, 1));
                            header.setVisibility(View.VISIBLE);
                        } else {
                            header.setVisibility(View.GONE);
                        }
                    } else {
                        header.setText(closedWalk.getFavName().substring(0, 1));
                        header.setVisibility(View.VISIBLE);
                    }
                    textView.setText(closedWalk.getFavName());
                    img.setImageResource(R.drawable.ic_list_transition_closed);
            }
            return v;
    }
}
