/*
 * Stand-in for PictureSelector (not served here): picks through the system gallery/camera.
 * The kinds of media a picker is opened for, and a test of a LocalMedia's mime type.
 */
package com.luck.picture.lib.config;

public final class PictureMimeType {

    private PictureMimeType() {
    }

    public static int ofAll() {
        return 0;
    }

    public static int ofImage() {
        return 1;
    }

    /** Whether a LocalMedia's pictureType (a mime type such as "video/mp4") is a video. */
    public static boolean isVideo(String pictureType) {
        return pictureType != null && pictureType.startsWith("video");
    }
}
