/*
 * Holds thumbnail information by list position in a static map and keeps thumbnail files on disk.
 * Each file's path is recorded in the cache table under a key built from the image's internal
 * name, capture time and thumbnail size. setImageInfo fills the map, and getImage uses a
 * position's information to build the key, look up the file and decode it scaled toward the view
 * width. setImage saves a new file, inserts or updates its row, then deletes the oldest files
 * while a running byte total exceeds the limit.
 */
package com.syreria.app.photo_gate;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.syreria.app.photo_gate.CacheDataDB.CacheColumn;
import com.syreria.app.photo_receiver.ImageInformation;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;

/**
 * キャッシュイメージ保持クラス。
 */
public class CacheImage {

    // サムネイル画像情報マップ (key:位置、value:画像情報)
    private static HashMap<Integer, ImageInformation> m_CacheInfo =
            new HashMap<Integer, ImageInformation>();
    /**
     * Width in pixels that getImage scales toward; it must be set to a positive value before
     * getImage runs, since both sample ratios divide by it.
     */
    public static int m_ViewWidth;

    //現在のキャッシュサイズ（単位：バイト、未取得時は-1）
    private static long m_CacheSize = -1;
    //キャッシュに利用するサイズの最大値（単位：バイト）
    private static long CACHE_SIZE_LIMIT = 30 * 1024 * 1024;

    /**
     * 画像情報取得
     * @param pos position
     * @return ImageInformation
     */
    public static ImageInformation getInfo(int pos) {

        ImageInformation ii = null;

        // Returns null both when the position was never set and when it was set to null.
        if (m_CacheInfo.containsKey(pos)) {
            ii = m_CacheInfo.get(pos);
        }
        return ii;
    }

