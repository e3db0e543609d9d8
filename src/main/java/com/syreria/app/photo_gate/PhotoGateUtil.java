/*
 * Static helpers shared by the photo-receiving screens. They cover debug logging to Logcat and a
 * text file, permission and platform checks, saving received JPEG and movie data under external
 * storage, EXIF date formatting, shadow and square-thumbnail bitmaps, and SharedPreferences
 * accessors. Most helpers read the static ctx_target, so it has to be assigned before any logging,
 * preference, thumbnail-path or history call, and logging also needs debugMode switched on. A
 * picture is written in one call by saveImageFile or saveThumbnailFile. A movie is streamed
 * through shared static fields: saveImageCreate opens a temp file, saveImageAppend adds chunks,
 * the five-argument saveImageFile writes the last chunk, checks the total size and renames the
 * file, and closeSaveImageFile discards it on abort. Received images are also recorded in a
 * history database keyed by file name, date and thumbnail size.
 */
package com.syreria.app.photo_gate;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syreria.app.notification.ParseManager;
import com.syreria.app.photo_receiver.ControlFFIR;
import com.syreria.app.photo_receiver.ImageInformation;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class PhotoGateUtil {
    /**
     * 1024 * 1024 = 1048576 bytes, one mebibyte.
     */
    public static final int RECEIVE_FILE_SIZE = 1048576;
    public enum  IntentKey {
        RECONNECTION,
        CAMERA_SSID,
        THUMBNAIL_SELECTED_NUM,
        THUMBNAIL_SELECTED_INDEXES,
        REMEMBER_SSID,
        THUMBNAIL_NUM,
        EVENTTYPE,
    };

    /**
     * NAME_KEY, CAMERA_SSID_KEY, WAIT_TIME_KEY and the two version keys are the SharedPreferences
     * keys used by the getter and setter pairs further down, so renaming one orphans any value
     * already stored under the old name.
     */
    public static final String INTRODUCTION_PAGE_URL_KEY = "introductionPageUrl";
    public static final String NAME_KEY = "name";
    public static final String CAMERA_SSID_KEY = "ssid";
    public static final String WAIT_TIME_KEY = "time";
    public static final String CAMERA_PHOTO_VIEWERE_VERSION_KEY = "photoViewerVersion";
    public static final String CAMERA_GPS_SET_VERSION_KEY = "GPSSetVersion";
    /**
     * These fields are not final, so PHOTO_VIEWER_VERSION copies PHOTO_RECEIVER_VERSION's value of
     * 3 only once, at class initialisation; a later assignment to either one does not reach the
     * other.
     */
    public static long PHOTO_RECEIVER_VERSION = 3L;
    public static long PHOTO_VIEWER_VERSION_2 = 2L;
    public static long PHOTO_VIEWER_VERSION = PHOTO_RECEIVER_VERSION;
    public static long GPS_SET_VERSION = 2L;


    public static final String CAMERA_SSID_FILTER = "FUJIFILM-";

    public static final int CAMERA_SEARCH_TIMEOUT = 20000;
    public static final int CAMERA_CONNECT_TIMEOUT = 35000;
    public static final int CREATE_SOCKET_TIMEOUT = 1000;
    public static final int CREATE_SOCKET_WAIT_TIME = 500;

    public static final int CAMERA_CONNECT_TIMES = 1;

    /**
     * Message.what value that MediaScannerNotifier sends to its Handler once a scan has completed.
     */
    public static final int EVENTTYPE_ACTIVITY_FINISH = 501;


    /**
     * Separate fallback value; getWaitTime itself returns -1, not 60, when nothing has been
     * stored.
     */
    public static final int WAIT_TIME_DEFAULT = 60;

    public static final String INTENT_MIME_TYPE = "image/*";

    public static final String JPG_MIME_TYPE = "image/jpeg";
    public static final String MOV_MIME_TYPE = "video/quicktime";
    /**
     * Marker file that saveImageCreate puts in the movie temp folder; by Android convention the
     * media scanner skips folders containing it, so half-received movies stay out of galleries.
     */
    private static final String NO_MEDIA_FILE = ".nomedia";

    /**
     * Format codes passed as fileFormat: only MOV_FORMAT selects the .mov extension in
     * createFileName and saveImagePath, and any other value gets .jpg.
     */
    public static final int JPG_FORMAT = 7;
    public static final int MOV_FORMAT = 8;

    /**
     * The cast makes the shift run in long arithmetic: 2 << 30 is 2147483648 (2 GiB), which as an
     * int shift would overflow to Integer.MIN_VALUE.
     */
    public static final long MAX_FILE_SIZE = (long)2 << 30;
    /**
     * 3 * 1024 * 1024 = 3145728 bytes.
     */
    public static final int FILE_SEZE_3M = 1024 * 1024 * 3;

    /**
     * Application context used by logging, preferences, the thumbnail cache folder and the history
     * database. writeLog and writeNativeHeapLog quietly return while it is null, but the
     * preference accessors, createThumbnailName and updateImageStatusReceived pass it straight to
     * the framework.
     */
    public static Context ctx_target  = null;
//for create file
    private static final String IMAGE_FILE_FORMAT = "%04d_%02d%02d_%02d%02d%02d%s";
    private static final String TEMP_FILE_NAME = "temp";
    private static final char PATH_SEPARATOR = '/';
    /**
     * Finished pictures and movies are placed here, under the external storage root, while
     * TEMP_FOLDER holds a movie that is still being received.
     */
    private static final String RECEIVE_FOLDER = PATH_SEPARATOR + "fujifilm" + PATH_SEPARATOR + "Photo Receiver";
    private static final String TEMP_FOLDER = PATH_SEPARATOR + "fujifilm" + PATH_SEPARATOR + "temp";
    private static final String JPG_EXTENTION = ".jpg";
    private static final String MOV_EXTENTION = ".mov";
    /**
     * Shared state of the movie stream. saveImageCreate sets it, saveImageAppend and the
     * five-argument saveImageFile write through it, and closeSaveImageFile closes and deletes it.
     * Because there is only one set of static fields, only one movie can be in progress at a time.
     */
    private static String m_tempOutPath = null;
    private static File m_tempOutFile = null;
    private static FileOutputStream m_tempOutputStream = null;

    private static boolean finishingResetFlag = false;

    /**
     * Gate for writeLog and writeNativeHeapLog; while it is false they send nothing to either
     * Logcat or the log file.
     */
    public static boolean debugMode = false;

    /**
     * Reads FLAG_DEBUGGABLE from the app's own ApplicationInfo, answering false instead of
     * throwing if the package cannot be resolved.
     */
    public static boolean isDebuggable(Context context) {
        PackageManager manager = context.getPackageManager();
        ApplicationInfo appInfo;
        try {
            appInfo = manager.getApplicationInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return (appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) == ApplicationInfo.FLAG_DEBUGGABLE;
    }

    /**
     * Does nothing at all unless both ctx_target and debugMode are set. Without a throwable the
     * message goes to Logcat at debug level, even when isError is true. With a throwable it goes
     * out at error level, and the printed stack trace is appended to the file line. The file line
     * reads like "DEBUG [Tag] msg" or "ERROR [Tag] msg".
     */
    public static void writeLog(String TAG, String msg, Throwable tr, boolean isError) {
        if (ctx_target == null){
            return;
        }
        if (!getDebugMode()) {
            return;
        }

        StringBuilder logEx = new StringBuilder();
        if (isError) {
            logEx.append("ERROR [");
        } else {
            logEx.append("DEBUG [");
        }
        if(tr == null) {
            Log.d(TAG, msg);
            logEx.append(TAG).append("] ").append(msg);
            SdLog.put(logEx.toString());
        } else {
            Log.e(TAG, msg, tr);
            // The stack trace is rendered into a string so that it can be written to the log file
            // as part of the same entry.
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            tr.printStackTrace(pw);

            logEx.append(TAG).append("] ").append(msg).append("\n").append(sw.toString());
            SdLog.put(logEx.toString());
        }
    }

    /**
     * Debug-level shortcut with no throwable.
     */
    public static void writeLog(String TAG, String msg) {
        writeLog(TAG, msg, null, false);
    }

    /**
     * 例外のログ出力
     *
     * @param TAG String ログ出力元タグまたはログ
     * @param throwable スローされた例外
     */
    public static void writeLog(String TAG, Throwable throwable) {
        // Falls back to toString when the throwable has no message. Only getCause is passed on, so
        // the trace written is the cause's; a throwable with no cause is logged as an ERROR line
        // with no trace, at Logcat debug level.
        if (throwable.getMessage() == null){
            writeLog(TAG, throwable.toString(), throwable.getCause(), true);
        }else{
            writeLog(TAG, throwable.getMessage(), throwable.getCause(), true);
        }
    }

    /**
     * DSC SDKに必要なpermissionのチェックを行う
     * @param context
     * @return boolean アプリに必要な全てのpermissionを持っているかどうか
     */
    public static boolean permissionCheck(Context context) {

        // Checks the five permissions in turn and returns at the first one not granted, so true
        // means all five are held by the package at the time of the call.
        PackageManager pm = context.getApplicationContext().getPackageManager();
        // インターネットアクセス権限があることを確認する
        if (pm.checkPermission("android.permission.INTERNET", context.getPackageName()) !=
                PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        // ネットワーク状態取得権限があることを確認する
        if (pm.checkPermission("android.permission.ACCESS_NETWORK_STATE", context.getPackageName()) !=
                PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        // WiFi状態取得権限があることを確認する
        if (pm.checkPermission("android.permission.ACCESS_WIFI_STATE", context.getPackageName()) !=
                PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        // WiFi状態変更権限があることを確認する
        if (pm.checkPermission("android.permission.CHANGE_WIFI_STATE", context.getPackageName()) !=
                PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        // ストレージへの外部ストレージ書き込み権限があることを確認する
        if (pm.checkPermission("android.permission.WRITE_EXTERNAL_STORAGE", context.getPackageName()) !=
                PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        return true;
     }

    /**
     * Uses the same ctx_target and debugMode gating as writeLog. Native free size is reported in
     * KB, while allocated native size, total native size and used Java heap are reported in MB
     * with the raw byte count in parentheses.
     */
    public static void writeNativeHeapLog(String TAG) {
        if (ctx_target == null){
            return;
        }
        if (!getDebugMode()) {
            return;
        }
        StringBuilder logEx = new StringBuilder();
        logEx.append("Free=").append(Long.toString(android.os.Debug.getNativeHeapFreeSize()/1024)).append("KB");
        logEx.append(", Allocated=").append(Long.toString(android.os.Debug.getNativeHeapAllocatedSize()/1024/1024)).append("MB(").append(Long.toString(android.os.Debug.getNativeHeapAllocatedSize())).append(")");
        logEx.append(", Size=").append(Long.toString(android.os.Debug.getNativeHeapSize()/1024/1024)).append("MB(").append(Long.toString(android.os.Debug.getNativeHeapSize())).append(")");
        Runtime runtime = Runtime.getRuntime();
        // Used Java heap is the reserved total minus its free part, so 48 MB total with 16 MB free
        // logs as 32MB.
        long usedMemory = runtime.totalMemory() - runtime.freeMemory();
        logEx.append(", JavaHeap=").append(Long.toString(usedMemory/1024/1024)).append("MB(").append(Long.toString(usedMemory)).append(")");
        Log.d(TAG, logEx.toString());
        SdLog.put("メモリ [" + TAG + "] " + logEx.toString());
    }

    /**
     * 設定済のnullに解放する
     * @param view
     */
    public static final void cleanupView(View view) {

        // ImageButton extends ImageView and Button extends TextView, so each subclass is tested
        // before its parent; only the first matching branch runs.
        if (view instanceof ImageButton) {
            ImageButton ib = (ImageButton)view;
            ib.setImageDrawable(null);
        } else if (view instanceof ImageView) {
            ImageView iv = (ImageView)view;
            iv.setImageDrawable(null);
        } else if (view instanceof Button) {
            Button b = (Button)view;
            b.setText(null);
            b.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        } else if (view instanceof TextView) {
            TextView tv = (TextView)view;
            tv.setText(null);
            tv.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        } else if (view instanceof ProgressBar) {
            ProgressBar pb = (ProgressBar)view;
            pb.setProgressDrawable(null);
        } else if (view instanceof CustomItemView) {
            // The item's icon and image views are hidden and cleared only when they exist.
            CustomItemView civ = (CustomItemView)view;
            if (civ.m_IconView != null) {
                civ.m_IconView.setVisibility(View.GONE);
                civ.m_IconView.setImageDrawable(null);
            }
            if (civ.m_ImageView != null) {
                civ.m_ImageView.setVisibility(View.GONE);
                civ.m_ImageView.setImageDrawable(null);
            }
        }
        // Every view loses its background, whichever branch it took above.
        view.setBackgroundDrawable(null);
        // Children are cleaned depth-first, so passing the root of a layout releases the whole
        // tree.
        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup)view;
            final int size = vg.getChildCount();
            for (int i=0; i<size; i++) {
                cleanupView(vg.getChildAt(i));
            }
        }
    }

    /**
     * Chooses between the two date layouts that getPhotoDateForDisplay produces.
     */
    private enum PhotoDateType {
        PhotoReceiver,
        Zoom
    };

    public static String getPhotoDateForDisplay(String imagePath){
        return getPhotoDateForDisplay(imagePath, PhotoDateType.PhotoReceiver);
    }

    /**
     * Reads the date and then deletes the file at imagePath, so the caller must pass a copy it no
     * longer needs. A failed delete is only logged, and the date is still returned.
     */
    public static String getPhotoDateForDisplayInZoom(String imagePath){
        String datetime = getPhotoDateForDisplay(imagePath, PhotoDateType.Zoom);
        File file = new File(imagePath);
        if(file.exists()) {
            if(file.delete() == false) {
                writeLog("ファイル削除失敗", file.getAbsolutePath());
            }
        }
        return datetime;
    }


    /**
     * Callers must handle three outcomes: the formatted date, an empty string when the DateTime
     * tag is absent, and null when reading throws or the value is too short for substring.
     */
    public static String getPhotoDateForDisplay(String imagePath, PhotoDateType type) {
        String datetime = "";
        try {
            ExifInterface exif = new ExifInterface(imagePath);
            datetime = exif.getAttribute(ExifInterface.TAG_DATETIME);
            if ( datetime != null ) {
                switch (type) {
                    case PhotoReceiver:
                        // EXIF DateTime has the form YYYY:MM:DD HH:MM:SS; keeping 10 characters
                        // and turning every colon into a dot gives YYYY.MM.DD.
                        datetime = datetime.substring(0, 10).replace(":", ".");                        
                        break;
                    case Zoom:
                        // Keeps 16 characters and replaces only the first two colons, so the time
                        // colon survives: YYYY/MM/DD HH:MM.
                        datetime = datetime.substring(0, 16).replaceFirst(":", "/").replaceFirst(":", "/");
                        break;
                }
            } else {
                datetime = "";
            }
        } catch (Exception ex) {
            datetime = null;
        }
        return datetime;
    }

    /**
     * Full picture: the write is refused when free space is short, and the saved file is renamed
     * after its EXIF capture date.
     */
    public static String saveImageFile(byte[] imageBuffer, int bufferSize) {
        return saveImageFile(imageBuffer, bufferSize, true);
    }

    /**
     * Thumbnail: there is no space check, and the file is written to the cache folder under its
     * time-based name.
     */
    public static String saveThumbnailFile(byte[] imageBuffer, int bufferSize) {
        return saveImageFile(imageBuffer, bufferSize, false);
    }

    /**
     * Writes the first bufferSize bytes to a path named from the current time, deleting any file
     * already there, then requires the file length to equal bufferSize. Pictures are then renamed
     * to their EXIF date, while thumbnails keep the time-based name. Null means space, folder
     * creation or the write failed.
     */
    private static String saveImageFile(byte[] imageBuffer, int bufferSize, boolean isImage) {
        File saveFile, tmpFile;
        String path, folderPath, saveImagePath;
        path = folderPath = saveImagePath = null;
        int index;

        writeLog("ファイル保存処理", "受信ファイルサイズ=" + bufferSize);
        // A free-space result of -1, meaning there is no external storage directory, is below any
        // positive size and so also refuses the write.
        if (isImage && (getExteranlMemoryAvailableSize() < bufferSize)) {
            return null;
        }
        // The time-based name carries a two-digit fraction of a second, so two saves in the same
        // second usually get different temp names.
        String nowtime = dateStringFormat(IMAGE_FILE_FORMAT);
        if(isImage) {
            path = createFileName(nowtime, JPG_FORMAT);
        } else {
            path = createThumbnailName(nowtime, JPG_FORMAT);
        }
        // The folder is everything before the last separator, so /root/dir/name.jpg gives
        // /root/dir.
        index = path.lastIndexOf(PATH_SEPARATOR);
        folderPath = path.substring(0, index);
        if(!createImageSaveFolder(folderPath)) {
            return null;
        }

        tmpFile = new File(path);
        if(tmpFile.exists()) {
            if(!tmpFile.delete()) {
                writeLog("ファイル削除失敗", tmpFile.getAbsolutePath());
            }
        }
        FileOutputStream stream = null;
        try {
            // The finally block closes the stream even when write throws; an IOException returns
            // null before the length check is reached.
            stream = new FileOutputStream(path);
            stream.write(imageBuffer, 0, bufferSize);
            stream.flush();
        } catch (IOException ex) {
            path = null;
            return null;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception ex) {}
            }
        }

        // Comparing the length against bufferSize catches a write that stopped early without
        // throwing; a short file is deleted before null is returned.
        if (tmpFile.exists()) {
            if (tmpFile.length() != bufferSize) {
                if (!tmpFile.delete()) {
                    writeLog("ファイル削除失敗", tmpFile.getAbsolutePath());
                }
                path = null;
                return null;
            }
        } else {
            path = null;
            return null;
        }
        if (isImage) {
            //保存ファイルのリネーム
            saveImagePath = path;
            try {
                // Without a usable EXIF date the picture keeps its time-based path, and that path
                // is returned.
                String datetime = getPhotoDateForSave(path);
                if (datetime != null && datetime != "") {
                    saveImagePath = createFileName(datetime, JPG_FORMAT);
                    saveFile = new File(saveImagePath);
                    //保存ファイルの存在チェック
                    if (tmpFile.exists()) {
                        if (!saveFile.exists()) {
                            if (!tmpFile.renameTo(saveFile)) {
                                writeLog("ファイルリネーム失敗", tmpFile.getAbsolutePath());
                            }
                        } else {
                            // An existing file with the same date name is left alone, and the new
                            // picture takes the first free (n) suffix.
                            saveImagePath = saveImagePath(saveImagePath, JPG_FORMAT);
                            if (!tmpFile.renameTo(new File(saveImagePath))) {
                                writeLog("ファイルリネーム失敗", tmpFile.getAbsolutePath());
                            }
                        }
                    }
                }

            }  catch (Exception ex) {
                // 失敗時は一時ファイルのパスを返す
                saveImagePath = path;
            }
        } else {
            saveImagePath = path;
        }

        return saveImagePath;
    }

    /**
     * 動画保存処理.作成する
     * @param receiveFileSize 受信ファイルサイズ
     */
    public static boolean saveImageCreate( long receiveFileSize, int fileFormat) {
        // Opens the movie temp file for the streaming calls. It needs at least receiveFileSize
        // bytes free on external storage and creates the temp folder if missing. It also adds the
        // .nomedia marker and removes any leftover temp file before opening a new append-mode
        // stream. Returns false when space, folder creation or deletion fails, or when anything
        // throws.
        boolean ret = false;
        try {
            if (getExteranlMemoryAvailableSize() >= receiveFileSize) {
                // The temp name is fixed, so each new movie reuses the same temp path.
                m_tempOutPath = createTempFileName(TEMP_FILE_NAME, fileFormat);
                int index = m_tempOutPath.lastIndexOf(PATH_SEPARATOR);
                String folderPath = m_tempOutPath.substring(0, index);
                if (createImageSaveFolder(folderPath) == true){
                    File f = new File(folderPath + Character.toString(PATH_SEPARATOR) + NO_MEDIA_FILE);
                    if (!f.exists()) {
                        f.createNewFile();
                    }
                    m_tempOutFile = new File(m_tempOutPath);
                    // The stream is opened only when no old file exists or the old one was
                    // deleted; append mode then starts from an empty file.
                    if (m_tempOutFile.exists() == false || m_tempOutFile.delete()){
                        m_tempOutputStream = new FileOutputStream(m_tempOutFile, true);
                        ret = true;
                    }
                }
            }
        } catch (Exception ex) {
            ret = false;
        }
        return ret;
    }

    /**
     * 動画保存処理.バッファ書き込み
     * @param imageBuffer 取得バッファ
     */
    public static boolean saveImageAppend( byte[] imageBuffer) {
        // Writes and flushes a whole chunk. On failure the stream is closed and the partial temp
        // file deleted, so the transfer has to start again with saveImageCreate.
        boolean ret = true;
        try {
            m_tempOutputStream.write(imageBuffer);
            m_tempOutputStream.flush();
        } catch (Exception ex) {
            closeSaveImageFile();
            ret = false;
        }
        return ret;
    }

    /**
     * 画像保存処理(動画版).動画保存
     * @param imageBuffer 取得バッファ
     * @param bufferSize バッファサイズ
     * @param receiveFileSize 全受信ファイルサイズ
     * @param strCaptureDateTime 撮影日
     */
    public static String saveImageFile(byte[] imageBuffer, int bufferSize, long receiveFileSize, int fileFormat, String strCaptureDateTime) {
        // Final step of the movie stream: writes the last bufferSize bytes, closes the stream, and
        // keeps the temp file only if its length equals receiveFileSize. It then moves the file
        // into the receive folder under a name taken from strCaptureDateTime, adding an (n) suffix
        // if that name is taken. Null is returned on a size mismatch or when the folder or the
        // rename fails.
        int index;
        String path, folderPath;
        path = folderPath = null;

        writeLog("ファイル保存処理（動画）", "書き込みファイルサイズ=" + bufferSize + ",受信ファイルサイズ=" + receiveFileSize);
        try {
            //ファイルへ書き込み
            m_tempOutputStream.write(imageBuffer, 0, bufferSize);
            m_tempOutputStream.flush();
        } catch (Exception ex) {
            // 書き込み済みのファイルサイズで成否を判定する
        } finally {
            if (m_tempOutputStream != null) {
                try {
                    m_tempOutputStream.close();
                } catch (Exception ex) {
                }
            }
            // The length is checked after close, so every flushed byte is counted; a missing file
            // also gives null.
            if (m_tempOutFile.exists()) {
                if(m_tempOutFile.length() != receiveFileSize) {
                    if(!m_tempOutFile.delete()) {
                        writeLog("ファイル削除失敗", m_tempOutFile.getAbsolutePath());
                    }
                    return null;
                }
            } else {
                return null;
            }
        }
        //保存ファイルのリネーム
        String strDate = strCaptureDateTime.replace("T", "");
        String format = "%s_%s%s_%s%s%s%s";
        // After the T is removed, the text must hold at least 14 characters in yyyyMMddHHmmss
        // order. Characters 0-4, 4-6, 6-8, 8-10, 10-12 and 12-14 become yyyy_MMdd_HHmmss with a
        // fixed 00 appended, the same layout used for picture names.
        String outFileName = String.format(format, strDate.subSequence(0, 4), strDate.subSequence(4, 6), strDate.subSequence(6, 8), strDate.subSequence(8, 10), strDate.subSequence(10, 12), strDate.subSequence(12, 14), "00");
        path = createFileName(outFileName, fileFormat);

        index = path.lastIndexOf(PATH_SEPARATOR);
        folderPath = path.substring(0, index);
        if(!createImageSaveFolder(folderPath)) {
            return null;
        }

        File saveFile;

        saveFile = new File(path);
        //保存ファイルの存在チェック
        if (saveFile.exists()) {
            // An existing movie with the same name is kept, and the new one takes the next free
            // (n) name.
            path = saveImagePath(path, fileFormat);
            saveFile = new File(path);
        }

        // On rename failure the temp file stays in the temp folder and the caller gets null.
        if (!m_tempOutFile.renameTo(saveFile)) {
            writeLog("ファイルリネーム失敗", m_tempOutFile.getAbsolutePath());
            return null;
        }
        return path;
    }

    /**
     * 画像保存処理(動画版).ファイルクローズ
     */
    public static void closeSaveImageFile() {
        // Abort path for the movie stream: closes the stream and deletes the temp file, logging
        // failures but otherwise ignoring them. A null stream and a null or missing file are
        // tolerated.
        if (m_tempOutputStream != null) {
            try {
                m_tempOutputStream.close();
            } catch (Exception ex) {
                writeLog("ファイルへのストリームのクローズに失敗", ex);
            }
        }
        if (m_tempOutFile != null && m_tempOutFile.exists()) {
            if (!m_tempOutFile.delete()) {
                writeLog("ファイル削除失敗", m_tempOutFile.getAbsolutePath());
            }
        }
    }

    /**
     * Free bytes on external storage, computed as block size times available blocks; 4096-byte
     * blocks with 1000 free give 4096000. The result is -1 when the directory is null.
     */
    private static long getExteranlMemoryAvailableSize() {
        long size = -1;
        File exmemPath = Environment.getExternalStorageDirectory();
        if (exmemPath != null) {
            StatFs fs = new StatFs(exmemPath.getPath());
            long bkSize = fs.getBlockSize();
            long avaBlocks = fs.getAvailableBlocks();
            size =  bkSize * avaBlocks;
        }
        return size;
    }

    // 日付を画像ファイル指定の形式に変換
    public static String dateStringFormat(String format) {
        // Formats the current local time with the given pattern. IMAGE_FILE_FORMAT supplies year,
        // month, day, hour, minute and second, then a two-character fraction, giving
        // yyyy_MMdd_HHmmssCC.
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        // Calendar months start at 0, hence the +1.
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);
        // ミリ秒は上位2桁のみ付加
        int millisecond = calendar.get(Calendar.MILLISECOND);
        // Milliseconds are printed as three digits and the last digit is dropped, so 7 ms becomes
        // "00" and 456 ms becomes "45".
        String strMillisecond = String.format("%03d", millisecond);
        strMillisecond = strMillisecond.substring(0, strMillisecond.length() - 1);
        String strDate = String.format(format, year, month, day, hour, minute, second, strMillisecond);
        return strDate;
    }

    /**
     * Final location for pictures and movies: the receive folder under external storage.
     */
    private static String createFileName(String name, int fileFormat) {
        return createFileName(name, Environment.getExternalStorageDirectory().toString() + RECEIVE_FOLDER, fileFormat);
    }

    /**
     * Thumbnails go to the app cache folder, which requires ctx_target.
     */
    public static String createThumbnailName(String name, int fileFormat) {
        return createFileName(name, ctx_target.getCacheDir().getAbsolutePath(), fileFormat);
    }

    /**
     * Temp location for streamed movies, distinct from the receive folder.
     */
    private static String createTempFileName(String name, int fileFormat) {
        return createFileName(name, Environment.getExternalStorageDirectory().toString() + TEMP_FOLDER, fileFormat);
    }

    // 保存ファイル名作成
    private static String createFileName(String name, String folder, int fileFormat) {
        // Joins folder, separator, name and extension, so /dir, "A" and MOV_FORMAT give
        // /dir/A.mov; every other format code gives .jpg.
        StringBuilder builder = new StringBuilder();

        builder.append(folder);
        builder.append(PATH_SEPARATOR);
        builder.append(name);
        if (fileFormat == MOV_FORMAT){
            builder.append(MOV_EXTENTION);
        }else{
            builder.append(JPG_EXTENTION);
        }
        return builder.toString();
    }

    // 画像保存フォルダ作成
    private static boolean createImageSaveFolder(String folderPath) {
        // Returns true when the folder already exists or mkdirs creates it together with any
        // missing parents.
        File folder = new File(folderPath);
        boolean result;

        if(!folder.exists()) {
            result = folder.mkdirs();
            if(!result) {
                return false;
            }
        }
        return true;

    }

    // 保存ファイルのリネーム用に撮影日を取得
    private static String getPhotoDateForSave(String imagePath) {
        // Turns EXIF DateTime YYYY:MM:DD HH:MM:SS into YYYY_MMDD_HHMMSS00 for renaming a picture.
        // Null is returned for a missing tag, an unreadable file, or any value that throws while
        // being split and indexed below.
        String[] dateList, timeList;
        dateList = timeList = null;
        String datetime = null;
        try {
            ExifInterface exif = new ExifInterface(imagePath);
            datetime = exif.getAttribute(ExifInterface.TAG_DATETIME);

            if (datetime != null) {
                // A value without a space has no element 1, and fewer than three date or time
                // parts fail on indexing; both throw into the catch and give null.
                String[] datetimeList = datetime.split(" ");
                if (datetimeList[0] != null) {
                    dateList = datetimeList[0].split(":");
                }
                if (datetimeList[1] != null) {
                    timeList = datetimeList[1].split(":");
                }
            }
            //日時が取得できない場合は、nullを設定
            if ((dateList == null) || (timeList == null)) {
                datetime = null;
            } else {
                for (String date : dateList) {
                    if (date == null) {
                        datetime = null;
                        break;
                    }
                }

                for (String time : timeList) {
                    if (time == null) {
                        datetime = null;
                        break;
                    }
                }

                if (datetime != null) {
                    //fotmat = yyyy_mmdd_hhmmss (ミリ秒は常に00)
                    String format = "%s_%s%s_%s%s%s%s";
                    // A fixed 00 fills the fraction slot, so these names line up with the
                    // time-based names from dateStringFormat.
                    datetime = String.format(format, dateList[0], dateList[1], dateList[2], timeList[0], timeList[1], timeList[2], "00");
                }
            }
        } catch (Exception ex) {
            datetime = null;
        }

        return datetime;
    }

    // 画像名重複チェック用
    private static String saveImagePath(String path, int fileFormat) {
        // Inserts (n) before the extension and tries n = 2, 3, and so on until no file of that
        // name exists. For example, .../A.jpg gives .../A(2).jpg and then .../A(3).jpg. The
        // extension is rebuilt from fileFormat.
        String pathFormat = null;
        String newPath = null;

        int point = path.lastIndexOf(".");
        if (point != -1) {
            StringBuilder pathBuilder = new StringBuilder();
            pathBuilder.append(path.substring(0, point));
            pathBuilder.append("(%d)");
            if (fileFormat == MOV_FORMAT){
                pathBuilder.append(MOV_EXTENTION);
            }else{
                pathBuilder.append(JPG_EXTENTION);
            }
            pathFormat = pathBuilder.toString();
        }

        // Returns the first free name; the loop stores null back only while the tried name is
        // taken.
        for(int i = 2; i < Integer.MAX_VALUE; i++) {
            newPath = String.format(pathFormat, i);
            File file = new File(newPath);
            if(!file.exists()) {
                break;
            }
            newPath = null;
        }
        return newPath;
    }

    // 指定したBitmapの影を生成
    public static Bitmap imageShadow(Bitmap target, int rotate) {
        // Builds a shadow bitmap of the target's size by fading a black fill with imageTransmit
        // and then drawing the target over it. The offset is 3% of the target's longer side,
        // applied in a direction set by rotate; values other than 90, 180 and 270 take the default
        // branch.
        Bitmap shadow = Bitmap.createBitmap(target.getWidth(), target.getHeight(), Bitmap.Config.ARGB_8888);
        shadow.eraseColor(Color.BLACK);
        // Opaque black has alpha 255, so subtracting 0xe5 (229) leaves alpha 26, a faint
        // translucent black.
        shadow = imageTransmit(0xe5, shadow);

        Canvas canvas = new Canvas(shadow);

        int longWidth;
        if (target.getWidth() > target.getHeight()) {
            longWidth = target.getWidth();
        } else {
            longWidth = target.getHeight();
        }

        // Multiplying before dividing keeps small sizes from truncating to zero too early: 400 * 3
        // / 100 = 12, and 50 * 3 / 100 = 1.
        final int shadowTranslate = longWidth * 3 / 100;

        // With 180 the destination is moved one offset right and down, with 90 only down, and with
        // 270 only right; the default case draws at the origin.
        if (rotate == 90) {
            canvas.drawBitmap(target, new Rect(0, 0, shadow.getWidth() + shadowTranslate, shadow.getHeight()),
                    new Rect(0, shadowTranslate, target.getWidth(), target.getHeight() + shadowTranslate), null);
        } else if (rotate == 180) {
            canvas.drawBitmap(target, new Rect(0, 0, shadow.getWidth(), shadow.getHeight()),
                    new Rect(shadowTranslate, shadowTranslate, target.getWidth() + shadowTranslate, target.getHeight() + shadowTranslate), null);
        } else if (rotate == 270) {
            canvas.drawBitmap(target, new Rect(0, 0, shadow.getWidth(), shadow.getHeight() + shadowTranslate),
                    new Rect(shadowTranslate, 0, target.getWidth() + shadowTranslate, target.getHeight()), null);
        } else {
            canvas.drawBitmap(target, new Rect(0, 0, shadow.getWidth() + shadowTranslate, shadow.getHeight() + shadowTranslate),
                    new Rect(0, 0, target.getWidth(), target.getHeight()), null);
        }

        return shadow;
    }

    // 指定した影（Bitmap）の透過率を加減
    private static Bitmap imageTransmit(int alpha, Bitmap target) {
        // Returns a mutable ARGB_8888 copy in which each non-zero alpha is reduced by alpha and
        // clamped at 0, while fully transparent pixels stay transparent. Colour bits are kept, and
        // the input bitmap is left as it was.
        Bitmap bitmap = target.copy(Bitmap.Config.ARGB_8888, true);
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int alphaChannel = (pixels[y * width + x]);
                // An unsigned shift reads the top byte as 0-255, so an opaque pixel gives 255
                // rather than a negative number.
                alphaChannel = (alphaChannel >>> 24);
                if (alphaChannel != 0) {
                    alphaChannel -= alpha;
                    if (alphaChannel < 0) {
                        alphaChannel = 0;
                    }
                }
                alphaChannel <<= 24;
                int rgbValue = (pixels[y * width + x]);
                // Shifting left and then unsigned-right by 8 clears the alpha byte and keeps the
                // 24 RGB bits.
                rgbValue = (rgbValue << 8);
                rgbValue = (rgbValue >>> 8);
                // The alpha part and the RGB part share no bits, so XOR acts as OR and rebuilds
                // the pixel.
                pixels[y * width + x] = alphaChannel ^ rgbValue;
            }
        }

        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /**
    * 1文字あたりのドットで幅と高さが決まる文字の場合、引数に文字の幅・高さに設定可な最大のフォントサイズを返す
    *
    * @param  target　計算に用いる文字列
    * @param  width　 文字を収めたい幅
    * @param  height　文字を収めたい高さ
    * @param  tester 計測に使う Paint のインスタンス
    * @return int サイズ
    */

    private static final int MIN_FONT_SIZE = 2;
    private static final int MAX_FONT_SIZE = 72;

    /**
     * Tries the even sizes from 72 down to 4 and returns the first one whose ascent plus descent
     * fits height and whose measured text width fits width. The Paint keeps the last size tried.
     */
    public static final int fontTestXY(String target, final int width, final int height, final Paint tester) {
        for ( int size=MAX_FONT_SIZE; size > MIN_FONT_SIZE; size-=2 ) {
            tester.setTextSize(size);
            Paint.FontMetrics fontMetrics =   tester.getFontMetrics();
            if (height >= (int) (Math.abs(fontMetrics.ascent) + fontMetrics.descent)) {
                if (width >= tester.measureText(target)) {
                    return size;
                }
            }
        }
        // Reached only when no size from 72 to 4 fits.
        return 12;
    }

    /**
     * All of these accessors use the default SharedPreferences of ctx_target. Getters return null,
     * or -1 for numbers, when a key has never been written, and setters use commit, which writes
     * synchronously on the calling thread.
     */
    public static String getName()
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx_target);
        return sp.getString(NAME_KEY, null);
    }

    public static void setName(String name)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx_target);
        sp.edit().putString(NAME_KEY, name).commit();
    }

    public static boolean getFinishingResetFlag()
    {
        return finishingResetFlag;
    }

    public static void setFinishingResetFlag(boolean flag)
    {
        finishingResetFlag = flag;
    }

    public static boolean getDebugMode()
    {
        return debugMode;
    }

    public static void setDebugMode(boolean Mode)
    {
        debugMode = Mode;
    }

    /**
     * The -1 default signals that nothing has been stored; callers wanting a usable time have to
     * substitute WAIT_TIME_DEFAULT themselves.
     */
    public static int getWaitTime()
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx_target);
        return sp.getInt(WAIT_TIME_KEY, -1);
    }

    public static void setWaitTime(int waitTime)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx_target);
        sp.edit().putInt(WAIT_TIME_KEY, waitTime).commit();
    }

    public static String getCameraSSID()
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx_target);
        return sp.getString(CAMERA_SSID_KEY, null);
    }

    public static void setCameraSSID(String ssid)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx_target);
        sp.edit().putString(CAMERA_SSID_KEY, ssid).commit();
    }

    public static long getCameraPhotoViewerVersion()
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx_target);
        return sp.getLong(CAMERA_PHOTO_VIEWERE_VERSION_KEY, -1);
    }

    public static void setCameraPhotoViewerVersion(long version)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx_target);
        sp.edit().putLong(CAMERA_PHOTO_VIEWERE_VERSION_KEY, version).commit();
    }

    public static long getCameraGPSSetVersion()
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx_target);
        return sp.getLong(CAMERA_GPS_SET_VERSION_KEY, -1);
    }

    public static void setCameraGPSSetVersion(long version)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx_target);
        sp.edit().putLong(CAMERA_GPS_SET_VERSION_KEY, version).commit();
    }

    /**
     * The key comes from ParseManager's camera-product channel entry, so this value shares its key
     * with that class.
     */
    public static void setChannelCameraProduct(String channel)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx_target);
        sp.edit().putString(ParseManager.CHANNEL_KEY.CAMERA_PRODUCT.getChannel(), channel).commit();
    }

    public static String getChannelCameraProduct()
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx_target);
        return sp.getString(ParseManager.CHANNEL_KEY.CAMERA_PRODUCT.getChannel(), null) ;
    }

    /**
     * Generic string accessors: any key can be used, including the keys of the named accessors
     * above.
     */
    public static void setStringValueToPreference(String key, String value)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx_target);
        sp.edit().putString(key, value).commit();

    }

    public static String getStringValueFromPreference(String key)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx_target);
        return sp.getString(key, null);
    }

    /**
     * 画像データをresizedWidthで指定した大きさに指定するためのメソッド
     * とりあえずメモリに乗せるのはByte型のみにしたい
     *
     * @param data        画像データ
     * @param dataSize    画像データのサイズ
     * @param resizedWidth 短い方の幅
     */
    public static Bitmap resizedImage(byte[] data, int dataSize, int resizedWidth) {

        //画像のサイズを取得
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first decode reads only the dimensions into outWidth and outHeight, without
        // allocating pixels, so bmp is null at this point.
        options.inJustDecodeBounds = true;
        Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, dataSize, options);

        //画像のリサイズ
        //少しでも多くのメモリが確保できるようにするためのclippingをしない
        //設定を呼び出し側からしなくていいように,resizedWidthを短い幅を設定するようにしなくてはいけない
        final int minSize = Math.min(options.outWidth / resizedWidth, options.outHeight / resizedWidth);
        // The sample size is the smaller of the two side ratios, so the shorter side stays at
        // least resizedWidth: 4000 x 3000 with resizedWidth 160 gives min(25, 18) = 18. Ratios
        // below 1 are raised to 1, so small images decode at full size. resizedWidth must be
        // non-zero.
        final int scaleByMinSize = minSize < 1 ? 1 : minSize;

        // inJustDecodeBounds must be reset before the second decode, or it would again return only
        // bounds.
        options.inJustDecodeBounds = false;
        options.inSampleSize = scaleByMinSize;
        bmp = BitmapFactory.decodeByteArray(data, 0, dataSize, options);

        return bmp;
    }

    /**
     * 画像を端で指定した大きさに切り抜くための処理
     *
     * @param data        画像データ
     * @param dataSize    画像データ数
     * @param resizedWidth 短い方の幅
     */
    public static Bitmap getResizedThumbnail(byte[] data, int dataSize, int resizedWidth, int rotate) {

        //縮小されたサムネイルの取得
        Bitmap bmp = resizedImage(data, dataSize, resizedWidth);

        //画像の大きさ　長さ or　幅
        final int sThumbWidth = bmp.getWidth();
        // data must decode to a bitmap here, because its width and height are read without a null
        // check.
        final int sThumbHeight = bmp.getHeight();

        //短い辺の長さの算出　長さ or　幅
        final int shortWidth = Math.min(sThumbWidth, sThumbHeight);


        //extend_numに乗ずることによって最終的なサムネイルのサイズが決まる
        final float extendNum = (float) resizedWidth / shortWidth;

        //画像の拡大，回転のためのmatrix
        Matrix matrix = new Matrix();
        // The bitmap is cropped to its centred square, and the matrix scales that square's side to
        // resizedWidth and then rotates it, giving a resizedWidth-square thumbnail. A 250 x 187
        // decode with resizedWidth 160 crops 187 x 187 and scales it by 160 / 187.
        matrix.postScale(extendNum, extendNum);
        matrix.postRotate(rotate);

        //切り抜くための始点の変数
        int startW = 0;
        int startH = 0;

        // The longer side is trimmed equally from both ends; for 250 x 187 the crop starts at x =
        // (250 - 187) / 2 = 31.
        if (sThumbWidth > sThumbHeight) {
            startW = (sThumbWidth - sThumbHeight) / 2;
        } else {
            startH = (sThumbHeight - sThumbWidth) / 2;
        }

        //画像の切り抜き
        Bitmap resizedThumb = Bitmap.createBitmap(bmp, startW, startH, shortWidth, shortWidth, matrix, true);
        // The intermediate decode is recycled once the cropped copy exists, freeing its pixel
        // memory.
        if (bmp != null && !bmp.isRecycled()) {
            bmp.recycle();
        }

        return resizedThumb;
    }

    /**
     * Maps the camera SDK's orientation codes to degrees for Matrix and imageShadow; any unknown
     * code is treated as 0.
     */
    public static int getRotate(int orientation) {
        int rotate;
        switch(orientation){
            case ControlFFIR.SDK_ORIENTATION_90:
                rotate = 90;
                break;
            case ControlFFIR.SDK_ORIENTATION_180:
                rotate = 180;
                break;
            case ControlFFIR.SDK_ORIENTATION_270:
                rotate = 270;
                break;
            case ControlFFIR.SDK_ORIENTATION_0:
            default:
                rotate = 0;
                break;
        }
        return rotate;
    }

    /**
     * AndroidデバイスのGSP機能の有効・無効を返すメソッド
     *
     * @return AndroidデバイスのGPS機能が有効かどうかを返します　有効ならtrue 無効ならfalse
     */
    public static boolean isGpsServiceEffectively(Activity activity) {
        // システムのロケーション情報を管理するオブジェクトを取得
        final LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        //GPSプロバイダーの情報を取得
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * 画像の受信状態と受信履歴を更新する
     */
    public static void updateImageStatusReceived(int position, String filename, String dateTime, int dataSizeThumbnail) {

        // 最新の画像の受信状態を更新
        DrawImageStateManager manager = DrawImageStateManager.getInstance();
        // A position without a state entry is skipped, but the receive history is still written.
        DrawImageStateManager.DrawImageState state = manager.get(position);
        if (state != null) {
            state.isReceived = true;
            state.isSelected = false;
        }

        // The same filename, date and thumbnail size always give the same key, so receiving an
        // image again updates its row instead of adding another.
        final String key = createKey(filename, dateTime, dataSizeThumbnail);

        CopyHistoryDB db = CopyHistoryDB.getInstance(ctx_target);
        // The Cursor from db.exists is closed in finally whichever branch runs; moveToFirst
        // returning true means a row with this key is present.
        final Cursor cursor = db.exists(key);
        try {
            if (cursor.moveToFirst()) {
                // キーが存在する場合、更新時刻を更新する。
                db.update(key, new Date());
                writeLog("画像の受信履歴", "更新 key = " + key);
            } else {
                // キーが存在しない場合、新規挿入する
                db.insert(key);
                writeLog("画像の受信履歴", "追加 key = " + key);
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Plain concatenation with no separators; String.valueOf turns a null filename into "null".
     * "A.JPG", "T" and 512 give "A.JPGT512".
     */
    public static String createKey(String filename, String dateTime, int dataSizeThumbnail) {
        return new StringBuilder(String.valueOf(filename)).append(dateTime).append(dataSizeThumbnail).toString();
    }

    // DSC SDKのコールバックで通知されるメッセージに対応するログを出力する。
    public static void callbackWriteLog(String Tag, int what) {
        // Logs the name of each known SDK event constant; anything else is logged with its number
        // so unexpected codes still show up.
        switch (what) {
            case ControlFFIR.SDK_EVENTTYPE_ADDIMAGE:
                writeLog(Tag, "SDK_EVENTTYPE_ADDIMAGE");
                break;
            case ControlFFIR.SDK_EVENTTYPE_SEARCHING:
                writeLog(Tag, "SDK_EVENTTYPE_SEARCHING");
                break;
            case ControlFFIR.SDK_EVENTTYPE_SEARCH_COMPLETE:
                writeLog(Tag, "SDK_EVENTTYPE_SEARCH_COMPLETE");
                break;
            case ControlFFIR.SDK_EVENTTYPE_RECEIVING:
                writeLog(Tag, "SDK_EVENTTYPE_RECEIVING");
                break;
            case ControlFFIR.SDK_EVENTTYPE_RECEIVE_COMPLETE:
                writeLog(Tag, "SDK_EVENTTYPE_RECEIVE_COMPLETE");
                break;
            case ControlFFIR.SDK_EVENTTYPE_IMAGE_VIEW:
                writeLog(Tag, "SDK_EVENTTYPE_IMAGE_VIEW");
                break;
            case ControlFFIR.SDK_EVENTTYPE_GET_CAMERA_MODE:
                writeLog(Tag, "SDK_EVENTTYPE_GET_CAMERA_MODE");
                break;
            case ControlFFIR.SDK_EVENTTYPE_CAMERA_REQUEST_GPS:
                writeLog(Tag, "SDK_EVENTTYPE_CAMERA_REQUEST_GPS");
                break;
            case ControlFFIR.SDK_EVENTTYPE_SET_GPSINFO:
                writeLog(Tag, "SDK_EVENTTYPE_SET_GPSINFO");
                break;
            case ControlFFIR.SDK_EVENTTYPE_CAMERA_DISCONNECT:
                writeLog(Tag, "SDK_EVENTTYPE_CAMERA_DISCONNECT");
                break;
            case ControlFFIR.SDK_EVENTTYPE_ERROR:
                writeLog(Tag, "SDK_EVENTTYPE_ERROR");
                break;
            default:
                writeLog(Tag, "アプリ内のコールバック Number=" + what);
                break;
        }
    }

    // ImageInformation（カメラから取得した画像情報）のログ出力
    public static void imageInformationWriteLog(String tag, ImageInformation info) {
        // A null info is ignored; otherwise all fields go out as one debug line through writeLog.
        if (info == null) {
            return;
        }

        StringBuilder strInfo = new StringBuilder();

        strInfo.append("[ImageInformation]");
        strInfo.append(" strInternalName = ").append(info.strInternalName);
        strInfo.append(", format = ").append(info.format);
        strInfo.append(", formatThumbnail = ").append(info.formatThumbnail);
        strInfo.append(", dataSize = ").append(info.dataSize);
        strInfo.append(", dataSizeThumbnail = ").append(info.dataSizeThumbnail);
        strInfo.append(", pixelWidth = ").append(info.pixelWidth);
        strInfo.append(", pixelHeight = ").append(info.pixelHeight);
        strInfo.append(", pixelWidthThumbnail = ").append(info.pixelWidthThumbnail);
        strInfo.append(", pixelHeightThumbnail = ").append(info.pixelHeightThumbnail);
        strInfo.append(", orientation = ").append(info.orientation);
        writeLog(tag, strInfo.toString());
    }

    /**
     * Sums file lengths recursively. A null argument logs and gives 0, and a directory whose
     * listFiles returns null adds 0.
     */
    static public long DirectorySize(File f) throws java.io.IOException {
        long size = 0;
        if(f == null) {
            writeLog("フォルダサイズ取得", "フォルダがない");
        } else if(f.isDirectory()) {
            File[] files = f.listFiles();
            if ( files != null ) {
                for(int i = 0; i < files.length; i++) {
                    size += DirectorySize(files[i]);
                }
            }
        }
        else {
            size = f.length();
        }
        return size;
    }

    /**
     * Asks the media scanner to index one file. Connecting in the constructor starts the chain:
     * onMediaScannerConnected scans the stored path, and onScanCompleted disconnects. Each
     * instance handles a single file.
     */
    public static class MediaScannerNotifier implements MediaScannerConnection.MediaScannerConnectionClient {
        private MediaScannerConnection mConnection;
        private String  mPath;
        private String  mMimeType;
        private Handler mHandler;

        public MediaScannerNotifier(Context context, String path, String mimeType) {
            mPath       = path;
            mMimeType   = mimeType;
            mConnection = new MediaScannerConnection(context, this);
            mConnection.connect();
        }
        /**
         * With a Handler, completion also sends EVENTTYPE_ACTIVITY_FINISH to it.
         */
        public MediaScannerNotifier(Context context, String path, String mimeType, Handler handler) {
            mPath       = path;
            mMimeType   = mimeType;
            mHandler    = handler;
            mConnection = new MediaScannerConnection(context, this);
            mConnection.connect();
        }

        @Override
        public void onMediaScannerConnected() {
            mConnection.scanFile(mPath, mMimeType);
        }

        @Override
        public void onScanCompleted(String path, Uri uri) {
            // Disconnect runs before the message is sent, and the Handler receives only the what
            // code, not the path or Uri.
            mConnection.disconnect();
            if (mHandler != null) {
                Message msg = Message.obtain();
                msg.what = PhotoGateUtil.EVENTTYPE_ACTIVITY_FINISH;
                mHandler.sendMessage(msg);
            }
        }
    }

    /**
     * 言語環境を取得しアプリ内で管理するチャンネル値を返す
     *
     * @param context コンテキスト
     * @return チェック結果
     */
    public static String getLanguageChannel(Context context) {
        // Maps the device locale's language to a channel name, falling back to English when no
        // entry matches.
        String channel = null;
        String language = context.getResources().getConfiguration().locale.getLanguage();

        for (LanguageAndChannel languageAndChannel : LanguageAndChannel.values()) {
            if (language.equals(languageAndChannel.getLanguage())) {
                //中国語は国によって異なるため
                if (!(language.equals(LanguageAndChannel.CHINESE.getLanguage()) && context.getResources().getConfiguration().locale.getCountry().equals("TW"))) {
                    // For zh the channel is set only when the country is not TW, so a zh-TW locale
                    // leaves channel null and ends up with the English channel below.
                    channel = languageAndChannel.getChannel();
                }
                // The loop stops at the first matching language, whether or not a channel was set.
                break;
            }
        }

        if(channel == null){
            channel = LanguageAndChannel.ENGLISH.getChannel();
        }

        return channel;
    }

    /**
     * channel must be non-null; it is compared exactly and case-sensitively with the channel
     * names, such as "Japanese".
     */
    public static boolean isLanguageChnnel(String channel) {
        boolean isLanguageChannel = false;

        for (LanguageAndChannel languageAndChannel : LanguageAndChannel.values()) {
            if (channel.equals(languageAndChannel.getChannel())) {
                isLanguageChannel = true;
                break;
            }
        }
        return isLanguageChannel;
    }

    /**
     * Pairs a locale language code with its channel name; the private getters are still callable
     * from PhotoGateUtil because the enum is nested inside it.
     */
    public enum LanguageAndChannel {
        JAPANESE("ja", "Japanese"),
        FRENCH("fr", "French"),
        GERMAN("de", "German"),
        SPANISH("es", "Spanish"),
        ITALIAN("it", "Italian"),
        CHINESE("zh", "Chinese"),
        KORIAN("ko", "Korean"),
        PORTUGUESE("pt", "Portuguese"),
        RUSSIAN("ru", "Russian"),
        ENGLISH("en", "English");

        private String language;
        private String channel;

        LanguageAndChannel(String language, String channel) {
            this.language = language;
            this.channel = channel;
        }

        private String getLanguage() {
            return this.language;
        }

        private String getChannel() {
            return this.channel;
        }
    }

    /**
     * 保存ファイルの拡張子がJPGかどうか判定する
     *
     * @param saveFileName ファイル名
     */
    public static boolean isJpegFile(String saveFileName) {
        // A case-sensitive substring test, so "a.jpg" and "a.jpg.tmp" match but "A.JPG" does not.
        return saveFileName.contains(JPG_EXTENTION);
    }

    /**
     * short配列をStringに変換するメソッド
     *
     * @param data short配列のBuffer
     */
    public static String chageShortToString(short[] data) {
        // Reads shorts up to the first zero, splits each into two big-endian bytes and decodes
        // them as UTF-16. For example, {0x0041, 0x0042, 0} gives "AB". An empty result or an
        // exception gives null.
        String convertStr = null;
        try {
            ArrayList<Byte> byteArray = new ArrayList<>();
            byte[] tmpConvertdata;
            for (int i = 0; i < data.length; i++) {
                if ( data[i] == 0) {
                    break;
                }
                tmpConvertdata = convertShortTobyte(data[i]);
                // Index i * 2 always equals the current list size, so both adds append to the end.
                byteArray.add(i * 2, tmpConvertdata[0]);
                byteArray.add((i * 2) + 1, tmpConvertdata[1]);
            }

            if (byteArray.size() != 0) {
                byte[] convertData = new byte[byteArray.size()];
                for (int i = 0; i < byteArray.size(); i++) {
                    convertData[i] = byteArray.get(i);
                }
                // Java's UTF-16 decoder assumes big-endian when no byte-order mark is present,
                // which matches the byte order written by convertShortTobyte.
                convertStr = new String(convertData, "UTF16");
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return convertStr;
    }

    /**
     * shortをbyte型の配列に変換する
     *
     * @param data 変換するデータ
     * @return バイト数分の配列
     */
    private static byte[] convertShortTobyte(short data) {
        // Short.SIZE / 8 is 2 bytes, and ByteBuffer is big-endian by default, so 0x1234 gives
        // {0x12, 0x34}.
        ByteBuffer buffer = ByteBuffer.allocate(Short.SIZE / 8);
        byte[] byteData = new byte[Short.SIZE / 8];
        // rewind moves the position back to 0 so that the following get reads the two bytes just
        // written.
        buffer.putShort(data).rewind();
        buffer.get(byteData);
        return byteData;
    }

    /**
     * SDKvarsion LongToHex
     */
    static public String getLongToHexStr(long code){
        // Pads with eight zeros and keeps the last eight hex digits: 0x1A2B gives "0x00001a2b".
        // Digits above the lowest eight are dropped, and the letters are lowercase.
        String verStr = String.format("%s%s", "00000000", Long.toHexString(code));
        return String.format("0x%s", verStr.substring(verStr.length() - 8));
    }

    /**
     * Appends timestamped lines to a text file at the external storage root, opening and closing
     * the file on each call.
     */
    private static class SdLog {
        private static final String LOGDIR = Environment.getExternalStorageDirectory().getPath() + "/";  // ログを保存するディレクトリ
        private static final String SDFILE = LOGDIR + "PhotoGateLog.txt";                                // ログを保存するファイル名
        private static final boolean enable = true;
        public static void put(String message) {
            if (!enable) {
                return;
            }
            FileOutputStream file = null;
            try {
                // Append mode keeps earlier entries, so the file grows across runs.
                file = new FileOutputStream(SDFILE, true);
                BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(file,"UTF-8"));
                Date now = new Date();
                // The deprecated Date getters count years from 1900 and months from 0, hence the
                // corrections. Fields are not zero-padded, so 9:05:03 prints as 9:5:3.
                bw.append( (now.getYear() + 1900) + "/"
                          + (now.getMonth() + 1)  + "/"
                          + (now.getDate())       + " "
                          + (now.getHours())      + ":"
                          + (now.getMinutes())    + ":"
                          + (now.getSeconds())
                          + "\t" + message + "\n" );
                // Closing the writer flushes the buffered line to the file; the finally block
                // closes only the underlying stream and would not flush the BufferedWriter.
                if (bw != null) {
                    bw.close();
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // A failed write still closes the file.
                if (file != null) {
                    try {
                        file.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Andoroid5.0以上(新Permission)を判断するメソッド
     */
    public static boolean isOverLollipop() {
        // Lollipop is API level 21, so this is true on 21 and above.
        return Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT;
    }
}
