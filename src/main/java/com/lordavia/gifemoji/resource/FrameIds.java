package com.lordavia.gifemoji.resource;

public class FrameIds {

    /**
     * Each array holds six resource ids; the three arrays line up by index.
     */
    public static int[] firstFrameIds = new int[]{2131165455,
            2131165457, 2131165459,
            2131165461, 2131165463,
            2131165465};

    public static int[] secondFrameIds = new int[]{2131165456,
            2131165458, 2131165460,
            2131165462, 2131165464,
            2131165466};

    public static int[] thirdFrameIds = new int[]{2131165467,
            2131165468, 2131165469,
            2131165470, 2131165471,
            2131165472};

}
