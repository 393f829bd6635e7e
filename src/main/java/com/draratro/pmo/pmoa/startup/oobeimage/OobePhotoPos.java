package com.draratro.pmo.pmoa.startup.oobeimage;

/**
 * Geometry of one photo slot in an OOBE image: the slot size, its center in the output image and
 * the rotation in degrees about the slot's own center.
 */
class OobePhotoPos {

    public final int width;
    public final int height;
    public final int centerX;
    public final int centerY;
    public final float rotation;

    public OobePhotoPos(int width, int height, int centerX, int centerY, float rotation) {
        this.width = width;
        this.height = height;
        this.centerX = centerX;
        this.centerY = centerY;
        this.rotation = rotation;
    }
}
