/*
 * Stand-in for PictureSelector (not served here): picks through the system gallery/camera.
 * The options of one pick; forResult starts the system picker or camera for a result.
 */
package com.luck.picture.lib;

import android.content.Intent;
import android.provider.MediaStore;

import com.luck.picture.lib.config.PictureMimeType;

public final class PictureSelectionModel {

    private PictureSelector selector;
    private final int mimeType;
    private final boolean camera;
    private boolean offerCamera;
    boolean enableCrop;
    int aspectX;
    int aspectY;
    int maxSelectNum = 9;

    PictureSelectionModel(PictureSelector selector, int mimeType, boolean camera) {
        this.selector = selector;
        this.mimeType = mimeType;
        this.camera = camera;
    }

    /** Whether the gallery also offers taking a photo (through a chooser with the camera). */
    public PictureSelectionModel isCamera(boolean offerCamera) {
        this.offerCamera = offerCamera;
        return this;
    }

    public PictureSelectionModel enableCrop(boolean enableCrop) {
        this.enableCrop = enableCrop;
        return this;
    }

    public PictureSelectionModel withAspectRatio(int aspectX, int aspectY) {
        this.aspectX = aspectX;
        this.aspectY = aspectY;
        return this;
    }

    public PictureSelectionModel maxSelectNum(int maxSelectNum) {
        this.maxSelectNum = maxSelectNum;
        return this;
    }

    public void forResult(int requestCode) {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Intent intent;
        if (camera) {
            intent = cameraIntent;
        } else {
            intent = new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE);
            if (mimeType == PictureMimeType.ofImage()) {
                intent.setType("image/*");
            } else {
                intent.setType("*/*");
                intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
            }
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, maxSelectNum > 1);
            if (offerCamera) {
                intent = Intent.createChooser(intent, null)
                        .putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{cameraIntent});
            }
        }
        selector.startActivityForResult(intent, requestCode);
        // Kept for reading the result back, without holding on to the screen.
        selector = null;
        PictureSelector.lastRequest = this;
    }
}
