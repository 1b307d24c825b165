package com.ss.union.game.sdk.v.ad;

/**
 * Stand-in for the R class of an outside game SDK (com.ss.union.game.sdk.v.ad), whose fields the app's code uses for its own
 * resources: each field equals the app resource that plays its part at the call site (views by
 * id, raw data files, …), so lookups find them and switch cases still compile.
 */
public final class R {
    public static final class drawable {
        public static final int buyout_title_text = com.pelmerio.drawbricks.myg.R.id.contentView;
        public static final int lg_1_e5e5e5_ffffff_6 = com.pelmerio.drawbricks.myg.R.id.LLContent;
        public static final int lg_1_e6e6e6_ffffff_6 = com.pelmerio.drawbricks.myg.R.id.LLLoadMore;
        public static final int lg_account_close = com.pelmerio.drawbricks.myg.R.id.LLMenuButtons;
        public static final int lg_age_16_tips = com.pelmerio.drawbricks.myg.R.id.LLPremiumPackItems;
        public static final int lg_age_8_tips = com.pelmerio.drawbricks.myg.R.id.LLMenuOptions;
        public static final int lg_automatic_detection_fail = com.pelmerio.drawbricks.myg.R.id.LayoutToolOptions;
        public static final int lg_automatic_detection_pass = com.pelmerio.drawbricks.myg.R.id.top_layout;
        public static final int lg_automatic_detection_un_handle = com.pelmerio.drawbricks.myg.R.id.bottom_layout;
        public static final int lg_automatic_detection_warning = com.pelmerio.drawbricks.myg.R.id.LLPlacementOptions;
        public static final int lg_back_gray_32_32 = com.pelmerio.drawbricks.myg.R.id.LLWarning;
        public static final int lg_bc_account = com.pelmerio.drawbricks.myg.R.id.ListView;
        public static final int lg_bc_back = com.pelmerio.drawbricks.myg.R.id.BTAbout;
        public static final int lg_bc_content_empty = com.pelmerio.drawbricks.myg.R.id.BTAppend;
        public static final int lg_bc_delete = com.pelmerio.drawbricks.myg.R.id.BTAnimationViewer;
        public static final int lg_bc_delete_warning_selector = com.pelmerio.drawbricks.myg.R.id.BTClear;
        public static final int lg_bc_init = com.pelmerio.drawbricks.myg.R.id.BTVehicleCreator;
        public static final int lg_bc_load_more = com.pelmerio.drawbricks.myg.R.id.BTDevelopment;
        public static final int lg_behaviour_check_float_bg = com.pelmerio.drawbricks.myg.R.id.BTExportCharacters;
        public static final int lg_bg_cross_promotion_video_layout = com.pelmerio.drawbricks.myg.R.id.BTExportCharacter;
        public static final int lg_bg_no_network_retry = com.pelmerio.drawbricks.myg.R.id.BTExportJSON;
        public static final int lg_browser_loading_fail = com.pelmerio.drawbricks.myg.R.id.BTExportOBJ;
        public static final int lg_cb_bg = com.pelmerio.drawbricks.myg.R.id.BTMaze;
        public static final int lg_cb_checked = com.pelmerio.drawbricks.myg.R.id.BTHelp;
        public static final int lg_circle_99000000 = com.pelmerio.drawbricks.myg.R.id.BTOpen;
        public static final int lg_close_black_28_28 = com.pelmerio.drawbricks.myg.R.id.BTPieceImages;
        public static final int lg_code_view_gray = com.pelmerio.drawbricks.myg.R.id.BTSave;
        public static final int lg_code_view_yellow = com.pelmerio.drawbricks.myg.R.id.BTResaveBuildings;
        public static final int lg_common_no_network = com.pelmerio.drawbricks.myg.R.id.BTSceneInfo;
        public static final int lg_common_right_arrow = com.pelmerio.drawbricks.myg.R.id.BTSceneTheme;
        public static final int lg_common_white_back_3x = com.pelmerio.drawbricks.myg.R.id.BTScreenshot;
        public static final int lg_cross_promotion_download_icon = com.pelmerio.drawbricks.myg.R.id.BTUpload;
        public static final int lg_dark_common_border = com.pelmerio.drawbricks.myg.R.id.BTStore;
        public static final int lg_dark_common_loading = com.pelmerio.drawbricks.myg.R.id.BTTerrain;
        public static final int lg_dark_common_retry = com.pelmerio.drawbricks.myg.R.id.blade_count_picker;
        public static final int lg_detection_left_extend_bg = com.pelmerio.drawbricks.myg.R.id.blade_size_picker;
        public static final int lg_detection_left_normal_bg = com.pelmerio.drawbricks.myg.R.id.text_depth_picker;
        public static final int lg_detection_right_extend_bg = com.pelmerio.drawbricks.myg.R.id.group_number_picker;
        public static final int lg_ffca00_10_10_0_0 = com.pelmerio.drawbricks.myg.R.id.NPMirrorLocation;
        public static final int lg_list_expand = com.pelmerio.drawbricks.myg.R.id.text_size_picker;
        public static final int lg_loading = com.pelmerio.drawbricks.myg.R.id.NPStep;
        public static final int lg_progress_bar_browser = com.pelmerio.drawbricks.myg.R.id.RBLeftToRight;
        public static final int lg_real_name_clear = com.pelmerio.drawbricks.myg.R.id.RBRightToLeft;
        public static final int lg_real_name_edit_cursor = com.pelmerio.drawbricks.myg.R.id.RGMirrorDirection;
        public static final int lg_real_name_input_error = com.pelmerio.drawbricks.myg.R.id.BTColor;
        public static final int lg_rl_input_normal = com.pelmerio.drawbricks.myg.R.id.accel_seek;
        public static final int lg_sdk_common_back = com.pelmerio.drawbricks.myg.R.id.SBAmount;
        public static final int lg_shape_bg_white_border_1_radius_8 = com.pelmerio.drawbricks.myg.R.id.decel_seek;
        public static final int lg_submit_loading = com.pelmerio.drawbricks.myg.R.id.SBElevation;
        public static final int v_bg_start_v_fail_tips_update = com.pelmerio.drawbricks.myg.R.id.TVProductDescription;
        public static final int v_bg_v_game_ad_1579ff_corner_13 = com.pelmerio.drawbricks.myg.R.id.TVTitle;
        public static final int v_bg_v_game_ad_ffd300_corner22 = com.pelmerio.drawbricks.myg.R.id.TVProductPrice;
        public static final int v_ic_v_game_ad_big_gift = com.pelmerio.drawbricks.myg.R.id.TVPiecesSelected;
        public static final int v_ic_v_game_ad_mask_hand = com.pelmerio.drawbricks.myg.R.id.TVProductTitle;
        public static final int v_ic_v_game_ad_video_audio_off = com.pelmerio.drawbricks.myg.R.id.TVUpvotes;
        public static final int v_ic_v_game_ad_video_audio_on = com.pelmerio.drawbricks.myg.R.id.TVUsername;
        public static final int v_star_view_rating_full = com.pelmerio.drawbricks.myg.R.id.TVVersion;
        public static final int v_star_view_rating_gray = com.pelmerio.drawbricks.myg.R.id.TVWarning;
    }
    public static final class style {
        public static final int LG_Theme_Activity_Translucent = com.pelmerio.drawbricks.myg.R.raw.animations;
        public static final int lg_style_dialog_animation_right = com.pelmerio.drawbricks.myg.R.raw.pieces;
    }
}
