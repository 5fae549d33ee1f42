/*
 * Shows a station platform as five car positions and marks which ones lead to the city exit or to
 * a transfer onto another line. On maps where LocaleCpb.isStationConstructedMap is true, it also
 * lets the user edit those marks and send all of them by mail. onCreate reads the station chosen
 * earlier from App, labels both track directions with the neighbouring stations, binds the five
 * slot views and attaches click handlers that open showEditDialog for a slot. Saving the dialog
 * changes the station's exit and transit sets in memory, rewrites that station's rows through
 * initTransitionsForAllNearby, then redraws through showExits. Screen slot and stored position
 * follow one direction rule everywhere: positions are mirrored as 6 minus n unless the left
 * neighbour's id is smaller than the station's id.
 */
package com.blogspot.dordenix.underground;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.blogspot.dordenix.underground.commons.SubwaySearch;
import com.blogspot.dordenix.underground.commons.UICommons;
import com.blogspot.dordenix.underground.compatability.LocaleCpb;
import com.blogspot.dordenix.underground.jaxb.LineType;
import com.blogspot.dordenix.underground.jaxb.LinkType;
import com.blogspot.dordenix.underground.jaxb.StationType;
import com.blogspot.dordenix.underground.jaxb.TransitType;
import com.blogspot.dordenix.underground.parsers.SubwaysXmlParser;
import com.blogspot.dordenix.underground.view.VerticalLabelView;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class StationSchemeEditor extends Activity {
    
    /**
     * Application object cast in onCreate; it supplies the clicked station, the station index by
     * id, the current city and the database that holds custom exits.
     */
    App app = null;
    
    /**
     * Clickable areas for the five car slots in screen order; listeners are attached only on
     * constructed maps, and each maps its slot to a stored position depending on travel direction.
     */
    RelativeLayout top1Area = null;
    RelativeLayout top2Area = null;
    RelativeLayout top3Area = null;
    RelativeLayout top4Area = null;
    RelativeLayout top5Area = null;
    
    /**
     * Labels inside those areas; showExits blanks and hides all five, then makes visible only the
     * slots that carry exit or transfer text.
     */
    TextView top1Text = null;
    TextView top2Text = null;
    TextView top3Text = null;
    TextView top4Text = null;
    TextView top5Text = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the same transition as onBackPressed, so entering and leaving this screen animate
        // alike.
        overridePendingTransition(R.anim.fade_in, R.anim.disappear);
        
        setContentView(R.layout.st_scheme);
        
        app = (App)getApplication();
        
        final StationType stat = app.getClickedStation();
        // Without a clicked station nothing can be drawn, so an error toast is shown and the main
        // screen is started; finish removes this activity so back does not return to it.
        if (stat == null) {
            // Critical bug!!! Cannot run
            UICommons.showErrToast(this,
                    getResources().getString(R.string.local_trains_critical_module_error),
                    Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, 0, 35);
            
            Intent myIntent = new Intent(this, MainScreen.class);
            UICommons.startActivity(this, myIntent);
            finish();
            
        } else {
            // The title becomes the activity title followed by the station name.
            setTitle(getTitle()+": "+stat.getName().getName());

            VerticalLabelView leftRails = (VerticalLabelView)findViewById(R.id.left_rails);
            VerticalLabelView rightRails = (VerticalLabelView)findViewById(R.id.right_rails);
            
            // The first link is taken as the left neighbour and the second, if present, as the
            // right; the code assumes at least one link exists.
            final List<LinkType> links = stat.getLinkedToStation();
            
            LinkType firstPlatformLink = links.get(0);
            Long leftLinkedId = firstPlatformLink.getLinkedTo().getId();
            // leftStat is kept final because every click handler and showExits compare its id with
            // the station id to decide which way positions run.
            final StationType leftStat = app.getIdxStationById(leftLinkedId);
            leftRails.setText("<<===     "+leftStat.getName().getName());
            if (links.size() > 1) {
                LinkType secondPlatformLink = links.get(1);
                Long rightLinkedId = secondPlatformLink.getLinkedTo().getId();
                final StationType rightStat = app.getIdxStationById(rightLinkedId);
                rightRails.setText(rightStat.getName().getName()+"     ===>>");
            } else {
                // With a single link there is no right neighbour, so the right label shows the
                // line-end text instead.
                rightRails.setText(getResources().getString(R.string.line_end)+"     ===>>");
            }
            
            top1Text = (TextView)findViewById(R.id.top_1_vagon);
            top2Text = (TextView)findViewById(R.id.top_2_vagon);
            top3Text = (TextView)findViewById(R.id.top_3_vagon);
            top4Text = (TextView)findViewById(R.id.top_4_vagon);
            top5Text = (TextView)findViewById(R.id.top_5_vagon);
            
            top1Area = (RelativeLayout)findViewById(R.id.top_1_area);
            top2Area = (RelativeLayout)findViewById(R.id.top_2_area);
            top3Area = (RelativeLayout)findViewById(R.id.top_3_area);
            top4Area = (RelativeLayout)findViewById(R.id.top_4_area);
            top5Area = (RelativeLayout)findViewById(R.id.top_5_area);
            
            // Editing is offered only on constructed maps; elsewhere the slots stay read-only and
            // just show the stored marks.
            if (LocaleCpb.isStationConstructedMap(app)) {
                top1Area.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Slot 1 stands for stored position 1 when the left neighbour's id is
                        // below the station id, otherwise 5; for example, station id 11 with left
                        // id 10 gives 1, and with left id 12 gives 5.
                        int realVagon = 5;
                        if (leftStat.getId().getId() < stat.getId().getId()) {
                            realVagon = 1;
                        }
                        showEditDialog(stat, realVagon, leftStat);
                    }
                });

                top2Area.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Slot 2 maps to position 2 in the ascending direction and to 4 otherwise.
                        int realVagon = 4;
                        if (leftStat.getId().getId() < stat.getId().getId()) {
                            realVagon = 2;
                        }
                        showEditDialog(stat, realVagon, leftStat);
                    }
                });
                
                top3Area.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The middle slot maps to position 3 either way, since 6 minus 3 is 3.
                        int realVagon = 3;
                        if (leftStat.getId().getId() < stat.getId().getId()) {
                            realVagon = 3;
                        }
                        showEditDialog(stat, realVagon, leftStat);
                    }
                });
                
                top4Area.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Slot 4 maps to position 4 in the ascending direction and to 2 otherwise.
                        int realVagon = 2;
                        if (leftStat.getId().getId() < stat.getId().getId()) {
                            realVagon = 4;
                        }
                        showEditDialog(stat, realVagon, leftStat);
                    }
                });
                
                top5Area.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Slot 5 maps to position 5 in the ascending direction and to 1 otherwise;
                        // showExits applies the same rule in reverse, so a saved position
                        // reappears in the slot that was clicked.
                        int realVagon = 1;
                        if (leftStat.getId().getId() < stat.getId().getId()) {
                            realVagon = 5;
                        }
                        showEditDialog(stat, realVagon, leftStat);
                    }
                });
            }
            
            // First draw of exits and transfers from the station's current data.
            showExits(stat, leftStat);
            
            // On editable maps a short hint points the user to the menu item that exports the exit
            // data.
            if (LocaleCpb.isStationConstructedMap(app)) {
                UICommons.showInfoToastLowDuration(this,
                        getResources().getString(R.string.menu_exit_export_hint),
                        Gravity.BOTTOM|Gravity.RIGHT, 0, 0);
            }
        }
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        
        // listen BACK key

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // BACK is consumed here: the main screen is started explicitly, this activity is
            // finished and returning true stops default handling, while all other keys fall
            // through to super.
            Intent myIntent = new Intent(this, MainScreen.class);
            UICommons.startActivity(this, myIntent);
            
            finish();
            return (true);
        }
        
        return (super.onKeyDown(keyCode, event));
    }
    
    /**
     * Redraws the five slot labels from the station's exit and transit data. All labels are reset
     * first so that positions removed by an edit disappear. Exits are written next, and transfers
     * are then appended below any text already in a slot. A position outside 1 to 5 after
     * mirroring throws IllegalStateException naming the station id.
     */
    void showExits(StationType station, StationType leftStat) {
        top1Text.setText("");
        top1Text.setVisibility(View.INVISIBLE);
        top2Text.setText("");
        top2Text.setVisibility(View.INVISIBLE);
        top3Text.setText("");
        top3Text.setVisibility(View.INVISIBLE);
        top4Text.setText("");
        top4Text.setVisibility(View.INVISIBLE);
        top5Text.setText("");
        top5Text.setVisibility(View.INVISIBLE);
        
        // Exit positions are stored as car numbers; the loop below turns each one into a screen
        // slot.
        TransitType exit = station.getExit();
        
        if (exit != null) {
            Set<Integer> exits = exit.getPositions();
            for (Integer vagonNum : exits) {
                
                int realVagon = vagonNum;
                
                // positions are mirrored when the platform runs the other way
                if (! (leftStat.getId().getId() < station.getId().getId())) {
                    // Mirror example: with the left neighbour's id above the station id, stored
                    // position 2 becomes 6 minus 2, which is slot 4.
                    realVagon = 6-vagonNum;
                }
                
                if (realVagon == 1) {
                    top1Text.setText(R.string.exit_to_city);
                    top1Text.setVisibility(View.VISIBLE);
                } else {
                    if (realVagon == 2) {
                        top2Text.setText(R.string.exit_to_city);
                        top2Text.setVisibility(View.VISIBLE);
                    } else {
                        if (realVagon == 3) {
                            top3Text.setText(R.string.exit_to_city);
                            top3Text.setVisibility(View.VISIBLE);
                        } else {
                            if (realVagon == 4) {
                                top4Text.setText(R.string.exit_to_city);
                                top4Text.setVisibility(View.VISIBLE);
                            } else {
                                if (realVagon == 5) {
                                    top5Text.setText(R.string.exit_to_city);
                                    top5Text.setVisibility(View.VISIBLE);
                                } else {
                                    // Reached for any resulting slot other than 1 to 5, for
                                    // example stored 7 in the ascending direction, or stored 0
                                    // mirrored to 6.
                                    throw new IllegalStateException("Wrong vagon number: "+realVagon+" station id="+station.getId().getId());
                                }
                            }
                        }
                    }
                }
            }
        }

        // Transfers use the same mirroring; each transit names its target line by id, and that id
        // is looked up in the current city to get the displayed line name.
        Set<TransitType> transfers = station.getTransit();
        if (transfers != null) {
            for (TransitType transfer : transfers) {
                Set<Integer> exits = transfer.getPositions();
                
                Long toLineId = transfer.getToLine();
                LineType toLine = SubwaySearch.findLineById(toLineId, app.getCurCity());
                String toLineName = toLine.getName().getName();
                
                for (Integer vagonNum : exits) {
                    
                    int realVagon = vagonNum;
                    if (! (leftStat.getId().getId() < station.getId().getId())) {
                        realVagon = 6-vagonNum;
                    }
                    if (realVagon == 1) {
                        // If the slot already has text, from the exit or an earlier transfer, the
                        // new transfer is appended after a newline so one slot can list several
                        // entries; since exits are filled first, the exit label always comes on
                        // top.
                        if ((top1Text.getText() != null) && (top1Text.getText().toString().length() > 0)){
                            String str = top1Text.getText().toString()+"\n"+getResources().getString(R.string.transfer_to)+" "+toLineName;
                            top1Text.setText(str);
                        } else {
                            String str = getResources().getString(R.string.transfer_to)+" "+toLineName;
                            top1Text.setText(str);
                        }
                        top1Text.setVisibility(View.VISIBLE);
                    } else {
                        if (realVagon == 2) {
                            if ((top2Text.getText() != null) && (top2Text.getText().toString().length() > 0)){
                                String str = top2Text.getText().toString()+"\n"+getResources().getString(R.string.transfer_to)+" "+toLineName;
                                top2Text.setText(str);
                            } else {
                                String str = getResources().getString(R.string.transfer_to)+" "+toLineName;
                                top2Text.setText(str);
                            }
                            top2Text.setVisibility(View.VISIBLE);
                        } else {
                            if (realVagon == 3) {
                                if ((top3Text.getText() != null) && (top3Text.getText().toString().length() > 0)){
                                    String str = top3Text.getText().toString()+"\n"+getResources().getString(R.string.transfer_to)+" "+toLineName;
                                    top3Text.setText(str);
                                } else {
                                    String str = getResources().getString(R.string.transfer_to)+" "+toLineName;
                                    top3Text.setText(str);
                                }
                                top3Text.setVisibility(View.VISIBLE);
                            } else {
                                if (realVagon == 4) {
                                    if ((top4Text.getText() != null) && (top4Text.getText().toString().length() > 0)){
                                        String str = top4Text.getText().toString()+"\n"+getResources().getString(R.string.transfer_to)+" "+toLineName;
                                        top4Text.setText(str);
                                    } else {
                                        String str = getResources().getString(R.string.transfer_to)+" "+toLineName;
                                        top4Text.setText(str);
                                    }
                                    top4Text.setVisibility(View.VISIBLE);
                                } else {
                                    if (realVagon == 5) {
                                        if ((top5Text.getText() != null) && (top5Text.getText().toString().length() > 0)){
                                            String str = top5Text.getText().toString()+"\n"+getResources().getString(R.string.transfer_to)+" "+toLineName;
                                            top5Text.setText(str);
                                        } else {
                                            String str = getResources().getString(R.string.transfer_to)+" "+toLineName;
                                            top5Text.setText(str);
                                        }
                                        top5Text.setVisibility(View.VISIBLE);
                                    } else {
                                        throw new IllegalStateException("Wrong vagon number: "+realVagon+" station id="+station.getId().getId());
                                    }
                                }
                            }
                        }
                    }
                }            
            }
        }
    }
    
    /**
     * Builds a dialog for one stored position: a city-exit checkbox, then one checkbox per line
     * this station transfers to, each prechecked from the current data. The positive button
     * changes the station's exit and transit sets in place, persists them and redraws; the
     * negative button and cancel change nothing.
     */
    void showEditDialog(final StationType station, final int realPosition, final StationType leftStat) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        
        final CheckBox exit = new CheckBox(this);
        exit.setChecked(false);
        exit.setText(R.string.exit_to_city2);
        TransitType exitInfo = station.getExit();
        if (exitInfo != null) {
            Set<Integer> exitsSet = exitInfo.getPositions();
            // The exit box starts checked only if an exit set exists and already holds this
            // position.
            if (exitsSet != null && exitsSet.contains(realPosition)) {
                exit.setChecked(true);
            }
        }
        
        final LinearLayout lla = new LinearLayout(this);
        
        lla.setOrientation(LinearLayout.VERTICAL);
        
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.rightMargin = 20;
        lp.leftMargin = 20;
        lp.bottomMargin = 10;
        exit.setLayoutParams(lp);
        lla.addView(exit);
        
        List<LinkType> allTransfers = station.getTransitionToStation();
        if (allTransfers != null && !allTransfers.isEmpty()) {
            for (LinkType type : allTransfers) {
                LineType ln = SubwaySearch.findLineById(type.getLinkedTo().getId()/100L,
                        app.getCurCity());
                final CheckBox traChk = new CheckBox(this);
                traChk.setChecked(false);
                traChk.setText(getResources().getString(R.string.transfer_to2)+" "+ln.getName().getName());
                // The line id is kept as the view tag so the save handler can match each checkbox
                // to a transit; it is read back as a Long.
                traChk.setTag(ln.getId().getId());
                Set<TransitType> vagTranses = station.getTransit(); 
                if (vagTranses != null) {
                    for (TransitType vagTra : vagTranses) {
                        Long vagTraToLineId = vagTra.getToLine();
                        // The box is prechecked when a transit to this same line already lists the
                        // position.
                        if (vagTraToLineId.equals(ln.getId().getId())) {
                            Set<Integer> vagonzSet = vagTra.getPositions();
                            if (vagonzSet.contains(realPosition)) {
                                traChk.setChecked(true);
                            }
                        }
                    }
                }
                
                // One layout params object with side and bottom margins is shared by every
                // checkbox in the dialog.
                traChk.setLayoutParams(lp);
                lla.addView(traChk);
            }
        }
       
        // All checkboxes sit in one vertical layout that forms the dialog body.
        builder.setView(lla);

        builder.setPositiveButton(R.string.really_save_btn, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Children are read back by index, so saving relies on the exit box being added
                // first and on every later child being a transfer checkbox.
                int childCount = lla.getChildCount();
                // With no exit yet, a checked box creates an exit holding just this position and a
                // null target line; an unchecked box leaves things as they are.
                if (station.getExit() == null) {
                  if (exit.isChecked()) {
                    TransitType myExit = new TransitType();
                    myExit.setToLine(null);
                    Set<Integer> exs = new HashSet<Integer>();
                    exs.add(realPosition);
                    myExit.setPositions(exs);
                    station.setExit(myExit);
                  }
                } else {
                    if (exit.isChecked()) {
                        station.getExit().getPositions().add(realPosition);
                    } else {
                        // Unchecking removes the position, and an exit left with no positions is
                        // replaced by null.
                        station.getExit().getPositions().remove(realPosition);
                        if (station.getExit().getPositions().isEmpty()) {
                            station.setExit(null);
                        }
                    }
                }
                // child 0 is the exit checkbox, the rest are transfer checkboxes
                for (int i = 1; i < childCount; i++) {
                    CheckBox chkTr = (CheckBox)lla.getChildAt(i);
                    // When the station has no transit set at all, each checked box adds a new
                    // transit for its tagged line through addTransit; unchecked boxes have nothing
                    // to remove.
                    if (station.getTransit() == null) {
                        if (chkTr.isChecked()) {
                            TransitType myExit = new TransitType();
                            myExit.setToLine((Long)chkTr.getTag());
                            Set<Integer> exs = new HashSet<Integer>();
                            exs.add(realPosition);
                            myExit.setPositions(exs);
                            station.addTransit(myExit);
                        }
                    } else {
                        if (chkTr.isChecked()) {
                            // find TransitType
                            TransitType trLine = null;
                            // Linear search for the transit whose target line equals the checkbox
                            // tag; the first match is used.
                            for (TransitType tr : station.getTransit()) {
                                if (tr.getToLine().equals(chkTr.getTag())) {
                                    trLine = tr;
                                    break;
                                }
                            }
                            // A checked box with no matching transit creates one holding just this
                            // position; otherwise the position is added to the existing set, where
                            // adding a position already present changes nothing.
                            if (trLine == null) {
                              TransitType myExit = new TransitType();
                              myExit.setToLine((Long)chkTr.getTag());
                              Set<Integer> exs = new HashSet<Integer>();
                              exs.add(realPosition);
                              myExit.setPositions(exs);
                              station.addTransit(myExit);
                            } else {
                                trLine.getPositions().add(realPosition);
                            }
                        } else {
                            // find TransitType
                            TransitType trLine = null;
                            for (TransitType tr : station.getTransit()) {
                                if (tr.getToLine().equals(chkTr.getTag())) {
                                    trLine = tr;
                                    break;
                                }
                            }
                            // Unchecking removes the position. An emptied transit is dropped from
                            // the set, and an emptied set becomes null, matching the exit handling
                            // above.
                            if (trLine != null) {
                                trLine.getPositions().remove(realPosition);
                                if (trLine.getPositions().isEmpty()) {
                                    station.getTransit().remove(trLine);
                                    if (station.getTransit().isEmpty()) {
                                        station.setTransit(null);
                                    }
                                }
                            }
                        }
                    }
                }
                // The station's rows are rewritten first, then the slots are redrawn from the same
                // in-memory objects, so the screen matches what was stored.
                initTransitionsForAllNearby(station);
                showExits(station, leftStat);
            }
        });
        builder.setNegativeButton(R.string.really_cancel_btn, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // do nothing
            }
        });
        
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                // do nothing
            }
        });
        
        builder.create().show();
    }

    /**
     * Replaces the stored custom exits of one station. All its rows are deleted first, so removed
     * positions and removed transits disappear from storage. One row is then written for the city
     * exit and one for each transit, each holding the positions as encoded by
     * SubwaysXmlParser.setToStrPosition.
     */
    void initTransitionsForAllNearby(StationType station) {
        app.getS24Database().deleteCustomStationExits(station.getId().getId());
        
        if (station.getExit() != null) {
            String strExits = SubwaysXmlParser.setToStrPosition(station.getExit().getPositions());
            Long stId = station.getId().getId();
            // The city exit is stored with 0 as its target line, the same marker
            // buildCityExitsData writes for exits.
            app.getS24Database().putCustomStationExit(stId, strExits, 0L);
        }
        
        if (station.getTransit() != null) {
            for (TransitType transit : station.getTransit()) {
                String strExits = SubwaysXmlParser.setToStrPosition(transit.getPositions());
                Long stId = station.getId().getId();
                Long toLineId = transit.getToLine();
                app.getS24Database().putCustomStationExit(stId, strExits, toLineId);
            }
        }
    }
    
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
       boolean rv;
       // The menu with the export item is inflated only on constructed maps; on other maps default
       // menu handling applies.
       if (LocaleCpb.isStationConstructedMap(app)) {
           MenuInflater inflater = getMenuInflater();
           inflater.inflate(R.menu.station_scheme_editor_menu, menu);
           rv = true;
       } else {
           rv = super.onCreateOptionsMenu(menu);
       }
       return rv;
   }

    /**
     * Recipient placed in the mail intent's recipient list.
     */
    private static final String PUBLIC_AUTHOR_EMAIL = "exits@metro-feedback.example";
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean rv = true;
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.send_exits_data_to_author:
                // The mailed text covers every station the app holds, not only the one on screen.
                String mailText = buildCityExitsData();
                
                Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                emailIntent.setType("plain/text");
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Metro 24 [EXIT_DATA]");
                emailIntent.putExtra(Intent.EXTRA_TEXT, mailText);
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {PUBLIC_AUTHOR_EMAIL});
                // If no app can handle the chooser, the ActivityNotFoundException is caught and an
                // error toast is shown.
                try {
                    UICommons.startActivity(this,
                            Intent.createChooser(emailIntent,
                                    getResources().getString(R.string.send_route_email_send_with)));
                } catch (ActivityNotFoundException ane) {
                    UICommons.showErrToast(this,
                            getResources().getString(R.string.ctx_menu_send_email_failure),
                            Gravity.TOP|Gravity.LEFT, 5, 5);
                }
                break;

            default:
                rv = super.onOptionsItemSelected(item);
        }
        return rv;
    }

    String buildCityExitsData()
    {
      // Index 0 is read from both the country list and the city list, so the current city data
      // must hold at least one of each.
      String countryId = app.getCurCity().getCountry().get(0).getId().getId().toString();
      String countryName = app.getCurCity().getCountry().get(0).getName().getName();
      String cityId = app.getCurCity().getCountry().get(0).getCity().get(0).getId().getId().toString();
      String cityName = app.getCurCity().getCountry().get(0).getCity().get(0).getName().getName();
      StringBuilder rv = new StringBuilder("");
      rv.append(countryId);
      rv.append(", ");
      rv.append(countryName);
      rv.append(", ");
      rv.append(cityId);
      rv.append(", ");
      rv.append(cityName);
      // Iterates the stations in the order the app returns them; stations with neither exit nor
      // transfers add no line.
      List<StationType> allStations = app.getStations();
      for (StationType st : allStations)
      {      
        TransitType exits = st.getExit();
        Set<TransitType> transfers = st.getTransit();
        if (exits != null)
        {
          String exPoses = SubwaysXmlParser.setToStrPosition(exits.getPositions());
          if (exPoses != null)
          {
            rv.append('\n');
            rv.append(st.getId().getId().toString());
            rv.append(':');
            rv.append('0');
            rv.append(':');
            rv.append(exPoses);
          }
        }
        if (transfers != null)
        {
          for (TransitType tt : transfers)
          {
            String exPoses = SubwaysXmlParser.setToStrPosition(tt.getPositions());
            if (exPoses != null)
            {
              rv.append('\n');
              rv.append(st.getId().getId().toString());
              rv.append(':');
              rv.append(tt.getToLine().toString());
              rv.append(':');
              rv.append(exPoses);
            }
          }
        }
      }
      return rv.toString();
    }
    
    @Override
    public void onBackPressed() {
        
        // Default back handling runs first, then the same fade transition used on entry is
        // applied.
        super.onBackPressed();
        
        overridePendingTransition(R.anim.fade_in, R.anim.disappear);
    }
}
