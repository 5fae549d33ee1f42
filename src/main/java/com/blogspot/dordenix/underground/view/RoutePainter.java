/*
 * Draws the app's selected route as views on the map overlay layer. draw() walks the linked Way
 * chain into station positions, then for each consecutive pair paints stretched, rotated arrow
 * bitmaps through paint2D, inserting the workaround object's extra bend points, and marks each
 * on-screen intermediate station with a walk icon or a rotated direction dot. Every created
 * ImageView is tracked in routePictures and every generated bitmap in routeBitmaps. draw() does
 * nothing while routePictures is non-empty, so a redraw needs clear() first, which removes the
 * views and recycles the bitmaps. destroy() also recycles the two source bitmaps.
 */
package com.blogspot.dordenix.underground.view;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.blogspot.dordenix.underground.App;
import com.blogspot.dordenix.underground.MainScreen;
import com.blogspot.dordenix.underground.R;
import com.blogspot.dordenix.underground.jaxb.MapPositionType;
import com.blogspot.dordenix.underground.jaxb.Way;

import java.util.ArrayList;
import java.util.List;

/** Draw route on the map */
public final class RoutePainter {

    /** Link to the main activity. */
    private MainScreen mainScr = null;

    /** Layer where we paint routes. */
    private RelativeLayout layer = null;
    /** List of route pictures. */
    private List<ImageView> routePictures = null;

    /** List of different bitmaps. We use them to clean memory. */
    private List<Bitmap> routeBitmaps = null;

    /** Arrow to draw. */
    private Bitmap navyArrow;

    /** Dot to draw. */
    private Bitmap directionPic;

    /** Workarounds. */
    private RoutePainterWorkArounds workArounds;

    /** Density Per Inch. */
    final int dpi;

    /** Constructor.
     * @param mainScreen link to the main activity
     */
    public RoutePainter(final MainScreen mainScreen) {
        // The workaround object comes from the application and supplies extra bend points between
        // pairs of station ids in draw().
        workArounds = ((App) mainScreen.getApplication()).getWa();
        // mainScr must be assigned before the findViewById call and initBitmaps(), both of which
        // read resources or views through it.
        mainScr = mainScreen;
        layer = (RelativeLayout) mainScr.findViewById(R.id.map_objects_layer);
        routePictures = new ArrayList<ImageView>();
        routeBitmaps = new ArrayList<Bitmap>();
        // Decodes the arrow and dot sources that paint2D and the direction markers make rotated
        // copies of.
        initBitmaps();
        // dpi picks icon and arrow sizes; only the low, medium and high density constants get
        // their own sizes, and any other value falls through to the largest one.
        dpi = MainScreen.fixDensity(mainScr.getResources().getDisplayMetrics().densityDpi);
    }

    /**  Destroy. */
    public void destroy() {
        // clear() recycles generated bitmaps only when views are tracked, so clear2() runs again
        // to recycle any left in routeBitmaps.
        clear();
        clear2();
        // The source bitmaps are recycled only here; clear() leaves them so later draws can reuse
        // them.
        if (navyArrow != null) {
            navyArrow.recycle();
            navyArrow = null;
        }
        if (directionPic != null) {
            directionPic.recycle();
            directionPic = null;
        }
        // With the lists nulled, draw() and clear() would fail on this instance, so it is not to
        // be used after destroy().
        routePictures = null;
        routeBitmaps = null;
        workArounds = null;
    }

    /**  Init bitmaps. */
    void initBitmaps() {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inPurgeable = true;
        opt.inInputShareable = true;
        opt.inDither = false;
        // Each source is decoded only when missing or recycled, so repeated calls keep the
        // existing bitmaps.
        if (navyArrow == null || navyArrow.isRecycled()) {
            navyArrow = BitmapFactory.decodeResource(mainScr.getResources(), R.drawable.navy_arrow, opt);
        }
        if (directionPic == null || directionPic.isRecycled()) {
            directionPic = BitmapFactory.decodeResource(mainScr.getResources(), R.drawable.direction, opt);
        }
    }

