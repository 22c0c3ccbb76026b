package com.lanbera.sis_20.ui;

import static com.lanbera.sis_20.ui.SettingsScreens.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lanbera.sis_20.R;
import com.lanbera.sis_20.app.APP;
import com.lanbera.sis_20.application.MyApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import javax.imageio.ImageIO;

/** Job 7: the scene photo on page 9 (album or camera) is saved with the record; clear scene drops it. */
@RunWith(RobolectricTestRunner.class)
public class ScenePhotoTest extends HistoryTestBase {

    /** The gallery's media provider: answers the DATA column of a picked image. */
    public static class Gallery extends ContentProvider {
        /**
         * The path that every query answers, set by the test before the provider is registered.
         */
        public static String file;

        @Override public boolean onCreate() { return true; }
        /**
         * Answers any query with one row holding file, so the projection asked for should be the
         * single DATA column.
         */
        @Override public Cursor query(Uri u, String[] cols, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(cols);
            c.addRow(new Object[] {file});
            return c;
        }
        @Override public String getType(Uri u) { return "image/png"; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Writes a blank RGB PNG of the given size and closes the stream. The sizes 37 and 19 later
     * tell the two photos apart.
     */
    private static void png(OutputStream out, int w, int h) throws Exception {
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", out);
        out.close();
    }

    /**
     * Returns -1 when no bitmap is shown, for instance after the scene is cleared.
     */
    private static int shownWidth(ImageView v) {
        Drawable d = v.getDrawable();
        return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap().getWidth() : -1;
    }

    /** Page 9 tab, then its photo view (a tap opens CameraDialog). */
    private ImageView scenePage() {
        ((ViewGroup) main.findViewById(R.id.mRadioGroup_content)).getChildAt(9).performClick();
        idle();
        ViewPager pager = (ViewPager) main.findViewById(R.id.mViewPager);
        // The photo view is taken from the pager adapter's item 9 after the tab click and idle.
        return (ImageView) ((FragmentPagerAdapter) pager.getAdapter()).getItem(9).getView().findViewById(R.id.camera_image);
    }

    /**
     * Taps the photo, runs the looper so the dialog appears, and clicks the option. It returns the
     * activity the app then started for a result.
     */
    private IntentForResult choose(ImageView camera, int option) {
        camera.performClick();
        idle();
        dialogClick(option);
        return shadowOf(main).getNextStartedActivityForResult();
    }

    @Test
    public void photoIsSavedWithTheRecordUntilSceneIsCleared() throws Exception {
        openDemoMain();
        measure();
        ImageView camera = scenePage();

        File picked = new File(APP.PATH, "picked.png");
        png(new FileOutputStream(picked), 37, 23);
        Gallery.file = picked.getPath();
        Robolectric.setupContentProvider(Gallery.class, "media");
        IntentForResult pick = choose(camera, R.id.album);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // The picked Uri is answered with RESULT_OK. The app resolves it through Gallery to
        // picked.png.
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        idle();
        assertEquals(37, shownWidth(camera));
        save("album", false);
        // An album photo is stored by its own path, not copied.
        assertEquals(picked.getPath(), stored("album").getPath());

        IntentForResult shot = choose(camera, R.id.camera);
        Uri out = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // the camera app writes the photo where the granted Uri points (FileProvider root "external")
        File target = new File(Environment.getExternalStorageDirectory(), out.getPath().substring("/external".length()));
        png(new FileOutputStream(target), 19, 11);
        // A camera returns no data Intent; the photo is read from the file written above.
        shadowOf(main).receiveResult(shot.intent, Activity.RESULT_OK, null);
        idle();
        assertEquals(19, shownWidth(camera));
        save("camera", false);
        String photo = stored("camera").getPath();
        // The camera photo is kept in APP.PATH, beside the records.
        assertEquals(APP.PATH, new File(photo).getParent());

        camera.performClick();
        idle();
        dialogClick(R.id.clear_scene);
        // After clearing, the view no longer shows the 19-pixel camera photo.
        assertNotEquals(19, shownWidth(camera));
        save("none", false);
        // A record saved after clearing stores no photo path.
        assertNull(stored("none").getPath());

        // the start-up scan makes thumbnails of the photos but leaves the current photo alone
        startUpScan();
        assertNotNull(find(MyApplication.historyDatas, "camera").getBitmap());
        assertNull(MyApplication.path);
    }
}
