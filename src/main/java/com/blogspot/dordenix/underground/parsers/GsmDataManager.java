/*
 * Moves the app's GSM-cell and Wi-Fi station data between its database and XML nav-files. Export
 * takes the union of GSM and Wi-Fi stations for the selected city and writes a
 * metro24-gsm-cells-data document, either to a string or to a file. That document has one city
 * element holding station elements, and each station holds cell and wifi-spot children. Import
 * reads such a file with a pull parser inside one SQLite transaction, checks the header and city
 * attributes, and rewrites station ids to the selected city. isSmartGsmDataImported wraps import
 * with a timestamped backup export so a failed load can be undone, and loadDefaultGsmData copies
 * nav_<operator>.xml assets from the map package to external storage and feeds them through that
 * path.
 */
package com.blogspot.dordenix.underground.parsers;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.Xml;

import com.blogspot.dordenix.underground.App;
import com.blogspot.dordenix.underground.commons.Prefs;
import com.blogspot.dordenix.underground.database.SubwayDatabase;
import com.blogspot.dordenix.underground.enums.AppPreference;
import com.blogspot.dordenix.underground.exception.FinishedException;
import com.blogspot.dordenix.underground.jaxb.StationType;
import com.blogspot.dordenix.underground.jaxb.SubwayType;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 * Saving and loading of Nav-files
 */
public final class GsmDataManager {

    /**
     * Every member is static; the private constructor blocks instantiation.
     */
    private GsmDataManager() {

    }

    /**
     * Format version written as app-version into every export; import rejects only files whose
     * app-version is greater than this value, so equal and lower versions are accepted.
     */
    private static final Long appVersion = 1631L;

    /**
     * Удалить все станции, полученные по GSM и Wi-Fi
     */
    public static void clearGsmData(App app) {
        // Both tables are wiped outside any transaction; isSmartGsmDataImported relies on this to
        // start each load or rollback from empty tables.
        app.getS24Database().clearGsmStations();
        app.getS24Database().clearWifiStations();
    }

    /**
     * Replaces the stored data with the merge of the given file and the current data, returning
     * true only when the new file and the backup both import. The current data is first exported
     * to the given name followed by the current millisecond count, and that backup is what the
     * failure paths restore from.
     */
    public static boolean isSmartGsmDataImported(String filename, App app) {

        // The suffix makes the backup name unique per call; the backup is written next to the
        // target file, so that directory must be writable.
        String tempTime = String.valueOf(System.currentTimeMillis());
        // Nothing has been cleared yet, so returning here leaves the tables as they were.
        if (!isExportedGsmDataToFile(filename + tempTime, app)) {
            // If can't export current GSM data to .temp file - don't do anything
            return false;
        }

        // If can. Now try to import GSM data from a new file
        clearGsmData(app);
        try {
            // Loads only the new file into the emptied tables; any validation, parse or read error
            // arrives as FinishedException.
            importGsmDataFromFile(filename, app);
        } catch (FinishedException e) {
            // Error. Roll back changes.
            clearGsmData(app);
            // Now restore old data
            try {
                // Reloading the backup brings back the data present before this call.
                importGsmDataFromFile(filename + tempTime, app);
            } catch (FinishedException e1) {
                // Nothing I can do more
                if (e1 != null) {
                    clearGsmData(app);
                }
            }
            // On failure the temp file is left on disk; it is deleted only after a merge.
            return false;
        }

        // Import succeeded - also import the previous data from the temp file
        try {
            // Reading the backup on top of the freshly imported file yields the union of both;
            // entries present in both files are passed to the database twice, so how duplicates
            // end up depends on putGsmStation and putWifiStation.
            importGsmDataFromFile(filename + tempTime, app);
            // The backup is removed only on this path, and the result of delete is ignored.
            new File(filename + tempTime).delete();
            return true;
        } catch (FinishedException e) {
            // Temp file is broken. Start again from empty tables...
            clearGsmData(app);
            // The old data can't be read back, so the new file, which imported fine, is imported
            // again. A failure of that leaves the tables empty.
            try {
                importGsmDataFromFile(filename, app);
            } catch (FinishedException e1) {
                // Nothing I can do more
                if (e1 != null) {
                    clearGsmData(app);
                }
            }
            return false;
        }

    }