    /** Draw mehtods.
     */
    public void draw() {
        // Views from an earlier draw stay in place; callers must clear() before a redraw, for
        // example after the map matrix changes, or the old positions remain on screen.
        if (!routePictures.isEmpty()) {
            return; // doesn't need to redraw
        }
        // The source bitmaps are decoded again only when they were recycled, so a painter whose
        // arrow and dot were recycled can still draw.
        initBitmaps();
        // fmatrix[Matrix.MSCALE_X] is taken as the horizontal scale of the map matrix and stretches each arrow
        // to the on-screen segment length.
        float mapScale = mainScr.fmatrix[Matrix.MSCALE_X];
        // With no selected route nothing is drawn and no exception is raised.
        Way selectedRoute = ((App) mainScr.getApplication()).getSelectedRoute();
        if (selectedRoute != null) {
            List<MapPositionType> route = new ArrayList<MapPositionType>();
            List<Long> pointsIds = new ArrayList<Long>();
            // Walk points
            List<Integer> walkStationsNums = new ArrayList<Integer>();
            // Walks the linked Way chain once, keeping station ids, map positions and, by index,
            // the stations whose next leg is a walk transit; a null getNextWalkTransit counts as
            // not walking.
            Way curWayPoint = selectedRoute;
            Integer num = 0;
            while (curWayPoint != null) {
                pointsIds.add(curWayPoint.getStation().getId().getId());
                route.add(curWayPoint.getStation().getMap());
                if (curWayPoint.getNextWalkTransit() != null && curWayPoint.getNextWalkTransit()) {
                    walkStationsNums.add(num);
                }
                curWayPoint = curWayPoint.getNext();
                num++;
            }
            // At least two stations are needed to form one leg; a single-station chain throws.
            if (route.size() < 2) {
                throw new IllegalStateException("Can't draw the route! Route is wrong!");
            }
            // Counter starts at -2 so the first pass skips index 0 as a destination; afterwards
            // counter is the index of fromPoint and counter + 1 that of toPoint, e.g. for three
            // stations the legs are 0 to 1 and 1 to 2.
            Integer counter = -2;

            for (MapPositionType toPoint : route) {
                counter++;
                if (counter == -1) {
                    continue;
                }

                MapPositionType fromPoint = route.get(counter);
                // Workaround points, when present, split the leg into a polyline: for points P and
                // Q it paints from to P, P to Q, then Q to the destination.
                List<MapPositionType> waPoints = workArounds.getAdditionalWaPoints(pointsIds.get(counter), pointsIds.get(counter + 1));
                if (waPoints != null) {
                    MapPositionType waFromPoint = fromPoint;
                    for (MapPositionType waToPoint : waPoints) {
                        paint2D(waFromPoint, waToPoint, mapScale);
                        waFromPoint = waToPoint;
                    }
                    paint2D(waFromPoint, toPoint, mapScale);
                } else {
                    paint2D(fromPoint, toPoint, mapScale);
                }
                // Markers go on stations at index 1 up to size - 2, where one leg ends and the
                // next begins; the first and last stations get none.
                if (counter > 0) {
                    float targetX = mainScr.mapToScreenX(fromPoint.getX());
                    float targetY = mainScr.mapToScreenY(fromPoint.getY());
                    // walk
                    if (walkStationsNums.contains(counter)) {
                        float picWidth;
                        // Icon side in pixels by density, e.g. 48 for high and 56 for anything
                        // that is not low, medium or high.
                        if (dpi == DisplayMetrics.DENSITY_LOW) {
                            picWidth = 32; // pixels
                        } else if (dpi == DisplayMetrics.DENSITY_MEDIUM) {
                            picWidth = 40; // pixels
                        } else if (dpi == DisplayMetrics.DENSITY_HIGH) {
                            picWidth = 48; // pixels
                        } else {
                            picWidth = 56; // pixels
                        }
                        // check if it's within the screen
                        if (targetX > -picWidth / 2 && targetX < mainScr.screenWidth + picWidth / 2
                                && targetY > -picWidth / 2 && targetY < mainScr.screenHeight + picWidth / 2) {
                            // paint walk dots
                            ImageView wayFollower = new ImageView(mainScr);
                            wayFollower.setAdjustViewBounds(false);
                            wayFollower.setVisibility(View.VISIBLE);
                            // Paint a bitmap stored in resources
                            wayFollower.setImageResource(R.drawable.walk_route);

                            // Layout Params
                            RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams((int) picWidth, (int) picWidth);
                            // Margins centre a picWidth square on the station: left and top put
                            // its corner at target minus half the side, and right and bottom fill
                            // the rest of the screen, e.g. side 40 at x = 100 on a 480-wide screen
                            // gives left 80 and right 360.
                            rlp.setMargins((int) (targetX - picWidth / 2), (int) (targetY - picWidth / 2),
                                    (int) (mainScr.screenWidth - targetX - picWidth / 2), (int) (mainScr.screenHeight - targetY - picWidth / 2));
                            rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                            wayFollower.setLayoutParams(rlp);
                            routePictures.add(wayFollower);
                            // Inserted just before the last eight children of the layer, so those
                            // eight stay drawn above the icon while arrows at index 0 stay below
                            // it.
                            layer.addView(wayFollower, layer.getChildCount() - 8, rlp);
                        }
                    } else {
                        // Direction dots are smaller than walk icons at each density.
                        float picWidth;
                        if (dpi == DisplayMetrics.DENSITY_LOW) {
                            picWidth = 24; // pixels
                        } else if (dpi == DisplayMetrics.DENSITY_MEDIUM) {
                            picWidth = 28; // pixels
                        } else if (dpi == DisplayMetrics.DENSITY_HIGH) {
                            picWidth = 32; // pixels
                        } else {
                            picWidth = 36; // pixels
                        }

                        // check if it's within the screen
                        if (targetX > -picWidth / 2 && targetX < mainScr.screenWidth + picWidth / 2
                                && targetY > -picWidth / 2 && targetY < mainScr.screenHeight + picWidth / 2) {
                            // paint direction picture
                            ImageView wayFollower = new ImageView(mainScr);
                            wayFollower.setAdjustViewBounds(false);
                            wayFollower.setVisibility(View.VISIBLE);
                            // A leg shorter than 3.1 map units gets no dot, matching paint2D,
                            // which also skips such legs.
                            if (calcDistance(fromPoint, toPoint) < 3.1f) {
                                continue; // too small
                            }
                            // direction bitmap
                            float angle = calcAngle(fromPoint, toPoint);
                            Matrix mtx2 = new Matrix();
                            mtx2.postRotate(angle);
                            // createBitmap copies the top-left 32x32 pixels of the source through
                            // the rotation, and the copy is tracked in routeBitmaps for recycling.
                            Bitmap rotatedBMP2 = Bitmap.createBitmap(directionPic, 0, 0, 32, 32, mtx2, true);
                            wayFollower.setImageBitmap(rotatedBMP2);
                            routeBitmaps.add(rotatedBMP2);
                            // uLine and wLine are the side projections of a rotated picWidth
                            // square; their mean is the half-side of the box the dot is fitted
                            // into, e.g. picWidth 32 gives 16 at 0 degrees and about 22.6 at 45
                            // degrees.
                            double uLine = picWidth * Math.abs(Math.sin(Math.toRadians(angle))); // normal pic width is 32
                            double wLine = picWidth * Math.abs(Math.cos(Math.toRadians(angle)));
                            float curDeltaXY = (float) ((uLine + wLine) / 2);
                            RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
                            // Margins make a square of side 2 * curDeltaXY centred on the station,
                            // using the same right and bottom scheme as the walk icon.
                            rlp.setMargins((int) (targetX - curDeltaXY), (int) (targetY - curDeltaXY),
                                    (int) (mainScr.screenWidth - targetX - curDeltaXY), (int) (mainScr.screenHeight - targetY - curDeltaXY));
                            rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                            wayFollower.setLayoutParams(rlp);
                            routePictures.add(wayFollower);
                            // Inserted before the last nine children of the layer, one position
                            // lower than where walk icons are inserted.
                            layer.addView(wayFollower, layer.getChildCount() - 9, rlp);
                        }
                    }
                }
            }
        }
    }

