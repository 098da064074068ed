package com.garretix.corassist.common;

/** The chest types the server names, in display order. */
public class BoxType {
    private static final String[] NAMES = {"silver", "golden", "giant", "magical", "super_magical", "epic", "legendary", "crown"};
    private static final String[] LABELS = {"白银宝箱", "黄金宝箱", "巨型宝箱", "神奇宝箱", "超级神奇宝箱", "史诗宝箱", "传奇宝箱", "皇冠宝箱"};

    public static final int TYPE_COUNT = NAMES.length;

    /** -1 for a type the app does not know. */
    public static int indexOf(String type) {
        for (int i = 0; i < NAMES.length; i++) {
            if (NAMES[i].equals(type)) {
                return i;
            }
        }
        return -1;
    }

    public static String labelOf(int index) {
        return LABELS[index];
    }

    public static String nameOf(String type) {
        int index = indexOf(type);
        return index < 0 ? type : LABELS[index];
    }
}
