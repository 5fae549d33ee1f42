/*
 * Places small image marks on the map overlay layer for the application's favourite stations and
 * for the keys of its bad-station map, which the class comment calls closed. The constructor finds
 * the layer and decodes both icons once, and every mark view draw creates shares them. draw
 * converts each station's map position to screen coordinates through MainScreen, adds one
 * ImageView per mark and remembers it in one of two lists. clear removes those views and empties
 * the lists, which draw needs before it will paint again, and clear2 recycles the two shared
 * icons.
 */
package com.blogspot.dordenix.underground.view;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.blogspot.dordenix.underground.App;
import com.blogspot.dordenix.underground.MainScreen;
import com.blogspot.dordenix.underground.R;
import com.blogspot.dordenix.underground.jaxb.MapPositionType;
import com.blogspot.dordenix.underground.jaxb.StationType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This would draw marks on map for stations marked as favourites or "closed"
 */
public final class FavStationsPainter {

	/**
	 * Main application activity
	 */
	private final MainScreen mainScr;
	/**
	 * Container for placing marks
	 */
	private final RelativeLayout layer;

	/**
	 * List for holding all drawn pictures which mark favourit stations
	 */
	private final List<ImageView> favPictures;
	/**
	 * List for holding all drawn pictures which mark closed stations
	 */
	private final List<ImageView> clsdPictures;
	/**
	 * "Favourite" image
	 */
	private Bitmap favPic;
	/**
	 * "Closed" image
	 */
	private Bitmap clsdPic;
	
	/**
	 * Screen density after MainScreen.fixDensity; draw compares it with the low, medium and high
	 * constants, and any other value gets the largest icon sizes.
	 */
	final int dpi;

	/**
	 * Constructs station marks painter 
	 */
	public FavStationsPainter(final MainScreen aMainScreen) {
		this.mainScr = aMainScreen;
		this.layer = (RelativeLayout) this.mainScr
				.findViewById(R.id.map_objects_layer);

		this.favPictures = new ArrayList<ImageView>();
		this.clsdPictures = new ArrayList<ImageView>();
		this.favPic = BitmapFactory.decodeResource(mainScr.getResources(),
				R.drawable.rate_star_small_on);
		this.clsdPic = BitmapFactory.decodeResource(mainScr.getResources(),
				R.drawable.stop);
		dpi=MainScreen.fixDensity(mainScr.getResources().getDisplayMetrics().densityDpi);
	}

