package com.jbstudio.dndroid;

/**
 * Stand-in for the R class of an outside library (com.jbstudio.dndroid), whose fields the app's code uses for its own
 * resources: each field equals the app resource that plays its part at the call site (views by
 * id, raw data files, …), so lookups find them and switch cases still compile.
 */
public final class R {
    public static final class drawable {
        public static final int notification_bg_low_pressed = com.pelmerio.drawbricks.myg.R.id.power_seek;
    }
    public static final class id {
        public static final int assetGridView = com.pelmerio.drawbricks.myg.R.id.assetGridView;
        public static final int bar_opacity = com.pelmerio.drawbricks.myg.R.id.bar_opacity;
        public static final int check_replace_all = com.pelmerio.drawbricks.myg.R.id.check_replace_all;
        public static final int depthLinearLayout = com.pelmerio.drawbricks.myg.R.id.depthLinearLayout;
        public static final int depthNumberPicker = com.pelmerio.drawbricks.myg.R.id.depthNumberPicker;
        public static final int floorShapeButtonGroup = com.pelmerio.drawbricks.myg.R.id.floorShapeButtonGroup;
        public static final int glTexture = com.pelmerio.drawbricks.myg.R.id.glTexture;
        public static final int heightNumberPicker = com.pelmerio.drawbricks.myg.R.id.heightNumberPicker;
        public static final int sizeTextView = com.pelmerio.drawbricks.myg.R.id.sizeTextView;
        public static final int widthNumberPicker = com.pelmerio.drawbricks.myg.R.id.widthNumberPicker;
    }
    public static final class style {
        public static final int TextAppearance_Compat_Notification_Title = com.pelmerio.drawbricks.myg.R.raw.floors;
    }
}
