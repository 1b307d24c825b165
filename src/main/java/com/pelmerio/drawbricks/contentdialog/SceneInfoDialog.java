/*
 * Shows the main camera's position, rounded to whole units, and its rotation as Euler angles in
 * whole degrees. Each value is an HTML-colored span: red for x, green for y, blue for z.
 */
package com.pelmerio.drawbricks.contentdialog;

import android.text.Html;
import android.widget.TextView;

import com.pelmerio.bricks3dengine.camera.Camera;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.myg.R;

public class SceneInfoDialog extends ContentDialog {
    private final MainActivity activity;

    public SceneInfoDialog(MainActivity activity) {
        super(activity, R.layout.scene_info_dialog);
        this.activity = activity;
    }

    @Override
    public void create() {
        Camera camera = activity.getCamera();
        // The Euler angles come back in radians and are turned to degrees before rounding, so
        // 1.5708 rad shows as 90º.
        Vector3 angles = camera.quaternion.toEulerAngles();

        String htmlStr = "Camera" +
                " | Pos: <font color='#f44336'>" + (Math.round(camera.position.x)) + "</font>" +
                ", <font color='#4caf50'>" + (Math.round(camera.position.y)) + "</font>" +
                ", <font color='#2196f3'>" + (Math.round(camera.position.z)) + "</font>" +
                " | Rot: <font color='#f44336'>" + (Math.round(Mathf.toDegrees(angles.x))) + "º</font>" +
                ", <font color='#4caf50'>" + (Math.round(Mathf.toDegrees(angles.y))) + "º</font>" +
                ", <font color='#2196f3'>" + (Math.round(Mathf.toDegrees(angles.z))) + "º</font>";

        TextView textView = findViewById(R.id.tvSceneInfo);
        // Html.fromHtml turns the font tags into colored spans for the TextView.
        textView.setText(Html.fromHtml(htmlStr));
    }
}