    /** Paint navigation arrows.
     * @param fromPoint    coordinates of the source point
     * @param toPoint       coordinates of the destination point
     * @param mapScale      scale of the current screen
     */
    private void paint2D(final MapPositionType fromPoint, final MapPositionType toPoint, final float mapScale) {
        // Legs under 3.1 map units are skipped; calcDistance reports 1 for near-equal points, so
        // those are always skipped, which also keeps calcAngle from seeing a zero-length leg.
        float calcDist  = calcDistance(fromPoint, toPoint);
        if (calcDist < 3.1f) {
            return;
        }
        float angle = calcAngle(fromPoint, toPoint);
        ImageView newArrow = new ImageView(mainScr);
        newArrow.setAdjustViewBounds(false);
        // The four margins frame the leg's bounding box in screen pixels: left and top come from
        // the smaller map coordinates, and right and bottom are the distances from the larger ones
        // to the screen's right and bottom edges.
        int mLeft = getMarginLeft(fromPoint, toPoint);
        int mTop = getMarginTop(fromPoint, toPoint);
        int mRight = getMarginRight(fromPoint, toPoint);
        int mBottom = getMarginBottom(fromPoint, toPoint);

        // check if it's within the screen
        if ((mRight > mainScr.screenWidth) || (mBottom > mainScr.screenHeight)   // fails the screen
                || (mLeft > mainScr.screenWidth) || (mTop > mainScr.screenHeight)) {
            // A margin larger than the screen size means the box lies wholly past the opposite
            // edge, e.g. mRight exceeds screenWidth when the larger x maps to a negative screen x,
            // so no arrow is added.
            return;
        }
        float arrowSize;
        // arrowSize is the factor from the 32-pixel source to the arrow thickness for this
        // density: 0.75, 0.875, 1 or 1.125.
        if (dpi == DisplayMetrics.DENSITY_LOW) {
            arrowSize = 24.0f / 32.0f;
        } else if (dpi == DisplayMetrics.DENSITY_MEDIUM) {
            arrowSize = 28.0f / 32.0f;
        } else if (dpi == DisplayMetrics.DENSITY_HIGH) {
            arrowSize = 32.0f / 32.0f;
        } else {
            arrowSize = 36.0f / 32.0f;
        }

        // mp is half the scaled thickness; the box is widened outward by its projection plus one
        // pixel so the rotated thickness fits, e.g. at high density and angle 0 top and bottom
        // each shrink by 17 and left and right by 1.
        float mp = 16.0f * arrowSize; // normal pic width is 32
        mTop -= Math.round(mp * Math.abs(Math.cos(Math.toRadians(angle)))) + 1;
        mBottom -= Math.round(mp * Math.abs(Math.cos(Math.toRadians(angle)))) + 1;
        mLeft -= Math.round(mp * Math.abs(Math.sin(Math.toRadians(angle)))) + 1;
        mRight -= Math.round(mp * Math.abs(Math.sin(Math.toRadians(angle)))) + 1;

        // Scale = mapScale * calcDist / normalPicWidth
        Matrix mtx = new Matrix();

        // The x scale stretches the 32-pixel source to the leg's on-screen length, e.g. distance
        // 100 at map scale 0.5 gives 1.5625, a 50-pixel arrow; y takes arrowSize, and the rotation
        // is applied after scaling.
        mtx.postScale(mapScale * calcDist / 32, arrowSize);
        mtx.postRotate(angle);
        // Each arrow is a new bitmap tracked in routeBitmaps so clear() can recycle it.
        Bitmap rotatedBMP = Bitmap.createBitmap(navyArrow, 0, 0, 32, 32, mtx, true);
        newArrow.setImageBitmap(rotatedBMP);
        routeBitmaps.add(rotatedBMP);
        newArrow.setVisibility(View.VISIBLE);

        RelativeLayout.LayoutParams defaultParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
        defaultParams.setMargins(mLeft, mTop, mRight, mBottom);
        defaultParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        newArrow.setLayoutParams(defaultParams);
        routePictures.add(newArrow);
        // Index 0 puts arrows beneath every other child of the layer, including the station
        // markers.
        layer.addView(newArrow, 0, defaultParams);
    }

