/*
 * Piece picker with two grids, one for texture brick pieces and one for all other pieces, built
 * lazily on the first show from the piece helper's list. Picking a piece selects the default tool,
 * makes the piece the activity's current piece and closes the dialog. In the main grid, a first
 * tap on a grouped piece opens its group and stores the grid's scroll state in the view tag, and a
 * null item closes the group and restores that state. Callers flag filter changes with
 * setNeedsUpdate, which the next show applies.
 */
package com.pelmerio.drawbricks.contentdialog;

import android.os.Parcelable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.pelmerio.bricks3dengine.core.AppUtils;
import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.myg.R;
import com.pelmerio.drawbricks.piece.Piece;
import com.pelmerio.drawbricks.piece.PieceAdapter;
import com.pelmerio.drawbricks.piece.PieceHelper;
import com.pelmerio.drawbricks.piece.TextureBrickPiece;

import java.util.ArrayList;

public class PieceMenu extends ContentDialog implements AdapterView.OnItemLongClickListener {
    private final MainActivity activity;

    /**
     * Set from outside; show consumes it by rerunning each adapter's filter once and then clearing
     * it.
     */
    private boolean needsUpdate = false;
    private PieceAdapter pieceAdapter;
    private PieceAdapter textureBrickAdapter;

    public PieceMenu(MainActivity activity) {
        super(activity, R.layout.piece_menu);
        this.activity = activity;
    }

    @Override
    public void create() {
        PieceHelper pieceHelper = activity.getPieceHelper();

        ArrayList<Piece> pieces = new ArrayList<>();
        ArrayList<Piece> textureBrickPieces = new ArrayList<>();

        for (Piece piece : pieceHelper.getPieces()) {
            // Pieces with an id of 10000 or more are left out of both grids.
            if (piece.getId() >= 10000) continue;

            if (piece instanceof TextureBrickPiece) {
                textureBrickPieces.add(piece);
            } else {
                pieces.add(piece);
            }
        }

        pieceAdapter = new PieceAdapter(activity, pieces);

        GridView pieceGridView = findViewById(R.id.PieceGridView);
        pieceGridView.setAdapter(pieceAdapter);
        pieceGridView.setOnItemLongClickListener(this);
        pieceGridView.setOnItemClickListener((parent, view, position, id) -> {
            Piece piece = pieceAdapter.getItem(position);

            // A null entry returns to the ungrouped view; the adapter is set again rather than
            // just notified, and the scroll state saved when the group was opened is restored if
            // one exists.
            if (piece == null) {
                pieceAdapter.setSelectedGroup(-1);
                pieceGridView.setAdapter(pieceAdapter);

                if (pieceGridView.getTag() != null) {
                    Parcelable state = (Parcelable) pieceGridView.getTag();
                    pieceGridView.onRestoreInstanceState(state);
                }

                return;
            }

            // Only while no group is open does tapping a grouped piece open its group instead of
            // picking it; inside an open group the same tap falls through and picks the piece.
            if (pieceAdapter.getSelectedGroup() == -1 && piece.getGroup() != -1) {
                pieceGridView.setTag(pieceGridView.onSaveInstanceState());

                pieceAdapter.setSelectedGroup(piece.getGroup());
                pieceAdapter.notifyDataSetChanged();
                return;
            }

            // Makes the picked piece its group's only cover in the main list; for example, picking
            // one piece of group 4 clears the flag on every group 4 piece there and then sets it
            // on that one.
            if (piece.getGroup() != -1) {
                resetPiecesGroupCover(pieces, piece.getGroup());
                piece.setGroupCover(true);
            }

            onPieceSelection(piece);
        });

        textureBrickAdapter = new PieceAdapter(activity, textureBrickPieces);

        GridView textureBrickGridView = findViewById(R.id.TextureBrickGridView);
        textureBrickGridView.setAdapter(textureBrickAdapter);
        textureBrickGridView.setOnItemLongClickListener(this);
        textureBrickGridView.setOnItemClickListener((parent, view, position, id) -> {
            Piece piece = textureBrickAdapter.getItem(position);
            onPieceSelection(piece);
        });

        created = true;
    }

    public void setNeedsUpdate(boolean needsUpdate) {
        this.needsUpdate = needsUpdate;
    }

    private void onPieceSelection(Piece piece) {
        activity.setDefaultToolSelected();

        activity.setCurrentPiece(piece);
        activity.updateCurrentPiece(true);

        dismiss();
    }

    private void resetPiecesGroupCover(ArrayList<Piece> pieceArray, short groupNumber) {
        for (Piece piece : pieceArray) {
            if (piece.getGroup() == groupNumber) piece.setGroupCover(false);
        }
    }

    /**
     * Before the first show the adapters do not exist yet, so reset does nothing.
     */
    public void reset() {
        if (!created) return;

        pieceAdapter.setSelectedGroup(-1);
        textureBrickAdapter.setSelectedGroup(-1);

        needsUpdate = false;
    }

    @Override
    public void show() {
        if (!created) create();

        Piece selectedPiece = activity.getCurrentPiece();

        pieceAdapter.setSelectedItem(selectedPiece);
        textureBrickAdapter.setSelectedItem(selectedPiece);

        if (needsUpdate) {
            pieceAdapter.filterData();
            textureBrickAdapter.filterData();
            needsUpdate = false;
        }

        pieceAdapter.notifyDataSetChanged();
        textureBrickAdapter.notifyDataSetChanged();

        super.show();
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        Piece piece = (Piece) parent.getItemAtPosition(position);

        if (piece != null) AppUtils.showToast(activity, piece.getName());
        return true;
    }
}