    /**
     * キャッシュ画像取得
     *
     * @param context context
     * @param pos     position
     * @return Bitmap
     */
    public static Bitmap getImage(Context context, int pos) {
        Bitmap image     = null;

        //位置から画像情報を取得
        ImageInformation ii = null;
        if (m_CacheInfo.containsKey(pos)) {
            ii = m_CacheInfo.get(pos);
        }

        //InformationがnullならImage取得不可
        if (ii == null) {
            return image;
        }

        //ImageInformationオブジェクトのキー項目をキーに、まずDB（キャッシュ管理テーブル）を検索する。
        //Key取得
        String key = PhotoGateUtil.createKey(
                ii.strInternalName, ii.strCaptureDateTime, ii.dataSizeThumbnail);

        PhotoGateUtil.writeLog("CacheImage.getImage", "key = " + key);

        //DBから取得
        CacheDataDB db = CacheDataDB.getInstance(context);
        // Only rows with a non-null file name count; with no match the method returns null before
        // touching any file.
        Cursor c = db.existsFile(key);
        //レコードが存在したらファイルを読み込む
        // DB(キャッシュ管理テーブル)
        String filename = null;
        try {
            if (c.moveToFirst()) {
                PhotoGateUtil.writeLog("CacheImage.getImage", "検索 見つかった");
                filename = c.getString(c.getColumnIndex(CacheColumn.NAME));
            } else {
                PhotoGateUtil.writeLog("CacheImage.getImage", "検索 見つからなかった");
                return null;
            }
        } finally {
            c.close();
        }

        PhotoGateUtil.writeLog("CacheImage.getImage", "filename = " + filename);

        // The existence check below only logs, and decoding goes ahead either way; a file that
        // cannot be decoded ends in the null return after the full decode.
        File tempFile = new File(filename);
        //ファイル存在チェック
        if (tempFile.exists()) {
            PhotoGateUtil.writeLog("CacheImage.getImage", "ファイル存在する");
        } else {
            PhotoGateUtil.writeLog("CacheImage.getImage", "ファイル存在しない");
        }

        // 画像のサイズを取得
        // BitmapFactory.Optionsにtrueを設定することでデコードをせずに画像サイズの取得ができる
        BitmapFactory.Options options = new BitmapFactory.Options();

        //画像サイズ取得のみ
        options.inJustDecodeBounds = true;
        //オプションに対する設定を反映
        BitmapFactory.decodeFile(filename, options);

        //画像のサイズをよむ
        PhotoGateUtil.writeLog("CacheImage.getImage", "options.outWidth = " + options.outWidth);
        PhotoGateUtil.writeLog("CacheImage.getImage", "options.outHeight = " + options.outHeight);

        //縦幅と横幅のうち、Viewの幅との比率が小さい方でサンプルサイズを決定
        int widthSample = options.outWidth / m_ViewWidth;
        // Both dimensions are divided by the view width and the smaller ratio is used, so the
        // shorter side is the one fitted. Example: 1600x1200 with m_ViewWidth 400 gives 4 and 3,
        // so sampleSize is 3; a 300-pixel image gives 0, which is raised to 1 so it loads at full
        // size.
        int heightSample = options.outHeight / m_ViewWidth;
        int sampleSize = Math.min(widthSample, heightSample);
        if (sampleSize < 1) {
            sampleSize = 1;
        }

        // 画像のロード
        // BitmapFactory.Optionsにfalseを設定することで画像をデコードをして読み込む
        options.inJustDecodeBounds = false;

        // 適した画像のサンプルサイズをセットする
        options.inSampleSize = sampleSize;

        PhotoGateUtil.writeLog("CacheImage.getImage", "サムネイルを1/" + sampleSize + "で読み込み");

        // With inJustDecodeBounds now false, this decode allocates the Bitmap at the chosen sample
        // size.
        image = BitmapFactory.decodeFile(filename, options);// 画像ファイルからロード
        if (image == null) {
            PhotoGateUtil.writeLog("CacheImage.getImage", "Bitmap取得失敗");
            return null;
        }
        PhotoGateUtil.writeLog("CacheImage.getImage",
                "Viewの幅 = "+m_ViewWidth+", 画像 横 = "+image.getWidth()+" 縦 = "+image.getHeight());

        // JPEG圧縮（結果は使用しない）
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            image.compress(Bitmap.CompressFormat.JPEG, 100, bos);
        } finally {
            try {
                bos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return image;
    }

    /**
     * 画像情報を設定
     *
     * @param pos   position
     * @param ii    ImageInformation
     */
    public static void setImageInfo(int pos, ImageInformation ii) {
        m_CacheInfo.put(pos, ii);
    }

    /**
     * 画像情報取得
     *
     * @param pos position
     * @return ImageInformation
     */
    public static ImageInformation getImageInfo(int pos) {
        ImageInformation ii = null;

        if (m_CacheInfo.containsKey(pos)) {
            ii = m_CacheInfo.get(pos);
        }
        return ii;
    }

    /**
     * Saves a thumbnail file, records it under the image's key, and keeps the cache directory's
     * total size within CACHE_SIZE_LIMIT by evicting the oldest entries.
     */
    public static void setImage(Context context, int pos, ImageInformation ii, byte[] data, int dataSize) {

        try {
            // The directory is measured only while the total is still -1. After that, the total is
            // kept current by adding each saved file and subtracting each deleted one.
            if (m_CacheSize < 0) {
                m_CacheSize = PhotoGateUtil.DirectorySize(context.getCacheDir());
            }
        } catch (IOException e) {
            e.printStackTrace();
            PhotoGateUtil.writeLog("フォルダサイズ取得", e);
        }

        //①ファイルに書き込み
        String outputFilePath = PhotoGateUtil.saveThumbnailFile(data, dataSize);

        //キャッシュサイズ再計算
        m_CacheSize += (new File(outputFilePath)).length();

        //②挿入　もしくは更新
        //Keyを作成
        String key = PhotoGateUtil.createKey(
                ii.strInternalName, ii.strCaptureDateTime, ii.dataSizeThumbnail);

        PhotoGateUtil.writeLog("CacheImage.setImage", "key = " + key);

        CacheDataDB db = CacheDataDB.getInstance(context);
        // A key already present gets its file name and timestamp replaced, which makes it the
        // newest entry; otherwise a new row is added.
        Cursor c = db.exists(key);
        //レコード存在したらUPDATE、なければINSERT
        try {
            if (c.moveToFirst()) {
                db.update(key, outputFilePath);
                PhotoGateUtil.writeLog("CacheImage.setImage", "更新 key = " + key);
            } else {
                db.insert(key, outputFilePath);
                PhotoGateUtil.writeLog("CacheImage.setImage", "追加 key = " + key);
            }
        } finally {
            c.close();
        }

        //キャッシュサイズ監視
        PhotoGateUtil.writeLog("フォルダサイズ取得", "フォルダサイズ " + (m_CacheSize / 1024) + "[KB]");

        //限界まで最古から削除
        while (m_CacheSize > CACHE_SIZE_LIMIT) {
            //一番古いファイルを削除
            //最古のレコードの存在チェック
            Cursor cc = db.existsOldest();
            try {
                // Each pass takes the row with the smallest registration time. Example: with the
                // limit at 31,457,280 bytes and a total of 31,600,000, deleting one 200,000-byte
                // file brings the total to 31,400,000 and the loop stops.
                if (cc.moveToFirst()) {

                    // ファイル削除
                    String name = cc.getString(cc.getColumnIndex(CacheColumn.NAME));
                    // A missing oldest file only loses its row, so eviction goes on with the next
                    // one. An undeletable one ends the whole method, leaving its row and the
                    // running total as they are.
                    File tempFile = new File(name);

                    // ファイル存在チェック
                    if (!tempFile.exists()) {
                        PhotoGateUtil.writeLog("ファイルが存在しない", tempFile.getAbsolutePath());
                        // Removes every row with that key; no file was deleted, so the total is
                        // not reduced.
                        db.deleteOldest(cc.getString(cc.getColumnIndex(CacheColumn.KEY)));
                        continue;
                    }

                    // ファイル長保持
                    long tempSize = tempFile.length();

                    // ファイル削除
                    if (!tempFile.delete()) {
                        PhotoGateUtil.writeLog("ファイル削除失敗", tempFile.getAbsolutePath());
                        return;
                    }
                    PhotoGateUtil.writeLog("ファイル削除成功", tempFile.getAbsolutePath());

                    // DB情報削除
                    String delKey = cc.getString(cc.getColumnIndex(CacheColumn.KEY));
                    int delCount = db.deleteOldest(delKey);
                    PhotoGateUtil.writeLog("削除したファイルDB情報", "削除件数 "+delCount+"件");

                    // キャッシュサイズから削除
                    if (delCount > 0) {
                        // The size is subtracted only when a row was removed; with a zero count
                        // the file is gone, but the total still counts it.
                        m_CacheSize = m_CacheSize - tempSize;
                    }

                } else {
                    PhotoGateUtil.writeLog("最古のファイル", "ファイルが存在しない");
                    // With no oldest row, eviction stops even though the total is still over the
                    // limit.
                    break;
                }

            } finally {
                cc.close();
            }

            PhotoGateUtil.writeLog("ファイル削除", "フォルダサイズ " + (m_CacheSize / 1024) + "[KB]");
        }
    }

    /**
     * 画像情報の件数取得
     *
     * @return 件数
     */
    public static int getCount() {
        return m_CacheInfo.size();
    }

    /**
     * 画像情報マップクリア
     */
    public static void clear() {
        m_CacheInfo.clear();
    }

}
