/*
 * Loads thumbnails for list cells one at a time on a timer thread and shows them through a
 * Handler. decodeSampledBitmapFromResource queues a RelativeLayout and starts a Timer that, every
 * 50 ms, takes the oldest queued layout, but only while bDecodeFinish is true. getImageThumbnail
 * decodes or reuses the bitmap, stores it in an LruCache keyed by the original file path, and
 * posts the layout to the handler. The handler sets the image and the video duration and sets
 * bDecodeFinish back to true. Each path that ends a decode early must set that flag itself, or the
 * queue stops.
 */
package com.selnelor.cameralib.file;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.LruCache;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selnelor.cameralib.R;
import com.selnelor.cameralib.struct.HiDefine;
import com.selnelor.cameralib.ui.HiImageView;
import com.selnelor.cameralib.utils.DeviceType;
import com.selnelor.cameralib.utils.LogHelper;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Image processor
 */
public class ImageLoader {
    private static final String TAG = "ImageLoader";
    /**
     * Guards listRelative, which the caller's thread fills and the timer thread drains; because
     * the lock is static, every ImageLoader shares it.
     */
    private static final Object listAbsLock = new Object();
    private Timer timer = null;
    private ArrayList<RelativeLayout> listRelative = new ArrayList<>();
    private boolean bDecodeFinish = true;
    private LruCache<String, Bitmap> myLruCache;

