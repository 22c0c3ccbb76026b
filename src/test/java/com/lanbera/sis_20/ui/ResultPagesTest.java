/*
 * These tests check the result pages after a demo measurement. The bundled record is read from its
 * XML asset, and every stored row, apart from three computed ones, is compared with the values the
 * data page or the spectrum page draws. The spectrum page is given extra rows through its choice
 * dialog. A last test checks the widths the CIE 1931 page sets on its images.
 */
package com.lanbera.sis_20.ui;

import static com.lanbera.sis_20.ui.SettingsScreens.dataPage;
import static com.lanbera.sis_20.ui.SettingsScreens.demoResult;
import static com.lanbera.sis_20.ui.SettingsScreens.idle;
import static com.lanbera.sis_20.ui.SettingsScreens.launch;
import static com.lanbera.sis_20.ui.SettingsScreens.page;
import static com.lanbera.sis_20.ui.SettingsScreens.rows;
import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lanbera.sis_20.R;
import com.lanbera.sis_20.application.MyApplication;
import com.lanbera.sis_20.bean.HistoryData;
import com.lanbera.sis_20.bean.OneData;
import com.thoughtworks.xstream.XStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/** The spectrum and data pages show each parameter of a (demo) result in its own row. */
@RunWith(RobolectricTestRunner.class)
public class ResultPagesTest {
    private MainActivity main;

    @Before
    public void freshProcess() {
        // These statics survive from earlier tests in the same JVM and would change which rows the
        // pages build.
        MyApplication.hList.clear();
        MyApplication.key = 0;
    }

    /** Name to value of the rows stored with the first demo record; SDCM, Emes and E(EVE) follow the settings. */
    private static Map<String, String> record() throws Exception {
        XStream xstream = new XStream();
        // XStream refuses unlisted types, so only classes under the app's package may be created
        // from the asset.
        xstream.allowTypesByWildcard(new String[] {"com.lanbera.sis_20.**"});
        HistoryData data = (HistoryData) xstream.fromXML(
                RuntimeEnvironment.getApplication().getAssets().open("test1_Data.xml"));
        Map<String, String> rows = new LinkedHashMap<String, String>();
        for (OneData row : data.getList()) {
            if (row.getTag() != 25 && row.getTag() != 27 && row.getTag() != 28) {
                // Value and unit are joined the way the pages draw them, so entries compare
                // directly with the shown text.
                rows.put(row.getName(), row.getData() + row.getUnits());
            }
        }
        return rows;
    }

    @Test
    public void dataPageShowsTheResultInEveryRow() throws Exception {
        MyApplication.is_eve_emes = true;
        MyApplication.is_E = true;
        launch();
        main = SettingsScreens.demoMain().get();
        demoResult(main);
        Map<String, String> shown = dataPage(main);
        // With both E(EVE) and E switched on, the data page has 36 rows.
        assertEquals(36, shown.size());
        Map<String, String> record = record();
        for (String name : record.keySet()) {
            // The row name is the assertion message, so a failure names the row.
            assertEquals(name, record.get(name), shown.get(name));
        }
    }

    @Test
    public void spectrumPageRowsShowTheirOwnParameterWithEveOff() throws Exception {
        MyApplication.is_eve_emes = false;
        MyApplication.is_E = true;
        launch();
        main = SettingsScreens.demoMain().get();
        demoResult(main);
        // Page 0 is the spectrum page. The button in its first row opens the dialog for choosing
        // the listed parameters.
        ListView list = page(main, 0).getView().findViewById(R.id.listview);
        list.getAdapter().getView(0, null, list).findViewById(R.id.button).performClick();
        Dialog choose = ShadowDialog.getLatestDialog();
        ListView items = choose.findViewById(R.id.listview);
        // Items are matched by the name their adapter draws, so Eb, Er and Ep are clicked wherever
        // they appear.
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            String name = ((TextView) items.getAdapter().getView(i, null, items).findViewById(R.id.name)).getText().toString();
            if (Arrays.asList("Eb", "Er", "Ep").contains(name)) {
                items.performItemClick(null, i, i);
            }
        }
        choose.findViewById(R.id.cancel).performClick();
        idle();
        Map<String, String> shown = rows(list, R.id.name, R.id.data);
        // After the dialog closes, the list must show E_lx followed by the three picks, in this
        // order and nothing else.
        assertEquals(Arrays.asList(main.getString(R.string.E_lx), "Eb", "Er", "Ep"),
                Arrays.asList(shown.keySet().toArray()));
        Map<String, String> record = record();
        for (String name : shown.keySet()) {
            assertEquals(name, record.get(name), shown.get(name));
        }
    }

    @Test
    public void cieDiagramKeepsItsSizeBesideTheCri2Chart() {
        // No launch() here: only the demo main screen is needed, not a measurement.
        main = SettingsScreens.demoMain().get();
        ((ViewPager) main.findViewById(R.id.mViewPager)).setCurrentItem(2);
        // Switching to page 2 and idling makes the pager build that page's view before its layout
        // widths are read.
        idle();
        View cie1931 = page(main, 2).getView();
        DisplayMetrics dm = main.getResources().getDisplayMetrics();
        // Image1 is 60% of the screen width, so a 1080-pixel width gives 648. Image3 is the width
        // minus 80, so the same screen gives 1000.
        assertEquals((int) (dm.widthPixels * 0.6f), cie1931.findViewById(R.id.image1).getLayoutParams().width);
        assertEquals(dm.widthPixels - 80, cie1931.findViewById(R.id.image3).getLayoutParams().width);
    }
}
