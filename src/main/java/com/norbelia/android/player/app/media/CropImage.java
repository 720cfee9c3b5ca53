package com.norbelia.android.player.app.media;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Region;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import com.gallery.core.ResampleRequest;
import com.norbelia.android.player.app.R;
import com.norbelia.android.player.media.TLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The crop screen: shows the image of the intent's data with one highlight per face, or one
 * centered box, which the user moves and resizes. Save writes the cropped part into the multimedia
 * folder and returns its scanned URI; cancel returns nothing. Extras: aspectX, aspectY and
 * circleCrop ("true" crops a circle).
 */
public class CropImage extends Activity {

    /**
     * The media scanner connection of each saving screen, until its save has finished.
     */
    static final Map connections = new HashMap();

    final Handler handler = new Handler();

    Bitmap bitmap;
    CropImageView cropView;
    CropHighlight cropHighlight;
    Runnable onFinish;
    /**
     * The cropped part written for saving, deleted once the save has finished.
     */
    File saving;

    int aspectX;
    int aspectY;
    boolean circle;
    boolean multiFace;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            circle = "true".equals(extras.getString("circleCrop"));
            aspectX = circle ? 1 : extras.getInt("aspectX");
            aspectY = circle ? 1 : extras.getInt("aspectY");
        }
        Uri uri = intent.getData();
        try {
            InputStream in = getContentResolver().openInputStream(uri);
            try {
                bitmap = BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (IOException | RuntimeException e) {
            // no image: answered below
        }
        if (bitmap == null) {
            TLog.warn("CropImage", "no image: " + uri);
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        setContentView(R.layout.tp_crop_image);
        cropView = (CropImageView) findViewById(R.id.crop_image);
        findViewById(R.id.crop_save).setOnClickListener(new SaveClickListener(this));
        findViewById(R.id.crop_discard).setOnClickListener(new CancelClickListener(this));
        cropView.setBitmap(bitmap);

        // Face detection runs once the bitmap is in place.
        onFinish = new FaceDetectionState(this);
        new Thread(new BitmapSyncTask(this)).start();
    }

    /**
     * Shows another bitmap in place of the current one.
     */
    static void updateBitmap(CropImage cropImage, Bitmap bitmap) {
        cropImage.bitmap = bitmap;
        cropImage.cropView.setBitmap(bitmap);
    }

    /**
     * Writes the part under the chosen highlight to a file and has the scanner connection save and
     * scan it (MediaScannerListener). Without a chosen highlight nothing happens.
     */
    static void saveImage(CropImage cropImage) {
        if (cropImage.cropHighlight == null || connections.get(cropImage) != null) {
            return;
        }
        Rect rect = cropImage.cropHighlight.getCropRect();
        Bitmap cropped = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(cropped);
        canvas.drawBitmap(cropImage.bitmap, rect, new Rect(0, 0, rect.width(), rect.height()), null);
        if (cropImage.circle) {
            Path path = new Path();
            path.addCircle(rect.width() / 2F, rect.height() / 2F, rect.width() / 2F, Path.Direction.CW);
            canvas.clipPath(path, Region.Op.DIFFERENCE);
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        }
        String mimeType = cropImage.circle ? "image/png" : "image/jpeg";
        File file = new File(cropImage.getCacheDir(), "crop-" + System.currentTimeMillis()
                + (cropImage.circle ? ".png" : ".jpg"));
        cropImage.saving = file;
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                cropped.compress(cropImage.circle ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            TLog.errorWithCause("CropImage", "save failed", e);
            finishWithPath(cropImage, new Bundle(), "");
            return;
        }
        cropped.recycle();

        ProgressDialog progressDialog = ProgressDialog.show(cropImage, null,
                cropImage.getText(R.string.tp_crop_saving), true, false);
        MediaScannerConnection connection = new MediaScannerConnection(cropImage,
                new MediaScannerListener(cropImage, file.getAbsolutePath(), new ResampleRequest(mimeType),
                        progressDialog, new Bundle()));
        connections.put(cropImage, connection);
        connection.connect();
    }

    /**
     * Returns the saved image's URI (empty when the save failed) as the result action, and as the
     * data when there is one, then closes the screen.
     */
    static void finishWithPath(Context context, Bundle extras, String path) {
        Intent data = new Intent(path).putExtras(extras);
        if (path.length() > 0) {
            data.setData(Uri.parse(path));
        }
        Activity activity = (Activity) context;
        if (activity instanceof CropImage && ((CropImage) activity).saving != null) {
            ((CropImage) activity).saving.delete();
        }
        activity.setResult(RESULT_OK, data);
        activity.finish();
    }
}
