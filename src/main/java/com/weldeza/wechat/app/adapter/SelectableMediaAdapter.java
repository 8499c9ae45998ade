/*
 * Shows media files in a selectable thumbnail grid that can be narrowed by a type mask and sorted
 * by time or size. It keeps both the full list items and a filtered copy, filteredList. showingAll
 * picks which of the two getCount, getItem, getView, getDisplayList and the sort methods read.
 * Each sort records sortMode, so a later filterByMask sorts its new filtered list the same way.
 * getView loads a stored thumbnail when one exists; otherwise it creates the thumbnail on a
 * background thread, then loads it on the UI thread if the cell still shows the same item.
 */
package com.weldeza.wechat.app.adapter;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.weldeza.wechat.app.R;
import com.weldeza.wechat.app.model.FileItem;
import com.weldeza.wechat.app.util.DensityUtil;
import com.weldeza.wechat.app.util.DisplayState;
import com.weldeza.wechat.app.util.Func;
import com.weldeza.wechat.app.util.LogUtil;
import com.weldeza.wechat.app.view.BaseActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SelectableMediaAdapter extends BaseAdapter {

    private Context context;
    private List<FileItem> items;
    /**
     * Starts true and becomes false on the first filterByMask call. Nothing here sets it back, so
     * from then on every read uses filteredList.
     */
    private boolean showingAll = true;
    /**
     * Holds references to the same FileItem objects as items, so a selection change on an item
     * shows in both lists.
     */
    private List<FileItem> filteredList = new ArrayList<>();
    // 0: unsorted, 1: by time (older first), 2: by size (larger first), 3: by size (smaller first),
    // 4: by time (newer first)
    private int sortMode = 0;

    public SelectableMediaAdapter(Context context, List<FileItem> items) {
        this.context = context;
        this.items = items;
        // Seeded with every item, so filteredList matches items until a filter runs.
        this.filteredList.addAll(this.items);
    }

    // Keeps only items whose type flags intersect the mask, then reapplies the last sort
    public int filterByMask(byte mask) {
        // The list is rebuilt from the full list each time, so filters don't stack: a second call
        // with another mask starts again from all items.
        showingAll = false;
        filteredList.clear();
        int matchCount = 0;
        for (int i = 0; i < items.size(); i++) {
            FileItem item = items.get(i);
            // An item matches when its typeMask shares any bit with mask. For example, typeMask 6
            // (binary 110) and mask 2 (binary 010) give 2, so the item is kept; mask 1 gives 0 and
            // drops it.
            if ((item.getTypeMask() & mask) != 0) {
                matchCount++;
                filteredList.add(item);
            }
        }
        // Mode 0 keeps the order the items have in items. Modes 1 to 4 repeat the orderings set by
        // sortByTime and sortBySize.
        if (sortMode > 0) {
            switch (sortMode) {
                case 1:
                    Collections.sort(filteredList, new Comparator<FileItem>() {
                        @Override
                        public int compare(FileItem fileItem1, FileItem fileItem2) {
                            return fileItem1.getTime() - fileItem2.getTime();
                        }
                    });
                    break;
                case 2:
                    Collections.sort(filteredList, new Comparator<FileItem>() {
                        @Override
                        public int compare(FileItem fileItem1, FileItem fileItem2) {
                            return Long.compare(fileItem2.getSize(), fileItem1.getSize());
                        }
                    });
                    break;
                case 3:
                    Collections.sort(filteredList, new Comparator<FileItem>() {
                        @Override
                        public int compare(FileItem fileItem1, FileItem fileItem2) {
                            return Long.compare(fileItem1.getSize(), fileItem2.getSize());
                        }
                    });
                    break;
                case 4:
                    Collections.sort(filteredList, new Comparator<FileItem>() {
                        @Override
                        public int compare(FileItem fileItem1, FileItem fileItem2) {
                            return fileItem2.getTime() - fileItem1.getTime();
                        }
                    });
                    break;
            }
        }
        notifyDataSetChanged();
        return matchCount;
    }

    /**
     * Returns the adapter's own list rather than a copy, so its positions match the grid's
     * positions.
     */
    public List<FileItem> getDisplayList() {
        if (showingAll) {
            return items;
        }
        return filteredList;
    }

    /**
     * The index is a position in items, not in the displayed list. Afterwards refreshIndices
     * renumbers what is left: removing 1 from [a, b, c] leaves c with index 1.
     */
    public void removeItem(int index) {
        LogUtil.logInfo("delete item oriindex = " + index);
        // An index at or past the end is ignored. The grid is not refreshed here.
        if (index < items.size()) {
            items.remove(index);
            refreshIndices();
        }
    }

    /**
     * Sorts whichever list is on display, in place, and records sortMode so the next filterByMask
     * keeps this order.
     */
    public void sortByTime(final boolean newestFirst) {
        List<FileItem> list;
        if (showingAll)
            list = items;
        else
            list = filteredList;
        sortMode = newestFirst ? 4 : 1;
        Collections.sort(list, new Comparator<FileItem>() {
            @Override
            public int compare(FileItem fileItem1, FileItem fileItem2) {
                // Newest first puts larger time values ahead: times 100 and 300 give 300 then 100.
                // Otherwise 100 comes first.
                if (newestFirst)
                    return fileItem2.getTime() - fileItem1.getTime();
                else
                    return fileItem1.getTime() - fileItem2.getTime();
            }
        });
        notifyDataSetChanged();
    }

    /**
     * Sets each item's index to its current position in items. Sorting the full list moves items
     * without renumbering them unless this is called.
     */
    public void refreshIndices() {
        for (int i = 0; i < items.size(); i++) {
            items.get(i).setIndex(i);
        }
    }

    public void sortBySize(final boolean largestFirst) {
        List<FileItem> list;
        if (showingAll)
            list = items;
        else
            list = filteredList;

        if (largestFirst) {
            sortMode = 2;
        } else {
            sortMode = 3;
        }
        Collections.sort(list, new Comparator<FileItem>() {
            @Override
            public int compare(FileItem fileItem1, FileItem fileItem2) {
                // The two values are swapped for largest first, so one Long.compare covers both
                // orders. Sizes 10 and 50 give 50 then 10 when largestFirst is true.
                long v1, v2;
                if (largestFirst) {
                    v1 = fileItem2.getSize();
                    v2 = fileItem1.getSize();
                } else {
                    v1 = fileItem1.getSize();
                    v2 = fileItem2.getSize();
                }
                return Long.compare(v1, v2);
            }
        });
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        List<FileItem> list;
        if (showingAll)
            list = items;
        else
            list = filteredList;
        return list.size();
    }

    @Override
    public Object getItem(int i) {
        List<FileItem> list;
        if (showingAll)
            list = items;
        else
            list = filteredList;
        return list.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // A position past the end of the displayed list leaves fileItem null. The cell is then
        // returned with holder.item cleared and its old image and text untouched.
        FileItem fileItem = null;
        if (showingAll) {
            if (i >= items.size()) {
                fileItem = null;
            } else {
                fileItem = items.get(i);
            }
        } else {
            if (i >= filteredList.size()) {
                fileItem = null;
            } else {
                fileItem = filteredList.get(i);
            }
        }

        ThumbHolder holder = null;
        if (view == null) {
            view = View.inflate(context, R.layout.item_gridview_image, null);
            holder = new ThumbHolder(view);
            view.setTag(holder);
        } else {
            holder = (ThumbHolder) view.getTag();
        }
        // Records which item the cell now shows. It is set before any background work, so the UI
        // callback can tell whether the cell was reused meanwhile.
        holder.item = fileItem;
        if (fileItem != null) {
            // A null or empty thumbnail path means no thumbnail is used, and the image loads from
            // the file's own path.
            if (!TextUtils.isEmpty(fileItem.getThumbPath())) {
                File thumb = new File(fileItem.getThumbPath());
                // A missing thumbnail file is made before it is shown. In that case context must
                // be a BaseActivity, since the callback casts it to post work to the UI thread.
                if (!thumb.exists()) {
                    final FileItem item = fileItem;
                    final ThumbHolder thumbHolder = holder;
                    // Create the missing thumbnail off the UI thread, then show it
                    new Thread() {
                        @Override
                        public void run() {
                            // Runs on the background thread, passing the item's path and its
                            // thumbnail path to Func.copyFileXor before anything is loaded.
                            Func.copyFileXor(item.getPath(), item.getThumbPath());
                            ((BaseActivity) context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Activity.isDestroyed exists only from API 17, so older
                                    // devices skip the check. A destroyed activity gets no Glide
                                    // load.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && ((BaseActivity) context).isDestroyed())
                                        return;
                                    // The cell may have been recycled for another item meanwhile.
                                    if (thumbHolder.item != item)
                                        return;
                                    Glide.with(context)
                                            .load(item.getThumbPath())
                                            .into(thumbHolder.thumbnail);
                                }
                            });
                        }
                    }.start();
                } else {
                    Glide.with(context)
                            .load(fileItem.getThumbPath())
                            .into(holder.thumbnail);
                }
            } else {
                Glide.with(context)
                        .load(fileItem.getPath())
                        .into(holder.thumbnail);
            }
            holder.sizeText.setText(fileItem.getSizeText());
            if (fileItem.isSelected()) {
                holder.selectIcon.setVisibility(View.VISIBLE);
            } else {
                holder.selectIcon.setVisibility(View.GONE);
            }
        }
        return view;
    }

    /**
     * Caches the cell's child views and, through item, the FileItem last bound to the cell, which
     * the thumbnail callback compares by identity.
     */
    private class ThumbHolder {
        ImageView thumbnail, selectIcon;
        TextView sizeText;
        RelativeLayout itemLayout;
        FileItem item;

        public ThumbHolder(View rootview) {
            thumbnail = rootview.findViewById(R.id.im_image);
            selectIcon = rootview.findViewById(R.id.im_select);
            sizeText = rootview.findViewById(R.id.tv_size);
            itemLayout = rootview.findViewById(R.id.rl_item);
            AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(DensityUtil.dp2px(DisplayState.width / 4 - 5), DensityUtil.dp2px(DisplayState.width / 4 - 5));
            itemLayout.setLayoutParams(layoutParams);
        }
    }
}
