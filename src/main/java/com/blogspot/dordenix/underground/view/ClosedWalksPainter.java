/*
 * Places a stop marker on the map objects layer of MainScreen for each closed-walk coordinate
 * cached by App. draw converts each map point to screen pixels through MainScreen.mapToScreenX/Y
 * and pins a new ImageView there with RelativeLayout margins, skipping points that fall off
 * screen. Every created view is tracked in clsdPictures, and draw does nothing while that list is
 * non-empty, so clear must run before draw to reposition markers after the map changes. clear2
 * separately releases the one marker bitmap that all marker views share.
 */
package com.blogspot.dordenix.underground.view;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.blogspot.dordenix.underground.App;
import com.blogspot.dordenix.underground.MainScreen;
import com.blogspot.dordenix.underground.R;
import com.blogspot.dordenix.underground.jaxb.MapPositionType;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Drawer for closed walks
 */
public final class ClosedWalksPainter {

    /**
     * Every marker view currently added to layer; an empty list is what lets draw build markers
     * again.
     */
    private final List<ImageView> clsdPictures;
    private final RelativeLayout layer;
    private final MainScreen mainScr;
    /**
     * One decoded bitmap shared by all marker views.
     */
    private Bitmap clsdPic;
    
    final int dpi;
    
    public ClosedWalksPainter(MainScreen mainScreen) {
        mainScr = mainScreen;
        layer = (RelativeLayout)mainScr.findViewById(R.id.map_objects_layer);
        clsdPictures = new ArrayList<ImageView>();
        clsdPic = BitmapFactory.decodeResource(mainScr.getResources(), R.drawable.stop);
        
        // Density value from MainScreen.fixDensity, compared in draw against the DisplayMetrics
        // density constants.
        dpi = MainScreen.fixDensity(mainScr.getResources().getDisplayMetrics().densityDpi);
    }
    
    public void draw() {
        if (clsdPictures.isEmpty()) {
            float markerSize = 0f;
            // Marker size in pixels by density: low 16, medium 20, high 24, any other value 28.
            // Half of it is taken off each margin below.
            if (dpi == DisplayMetrics.DENSITY_LOW) {
            	markerSize = 16f;
            } else if (dpi == DisplayMetrics.DENSITY_MEDIUM) {
            	markerSize = 20f;
            } else if (dpi == DisplayMetrics.DENSITY_HIGH) {
            	markerSize = 24f;
            } else {
            	markerSize = 28f;
            }
            
            final App app = (App)mainScr.getApplication();
            Set<MapPositionType> allCwCoords = app.getCachedClosedWalksCoords();
            if (allCwCoords != null && !allCwCoords.isEmpty()) {
                for (MapPositionType curPoint : allCwCoords) {
                    int mLeft = getMarginLeft(curPoint) - (int)(markerSize / 2);
                    int mTop = getMarginTop(curPoint) - (int)(markerSize / 2);
                    int mRight = getMarginRight(curPoint) - (int)(markerSize / 2);
                    int mBottom = getMarginBottom(curPoint) - (int)(markerSize / 2);
                    
                    // A point is skipped when any margin exceeds the screen size. mRight is
                    // screenWidth - x - half, so with marker 20 it passes screenWidth only when x
                    // < -10, a point left of the screen. mLeft > screenWidth likewise means the
                    // point lies to the right.
                    if ( !(mRight > mainScr.screenWidth) && !(mBottom > mainScr.screenHeight) 
                         && !(mLeft > mainScr.screenWidth) && !(mTop > mainScr.screenHeight) ) {
                        final ImageView newCwImg = new ImageView(mainScr);
                        newCwImg.setAdjustViewBounds(false);
                        newCwImg.setImageBitmap(clsdPic);
                        newCwImg.setVisibility(View.VISIBLE);
                                
                        // FILL_PARENT with all four margins set confines the image to the box
                        // between them. With marker 20, a point at screen (100, 50) on a 480x800
                        // screen gives margins 90, 40, 370, 740.
                        RelativeLayout.LayoutParams defaultParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
                        defaultParams.setMargins(mLeft, mTop, mRight, mBottom);
                        defaultParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                        newCwImg.setLayoutParams(defaultParams);
                        clsdPictures.add(newCwImg);
                        // Index 0 makes the marker the first child of layer, so it is drawn
                        // beneath views already there.
                        layer.addView(newCwImg, 0, defaultParams);
                    }
                }
            }
        }
    }
    
    /**
     * Removes each tracked marker from layer and drops its image references, then empties the list
     * so the next draw rebuilds all markers. clsdPic itself stays untouched.
     */
    public void clear() {
        if (!clsdPictures.isEmpty()) {
        	for (ImageView iv : clsdPictures) {
                layer.removeView(iv);
                Bitmap bmp = iv.getDrawingCache();
                if (bmp != null) bmp.recycle();
                iv.setImageBitmap(null);
                iv.setImageDrawable(null);
            }
            clsdPictures.clear();
        }
    }
    
    /**
     * Recycles the shared marker bitmap and nulls the field, so a second call does nothing.
     */
    public void clear2() {
        if (clsdPic != null) {
            clsdPic.recycle();
            clsdPic = null;
        }
    }
    
    private int getMarginLeft(MapPositionType aPoint) {
        return (int)mainScr.mapToScreenX(aPoint.getX().longValue());
    }
    
    private int getMarginTop(MapPositionType aPoint) {
        return (int)mainScr.mapToScreenY(aPoint.getY().longValue());
    }
    
    private int getMarginRight(MapPositionType aPoint) {
        return (int)(mainScr.screenWidth - mainScr.mapToScreenX(aPoint.getX().longValue()));
    }
    
    private int getMarginBottom(MapPositionType aPoint) {
        return (int)(mainScr.screenHeight - mainScr.mapToScreenY(aPoint.getY().longValue()));
    }
}
