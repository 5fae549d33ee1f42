/*
 * Runs the demo city (city 7, map 701) through the Host helper and checks the learned cell and
 * Wi-Fi data that learned() reads back from the app database against DEFAULT_DATA. The settings
 * tests open the navigation settings screen from the main menu. They drive the file picker row by
 * row with tapRow and hand the picker's result back by hand with returnResult, then read the
 * outcome from the latest toast. The import tests write a templated XML file to external storage
 * and reach the private importer through reflection to read its refusal message. startDemoCity
 * must run first in each test because it sets app, which every database helper reads.
 */
package com.blogspot.dordenix.underground;

import static com.blogspot.dordenix.underground.SettingsTest.dialog;
import static com.blogspot.dordenix.underground.SettingsTest.press;
import static com.blogspot.dordenix.underground.SettingsTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.blogspot.dordenix.underground.commons.FileDialog;
import com.blogspot.dordenix.underground.enums.AppPreference;
import com.blogspot.dordenix.underground.exception.FinishedException;
import com.blogspot.dordenix.underground.jaxb.StationType;
import com.blogspot.dordenix.underground.parsers.GsmDataManager;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

/** Learned cell and Wi-Fi data: default data of the map package, settings, file format. */
@RunWith(RobolectricTestRunner.class)
public class NavDataTest {

    private final Host host = new Host();
    private App app;

    /**
     * Sets app from the started screen, so any call to learned() or refusal() before this would
     * fail on a null app.
     */
    private MainScreen startDemoCity() throws Exception {
        MainScreen main = host.startMap(7, 701);
        app = (App) main.getApplication();
        return main;
    }

    /** The learned cells and spots of the city's stations, one sorted line each. */
    private String learned() {
        // A TreeSet sorts the per-station lines by their text, so the result does not depend on
        // the order of getStations().
        TreeSet<String> lines = new TreeSet<String>();
        for (StationType st : app.getStations()) {
            List<Integer> cids = new ArrayList<Integer>();
            List<Integer> lacs = new ArrayList<Integer>();
            List<String> spots = new ArrayList<String>();
            long id = st.getId().getId();
            // The two lists are filled in step, so index i of cids and index i of lacs describe
            // the same cell.
            app.getS24Database().fillStationCells(id, cids, lacs);
            app.getS24Database().fillStationWifi(id, spots);
            // Spots and "cid/lac" pairs share one sorted set; for station 7010103 this gives
            // "[02:00:00:70:01:03, 10103/701, 10203/701]", because '0' sorts before '1'.
            TreeSet<String> data = new TreeSet<String>(spots);
            for (int i = 0; i < cids.size(); i++) {
                data.add(cids.get(i) + "/" + lacs.get(i));
            }
            // Stations with nothing learned are left out, so an empty database yields the empty
            // string.
            if (!data.isEmpty()) {
                lines.add(id + " " + data);
            }
        }
        return String.join("\n", lines);
    }

    private static final String DEFAULT_DATA = "7010101 [02:00:00:70:01:01, 10101/701]\n"
            + "7010103 [02:00:00:70:01:03, 10103/701, 10203/701]\n7010202 [10202/701]";

    private NavySettingsScreen openNavySettings(MainScreen main) throws Exception {
        shadowOf(main).clickMenuItem(R.id.main_menu_settings);
        // "ps_navy_imp_exp" is the preference key on the settings screen that opens the navigation
        // data screen.
        tap((SettingsScreen) host.followNext(2000), "ps_navy_imp_exp");
        return (NavySettingsScreen) host.followNext(2000);
    }