    /**
     * Parses one nav-file and inserts each cell and wifi-spot it finds under the station id of the
     * enclosing station element. Any validation or I/O problem surfaces as FinishedException, and
     * parsing stops at the closing root tag.
     */
    private static void importGsmDataFromFile(String filename, App app) throws FinishedException {

        BufferedReader br = null;
        final SubwayDatabase database = app.getS24Database();
        final SQLiteDatabase rawDb = database.getRawDb();

        try {

            // The transaction starts before the file is opened so that finally can always end it;
            // setTransactionSuccessful is reached only after a complete parse, so any thrown error
            // ends the transaction without it being marked successful.
            rawDb.beginTransaction();
            br = new BufferedReader(new FileReader(filename));

            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(br);

            // The variables below carry state from a start tag to the matching end tag, where rows
            // are written, and are reset to null on those end tags.
            int eventType = parser.getEventType();
            String tmpString;
            Long cityId = null;
            Long stationId = null;
            Integer cid = null;
            Integer lac = null;
            String bssid = null;
            long appVersionFromFile;

            boolean isFinished = false;
            // isFinished lets the loop stop at the closing root tag even if the stream holds more
            // events.
            while (eventType != XmlPullParser.END_DOCUMENT && !isFinished) {

                switch (eventType) {
                    case XmlPullParser.START_TAG: {

                        tmpString = parser.getName();

                        // Header checks: the operator id must be non-empty, app-version must parse
                        // as a number not above appVersion, and homepage must equal the fixed
                        // value the exporters write.
                        if (("metro24-gsm-cells-data").equals(tmpString)) {

                            tmpString = parser.getAttributeValue(null, "gsm-operator-id");

                            // Operator id must be present
                            if (tmpString == null || tmpString.length() == 0) {
                                throw new FinishedException(
                                        "SIM operator and file operator are defferent!");
                            }

                            tmpString = parser.getAttributeValue(null, "app-version");
                            if (tmpString == null || tmpString.length() == 0) {
                                throw new FinishedException("Can't read file version!");
                            }
                            try {
                                // read app version from XML-file
                                appVersionFromFile = Long.valueOf(tmpString);
                            } catch (NumberFormatException e) {
                                throw new FinishedException("File version is incorrect!");
                            }
                            // Example: a file with app-version 1700 is rejected, while 1631 or
                            // 1200 pass.
                            if (appVersionFromFile > appVersion) {
                                throw new FinishedException("File version is too new!");
                            }

                            tmpString = parser.getAttributeValue(null, "homepage");
                            if (tmpString == null
                                    || tmpString.length() == 0
                                    || !tmpString
                                            .equals("http://metro-nav.example/")) {
                                throw new FinishedException("Wrong home page attribute's value!");
                            }

                        } else if (("city").equals(tmpString)) {
                            // Strictly checking for cityId matching. Manually add only those
                            // stations, which correlate with selected city.
                            tmpString = parser.getAttributeValue(null, "id");
                            if (tmpString == null || tmpString.length() == 0) {
                                throw new FinishedException("Wrong cityId attribute's value!");
                            }
                            try {
                                cityId = Long.valueOf(tmpString);
                            } catch (NumberFormatException e) {
                                throw new FinishedException("cityId is incorrect!");
                            }

                            if (!cityId.equals(app.getSelectCityId())) {
                                // Any file city other than the selected one throws, except pairs
                                // within the group 101, 110 and 111; for example, file city 110
                                // with selected city 101 passes.
                                if (!((cityId == 101L && app.getSelectCityId() == 110L)
                                        || (cityId == 101L && app.getSelectCityId() == 111L)
                                        || (cityId == 110L && app.getSelectCityId() == 101L)
                                        || (cityId == 110L && app.getSelectCityId() == 111L)
                                        || (cityId == 111L && app.getSelectCityId() == 101L) || (cityId == 111L && app
                                        .getSelectCityId() == 110L))) {
                                    // If no match - ERROR! However, cities 101, 110 and 111 are interchangeable
                                    throw new FinishedException(
                                            "Selected city is not match to the file city!");
                                }
                            }
                            // From here on the file's city id is discarded, and every station
                            // inside this city element is stored under the selected city.
                            cityId = app.getSelectCityId();

                        } else if (("station").equals(tmpString)) {

                            // Example: with cityId 101 and file id 1100023, 1100023 % 10000 = 23
                            // gives 101 * 10000 + 23 = 1010023; only the last four digits of the
                            // file id survive, so file ids that differ only above them map to the
                            // same station.
                            tmpString = parser.getAttributeValue(null, "id");
                            if (tmpString == null || tmpString.length() == 0) {
                                throw new FinishedException("Wrong stationId attribute's value!");
                            }
                            try {
                                stationId = Long.valueOf(tmpString);
                            } catch (NumberFormatException e) {
                                throw new FinishedException("stationId is incorrect!");
                            }
                            // stationId becomes: <cityId><last 4 digits of file stationId>
                            stationId = cityId * 10000 + (stationId % 10000);

                        } else if (("cell").equals(tmpString)) {

                            // <cell cid='12535' lac='1234' />
                            String cidString = parser.getAttributeValue(null, "cid");
                            // cid is read into its own string so tmpString can hold lac; both must
                            // be present and parse as Integer.
                            tmpString = parser.getAttributeValue(null, "lac");
                            if (cidString == null || cidString.length() == 0 || tmpString == null
                                    || tmpString.length() == 0) {
                                throw new FinishedException("Wrong Cid/Lac attribute's value!");
                            }

                            try {
                                // The parsed pair is held until the cell end tag writes it.
                                cid = Integer.valueOf(cidString);
                                lac = Integer.valueOf(tmpString);
                            } catch (NumberFormatException e) {
                                throw new FinishedException("Cid and Lac are incorrect!");
                            }

                        } else if (("wifi-spot").equals(tmpString)) {

                            // <wifi-spot bssid='...' />
                            tmpString = parser.getAttributeValue(null, "bssid");
                            if (tmpString == null || tmpString.length() == 0) {
                                throw new FinishedException("Wrong BSSID attribute's value!");
                            }
                            // Kept as-is; there is no format check beyond being non-empty.
                            bssid = tmpString;
                        }
                    }
                        break;

                    case XmlPullParser.END_TAG: {
                        tmpString = parser.getName();

                        if (("metro24-gsm-cells-data").equals(tmpString)) {
                            // Ends the loop; nothing after the root's closing tag is read.
                            isFinished = true;
                        } else if (("city").equals(tmpString)) {
                            // check, if city station list is over
                            cityId = null;
                        } else if (("station").equals(tmpString)) {
                            // check, if current station is over
                            stationId = null;
                        } else if (("cell").equals(tmpString)) {
                            // Add a new CellTableId to database
                            final List<Integer> cids = new ArrayList<Integer>();
                            final List<Integer> lacs = new ArrayList<Integer>();
                            cids.add(cid);
                            lacs.add(lac);
                            // Each cell is written as single-element lists holding one cid/lac
                            // pair, using the current station id; the last argument is false for
                            // every imported row.
                            database.putGsmStation(stationId, cids, lacs, false);
                            cid = null;
                            lac = null;
                        } else if (("wifi-spot").equals(tmpString)) {
                            // <wifi-spot bssid='...' />
                            database.putWifiStation(stationId, bssid, false);
                            // Resetting after the write keeps the value from one wifi-spot from
                            // carrying over to the next.
                            bssid = null;
                        }
                    }
                        break;
                }
                eventType = parser.next();
            }

            // Reached only when the loop exits without an exception.
            rawDb.setTransactionSuccessful();

        } catch (XmlPullParserException e) {
            // Parser and I/O errors are wrapped so callers handle a single exception type, keeping
            // the cause.
            throw new FinishedException("Error ocurred while parsing XML-file!", e);
        } catch (FileNotFoundException e) {
            throw new FinishedException("XML-file not found!", e);
        } catch (IOException e) {
            throw new FinishedException("Can't read from file!", e);
        } finally {
            // Errors from closing the reader are ignored; endTransaction runs either way,
            // committing only if setTransactionSuccessful was reached.
            try {
                if (br != null) {
                    br.close();
                }
            } catch (IOException e) {
            }
            rawDb.endTransaction();
        }
    }

