/*
 * Keeps the app's user data in a local SQLite database and exposes it as typed reads and writes:
 * favourite stations and routes, closed walks, recent routes, custom station exits, and the GSM
 * cells and Wi-Fi access points recorded at stations. The schema comes from one string resource
 * split on "/", and the number of pieces doubles as the schema version, so an upgrade runs only
 * the pieces added since the installed version. One writable handle is opened in the constructor
 * and shared by every method, and most writes wrap their change in a transaction and then tell the
 * App through a matching change method. Queries go through per-table SQLiteCursor subclasses built
 * by their own factories; many reads keep only the current city by a station-id block of 10000 per
 * city, and two lookups pick the station with the highest summed signal.
 */
package com.blogspot.dordenix.underground.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQuery;
import android.util.Log;

import com.blogspot.dordenix.underground.App;
import com.blogspot.dordenix.underground.R;
import com.blogspot.dordenix.underground.compatability.LocaleCpb;
import com.blogspot.dordenix.underground.compatability.WrapArrays;
import com.blogspot.dordenix.underground.exception.NotUniqueException;
import com.blogspot.dordenix.underground.jaxb.ClosedWalk;
import com.blogspot.dordenix.underground.jaxb.FavRoute;
import com.blogspot.dordenix.underground.jaxb.FavStation;
import com.blogspot.dordenix.underground.jaxb.StationType;
import com.blogspot.dordenix.underground.jaxb.TransitType;
import com.blogspot.dordenix.underground.parsers.SubwaysXmlParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Extends SQLiteOpenHelper so the framework calls onCreate or onUpgrade when the constructor first
 * opens the handle; close() shuts that handle as well as the helper.
 */
public final class SubwayDatabase extends SQLiteOpenHelper {

	/**
	 * File name of the database; the helper opens or creates the file under this name, so a
	 * different name starts from an empty database.
	 */
	public static final String DATABASE_NAME = "subway24";
	/**
	 * Separator between statements in the create script resource; the same split gives both the
	 * schema version and the statement list.
	 */
	private static final Pattern NEXT_SQL_PATTERN = Pattern.compile("/");

	/**
	 * Create script split into statements, read by onCreate in full and by onUpgrade as a range,
	 * so statements must only ever be appended to the resource.
	 */
	private final String[] createSql;
	private final App ctx;
	/**
	 * The single writable handle, opened eagerly and used by every query and write below.
	 */
	private final SQLiteDatabase dbase;

	// The database version equals the number of "/"-separated statements in the create script
	public SubwayDatabase(final App context) {
		// The split is repeated here because super() must run before any field is assigned, so
		// createSql cannot yet be used for the version count.
		super(context, DATABASE_NAME, null, NEXT_SQL_PATTERN.split(context.getString(R.string.database_create).trim()).length);
		createSql = NEXT_SQL_PATTERN.split(context.getString(R.string.database_create).trim());
		ctx = context;
		// Must come after createSql is set: opening the database can call onCreate or onUpgrade at
		// once, and both read createSql.
		dbase = getWritableDatabase();
	}

