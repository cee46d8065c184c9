package android.support.transition;

/**
 * Resource ids used by the transition library.
 */
public final class R {
    public static final class id {
        public static final int action_container = 2131296274;
        public static final int action_divider = 2131296276;
        public static final int action_image = 2131296277;
        public static final int action_text = 2131296284;
        public static final int actions = 2131296285;
        public static final int async = 2131296302;
        public static final int blocking = 2131296308;
        public static final int chronometer = 2131296418;
        public static final int forever = 2131296495;
        public static final int ghost_view = 2131296496;
        public static final int icon = 2131296512;
        public static final int icon_group = 2131296513;
        public static final int info = 2131296524;
        public static final int italic = 2131296526;
        public static final int line1 = 2131296585;
        public static final int line3 = 2131296586;
        public static final int normal = 2131296663;
        public static final int notification_background = 2131296664;
        public static final int notification_main_column = 2131296665;
        public static final int notification_main_column_container = 2131296666;
        public static final int parent_matrix = 2131296676;
        public static final int right_icon = 2131296723;
        public static final int right_side = 2131296724;
        public static final int save_image_matrix = 2131296755;
        public static final int save_non_transition_alpha;
        public static final int save_scale_type = 2131296757;
        public static final int tag_transition_group = 2131296804;
        public static final int text = 2131296805;
        public static final int text2 = 2131296806;
        public static final int time = 2131296813;
        public static final int title = 2131296814;
        public static final int transition_current_scene;
        public static final int transition_layout_save;
        public static final int transition_position = 2131296824;
        public static final int transition_scene_layoutid_cache = 2131296825;
        public static final int transition_transform = 2131296826;

        static {
            save_non_transition_alpha = 2131296756;
            transition_current_scene = 2131296822;
            transition_layout_save = 2131296823;
        }
    }
}
