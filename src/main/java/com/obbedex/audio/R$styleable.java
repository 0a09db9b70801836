/*
 * Holds one array of attribute resource ids per styleable name, all filled once in a static
 * initializer. An attribute's index means its position within its array, so the ids must stay in
 * this order.
 */
package com.obbedex.audio;

public final class R$styleable {
    /**
     * Each array is final but assigned only in the static block, so all six exist once the class
     * is first used.
     */
    public static final int[] CoordinatorLayout;
    public static final int[] CoordinatorLayout_Layout;
    public static final int[] FontFamily;
    public static final int[] FontFamilyFont;
    public static final int[] RangeSeekBar;
    public static final int[] RecyclerView;

    static {
        CoordinatorLayout = new int[]{2130771984, 2130772032};
        CoordinatorLayout_Layout = new int[]{16842931, 2130771986, 2130771987, 2130771988, 2130771989, 2130771990, 2130771991};
        FontFamily = new int[]{2130771975, 2130771976, 2130771977, 2130771978, 2130771979, 2130771980};
        FontFamilyFont = new int[]{16844082, 16844083, 16844095, 16844143, 16844144, 2130771974, 2130771981, 2130771982, 2130771983, 2130772033};
        RangeSeekBar = new int[]{2130771993, 2130771994, 2130771995, 2130771996, 2130771997, 2130771998, 2130771999, 2130772000, 2130772001, 2130772002, 2130772003, 2130772004, 2130772005, 2130772006, 2130772007, 2130772008, 2130772009, 2130772010, 2130772011, 2130772012, 2130772013, 2130772014, 2130772015, 2130772016, 2130772017, 2130772018, 2130772019, 2130772020, 2130772021, 2130772022, 2130772023, 2130772024, 2130772025, 2130772026, 2130772027, 2130772028, 2130772029};
        RecyclerView = new int[]{16842948, 16842993, 2130771969, 2130771970, 2130771971, 2130771972, 2130771973, 2130771985, 2130771992, 2130772030, 2130772031};
    }
}
