/*
 * Drives the area screens from page 5 of the demo main screen: it adds an ellipse and a polygon
 * through their editors, edits one, has a bad edit refused and ticks a row. It then checks what is
 * written to mode.xml and what a fresh MyApplication.onCreate reads back from it. A second test
 * ticks a new ellipse and checks the SDCM value the white-grade page shows for a demo result.
 * Editors save only after the confirm dialog on leaving, and the file is written by another
 * thread, so checks on its content wait for it.
 */
package com.lanbera.sis_20.ui;

import static com.lanbera.sis_20.ui.SettingsScreens.dataPage;
import static com.lanbera.sis_20.ui.SettingsScreens.demoResult;
import static com.lanbera.sis_20.ui.SettingsScreens.idle;
import static com.lanbera.sis_20.ui.SettingsScreens.next;
import static com.lanbera.sis_20.ui.SettingsScreens.page;
import static com.lanbera.sis_20.ui.SettingsScreens.prefs;
import static com.lanbera.sis_20.ui.SettingsScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.lanbera.sis_20.R;
import com.lanbera.sis_20.app.APP;
import com.lanbera.sis_20.application.MyApplication;
import com.lanbera.sis_20.bean.DarwMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/** Page 5's area link: CIE area marks, kept in MeterFiles/SIS-20/mode.xml. */
@RunWith(RobolectricTestRunner.class)
public class AreaSetActivityTest {
    private final File modeFile = new File(APP.PATH, "mode.xml");   // fixed when the app first runs in this JVM

    /**
     * Leaving an editor asks whether to save. The positive button saves and finishes the editor,
     * which the last assertion confirms.
     */
    private static void saveOnLeaving(Activity editor) {
        editor.findViewById(R.id.back).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(editor.isFinishing());
    }