    /**
     * Builds the same document as isExportedGsmDataToFile, but in memory, and returns its text. An
     * IOException during serialization is swallowed, and the text written so far is still
     * returned; null comes back only if reading or closing the writer fails.
     */
    public static String getGsmDataAsString(App app) {

        String simOperator;
        TelephonyManager tManager = ((TelephonyManager) app
                .getSystemService(Context.TELEPHONY_SERVICE));
        // Operator id resolution: the stored preference wins if it has at least four characters.
        // Otherwise a ready SIM supplies its operator code, and if that is still null or shorter
        // than four characters, the preference value is used again when it exists.
        simOperator = Prefs.readString(AppPreference.SET_SIM_OPERATOR_ID, app);

        if (tManager.getSimState() == (TelephonyManager.SIM_STATE_READY)
                && simOperator.length() < 4) {
            // If SIM card is ready but nsp pref is empty - use real SIM operator code
            simOperator = tManager.getSimOperator();
        }
        if ((simOperator == null || simOperator.length() < 4)
                && Prefs.isPrefExist(AppPreference.SET_SIM_OPERATOR_ID, app)) {
            // If SIM card is not installed, but nsp pref already inited
            simOperator = Prefs.readString(AppPreference.SET_SIM_OPERATOR_ID, app);
        }

        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = null; // пишем в строку
        String result = null;
        try {
            writer = new StringWriter();
            serializer.setOutput(writer);
            serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
            serializer.startDocument("utf-8", true);
            serializer.startTag("", "metro24-gsm-cells-data");
            // Example: with no operator resolved the root carries gsm-operator-id wifi, which
            // import accepts because it only requires a non-empty value.
            serializer.attribute("", "gsm-operator-id", simOperator != null ? simOperator : "wifi");
            serializer.attribute("", "app-version", appVersion.toString());
            serializer.attribute("", "homepage", "http://metro-nav.example/");
            {
                // write <city> for the selected city
                serializer.startTag("", "city");
                serializer.attribute("", "id", app.getSelectCityId().toString());
                serializer.attribute("", "name", app.getCity().getName().getName());
                {
                    // Write <station> for each GSM or Wi-Fi station
                    Set<StationType> distinctStationSet = new HashSet<StationType>();
                    // The HashSet merges both lists by StationType equality, so a station with
                    // both kinds of data is written once; its iteration order is unspecified, so
                    // station order in the output can vary.
                    distinctStationSet.addAll(app.getGsmStations());
                    distinctStationSet.addAll(app.getWifiStations());

                    if (distinctStationSet != null) {
                        for (StationType station : distinctStationSet) {
                            serializer.startTag("", "station");
                            serializer.attribute("", "id", station.getId().getId().toString());
                            serializer.attribute("", "name", station.getName().getName());
                            {
                                // Write entries <cell lac="12535" cid="1234">
                                List<Integer> localCid = new ArrayList<Integer>();
                                List<Integer> localLac = new ArrayList<Integer>();
                                // Fills the two lists in step, so cid i pairs with lac i, and the
                                // loop runs over the cid list length.
                                app.getS24Database().fillStationCells(station.getId().getId(),
                                        localCid, localLac);

                                final int len = localCid.size();
                                for (int i = 0; i < len; i++) {
                                    serializer.startTag("", "cell");
                                    serializer.attribute("", "cid", localCid.get(i).toString());
                                    serializer.attribute("", "lac", localLac.get(i).toString());
                                    serializer.endTag("", "cell");
                                }
                            }
                            {
                                List<String> localBssid = new ArrayList<String>();
                                // Each bssid becomes one wifi-spot element, written after all cell
                                // elements of the same station.
                                app.getS24Database().fillStationWifi(station.getId().getId(),
                                        localBssid);

                                for (String bssid : localBssid) {
                                    serializer.startTag("", "wifi-spot");
                                    serializer.attribute("", "bssid", bssid);
                                    serializer.endTag("", "wifi-spot");
                                }
                            }

                            serializer.endTag("", "station");
                        }
                    }
                }
                serializer.endTag("", "city");
            }
            serializer.endTag("", "metro24-gsm-cells-data");
            serializer.endDocument();
        } catch (FileNotFoundException e) {

        } catch (IOException e) {

        } finally {
            if (writer != null) {
                try {
                    // The text is taken before close, so a failing close leaves result null rather
                    // than the text.
                    result = writer.toString();
                    writer.close();
                } catch (IOException e) {
                    result = null;
                }
            }
        }

        return result;
    }

