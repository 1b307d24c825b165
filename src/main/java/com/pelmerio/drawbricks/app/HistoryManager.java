package com.pelmerio.drawbricks.app;

import androidx.annotation.StringRes;

import com.pelmerio.bricks3dengine.core.ImageUtils;
import com.pelmerio.bricks3dengine.core.StringUtils;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.myg.R;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The history manager is responsible to handle commands history items for undo and redo.
 */
public class HistoryManager {

    /**
     * Snapshots are kept in items, with currentIndex pointing at the state now shown.
     */
    public final MainActivity activity;
    private final ExecutorService executor;
    private final ArrayList<HistoryItem> items;

    /**
     * -1 means nothing has been saved yet.
     */
    private int currentIndex = -1;
    /**
     * A limit of 0 disables trimming.
     */
    private int limit = 30;

    public HistoryManager(MainActivity activity) {
        this.activity = activity;
        items = new ArrayList<>();
        executor = Executors.newSingleThreadExecutor();
    }

    /**
     * Returns true if the "Undo" action is available.
     */
    public boolean canUndo() {
        // Index 0 is the oldest state, so undo needs at least one item before the current one.
        return !items.isEmpty() && currentIndex > 0;
    }

    /**
     * Returns true if the "Redo" action is available.
     */
    public boolean canRedo() {
        return !items.isEmpty() && currentIndex >= 0 && currentIndex < items.size() - 1;
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public void clear() {
        currentIndex = -1;
        items.clear();
    }

    /**
     * Saves the current state of the project in the commands history stack.
     *
     * @param commandResId Resource id of the command action.
     */
    public void save(@StringRes int commandResId) {
        // Saves a gzip-compressed JSON snapshot marked "__history__". Items after currentIndex
        // (the redo branch) are dropped before the new one is added. Errors are only printed.
        try {
            JSONObject json = activity.fileManager.generateJSONObject(false);
            if (json != null) {
                json.put("__history__", true);
                String compress = StringUtils.gzCompress(json.toString());
                if (items.size() > currentIndex + 1)
                    items.subList(currentIndex + 1, items.size()).clear();
                trimToLimit();
                items.add(new HistoryItem(commandResId, getIconResId(commandResId), compress));
                currentIndex = items.size() - 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void trimToLimit() {
        if (limit != 0 && items.size() >= limit) {
            // The oldest items are removed from the front; currentIndex moves down with them so it
            // still points at the state now shown.
            while (items.size() >= limit) {
                items.remove(0);
                currentIndex--;
            }
        }
    }

    /**
     * Steps back one item in the commands history stack.
     */
    public void undo() {
        if (canUndo())
            go(--currentIndex);
    }

    /**
     * Advances one item in the commands history stack.
     */
    public void redo() {
        if (canRedo())
            go(++currentIndex);
    }

    /**
     * Replace the contents of the workplace from the state contained in the commands history stack.
     *
     * @param index Index of the commands history stack.
     */
    public void go(int index) {
        // Indices out of range are ignored. The workspace is cleared on the calling thread.
        // Loading runs on a single-thread executor, so loads run in order, and the dialog closes
        // in finally even when parsing fails.
        if (index >= 0 && index < items.size()) {
            currentIndex = index;
            activity.simplePreloaderDialog.show();
            activity.clear(false);
            activity.setDefaultToolSelected();
            final String data = items.get(index).data;
            executor.execute(() -> {
                try {
                    activity.fileManager.open(new JSONObject(StringUtils.gzDecompress(data)));
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    activity.simplePreloaderDialog.closeOnUiThread();
                }
            });
        }
    }

    /**
     * @return The maximum number of history items in the commands history stack.
     */
    public int getLimit() {
        return limit;
    }

    /**
     * Sets the maximum number of history items to save in the commands history stack at the same time.
     *
     * @param limit Number of history items.
     */
    public void setLimit(int limit) {
        this.limit = limit;
    }

    /**
     * @return Number of items in the commands history stack.
     */
    public int getCount() {
        return items.size();
    }

    public HistoryItem getItemAt(int index) {
        return index >= 0 && index < items.size() ? items.get(index) : null;
    }

    /**
     * Example: "move_tool_title" looks up "icon_tool_move". Other names, or a failed lookup, use
     * history_item.
     */
    private int getIconResId(@StringRes int commandResId) {
        String resourceName = activity.getResources().getResourceEntryName(commandResId);

        int id = resourceName.endsWith("_tool_title")
                ? ImageUtils.getImageResourceId(activity, "icon_tool_" + resourceName.replace("_tool_title", ""))
                : 0;

        return id > 0 ? id : R.drawable.history_item;
    }

    /**
     * @return Current index of the commands history stack.
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * One snapshot: title, icon and gzip-compressed project JSON.
     */
    public static class HistoryItem {
        public final int textResId;
        public final int iconResId;
        public final String data;

        public HistoryItem(@StringRes int textResId, int iconResId, String data) {
            this.textResId = textResId;
            this.iconResId = iconResId;
            this.data = data;
        }
    }
}
