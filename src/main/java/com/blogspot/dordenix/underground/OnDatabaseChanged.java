package com.blogspot.dordenix.underground;

/**
 * Callbacks that let listeners refresh after a stored data set changes, with one method for each
 * kind of data.
 */
public interface OnDatabaseChanged {
	/**
	 * is calling when closed walks are updated
	 */
	public void closedWalksChanged();
	
	/**
	 * is calling when favorites stations are updated
	 */
	public void favStationsChanged();
	
	/**
	 * is calling when favorites routes are updated
	 */
	public void favRoutesChanged();	
	
	/**
	 * is calling when gsm-stations are updated 
	 */
	public void gsmStationsChanged();
	
	
	/**
	 * is calling when custom exits are updated
	 */
	public void customExitsChanged();
	
	/**
	 * is calling when wi-fi stations are updated
	 */
	public void wifiStationsChanged();
}