    /**
     * Writes the export document to filename, overwriting it. Returns false when the file can't be
     * opened or any write or close fails, in which case the file may hold an incomplete document;
     * isSmartGsmDataImported uses this result to decide whether it may proceed.
     */
    public static boolean isExportedGsmDataToFile(String filename, App app) {

        String simOperator;

        TelephonyManager tManager = ((TelephonyManager) app
                .getSystemService(Context.TELEPHONY_SERVICE));
        // Same operator resolution as in getGsmDataAsString.
        simOperator = Prefs.readString(AppPreference.SET_SIM_OPERATOR_ID, app);

        if (tManager.getSimState() == (TelephonyManager.SIM_STATE_READY)
                && simOperator.length() < 4) {
            // If SIM card is ready but nsp pref is empty - use real SIM operator code
            simOperator = tManager.getSimOperator();
        }
        if ((simOperator == null || simOperator.length() < 4)
                && Prefs.isPrefExist(AppPreference.SET_SIM_OPERATOR_ID, app)) {
            // If SIM card is not installed, but nsp pref already inited
            simOperator = Prefs.readString(AppPreference.SET_SIM_OPERATOR_ID, app);
        }

        XmlSerializer serializer = Xml.newSerializer();
        FileWriter writer = null; // пытаемся писать в файл
        // Starts as true and is cleared by each failure path below.
        boolean result = true;
        try {
            writer = new FileWriter(filename);
            serializer.setOutput(writer);
            serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
            serializer.startDocument("utf-8", true);
            serializer.startTag("", "metro24-gsm-cells-data");
            serializer.attribute("", "gsm-operator-id", simOperator != null ? simOperator : "wifi");
            serializer.attribute("", "app-version", appVersion.toString());
            serializer.attribute("", "homepage", "http://metro-nav.example/");
            {
                // write <city> for the selected city
                serializer.startTag("", "city");
                serializer.attribute("", "id", app.getSelectCityId().toString());
                serializer.attribute("", "name", app.getCity().getName().getName());
                {
                    // Write <station> for each GSM or Wi-Fi station
                    Set<StationType> distinctStationSet = new HashSet<StationType>();
                    distinctStationSet.addAll(app.getGsmStations());
                    distinctStationSet.addAll(app.getWifiStations());

                    if (distinctStationSet != null) {
                        for (StationType station : distinctStationSet) {
                            serializer.startTag("", "station");
                            serializer.attribute("", "id", station.getId().getId().toString());
                            serializer.attribute("", "name", station.getName().getName());
                            {
                                // Write entries <cell lac="12535" cid="1234">
                                List<Integer> localCid = new ArrayList<Integer>();
                                List<Integer> localLac = new ArrayList<Integer>();
                                app.getS24Database().fillStationCells(station.getId().getId(),
                                        localCid, localLac);

                                final int len = localCid.size();
                                for (int i = 0; i < len; i++) {
                                    serializer.startTag("", "cell");
                                    serializer.attribute("", "cid", localCid.get(i).toString());
                                    serializer.attribute("", "lac", localLac.get(i).toString());
                                    serializer.endTag("", "cell");
                                }
                            }
                            {
                                List<String> localBssid = new ArrayList<String>();
                                app.getS24Database().fillStationWifi(station.getId().getId(),
                                        localBssid);

                                for (String bssid : localBssid) {
                                    serializer.startTag("", "wifi-spot");
                                    serializer.attribute("", "bssid", bssid);
                                    serializer.endTag("", "wifi-spot");
                                }
                            }

                            serializer.endTag("", "station");
                        }
                    }
                }
                serializer.endTag("", "city");
            }
            serializer.endTag("", "metro24-gsm-cells-data");
            serializer.endDocument();
        } catch (FileNotFoundException e) {
            result = false;
        } catch (IOException e) {
            result = false;
        } finally {
            try {
                if (writer != null) {
                    writer.close();
                }
            } catch (IOException e) {
                // A failed close also counts as failure, since buffered text may not have reached
                // the file.
                result = false;
            }
        }

        return result;
    }

