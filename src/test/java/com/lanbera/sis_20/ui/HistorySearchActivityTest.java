/*
 * Puts three in-memory records directly into MyApplication.historyDatas, opens the history screen
 * and follows its search button into the search screen. Typing into the search field filters the
 * list, and the names helper idles the main looper so the result is in the adapter before the
 * names are read. The cases show a match by pinyin start, no match for a later syllable, and a
 * match by a plain part of the name.
 */
package com.lanbera.sis_20.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.lanbera.sis_20.R;
import com.lanbera.sis_20.application.MyApplication;
import com.lanbera.sis_20.bean.HistoryData;
import com.lanbera.sis_20.bean.OneData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The history search: a record matches by a part of its name or by the pinyin start of it. */
@RunWith(RobolectricTestRunner.class)
public class HistorySearchActivityTest {

    @Test
    public void searchMatchesPinyinPrefixOrPartOfName() {
        // Both lists are replaced with fresh empty lists, so only the records made here are
        // searched.
        MyApplication.historyDatas = new ArrayList<HistoryData>();
        MyApplication.historyDatas_standard = new ArrayList<HistoryData>();
        for (String name : new String[] {"测试灯", "彩色灯", "LED-3000K"}) {
            HistoryData record = new HistoryData();
            record.setName(name);
            record.setDate("2020-03-10");
            record.setList(new ArrayList<OneData>());
            MyApplication.historyDatas.add(record);
        }
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class,
                new Intent().putExtra("key", 0)).setup().get();
        history.findViewById(R.id.search).performClick();
        // The search screen is built from the intent the history screen started, so it gets that
        // intent's extras.
        HistorySearchActivity search = Robolectric.buildActivity(HistorySearchActivity.class,
                shadowOf(history).getNextStartedActivity()).setup().get();
        EditText field = (EditText) search.findViewById(R.id.search_name);
        ListView list = (ListView) search.findViewById(R.id.listview);

        field.setText("ceshi");
        assertEquals("[测试灯]", names(list).toString());
        // shi is the second syllable of the name, not its start, so nothing matches.
        field.setText("shi");
        assertEquals("[]", names(list).toString());
        field.setText("3000");
        assertEquals("[LED-3000K]", names(list).toString());
    }

    private static List<String> names(ListView list) {
        // Idling lets the filtering queued on the main looper finish, so the adapter holds the
        // result when it is read.
        shadowOf(Looper.getMainLooper()).idle();
        ListAdapter adapter = list.getAdapter();
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(((HistoryData) adapter.getItem(i)).getName());
        }
        return names;
    }
}