    public ImageLoader() {
        // Use an eighth of the maximum heap for the image cache
        int maxSize = (int) Runtime.getRuntime().maxMemory() / 8;
        // Cache size is measured in bytes
        myLruCache = new LruCache<String, Bitmap>(maxSize) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Use the very real memory occupied by bitmap, rather than using count
                return value.getByteCount();
            }
        };

    }

    /**
     * Cache images
     * @param key
     * @param bitmap
     */
    private void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        // An existing entry for the key wins; the new bitmap is neither stored nor recycled.
        if (myLruCache.get(key) == null) {
            myLruCache.put(key, bitmap);
        }
    }

    /**
     * Remove image cache
     * @param key
     */
    public void removeBitmapMemoryCache(String key) {
        if (key == null) {
            return;
        }
        // The removed bitmap is recycled, so any view still showing it must get a new bitmap
        // before it draws again.
        Bitmap bmp = myLruCache.get(key);
        if (bmp != null) {
            LogHelper.d(TAG, "key = " + key);
            myLruCache.remove(key);
            bmp.recycle();
        }
    }

    /**
     * Obtain image from cache
     * @param key
     * @return Bitmap
     */
    public Bitmap getBitmapFromMemoryCache(String key) {
        if(key == null) return null;

        return myLruCache.get(key); // If there is no cache value, it will return null
    }

    /**
     * Queue a layout for thumbnail decoding and start the decode timer if needed
     * @param res
     * @param relative
     */
    public void decodeSampledBitmapFromResource(Resources res, RelativeLayout relative) {

        synchronized (listAbsLock) {
            // A layout can be queued more than once; the first copy is decoded, and later copies
            // are served from the cache.
            listRelative.add(relative);
        }
        // Only the first call creates the timer, and the Resources passed to that call are used
        // for every later decode; after release() resets timer to null, the next call starts a
        // fresh timer over whatever is still queued.
        if (timer == null) {
            timer = new Timer();
            DecodeImageTimer task = new DecodeImageTimer(res);
            timer.schedule(task, 0, 50);
        }
    }

    /**
     * Clear pending decode requests
     */
    public void clearDecodeData() {
        synchronized (listAbsLock) {
            listRelative.clear();
        }
    }

    public void release() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Target thumbnail size used to compute the sample size
     */
    private final static int MAX_WIDTH_SIZE = 160;
    private final static int MAX_HEIGHT_SIZE = 120;

    /**
     * Read pictures from path
     */
    private void getImageThumbnail(Resources res, RelativeLayout relative) {
        // Runs on the timer thread. Each early return sets bDecodeFinish itself, because no
        // message reaches the handler on those paths.
        if (relative == null) {
            bDecodeFinish = true;
            return;
        }
        // Get the image path
        String originFile = (String) relative.getTag(R.string.origin_file);
        if (originFile == null) {
            bDecodeFinish = true;
            return;
        }
        // Duration in seconds for videos and 0 for .JPG and .DNG; it is read before the cache
        // check because the handler needs it for the time label either way.
        int seconds = LocalPathProvider.getFileAttr(originFile);
        // If it is already cached, take it from the cache
        if (getBitmapFromMemoryCache(originFile) != null) {
            Message msg = handler.obtainMessage();
            msg.obj = relative;
            msg.arg1 = seconds;
            handler.sendMessage(msg);
            return;
        }
        HiImageView imgView = relative.findViewById(ImageView_ID);
        String imageDecodeUrl = (String) imgView.getTag(R.string.image_url);
        if (imageDecodeUrl == null) {
            bDecodeFinish = true;
            return;
        }
        Bitmap bitmap = null;
        BitmapFactory.Options options = new BitmapFactory.Options();

        // The first pass fills only outWidth and outHeight and returns no pixels.
        options.inJustDecodeBounds = true;

        File file = new File(imageDecodeUrl);
        // When the decode file is missing, its last four characters are replaced by the original's
        // extension. Example: with an originFile ending in .MP4, a missing /c/clip.abc becomes
        // /c/clip.MP4. Videos are thumbnailed here at 170 x 170.
        if(!file.exists()) {
            // The decode file is missing, so use the extension of the original file
            if (originFile.contains(".JPG")) {
                String rawPath = imageDecodeUrl.substring
                        (0, imageDecodeUrl.length() - 4);
                imageDecodeUrl = rawPath + ".JPG";
            } else if (originFile.contains(".DNG")) {
                String rawPath = imageDecodeUrl.substring
                        (0, imageDecodeUrl.length() - 4);
                imageDecodeUrl = rawPath + ".DNG";
            } else if(originFile.contains(".LRV")) {
                String rawPath = imageDecodeUrl.substring(0, imageDecodeUrl.length() - 4);
                imageDecodeUrl = rawPath + ".LRV";
                bitmap = getVideoThumbnail(imageDecodeUrl, 170, 170);
            } else if(originFile.contains(".MP4")){
                String rawPath = imageDecodeUrl.substring(0, imageDecodeUrl.length() - 4);
                imageDecodeUrl = rawPath + ".MP4";
                bitmap = getVideoThumbnail(imageDecodeUrl, 170, 170);
            }
        }

        LogHelper.d(TAG, "imageDecodeUrl = " + imageDecodeUrl);
        // Video paths skip bitmap decoding and keep the thumbnail from above, which may be null.
        if(!(imageDecodeUrl.endsWith(".MP4") || (imageDecodeUrl.endsWith(".LRV")))) {
            File fileImg = new File(imageDecodeUrl);
            if (fileImg.exists()) {
                bitmap = BitmapFactory.decodeFile(imageDecodeUrl, options); // Get the attribute information of the original picture
                options.inJustDecodeBounds = false;
                int imgHeight = options.outHeight;
                int imgWidth = options.outWidth;

                // Calculate compression ratio
                int sizeX = imgWidth / MAX_WIDTH_SIZE;
                // The sample size is the smaller of the two ratios, and at least 1. Example: a
                // 4000 x 3000 image gives 4000/160 = 25 and 3000/120 = 25, so 25; BitmapFactory
                // rounds that down to the power of two 16, which yields about 250 x 188.
                int sizeY = imgHeight / MAX_HEIGHT_SIZE;
                int defaultSampleSize = sizeX < sizeY ? sizeX : sizeY;
                defaultSampleSize = defaultSampleSize > 0 ? defaultSampleSize : 1;

                options.inSampleSize = defaultSampleSize;

                // Out-of-memory is caught so that bitmap stays null and the fallback image below
                // is used.
                try {
                    bitmap = BitmapFactory.decodeFile(imageDecodeUrl, options);
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                }
            }
        }
        // The fallback gives the cache an entry for originFile, so the handler finds a bitmap and
        // the cell shows the failure image instead of staying empty.
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeResource(res, R.drawable.pic_fail_img);
        }

        // mBmpAbsLock keeps this insert from interleaving with the handler's read-and-display.
        synchronized (HiDefine.mBmpAbsLock) {
            addBitmapToMemoryCache(originFile, bitmap);
        }

        Message msg = handler.obtainMessage();
        msg.obj = relative;
        msg.arg1 = seconds;
        handler.sendMessage(msg);
    }

    private static final int ImageView_ID = HiDefine.SHOW_PICTURE_IMG_ID;
    /**
     * The no-argument Handler binds to the Looper of the thread that creates this ImageLoader, so
     * view updates run there rather than on the timer thread.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            RelativeLayout relative;
            HiImageView imageView;
            synchronized (listAbsLock) {
                 relative = (RelativeLayout) msg.obj;
                if (relative == null) {
                    bDecodeFinish = true;
                    return;
                }
                imageView = relative.findViewById(ImageView_ID);
                if (imageView == null) {
                    bDecodeFinish = true;
                    return;
                }
            }
            synchronized (HiDefine.mBmpAbsLock) {
                // The bitmap is looked up again by the layout's current origin_file tag, so a cell
                // whose tag changed after queuing shows the cached bitmap for its new file, or
                // keeps its old image if none is cached.
                Bitmap bitmap = getBitmapFromMemoryCache((String) relative.getTag(R.string.origin_file));
                if (bitmap == null) {
                    bDecodeFinish = true;
                    return;
                }
                imageView.setImageBitmap(bitmap);
                int duration = msg.arg1;
                TextView txtView = relative.findViewById(HiDefine.VIDEO_TIME_TEXT_ID);
                if (txtView != null) {
                    DecimalFormat df = new DecimalFormat();
                    String style = "00";
                    df.applyPattern(style);
                    // Splits arg1 seconds into two-digit fields: 3725 gives 1 hour, 2 minutes and
                    // 5 seconds, shown as 01:02:05.
                    int hour = duration / 60 / 60;
                    int minute = (duration % (60 * 60)) / 60;
                    int second = duration % 60;
                    String strDurtion = df.format(hour) + ":"
                            + df.format(minute) + ":"
                            + df.format(second);
                    txtView.setText(strDurtion);
                }
                bDecodeFinish = true;
            }
        }
    };

    private class DecodeImageTimer extends TimerTask {
        private Resources mRes;

        public DecodeImageTimer(Resources res) {
            mRes = res;
        }

        @Override
        public void run() {
            // Skips this tick while a decode or its handler step is still running, so at most one
            // layout is in flight at a time.
            if(!bDecodeFinish) {
                return;
            }
            RelativeLayout relative = null;
            synchronized (listAbsLock) {
                if (listRelative.size() == 0) {
                    return;
                }
                // The flag is cleared inside the lock together with taking the head of the list,
                // so layouts are processed oldest first and never two at once.
                bDecodeFinish = false;
                relative = listRelative.get(0);
                listRelative.remove(0);
            }
            getImageThumbnail(mRes, relative);
        }
    }

    /**
     * Obtain video thumbnails based on device type
     * @param videoPath video path
     * @param w Image width
     * @param h Image height
     * @return bitmap image
     */
    private Bitmap getVideoThumbnail(String videoPath, int w, int h){
        Bitmap bitmap;

        // DeviceType selects the thumbnail method, and any type other than the two named ones uses
        // the sport camera method.
        switch (DeviceType.getCurrentDevice()) {
            case SPORT_CAMERA:
                bitmap = getSportCameraVideoThumbnail(videoPath, w, h);
                break;
            case DRIVING_RECORD:
                bitmap = getDrivingRecorderVideoThumbnail(videoPath, w, h);
                break;
            default:
                bitmap = getSportCameraVideoThumbnail(videoPath, w, h);
                break;
        }

        return  bitmap;
    }

    /**
     * Get video thumbnails by sports camera
     * @param videoPath
     * @param w
     * @param h
     * @return Bitmap
     */
    private Bitmap getSportCameraVideoThumbnail(String videoPath, int w, int h) {
        Bitmap bitmap;
        // MICRO_KIND gives a small frame, which extractThumbnail center-crops to w x h;
        // OPTIONS_RECYCLE_INPUT frees the intermediate bitmap.
        bitmap = ThumbnailUtils.createVideoThumbnail(videoPath,
                MediaStore.Images.Thumbnails.MICRO_KIND);
        bitmap = ThumbnailUtils.extractThumbnail(bitmap, w, h,
                ThumbnailUtils.OPTIONS_RECYCLE_INPUT);

        return bitmap;
    }

    /**
     * Obtaining thumbnails of driving recorder videos
     * @param videoPath
     * @param width
     * @param height
     * @return Bitmap
     */
    private Bitmap getDrivingRecorderVideoThumbnail(String videoPath, int width, int height) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        Bitmap bitmap = null;
        try {
            // Uses the frame at time 0; a RuntimeException from an unreadable file leaves bitmap
            // null, and the method then returns null.
            retriever.setDataSource(videoPath);
            bitmap = retriever.getFrameAtTime(0);
        }catch (RuntimeException ex) {
            //Assume this is a corrupt video file
        } finally {
            try {
                retriever.release();
            } catch (RuntimeException | java.io.IOException ex) {
                //Ignore failures while cleaning up.
            }
        }
        if (bitmap == null) return null;
        // Each axis is scaled on its own to exactly width x height, so the aspect ratio is not
        // kept: 1920 x 1080 scaled to 170 x 170 uses 0.0885 and 0.157.
        float scaleWidth = ((float) width)/bitmap.getWidth();
        float scaleHeight = ((float) height)/bitmap.getHeight();
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        Bitmap newBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        bitmap.recycle();
        return newBitmap;
    }

}