    /**
     * Copy the nav-file of the given (or current SIM) operator from the map package to external
     * storage and import it. Without a given id, nav-files of the other operators are loaded too.
     */
    public static void loadDefaultGsmData(App app, String gsmId) {

        // With gsmId null, the operator comes from preferences or the SIM, and other operators'
        // files are loaded afterwards. With an explicit id, only that file is loaded, which is how
        // loadOtherGsm calls back without recursing further.
        String gsmIdentifier;
        if (gsmId == null) {
            // Default GSM file loader
            gsmIdentifier = Prefs.readString(AppPreference.SET_SIM_OPERATOR_ID, app);
        } else {
            // explicit GSM id given
            gsmIdentifier = gsmId;
        }

        // Default case: resolve the current SIM operator id
        if (gsmId == null) {
            TelephonyManager tManager = ((TelephonyManager) app
                    .getSystemService(Context.TELEPHONY_SERVICE));
            // Same resolution as in the export methods, except that no preference fallback is
            // needed here because gsmIdentifier already holds the preference value.
            if (tManager.getSimState() == (TelephonyManager.SIM_STATE_READY)
                    && gsmIdentifier.length() < 4) {
                // If SIM card is ready but nsp pref is empty - use real SIM operator code
                gsmIdentifier = tManager.getSimOperator();
            }
            // With no usable operator, every nav-file is loaded instead, and none is skipped.
            if (gsmIdentifier == null || gsmIdentifier.length() < 4) {
                // simIdentifier yet not init correctly, check for other GSM files
                loadOtherGsm(app, null);
                return;
            }
        }

        String pathName;

        try {

            final PackageManager pm = app.getPackageManager();
            // Assets come from the external map package named by the subway of the first city of
            // the first country of the current city's data.
            final SubwayType curSubway = app.getCurCity().getCountry()
                    .get(0).getCity().get(0).getSubway();
            final Resources externResources = pm.getResourcesForApplication(curSubway
                    .getExtMapPackage());

            // Create .metro24 folder, if not exist
            pathName = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.metro24";
            // Example: operator 12345 gives asset nav_12345.xml, copied to the .metro24 folder
            // under external storage as nav_12345.xml.
            String loadName = "nav_" + gsmIdentifier;
            String filename = pathName + "/" + loadName + ".xml";

            // Returns silently if the folder can't be created, so the default case then loads no
            // other operators either.
            File metro24Dir = new File(pathName);
            if (!metro24Dir.exists()) {
                if (!metro24Dir.mkdir()) { // create folder
                    return;
                }
            }
            // A .nomedia file keeps the Android media scanner out of the folder; the result of
            // creating it is not checked.
            File f = new File(pathName, ".nomedia");
            if (!f.exists() || !f.isFile()) {
                f.createNewFile();
            }

            f = new File(filename);
            if (!f.exists()) {
                if (!f.createNewFile()) { // create file
                    return;
                }
            }

            // Throws IOException when the package has no asset for this operator; that is
            // swallowed below, so no import happens, but in the default case the other operators
            // are still loaded.
            InputStream isAsset = externResources.getAssets().open(loadName + ".xml");
            // The asset replaces the file content each time.
            try {
                GsmDataManager.writeInputStreamToFile(isAsset, filename);
            } finally {
                isAsset.close();
            }
            // The result is ignored; the copied file stays on disk either way.
            isSmartGsmDataImported(filename, app);
        } catch (PackageManager.NameNotFoundException e) {
            // Something wrong! Map was deleted while app is running! :-(
            throw new IllegalStateException("Subway map was deleted while program is running!", e);
        } catch (SecurityException e) {
            // A SecurityException returns at once and also skips loading the other operators.
            return;
        } catch (IOException e) {

        }
        // Reached after a successful import and after a swallowed IOException, passing the current
        // operator's id so its own file is skipped.
        if (gsmId == null) {
            loadOtherGsm(app, gsmIdentifier);
        }
    }

