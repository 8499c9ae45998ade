/*
 * Shows document files found by ScanDocService in a grid, with the two scanned folders picked by
 * the saved QQ setting. onCreateView builds the grid over the items list and then starts the scan.
 * addItem appends to that same list and sortItems reorders it, and sortItems needs onCreateView to
 * have run first, because the adapter is only created in initGrid.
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
import com.weldeza.wechat.app.adapter.DocGridAdapter;
import com.weldeza.wechat.app.model.FileItem;
import com.weldeza.wechat.app.thread.ScanDocService;
import com.weldeza.wechat.app.util.LogUtil;
import com.weldeza.wechat.app.util.SettingsPrefs;
import com.weldeza.wechat.app.model.AppConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FileFragment extends androidx.fragment.app.Fragment {
    protected View rootView;
    /**
     * Stays 0 in this class, so addItem refreshes the grid only if mode is somehow 6.
     */
    private int mode = 0;

    private List<FileItem> items = new ArrayList<>();

    private DocGridAdapter adapter;
    private void initGrid() {
        GridView gridView = rootView.findViewById(R.id.gridView);
        // The adapter wraps the items list itself, so later adds and sorts show up after
        // notifyDataSetChanged without building a new adapter.
        adapter = new DocGridAdapter(getActivity(), items, true);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // clicks on documents are ignored
            }
        });
        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                LogUtil.logInfo("long click = " + position);
                // Returning true consumes the long press, so it is only logged and no click
                // follows.
                return true;
            }
        });
    }

    private void startScan() {
        LogUtil.logInfo("scanDoc");
        final Intent intent = new Intent(getActivity(), ScanDocService.class);
        // The flag was just loaded in onCreateView, so path and path2 follow the current setting.
        if (AppConfig.isQq) {
            intent.putExtra("path", Environment.getExternalStorageDirectory().getAbsolutePath() + "/tencent/MobileQQ/cache/file/download_cache/");
            intent.putExtra("path2",Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.tencent.mobileqq/cache/file/download_cache/");
        } else {
            intent.putExtra("path", Environment.getExternalStorageDirectory().getAbsolutePath() + "/tencent/MicroMsg/Download/");
            intent.putExtra("path2",Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.tencent.mm/MicroMsg/Download/");
        }
        getActivity().startService(intent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_file, container, false);
        // AppConfig.isQq is a static shared with other screens, and it must be set here before
        // startScan reads it to choose folders.
        AppConfig.isQq = SettingsPrefs.getBoolean(getActivity(), "is_qq", false);
        initGrid();
        startScan();
        return rootView;
    }

    public void addItem(Object object) {
        items.add((FileItem) object);
        // The item is kept even when no refresh happens here, and it appears on the next
        // notifyDataSetChanged, such as the one in sortItems.
        if (mode == 6) {
            if (adapter == null) {
                return;
            }
            adapter.notifyDataSetChanged();
        }
    }

    public void sortItems() {
        Collections.sort(items, new Comparator<FileItem>() {
            @Override
            public int compare(FileItem o1, FileItem o2) {
                // Sorts in descending order: for sort values 5 and 9, compare(5, 9) returns 4, so
                // the item with 9 is placed first.
                return o2.getSortValue() - o1.getSortValue();
            }
        });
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
