/*
 * Lists the .brk files in the app's gallery directory as a grid over an animated, brick-textured
 * GL background, so the user can open one or sort files into folders one level deep. Screen state
 * lives in two fields: currentFolder (null means the gallery root) and fileToMove (non-null means
 * the user is picking a destination folder). Each change to either field is followed by load(),
 * which sets the title and asks the adapter to reload, with a completion callback. Menu actions
 * act on the adapter's selected item and then reload, and confirm hands the chosen path back
 * through setResult.
 */
package com.pelmerio.drawbricks;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pelmerio.bricks3dengine.GLView;
import com.pelmerio.bricks3dengine.camera.Camera;
import com.pelmerio.bricks3dengine.core.AppUtils;
import com.pelmerio.bricks3dengine.core.FileUtils;
import com.pelmerio.bricks3dengine.scene.TextureBackground;
import com.pelmerio.bricks3dengine.texture.Texture;
import com.pelmerio.bricks3dengine.texture.WrapMode;
import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.drawbricks.contentdialog.CustomContentDialog;
import com.pelmerio.drawbricks.file.FileInfo;
import com.pelmerio.drawbricks.file.FileManager;
import com.pelmerio.drawbricks.myg.R;
import com.pelmerio.drawbricks.widget.UserGalleryAdapter;

import java.io.File;

public class UserGalleryActivity extends BaseActivity implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener {
    /**
     * Intent actions read in onCreate. ACTION_APPEND_FILE, or no action at all, sets
     * skipIfHasTerrain. Any other action, ACTION_OPEN_FILE included, leaves it false.
     */
    public static final String ACTION_OPEN_FILE = "open_file";
    public static final String ACTION_APPEND_FILE = "append_file";

