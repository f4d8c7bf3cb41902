package com.priverix.sportlinked.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.MediaStore;

import com.priverix.sportlinked.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Helper class for getting an image from their library or the camera. Bitmaps will be sampled down to
 * smaller sizes while still making sure that the picture is higher quality than the target view.
 */
public class ImagePicker {

    /**
     * Request Code to use with this image picker
     */
    public static final int REQUEST_PICK_PHOTO = 1337;

    /**
     * @param context Context
     * @return intent to get a image from their library or the camera
     */
    public static Intent getPickImageIntent(final Context context) {
        Intent chooser = null;
        List<Intent> intentList = new ArrayList<>();
        // Every activity that can pick from the gallery or capture a photo gets its own
        // package-bound intent.
        Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        takePhotoIntent.putExtra("return-data", true);
        // The camera writes the full-size photo to the temp file, which getImageFromResult reads
        // back.
        takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(getTempImageFile(context)));
        intentList = addResolvedIntents(context, intentList, pickIntent);
        intentList = addResolvedIntents(context, intentList, takePhotoIntent);
        // The last resolved intent becomes the chooser target and the rest appear as extra
        // choices; with no handler at all the method returns null.
        if (intentList.size() > 0) {
            chooser = Intent.createChooser(intentList.remove(intentList.size() - 1), context.getString(R.string.pick_image_intent_text));
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new Parcelable[]{}));
        }
        return chooser;
    }

    /**
     * Adds a copy of the intent for every activity that can handle it.
     *
     * @param context Context
     * @param list    List<Intent>
     * @param intent  Intent
     * @return List<Intent>
     */
    private static List<Intent> addResolvedIntents(final Context context, List<Intent> list, final Intent intent) {
        // Each match yields a copy of the intent; the original intent is left without a package.
        List<ResolveInfo> resInfos = context.getPackageManager().queryIntentActivities(intent, 0);
        for (ResolveInfo resInfo : resInfos) {
            String packageName = resInfo.activityInfo.packageName;
            Intent newIntent = new Intent(intent);
            newIntent.setPackage(packageName);
            list.add(newIntent);
        }

        return list;
    }

    /**
     * handle the activity result from a pick image intent.
     *
     * @param context     Context
     * @param resultCode  int
     * @param pickedImage Intent
     */
    public static Bitmap getImageFromResult(final Context context, int resultCode, final Intent pickedImage) {
        Bitmap retVal = null;
        // The same temp file path as in getPickImageIntent, so a camera result can be found there.
        File imageFile = getTempImageFile(context);
        if (resultCode == Activity.RESULT_OK) {
            // A result with no data URI, or one pointing at the temp file, counts as a camera
            // shot; anything else is a gallery pick.
            boolean isCamera = (pickedImage == null
                    || pickedImage.getData() == null
                    || pickedImage.getData().toString().contains(imageFile.toString()));
            Uri selectedImageUri = isCamera ? Uri.fromFile(imageFile) : pickedImage.getData();
            Bitmap bitmap = decodeScaledBitmap(context, selectedImageUri);
            int rotation = getImageRotation(context, selectedImageUri, isCamera);
            retVal = rotateBitmap(bitmap, rotation);
        }
        // Null when the user cancelled or the result was not OK.
        return retVal;
    }

    /**
     * the image picked is stored in a temporary file
     *
     * @param context Context
     * @return File
     */
    private static File getTempImageFile(final Context context) {
        File file = new File(context.getExternalCacheDir(), "imagepicker-tmp");
        // Creates the cache directory so the camera app can write the file.
        file.getParentFile().mkdirs();
        return file;
    }

    /**
     * Loads the image scaled down based on the given sampleSize.
     *
     * @param context    Context
     * @param uri        Uri
     * @param sampleSize sample size for rescaling the image
     * @return Bitmap - or null
     */
    private static Bitmap decodeSampledBitmap(final Context context, final Uri uri, int sampleSize) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = sampleSize;
        AssetFileDescriptor fd = null;
        try {
            fd = context.getContentResolver().openAssetFileDescriptor(uri, "r");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }
        try {
            return BitmapFactory.decodeFileDescriptor(fd.getFileDescriptor(), null, opts);
        } finally {
            try {
                fd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Decodes a bitmap from a file. Uses iterative sampling to find a bitmap at least 1024px wide,
     * ending with the unsampled image.
     *
     * @return scaled down bitmap
     */
    private static Bitmap decodeScaledBitmap(final Context context, final Uri uri) {
        // Tries coarse to fine. A 4000 px wide photo decodes at about 800 px with 5, then about
        // 1333 px with 3, which is kept. With 1 the full image is returned even when narrower than
        // 1024 px.
        int[] sizes = new int[] {5, 3, 2, 1};
        Bitmap retVal;
        int index = 0;
        do {
            retVal = decodeSampledBitmap(context, uri, sizes[index]);
            index++;
        } while (retVal != null && retVal.getWidth() < 1024 && index < sizes.length);
        return retVal;
    }

    /**
     * uses getExifRotation or getRotationFromGallery
     *
     * @param context  Context
     * @param selected Uri
     * @param isCamera boolean
     * @return rotation
     */
    private static int getImageRotation(final Context context, final Uri selected, final boolean isCamera) {
        return isCamera ? getExifRotation(context, selected) : getRotationFromGallery(context, selected);
    }

    /**
     * get the EXIF rotation for the given URI
     *
     * @param context  Context
     * @param imageUri Uri
     * @return EXIF rotation
     */
    private static int getExifRotation(final Context context, final Uri imageUri) {
        int retVal = 0;
        try {
            // Camera images are read as local files; orientations other than 90, 180 and 270,
            // including mirrored ones, give 0, and so does any read failure.
            context.getContentResolver().notifyChange(imageUri, null);

            // if imageUri is in local filesystem, we can easily read exif rotation
            ExifInterface exifReader = new ExifInterface(imageUri.getPath());
            int orientation = exifReader.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    retVal = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    retVal = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    retVal = 270;
                    break;
            }
        } catch (Exception e) {
            // don't bother, just returning 0
            e.printStackTrace();
        }
        return retVal;
    }

    /**
     * get rotation information if the image uri is passed from gallery
     *
     * @param context  Context
     * @param imageUri Uri
     * @return int
     */
    public static int getRotationFromGallery(final Context context, final Uri imageUri) {
        // Reads the MediaStore orientation column in degrees; a missing row, null cursor or query
        // failure gives 0.
        int result = 0;
        String[] columns = {MediaStore.Images.Media.ORIENTATION};
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(imageUri, columns, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                result = cursor.getInt(cursor.getColumnIndex(columns[0]));
            }
        } catch (Exception e) {
            // don't bother
        } finally {
            if (cursor != null) cursor.close();
        }
        return result;
    }

    /**
     * rotate the given bitmap so the image is the correct orientation.
     *
     * @param bitmap   Bitmap
     * @param rotation Rotation
     * @return rotated bitmap
     */
    private static Bitmap rotateBitmap(final Bitmap bitmap, final int rotation) {
        Bitmap retVal = bitmap;
        // With no rotation the same bitmap instance is returned; otherwise a new filtered copy is
        // made.
        if (bitmap != null && rotation != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            retVal = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        return retVal;
    }


}
