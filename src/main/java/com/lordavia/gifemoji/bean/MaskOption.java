package com.lordavia.gifemoji.bean;

/**
 * One cutout template: the overlay drawn over the picture, the cut shape (opaque where the
 * picture is kept) and the thumbnail shown in the template grid.
 */
public class MaskOption {

    private int maskRid;
    private int facesMaskRid;
    private int thumbRid;

    public MaskOption(int maskRid, int facesMaskRid, int thumbRid) {
        this.maskRid = maskRid;
        this.facesMaskRid = facesMaskRid;
        this.thumbRid = thumbRid;
    }

    public int getMaskRid() {
        return maskRid;
    }

    public int getFacesMaskRid() {
        return facesMaskRid;
    }

    public int getThumbRid() {
        return thumbRid;
    }
}