	/**
	 * Runs on a fresh database and executes every statement of the script in one transaction, so a
	 * failing statement throws and leaves no partial schema behind.
	 */
	@Override
	public void onCreate(final SQLiteDatabase db) {
		db.beginTransaction();
		try {
			execMultipleSQLs(db, createSql);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	@Override
	public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
		// Only forward moves run statements; an equal or lower new version changes nothing here.
		if (newVersion > oldVersion) {
			// Runs just the statements appended since the installed version, for example an
			// installed version 3 and a script of 5 pieces run the pieces after the first three,
			// all in one transaction.
			final String[] sql = getUpdateSql(oldVersion, newVersion);
			db.beginTransaction();
			try {
				execMultipleSQLs(db, sql);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
	}

	private void execMultipleSQLs(final SQLiteDatabase db, final String[] sqls) {
		for (String sql : sqls) {
			// Pieces of five characters or fewer after trimming, such as blank runs between
			// separators, are skipped rather than passed to execSQL, yet they still count toward
			// the version.
			if (sql.trim().length() > 5) {
				db.execSQL(sql);
			}
		}
	}

	private String[] getUpdateSql(final int oldVersion, final int newVersion) {
		// Asks WrapArrays.copyOfRange for the statements of createSql between indexes oldVersion
		// and newVersion, which is why the statement count and the version must stay equal.
		return WrapArrays.copyOfRange(createSql, oldVersion, newVersion);
	}

	// Station ids of one city lie in a block of 10000 ids
	private FavStationCursor getFavStations() {
		// For city id 3 the bounds are 30000 and 40000; for a non-positive id such as -2 the block
		// shifts down to -30000 and -20000. Both bounds are exclusive in the query, so an id that
		// is an exact multiple of 10000 is never included.
		final boolean add = (ctx.getCity().getId().getId() > 0);
		final long minCityRange = (ctx.getCity().getId().getId() - (add ? 0 : 1)) * 10000L;
		final long maxCityRange = (ctx.getCity().getId().getId() + (add ? 1 : 0)) * 10000L;
		final String sql = FavStationCursor.getQuery(ctx) + " WHERE " + FavStationCursor.COLUMN_STATION_ID + " > ?"
				+ " AND " + FavStationCursor.COLUMN_STATION_ID + " < ? ORDER BY " + FavStationCursor.COLUMN_FAV_NAME + " ASC ";
		// The factory makes rawQueryWithFactory return a FavStationCursor, which the cast relies
		// on; the cursor is returned open and on its first row, and the caller must close it.
		final FavStationCursor cursor = (FavStationCursor) dbase.rawQueryWithFactory(new FavStationCursor.Factory(), sql, new String[] {
				Long.toString(minCityRange), Long.toString(maxCityRange) }, null);
		cursor.moveToFirst();
		return cursor;
	}

	public FavStation getOneFavStation(final long stationId) {
		// Looks the station up by id alone, with no city filter; the method returns null when no
		// favourite is stored for it.
		final String sql = FavStationCursor.getQuery(ctx) + " WHERE " + FavStationCursor.COLUMN_STATION_ID + " = ? ";
		final FavStationCursor cursor = (FavStationCursor) dbase.rawQueryWithFactory(new FavStationCursor.Factory(), sql, new String[] {
				Long.toString(stationId) }, null);
		cursor.moveToFirst();
		FavStation rv = null;
		if (cursor.getCount() > 0) {
			cursor.moveToPosition(0);
			rv = new FavStation(cursor.getFavName(), cursor.getStationId());
		}
		cursor.close();
		return rv;
	}

	/**
	 * Builds the current city's favourites sorted by name and closes the cursor before returning.
	 */
	public List<FavStation> getFavStationsList() {
		final FavStationCursor cur = getFavStations();
		final List<FavStation> rv = new ArrayList<FavStation>();
		for (int rowNum = 0; rowNum < cur.getCount(); rowNum++) {
			cur.moveToPosition(rowNum);
			rv.add(new FavStation(cur.getFavName(), Long.valueOf(cur.getStationId())));
		}
		cur.close();
		return rv;
	}

	public void putFavStation(final long stationId, final String favName) throws NotUniqueException {
		// The name check runs before the write and outside its transaction; a clash throws
		// NotUniqueException and nothing is written.
		if (isStationFavNameUniqueInTheCity(favName, stationId)) {
			final ContentValues map = new ContentValues();
			map.put(FavStationCursor.COLUMN_STATION_ID, Long.valueOf(stationId));
			map.put(FavStationCursor.COLUMN_FAV_NAME, favName);
			dbase.beginTransaction();
			try {
				// replaceOrThrow replaces any row that clashes with a unique constraint of the
				// table; a database error propagates after the finally block ends the transaction
				// without success, which rolls it back.
				dbase.replaceOrThrow(FavStationCursor.TABLE_NAME, null, map);
				dbase.setTransactionSuccessful();
			} finally {
				dbase.endTransaction();
				// Sits in finally so the App is told of the change even when the write failed.
				ctx.favStationsChanged();
			}
		} else {
			throw new NotUniqueException("Station FavName is not unique in the city!");
		}
	}

	/**
	 * Removes the favourite for this station id whatever city it belongs to, then notifies the App
	 * even if the delete failed.
	 */
	public void deleteFavStation(final long stationId) {
		final String[] whereArgs = { Long.toString(stationId) };
		dbase.beginTransaction();
		try {
			dbase.delete(FavStationCursor.TABLE_NAME, FavStationCursor.COLUMN_STATION_ID + " = ? ", whereArgs);
			dbase.setTransactionSuccessful();
		} finally {
			dbase.endTransaction();
			ctx.favStationsChanged();
		}
	}

	/**
	 * Checks that no other favourite of the same city uses the name. The city block is derived
	 * from the station id itself, not from the current city: for 31234 the bounds are 30000 and
	 * 40000; for -21234 integer division gives -2 and the bounds become -30000 and -20000,
	 * matching getFavStations for city -2.
	 */
	private boolean isStationFavNameUniqueInTheCity(final String name, final long stationId) {
		final boolean add = (stationId > 0);
		final long minCityRange = ((stationId / 10000L + 1) - 1 - (add ? 0 : 1)) * 10000L;
		final long maxCityRange = (stationId / 10000L + (add ? 1 : 0)) * 10000L;
		final String sql = FavStationCursor.getQuery(ctx) + " WHERE " + FavStationCursor.COLUMN_FAV_NAME + " = ? AND "
				+ FavStationCursor.COLUMN_STATION_ID + " != ? AND " + FavStationCursor.COLUMN_STATION_ID + " > ? AND "
				+ FavStationCursor.COLUMN_STATION_ID + " < ? ";
		final FavStationCursor cursor = (FavStationCursor) dbase.rawQueryWithFactory(new FavStationCursor.Factory(), sql, new String[] { name,
				Long.toString(stationId), Long.toString(minCityRange), Long.toString(maxCityRange) }, null);
		// Any other row in that block with the name makes it taken; the station's own row is left
		// out by the != condition, so saving a favourite again under its current name passes.
		final boolean isUnique = (cursor.getCount() == 0);
		cursor.close();
		return isUnique;
	}

	/**
	 * Closes the handle opened in the constructor, then the helper's own; every method here uses
	 * that handle, so none can be called afterwards.
	 */
	@Override
	public synchronized void close() {
		dbase.close();
		super.close();
	}

	private FavRouteCursor getFavRoutes() {
		// Same city block as getFavStations, but both end stations must lie in it, so a route is
		// listed only when both ends belong to the current city.
		final boolean add = (ctx.getCity().getId().getId() > 0);
		final long minCityRange = (ctx.getCity().getId().getId() - (add ? 0 : 1)) * 10000L;
		final long maxCityRange = (ctx.getCity().getId().getId() + (add ? 1 : 0)) * 10000L;
		final String sql = FavRouteCursor.getQuery(ctx) + " WHERE " + FavRouteCursor.COLUMN_STATION_A_ID + " > ?" + " AND "
				+ FavRouteCursor.COLUMN_STATION_A_ID + " < ? AND " + FavRouteCursor.COLUMN_STATION_B_ID + " > ?" + " AND "
				+ FavRouteCursor.COLUMN_STATION_B_ID + " < ? ORDER BY " + FavRouteCursor.COLUMN_FAV_NAME + " ASC ";
		final FavRouteCursor cursor = (FavRouteCursor) dbase.rawQueryWithFactory(new FavRouteCursor.Factory(), sql, new String[] {
				Long.toString(minCityRange), Long.toString(maxCityRange), Long.toString(minCityRange), Long.toString(maxCityRange) }, null);
		// Returned open and on its first row, sorted by name; the caller must close it.
		cursor.moveToFirst();
		return cursor;
	}

	public FavRoute getOneFavRoute(final long stationAId, final long stationBId) {
		// Matches the exact ordered pair with no city filter, so a route stored as B to A is a
		// different row and is not found.
		final String sql = FavRouteCursor.getQuery(ctx) + " WHERE " + FavRouteCursor.COLUMN_STATION_A_ID + " = ? AND "
				+ FavRouteCursor.COLUMN_STATION_B_ID + " = ? ";
		final FavRouteCursor cursor = (FavRouteCursor) dbase.rawQueryWithFactory(new FavRouteCursor.Factory(), sql, new String[] {
				Long.toString(stationAId), Long.toString(stationBId) }, null);
		cursor.moveToFirst();
		FavRoute rv = null;
		if (cursor.getCount() > 0) {
			cursor.moveToPosition(0);
			// Copies every column, including the five auto-route values, into the FavRoute in the
			// order its constructor takes them.
			rv = new FavRoute(cursor.getFavName(), cursor.getStationAId(), cursor.getStationBId(), cursor.getAutoRoute(),
					cursor.getAutoRouteStartTime(), cursor.getAutoRouteEndTime(), cursor.getAutoRouteWeekDays(), cursor.getAutoRouteAutoStart());
		}
		cursor.close();
		return rv;
	}

	public List<FavRoute> getFavRoutesList() {
		final FavRouteCursor cur = getFavRoutes();
		final List<FavRoute> rv = new ArrayList<FavRoute>();
		for (int rowNum = 0; rowNum < cur.getCount(); rowNum++) {
			cur.moveToPosition(rowNum);
			rv.add(new FavRoute(cur.getFavName(), cur.getStationAId(), cur.getStationBId(), cur.getAutoRoute(), cur.getAutoRouteStartTime(), cur
					.getAutoRouteEndTime(), cur.getAutoRouteWeekDays(), cur.getAutoRouteAutoStart()));
		}
		cur.close();
		return rv;
	}

	/**
	 * The block comes from station A only, using the same arithmetic as
	 * isStationFavNameUniqueInTheCity, and both ends must fall in it for a row to count. The OR
	 * clause leaves out only the row with this exact A and B pair, so saving a route under its own
	 * name passes while another route of the city with that name fails.
	 */
	private boolean isRouteFavNameUniqueInTheCity(final String name, final long stationAId, final long stationBId) {
		final boolean add = (stationAId > 0);
		final long minCityRange = ((stationAId / 10000L + 1) - 1 - (add ? 0 : 1)) * 10000L;
		final long maxCityRange = (stationAId / 10000L + (add ? 1 : 0)) * 10000L;
		final String sql = FavRouteCursor.getQuery(ctx) + " WHERE " + FavRouteCursor.COLUMN_FAV_NAME + " = ? AND "
				+ FavRouteCursor.COLUMN_STATION_A_ID + " > ? AND " + FavRouteCursor.COLUMN_STATION_A_ID + " < ? AND "
				+ FavRouteCursor.COLUMN_STATION_B_ID + " > ? AND " + FavRouteCursor.COLUMN_STATION_B_ID + " < ?" + " AND ("
				+ FavRouteCursor.COLUMN_STATION_A_ID + " != ? OR " + FavRouteCursor.COLUMN_STATION_B_ID + " != ?)";
		final FavRouteCursor cursor = (FavRouteCursor) dbase.rawQueryWithFactory(new FavRouteCursor.Factory(), sql, new String[] { name,
				Long.toString(minCityRange), Long.toString(maxCityRange), Long.toString(minCityRange), Long.toString(maxCityRange),
				Long.toString(stationAId), Long.toString(stationBId) }, null);
		final boolean isUnique = (cursor.getCount() == 0);
		cursor.close();
		return isUnique;
	}

	public void putFavRoute(final long stationAId, final long stationBId, final String favName, final long aroute, final long arstart,
			final long arend, final long arweekd, final long arastart) throws NotUniqueException {
		// Throws NotUniqueException before anything is written when the name is already used in
		// the city.
		if (isRouteFavNameUniqueInTheCity(favName, stationAId, stationBId)) {
			final ContentValues map = new ContentValues();
			map.put(FavRouteCursor.COLUMN_STATION_A_ID, Long.valueOf(stationAId));
			map.put(FavRouteCursor.COLUMN_STATION_B_ID, Long.valueOf(stationBId));
			map.put(FavRouteCursor.COLUMN_FAV_NAME, favName);
			map.put(FavRouteCursor.COLUMN_AUTO_ROUTE, Long.valueOf(aroute));
			map.put(FavRouteCursor.COLUMN_AUTO_ROUTE_START_TIME, Long.valueOf(arstart));
			map.put(FavRouteCursor.COLUMN_AUTO_ROUTE_END_TIME, Long.valueOf(arend));
			map.put(FavRouteCursor.COLUMN_AUTO_ROUTE_WEEK_DAYS, Long.valueOf(arweekd));
			map.put(FavRouteCursor.COLUMN_AUTO_ROUTE_AUTO_START, Long.valueOf(arastart));
			dbase.beginTransaction();
			try {
				// Replaces any row clashing on a unique constraint; errors propagate after the
				// transaction rolls back.
				dbase.replaceOrThrow(FavRouteCursor.TABLE_NAME, null, map);
				dbase.setTransactionSuccessful();
			} finally {
				dbase.endTransaction();
				// In finally, so favRoutesChanged runs whether or not the write succeeded.
				ctx.favRoutesChanged();
			}
		} else {
			throw new NotUniqueException("Route FavName is not unique in the city!");
		}
	}

	public void deleteFavRoute(final long stationAId, final long stationBId) {
		final String[] whereArgs = { Long.toString(stationAId), Long.toString(stationBId) };
		dbase.beginTransaction();
		try {
			// Deletes only the exact ordered pair; the reverse direction stays stored.
			dbase.delete(FavRouteCursor.TABLE_NAME,
					FavRouteCursor.COLUMN_STATION_A_ID + " = ? AND " + FavRouteCursor.COLUMN_STATION_B_ID + " = ? ", whereArgs);
			dbase.setTransactionSuccessful();
		} finally {
			dbase.endTransaction();
			ctx.favRoutesChanged();
		}
	}

	/**
	 * Both ends must lie in the current city's block, as in getFavRoutes; results are sorted by
	 * name and the caller must close the cursor.
	 */
	private ClosedWalksCursor getClosedWalks() {
		final boolean add = (ctx.getCity().getId().getId() > 0);
		final long minCityRange = (ctx.getCity().getId().getId() - (add ? 0 : 1)) * 10000L;
		final long maxCityRange = (ctx.getCity().getId().getId() + (add ? 1 : 0)) * 10000L;
		final String sql = ClosedWalksCursor.getQuery(ctx) + " WHERE " + ClosedWalksCursor.COLUMN_STATION_A_ID + " > ?" + " AND "
				+ ClosedWalksCursor.COLUMN_STATION_A_ID + " < ? AND " + ClosedWalksCursor.COLUMN_STATION_B_ID + " > ?" + " AND "
				+ ClosedWalksCursor.COLUMN_STATION_B_ID + " < ? ORDER BY " + ClosedWalksCursor.COLUMN_FAV_NAME + " ASC ";
		final ClosedWalksCursor cursor = (ClosedWalksCursor) dbase.rawQueryWithFactory(new ClosedWalksCursor.Factory(), sql, new String[] {
				Long.toString(minCityRange), Long.toString(maxCityRange), Long.toString(minCityRange), Long.toString(maxCityRange) }, null);
		cursor.moveToFirst();
		return cursor;
	}

	public List<ClosedWalk> getClosedWalksList() {
		final ClosedWalksCursor cur = getClosedWalks();
		final List<ClosedWalk> rv = new ArrayList<ClosedWalk>();
		for (int rowNum = 0; rowNum < cur.getCount(); rowNum++) {
			cur.moveToPosition(rowNum);
			rv.add(new ClosedWalk(cur.getFavName(), Long.valueOf(cur.getStationAId()), Long.valueOf(cur.getStationBId())));
		}
		cur.close();
		return rv;
	}

	/**
	 * Unlike the favourites, no name-uniqueness check is made; replaceOrThrow errors propagate
	 * after rollback, and closedWalksChanged runs either way.
	 */
	public void putClosedWalk(final long stationAId, final long stationBId, final String favName) {
		final ContentValues map = new ContentValues();
		map.put(ClosedWalksCursor.COLUMN_STATION_A_ID, Long.valueOf(stationAId));
		map.put(ClosedWalksCursor.COLUMN_STATION_B_ID, Long.valueOf(stationBId));
		map.put(ClosedWalksCursor.COLUMN_FAV_NAME, favName);
		dbase.beginTransaction();
		try {
			dbase.replaceOrThrow(ClosedWalksCursor.TABLE_NAME, null, map);
			dbase.setTransactionSuccessful();
		} finally {
			dbase.endTransaction();
			ctx.closedWalksChanged();
		}
	}

	public void deleteClosedWalk(final long stationAId, final long stationBId) {
		final String[] whereArgs = { Long.toString(stationAId), Long.toString(stationBId) };
		dbase.beginTransaction();
		try {
			// Matches the exact ordered pair, as deleteFavRoute does.
			dbase.delete(ClosedWalksCursor.TABLE_NAME, ClosedWalksCursor.COLUMN_STATION_A_ID + " = ? AND "
					+ ClosedWalksCursor.COLUMN_STATION_B_ID + " = ? ", whereArgs);
			dbase.setTransactionSuccessful();
		} finally {
			dbase.endTransaction();
			ctx.closedWalksChanged();
		}
	}

	/**
	 * Guesses the station from visible GSM cells: for each index i the pair cellIds[i], lacIds[i]
	 * is looked up and asus[i] is added to the total of the station it was recorded at. lacIds and
	 * asus are read at cellIds' indexes, so they must be at least as long. Returns null when any
	 * list is null or empty or when no cell is known.
	 */
	public Long getGsmStationId(final List<Integer> cellIds, final List<Integer> lacIds, final List<Integer> asus) {
		Long bestStationId;
		if (cellIds == null || lacIds == null || asus == null || cellIds.isEmpty() || lacIds.isEmpty() || asus.isEmpty()) {
			bestStationId = null;
		} else {
			final int len = cellIds.size();
			final String sql = LocalCellsCursor.getQuery(ctx) + " WHERE " + LocalCellsCursor.COLUMN_CELL_ID + " = ? AND "
					+ LocalCellsCursor.COLUMN_LAC_ID + " = ? ";
			final Map<Long, Long> stationWeights = new HashMap<Long, Long>();
			for (int i = 0; i < len; i++) {
				final LocalCellsCursor cursor = (LocalCellsCursor) dbase.rawQueryWithFactory(new LocalCellsCursor.Factory(), sql, new String[] {
						Integer.toString(cellIds.get(i)), Integer.toString(lacIds.get(i)) }, null);
				if (cursor.getCount() > 0) {
					// Only the first matching row is used, so a cell recorded at several stations
					// adds weight to just one of them.
					cursor.moveToPosition(0);
					final Long stationId = cursor.getStationId();
					final Long stWeight = stationWeights.get(stationId);
					if (stWeight == null) {
						stationWeights.put(stationId, Long.valueOf(asus.get(i)));
					} else {
						// Adds this cell's level to the station's running total, so a station seen
						// through several cells outranks one seen through a single cell.
						stationWeights.put(stationId, Long.valueOf(asus.get(i) + stWeight));
					}
				}
				cursor.close();
			}
			// the station with the highest summed signal level wins
			final Set<Long> ks = stationWeights.keySet();
			if (ks == null || ks.isEmpty()) {
				bestStationId = null;
			} else {
				bestStationId = null;
				// Worked case: cells giving station 101 levels 10 and 5 and station 202 level 12
				// yield totals 15 and 12, so 101 is chosen. The comparison is strict, so on a tie
				// the station met first in the HashMap's iteration wins, and that order is not
				// defined; totals of -1 or less are never chosen.
				Long maxLevel = Long.valueOf(-1L);
				for (Long stationId : ks) {
					final Long signalLevel = stationWeights.get(stationId);
					if (signalLevel > maxLevel) {
						maxLevel = signalLevel;
						bestStationId = stationId;
					}
				}
			}
		}
		return bestStationId;
	}

	/**
	 * Records each cell and lac pair as seen at stationId, reading lacIds at cellIds' indexes.
	 * With commit true every row gets its own transaction; with commit false none is opened here,
	 * so a caller can bracket many calls in one of its own. Nothing is written if stationId or
	 * either list is null or empty.
	 */
	public void putGsmStation(final Long stationId, final List<Integer> cellIds, final List<Integer> lacIds, final boolean commit) {
		if (stationId != null && cellIds != null && lacIds != null && !cellIds.isEmpty() && !lacIds.isEmpty()) {
			final int len = cellIds.size();
			for (int i = 0; i < len; i++) {
				final ContentValues map = new ContentValues();
				map.put(LocalCellsCursor.COLUMN_CELL_ID, cellIds.get(i));
				map.put(LocalCellsCursor.COLUMN_LAC_ID, lacIds.get(i));
				map.put(LocalCellsCursor.COLUMN_STATION_ID, stationId);
				if (commit) {
					dbase.beginTransaction();
				}
				try {
					dbase.replaceOrThrow(LocalCellsCursor.TABLE_NAME, null, map);
					if (commit) {
						dbase.setTransactionSuccessful();
					}
				} catch (SQLException e) {
					// A failing row is logged and the loop moves on to the next pair; with commit
					// true its transaction ends without success and is rolled back.
					Log.e("METRO24", "SQLException", e);
				} finally {
					if (commit) {
						dbase.endTransaction();
					}
					// Called once per pair rather than once per batch.
					ctx.gsmStationsChanged();
				}
			}
		}
	}

	/**
	 * Lists each station of the current city that has at least one recorded cell, once, in the
	 * order first met; the contains check makes this quadratic in the number of rows.
	 */
	public List<Long> getAllGsmStationsOfCurrentCity() {
		List<Long> rv;
		final boolean add = (ctx.getCity().getId().getId() > 0);
		final long minCityRange = (ctx.getCity().getId().getId() - (add ? 0 : 1)) * 10000L;
		final long maxCityRange = (ctx.getCity().getId().getId() + (add ? 1 : 0)) * 10000L;
		final String sql = LocalCellsCursor.getQuery(ctx) + " WHERE " + LocalCellsCursor.COLUMN_STATION_ID + " > ?" + " AND "
				+ LocalCellsCursor.COLUMN_STATION_ID + " < ? ";
		final LocalCellsCursor cursor = (LocalCellsCursor) dbase.rawQueryWithFactory(new LocalCellsCursor.Factory(), sql, new String[] {
				Long.toString(minCityRange), Long.toString(maxCityRange) }, null);
		rv = new ArrayList<Long>();
		for (int rowNum = 0; rowNum < cursor.getCount(); rowNum++) {
			cursor.moveToPosition(rowNum);
			if (!rv.contains(Long.valueOf(cursor.getStationId()))) {
				rv.add(Long.valueOf(cursor.getStationId()));
			}
		}
		cursor.close();
		return rv;
	}

	/**
	 * Fills the two given lists in step with the cells recorded for the station; both are cleared
	 * first, so they end up empty when none are stored. The lists are outputs and must be mutable.
	 */
	public void fillStationCells(final long stationId, final List<Integer> cids, final List<Integer> lacs) {
		final String sql = LocalCellsCursor.getQuery(ctx) + " WHERE " + LocalCellsCursor.COLUMN_STATION_ID + " = ? ";
		final LocalCellsCursor cursor = (LocalCellsCursor) dbase.rawQueryWithFactory(new LocalCellsCursor.Factory(), sql, new String[] { Long
				.toString(stationId) }, null);
		cids.clear();
		lacs.clear();
		for (int rowNum = 0; rowNum < cursor.getCount(); rowNum++) {
			cursor.moveToPosition(rowNum);
			cids.add(Integer.valueOf(cursor.getCellId()));
			lacs.add(Integer.valueOf(cursor.getLacId()));
		}
		cursor.close();
	}

	public void deleteGsmStation(final long stationId) {
		final String[] whereArgs = { Long.toString(stationId) };
		dbase.beginTransaction();
		try {
			dbase.delete(LocalCellsCursor.TABLE_NAME, LocalCellsCursor.COLUMN_STATION_ID + " = ? ", whereArgs);
			dbase.setTransactionSuccessful();
		} finally {
			dbase.endTransaction();
			ctx.gsmStationsChanged();
		}
	}

	/**
	 * Removes the recorded cells of every city, not only the current one.
	 */
	public void clearGsmStations() {
		dbase.beginTransaction();
		try {
			dbase.delete(LocalCellsCursor.TABLE_NAME, null, null);
			dbase.setTransactionSuccessful();
		} finally {
			dbase.endTransaction();
			ctx.gsmStationsChanged();
		}
	}

	/**
	 * Both ends must lie in the current city's block; rows come newest first by build time, and
	 * the caller must close the cursor.
	 */
	private LastRoutesCursor getLastRoutes() {
		final boolean add = (ctx.getCity().getId().getId() > 0);
		final long minCityRange = (ctx.getCity().getId().getId() - (add ? 0 : 1)) * 10000L;
		final long maxCityRange = (ctx.getCity().getId().getId() + (add ? 1 : 0)) * 10000L;
		final String sql = LastRoutesCursor.getQuery(ctx) + " WHERE " + LastRoutesCursor.COLUMN_STATION_A_ID + " > ?" + " AND "
				+ LastRoutesCursor.COLUMN_STATION_A_ID + " < ? AND " + LastRoutesCursor.COLUMN_STATION_B_ID + " > ?" + " AND "
				+ LastRoutesCursor.COLUMN_STATION_B_ID + " < ? ORDER BY " + LastRoutesCursor.COLUMN_BUILD_TIME_STAMP + " DESC ";
		final LastRoutesCursor cursor = (LastRoutesCursor) dbase.rawQueryWithFactory(new LastRoutesCursor.Factory(), sql, new String[] {
				Long.toString(minCityRange), Long.toString(maxCityRange), Long.toString(minCityRange), Long.toString(maxCityRange) }, null);
		cursor.moveToFirst();
		return cursor;
	}

	// The build time stamp is carried in the week days field of FavRoute
	public List<FavRoute> getLastRoutesList() {
		final LastRoutesCursor cur = getLastRoutes();
		final List<FavRoute> rv = new ArrayList<FavRoute>();
		for (int rowNum = 0; rowNum < cur.getCount(); rowNum++) {
			cur.moveToPosition(rowNum);
			rv.add(new FavRoute(cur.getFavName(), cur.getStationAId(), cur.getStationBId(), 0, 0, 0, cur.getBuildTimeStamp(), 0));
		}
		cur.close();
		return rv;
	}

	/**
	 * Stores or replaces the route with its build time and then trims the history; unlike the
	 * other writes, no change notice is sent to the App.
	 */
	public void putLastRoute(final long stationAId, final long stationBId, final String favName, final long timestamp) {
		final ContentValues map = new ContentValues();
		map.put(LastRoutesCursor.COLUMN_STATION_A_ID, Long.valueOf(stationAId));
		map.put(LastRoutesCursor.COLUMN_STATION_B_ID, Long.valueOf(stationBId));
		map.put(LastRoutesCursor.COLUMN_FAV_NAME, favName);
		map.put(LastRoutesCursor.COLUMN_BUILD_TIME_STAMP, Long.valueOf(timestamp));
		dbase.beginTransaction();
		try {
			dbase.replaceOrThrow(LastRoutesCursor.TABLE_NAME, null, map);
			dbase.setTransactionSuccessful();
		} finally {
			dbase.endTransaction();
		}
		// Runs after the insert's transaction has ended, so the trim already sees the new row.
		deleteOldLastRoutes();
	}

	/**
	 * Keeps the ten newest last routes of the current city and deletes the rest: with 13 stored,
	 * the list is filtered down to the 3 oldest, which are then deleted with one transaction per
	 * route. Routes of other cities are neither counted nor trimmed.
	 */
	private void deleteOldLastRoutes() {
		final List<FavRoute> lastRoutes = getLastRoutesList();
		if (lastRoutes != null && lastRoutes.size() > 10) {
			filterListOfDeletedLastRoutes(lastRoutes);
			for (FavRoute fr : lastRoutes) {
				final String[] whereArgs = { Long.toString(fr.getStationAId()), Long.toString(fr.getStationBId()) };
				dbase.beginTransaction();
				try {
					dbase.delete(LastRoutesCursor.TABLE_NAME,
							LastRoutesCursor.COLUMN_STATION_A_ID + " = ? AND " + LastRoutesCursor.COLUMN_STATION_B_ID + " = ? ", whereArgs);
					dbase.setTransactionSuccessful();
				} finally {
					dbase.endTransaction();
				}
			}
		}
	}

	// Removes the newest routes from the list, so that only the ones to delete remain
	private void filterListOfDeletedLastRoutes(final List<FavRoute> routes) {
		// With 13 routes afterSize is 3, so the loop removes the newest remaining route ten times.
		// Timestamps come from the week-days slot filled by getLastRoutesList, and on equal
		// timestamps the earliest in the list is removed first.
		final int afterSize = routes.size() - 10;
		while (routes.size() > afterSize) {
			long maxTimestamp = Long.MIN_VALUE;
			int i = -1, maxRouteIdx = -1;
			for (FavRoute fr : routes) {
				i++;
				if (fr.getAutoRouteWeekDays() > maxTimestamp) {
					maxTimestamp = fr.getAutoRouteWeekDays();
					maxRouteIdx = i;
				}
			}
			if (maxRouteIdx >= 0) {
				routes.remove(maxRouteIdx);
			}
		}
	}

	/**
	 * Reads every custom exit with no city filter or query arguments; the caller must close the
	 * cursor.
	 */
	private CustomExitsCursor getCustomStationsExits() {
		final String sql = CustomExitsCursor.getQuery(ctx);
		final CustomExitsCursor cursor = (CustomExitsCursor) dbase.rawQueryWithFactory(new CustomExitsCursor.Factory(), sql, null, null);
		cursor.moveToFirst();
		return cursor;
	}

	/**
	 * Overlays the stored custom exits and transits onto the in-memory StationType objects
	 * obtained from the App; rows whose station the App does not return are skipped.
	 */
	public void initStationsExits() {
		final CustomExitsCursor cur = getCustomStationsExits();
		for (int rowNum = 0; rowNum < cur.getCount(); rowNum++) {
			cur.moveToPosition(rowNum);
			final long stationId = cur.getStationId();
			final String vagons = cur.getVagons();
			final long toLineId = cur.getToLineId();
			final StationType station = ctx.getIdxStationById(stationId);
			if (station != null) {
				final TransitType exits = new TransitType();
				exits.setPositions(SubwaysXmlParser.strPositionToSet(vagons));
				exits.setToLine(toLineId == 0 ? null : Long.valueOf(toLineId));
				// A to-line id of 0 marks the station exit. Any other value is a transit to that
				// line and takes the place of the station's own transit to the same line.
				if (toLineId == 0) {
					station.setExit(exits);
				} else {
					if (station.getTransit() != null) {
						// The iterator's own remove lets entries be dropped while looping without
						// a ConcurrentModificationException, and every existing transit to the
						// same line goes, not just the first.
						for (final Iterator<TransitType> it = station.getTransit().iterator(); it.hasNext();) {
							if (exits.getToLine().equals(it.next().getToLine())) {
								it.remove();
							}
						}
					}
					station.addTransit(exits);
				}
			}
		}
		cur.close();
	}

	/**
	 * Errors are logged rather than thrown, so a failed save reaches the caller only through the
	 * log; customExitsChanged runs either way.
	 */
	public void putCustomStationExit(final long stationId, final String vagons, final long toLineId) {
		final ContentValues map = new ContentValues();
		map.put(CustomExitsCursor.COLUMN_STATION_ID, Long.valueOf(stationId));
		map.put(CustomExitsCursor.COLUMN_VAGONS, vagons);
		map.put(CustomExitsCursor.COLUMN_TO_LINE_ID, Long.valueOf(toLineId));
		dbase.beginTransaction();
		try {
			dbase.replaceOrThrow(CustomExitsCursor.TABLE_NAME, null, map);
			dbase.setTransactionSuccessful();
		} catch (SQLException e) {
			Log.e("METRO24", "SQLException", e);
		} finally {
			dbase.endTransaction();
			ctx.customExitsChanged();
		}
	}

	/**
	 * A null stationId clears the custom exits of every station; otherwise only that station's
	 * rows are deleted.
	 */
	public void deleteCustomStationExits(final Long stationId) {
		dbase.beginTransaction();
		try {
			if (stationId != null) {
				final String[] whereArgs = { Long.toString(stationId.longValue()) };
				dbase.delete(CustomExitsCursor.TABLE_NAME, CustomExitsCursor.COLUMN_STATION_ID + " = ? ", whereArgs);
			} else {
				dbase.delete(CustomExitsCursor.TABLE_NAME, null, null);
			}
			dbase.setTransactionSuccessful();
		} finally {
			dbase.endTransaction();
			ctx.customExitsChanged();
		}
	}

	/**
	 * Guesses the station from a recent Wi-Fi scan: each access point seen with a level strictly
	 * between -120 and -2 is looked up by BSSID, and its level plus 120 is added to the total of
	 * the station it was recorded at. Returns null when Wi-Fi navigation is unavailable, the Wi-Fi
	 * state is below 1, there is no usable scan, or no seen access point is known.
	 */
	public Long getWifiStationId() {
		Long bestStationId;
		if (!LocaleCpb.hasWiFiNav(ctx)) {
			bestStationId = null;
		} else {
			// scan results older than 30 seconds are ignored
			if (ctx.getWifiState() < 1 || ctx.getWifiScanTimestamp() == null
					|| ctx.getWifiScanTimestamp() + 30000L < System.currentTimeMillis()
					|| ctx.getScanResults() == null || ctx.getScanResults().isEmpty()) {
				bestStationId = null;
			} else {
				final int len = ctx.getScanResults().size();
				final String sql = WifiSpotsCursor.getQuery(ctx) + " WHERE " + WifiSpotsCursor.COLUMN_SPOT_BSSID + " = ? ";
				final Map<Long, Long> stationWeights = new HashMap<Long, Long>();
				for (int i = 0; i < len; i++) {
					// Worked case: access points at -60 and -80 stored for station 7 give 60 + 40
					// = 100, and one at -50 for station 9 gives 70, so station 7 wins. Adding 120
					// keeps each accepted level positive, which the starting maximum of -1 below
					// relies on.
					if (ctx.getScanResults().get(i).level > -120 && ctx.getScanResults().get(i).level < -2) {
						final WifiSpotsCursor cursor = (WifiSpotsCursor) dbase.rawQueryWithFactory(new WifiSpotsCursor.Factory(), sql, new String[] {
								ctx.getScanResults().get(i).BSSID }, null);
						if (cursor.getCount() > 0) {
							cursor.moveToPosition(0);
							// Only the first row stored for the BSSID is used, so an access point
							// recorded at several stations weights just one.
							final Long stationId = cursor.getStationId();
							final Long stWeight = stationWeights.get(stationId);
							if (stWeight == null) {
								stationWeights.put(stationId, Long.valueOf(ctx.getScanResults().get(i).level + 120L));
							} else {
								stationWeights.put(stationId, Long.valueOf(ctx.getScanResults().get(i).level + stWeight + 120L));
							}
						}
						cursor.close();
					}
				}
				final Set<Long> ks = stationWeights.keySet();
				if (ks == null || ks.isEmpty()) {
					bestStationId = null;
				} else {
					bestStationId = null;
					// Strict comparison, so a tie goes to whichever station the HashMap yields
					// first.
					Long maxLevel = Long.valueOf(-1L);
					for (Long stationId : ks) {
						final Long signalLevel = stationWeights.get(stationId);
						if (signalLevel > maxLevel) {
							maxLevel = signalLevel;
							bestStationId = stationId;
						}
					}
				}
			}
		}
		return bestStationId;
	}

	/**
	 * Stores each access point of the current scan as seen at stationId, under the same age and
	 * level limits that getWifiStationId applies, so only spots the lookup would use are saved.
	 * Each BSSID gets its own transaction, and a failing one is logged and skipped.
	 */
	public void putWifiStation(final Long stationId) {
		if (LocaleCpb.hasWiFiNav(ctx) && ctx.getWifiState() >= 1 && ctx.getWifiScanTimestamp() != null
				&& ctx.getWifiScanTimestamp() + 30000L >= System.currentTimeMillis() && ctx.getScanResults() != null
				&& !ctx.getScanResults().isEmpty()) {
			final int len = ctx.getScanResults().size();
			for (int i = 0; i < len; i++) {
				if (ctx.getScanResults().get(i).level > -120 && ctx.getScanResults().get(i).level < -2) {
					final ContentValues map = new ContentValues();
					map.put(WifiSpotsCursor.COLUMN_SPOT_BSSID, ctx.getScanResults().get(i).BSSID);
					map.put(WifiSpotsCursor.COLUMN_STATION_ID, stationId);
					dbase.beginTransaction();
					try {
						dbase.replaceOrThrow(WifiSpotsCursor.TABLE_NAME, null, map);
						dbase.setTransactionSuccessful();
					} catch (SQLException e) {
						Log.e("METRO24", "SQLException", e);
					} finally {
						dbase.endTransaction();
						// Sent once per stored access point, not once per scan.
						ctx.wifiStationsChanged();
					}
				}
			}
		}
	}

	/**
	 * Stores one BSSID without looking at any scan or its age; only the Wi-Fi navigation check
	 * applies. The commit flag works as in putGsmStation.
	 */
	public void putWifiStation(final Long stationId, final String bssId, final boolean commit) {
		if (LocaleCpb.hasWiFiNav(ctx)) {
			final ContentValues map = new ContentValues();
			map.put(WifiSpotsCursor.COLUMN_SPOT_BSSID, bssId);
			map.put(WifiSpotsCursor.COLUMN_STATION_ID, stationId);
			if (commit) {
				dbase.beginTransaction();
			}
			try {
				dbase.replaceOrThrow(WifiSpotsCursor.TABLE_NAME, null, map);
				if (commit) {
					dbase.setTransactionSuccessful();
				}
			} catch (SQLException e) {
				Log.e("METRO24", "SQLException", e);
			} finally {
				if (commit) {
					dbase.endTransaction();
				}
				ctx.wifiStationsChanged();
			}
		}
	}

	/**
	 * Returns an empty list, never null, when Wi-Fi navigation is unavailable; otherwise each
	 * station of the current city with a stored spot, once, in the order first met.
	 */
	public List<Long> getAllWifiStationsOfCurrentCity() {
		List<Long> rv;
		if (!LocaleCpb.hasWiFiNav(ctx)) {
			rv = new ArrayList<Long>();
		} else {
			final boolean add = (ctx.getCity().getId().getId() > 0);
			final long minCityRange = (ctx.getCity().getId().getId() - (add ? 0 : 1)) * 10000L;
			final long maxCityRange = (ctx.getCity().getId().getId() + (add ? 1 : 0)) * 10000L;
			final String sql = WifiSpotsCursor.getQuery(ctx) + " WHERE " + WifiSpotsCursor.COLUMN_STATION_ID + " > ?" + " AND "
					+ WifiSpotsCursor.COLUMN_STATION_ID + " < ? ";
			final WifiSpotsCursor cursor = (WifiSpotsCursor) dbase.rawQueryWithFactory(new WifiSpotsCursor.Factory(), sql, new String[] {
					Long.toString(minCityRange), Long.toString(maxCityRange) }, null);
			rv = new ArrayList<Long>();
			for (int rowNum = 0; rowNum < cursor.getCount(); rowNum++) {
				cursor.moveToPosition(rowNum);
				if (!rv.contains(Long.valueOf(cursor.getStationId()))) {
					rv.add(Long.valueOf(cursor.getStationId()));
				}
			}
			cursor.close();
		}
		return rv;
	}

	/**
	 * When Wi-Fi navigation is unavailable the list is left as it was, not cleared; otherwise it
	 * is cleared and filled with the station's stored BSSIDs.
	 */
	public void fillStationWifi(final long stationId, final List<String> bssid) {
		if (LocaleCpb.hasWiFiNav(ctx)) {
			final String sql = WifiSpotsCursor.getQuery(ctx) + " WHERE " + WifiSpotsCursor.COLUMN_STATION_ID + " = ? ";
			final WifiSpotsCursor cursor = (WifiSpotsCursor) dbase.rawQueryWithFactory(new WifiSpotsCursor.Factory(), sql, new String[] { Long
					.toString(stationId) }, null);
			bssid.clear();
			for (int rowNum = 0; rowNum < cursor.getCount(); rowNum++) {
				cursor.moveToPosition(rowNum);
				bssid.add(cursor.getSpotBssId());
			}
			cursor.close();
		}
	}

	/**
	 * Unlike the Wi-Fi reads and writes above, this delete and clearWifiStations run without the
	 * navigation check.
	 */
	public void deleteWifiStation(final long stationId) {
		final String[] whereArgs = { Long.toString(stationId) };
		dbase.beginTransaction();
		try {
			dbase.delete(WifiSpotsCursor.TABLE_NAME, WifiSpotsCursor.COLUMN_STATION_ID + " = ? ", whereArgs);
			dbase.setTransactionSuccessful();
		} finally {
			dbase.endTransaction();
			ctx.wifiStationsChanged();
		}
	}

	public void clearWifiStations() {
		dbase.beginTransaction();
		try {
			// Removes the stored spots of every city, not only the current one.
			dbase.delete(WifiSpotsCursor.TABLE_NAME, null, null);
			dbase.setTransactionSuccessful();
		} finally {
			dbase.endTransaction();
			ctx.wifiStationsChanged();
		}
	}

	/**
	 * Exposes the shared handle, which a caller needs to open one transaction around putGsmStation
	 * or putWifiStation calls made with commit false; closing it through here closes it for every
	 * method.
	 */
	public SQLiteDatabase getRawDb() {
		return dbase;
	}

	/**
	 * Typed view over rows of the favourite-stations query. Columns are looked up by name on every
	 * call, so getColumnIndexOrThrow throws if the resource query does not return them; only its
	 * Factory builds one, which keeps the casts after rawQueryWithFactory valid.
	 */
	public static class FavStationCursor extends SQLiteCursor {

		public static final String TABLE_NAME = "fav_stations";
		public static final String COLUMN_STATION_ID = "station_id";
		public static final String COLUMN_FAV_NAME = "fav_name";

		/**
		 * The base SELECT lives in a string resource and callers append their own WHERE and ORDER
		 * BY clauses, so the resource must not hold either itself.
		 */
		static String getQuery(final Context ctx) {
			return ctx.getString(R.string.database_select_fav_stations).trim();
		}

		private FavStationCursor(final SQLiteDatabase db, final SQLiteCursorDriver driver, final String editTable, final SQLiteQuery query) {
			super(db, driver, editTable, query);
		}

		public long getStationId() {
			return getLong(getColumnIndexOrThrow(COLUMN_STATION_ID));
		}

		public String getFavName() {
			return getString(getColumnIndexOrThrow(COLUMN_FAV_NAME));
		}

		/**
		 * Passed to rawQueryWithFactory so the query returns this subclass instead of a plain
		 * cursor.
		 */
		private static class Factory implements SQLiteDatabase.CursorFactory {

			@Override
			public Cursor newCursor(final SQLiteDatabase db, final SQLiteCursorDriver driver, final String editTable, final SQLiteQuery query) {
				return new FavStationCursor(db, driver, editTable, query);
			}
		}
	}

	/**
	 * Same pattern as FavStationCursor for the favourite-routes query, with getters for the two
	 * station ids, the name and the five auto-route columns.
	 */
	public static class FavRouteCursor extends SQLiteCursor {

		public static final String TABLE_NAME = "fav_routes";
		public static final String COLUMN_STATION_A_ID = "station_a_id";
		public static final String COLUMN_STATION_B_ID = "station_b_id";
		public static final String COLUMN_FAV_NAME = "fav_name";
		public static final String COLUMN_AUTO_ROUTE = "auto_route";
		public static final String COLUMN_AUTO_ROUTE_START_TIME = "auto_route_start_time";
		public static final String COLUMN_AUTO_ROUTE_END_TIME = "auto_route_end_time";
		public static final String COLUMN_AUTO_ROUTE_WEEK_DAYS = "auto_route_week_days";
		public static final String COLUMN_AUTO_ROUTE_AUTO_START = "auto_route_auto_start";

		static String getQuery(final Context ctx) {
			return ctx.getString(R.string.database_select_fav_routes).trim();
		}

		private FavRouteCursor(final SQLiteDatabase db, final SQLiteCursorDriver driver, final String editTable, final SQLiteQuery query) {
			super(db, driver, editTable, query);
		}

		public long getStationAId() {
			return getLong(getColumnIndexOrThrow(COLUMN_STATION_A_ID));
		}

		public long getStationBId() {
			return getLong(getColumnIndexOrThrow(COLUMN_STATION_B_ID));
		}

		public String getFavName() {
			return getString(getColumnIndexOrThrow(COLUMN_FAV_NAME));
		}

		public long getAutoRoute() {
			return getLong(getColumnIndexOrThrow(COLUMN_AUTO_ROUTE));
		}

		public long getAutoRouteStartTime() {
			return getLong(getColumnIndexOrThrow(COLUMN_AUTO_ROUTE_START_TIME));
		}

		public long getAutoRouteEndTime() {
			return getLong(getColumnIndexOrThrow(COLUMN_AUTO_ROUTE_END_TIME));
		}

		public long getAutoRouteWeekDays() {
			return getLong(getColumnIndexOrThrow(COLUMN_AUTO_ROUTE_WEEK_DAYS));
		}

		public long getAutoRouteAutoStart() {
			return getLong(getColumnIndexOrThrow(COLUMN_AUTO_ROUTE_AUTO_START));
		}

		private static class Factory implements SQLiteDatabase.CursorFactory {

			@Override
			public Cursor newCursor(final SQLiteDatabase db, final SQLiteCursorDriver driver, final String editTable, final SQLiteQuery query) {
				return new FavRouteCursor(db, driver, editTable, query);
			}
		}
	}

	/**
	 * Same pattern for closed walks; its name column shares the fav_name label used by the
	 * favourite tables.
	 */
	public static class ClosedWalksCursor extends SQLiteCursor {

		public static final String TABLE_NAME = "closed_walks";
		public static final String COLUMN_STATION_A_ID = "station_a_id";
		public static final String COLUMN_STATION_B_ID = "station_b_id";
		public static final String COLUMN_FAV_NAME = "fav_name";

		static String getQuery(final Context ctx) {
			return ctx.getString(R.string.database_select_closed_walks).trim();
		}

		private ClosedWalksCursor(final SQLiteDatabase db, final SQLiteCursorDriver driver, final String editTable, final SQLiteQuery query) {
			super(db, driver, editTable, query);
		}

		public long getStationAId() {
			return getLong(getColumnIndexOrThrow(COLUMN_STATION_A_ID));
		}

		public long getStationBId() {
			return getLong(getColumnIndexOrThrow(COLUMN_STATION_B_ID));
		}

		public String getFavName() {
			return getString(getColumnIndexOrThrow(COLUMN_FAV_NAME));
		}

		private static class Factory implements SQLiteDatabase.CursorFactory {

			@Override
			public Cursor newCursor(final SQLiteDatabase db, final SQLiteCursorDriver driver, final String editTable, final SQLiteQuery query) {
				return new ClosedWalksCursor(db, driver, editTable, query);
			}
		}
	}

	/**
	 * Same pattern for recorded GSM cells; cell and lac ids are read as int, matching the Integer
	 * lists taken by getGsmStationId and filled by fillStationCells.
	 */
	public static class LocalCellsCursor extends SQLiteCursor {

		public static final String TABLE_NAME = "local_cells";
		public static final String COLUMN_CELL_ID = "cell_id";
		public static final String COLUMN_LAC_ID = "lac_id";
		public static final String COLUMN_STATION_ID = "station_id";

		static String getQuery(final Context ctx) {
			return ctx.getString(R.string.database_select_local_cells).trim();
		}

		private LocalCellsCursor(final SQLiteDatabase db, final SQLiteCursorDriver driver, final String editTable, final SQLiteQuery query) {
			super(db, driver, editTable, query);
		}

		public int getCellId() {
			return getInt(getColumnIndexOrThrow(COLUMN_CELL_ID));
		}

		public int getLacId() {
			return getInt(getColumnIndexOrThrow(COLUMN_LAC_ID));
		}

		public long getStationId() {
			return getLong(getColumnIndexOrThrow(COLUMN_STATION_ID));
		}

		private static class Factory implements SQLiteDatabase.CursorFactory {

			@Override
			public Cursor newCursor(final SQLiteDatabase db, final SQLiteCursorDriver driver, final String editTable, final SQLiteQuery query) {
				return new LocalCellsCursor(db, driver, editTable, query);
			}
		}
	}

	/**
	 * Same pattern for recent routes; build_time_stamp is the column getLastRoutes sorts on and
	 * getLastRoutesList carries in the week-days slot.
	 */
	public static class LastRoutesCursor extends SQLiteCursor {

		public static final String TABLE_NAME = "last_routes";
		public static final String COLUMN_STATION_A_ID = "station_a_id";
		public static final String COLUMN_STATION_B_ID = "station_b_id";
		public static final String COLUMN_FAV_NAME = "fav_name";
		public static final String COLUMN_BUILD_TIME_STAMP = "build_time_stamp";

		static String getQuery(final Context ctx) {
			return ctx.getString(R.string.database_select_last_routes).trim();
		}

		private LastRoutesCursor(final SQLiteDatabase db, final SQLiteCursorDriver driver, final String editTable, final SQLiteQuery query) {
			super(db, driver, editTable, query);
		}

		public long getStationAId() {
			return getLong(getColumnIndexOrThrow(COLUMN_STATION_A_ID));
		}

		public long getStationBId() {
			return getLong(getColumnIndexOrThrow(COLUMN_STATION_B_ID));
		}

		public String getFavName() {
			return getString(getColumnIndexOrThrow(COLUMN_FAV_NAME));
		}

		public long getBuildTimeStamp() {
			return getLong(getColumnIndexOrThrow(COLUMN_BUILD_TIME_STAMP));
		}

		private static class Factory implements SQLiteDatabase.CursorFactory {

			@Override
			public Cursor newCursor(final SQLiteDatabase db, final SQLiteCursorDriver driver, final String editTable, final SQLiteQuery query) {
				return new LastRoutesCursor(db, driver, editTable, query);
			}
		}
	}

	/**
	 * Same pattern for custom exits; a to_line_id of 0 is read back by initStationsExits as the
	 * station exit rather than a transit.
	 */
	public static class CustomExitsCursor extends SQLiteCursor {

		public static final String TABLE_NAME = "custom_exits";
		public static final String COLUMN_STATION_ID = "station_id";
		public static final String COLUMN_VAGONS = "vagons";
		public static final String COLUMN_TO_LINE_ID = "to_line_id";

		static String getQuery(final Context ctx) {
			return ctx.getString(R.string.database_select_custom_exits).trim();
		}

		private CustomExitsCursor(final SQLiteDatabase db, final SQLiteCursorDriver driver, final String editTable, final SQLiteQuery query) {
			super(db, driver, editTable, query);
		}

		public long getStationId() {
			return getLong(getColumnIndexOrThrow(COLUMN_STATION_ID));
		}

		public String getVagons() {
			return getString(getColumnIndexOrThrow(COLUMN_VAGONS));
		}

		public long getToLineId() {
			return getLong(getColumnIndexOrThrow(COLUMN_TO_LINE_ID));
		}

		private static class Factory implements SQLiteDatabase.CursorFactory {

			@Override
			public Cursor newCursor(final SQLiteDatabase db, final SQLiteCursorDriver driver, final String editTable, final SQLiteQuery query) {
				return new CustomExitsCursor(db, driver, editTable, query);
			}
		}
	}

	/**
	 * Same pattern for Wi-Fi spots, where each row ties one BSSID string to a station id.
	 */
	public static class WifiSpotsCursor extends SQLiteCursor {

		public static final String TABLE_NAME = "wifi_spots";
		public static final String COLUMN_SPOT_BSSID = "spot_bssid";
		public static final String COLUMN_STATION_ID = "station_id";

		static String getQuery(final Context ctx) {
			return ctx.getString(R.string.database_select_wifi_spots).trim();
		}

		private WifiSpotsCursor(final SQLiteDatabase db, final SQLiteCursorDriver driver, final String editTable, final SQLiteQuery query) {
			super(db, driver, editTable, query);
		}

		public String getSpotBssId() {
			return getString(getColumnIndexOrThrow(COLUMN_SPOT_BSSID));
		}

		public long getStationId() {
			return getLong(getColumnIndexOrThrow(COLUMN_STATION_ID));
		}

		private static class Factory implements SQLiteDatabase.CursorFactory {

			@Override
			public Cursor newCursor(final SQLiteDatabase db, final SQLiteCursorDriver driver, final String editTable, final SQLiteQuery query) {
				return new WifiSpotsCursor(db, driver, editTable, query);
			}
		}
	}
}
