/*
 * Searches a list of history records by name and opens the chosen one. dataType is copied from
 * HistoryActivity when the activity is constructed and picks between the history list (0) and the
 * standard list (1). Each text change runs filterData, which rebuilds the adapter over a new
 * search_historyDatas. Tapping a row looks up that record's index by name in the full
 * HistoryFragment list and stores it in HistoryFragment's orientation field. The tap then sets
 * HistoryActivity.type, notifies the "history" UI and finishes.
 */
package com.lanbera.sis_20.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.lanbera.sis_20.R;
import com.lanbera.sis_20.adapter.HistoryDataListAdapter;
import com.lanbera.sis_20.application.MyApplication;
import com.lanbera.sis_20.bean.HistoryData;
import com.lanbera.sis_20.dialog.HistoryHandleDialog;
import com.lanbera.sis_20.tool.CharacterParser;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;
import java.util.List;

public class HistorySearchActivity extends Activity implements View.OnClickListener {
    private ImageView back;
    private EditText search_name;
    private ImageView search_delete;
    private HistoryDataListAdapter adapter;
    /**
     * Holds the list currently shown. The item click handler reads it by position, so it must
     * always be the list the current adapter was built on.
     */
    public static List<HistoryData> search_historyDatas = new ArrayList<>();
    private ListView listView;
    private CharacterParser characterParser;
    /**
     * These three values are read from other classes' statics when the activity is constructed, so
     * a later reassignment of those statics is not seen here.
     */
    public List<HistoryData> historyDatas = HistoryFragment.historyDatas;
    public List<HistoryData> historyDatas_standard = HistoryFragment.historyDatas_standard;
    private int dataType = HistoryActivity.dataType;
    private HistoryHandleDialog dialog;

    private static boolean is_LongClick = false;
    protected static ImageLoader imageLoader = ImageLoader.getInstance();
    private DisplayImageOptions options;
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

            }

        };
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.history_search);
        Init_Data();
        Init_View();
    }

    private void Init_Data() {
        // Image options for the list rows: camera_1 is shown while loading, for an empty URI and
        // on failure, and loaded images are cached in memory and on disk.
        options = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.camera_1)
                .showImageForEmptyUri(R.drawable.camera_1)
                .showImageOnFail(R.drawable.camera_1).cacheInMemory(true)
                .cacheOnDisc(true)
                .displayer(new RoundedBitmapDisplayer(0)).build();
        // filterData uses this parser to match names by their getSelling form as well as by their
        // raw text.
        characterParser = CharacterParser.getInstance();
    }

    private void Init_View() {
        back = (ImageView) this.findViewById(R.id.back);
        back.setOnClickListener(this);
        search_delete = (ImageView) this.findViewById(R.id.search_delete);
        search_delete.setOnClickListener(this);
        search_delete.setVisibility(View.GONE);
        search_name = (EditText) findViewById(R.id.search_name);
        listView = (ListView) findViewById(R.id.listview);

        // The first list comes from MyApplication, but filtering later draws from the
        // HistoryFragment lists. A dataType other than 0 or 1 leaves the list unchanged and keeps
        // the default hint.
        if (dataType == 0) {
            search_historyDatas = MyApplication.historyDatas;


            search_name.setHint(R.string.search_history_data);
        } else if (dataType == 1) {
            search_historyDatas = MyApplication.historyDatas_standard;

            search_name.setHint(R.string.search_standard_data);
        }
        adapter = new HistoryDataListAdapter(this, search_historyDatas, null,
                dataType, false, handler, options, imageLoader);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Maps the tapped row back to its index in the full list by comparing names. The
                // loop does not stop at a match, so if several records share a name the last index
                // wins.
                if (dataType == 0) {
                    for (int i = 0; i < historyDatas.size(); i++) {
                        if (historyDatas.get(i).getName()
                                .equals(search_historyDatas.get(position).getName())) {
                            HistoryFragment.history_orientation = i;
                        }
                    }
                    HistoryActivity.type = 0;
                } else if (dataType == 1) {
                    for (int i = 0; i < historyDatas_standard.size(); i++) {
                        if (historyDatas_standard.get(i).getName()
                                .equals(search_historyDatas.get(position).getName())) {
                            HistoryFragment.standard_orientation = i;
                        }
                    }
                    HistoryActivity.type = 1;
                }

                // Sends code 1003 to the "history" UI only after the index and type above are set,
                // then closes this screen.
                MyApplication.SendUpdate_UI("history",
                        1003, null, null, false);
                HistorySearchActivity.this.finish();

            }
        });

        search_name.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {


            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Empty text hides the clear button and any other text shows it. Filtering still
                // runs on empty text, which restores the full list.
                if (s.toString() == null || s.toString().equals("")
                        || TextUtils.isEmpty(s.toString())) {
                    search_delete.setVisibility(View.GONE);
                } else {
                    search_delete.setVisibility(View.VISIBLE);
                }
                filterData(s.toString());

            }

            @Override
            public void afterTextChanged(Editable s) {


            }
        });

    }

    // Keeps entries whose name contains the filter or whose pinyin starts with it.
    private void filterData(String filterStr) {
        // Starts from a fresh list so matches do not pile up across keystrokes. For empty input,
        // the full source list itself is shown instead.
        search_historyDatas = new ArrayList<>();
        if (dataType == 0) {
            if (TextUtils.isEmpty(filterStr)) {
                search_historyDatas = historyDatas;
            } else {
                for (int i = 0; i < historyDatas.size(); i++) {
                    String name = historyDatas.get(i).getName();
                    // A record is kept if its name contains the filter anywhere, or if its
                    // getSelling form begins with the filter. Both checks are case-sensitive.
                    // Example: the filter "ab" keeps "Lab 3" but not "LAB 3".
                    if (name.indexOf(filterStr.toString()) != -1
                            || characterParser.getSelling(name).startsWith(
                            filterStr.toString())) {
                        search_historyDatas.add(historyDatas.get(i));
                        search_historyDatas.get(0).setPlace(historyDatas.get(0).getPlace());

                    }
                }


            }
        } else if (dataType == 1) {

            if (TextUtils.isEmpty(filterStr)) {
                search_historyDatas = historyDatas_standard;
            } else {
                for (int i = 0; i < historyDatas_standard.size(); i++) {
                    String name = historyDatas_standard.get(i).getName();
                    if (name.indexOf(filterStr.toString()) != -1
                            || characterParser.getSelling(name).startsWith(
                            filterStr.toString())) {
                        search_historyDatas.add(historyDatas_standard.get(i));
                        search_historyDatas.get(0).setPlace(historyDatas_standard.get(0).getPlace());

                    }
                }

            }
        }


        // A new adapter is built for every result rather than updating the old one, so the rows
        // always reflect the list just assigned.
        adapter = new HistoryDataListAdapter(this, search_historyDatas, null,
                dataType, false, handler, options, imageLoader);
        listView.setAdapter(adapter);
    }

    /**
     * Setting the text to empty fires onTextChanged, which refilters back to the full list, so
     * clearing the field needs no separate reset.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back :
                finish();
                break;
            case R.id.search_delete :
                search_name.setText("");
                search_delete.setVisibility(View.GONE);
                break;
        }
    }
}
