/*
 * Shows a swipeable introduction of five full-screen images, using the English image set when
 * StartMainActivity.is_en is set and the default set otherwise. onCreate calls Init_Data before
 * Init_View because Init_View inflates the pages with the inflater that Init_Data captures.
 * Init_View builds the pages into pageview, and an anonymous PagerAdapter serves them to the
 * ViewPager by adding and removing those same views. MyOnPageChangeListener swaps the indicator
 * images as the selected page changes. Tapping the back image finishes the activity through
 * onClick.
 */
package com.lanbera.sis_20.ui;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lanbera.sis_20.R;
import com.lanbera.sis_20.adapter.ImageAdapter;
import com.lanbera.sis_20.adapter.ListSetAdapter;
import com.lanbera.sis_20.application.MyApplication;
import com.lanbera.sis_20.bean.ListSet;
import com.lanbera.sis_20.dialog.InputDialog;
import com.lanbera.sis_20.dialog.SelectDialog;
import com.lanbera.sis_20.tool.DealBitmap;
import com.lanbera.sis_20.view.GalleryView;

import java.util.ArrayList;
import java.util.List;

/**
 * The activity is its own click listener, so the back image's clicks arrive in onClick below.
 */
public class FunctionIntroduceActivity extends Activity implements View.OnClickListener {

    private ImageView back;

    private MyApplication myApplication;
    private Resources resources;
    public LayoutInflater inflater;
    private ViewPager viewPager;
    private ImageView page0;
    private ImageView page1;
    private ImageView page2;
    private ImageView page3;
    private ImageView page4;
    private ImageView page5;
    /**
     * Ordered pages behind the pager adapter: its size is the page count, and index i is page i.
     */
    private ArrayList<View> pageview;
    public LinearLayout view1, view2, view3, view4, view5, view6;
    public TextView text1;
    public TextView text2;
    public TextView text3;
    public TextView text4;
    public TextView text5;
    public TextView text6;

