/*
 * Three parallel arrays of six drawable ids each: masks, face masks and thumbnails. Position i in
 * each array uses the resources numbered i, so one index selects from all three.
 */
package com.lordavia.gifemoji.resource;

import com.lordavia.gifemoji.R;

public class FrameIds {

    public static int[] maskIds = new int[]{R.drawable.mask0_0,
            R.drawable.mask1_0, R.drawable.mask2_0,
            R.drawable.mask3_0, R.drawable.mask4_0,
            R.drawable.mask5_0};

    public static int[] facesMaskIds = new int[]{R.drawable.mask0_1,
            R.drawable.mask1_1, R.drawable.mask2_1,
            R.drawable.mask3_1, R.drawable.mask4_1,
            R.drawable.mask5_1};

    public static int[] thumbIds = new int[]{R.drawable.mask_thumb0,
            R.drawable.mask_thumb1, R.drawable.mask_thumb2,
            R.drawable.mask_thumb3, R.drawable.mask_thumb4,
            R.drawable.mask_thumb5};

}