    /**
     * Import nav-files of all other operators from the map package, skipping the given one
     */
    private static void loadOtherGsm(App app, String baseGsmIdentifiers) {
        try {
            final PackageManager pm = app.getPackageManager();
            final SubwayType curSubway = app.getCurCity().getCountry()
                    .get(0).getCity().get(0).getSubway();
            final Resources externResources = pm.getResourcesForApplication(curSubway
                    .getExtMapPackage());

            // Only the root of the package's assets is listed.
            String[] assetFiles = externResources.getAssets().list("");

            if (assetFiles != null && assetFiles.length > 0) {

                List<String> assetFileList = new ArrayList<String>(Arrays.asList(assetFiles));

                // если необходимо, пропустить файл по текущей станции сим-карты
                if (baseGsmIdentifiers != null) {
                    // Removes the file already handled by the caller, so it isn't imported a
                    // second time.
                    assetFileList.remove("nav_" + baseGsmIdentifiers + ".xml");
                }

                for (String assetFile : assetFileList) {
                    // загрузка файлов
                    if (assetFile.startsWith("nav_") && assetFile.endsWith(".xml")) {
                        // Example: nav_12345.xml has length 13, and substring(4, 9) yields 12345
                        // by dropping the nav_ prefix and the .xml suffix. Each call imports
                        // through isSmartGsmDataImported, so each file is merged with what is
                        // already stored.
                        GsmDataManager.loadDefaultGsmData(app,
                                assetFile.substring(4, assetFile.length() - 4));
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
        } catch (IOException e) {
        }
    }

    /**
     * Copies the stream to filename in 1024-byte chunks, truncating any existing file; the input
     * stream is not closed here, so the caller must close it, as loadDefaultGsmData does in its
     * finally block.
     */
    static void writeInputStreamToFile(InputStream is, String filename) throws IOException {
        BufferedOutputStream bos = null;
        try {
            bos = new BufferedOutputStream(new FileOutputStream(filename, false));

            byte[] buffer = new byte[1024];
            int l;

            // read returns -1 only at end of stream; a zero-length read writes nothing and loops
            // again.
            while ((l = is.read(buffer)) != -1) {
                bos.write(buffer, 0, l);
            }

            bos.flush();
        } finally {
            if (bos != null) {
                bos.close();
            }
        }
    }
}
