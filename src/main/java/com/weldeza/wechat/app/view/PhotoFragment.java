/*
 * Lists images found by ScanImageService in a grid and opens a detail screen for a tapped image.
 * onCreateView loads the QQ setting, builds the grid over photos and starts the scan with folder
 * roots chosen by that setting. addPhoto appends results as they arrive with a single early
 * refresh. onScanFinished clears the scanning flag, sorts by sort value from highest to lowest and
 * refreshes. onScanFinished and removeItem both use the adapter, so they require onCreateView to
 * have run.
 */
package com.weldeza.wechat.app.view;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.weldeza.wechat.app.R;
import com.weldeza.wechat.app.adapter.SelectableMediaAdapter;
import com.weldeza.wechat.app.model.FileItem;
import com.weldeza.wechat.app.model.AppConfig;
import com.weldeza.wechat.app.thread.ScanImageService;
import com.weldeza.wechat.app.util.LogUtil;
import com.weldeza.wechat.app.util.SettingsPrefs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PhotoFragment extends androidx.fragment.app.Fragment {
    protected View rootView;
    private List<FileItem> photos = new ArrayList<>();
    /**
     * True from startScan until onScanFinished, and its current value is sent to the detail screen
     * as is_scan.
     */
    private boolean scanning;
    private SelectableMediaAdapter adapter;
    private void initGrid() {
        GridView gridView = rootView.findViewById(R.id.gridView);
        adapter = new SelectableMediaAdapter(getActivity(), photos);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // 打开详情页面
                Intent intent = new Intent(getActivity(), DetailImageActivity.class);
                // FileItem is passed as an extra, so it must be Parcelable or Serializable for
                // this putExtra overload to apply.
                intent.putExtra("image_info", photos.get(position));
                intent.putExtra("pos", position);
                intent.putExtra("is_scan", scanning);
                // Started through the activity, so the 2002 result goes to the activity's
                // onActivityResult, not to this fragment's.
                getActivity().startActivityForResult(intent, 2002);
            }
        });
    }

    private String accountParent;
    private void startScan() {
        LogUtil.logInfo("scanImage");
        scanning = true;
        final Intent intent = new Intent(getActivity(), ScanImageService.class);
        // With the setting on, two roots are sent; otherwise five, path through path5.
        if (AppConfig.isQq) {
            intent.putExtra("path", Environment.getExternalStorageDirectory().getAbsolutePath() + "/tencent/MobileQQ");
            intent.putExtra("path2",Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.tencent.mobileqq");
        } else {
            intent.putExtra("path", Environment.getExternalStorageDirectory().getAbsolutePath() + "/tencent/MicroMsg");
            intent.putExtra("path2",Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.tencent.mm");
            intent.putExtra("path3",Environment.getExternalStorageDirectory().getAbsolutePath() + "/Pictures/WeiXin");
            intent.putExtra("path4",Environment.getExternalStorageDirectory().getAbsolutePath() + "/数据恢复管家/apps");
            intent.putExtra("path5",Environment.getExternalStorageDirectory().getAbsolutePath() + "/数据恢复管家/com.tencent.mm");
        }
        getActivity().startService(intent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_photo, container, false);
        accountParent = getActivity().getIntent().getStringExtra("account_parent");
        // AppConfig.isQq is static and shared, and it is refreshed here before startScan reads it.
        AppConfig.isQq = SettingsPrefs.getBoolean(getActivity(), "is_qq", false);
        initGrid();
        startScan();
        return rootView;
    }

    /**
     * Counts every addPhoto call and is never reset here, so it equals 20 only once.
     */
    private int count = 0;
    public void addPhoto(Object object) {
        LogUtil.logInfo("updatePhotoList");
        photos.add((FileItem) object);
        count++;
        // Refreshes the grid once, on the 20th photo, to show early results: with 50 photos the
        // first 20 show then, and the other 30 wait for the refresh in onScanFinished.
        if (count == 20) {
            if (adapter == null) {
                return;
            }
            adapter.notifyDataSetChanged();
        }
    }

    public void onScanFinished() {
        LogUtil.logInfo("MsgPhotoFragment scan finish");
        scanning = false;
        // sort photos and refresh adapter
        Collections.sort(photos, new Comparator<FileItem>() {
            @Override
            public int compare(FileItem o1, FileItem o2) {
                // Descending order: compare(3, 8) returns 5, so the item with 8 comes first.
                return o2.getSortValue() - o1.getSortValue();
            }
        });
        adapter.notifyDataSetChanged();
    }

    public void removeItem(int pos) {
        // pos must be in 0..size-1 or List.remove throws IndexOutOfBoundsException, and later
        // items move down one index.
        photos.remove(pos);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
