/*
 * Turns a chosen point-of-interest category and item, or a free-text query, into an Android intent
 * that opens a map app near a metro station. The parallel name tables give the search term for the
 * active map locale. redirectCustom picks the table, builds a Google Maps geo URI, and can try
 * Yandex Maps first through findInYandex, falling back to Google when that fails. openStreetView
 * and routeInYandex launch Street View and a Yandex route directly. Each launcher returns false
 * instead of throwing when UICommons.startActivity reports ActivityNotFoundException.
 */
package com.blogspot.dordenix.underground.commons;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.blogspot.dordenix.underground.App;
import com.blogspot.dordenix.underground.compatability.LocaleCpb;
import com.blogspot.dordenix.underground.jaxb.StationType;

public final class PoiPlacesRedirector {

    /**
     * Category labels for the default locale; a position here is meant to match the row of the
     * same position in each POI table.
     */
    public static final String[] CATEGORIES = new String[]{"Спорт", "Развлечения", "Еда", "Магазины", "Туризм", "Местность", "Что-нибудь еще.."};
    /**
     * Each row lists the items of one category. All five POI tables share the same row lengths
     * (11, 7, 8, 14, 2, 2), so one (category, poiIndex) pair names the same place type in every
     * language; for example, [2][0] is the restaurant entry. The last row holds the literal
     * strings "Google Maps" and "Google Streetview", which redirectCustom matches to open a plain
     * map or Street View instead of running a search.
     */
    public static final String[][] POIS = new String[][]{{"Стадион", "Фитнес", "Бассейн", "Тренажерный зал", "Ледовый каток", "Теннис", "Футбол", "Баскетбол", "Хоккей", "Волейбол", "Спорт бар"},
            {"Кинотеатр", "Парк", "Ночной клуб", "Салон красоты", "Боулинг", "Театр", "Музей"},
            {"Ресторан", "Кафе", "McDonalds", "Суши", "Пиво", "Пицца", "Блины", "Фри-фло"},
            {"Торговый центр", "Супермаркет", "Одежда", "Бельё", "Обувь", "Аксессуары", "Косметика", "Спорт", "Книги", "Электроника", "Диски", "Подарки", "Аптека", "Детские товары"},
            {"Туристические POI", "Гостиница"},
            {"Google Maps", "Google Streetview"}};
    public static final String[] CATEGORIES_EN = new String[]{"Sport", "Entertainment", "Food", "Shops", "Tourism", "Show on map", "My POI.."};
    /**
     * English names. The last row must keep the exact strings "Google Maps" and "Google
     * Streetview", because redirectCustom compares against them when the English map locale is
     * active.
     */
    public static final String[][] POIS_EN = new String[][]{{"Stadium", "Fitness", "Pool", "Gym", "Ice rink", "Tennis", "Soccer", "Basketball", "Ice Hockey", "Volleyball", "Sport bar"},
            {"Cinema", "Park", "Night club", "Beauty parlor", "Bowling", "Theater", "Museum"},
            {"Restaurant", "Coffee house", "McDonalds", "Sushi", "Beer", "Pizza", "Pancakes", "Free-Flo"},
            {"Trade Center", "Supermarket", "Clothes", "Underwear", "Shoes", "Accessories", "Cosmetics", "Sport", "Books", "Electronic goods", "Discs", "Gifts", "Pharmacy", "Goods for children"},
            {"Tourist POI", "Hotel"},
            {"Google Maps", "Google Streetview"}};
    public static final String[] CATEGORIES_ES = new String[]{"Deporte", "Entretenimiento", "Comida", "Tiendas", "Turismo", "Google maps", "My POI.."};
    /**
     * Spanish names, laid out cell for cell like POIS_EN.
     */
    public static final String[][] POIS_ES = new String[][]{{"Estadio", "Fitness", "Piscina", "Gimnasio", "Pista de hielo", "Tennis", "Fútbol", "Baloncesto", "Hockey", "Voleibol", "Sport bar"},
            {"Cine", "Parque", "Club nocturno", "Salón de belleza", "Bowling", "Teatro", "Museo"},
            {"Restaurante", "Café", "McDonalds", "Sushi", "Cerveza", "Pizza", "Panqueques", "Free-Flo"},
            {"Centro comercial", "Supermercado", "Ropa", "Ropa inferior", "Zapatos", "Accesorios", "Cosméticos", "Deporte", "Libros", "Electrónica", "Discos", "Regalos", "Farmacia", "Productos para niños"},
            {"POI turísticas", "Hotel"},
            {"Google Maps", "Google Streetview"}};
    public static final String[] CATEGORIES_FR = new String[]{"Sport", "Loisir", "Repas", "Magasins", "Tourisme", "Google maps", "My POI.."};
    /**
     * French names, laid out cell for cell like POIS_EN.
     */
    public static final String[][] POIS_FR = new String[][]{{"Stade", "Fitness", "Piscine", "Salle de musculation", "Patinoire", "Tennis", "Football", "Basket-ball", "Hockey", "Volley-ball", "Sport bar"},
            {"Cinéma", "Parc", "Night-club", "Salon de beauté", "Bowling", "Théâtre", "Musée"},
            {"Restaurant", "Café", "McDonalds", "Sushi", "Bière", "Pizza", "Crêpes", "Free-flow"},
            {"Shoping center", "Supermarché", "Vêtement", "Linge", "Chaussure", "Accessoire", "Make-up", "Sport", "Livres", "Électronique", "Disque", "Cadeaux", "Pharmacie", "Produits d’enfant"},
            {"POI touristiques", "Hôtel"},
            {"Google Maps", "Google Streetview"}};
    public static final String[] CATEGORIES_DE = new String[]{"Sport", "Entertainment", "Food", "Shops", "Tourism", "Google maps", "My POI.."};
    /**
     * German names, laid out cell for cell like POIS_EN.
     */
    public static final String[][] POIS_DE = new String[][]{{"Stadium", "Fitness", "Swimming Pool", "Gym", "Kunsteisbahn", "Tennis", "Fußball", "Basketball", "Ice Hockey", "Volleyball", "Sport bar"},
            {"Cinema", "Park", "Night club", "Kosmetiksalon", "Bowling", "Theater", "Museum"},
            {"Restaurant", "Cafe", "McDonalds", "Sushi", "Bier", "Pizza", "Pfannkuchen", "Free-Flo"},
            {"Einkaufszentrum", "Supermarket", "Clothes", "Lingerie", "Schuhe", "Zubehör", "Kosmetik", "Sport", "Bücher", "Electronics", "Discs", "Geschenke", "Pharmacy", "Goods for children"},
            {"Touristische POI", "Hotel"},
            {"Google Maps", "Google Streetview"}};

