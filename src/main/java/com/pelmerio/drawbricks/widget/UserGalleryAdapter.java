/*
 * Backs a gallery list of saved .brk files and, at the gallery root, its folders. loadData scans a
 * folder on a background thread, reusing cached FileInfo entries by path. It sorts the result and
 * swaps it into the list on the UI thread while a preloader dialog is shown. getView binds each
 * row, showing either a folder icon or a thumbnail load whose task is kept in the image view's
 * tag, so a recycled row can interrupt it. The lock guards the list and the cache against the
 * background scan.
 */
package com.pelmerio.drawbricks.widget;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelmerio.bricks3dengine.core.ArrayAssoc;
import com.pelmerio.drawbricks.UserGalleryActivity;
import com.pelmerio.drawbricks.file.FileImageLoadTask;
import com.pelmerio.drawbricks.file.FileInfo;
import com.pelmerio.drawbricks.file.FileManager;
import com.pelmerio.drawbricks.myg.R;
import com.pelmerio.drawbricks.vehiclecontrol.VehicleClass;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UserGalleryAdapter extends BaseAdapter {
    private final ArrayList<FileInfo> data = new ArrayList<>();
    private final UserGalleryActivity activity;
    /**
     * A value of -1 means no row is selected. loadData and removeItem both reset to it.
     */
    private int selectedPosition = -1;
    private boolean clearImageView = true;
    /**
     * Maps a file path to its parsed FileInfo, so later scans skip rebuilding entries for files
     * already seen.
     */
    private final ArrayAssoc<FileInfo> fileCache = new ArrayAssoc<>();
    private final Object lock = new Object();

    public UserGalleryAdapter(UserGalleryActivity activity) {
        this.activity = activity;
    }

    public void loadData(String rootPath, boolean skipTerrain, boolean skipFiles, Runnable onComplete) {
        activity.simplePreloaderDialog.show();
        // Creates a new single-thread executor per call. The shutdown() below lets its thread end
        // after the one task, without cancelling that task.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            synchronized (lock) {
                File galleryDir = FileManager.getGalleryDir(activity);
                // A null rootPath lists the gallery directory itself, and only then are subfolders
                // included.
                File currentFolder = rootPath != null ? new File(galleryDir, rootPath) : galleryDir;
                File[] files = currentFolder.listFiles();
                ArrayList<FileInfo> newData = new ArrayList<>();
                // listFiles() yields null when the folder is missing or unreadable. In that case
                // the list is replaced with an empty one.
                if (files != null) {
                    for (File file : files) {
                        if (rootPath == null && file.isDirectory()) {
                            newData.add(new FileInfo(file, true));
                        } else if (!skipFiles && file.getName().endsWith(".brk")) {
                            String filePath = file.getPath();
                            // Cached entries are reused as they are. The terrain filter is applied
                            // only when a new FileInfo is built, and only entries that pass it are
                            // cached.
                            if (fileCache.containsKey(filePath)) {
                                newData.add(fileCache.get(filePath));
                            } else {
                                FileInfo fileInfo = new FileInfo(file, false);
                                if (!(skipTerrain && fileInfo.hasTerrain)) {
                                    newData.add(fileInfo);
                                    fileCache.put(filePath, fileInfo);
                                }
                            }
                        }
                    }
                    // Folders come first because Boolean.compare(f2, f1) ranks true above false.
                    // Within each group, larger lastModified values come first, so a file saved
                    // later sorts above an older one.
                    Collections.sort(newData, (f1, f2) -> {
                        int result = Boolean.compare(f2.isDirectory, f1.isDirectory);
                        return result == 0 ? Long.compare(f2.lastModified, f1.lastModified) : result;
                    });
                }
                // The list swap and selection reset happen under the lock on the UI thread.
                // onComplete runs before the dialog closes.
                activity.runOnUiThread(() -> {
                    synchronized (lock) {
                        data.clear();
                        data.addAll(newData);
                        selectedPosition = -1;
                    }
                    if (onComplete != null)
                        onComplete.run();
                    activity.simplePreloaderDialog.close();
                });
            }
        });
        executor.shutdown();
    }

    public void setClearImageView(boolean clearImageView) {
        this.clearImageView = clearImageView;
    }

    @Override
    public View getView(int i, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(activity).inflate(R.layout.user_gallery_list_item, parent, false);
            view.setTag(new ViewHolder(view));
        }
        ViewHolder viewHolder = (ViewHolder) view.getTag();
        // A recycled row may still have a thumbnail load running for its old item. Interrupting it
        // keeps that image from landing on the new item.
        if (viewHolder.imageView.getTag() != null) {
            FileImageLoadTask loadTask = ((FileImageLoadTask) viewHolder.imageView.getTag());
            loadTask.interrupt();
            viewHolder.imageView.setTag(null);
        }
        // When false, a recycled row keeps its previous image until the new thumbnail arrives,
        // instead of showing the placeholder.
        if (clearImageView) {
            viewHolder.imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            viewHolder.imageView.setBackgroundColor(Color.WHITE);
            viewHolder.imageView.setImageResource(R.drawable.unknown);
        }
        // Hidden on every bind and shown again only for vehicle files, since recycled rows keep
        // their old visibility.
        viewHolder.vehicleClass.setVisibility(View.GONE);
        FileInfo fileInfo = data.get(i);
        viewHolder.name.setText("" + fileInfo.getDisplayName(activity));
        viewHolder.container.setSelected(selectedPosition == i);
        if (fileInfo.isDirectory) {
            viewHolder.itemCount.setText(fileInfo.itemCount + " " + activity.getString(R.string.items));
            viewHolder.imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            viewHolder.imageView.setBackgroundColor(Color.TRANSPARENT);
            viewHolder.imageView.setImageResource(R.drawable.icon_folder);
        } else {
            FileImageLoadTask loadTask = new FileImageLoadTask(viewHolder.imageView);
            // The task is stored in the tag so the next bind of this view can interrupt it.
            viewHolder.imageView.setTag(loadTask);
            loadTask.load(fileInfo);
            viewHolder.itemCount.setText(fileInfo.itemCount + " " + activity.getString(R.string.pieces));
            if (fileInfo.type.equals("vehicle")) {
                viewHolder.vehicleClass.setImageResource(VehicleClass.getIcon(fileInfo.vehicleClass));
                viewHolder.vehicleClass.setVisibility(View.VISIBLE);
            }
        }
        return view;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public FileInfo getItem(int i) {
        return data.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * Does not call notifyDataSetChanged, so the caller must refresh the list for the highlight to
     * move.
     */
    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    public FileInfo getSelectedItem() {
        // Returns null when nothing is selected.
        return selectedPosition != -1 ? data.get(selectedPosition) : null;
    }

    public void removeItem(FileInfo fileInfo) {
        synchronized (lock) {
            // Dropping the cache entry makes a later scan build the entry from disk again.
            // data.remove matches by equals.
            removeFileFromCache(fileInfo.toFile());
            data.remove(fileInfo);
            selectedPosition = -1;
            notifyDataSetChanged();
        }
    }

    public void removeFileFromCache(File file) {
        synchronized (lock) {
            fileCache.remove(file.getPath());
        }
    }

    /**
     * True when any entry is a folder, which can only happen for a root listing.
     */
    public boolean hasDirectories() {
        synchronized (lock) {
            for (FileInfo fileInfo : data) {
                if (fileInfo.isDirectory) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Caches the row's child views, so findViewById runs once per inflated view rather than on
     * each bind.
     */
    private static class ViewHolder {
        private final LinearLayout container;
        private final ImageView imageView;
        private final TextView name;
        private final TextView itemCount;
        private final ImageView vehicleClass;

        private ViewHolder(View convertView) {
            container = convertView.findViewById(R.id.v_item_game_ad_mold);
            imageView = convertView.findViewById(R.id.imageView);
            name = convertView.findViewById(R.id.v_game_ad_mold_title);
            itemCount = convertView.findViewById(R.id.v_game_ad_mold_btn);
            vehicleClass = convertView.findViewById(R.id.vehicleClass);
        }
    }
}
