/*
 * Lists seventeen parameter names. A tap on a row flips the matching flag in the shared
 * MyApplication.selected array, and the whole array is saved as JSON at once, so leaving by back
 * needs no separate save.
 */
package com.lanbera.sis_20.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.lanbera.sis_20.R;
import com.lanbera.sis_20.adapter.ListViewAdapter;
import com.lanbera.sis_20.application.MyApplication;
import com.lanbera.util.GsonUtil;

import java.util.ArrayList;

public class SharedParaSetActivity extends Activity {
    /**
     * Kept as a field so the click listener can refresh the rows after a flag changes.
     */
    ListViewAdapter listViewAdapter;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share_para);
        initView();
    }

    private void initView() {
        ImageView back = (ImageView) findViewById(R.id.back);
        ArrayList<String> paras = new ArrayList<>();
        paras.add(getString(R.string.spectrum));
        paras.add("CIE 1931");
        paras.add("CIE 1960");
        paras.add("CIE 1976");
        paras.add(getString(R.string.white_grade));
        paras.add("CRI2");
        paras.add(getString(R.string.spec_depart));
        paras.add(getString(R.string.rf_rg));
        paras.add(getString(R.string.fidelity_depart));
        paras.add(getString(R.string.color_vector));
        paras.add(getString(R.string.chroma_change));
        paras.add(getString(R.string.data_analyse));
        paras.add(getString(R.string.color_change));
        paras.add(getString(R.string.color_fidelity));
        paras.add(getString(R.string.tlci_spic));
        paras.add(getString(R.string.tlci_chart));
        paras.add(getString(R.string.tlci_patches));
        listViewAdapter = new ListViewAdapter(SharedParaSetActivity.this, paras, true);
        ListView listView = (ListView) findViewById(R.id.lv_device);
        listView.setAdapter(listViewAdapter);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row index is used directly as the index into selected, so the array must
                // have at least seventeen entries, in the same order as paras, or a tap throws.
                MyApplication.selected[position] = !MyApplication.selected[position];
                MyApplication.saveString(MyApplication.SELECT_PARA, GsonUtil.toJson(MyApplication.selected), SharedParaSetActivity.this);
                listViewAdapter.notifyDataSetChanged();
            }
        });

    }
}