    /**
     * Holds the current selection and a per-file cache. Each rename or move calls
     * removeFileFromCache with the old File before reloading.
     */
    private final UserGalleryAdapter adapter = new UserGalleryAdapter(this);
    private GridView gridView;
    /**
     * Name of a subfolder directly under the gallery directory, or null at the root. getCurrentDir
     * resolves it against the gallery directory.
     */
    private String currentFolder = null;
    /**
     * Forwarded unchanged to every adapter.loadData call.
     */
    private boolean skipIfHasTerrain;
    /**
     * Non-null while in move mode. load hides the selection area and tells the adapter it is in
     * move mode, and confirm moves this file into the selected folder.
     */
    private File fileToMove = null;
    /**
     * Created on the first menu click. Later clicks reuse its content view and only recompute
     * which entries are visible.
     */
    private PopupWindow popupWindow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_gallery_activity);

        GLView glView = findViewById(R.id.glView);
        // renderer is not declared in this class, so it is inherited from BaseActivity. The scene
        // background and camera are set up on it before glView.init().
        renderer = glView.getRenderer();
        renderer.setClearColor(Color.WHITE);

        gridView = findViewById(R.id.gridView);

        Intent intent = getIntent();
        skipIfHasTerrain = intent.getAction() == null || intent.getAction().equals(ACTION_APPEND_FILE);

        Texture texture = new Texture(this, R.drawable.brick_background);
        // REPEAT wrapping lets the texture scale of 12 tile the image rather than clamp at its
        // edges.
        texture.setWrapMode(WrapMode.REPEAT);
        texture.scale.set(12);

        TextureBackground background = new TextureBackground(texture);
        background.setAnimate(true);
        renderer.getScene().setBackground(background);
        renderer.setCamera(new Camera());
        glView.init();

        // Listeners are attached before load(), and load attaches the adapter to the grid only in
        // its completion callback.
        gridView.setOnItemClickListener(this);
        gridView.setOnItemLongClickListener(this);
        load();
    }

    @Override
    public void onBackPressed() {
        // Back undoes one state at a time: it cancels move mode first, then leaves a folder for
        // the root, and only then closes the activity. For example, pressing back twice from move
        // mode returns to the root listing and then exits.
        if (fileToMove != null) {
            fileToMove = null;
            load();
        } else if (currentFolder != null) {
            currentFolder = null;
            load();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Does the same as the system back key.
     */
    public void onBTBackClick(View v) {
        onBackPressed();
    }

    public void onBTConfirmClick(View v) {
        FileInfo selectedFile = getSelectedFile();
        if (selectedFile == null)
            return;
        // In move mode the selected item is taken as the destination folder. The target is
        // galleryDir/selectedName/movedFileName; if that already exists, a toast is shown and move
        // mode stays active.
        if (fileToMove != null) {
            // Resolved against the gallery root, because moveFile only enters move mode when
            // currentFolder is null.
            File newLocation = new File(FileManager.getGalleryDir(this), selectedFile.name);
            File newFile = new File(newLocation, fileToMove.getName());
            if (newFile.exists()) {
                AppUtils.showToast(this, R.string.there_already_file_with_that_name);
            } else {
                FileUtils.move(fileToMove, newFile);
                adapter.removeFileFromCache(fileToMove);
                fileToMove = null;
                load();
            }
        } else {
            // A folder cannot be returned as a result, so confirming a folder outside move mode
            // only shows the no-selection toast.
            if (selectedFile.isDirectory) {
                AppUtils.showToast(this, R.string.no_file_selected);
            } else {
                Intent intent = getIntent();
                // The launching intent is reused as the result, so its action travels back with
                // the extras. is_vehicle is true only when the item's type is exactly "vehicle".
                intent.putExtra("filename", selectedFile.path);
                intent.putExtra("is_vehicle", selectedFile.type.equals("vehicle"));
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    }

    /**
     * Shows a toast and returns null when nothing is selected. Every caller simply returns on
     * null.
     */
    private FileInfo getSelectedFile() {
        FileInfo selectedFile = adapter.getSelectedItem();
        if (selectedFile == null) {
            AppUtils.showToast(this, R.string.no_file_selected);
            return null;
        }
        return selectedFile;
    }

    private void renameFile() {
        FileInfo selectedFile = getSelectedFile();
        if (selectedFile == null)
            return;
        // The display name fills the prompt, and it is also used to detect an unchanged name.
        String oldName = selectedFile.getDisplayName(this);
        EditText editText = (EditText) ContentDialog.show(this, ContentDialog.Type.PROMPT, R.string.new_name, o -> {
            File oldFile = selectedFile.toFile();
            // Slashes and backslashes are stripped before trimming, so the name stays inside the
            // current directory. For example, " a/b\c " becomes "abc".
            String newName = o.toString().replaceAll("[/\\\\]+", "").trim();
            if (!newName.isEmpty() && !newName.equals(oldName)) {
                // Files get ".brk" appended, while folders keep the bare name. The callback
                // returns false for an empty, unchanged or clashing name and true otherwise.
                File newFile = new File(getCurrentDir(), newName + (!selectedFile.isDirectory ? ".brk" : ""));
                if (newFile.isFile()) {
                    AppUtils.showToast(this, R.string.there_already_file_with_that_name);
                    return false;
                } else if (oldFile.renameTo(newFile)) {
                    adapter.removeFileFromCache(oldFile);
                    load();
                }
                return true;
            }
            return false;
        }).findViewById(R.id.editText);
        editText.setText(oldName);
    }

    private void duplicateFile() {
        FileInfo selectedFile = getSelectedFile();
        if (selectedFile == null)
            return;
        // Folders cannot be duplicated; choosing one does nothing and shows no message.
        if (!selectedFile.isDirectory) {
            ContentDialog.show(this, ContentDialog.Type.CONFIRM, R.string.duplicate_selected_item,
                    o -> {
                        String fileName = FileInfo.clearName(selectedFile.name) + ".brk";
                        File currentDir = getCurrentDir();
                        // FileUtils.uniqueName is given the cleaned base name plus ".brk" and
                        // picks a free name in the current directory, so the copy never overwrites
                        // an existing file.
                        File dstFile = new File(currentDir, FileUtils.uniqueName(currentDir, fileName));
                        FileUtils.copy(selectedFile.toFile(), dstFile);
                        load();
                        return true;
                    });
        }
    }

    private void removeFile() {
        FileInfo selectedFile = getSelectedFile();
        if (selectedFile == null)
            return;
        ContentDialog.show(this, ContentDialog.Type.CONFIRM, R.string.remove_selected_item, o -> {
            // The item is removed from the adapter only when the delete succeeds. There is no
            // reload; the grid is updated through the adapter.
            if (FileUtils.delete(selectedFile.toFile())) {
                adapter.removeItem(selectedFile);
            }
            return true;
        });
    }

    private void newFolder() {
        // Folders can only be created at the gallery root, which keeps nesting one level deep.
        if (currentFolder != null)
            return;
        ContentDialog.show(this, ContentDialog.Type.PROMPT, R.string.new_folder, o -> {
            // Only the last path segment of the input is kept, and any remaining slashes are then
            // stripped. An empty result or an existing directory keeps the callback returning
            // false.
            String newName = FileUtils.getBasename(o.toString()).replaceAll("[/\\\\]+", "").trim();
            if (newName.isEmpty())
                return false;
            File dstFile = new File(FileManager.getGalleryDir(this), newName);
            if (dstFile.isDirectory()) {
                AppUtils.showToast(this, R.string.there_already_file_with_that_name);
                return false;
            }
            dstFile.mkdir();
            load();
            return true;
        });
    }

    private void moveFile() {
        FileInfo selectedFile = getSelectedFile();
        if (selectedFile == null)
            return;
        // Inside a folder, the only move offered is back to the gallery root, after a
        // confirmation. At the root, move mode starts, and the grid reloads to list destination
        // folders.
        if (currentFolder != null) {
            ContentDialog.show(this, ContentDialog.Type.CONFIRM,
                    R.string.do_you_want_to_move_the_file_to_the_home_folder, o -> {
                        File srcFile = selectedFile.toFile();
                        File newFile = new File(FileManager.getGalleryDir(this), srcFile.getName());
                        if (newFile.exists()) {
                            AppUtils.showToast(this, getString(R.string.there_already_file_with_that_name));
                        } else if (FileUtils.move(srcFile, newFile)) {
                            adapter.removeFileFromCache(srcFile);
                            load();
                        }
                        return true;
                    });
        } else {
            // The File is stored and not the FileInfo, so it can be moved and removed from the
            // cache after the grid reloads.
            fileToMove = selectedFile.toFile();
            load();
        }
    }

    public void onBTMenuClick(View v) {
        View contentView = null;
        if (popupWindow == null) {
            contentView = LayoutInflater.from(this).inflate(R.layout.user_gallery_menu, null);
            // Clicks are dispatched by view id to the matching action, and then the popup is
            // dismissed. popupWindow is always set on the first open before any click can reach
            // this listener.
            CustomContentDialog.setViewsOnClickListener(contentView.findViewById(R.id.MenuPanel), v1 -> {
                switch (v1.getId()) {
                    case R.id.mc:
                        newFolder();
                        break;
                    case R.id.md:
                        moveFile();
                        break;
                    case R.id.mb:
                        duplicateFile();
                        break;
                    case R.id.mr:
                        removeFile();
                        break;
                    case R.id.my:
                        renameFile();
                        break;
                }
                popupWindow.dismiss();
            });
        } else {
            contentView = popupWindow.getContentView();
        }
        // Visibility is recomputed on every open. Inside a folder, mc (newFolder) and VLine are
        // hidden, and mb (duplicate) and md (move) are shown. At the root, mb is hidden when a
        // folder is selected, and md is shown only if folders exist and the selection is not a
        // folder.
        if (currentFolder != null) {
            contentView.findViewById(R.id.VLine).setVisibility(View.GONE);
            contentView.findViewById(R.id.mc).setVisibility(View.GONE);
            contentView.findViewById(R.id.mb).setVisibility(View.VISIBLE);
            contentView.findViewById(R.id.md).setVisibility(View.VISIBLE);
        } else {
            FileInfo selectedFile = adapter.getSelectedItem();
            contentView.findViewById(R.id.VLine).setVisibility(View.VISIBLE);
            contentView.findViewById(R.id.mc).setVisibility(View.VISIBLE);
            contentView.findViewById(R.id.mb).setVisibility(selectedFile == null || !selectedFile.isDirectory ? View.VISIBLE : View.GONE);
            contentView.findViewById(R.id.md).setVisibility(adapter.hasDirectories() && (selectedFile == null || !selectedFile.isDirectory) ? View.VISIBLE : View.GONE);
        }
        // The returned window is stored so the click listener can dismiss it and the next open can
        // reuse its content view.
        popupWindow = AppUtils.showPopupWindow(v, contentView, 220, 0);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        FileInfo item = adapter.getItem(i);
        // In move mode, or when a file is tapped, a tap only selects the item. Tapping a folder
        // outside move mode opens it.
        if (fileToMove != null || !item.isDirectory) {
            onItemLongClick(adapterView, view, i, l);
        } else {
            currentFolder = item.name;
            load();
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
        adapter.setSelectedPosition(i);
        // Clearing of image views is switched off for the notifyDataSetChanged refresh. The
        // runnable posted to the grid switches it back on after the current message has been
        // handled.
        adapter.setClearImageView(false);
        adapter.notifyDataSetChanged();
        gridView.post(() -> adapter.setClearImageView(true));
        return true;
    }

    private void load() {
        TextView textTitle = findViewById(R.id.mv);
        LinearLayout selectionArea = findViewById(R.id.mk);
        // Move mode takes priority over folder state, matching the order used in onBackPressed.
        // The selection area is hidden only in move mode.
        if (fileToMove != null) {
            textTitle.setText(R.string.select_a_folder);
            selectionArea.setVisibility(View.GONE);
        } else if (currentFolder != null) {
            textTitle.setText(currentFolder);
            selectionArea.setVisibility(View.VISIBLE);
        } else {
            textTitle.setText(R.string.gallery);
            selectionArea.setVisibility(View.VISIBLE);
        }
        View indicator = findViewById(R.id.backIndicator);
        // The empty indicator is hidden up front and shown again in the callback only if the
        // reload produced zero items.
        indicator.setVisibility(View.GONE);
        adapter.loadData(currentFolder, skipIfHasTerrain, fileToMove != null, () -> {
            if (adapter.getCount() == 0) {
                indicator.setVisibility(View.VISIBLE);
            }
            gridView.setAdapter(adapter);
        });
    }

    private File getCurrentDir() {
        // Resolves to the subfolder when one is open and to the gallery directory otherwise.
        return currentFolder != null ? new File(FileManager.getGalleryDir(this), currentFolder) : FileManager.getGalleryDir(this);
    }
}
