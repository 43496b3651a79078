/*
 * Stand-in for PictureSelector (not served here): picks through the system gallery/camera.
 * create(...).openGallery/openCamera(...)....forResult(code) starts the system picker
 * (ACTION_GET_CONTENT) or camera (ACTION_IMAGE_CAPTURE) for a result; obtainMultipleResult reads
 * that result back into LocalMedia with real file paths (content:// streams are copied into the
 * app's cache dir; a camera thumbnail Bitmap in the "data" extra is saved as a JPEG there).
 * The previews open the picture or video in the system viewer (ACTION_VIEW).
 */
package com.luck.picture.lib;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

public final class PictureSelector {

    private static final String TAG = "PictureSelector";

    /** Application context of the last create(), for reading results back. */
    private static Context appContext;
    /** The options of the last forResult, which apply to the result read next. */
    static PictureSelectionModel lastRequest;

    private final Activity activity;
    private final Fragment fragment;

    private PictureSelector(Activity activity, Fragment fragment, Context context) {
        this.activity = activity;
        this.fragment = fragment;
        appContext = context.getApplicationContext();
    }

    public static PictureSelector create(Activity activity) {
        return new PictureSelector(activity, null, activity);
    }

    public static PictureSelector create(Fragment fragment) {
        return new PictureSelector(null, fragment, fragment.requireContext());
    }

    /** The system viewer and picker bring their own look, so the style is not applied. */
    public PictureSelector themeStyle(int styleId) {
        return this;
    }

    public PictureSelectionModel openGallery(int mimeType) {
        return new PictureSelectionModel(this, mimeType, false);
    }

    public PictureSelectionModel openCamera(int mimeType) {
        return new PictureSelectionModel(this, mimeType, true);
    }

    /** Shows the picture at position in the system viewer; a path may be a URL. */
    public void openExternalPreview(int position, List<LocalMedia> medias) {
        startActivity(new Intent(Intent.ACTION_VIEW)
                .setDataAndType(toUri(medias.get(position).getPath()), "image/*"));
    }

    /** Plays the video in the system player; the path may be a URL. */
    public void externalPictureVideo(String path) {
        startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(toUri(path), "video/*"));
    }

    void startActivityForResult(Intent intent, int requestCode) {
        if (fragment != null) {
            fragment.startActivityForResult(intent, requestCode);
        } else {
            activity.startActivityForResult(intent, requestCode);
        }
    }

    private void startActivity(Intent intent) {
        if (fragment != null) {
            fragment.startActivity(intent);
        } else {
            activity.startActivity(intent);
        }
    }

    private static Uri toUri(String path) {
        return path.contains("://") ? Uri.parse(path) : Uri.fromFile(new File(path));
    }

    /**
     * Reads a picker/camera result: the uris of data's ClipData, else its data uri, else the
     * camera's thumbnail Bitmap extra "data". At most maxSelectNum items; with enableCrop each
     * picture also gets a centre crop to the aspect ratio in cutPath.
     */
    public static List<LocalMedia> obtainMultipleResult(Intent data) {
        List<LocalMedia> result = new ArrayList<>();
        if (data == null) {
            return result;
        }
        List<Uri> uris = new ArrayList<>();
        ClipData clip = data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                uris.add(clip.getItemAt(i).getUri());
            }
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        int max = lastRequest != null ? lastRequest.maxSelectNum : Integer.MAX_VALUE;
        ContentResolver resolver = appContext.getContentResolver();
        try {
            for (Uri uri : uris) {
                if (result.size() >= max) break;
                LocalMedia media = new LocalMedia();
                if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
                    media.setPath(uri.getPath());
                    media.setPictureType(URLConnection.guessContentTypeFromName(uri.getPath()));
                } else {
                    String type = resolver.getType(uri);
                    if (type == null) {
                        type = URLConnection.guessContentTypeFromName(uri.getLastPathSegment());
                    }
                    media.setPictureType(type);
                    File file = newCacheFile(type);
                    try (InputStream in = resolver.openInputStream(uri);
                         OutputStream out = new FileOutputStream(file)) {
                        byte[] buffer = new byte[8192];
                        int n;
                        while ((n = in.read(buffer)) != -1) {
                            out.write(buffer, 0, n);
                        }
                    }
                    media.setPath(file.getAbsolutePath());
                }
                result.add(media);
            }
            Bitmap thumbnail = data.getParcelableExtra("data");
            if (uris.isEmpty() && thumbnail != null) {
                File file = newCacheFile("image/jpeg");
                writeJpeg(thumbnail, file);
                LocalMedia media = new LocalMedia();
                media.setPath(file.getAbsolutePath());
                media.setPictureType("image/jpeg");
                result.add(media);
            }
            if (lastRequest != null && lastRequest.enableCrop) {
                for (LocalMedia media : result) {
                    if (!PictureMimeType.isVideo(media.getPictureType())) {
                        crop(media, lastRequest.aspectX, lastRequest.aspectY);
                    }
                }
            }
        } catch (IOException e) {
            Log.w(TAG, "cannot read the picked media", e);
        }
        return result;
    }

    /** The largest centred area of the picture with the ratio x:y (the whole picture without one). */
    private static void crop(LocalMedia media, int x, int y) throws IOException {
        Bitmap source = BitmapFactory.decodeFile(media.getPath());
        if (source == null) return;
        int width = source.getWidth();
        int height = source.getHeight();
        if (x > 0 && y > 0) {
            if (width * y > height * x) {
                width = height * x / y;
            } else {
                height = width * y / x;
            }
        }
        Bitmap cut = Bitmap.createBitmap(source, (source.getWidth() - width) / 2,
                (source.getHeight() - height) / 2, width, height);
        File file = newCacheFile("image/jpeg");
        writeJpeg(cut, file);
        media.setCutPath(file.getAbsolutePath());
        media.setCut(true);
    }

    private static void writeJpeg(Bitmap bitmap, File file) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    private static File newCacheFile(String mimeType) throws IOException {
        File dir = new File(appContext.getCacheDir(), "picture_selector");
        dir.mkdirs();
        String suffix = mimeType != null ? "." + mimeType.substring(mimeType.indexOf('/') + 1) : "";
        return File.createTempFile("media_", suffix, dir);
    }
}