    /**  Removes route pictures from the layer and recycles their bitmaps.  */
    public void clear() {
        // Nothing is done, not even bitmap recycling, while no views are tracked.
        if (!routePictures.isEmpty()) {
            for (ImageView iv : routePictures) {
                layer.removeView(iv);
                // Drawing caches are recycled as well, then the images are detached from each
                // view.
                Bitmap bmp = iv.getDrawingCache();
                if (bmp != null) {
                    bmp.recycle();
                }
                iv.setImageBitmap(null);
                iv.setImageDrawable(null);
            }
            routePictures.clear();
            // destroy all bitmaps as well
            clear2();
        }
    }

    /**  Recycles route bitmaps if necessary. */
    private void clear2() {
        // Recycles every rotated copy made by draw() and paint2D; the arrow and dot sources are
        // not in this list.
        if (!routeBitmaps.isEmpty()) {
            for (Bitmap bp : routeBitmaps) {
                bp.recycle();
            }
            routeBitmaps.clear();
        }
    }

    /** Calculates distance between two points. */
    private float calcDistance(final MapPositionType aPoint, final MapPositionType bPoint) {
        double dX = Math.abs(aPoint.getX() - bPoint.getX());
        double dY = Math.abs(aPoint.getY() - bPoint.getY());

        // Points closer than 1.1 on both axes report 1 instead of their true distance, which is
        // below the 3.1 threshold used by the callers.
        if (dX < 1.1 && dY < 1.1) {
            return 1; // too small to show = raw hack
        }
        return (float)  Math.sqrt(dX * dX + dY * dY);
    }