    private PoiPlacesRedirector() {
    }

    /**
     * Redirect or route to google map application. Shows poi around selected station.
     *
     * @param category
     * @param poiIndex
     * @param act
     * @param myQue    : for user defined POI. if null, redirect from category and poiIndex
     * @param clickedStation : station to search the user defined POI near, may be null
     * @return true if successfully redirected
     */
    public static boolean redirectCustom(final int category, final int poiIndex, final Activity act, final String myQue, final StationType clickedStation) {
        String poi;
        String poi_en;
        String poi_es;
        String poi_fr;
        String poi_de;
        String uri;
        // A free-text query skips the tables and the locale checks, and uses the clickedStation
        // argument rather than the station held by App. With no station the query goes alone; for
        // example, "pharmacy" becomes geo:0,0?z=19&q=pharmacy.
        if (myQue != null) {
            final String stationGps = clickedStation == null ? "" : clickedStation.getGps().getLatitude().getLatitude().toString() + "," + clickedStation.getGps().getLongitude().getLongitude().toString();
            uri = "geo:0,0?z=19&q=" + myQue + (clickedStation == null ? "" : " close to " + stationGps);
            final Intent myQueIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            // Pinning the class name sends the intent only to the Google Maps activity. If that
            // app is missing, the catch below turns the failure into false.
            myQueIntent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
            boolean done = true;
            try {
                UICommons.startActivity(act, myQueIntent);
            } catch (ActivityNotFoundException e) {
                done = false;
            }
            return done;
        }
        // Reads the same cell from every language table. An index outside the row throws
        // ArrayIndexOutOfBoundsException here, before any other check runs.
        poi = POIS[category][poiIndex];
        poi_en = POIS_EN[category][poiIndex];
        poi_es = POIS_ES[category][poiIndex];
        poi_fr = POIS_FR[category][poiIndex];
        poi_de = POIS_DE[category][poiIndex];

        final App app;
        final String placeGps;
        // Short-circuit evaluation means the application is cast and assigned only when the
        // default-table name is non-blank. A blank name or a null application ends the call with
        // false.
        if (poi == null || poi.trim().length() == 0 || (app = (App) act.getApplication()) == null) {
            return false;
        }

        // The table path ignores the clickedStation argument and uses the station App currently
        // holds as clicked. Without that station, or without a city name, nothing is launched.
        final StationType station = app.getClickedStation();
        final String curCity = app.getCity().getName().getName();
        if (station == null || curCity == null) {
            return false;
        }

        // Decided once per call; every branch below consults it before building the Google
        // fallback.
        final boolean useYandex = LocaleCpb.isYandexMapsInsteadGoogle(app);

        // Google geo URIs take latitude first, for example "55.75,37.61". The Yandex strings built
        // below reverse this to longitude,latitude, giving "37.61,55.75".
        placeGps = station.getGps().getLatitude().getLatitude().toString() + "," + station.getGps().getLongitude().getLongitude().toString();
        // Locale checks run in the order English, Spanish, French, German, and the first match
        // picks the table; any other locale uses POIS. Each branch makes the same three-way choice
        // on its own name: plain map, Street View, or a search near the station.
        if (LocaleCpb.isEnglishSpeakingMap(app)) {
            if ("Google Maps".equals(poi_en)) {
                // Plain map centred on the station, for example geo:0,0?z=19&q=55.75,37.61.
                uri = "geo:0,0?z=19&q=" + placeGps;
                if (useYandex) {
                    final String yandexCords = station.getGps().getLongitude().getLongitude().toString() + "," + station.getGps().getLatitude().getLatitude().toString();
                    // Yandex receives the coordinates as its search text with no where area. If
                    // Yandex cannot be started, control falls through to the Google intent built
                    // from uri.
                    if (findInYandex(act, yandexCords, null)) {
                        return true;
                    }
                }
            } else if ("Google Streetview".equals(poi_en)) {
                // Street View returns its own result directly and never reaches Yandex or the
                // Google Maps fallback.
                return openStreetView(placeGps, act);
            } else {
                // Search near the station; for example, category 2 with index 0 gives
                // "geo:0,0?z=19&q=Restaurant close to 55.75,37.61".
                uri = "geo:0,0?z=19&q=" + poi_en + " close to " + placeGps;
                if (useYandex) {
                    final String yandexCords = station.getGps().getLongitude().getLongitude().toString() + "," + station.getGps().getLatitude().getLatitude().toString();
                    // The Yandex search text always comes from the default POIS table, whichever
                    // locale branch is active, and the station coordinates go as the where extra.
                    if (findInYandex(act, poi, yandexCords)) {
                        return true;
                    }
                }
            }
        } else if (LocaleCpb.isSpanishSpeakingMap(app)) {
            // Same three-way choice as the English branch, using the Spanish name.
            if ("Google Maps".equals(poi_es)) {
                uri = "geo:0,0?z=19&q=" + placeGps;
                if (useYandex) {
                    final String yandexCords = station.getGps().getLongitude().getLongitude().toString() + "," + station.getGps().getLatitude().getLatitude().toString();
                    if (findInYandex(act, yandexCords, null)) {
                        return true;
                    }
                }
            } else if ("Google Streetview".equals(poi_es)) {
                return openStreetView(placeGps, act);
            } else {
                uri = "geo:0,0?z=19&q=" + poi_es + " close to " + placeGps;
                if (useYandex) {
                    final String yandexCords = station.getGps().getLongitude().getLongitude().toString() + "," + station.getGps().getLatitude().getLatitude().toString();
                    if (findInYandex(act, poi, yandexCords)) {
                        return true;
                    }
                }
            }
        } else if (LocaleCpb.isFranceSpeakingMap(app)) {
            // Same three-way choice as the English branch, using the French name.
            if ("Google Maps".equals(poi_fr)) {
                uri = "geo:0,0?z=19&q=" + placeGps;
                if (useYandex) {
                    final String yandexCords = station.getGps().getLongitude().getLongitude().toString() + "," + station.getGps().getLatitude().getLatitude().toString();
                    if (findInYandex(act, yandexCords, null)) {
                        return true;
                    }
                }
            } else if ("Google Streetview".equals(poi_fr)) {
                return openStreetView(placeGps, act);
            } else {
                uri = "geo:0,0?z=19&q=" + poi_fr + " close to " + placeGps;
                if (useYandex) {
                    final String yandexCords = station.getGps().getLongitude().getLongitude().toString() + "," + station.getGps().getLatitude().getLatitude().toString();
                    if (findInYandex(act, poi, yandexCords)) {
                        return true;
                    }
                }
            }
        } else if (LocaleCpb.isGermanySpeakingMap(app)) {
            // Same three-way choice as the English branch, using the German name.
            if ("Google Maps".equals(poi_de)) {
                uri = "geo:0,0?z=19&q=" + placeGps;
                if (useYandex) {
                    final String yandexCords = station.getGps().getLongitude().getLongitude().toString() + "," + station.getGps().getLatitude().getLatitude().toString();
                    if (findInYandex(act, yandexCords, null)) {
                        return true;
                    }
                }
            } else if ("Google Streetview".equals(poi_de)) {
                return openStreetView(placeGps, act);
            } else {
                uri = "geo:0,0?z=19&q=" + poi_de + " close to " + placeGps;
                if (useYandex) {
                    final String yandexCords = station.getGps().getLongitude().getLongitude().toString() + "," + station.getGps().getLatitude().getLatitude().toString();
                    if (findInYandex(act, poi, yandexCords)) {
                        return true;
                    }
                }
            }
        } else {
            // Fallback for any other locale, using the default POIS name for both Google and
            // Yandex.
            if ("Google Maps".equals(poi)) {
                uri = "geo:0,0?z=19&q=" + placeGps;
                if (useYandex) {
                    final String yandexCords = station.getGps().getLongitude().getLongitude().toString() + "," + station.getGps().getLatitude().getLatitude().toString();
                    if (findInYandex(act, yandexCords, null)) {
                        return true;
                    }
                }
            } else if ("Google Streetview".equals(poi)) {
                return openStreetView(placeGps, act);
            } else {
                uri = "geo:0,0?z=19&q=" + poi + " close to " + placeGps;
                if (useYandex) {
                    final String yandexCords = station.getGps().getLongitude().getLongitude().toString() + "," + station.getGps().getLatitude().getLatitude().toString();
                    if (findInYandex(act, poi, yandexCords)) {
                        return true;
                    }
                }
            }
        }
        // Reached when no Yandex attempt was made or when it failed. uri always holds a value
        // here, because every branch that does not return assigns it.
        final Intent googleMapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        googleMapIntent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
        boolean done = true;
        try {
            UICommons.startActivity(act, googleMapIntent);
        } catch (ActivityNotFoundException e) {
            done = false;
        }
        return done;
    }

