/*
 * Shows a paged list of cloud file names, downloads one when its row is tapped, and loads it into
 * the local history lists. Query results arrive through updateCloudFile. It appends the names to a
 * list shared with FunctionAchieve.downloadName, plus a parallel list of flags marking names
 * already held locally; the adapter reads both by row index. A tap comes back through setIndex,
 * which downloads the zip and unpacks it into APP.DATA_PATH. addFile then reads its data XML, the
 * row is marked, and what 1004 goes to the handler given to newInstance. The load-more text asks
 * for the next page using the current query mode.
 */
package com.lanbera.sis_20.ui;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.lanbera.http.function.FunctionAchieve;
import com.lanbera.interfaces.ClickCallBack;
import com.lanbera.sis_20.R;
import com.lanbera.sis_20.adapter.CloudHistoryAdapt;
import com.lanbera.sis_20.app.APP;
import com.lanbera.sis_20.application.MyApplication;
import com.lanbera.sis_20.bean.HistoryData;
import com.lanbera.sis_20.tool.BaseTools;
import com.lanbera.util.ZipUtils;
import com.example.http.OnDownloadListener;

import java.util.ArrayList;

public class CloudHistoryFragment extends Fragment implements ClickCallBack {
    private View view;
    /**
     * Static, so it is shared by all instances and replaced by each newInstance call; download
     * results go to whichever handler was passed last.
     */
    static Handler handlerCloud = null;

    public ArrayList<String> nameDownload;
    public ArrayList<Boolean> shows;
    TextView tvwAdd;

    String filename;

    private ListView lvDownload;

    /**
     * Message codes for the handler below: the first two hide the load-more text and the third
     * shows it.
     */
    private static final int NAME_SIZE_zero_ = 1000;
    private static final int NAME_SIZE = 1001;
    private static final int NAME_SIZE_TEN = 1002;
    public int queryMode = 0;//默认查询为0(所有检索) 1-按照文件名 2-按照时间
    CloudHistoryAdapt cloudDownloadAdapt;