	/**
	 * Performs draw routine for marking all stations from favourites and
	 * all stations marked as "closed"
	 */
	public void draw() {
		// Any remembered mark means draw has run since the last clear, so returning here stops a
		// second call from stacking duplicate views; call clear first to repaint.
		if (!this.favPictures.isEmpty() || !this.clsdPictures.isEmpty()) {
			return;
		}
        
		// Sizes are in pixels and only centre the bitmap box on the station point; for example a
		// high-density screen gets an 18 by 21 favourite box and a 24 square closed box.
		float favIconHeight;
		float favIconWidth;
		if (dpi == DisplayMetrics.DENSITY_LOW) {
			favIconWidth = 14f;
		} else if (dpi == DisplayMetrics.DENSITY_MEDIUM) {
			favIconWidth = 16f;
		} else if (dpi == DisplayMetrics.DENSITY_HIGH) {
			favIconWidth = 18f;
		} else {
			favIconWidth = 20f;
		}
		if (dpi == DisplayMetrics.DENSITY_LOW) {
			favIconHeight = 16f;
		} else if (dpi == DisplayMetrics.DENSITY_MEDIUM) {
			favIconHeight = 18f;
		} else if (dpi == DisplayMetrics.DENSITY_HIGH) {
			favIconHeight = 21f;
		} else {
			favIconHeight = 23f;
		}

		// "closed" icon is square, so its width is used for both axes
		float clsdIconWidth;
		
		if (dpi == DisplayMetrics.DENSITY_LOW) {
			clsdIconWidth = 16f;
		} else if (dpi == DisplayMetrics.DENSITY_MEDIUM) {
			clsdIconWidth = 20f;
		} else if (dpi == DisplayMetrics.DENSITY_HIGH) {
			clsdIconWidth = 24f;
		} else {
			clsdIconWidth = 28f;
		}
		
		ImageView newFavImg;

		final App app = (App) this.mainScr.getApplication();
		final List<StationType> allFavs = app.getFavStations();
		final Map<StationType, String> allClsds = app.getBadStations();
		// A null or empty bad-station map skips the closed marks but still lets favourites be
		// drawn; its string values play no part.
		if (allClsds != null && !allClsds.isEmpty()) {
			final Set<StationType> allBads = allClsds.keySet();
			final List<MapPositionType> favsCoordinates = new ArrayList<MapPositionType>();
			for (StationType station : allBads) {
				favsCoordinates.add(station.getMap());
			}
			for (MapPositionType curPoint : favsCoordinates) {

				// Left margin is the point's screen x and right margin is screenWidth minus it,
				// each less half the icon, so in a layer of screenWidth by screenHeight the
				// fill-parent view shrinks to an icon box centred on the point. With x 100, width
				// 480 and a 24 icon: left 88, right 368, box 480-88-368 = 24.
				final int mLeft = getMarginLeft(curPoint)
						- (int) (clsdIconWidth / 2f);
				final int mTop = getMarginTop(curPoint)
						- (int) (clsdIconWidth / 2f);
				final int mRight = getMarginRight(curPoint)
						- (int) (clsdIconWidth / 2f);
				final int mBottom = getMarginBottom(curPoint)
						- (int) (clsdIconWidth / 2f);

				// Each test catches one side: a point far left makes mRight exceed the width, far
				// right makes mLeft exceed it, likewise vertically. A point just off screen, such
				// as x -5 with a 24 icon (left -17, right 473), is kept and drawn clipped.
				if (mRight > this.mainScr.screenWidth 
						|| mBottom > this.mainScr.screenHeight
						|| mLeft > this.mainScr.screenWidth 
						|| mTop > this.mainScr.screenHeight) {
					continue;
				}

				newFavImg = new ImageView(this.mainScr);
				newFavImg.setAdjustViewBounds(false);
				newFavImg.setImageBitmap(this.clsdPic);
				newFavImg.setVisibility(View.VISIBLE);

				RelativeLayout.LayoutParams defaultParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.FILL_PARENT,
						RelativeLayout.LayoutParams.FILL_PARENT);

				defaultParams.setMargins(mLeft, mTop, mRight, mBottom);
				defaultParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

				newFavImg.setLayoutParams(defaultParams);
				
				this.clsdPictures.add(newFavImg);
				// Index 0 puts the mark first in the child list, which is drawn first, so it lies
				// under children already there; favourites, added later, end up under closed
				// marks.
				this.layer.addView(newFavImg, 0, defaultParams);
				
			}
		}
		if (allFavs != null) {
			final List<MapPositionType> favsCoordinates = new ArrayList<MapPositionType>();
			for (StationType station : allFavs) {
				favsCoordinates.add(station.getMap());
			}
			for (MapPositionType curPoint : favsCoordinates) {

				final int mLeft = getMarginLeft(curPoint)
						- (int) (favIconWidth / 2f);
				final int mTop = getMarginTop(curPoint)
						- (int) (favIconHeight / 2f);
				final int mRight = getMarginRight(curPoint)
						- (int) (favIconWidth / 2f);
				// With height 21, 21/2 truncates to 10 and the extra 1 trims a pixel: for y 200 on
				// an 800-pixel screen, top 190, bottom 591, box 19 tall.
				final int mBottom = getMarginBottom(curPoint)
						- (int) (favIconHeight / 2f) + 1;

				if (mRight > this.mainScr.screenWidth 
						|| mBottom > this.mainScr.screenHeight 
						|| mLeft > this.mainScr.screenWidth
						|| mTop > this.mainScr.screenHeight) {
					continue;
				}

				newFavImg = new ImageView(this.mainScr);
				newFavImg.setAdjustViewBounds(false);
				newFavImg.setImageBitmap(this.favPic);
				newFavImg.setVisibility(View.VISIBLE);

				RelativeLayout.LayoutParams defaultParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.FILL_PARENT,
						RelativeLayout.LayoutParams.FILL_PARENT);

				defaultParams.setMargins(mLeft, mTop, mRight, mBottom);
				defaultParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

				newFavImg.setLayoutParams(defaultParams);
				
				this.favPictures.add(newFavImg);
				this.layer.addView(newFavImg, 0, defaultParams);

			}	
		}

	}

	/**
	 * Performs clear routine for clearing tags from screen for all station
	 * markesd as favourite or "closed"
	 */
	public void clear() {
		// Only the views are detached and their image references dropped; the shared icons stay
		// for clear2. Emptying the lists lets draw paint again.
		if (!this.favPictures.isEmpty()) {
			for (ImageView iv : this.favPictures) {
				this.layer.removeView(iv);
				final Bitmap bmp = iv.getDrawingCache();
				if (bmp != null) {
					bmp.recycle();
				}
				iv.setImageBitmap(null);
				iv.setImageDrawable(null);
			}
			this.favPictures.clear();
		}
		if (!this.clsdPictures.isEmpty()) {
			for (ImageView iv : this.clsdPictures) {
				this.layer.removeView(iv);
				final Bitmap bmp = iv.getDrawingCache();
				if (bmp != null) {
					bmp.recycle();
				}
				iv.setImageBitmap(null);
				iv.setImageDrawable(null);
			}
			this.clsdPictures.clear();
		}
	}

	/**
	 * Totally clears all resources used by entity instance
	 */
	public void clear2() {
		// Nulling the fields makes a repeated call do nothing; run clear first so no mark still on
		// screen shows a recycled bitmap.
		if (this.clsdPic != null) {
			this.clsdPic.recycle();
			this.clsdPic = null;
		}
		if (this.favPic != null) {
			this.favPic.recycle();
			this.favPic = null;
		}
	}

	/**
	 * Gets left margin for mark on map by its coordinates
	 */
	private int getMarginLeft(final MapPositionType aPoint) {
		// The x value is passed as a long to mapToScreenX and the result truncated to int; the
		// right and bottom helpers measure the same conversion from the far edge.
		return (int) this.mainScr.mapToScreenX(aPoint.getX().longValue());
	}

	/**
	 * Gets top margin for mark on map by its coordinates
	 */
	private int getMarginTop(final MapPositionType aPoint) {
		return (int) this.mainScr.mapToScreenY(aPoint.getY().longValue());
	}

	/**
	 * Gets right margin for mark on map by its coordinates
	 */
	private int getMarginRight(final MapPositionType aPoint) {
		return (int) (this.mainScr.screenWidth - this.mainScr
				.mapToScreenX(aPoint.getX().longValue()));
	}

	/**
	 * Gets bottom margin for mark on map by its coordinates
	 */
	private int getMarginBottom(final MapPositionType aPoint) {
		return (int) (this.mainScr.screenHeight - this.mainScr
				.mapToScreenY(aPoint.getY().longValue()));
	}

}
