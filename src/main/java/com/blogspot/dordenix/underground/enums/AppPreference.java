/*
 * Lists the application's preference settings and pairs each constant with a string key returned
 * by getValue. Unlike AlertedDialog and Tag, it has no lookup from a key back to a constant.
 * getName gives the Java constant name instead.
 */
package com.blogspot.dordenix.underground.enums;

import java.io.Serializable;

/**
 * Перечислимы тип AppPreference представляет различные
 * настройки приложения с возможностью задать значение по умолчанию
 */

public enum AppPreference implements Serializable {
	SET_SEL_COUNTRY("set_sel_country"),
	SET_SEL_CITY("set_sel_city"),
	SET_FULL_SCREEN("set_full_screen"),
	SET_LAST_ZOOM("set_last_zoom"),
	SET_LAST_X("set_last_x"),
	SET_LAST_Y("set_last_y"),
	SET_MZ_ANI_SPEED("set_mz_ani_speed"),
	SET_AUTO_ROUTING("set_auto_routing"),
	SET_WHAT_IS_NEW_VERSION("set_what_is_new_version"),
	SET_DISABLE_ZOOM_BTNS("set_disable_zoom_btns"),
	SET_FORCE_RUSSIAN("set_force_russian"),
	SET_RASH_HOURS("set_rash_hours"),
	SET_LONG_TAP_MENU("set_long_tap_menu"),
	SET_CITY_NAME(".allow("),
	SET_ALLOW_NO_GPS_NAVY("set_allow_no_gps_navy"),
	SET_1_ST_REMINDER("set_1_st_reminder"),
	SET_AUTO_ROUTE_START_POINT_ON_GSM("set_auto_route_start_point_on_gsm"),
	SET_SAVE_GSM_DLG_SHOWED_CNT("set_save_gsm_dlg_showed_cnt"),
	SET_GO_ROUTE_DLG_SHOWED_CNT("set_go_route_dlg_showed_cnt"),
	SET_VOICE_ROUTE_TRACKING("set_voice_route_tracking"),
	SET_VOLUME_KEYS_ZOOMING("set_volume_keys_zooming"),
	SET_EMAIL_EXPORT_GSM("set_email_export_gsm"),
	SET_DEV_TOOLS("set_dev_tools"),
	SET_SIM_OPERATOR_ID("set_sim_operator_id"),
	SET_NO_ROUTE_OPTIMIZE("set_no_route_optimize"),
	MAX_TEXTURE_SIZE("max_texture_size"),
	DISABLE_ROUTE_TIME_SELECTION("disable_route_time_selection"),
	USE_HWA("use_hwa"),
	USE_FSAA("use_fsaa"),
	SET_YANDEX_MAPS("set_yandex_maps"),
	SET_SILENT_PHONES("set_silent_phones");
	
	AppPreference(String val) {
		this.value=val;
	}
	
	/**
	 * The key assigned by the constructor. setValue replaces it for every user of the constant,
	 * because each enum constant is one shared instance for the whole process.
	 */
	private String value = null;

	/**
	 * Возвращает значение по умолчанию
	 */
	public String getValue() {
		return value;
	}

	/**
	 * Устанавливает значение по умолчанию
	 * @param value
	 */
	public void setValue(String value) {
		this.value = value;
	}
	
	/**
	 * Returns the Java constant name, e.g. SET_FULL_SCREEN. It differs from the lowercase key that
	 * getValue returns, e.g. set_full_screen, so the two must not be mixed up when reading or
	 * writing settings.
	 */
	public String getName() {
		return this.name();
	}
}