    public static CloudHistoryFragment newInstance(Handler handler) {
        Bundle args = new Bundle();
        Fragment fragment = new CloudHistoryFragment();
        fragment.setArguments(args);

        handlerCloud = handler;
        return (CloudHistoryFragment) fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.cloud_history, container, false);
        initView();
        return view;
    }

    int index;

    /**
     * A null record adds nothing. A failed bitmap load is only printed and the record is still
     * kept. Records go in at index 0 so the newest download comes first, into
     * historyDatas_standard or historyDatas depending on its standard flag.
     */
    private void addFile(String fileName)
    {
        HistoryData historyData = BaseTools.read_data(fileName);
        if(historyData != null) {
            try {
                if(historyData.getPath() != null) {
                    Bitmap bitmap = MyApplication.GetBitmapFromSDcard(historyData.getPath());
                    if (bitmap != null)
                        historyData.setBitmap(bitmap);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (historyData.isIs_standard()) {
                MyApplication.historyDatas_standard.add(0, historyData);
            } else {
                MyApplication.historyDatas.add(0, historyData);
            }
        }
    }

    /**
     * Called by the adapter with a row index; the name comes from FunctionAchieve.downloadName,
     * the same list object as nameDownload, so row and name match.
     */
    @Override
    public void setIndex(int index)
    {
        // The download callback keeps its own copy of filename and index.
        filename = FunctionAchieve.downloadName.get(index);
        FunctionAchieve.downloadFile(filename, (new DownloadFile(filename, index)));
        this.index = index;
    }


    /**
     * Holds the name and row of one download, so each download updates its own row even after
     * setIndex runs again.
     */
    class DownloadFile implements OnDownloadListener {
        private final String filename;
        private final int index;

        DownloadFile(String filename, int index) {
            this.filename = filename;
            this.index = index;
        }

        @Override
        public void onDownloadSuccess(String path) {
            System.out.println("文件下载成功......");
            // For example test.zip gives folder test, and the record is read from
            // DATA_PATH/test/test_Data.xml, so the archive must hold a folder named like the zip
            // with a matching _Data.xml file.
            try {
                //跟据ZIP文件名生成目录名
                String folderName = filename.replace(".zip", "");
                //解压ZIP文件
                ZipUtils.unZipFile(path, APP.DATA_PATH);
                //读取数据
                addFile(APP.DATA_PATH + "/" + folderName + "/" + folderName + "_Data.xml");

                // The flag change and list refresh are posted to the main thread, where the
                // adapter's list view lives.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        shows.set(index, true);
                        cloudDownloadAdapt.notifyDataSetChanged();
                    }
                });
                // what 1004 tells the handler from newInstance that a file was added to the
                // history lists.
                Message message = handlerCloud.obtainMessage();
                message.what = 1004;
                handlerCloud.sendMessage(message);
            } catch (Exception e) {
                // A failure before the UI post leaves the row unmarked; the exception is only
                // printed.
                e.printStackTrace();
            }
        }



        @Override
        public void onDownloadFailed() {
            // A failed download only logs; the row's flag stays as it was.
            System.out.println("文件下载失败......");
        }

        @Override
        public void onDownloading(int progress) {

        }
    }

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case NAME_SIZE_zero_:
                    tvwAdd.setVisibility(View.GONE);
                    break;
                case NAME_SIZE:
                    tvwAdd.setVisibility(View.GONE);
                    break;
                case NAME_SIZE_TEN:
                    tvwAdd.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }
        }
    };

    private void initView() {
        final HistoryActivity.CloudFileName cloudFileName = new HistoryActivity.CloudFileName();

        tvwAdd = (TextView) view.findViewById(R.id.tvw_add);
        //下载列表初始化
        nameDownload = FunctionAchieve.downloadName;    // 查询返回的文件名列表, 下载按行号从中取名
        // Clearing here empties FunctionAchieve.downloadName itself, because nameDownload is that
        // same list; shows starts empty so both stay the same length.
        nameDownload.clear();
        shows = new ArrayList<>();

        cloudDownloadAdapt = new CloudHistoryAdapt(getContext(), nameDownload, shows, this);

        lvDownload = (ListView) view.findViewById(R.id.smlv_cloud_download);
        lvDownload.setAdapter(cloudDownloadAdapt);

        tvwAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // pageIndex is raised before the query so the request fetches the next page. Mode
                // 1 uses the filename field, and any other nonzero mode uses the time range, all
                // read from HistoryActivity's static views.
                FunctionAchieve.pageIndex++;
                if (queryMode == 0) {
                    FunctionAchieve.queryListDefault(cloudFileName);
                } else if (queryMode == 1) {
                    FunctionAchieve.queryListFileName(HistoryActivity.etInputFilename.getText().toString(), cloudFileName);
                } else {
                    FunctionAchieve.queryListTime(HistoryActivity.tvTimeBegin.getText().toString(), HistoryActivity.tvTimeEnd.getText().toString(), cloudFileName);
                }
            }
        });
    }

    /**
     * Both parallel lists are emptied together to keep their lengths equal; the adapter is not
     * notified here.
     */
    public void clearFile() {
        nameDownload.clear();
        shows.clear();
    }

    /**
     * Null input changes nothing. Otherwise the load-more text is shown first, then hidden again
     * when the page is short. For example, 7 names are appended with 7 flags and NAME_SIZE hides
     * it, 10 names leave it visible, and 0 names send NAME_SIZE_zero_. Messages are handled in
     * order, so the later hide wins.
     */
    public void updateCloudFile(final ArrayList<String> downloadName) {
        if (downloadName != null) {
            Message msg1 = new Message();
            msg1.what = NAME_SIZE_TEN;
            handler.sendMessage(msg1);
            if (downloadName.size() > 0) {
                for (int i = 0; i < downloadName.size(); i++) {
                    nameDownload.add(downloadName.get(i));
                    shows.add(checkFileName(downloadName.get(i)));
                }
                if (downloadName.size() < 10) {
                    Message msg3 = new Message();
                    msg3.what = NAME_SIZE;
                    handler.sendMessage(msg3);
                }
            } else {
                Message msg2 = new Message();
                msg2.what = NAME_SIZE_zero_;
                handler.sendMessage(msg2);
            }
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    cloudDownloadAdapt.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Strips .zip and looks for a record of that name in the regular list, then the standard list;
     * a.zip matches a record named a. The result is the row's already-downloaded flag.
     */
    private boolean checkFileName(String fileName) {
        for (HistoryData historyData : MyApplication.historyDatas) {
            String historyName = fileName.replace(".zip", "");
            if (historyData.getName().equals(historyName)) {
                return true;
            }
        }

        for (HistoryData historyData : MyApplication.historyDatas_standard) {
            String historyName = fileName.replace(".zip", "");
            if (historyData.getName().equals(historyName)) {
                return true;
            }
        }
        return false;
    }


}
