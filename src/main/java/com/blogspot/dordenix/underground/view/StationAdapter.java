/*
 * Backs a station list with a filterable working copy and an alphabetical fast-scroll index. The
 * constructor keeps the full list in items, copies it into filteredItems and records the first
 * position of each initial letter; the count, item and view methods all read filteredItems.
 * StationFilter either matches normalized station names, falls back to geocoding the typed text
 * and listing the nearest stations, or restores the full list, then swaps filteredItems and
 * notifies the list. Each row shows a letter header, the name, an icon and a radio button checked
 * against the App's search, from or to station according to statA.
 */
package com.blogspot.dordenix.underground.view;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.blogspot.dordenix.underground.App;
import com.blogspot.dordenix.underground.R;
import com.blogspot.dordenix.underground.commons.Painter;
import com.blogspot.dordenix.underground.commons.SubwaySearch;
import com.blogspot.dordenix.underground.commons.UICommons;
import com.blogspot.dordenix.underground.compatability.LocaleCpb;
import com.blogspot.dordenix.underground.jaxb.StationType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.SortedMap;
import java.util.regex.Pattern;

/**
 * Custom adapter for robust lists.
 *
 */
public final class StationAdapter extends ArrayAdapter<StationType> implements SectionIndexer {

    /**
     * Activity used to reach the layout inflater, the application object and icon drawables.
     */
    private Activity ctx = null;

    /**
     * Maps an initial letter to the lowest index in the constructor's list whose name starts with
     * it.
     */
    private final HashMap<String, Integer> alphaIndexer;

    /**
     * Sorted initial letters returned as fast-scroll sections; a section index is a position in
     * this array.
     */
    private final String[] sections;

    /**
     * Store all items from a list for filter application and further
     * restoring. Also stor another replica for applied
     * filters ~ {@link #filteredItems}
     */
    final List<StationType> items;

    /**
     * Store working set of items
     */
    List<StationType> filteredItems;

    /**
     * Created lazily by getFilter and reused for every later filter call.
     */
    private StationFilter mFilter = null;
    private final Boolean statA; // Unset = null, From = True, To = False.
    /**
     * Source of the chosen search, from and to stations that decide which row's radio button is
     * checked.
     */
    private final App appLink;

    /**
     * Standard constructor of adapter
     * 
     * @param context
     *            - link to parent activity's context
     * @param textViewResourceId
     *            - resource ID of custom list row
     * @param stations
     *            - all station list
     * @param app
     *            - link to application context for access to services
     * @param statA
     *            - which selected station to mark: search (null), from (true) or to (false)
     */
    public StationAdapter(final Activity context, final int textViewResourceId,
            final List<StationType> stations, final App app, final Boolean statA) {
	super(context, textViewResourceId, stations);
	this.statA = statA;
	this.items = stations;
	// Copied so that the filter can replace the working list without touching items.
	this.filteredItems = new ArrayList<StationType>(stations);
	this.appLink = app;
	ctx = context;

	this.alphaIndexer = new HashMap<String, Integer>();
	final int size = filteredItems.size();
	// Example: with Aa at 0 and Ab at 1, the loop stores A→1 and then overwrites it with A→0. Each
	// name needs at least one character for substring(0, 1).
	for (int i = (size - 1); i >= 0; i--) {
	    final String element = filteredItems.get(i).getName().getName();
	    // We store the index of the first Item that starts with the given
	    // alphabet,
	    // i.e. the last one defined in the list.
	    alphaIndexer.put(element.substring(0, 1), Integer.valueOf(i));
	}

	// List of da alphabets
	final List<String> alphabetsList = new ArrayList<String>(alphaIndexer.keySet());
	// Sorted in String order, so sections follow code-point order rather than a locale collation.
	Collections.sort(alphabetsList);
	// array of alphabets.
	sections = new String[alphabetsList.size()];
	alphabetsList.toArray(sections);
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
	// Looks the letter up again to get its first position; sectionIndex must lie in
	// 0..sections.length-1.
	return alphaIndexer.get(this.sections[sectionIndex]);
    }

    @Override
    public int getSectionForPosition(int position) {
	// Every position reports section 0.
	return 0;
    }

    @Override
    public Object[] getSections() {
	return sections;
    }

    @Override
    public int getCount() {
	return filteredItems.size();
    }

    @Override
    public StationType getItem(final int position) {
	return filteredItems.get(position);
    }

    @Override
    public int getPosition(final StationType item) {
	// Uses StationType.equals, giving -1 when the item is not in the current filtered set.
	return filteredItems.indexOf(item);
    }

