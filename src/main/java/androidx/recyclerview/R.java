package androidx.recyclerview;

public final class R {
  private R() {
  }

  public static final class attr {
    public static int fastScrollEnabled;

    public static int fastScrollHorizontalThumbDrawable;

    public static int fastScrollHorizontalTrackDrawable;

    public static int fastScrollVerticalThumbDrawable;

    public static int fastScrollVerticalTrackDrawable;

    public static int layoutManager;

    public static int recyclerViewStyle;

    public static int reverseLayout;

    public static int spanCount;

    public static int stackFromEnd;

    static {
      layoutManager = 2130969318;
      recyclerViewStyle = 2130969662;
      fastScrollEnabled = 2130969091;
      fastScrollHorizontalThumbDrawable = 2130969092;
      fastScrollHorizontalTrackDrawable = 2130969093;
      fastScrollVerticalThumbDrawable = 2130969094;
      fastScrollVerticalTrackDrawable = 2130969095;
      reverseLayout = 2130969676;
      spanCount = 2130969767;
      stackFromEnd = 2130969778;
    }

    private attr() {
    }
  }

  public static final class dimen {
    public static int fastscroll_default_thickness;

    public static int fastscroll_margin;

    public static int fastscroll_minimum_range;

    public static int item_touch_helper_max_drag_scroll_per_frame;

    public static int item_touch_helper_swipe_escape_max_velocity;

    public static int item_touch_helper_swipe_escape_velocity;

    static {
      fastscroll_default_thickness = 2131165367;
      fastscroll_margin = 2131165368;
      fastscroll_minimum_range = 2131165369;
      item_touch_helper_max_drag_scroll_per_frame = 2131165379;
      item_touch_helper_swipe_escape_max_velocity = 2131165380;
      item_touch_helper_swipe_escape_velocity = 2131165381;
    }

    private dimen() {
    }
  }

  public static final class id {
    public static int item_touch_helper_previous_elevation;

    static {
      item_touch_helper_previous_elevation = 2131427830;
    }

    private id() {
    }
  }

  public static final class styleable {
    public static int RecyclerView_android_clipToPadding = 1;

    public static int RecyclerView_android_descendantFocusability = 2;

    public static int RecyclerView_android_orientation = 0;

    public static int RecyclerView_fastScrollEnabled = 3;

    public static int RecyclerView_fastScrollHorizontalThumbDrawable = 4;

    public static int RecyclerView_fastScrollHorizontalTrackDrawable = 5;

    public static int RecyclerView_fastScrollVerticalThumbDrawable = 6;

    public static int RecyclerView_fastScrollVerticalTrackDrawable = 7;

    public static int RecyclerView_layoutManager = 8;

    public static int RecyclerView_reverseLayout = 9;

    public static int RecyclerView_spanCount = 10;

    public static int RecyclerView_stackFromEnd = 11;

    public static int[] RecyclerView;

    static {
      RecyclerView = new int[] { 16842948, 16842987, 16842993, 2130969091, 2130969092, 2130969093, 2130969094, 2130969095, 2130969318, 2130969676, 2130969767, 2130969778 };
    }

    private styleable() {
    }
  }
}
