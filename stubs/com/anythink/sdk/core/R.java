package com.anythink.sdk.core;

/**
 * Stand-in for the R class of an outside ad SDK (com.anythink.sdk.core), whose fields the app's code uses for its own
 * resources: each field equals the app resource that plays its part at the call site (views by
 * id, raw data files, …), so lookups find them and switch cases still compile.
 */
public final class R {
    public static final class drawable {
        public static final int anythink_browser_close_icon = com.pelmerio.drawbricks.myg.R.id.adView;
        public static final int anythink_browser_left_icon = com.pelmerio.drawbricks.myg.R.id.AVAmmoView;
        public static final int anythink_browser_refresh_icon = com.pelmerio.drawbricks.myg.R.id.BTStartBuilding;
        public static final int anythink_browser_unright_icon = com.pelmerio.drawbricks.myg.R.id.BTCancel;
        public static final int anythink_cm_backward_disabled = com.pelmerio.drawbricks.myg.R.id.BTCenter;
        public static final int anythink_cm_backward_nor = com.pelmerio.drawbricks.myg.R.id.BTClone;
        public static final int anythink_cm_exits_nor = com.pelmerio.drawbricks.myg.R.id.BTConfirm;
        public static final int anythink_cm_feedback_choice_btn_bg_nor = com.pelmerio.drawbricks.myg.R.id.BTConfirm;
        public static final int anythink_cm_feedback_dialog_view_btn_bg = com.pelmerio.drawbricks.myg.R.id.BTHide;
        public static final int anythink_cm_forward_disabled = com.pelmerio.drawbricks.myg.R.id.BTHistory;
        public static final int anythink_cm_head = com.pelmerio.drawbricks.myg.R.id.BTMerge;
        public static final int anythink_core_icon_close = com.pelmerio.drawbricks.myg.R.id.BTRedo;
        public static final int anythink_core_loading = com.pelmerio.drawbricks.myg.R.id.BTRemove;
        public static final int anythink_expressad_alertview_bg = com.pelmerio.drawbricks.myg.R.id.BTRemove;
        public static final int anythink_expressad_alertview_cancel_bg = com.pelmerio.drawbricks.myg.R.id.BTReset;
        public static final int anythink_expressad_alertview_cancel_bg_nor = com.pelmerio.drawbricks.myg.R.id.BTResetCamera;
        public static final int anythink_expressad_alertview_confirm_bg = com.pelmerio.drawbricks.myg.R.id.BTRotate;
        public static final int anythink_expressad_alertview_confirm_bg_pressed = com.pelmerio.drawbricks.myg.R.id.BTSelectByType;
        public static final int anythink_expressad_forward = com.pelmerio.drawbricks.myg.R.id.BTGrid;
        public static final int anythink_expressad_progress_drawable = com.pelmerio.drawbricks.myg.R.id.BTTestVehicle;
        public static final int anythink_myoffer_banner_close = com.pelmerio.drawbricks.myg.R.id.BTToolTerrainSculpt;
        public static final int anythink_myoffer_base_close_icon = com.pelmerio.drawbricks.myg.R.id.BTUndo;
        public static final int anythink_myoffer_bg_banner_ad_choice = com.pelmerio.drawbricks.myg.R.id.BTWireframe;
        public static final int anythink_myoffer_bg_feedback_dialog = com.pelmerio.drawbricks.myg.R.id.CBCategory;
        public static final int anythink_myoffer_bg_feedback_submit = com.pelmerio.drawbricks.myg.R.id.delay_combo_box;
        public static final int anythink_myoffer_bg_feedback_textview = com.pelmerio.drawbricks.myg.R.id.CBFilter;
        public static final int anythink_myoffer_bg_feedback_textview_color = com.pelmerio.drawbricks.myg.R.id.invert_check;
        public static final int anythink_myoffer_bg_feedback_textview_normal = com.pelmerio.drawbricks.myg.R.id.CHKMoveBuilding;
        public static final int anythink_myoffer_panel_textview_2 = com.pelmerio.drawbricks.myg.R.id.bt_show_color_picker;
        public static final int anythink_myoffer_reward_icon = com.pelmerio.drawbricks.myg.R.id.CBBone;
        public static final int anythink_myoffer_splash_bg_info = com.pelmerio.drawbricks.myg.R.id.DPadControls;
        public static final int anythink_myoffer_video_mute_icon = com.pelmerio.drawbricks.myg.R.id.text_edit;
        public static final int anythink_myoffer_video_no_mute_v2 = com.pelmerio.drawbricks.myg.R.id.joystick_layout;
        public static final int anythink_reward_close_ec = com.pelmerio.drawbricks.myg.R.id.LLMirrorVehicleHUD;
        public static final int anythink_reward_end_close_shape_oval = com.pelmerio.drawbricks.myg.R.id.LLPieceChooserHUD;
        public static final int anythink_reward_end_shape_oval = com.pelmerio.drawbricks.myg.R.id.LLScreenshotHUD;
        public static final int anythink_reward_flag_cn = com.pelmerio.drawbricks.myg.R.id.selectionContainer;
        public static final int anythink_reward_flag_en = com.pelmerio.drawbricks.myg.R.id.FLShootButton;
        public static final int anythink_reward_more_offer_default_bg = com.pelmerio.drawbricks.myg.R.id.FLToolOptions;
        public static final int anythink_reward_shape_choice_rl = com.pelmerio.drawbricks.myg.R.id.text_render_view;
        public static final int anythink_reward_shape_mf_selector = com.pelmerio.drawbricks.myg.R.id.GVCommunity;
        public static final int anythink_reward_shape_mof_like_normal = com.pelmerio.drawbricks.myg.R.id.GVBuildings;
        public static final int anythink_reward_vast_end_ok = com.pelmerio.drawbricks.myg.R.id.IVAttackButton;
        public static final int anythink_reward_video_progressbar_bg = com.pelmerio.drawbricks.myg.R.id.IVCameraButton;
        public static final int anythink_shape_splash_corners_14 = com.pelmerio.drawbricks.myg.R.id.IVIcon;
        public static final int anythink_shape_splash_rightbottom_corners_10 = com.pelmerio.drawbricks.myg.R.id.IVInteractionButton;
        public static final int anythink_splash_ad = com.pelmerio.drawbricks.myg.R.id.IVJumpButton;
        public static final int anythink_splash_ad_right_bottom_corner_en = com.pelmerio.drawbricks.myg.R.id.IVPauseButton;
        public static final int anythink_splash_button_bg_gray = com.pelmerio.drawbricks.myg.R.id.IVToolIcon;
        public static final int anythink_splash_button_bg_gray_55 = com.pelmerio.drawbricks.myg.R.id.IVLikeIcon;
        public static final int anythink_splash_button_bg_green = com.pelmerio.drawbricks.myg.R.id.IVVehicleButton;
        public static final int anythink_splash_close_bg = com.pelmerio.drawbricks.myg.R.id.vehicleClass;
        public static final int anythink_splash_notice = com.pelmerio.drawbricks.myg.R.id.imageView;
        public static final int anythink_video_common_full_star = com.pelmerio.drawbricks.myg.R.id.Star;
        public static final int anythink_video_common_full_while_star = com.pelmerio.drawbricks.myg.R.id.blade_properties_layout;
    }
    public static final class style {
        public static final int AnythinkAppTheme = com.pelmerio.drawbricks.myg.R.raw.bricks;
    }
}
