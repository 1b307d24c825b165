/*
 * Pages through the stage list read from a raw JSON resource, three stages per page, with previous
 * and next buttons. Each stage row is inflated once, shows a thumbnail loaded from the stage's
 * .brk file, and is cached by stage id so that revisiting a page reuses it. Tapping a row passes
 * the stage id to the confirm listener and closes the dialog.
 */
package com.pelmerio.drawbricks.contentdialog;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.pelmerio.bricks3dengine.core.AppUtils;
import com.pelmerio.bricks3dengine.core.ArrayAssoc;
import com.pelmerio.bricks3dengine.core.FileUtils;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.drawbricks.file.FileImageLoadTask;
import com.pelmerio.drawbricks.myg.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StageSelectDialog extends ContentDialog {
    /**
     * Zero-based index of the current page.
     */
    private int index = 0;
    private int numPages;
    private JSONArray stagesJSONArray;
    /**
     * Maps a stage id to its inflated row, so returning to a page keeps the thumbnail already
     * loaded rather than starting a new load.
     */
    private final ArrayAssoc<View> cachedViews = new ArrayAssoc<>();

    public StageSelectDialog(AppCompatActivity activity) {
        super(activity, R.layout.stage_select_dialog);
    }

    private void loadPage() {
        LinearLayout linearLayout = findViewById(R.id.contentView);
        // Detaching the current rows also lets cached rows be added again, since Android refuses
        // to add a view that still has a parent.
        linearLayout.removeAllViews();

        LayoutInflater layoutInflater = LayoutInflater.from(activity);

        // Page p covers entries 3p up to 3p + 2, capped at the array length. With 7 stages, page 2
        // holds only entry 6.
        for (int i = index * 3, len = Math.min(index * 3 + 3, stagesJSONArray.length()); i < len; i++) {
            try {
                JSONObject jsonObject = stagesJSONArray.getJSONObject(i);
                String stageId = jsonObject.getString("id");
                View listItem;

                if (cachedViews.containsKey(stageId)) {
                    listItem = cachedViews.get(stageId);
                    linearLayout.addView(listItem);
                } else {
                    listItem = layoutInflater.inflate(R.layout.stage_list_item, linearLayout, false);
                    ImageView imageView = listItem.findViewById(R.id.ivThumbnail);
                    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    imageView.setBackgroundColor(Color.WHITE);
                    imageView.setImageResource(R.drawable.unknown);
                    new FileImageLoadTask(imageView).load("stages/" + stageId + ".brk");
                    listItem.setClickable(true);
                    listItem.setFocusable(true);

                    listItem.setOnClickListener(view -> {
                        onConfirmListener.onConfirm(stageId);
                        dismiss();
                    });

                    cachedViews.put(stageId, listItem);
                    linearLayout.addView(listItem);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        View prevButton = findViewById(R.id.prevButton);
        View nextButton = findViewById(R.id.nextButton);
        AppUtils.setButtonEnabled(prevButton, this.index > 0);
        AppUtils.setButtonEnabled(nextButton, this.index < this.numPages - 1);
    }

    @Override
    public void create() {
        try {
            String jsonStr = FileUtils.readString(activity, R.raw.stages);
            stagesJSONArray = new JSONArray(jsonStr);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // With 7 stages this is ceil(7 / 3f) = 3 pages.
        numPages = Mathf.ceil(stagesJSONArray.length() / 3f);
        loadPage();

        findViewById(R.id.prevButton).setOnClickListener(view -> {
            // Clamping keeps the index within 0 to numPages - 1 even if the button is pressed at
            // the edge.
            this.index = Mathf.clamp(--this.index, 0, this.numPages - 1);
            loadPage();
        });

        findViewById(R.id.nextButton).setOnClickListener(view -> {
            this.index = Mathf.clamp(++this.index, 0, this.numPages - 1);
            loadPage();
        });
    }
}