    private static void tapRow(FileDialog files, String name) {
        // Lets pending work run before the list is read.
        Host.idle(50);
        ListView list = files.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            // The trailing comma after the name keeps "backup.xml" from also matching a longer
            // name that starts with it.
            if (list.getAdapter().getItem(i).toString().contains("fname=" + name + ",")) {
                shadowOf(list).performItemClick(i);
                return;
            }
        }
        // Fails the test with the row name when no entry matches.
        throw new AssertionError("no row " + name);
    }

    /** As Android does when the picker closes: its result goes to the screen that asked. */
    private void returnResult(Activity asker, Activity picker) {
        // Only a picker that has finished itself has a result to hand back.
        assertTrue(picker.isFinishing());
        // The asker's onActivityResult receives the request intent, the result code and the result
        // data, in that order.
        shadowOf(asker).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(),
                shadowOf(picker).getResultIntent());
        // Drops the finished picker so the next followNext sees the settings screen on top.
        host.removeFinished();
    }

    private static String toast() {
        // The app's toasts use a custom view, so the text is read from its warn_toast_text view.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.warn_toast_text))
                .getText().toString();
    }

    @Test
    public void theFirstStartOfACityLoadsTheDefaultDataOfItsMapPackageOnce() throws Exception {
        startDemoCity();
        assertEquals(DEFAULT_DATA, learned());
        assertTrue(new File(Environment.getExternalStorageDirectory(), ".metro24/nav_00101.xml").isFile());
        // The second-start flag for map 701 is what keeps the defaults from loading on later
        // starts.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("701_second_start_flag", false));

        // After the data is cleared, a fresh launch must leave the database empty, which proves
        // the defaults load only once.
        GsmDataManager.clearGsmData(app);
        host.start(Host.launcherIntent());
        assertTrue(host.followNext(20000) instanceof MainScreen);
        assertEquals("", learned());
    }

    @Test
    public void dataExportedToANewFileIsClearedAndImportedBackThroughTheFileDialog() throws Exception {
        NavySettingsScreen navy = openNavySettings(startDemoCity());
        tap(navy, "set_export_gsm");
        FileDialog files = (FileDialog) host.followNext(2000);
        files.findViewById(R.id.id_new_file).performClick();
        EditText name = (EditText) shadowOf(dialog()).getView();
        // The new-file dialog proposes a name built from the city name and a network suffix.
        assertEquals("Demo City_Test_Net.xml", name.getText().toString());
        name.setText("backup.xml");
        press(AlertDialog.BUTTON_POSITIVE);
        // The export is written only once the picker's result reaches the settings screen.
        returnResult(navy, files);
        assertEquals(navy.getString(R.string.saved_gsm_ok), toast());
        File backup = new File(Environment.getExternalStorageDirectory(), "backup.xml");
        assertTrue(new String(Files.readAllBytes(backup.toPath()), StandardCharsets.UTF_8)
                .contains("<cell cid=\"10203\" lac=\"701\" />"));

        tap(navy, "set_clear_gsm");
        // Clearing asks for confirmation first; the positive button empties every station.
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("", learned());

        tap(navy, "set_import_gsm");
        files = (FileDialog) host.followNext(2000);
        // Goes into .metro24 and back up with "../", which checks navigation in both directions
        // before the backup is picked.
        tapRow(files, ".metro24");
        assertTrue(((TextView) files.findViewById(R.id.id_file_path)).getText().toString().endsWith("/.metro24"));
        tapRow(files, "../");
        tapRow(files, "backup.xml");
        files.findViewById(R.id.id_select_file).performClick();
        returnResult(navy, files);
        assertEquals(navy.getString(R.string.load_gsm_ok), toast());
        assertEquals(DEFAULT_DATA, learned());
    }

    @Test
    public void theFileDialogShowsAFolderThatCannotBeListedAsEmpty() throws Exception {
        NavySettingsScreen navy = openNavySettings(startDemoCity());
        File storage = Environment.getExternalStorageDirectory();
        try (java.util.stream.Stream<java.nio.file.Path> all = Files.walk(storage.toPath())) {
            // Reverse order visits children before their parents, because a directory can only be
            // deleted once it is empty.
            all.sorted(java.util.Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        } // the card is gone
        tap(navy, "set_import_gsm");
        FileDialog files = (FileDialog) host.followNext(2000);
        assertTrue(((TextView) files.findViewById(R.id.id_file_path)).getText().toString().endsWith(storage.getPath()));
        // With nothing to list, the only row left is the parent entry.
        assertEquals(1, files.getListView().getCount()); // "../" alone
    }

    @Test
    public void defaultDataIsReloadedMailedAndTheVoiceIsTried() throws Exception {
        // Voice tracking is switched on before the start so the app creates a TextToSpeech; the
        // added locale lets its language check succeed.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(AppPreference.SET_VOICE_ROUTE_TRACKING.getValue(), true).commit();
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
        NavySettingsScreen navy = openNavySettings(startDemoCity());
        // The speech engine has bound and reports ready.
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The shadow engine never binds on its own, so its init listener is called by hand.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);

        tap(navy, "set_clear_gsm");
        press(AlertDialog.BUTTON_POSITIVE);
        tap(navy, "set_default_gsm_data");
        assertEquals(DEFAULT_DATA, learned());

        tap(navy, "set_email_export_gsm");
        // The email export starts a chooser, and the send intent itself rides in EXTRA_INTENT.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("feedback@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The mail body carries the exported XML, including Central's learned spot.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("<wifi-spot bssid=\"02:00:00:70:01:03\" />"));

        tap(navy, "set_ext_test_voice");
        assertEquals(navy.getString(R.string.mmenu_test_speech_text), shadowOf(tts).getLastSpokenText());
    }

    /**
     * The four placeholders take, in order, the app version, the homepage, the city id and the
     * station id; the station holds one cell, 555/9, and one spot.
     */
    private static final String FILE = "<metro24-gsm-cells-data gsm-operator-id=\"00101\" app-version=\"%s\""
            + " homepage=\"%s\"><city id=\"%s\" name=\"X\"><station id=\"%s\" name=\"Y\"><cell cid=\"555\""
            + " lac=\"9\" /><wifi-spot bssid=\"02:00:00:00:00:99\" /></station></city></metro24-gsm-cells-data>";
    private static final String HOME = "http://metro-nav.example/";

    private String write(String... values) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "import.xml");
        // Spreads the four strings over the four placeholders.
        Files.write(file.toPath(), String.format(FILE, (Object[]) values).getBytes(StandardCharsets.UTF_8));
        return file.getPath();
    }

    /** The reason the importer gives for refusing the file. */
    private String refusal(String path) throws Exception {
        // importGsmDataFromFile is private and static, so it is reached by reflection and invoked
        // with a null target.
        Method importer = GsmDataManager.class.getDeclaredMethod("importGsmDataFromFile", String.class, App.class);
        importer.setAccessible(true);
        try {
            // Null means the importer accepted the file.
            importer.invoke(null, path, app);
            return null;
        } catch (InvocationTargetException e) {
            // Reflection wraps the importer's exception; a cause that is not a FinishedException
            // fails the test with a ClassCastException.
            return ((FinishedException) e.getCause()).getMessage();
        }
    }

    @Test
    public void importRefusesFilesOfAnotherCityNewerVersionOrHomepageAndRebuildsStationIds() throws Exception {
        startDemoCity();
        // Each row holds version, homepage, city id, station id and the expected message: a file
        // for city 402, version 1632, and a foreign homepage.
        String[][] refused = {
            { "1631", HOME, "402", "4020104", "Selected city is not match to the file city!" },
            { "1632", HOME, "701", "7010104", "File version is too new!" },
            { "1631", "http://example.org/", "701", "7010104", "Wrong home page attribute's value!" } };
        for (String[] file : refused) {
            String path = write(file[0], file[1], file[2], file[3]);
            // A refused file must leave the default data untouched.
            assertFalse(GsmDataManager.isSmartGsmDataImported(path, app));
            assertEquals(DEFAULT_DATA, learned());
            assertEquals(file[4], refusal(path));
        }
        // An older file's station ids keep their last four digits under the chosen city's id.
        assertTrue(GsmDataManager.isSmartGsmDataImported(write("1600", HOME, "701", "4020104"), app));
        // The new station sorts between 7010103 and 7010202.
        assertEquals(DEFAULT_DATA.replace("\n7010202", "\n7010104 [02:00:00:00:00:99, 555/9]\n7010202"), learned());
    }
}