    /** Page 5 of the main screen, then its area link. */
    private static ActivityController<AreaSetActivity> areaScreen(MainActivity main) {
        ((ViewPager) main.findViewById(R.id.mViewPager)).setCurrentItem(5);
        // The pager must settle on page 5 before that page's view is read for the area link.
        idle();
        page(main, 5).getView().findViewById(R.id.area_set).performClick();
        return next(main, AreaSetActivity.class);
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * The coefficients form a true ellipse, since A11·A22 = 390000·275000 = 1.0725e11 exceeds A12²
     * = 195000² = 3.8025e10. The centre is (0.4578, 0.4101) and the SDCM is 7.
     */
    private static void fillEllipse(Activity a, String name) {
        type(a, R.id.name, name);
        type(a, R.id.a11, "390000");
        type(a, R.id.a12, "-195000");
        type(a, R.id.a22, "275000");
        type(a, R.id.x0, "0.4578");
        type(a, R.id.y0, "0.4101");
        type(a, R.id.sdcm, "7");
    }

    /**
     * Each vertex opens the point dialog and fills x and y. Because the 1.2 vertex is refused,
     * three of the four points are stored, which the read-back later counts.
     */
    private static void addVertex(Activity polygon, String x, String y) {
        polygon.findViewById(R.id.area_set).performClick();
        typeInDialog(R.id.x, x);
        typeInDialog(R.id.y, y);
        ShadowDialog.getLatestDialog().cancel();   // the point is taken when the dialog closes
        idle();
    }

    private static void typeInDialog(int id, String text) {
        ((EditText) ShadowDialog.getLatestDialog().findViewById(id)).setText(text);
    }

    private String modeXml() throws Exception {
        return new String(Files.readAllBytes(modeFile.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void areasAreAddedEditedTickedAndDeleted() throws Exception {
        MyApplication.hList.clear();
        MainActivity main = SettingsScreens.demoMain().get();
        ActivityController<AreaSetActivity> areas = areaScreen(main);
        AreaSetActivity area = areas.get();
        // before counts the areas already stored, so the new rows are addressed as before and
        // before + 1 whatever the list held.
        int before = MyApplication.list.size();

        area.findViewById(R.id.area_set).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ellipse).performClick();
        AreaSetEllipseActivity ellipse = next(area, AreaSetEllipseActivity.class).get();
        fillEllipse(ellipse, "E2700");
        saveOnLeaving(ellipse);
        assertTrue(modeXml().contains("<modeName>E2700</modeName>"));

        area.findViewById(R.id.area_set).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.polygon).performClick();
        AreaSetPolygonActivity polygon = next(area, AreaSetPolygonActivity.class).get();
        type(polygon, R.id.name, "P1");
        addVertex(polygon, "0.30", "0.30");
        addVertex(polygon, "0.40", "0.30");
        addVertex(polygon, "1.2", "0.35");         // refused: above 1
        addVertex(polygon, "0.35", "0.40");
        saveOnLeaving(polygon);
        assertTrue(modeXml().contains("<modeName>P1</modeName>"));

        // The pause and resume lets the list show both saved areas before its count is checked.
        areas.pause().resume();
        ListView rows = area.findViewById(R.id.lists);
        assertEquals(before + 2, rows.getAdapter().getCount());
        rows.getAdapter().getView(before, null, rows).findViewById(R.id.list_button).performClick();
        AreaSetEllipseActivity edit = next(area, AreaSetEllipseActivity.class).get();
        assertEquals("E2700", ((EditText) edit.findViewById(R.id.name)).getText().toString());
        type(edit, R.id.sdcm, "5");
        saveOnLeaving(edit);
        rows.getAdapter().getView(before, null, rows).findViewById(R.id.list_button).performClick();
        edit = next(area, AreaSetEllipseActivity.class).get();
        type(edit, R.id.a22, "-275000");           // not an ellipse: refused, the entry stays
        edit.findViewById(R.id.back).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The failure toast and an A22 still at 275000 show that the refused save left the stored
        // ellipse as it was.
        assertEquals(edit.getString(R.string.save_file_fail_toast), ShadowToast.getTextOfLatestToast());
        assertEquals(275000f, MyApplication.list.get(before).getA22(), 0);

        areas.pause().resume();
        // Ticks the polygon row, then types 5 and 12 into the screen's x and y fields before
        // leaving; the 12 is later read back as y_num.
        rows.getAdapter().getView(before + 1, null, rows).findViewById(R.id.check).performClick();
        type(area, R.id.x, "5");
        type(area, R.id.y, "12");
        area.findViewById(R.id.back).performClick();
        // The file must contain a true flag and end with the closing list tag, so a half-written
        // file does not pass.
        waitFor("the mode file", () -> modeXml().matches("(?s).*<boolean>true</boolean>.*</mode.bean.ListMode>\\s*"));
        Context app = RuntimeEnvironment.getApplication();
        assertEquals(12, prefs().getInt("y_num", 0));

        // The next start reads the file back.
        MyApplication.list = null;
        ((MyApplication) app).onCreate();
        // With list set to null before onCreate, only mode.xml can have filled it. Each value
        // below is therefore a round trip: SDCM 5, A22 kept at 275000, three polygon points, and
        // the tick on the polygon rather than the ellipse.
        List<DarwMode> read = MyApplication.list;
        assertEquals(before + 2, read.size());
        assertEquals(5f, read.get(before).getSDCM(), 0);
        assertTrue(read.get(before).getIsellipse());
        assertEquals(275000f, read.get(before).getA22(), 0);
        assertEquals(3, read.get(before + 1).getX().length);
        assertTrue(read.get(before + 1).isIscheck());
        assertFalse(read.get(before).isIscheck());

        areas = areaScreen(main);  // a second visit: delete the ellipse
        area = areas.get();
        rows = area.findViewById(R.id.lists);
        rows.getAdapter().getView(before, null, rows).findViewById(R.id.list_button).performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        waitFor("the mode file", () -> {           // the file is written by a thread: wait for all of it
            String xml = modeXml();
            return !xml.contains("E2700") && xml.contains("<modeName>P1</modeName>");
        });
    }
    @Test
    public void whiteGradePageShowsTheSdcmToTheTickedEllipse() throws Exception {
        MyApplication.hList.clear();
        SettingsScreens.launch();
        ActivityController<MainActivity> mainScreen = SettingsScreens.demoMain();
        MainActivity main = mainScreen.get();
        ActivityController<AreaSetActivity> areas = areaScreen(main);
        AreaSetActivity area = areas.get();
        // The new ellipse's row index is the current list size, or 0 when no list has been loaded
        // yet.
        int row = MyApplication.list == null ? 0 : MyApplication.list.size();
        area.findViewById(R.id.area_set).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ellipse).performClick();
        AreaSetEllipseActivity ellipse = next(area, AreaSetEllipseActivity.class).get();
        fillEllipse(ellipse, "W1");
        saveOnLeaving(ellipse);
        areas.pause().resume();
        ListView rows = area.findViewById(R.id.lists);
        rows.getAdapter().getView(row, null, rows).findViewById(R.id.check).performClick();
        area.findViewById(R.id.back).performClick();
        idle();
        mainScreen.pause().resume();
        ImageView chart = page(main, 5).getView().findViewById(R.id.image1);
        // The chart is cleared first, so a non-null drawable afterwards shows the page drew it
        // again for the new result.
        chart.setImageBitmap(null);

        demoResult(main);   // x,y 0.4362,0.4025: sqrt(A11 dx² + 2 A12 dx dy + A22 dy²)·100 to (0.4578, 0.4101)
        // With dx = −0.0216 and dy = −0.0076, the terms are 390000·0.00046656 = 181.96,
        // 2·(−195000)·0.00016416 = −64.02 and 275000·0.00005776 = 15.88. Their sum is 133.82, its
        // root is 11.568, and times 100 that gives 1156.8, labelled with the ticked ellipse's name
        // W1.
        assertEquals("1156.8(W1)", dataPage(main).get("SDCM"));
        assertNotNull(chart.getDrawable());
    }
}