    /**
     * Searches the given text in Yandex Maps, optionally restricted to the given coordinates.
     */
    public static boolean findInYandex(final Activity act, final String place, final String where) {
        // The action set on the next line replaces ACTION_VIEW, and no package or class is set, so
        // any activity that declares the Yandex search action can receive the intent.
        final Intent yandex_maps_intent = new Intent(Intent.ACTION_VIEW);
        yandex_maps_intent.setAction("ru.yandex.yandexmaps.action.SEARCH_ON_MAP");
        yandex_maps_intent.putExtra("text", place);
        // A null where sends only the text, with no area; redirectCustom does this for plain
        // coordinate lookups.
        if (where != null) {
            yandex_maps_intent.putExtra("where", where);
        }
        boolean done = true;
        try {
            UICommons.startActivity(act, yandex_maps_intent);
        } catch (ActivityNotFoundException e) {
            done = false;
        }
        return done;
    }

    /**
     * The start point is (Lat1, Lng1) and the destination is (Lat2, Lng2); the parameter list puts
     * both latitudes before both longitudes, so callers must keep that order.
     */
    public static boolean routeInYandex(final Activity act, final String Lat1, final String Lat2, final String Lng1, final String Lng2) {
        boolean done = false;
        try {
            final Intent yandexMapsIntent = new Intent(Intent.ACTION_VIEW);
            yandexMapsIntent.setAction("ru.yandex.yandexmaps.action.BUILD_ROUTE_ON_MAP");
            // Each coordinate is parsed to a float. A non-numeric string raises
            // NumberFormatException, which the catch turns into false before any activity starts.
            yandexMapsIntent.putExtra("lat_from", Float.valueOf(Lat1));
            yandexMapsIntent.putExtra("lon_from", Float.valueOf(Lng1));

            yandexMapsIntent.putExtra("lat_to", Float.valueOf(Lat2));
            yandexMapsIntent.putExtra("lon_to", Float.valueOf(Lng2));
            yandexMapsIntent.putExtra("show_jams", 0);
            yandexMapsIntent.putExtra("route_jams", 0);
            UICommons.startActivity(act, yandexMapsIntent);
            // done becomes true only after the start call returns without throwing, so any caught
            // failure leaves it false.
            done = true;
        } catch (final ActivityNotFoundException | NumberFormatException e) {
        }
        return done;
    }

    /**
     * Opens Street View at the given "lat,lon" position.
     * @param placeGps
     * @param act
     * @return true if successfully redirected
     */
    public static boolean openStreetView(String placeGps, final Activity act) {
        // Reuses the parameter for the full URI; for example, "55.75,37.61" becomes
        // google.streetview:cbll=55.75,37.61&cbp=1,0,,0,1.0&mz=19.
        placeGps = "google.streetview:cbll=" + placeGps + "&cbp=1,0,,0,1.0&mz=19";
        // No class name is set, so the system picks whichever installed app handles the
        // google.streetview scheme.
        final Intent streetViewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(placeGps));

        boolean done = true;
        try {
            UICommons.startActivity(act, streetViewIntent);
        } catch (ActivityNotFoundException e) {
            done = false;
        }
        return done;
    }
}
