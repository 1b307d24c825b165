/*
 * Lists the steps kept by the activity's history manager and jumps to the step the user taps.
 */
package com.pelmerio.drawbricks.contentdialog;

import android.widget.ListView;

import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.myg.R;
import com.pelmerio.drawbricks.widget.HistoryAdapter;

/**
 * History dialog.
 */
public class HistoryDialog extends ContentDialog {
    private final MainActivity activity;

    public HistoryDialog(MainActivity activity) {
        super(activity, R.layout.history_dialog);
        this.activity = activity;
    }

    @Override
    public void create() {
        // Captured once when the dialog is built; tapping the entry at this index only closes the
        // dialog.
        int currentIndex = activity.historyManager.getCurrentIndex();
        ListView listView = findViewById(com.ss.union.game.sdk.v.ad.R.drawable.lg_bc_account);
        listView.setOnItemClickListener((adapterView, itemView, index, itemId) -> {
            if (currentIndex != index) activity.historyManager.go(index);
            dismiss();
        });
        listView.setAdapter(new HistoryAdapter(activity.historyManager));
        // Scrolls the list so the current step is in view.
        listView.setSelection(currentIndex);
    }
}