    private ListView test_set_list;
    private GalleryView gallery;
    private ImageAdapter imageAdapter;
    private ListSetAdapter adapter;
    public static List<ListSet> list;
    private InputDialog dialog2;
    private SelectDialog dialog;
    private boolean is_ok = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.function_introduce);
        Init_Data();
        Init_View();
    }

    /**
     * Must run before Init_View, which inflates every page through the inflater stored here.
     */
    private void Init_Data() {
        myApplication = (MyApplication) getApplication();
        resources = getResources();
        inflater = getLayoutInflater();
    }

    /**
     * When a page is selected, origin_2 marks the current page's indicator and origin_1 resets its
     * neighbours, so each case touches only the indicators that could have changed. Example:
     * swiping from page 1 to page 2 runs case 2, which sets page1 back to origin_1, page2 to
     * origin_2 and page3 to origin_1.
     */
    public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageSelected(int arg0) {
            switch (arg0) {
                case 0:
                    page0.setImageDrawable(getResources().getDrawable(
                            R.drawable.origin_2));
                    page1.setImageDrawable(getResources().getDrawable(
                            R.drawable.origin_1));
                    break;
                case 1:
                    page0.setImageDrawable(getResources().getDrawable(
                            R.drawable.origin_1));
                    page1.setImageDrawable(getResources().getDrawable(
                            R.drawable.origin_2));
                    page2.setImageDrawable(getResources().getDrawable(
                            R.drawable.origin_1));
                    break;
                case 2:
                    page1.setImageDrawable(getResources().getDrawable(
                            R.drawable.origin_1));
                    page2.setImageDrawable(getResources().getDrawable(
                            R.drawable.origin_2));
                    page3.setImageDrawable(getResources().getDrawable(
                            R.drawable.origin_1));
                    break;
                case 3:
                    page2.setImageDrawable(getResources().getDrawable(
                            R.drawable.origin_1));
                    page3.setImageDrawable(getResources().getDrawable(
                            R.drawable.origin_2));
                    page4.setImageDrawable(getResources().getDrawable(
                            R.drawable.origin_1));
                    break;
                case 4:
                    page3.setImageDrawable(getResources().getDrawable(
                            R.drawable.origin_1));
                    page4.setImageDrawable(getResources().getDrawable(
                            R.drawable.origin_2));
                    break;

                case 5:
                    page4.setImageDrawable(getResources().getDrawable(
                            R.drawable.origin_1));
                    break;
                default:
                    break;

            }

        }

        @Override
        public void onPageScrollStateChanged(int arg0) {

        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

    }

    /**
     * Binds the back button and the indicator images, builds the pages, and attaches the adapter
     * last, once pageview is filled, because the adapter reads that list for its count and its
     * items.
     */
    private void Init_View() {
        back = (ImageView) findViewById(R.id.back);
        back.setOnClickListener(this);
        page0 = (ImageView) findViewById(R.id.page0);
        page1 = (ImageView) findViewById(R.id.page1);
        page2 = (ImageView) findViewById(R.id.page2);
        page3 = (ImageView) findViewById(R.id.page3);
        page4 = (ImageView) findViewById(R.id.page4);

        viewPager = (ViewPager) findViewById(R.id.viewPager);
        viewPager.setOnPageChangeListener(new MyOnPageChangeListener());
        // Each page is a separate inflation of the same layout so that each can carry its own
        // background. Inflating with a null parent leaves the pages unattached until the pager
        // adds them.
        view1 = (LinearLayout) inflater.inflate(R.layout.leadss, null);
        view2 = (LinearLayout) inflater.inflate(R.layout.leadss, null);
        view3 = (LinearLayout) inflater.inflate(R.layout.leadss, null);
        view4 = (LinearLayout) inflater.inflate(R.layout.leadss, null);
        view5 = (LinearLayout) inflater.inflate(R.layout.leadss, null);
        // Both branches fill the same five views in the same order and differ only in which
        // drawables they read.
        if (StartMainActivity.is_en) {
            // DealBitmap.readBitMap turns the drawable into a bitmap, and the BitmapDrawable
            // wrapper lets it serve as the page background.
            view1.setBackgroundDrawable(new BitmapDrawable(DealBitmap
                    .readBitMap(this, R.drawable.function_introduce_1_en)));
            view2.setBackgroundDrawable(new BitmapDrawable(DealBitmap
                    .readBitMap(this, R.drawable.function_introduce_2_en)));
            view3.setBackgroundDrawable(new BitmapDrawable(DealBitmap
                    .readBitMap(this, R.drawable.function_introduce_3_en)));
            view4.setBackgroundDrawable(new BitmapDrawable(DealBitmap
                    .readBitMap(this, R.drawable.function_introduce_4_en)));
            view5.setBackgroundDrawable(new BitmapDrawable(DealBitmap
                    .readBitMap(this, R.drawable.function_introduce_5_en)));

        } else {
            view1.setBackgroundDrawable(new BitmapDrawable(DealBitmap
                    .readBitMap(this, R.drawable.function_introduce_1)));
            view2.setBackgroundDrawable(new BitmapDrawable(DealBitmap
                    .readBitMap(this, R.drawable.function_introduce_2)));
            view3.setBackgroundDrawable(new BitmapDrawable(DealBitmap
                    .readBitMap(this, R.drawable.function_introduce_3)));
            view4.setBackgroundDrawable(new BitmapDrawable(DealBitmap
                    .readBitMap(this, R.drawable.function_introduce_4)));
            view5.setBackgroundDrawable(new BitmapDrawable(DealBitmap
                    .readBitMap(this, R.drawable.function_introduce_5)));

        }
        pageview = new ArrayList<View>();
        pageview.add(view1);
        pageview.add(view2);
        pageview.add(view3);
        pageview.add(view4);
        pageview.add(view5);
        PagerAdapter adapter1 = new PagerAdapter() {

            @Override
            public boolean isViewFromObject(View arg0, Object arg1) {
                // A page is matched by identity with its key. This works because instantiateItem
                // returns the page view itself as the key.
                return arg0 == arg1;

            }

            @Override
            public int getCount() {
                return pageview.size();
            }

            // Detaches the page the pager is dropping. The view stays in pageview, so
            // instantiateItem can add it again later.
            @Override
            public void destroyItem(View container, int position, Object object) {
                ((ViewPager) container).removeView(pageview.get(position));
            }

            // Adds the prebuilt view for this position instead of inflating a new one, then
            // returns that same view as the key that isViewFromObject compares against.
            @Override
            public Object instantiateItem(View container, int position) {
                ((ViewPager) container).addView(pageview.get(position));

                return pageview.get(position);
            }
        };
        viewPager.setAdapter(adapter1);
    }

    /**
     * Only the back image is registered as a click source, and its click closes the screen. Any
     * other id falls through.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back :
                finish();
                break;
        }
    }

}