    /**  Calculates Angle between two points.  */
    private float calcAngle(final MapPositionType aPoint, final MapPositionType bPoint) {
        float sX = aPoint.getX() - bPoint.getX();
        float sY = aPoint.getY() - bPoint.getY();
        // alpha is the leg's angle from the vertical in degrees, 0 to 90; when sY is 0 the float
        // division gives infinity and alpha becomes 90.
        float alpha = (float) (Math.atan(Math.abs(sX) / Math.abs(sY)) / Math.PI) * 180.0f;
        float result = alpha;
        // The four sign cases turn alpha into a rotation between -180 and 180 for going from a to
        // b: leftward gives 0, downward with growing y gives -90, rightward -180 and upward 90.
        if (sY <= 0) {
            result += 90.0f;
        }
        if (sY > 0) {
            result -= 2 * alpha + 90.0f;
        }
        if (sX >= 0 && sY <= 0) {
            result -= 2 * alpha;
        }
        if (sX >= 0 && sY > 0) {
            result += 2 * alpha;
        }

        return -result;
    }

    /** Returns left margin. */
    private int getMarginLeft(final MapPositionType aPoint, final MapPositionType bPoint) {
        // The screen x of the smaller map x is truncated toward zero by the int cast.
        return (int) mainScr.mapToScreenX(Math.min(aPoint.getX(), bPoint.getX()));
    }

    /** Returns top margin. */
    private int getMarginTop(final MapPositionType aPoint, final MapPositionType bPoint) {
        return (int) mainScr.mapToScreenY(Math.min(aPoint.getY(), bPoint.getY()));
    }

    /** Returns right margin. */
    private int getMarginRight(final MapPositionType aPoint, final MapPositionType bPoint) {
        return (int) (mainScr.screenWidth - mainScr.mapToScreenX(Math.max(aPoint.getX(), bPoint.getX())));
    }

    /** Returns bottom margin. */
    private int getMarginBottom(final MapPositionType aPoint, final MapPositionType bPoint) {
        return (int) (mainScr.screenHeight - mainScr.mapToScreenY(Math.max(aPoint.getY(), bPoint.getY())));
    }

}
