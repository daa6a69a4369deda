/*
 * Decodes, scales, rotates, composes and saves Android bitmaps, and turns drawables, image views
 * and raw resources into bitmaps or text. The two path-based resizers follow one flow: read only
 * the image bounds, pick a sample size from the larger side divided by 1280, decode, then scale to
 * the requested size and apply the EXIF rotation. The drawable helpers dispatch on the runtime
 * drawable type and render vectors onto an ARGB_8888 canvas at their intrinsic size. Failures are
 * printed or swallowed and show up as a null result or an unwritten file.
 */
package pl.elnobex.lbx_android.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import androidx.annotation.DrawableRes;
import androidx.annotation.RawRes;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;
import androidx.appcompat.content.res.AppCompatResources;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class MMBitmapUtils {

    /**
     * Returns null when context or uri is null, when the resolver gives no descriptor, on
     * IOException, or when decoding fails. The caller's options go straight to BitmapFactory, so
     * options with inJustDecodeBounds set only fill in the size and yield null.
     */
    public static Bitmap getBitmapFromUri(Context context, Uri uri, BitmapFactory.Options options) {
        if (context == null || uri == null) return null;

        Bitmap image = null;
        ParcelFileDescriptor parcelFileDescr;
        try {
            parcelFileDescr = context.getContentResolver().openFileDescriptor(uri, "r");
            if (parcelFileDescr != null) {
                FileDescriptor fd = parcelFileDescr.getFileDescriptor();
                image = BitmapFactory.decodeFileDescriptor(fd, null, options);
                parcelFileDescr.close();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        return image;
    }



    /**
     * Decodes with subsampling, rotates per EXIF orientation and scales so the larger side equals
     * maxImageSize. Smaller images are enlarged because the scale is not capped at 1. Returns null
     * if the file cannot be decoded.
     */
    public static Bitmap resizeBitmap(String path, int maxImageSize){
        //Read bitmap size
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        int imageWidth = options.outWidth;
        int imageHeight = options.outHeight;

        // If the bounds cannot be read, the sample size comes from fixed dimensions: 4160/1280 = 3
        // and 2340/1280 = 1, giving 3.
        if(imageWidth<=0||imageHeight<=0){
            imageWidth = 4160;
            imageHeight = 2340;
        }
        int maxImageSizeForSampleSize = 1280;
        // Integer division: a 3000x2000 image gives max(1, 2) = 2. Anything under 1280 on both
        // sides gives 0, which BitmapFactory treats as 1 (no subsampling).
        int sampleSize = Math.max(imageHeight/ maxImageSizeForSampleSize, imageWidth/ maxImageSizeForSampleSize);

        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;

        //Read bitmap
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if(bitmap==null){
            return null;
        }

        //Fix orientation
        Matrix matrix = new Matrix();
        // EXIF errors are only printed, and the image is then scaled without rotation. Rotation
        // and scale share one matrix, applied by the single createBitmap call below.
        try {
            ExifInterface exif = new ExifInterface(path);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            if(orientation == ExifInterface.ORIENTATION_ROTATE_90){
                matrix.postRotate(90);
            }
            else if(orientation == ExifInterface.ORIENTATION_ROTATE_180){
                matrix.postRotate(180);
            }
            else if(orientation == ExifInterface.ORIENTATION_ROTATE_270){
                matrix.postRotate(270);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        //Resize to size
        float scale = Math.min(((float)maxImageSize)/bitmap.getWidth(),
                ((float)maxImageSize)/bitmap.getHeight());

        matrix.postScale(scale, scale);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Copies background, then draws watermark over it, scaled to 40% of the background width with
     * its aspect ratio kept and anchored to the bottom-right corner. For example, a 1000x800
     * background and a 200x100 watermark give scale 2.0 and a 400x200 box from (600, 600) to
     * (1000, 800).
     */
    public static Bitmap drawBitmapOnBitmap(Bitmap background, Bitmap watermark){
        Bitmap result = Bitmap.createBitmap(
                background.getWidth(), background.getHeight(), background.getConfig()
        );
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(background, 0, 0, null);

        float watermarkScale = background.getWidth() * 0.4f/watermark.getWidth();
        int watermarkNewWidthSize = (int)(background.getWidth() * 0.4f);
        int watermarkNewHeightSize = (int)(watermark.getHeight() * watermarkScale);
        int startXOfWatermark = background.getWidth() - watermarkNewWidthSize;
        int startYOfWatermark = background.getHeight() - watermarkNewHeightSize;

        canvas.drawBitmap(watermark,
                new Rect(0, 0, watermark.getWidth(), watermark.getHeight()),
                new Rect(startXOfWatermark, startYOfWatermark,
                        startXOfWatermark + watermarkNewWidthSize, startYOfWatermark + watermarkNewHeightSize),
                null
        );


        return result;
    }

    /**
     * Uses the same sampled decode as resizeBitmap, but the target box comes from the aspect ratio
     * and scaling happens before rotation. With a maxImageSize of 0 or less, the sampled bitmap is
     * returned unrotated.
     */
    public static Bitmap resizeBitmapAspect(String path, int maxImageSize){
        //Read bitmap size
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        int imageWidth = options.outWidth;
        int imageHeight = options.outHeight;

        if(imageWidth<=0||imageHeight<=0){
            imageWidth = 4160;
            imageHeight = 2340;
        }
        int maxImageSizeForSampleSize = 1280;
        int sampleSize = Math.max(imageHeight/ maxImageSizeForSampleSize, imageWidth/ maxImageSizeForSampleSize);

        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;

        //Read bitmap
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if(bitmap==null){
            return null;
        }
        if(maxImageSize>0){

            float aspect = ((float)bitmap.getWidth()/bitmap.getHeight());
            int width = maxImageSize;
            int height = maxImageSize;
            // With maxImageSize 500, a portrait 1000x2000 bitmap (aspect 0.5) becomes 250x500 and
            // a landscape 2000x1000 one (aspect 2) becomes 500x250. Square images take the else
            // branch and stay maxImageSize on both sides.
            if(aspect < 1.0f){
                width = (int)(width * aspect);
            }
            else {
                height = (int)(height/ aspect);
            }

            Bitmap newBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);

            //Fix orientation
            ExifInterface exifInterface = null;
            try {
                exifInterface = new ExifInterface(path);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The orientation stays 0 when EXIF cannot be read, which matches no rotation case.
            int orientation = 0;
            if(exifInterface != null) orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            Matrix matrix = new Matrix();
            matrix.postRotate(0);

            if(orientation == ExifInterface.ORIENTATION_ROTATE_90){
                matrix.postRotate(90);
            }
            else if(orientation == ExifInterface.ORIENTATION_ROTATE_180){
                matrix.postRotate(180);
            }
            else if(orientation == ExifInterface.ORIENTATION_ROTATE_270){
                matrix.postRotate(270);
            }
            return Bitmap.createBitmap(newBitmap, 0, 0, newBitmap.getWidth(), newBitmap.getHeight(), matrix, true);
        }

        return bitmap;

    }


    public static void saveBitmapToFile(Bitmap bitmap, File file){
        if(file==null) return;
        saveBitmapToFile(bitmap, file.getPath());
    }

    /**
     * Writes JPEG at quality 90, replacing any existing file, so transparency is lost. Every
     * exception, including a null bitmap, ends the call silently, and the caller cannot tell
     * whether the file was written.
     */
    public static void saveBitmapToFile(Bitmap bitmap, String path){
        File file = new File(path);
        try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fileOutputStream);
            fileOutputStream.flush();
            fileOutputStream.close();
        } catch (Exception e) {
            return;
        }
    }

    private static Bitmap getVectorBitmap(VectorDrawable vectorDrawable){
        Bitmap vectorBitmap = Bitmap.createBitmap(vectorDrawable.getIntrinsicWidth(),
                vectorDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(vectorBitmap);
        vectorDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        vectorDrawable.draw(canvas);
        return vectorBitmap;
    }


    /**
     * A BitmapDrawable yields its own bitmap, while VectorDrawableCompat and, from Lollipop on,
     * VectorDrawable are rendered at their intrinsic size. Any other type, including null, throws
     * inside the try and returns null. Below Lollipop such types reach the null return without
     * throwing.
     */
    public static Bitmap getBitmap(Drawable img){
        Bitmap bitmap = null;
        try {
            if (img instanceof BitmapDrawable) {
                return ((BitmapDrawable) img).getBitmap();
            } else if(img instanceof VectorDrawableCompat){
                return getBitmap((VectorDrawableCompat) img);
            } else {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                    if (img instanceof VectorDrawable) {
                        return getBitmap((VectorDrawable) img);
                    }
                    else{
                        throw new IllegalArgumentException("Unsupported drawable type");
                    }
                }
            }
        } catch (Exception e){
        }
        return bitmap;
    }

    private static Bitmap getBitmap(VectorDrawable vectorDrawable) {
        Bitmap bitmap = null;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            bitmap = Bitmap.createBitmap(vectorDrawable.getIntrinsicWidth(),
                    vectorDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            vectorDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            vectorDrawable.draw(canvas);
            return bitmap;
        }
        return bitmap;
    }

    private static Bitmap getBitmap(VectorDrawableCompat vectorDrawable) {
        Bitmap bitmap = null;
        bitmap = Bitmap.createBitmap(vectorDrawable.getIntrinsicWidth(),
                vectorDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        vectorDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        vectorDrawable.draw(canvas);
        return bitmap;
    }

    public static Bitmap getBitmap(Context context, @DrawableRes int id){
        return getBitmap(AppCompatResources.getDrawable(context, id));
    }

    /**
     * Uses the drawable's bitmap when it is a BitmapDrawable, otherwise the view's drawing cache.
     * The quality-90 JPEG round trip returns a newly decoded bitmap that does not share pixels
     * with the view, but it loses transparency and some detail.
     */
    public static Bitmap getBitmapFromImageView(ImageView imgView) {

        // Get bitmap from drawable
        // Other drawables (vector, colour) are taken from the drawing cache.
        BitmapDrawable drawable = imgView.getDrawable() instanceof BitmapDrawable ? (BitmapDrawable) imgView.getDrawable() : null;
        Bitmap bitmap = null;
        if(drawable == null){
            imgView.buildDrawingCache();
            bitmap = imgView.getDrawingCache();
            imgView.buildDrawingCache(false);
        }
        else {
            bitmap = drawable.getBitmap();
        }


        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);

        return BitmapFactory.decodeByteArray(stream.toByteArray(), 0, stream.size());
    }

    /**
     * Reads the resource one byte at a time and converts the bytes with the platform default
     * charset. On IOException, the bytes read so far are returned.
     */
    public static String getRawString(Context context, @RawRes int res){
        InputStream is = context.getResources().openRawResource(res);

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        int i;
        try {
            i = is.read();
            while (i != -1)
            {
                byteArrayOutputStream.write(i);
                i = is.read();
            }

            is.close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return byteArrayOutputStream.toString();

    }
}
