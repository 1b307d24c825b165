package com.pelmerio.bricks3dengine.widget;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.pelmerio.bricks3dengine.R;

/**
 * Base of the app's dialogs: a window without title on content_dialog_background holding the
 * given layout. A view with id BTConfirm in the layout confirms through the OnConfirmListener and
 * one with id BTCancel cancels. Subclasses build their views in create(), which show() runs once.
 */
public class ContentDialog extends Dialog {
    public enum Type {
        ALERT,
        APP_RATING,
        CONFIRM,
        PROMPT
    }

    public interface OnConfirmListener {
        /**
         * @param value What the dialog confirms: the typed text for a prompt, the dialog's own
         *              result for subclasses, or else the confirm button.
         * @return True to close the dialog, false to keep it open.
         */
        boolean onConfirm(Object value);
    }

    protected final AppCompatActivity activity;
    protected boolean created = false;
    protected OnConfirmListener onConfirmListener;

    public ContentDialog(AppCompatActivity activity, int layoutId) {
        this(activity, layoutId, false);
    }

    /**
     * @param useAds True when the layout holds a banner: the window then spans the screen width so
     *               the banner fits.
     */
    public ContentDialog(AppCompatActivity activity, int layoutId, boolean useAds) {
        super(activity);
        this.activity = activity;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The content is set here, so subclasses can find their views right after construction.
        setContentView(layoutId);
        Window window = getWindow();
        window.setBackgroundDrawableResource(R.drawable.content_dialog_background);
        if (useAds) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        View confirmButton = findViewById(R.id.BTConfirm);
        if (confirmButton != null) confirmButton.setOnClickListener(this::confirm);
        View cancelButton = findViewById(R.id.BTCancel);
        if (cancelButton != null) cancelButton.setOnClickListener(v -> cancel());
    }

    public void setOnConfirmListener(OnConfirmListener onConfirmListener) {
        this.onConfirmListener = onConfirmListener;
    }

    /**
     * Runs onCancel when the dialog is cancelled: by BTCancel, the back key or a touch outside.
     */
    public void setOnCancelListener(Runnable onCancel) {
        setOnCancelListener(dialog -> onCancel.run());
    }

    /**
     * Passes value to the listener and closes the dialog unless the listener returns false.
     */
    protected void confirm(Object value) {
        if (onConfirmListener == null || onConfirmListener.onConfirm(value)) {
            dismiss();
        }
    }

    @Override
    public void show() {
        if (!created) {
            create();
            created = true;
        }
        super.show();
    }

    public void showOnUiThread() {
        activity.runOnUiThread(this::show);
    }

    public static View show(AppCompatActivity activity, Type type, int messageId) {
        return show(activity, type, activity.getString(messageId), null);
    }

    public static View show(AppCompatActivity activity, Type type, String message) {
        return show(activity, type, message, null);
    }

    public static View show(AppCompatActivity activity, Type type, int messageId, OnConfirmListener listener) {
        return show(activity, type, activity.getString(messageId), listener);
    }

    /**
     * Shows a message dialog. ALERT has only the confirm button; CONFIRM and PROMPT also cancel,
     * and PROMPT passes the typed text to the listener. APP_RATING opens the app's store page on
     * confirm.
     *
     * @return The dialog's root view, holding the TextView and the editText.
     */
    public static View show(AppCompatActivity activity, Type type, String message, OnConfirmListener listener) {
        ContentDialog dialog = new ContentDialog(activity, R.layout.content_dialog_message);
        ((TextView) dialog.findViewById(R.id.TextView)).setText(message);
        EditText editText = dialog.findViewById(R.id.editText);
        dialog.findViewById(R.id.BTCancel).setVisibility(type == Type.ALERT ? View.GONE : View.VISIBLE);
        if (type == Type.PROMPT) {
            editText.setVisibility(View.VISIBLE);
            dialog.findViewById(R.id.BTConfirm).setOnClickListener(v -> dialog.confirm(editText.getText().toString()));
        } else if (type == Type.APP_RATING && listener == null) {
            listener = value -> {
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + activity.getPackageName())));
                } catch (ActivityNotFoundException ignored) {
                    // No store app: there is nowhere to rate, so the prompt only closes.
                }
                return true;
            };
        }
        dialog.setOnConfirmListener(listener);
        dialog.show();
        return dialog.findViewById(R.id.content_dialog_message);
    }

    public static void showOnUiThread(AppCompatActivity activity, Type type, String message) {
        activity.runOnUiThread(() -> show(activity, type, message));
    }
}