    @Override
    public long getItemId(final int position) {
	// The id is just the row position, so it changes whenever the filter changes.
	return position;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
	View v = convertView;
	if (v == null) {
	    final LayoutInflater vi = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    // Inflated without a parent; recycled views passed in as convertView skip this step.
	    v = vi.inflate(R.layout.custom_list_row, null);
	}
	final StationType station = filteredItems.get(position);
	if (station != null) {
	    final TextView textView = (TextView) v.findViewById(R.id.custom_list_row_text);
	    final RadioButton radb = (RadioButton) v.findViewById(R.id.custom_list_row_chkbox);
	    final ImageView img = (ImageView) v.findViewById(R.id.custom_list_icon);
	    final TextView header = (TextView) v.findViewById(R.id.id_custom_list_header);
	    // A header letter is shown on the first row and wherever the initial differs from the
	    // previous row's; for example, rows Aa, Ab, Ba show A, nothing, B.
	    if(position != 0) {
	    if(station.getName().getName().substring(0, 1)
        		.equals(filteredItems.get(position-1).
        			getName().getName().substring(0, 1))) {
	    	header.setVisibility(View.GONE);
	    } else {
	    	header.setText(station.getName().getName().substring(0, 1));
	    	header.setVisibility(View.VISIBLE);
	    }} else {
	    	header.setText(station.getName().getName().substring(0, 1));
	    	header.setVisibility(View.VISIBLE);
	    }
	    textView.setText(station.getName().getName());
	    // statA picks which App station this list marks: the search station, the from station or
	    // the to station. A null App station leaves every button unchecked.
	    if (statA == null) {
		if ((appLink.getSearchStation() != null) && (appLink.getSearchStation().equals(station))) {
		    radb.setChecked(true);
		} else {
		    radb.setChecked(false);
		}
	    } else {
		if (statA) {
		    if ((appLink.getFromStation() != null) && (appLink.getFromStation().equals(station))) {
			radb.setChecked(true);
		    } else {
			radb.setChecked(false);
		    }
		} else {
		    if ((appLink.getToStation() != null) && (appLink.getToStation().equals(station))) {
			radb.setChecked(true);
		    } else {
			radb.setChecked(false);
		    }
		}
	    }
	    img.setImageDrawable(Painter.getIconFromStr(station.getIcon(), ctx));
	}
	return v;
    }

    @Override
    public Filter getFilter() {
	if (mFilter == null) {
	    mFilter = new StationFilter();
	}
	return mFilter;
    }

    private class StationFilter extends Filter {

	@Override
	public CharSequence convertResultToString(final Object resultValue) {
	    return super.convertResultToString(resultValue);
	}

	@Override
	protected void publishResults(final CharSequence prefix, final FilterResults results) {
	    // With an empty prefix the values are items itself, so the working list becomes the same
	    // object as the full list.
	    filteredItems = (List<StationType>) results.values;
	    // Zero results invalidate the data instead of refreshing it.
	    if (results.count > 0) {
		notifyDataSetChanged();
	    } else {
		notifyDataSetInvalidated();
	    }
	}

	@Override
	protected FilterResults performFiltering(final CharSequence prefix) {
	    final FilterResults results = new FilterResults();
	    final List<StationType> stations = new ArrayList<StationType>();

	    // A null or empty prefix restores the full list. Otherwise the match is a substring test
	    // on normalized names, not a prefix test.
	    if ((prefix != null) && (prefix.toString().length() > 0)) {
		final String normPrf = normalize(prefix.toString());

		for (final StationType station : items) {
		    // Example: typing Opera matches a station named Ópera, since both normalize to opera.
		    if (normalize(station.getName().getName()).contains(normPrf)) {
			stations.add(station);
		    }
		}

		// No station name matched: look the text up as an address and offer the nearest stations
		if (stations.isEmpty()) {
		    final App app = ((App) ctx.getApplication());
		    final Locale locale = UICommons.matchBestLocale(app);
		    Location loc = null;
		    try {
			// The typed text, passed through LocaleCpb.filterPoi, is joined with the current city
			// name and geocoded in the best-matching locale. One IOException triggers one
			// identical retry, and a second leaves loc null.
			loc = SubwaySearch.getLocationFromAddress(LocaleCpb.filterPoi(prefix.toString(), app) + ", "
				+ app.getCity().getName().getName(), ctx, locale);
		    } catch (IOException e) {
			try {
			    loc = SubwaySearch.getLocationFromAddress(LocaleCpb.filterPoi(prefix.toString(), app) + ", "
				    + app.getCity().getName().getName(), ctx, locale);
			} catch (IOException e1) {
			    loc = null;
			}
		    }
		    if (loc != null) {
			// The SortedMap iterates in ascending distance, so the nearest station is added first,
			// and each station object gets its distance stored on it.
			final SortedMap<Double, StationType> res = SubwaySearch.findFiveNearestStationsAndDistances(loc,
				app.getStations());
			if ((res != null) && (!res.isEmpty())) {
			    for (Double distance : res.keySet()) {
				StationType nearStation = res.get(distance);
				nearStation.setDistance(distance);
				stations.add(nearStation);
			    }
			}
		    }
		}

		results.values = stations;
		results.count = stations.size();
	    } else {
		results.values = items;
		results.count = items.size();
	    }
	    return results;
	}

	private final Pattern patN = Pattern.compile("[ñ]");
	private final Pattern patO = Pattern.compile("[óö]");
	private final Pattern patE = Pattern.compile("[èé]");
	private final Pattern patU = Pattern.compile("[úü]");
	private final Pattern patI = Pattern.compile("[їí]");
	private final Pattern patA = Pattern.compile("[áä]");

	/**
	 * Lowercases, then folds the accented letters listed above to plain ones, so Ñandú becomes
	 * nandu and typed text and names compare alike.
	 */
	private String normalize(final String str) {
	    final String res = patI
		    .matcher(patU.matcher(patE.matcher(patO.matcher(patN.matcher(str.toLowerCase()).replaceAll("n"))
			    .replaceAll("o")).replaceAll("e")).replaceAll("u")).replaceAll("i");
	    return patA.matcher(res).replaceAll("a");
	}

    }

}
