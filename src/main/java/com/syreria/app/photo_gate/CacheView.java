/*
 * Caches item views by integer key, normally a list position, and trims the cache when it grows.
 * set prunes entries far from the key being stored once the map holds more than MAX_CACHE_NUM
 * entries, recycling their bitmaps. clear drops every entry, recycling bitmaps unless told not to.
 */
package com.syreria.app.photo_gate;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import java.util.ArrayList;
import java.util.HashMap;

public class CacheView {

    /**
     * With 100, an entry survives pruning only when its key is within 49 of the key being set.
     */
    private static final int MAX_CACHE_NUM = 100;

    private HashMap<Integer, CustomItemView> cache = new HashMap<Integer, CustomItemView>();

    public CacheView() {
    }

    public CustomItemView get(int key) {
        CustomItemView result = null;
        if (cache.containsKey(key)) {
            result = cache.get(key);
        }
        return result;
    }

    public void set(int key, CustomItemView value) {
        //キーが0の場合は残しておく
        if (cache.size() > MAX_CACHE_NUM) {
            // Pruning starts only once the map holds 101 entries, and key 0 never triggers it but
            // is still stored. Example: setting key 200 keeps keys 151 to 249, drops the rest, and
            // then puts the new entry.
            if (key != 0) {
                remove(key);
            }
        }
        cache.put(key, value);
    }

    private void remove(int key) {
        // キャッシュサイズが指定数（MAX_CACHE_NUM）を超えたら
        // 現在表示しているキーから±(MAX_CACHE_NUM / 2 - 1)の範囲以外の
        // キャッシュを削除する。
        ArrayList<Integer> removeKeyList = new ArrayList<Integer>();

        //キャッシュキーループ
        for (int keyByCache : cache.keySet()) {
            //キーが範囲内（現在のキーからの差 <= MAX_CACHE_NUM / 2 - 1）の場合は処理しない
            if (keyByCache >= key - (MAX_CACHE_NUM / 2 - 1) && keyByCache <= key + (MAX_CACHE_NUM / 2 - 1)) {
                continue;
            }

            removeKeyList.add(keyByCache);
        }

        //削除対象リストループ
        for (int keyByRemove : removeKeyList) {
            //削除対象キー取得

            PhotoGateUtil.writeLog("CacheView remove", "key=" + keyByRemove);

            //キャッシュからキーを取得
            CustomItemView item = cache.get(keyByRemove);   //必ずnullでないはず

            //　★★★Bitmapのリサイクル
            CustomImageView imageView = item.m_ImageView;
            if (imageView != null) {
                if (imageView.getDrawable() != null) {
                    // Assumes the drawable is a BitmapDrawable; any other drawable type fails this
                    // cast.
                    Bitmap bmp = ((BitmapDrawable) imageView.getDrawable()).getBitmap();

                    //ImageViewから、Imageを削除する
                    imageView.setImageDrawable(null);
                    if (bmp != null && !bmp.isRecycled()) {
                        // The view is always detached from its bitmap, but the bitmap is recycled
                        // only when the view's count is exactly 1, and the count then drops to 0.
                        if (imageView.recycleBmpCount == 1) {
                            imageView.recycleBmpCount--;

                            PhotoGateUtil.writeLog("CacheView remove", "recycle前 key="+keyByRemove);

                            bmp.recycle();

                            PhotoGateUtil.writeLog("CacheView remove", "recycle後 key="+keyByRemove);
                        }
                    }
                }

            }

            //キャッシュからキー情報を削除
            cache.remove(keyByRemove);
        }
    }

    //全てのキャッシュを削除
    public void clear(boolean isThread) {
        // 削除対象リスト
        ArrayList<Integer> removeKeyList = new ArrayList<Integer>();

        //キャッシュキーループ
        for (int keyByCache : cache.keySet()) {
            //キャッシュキー取得
            removeKeyList.add(keyByCache);
        }

        PhotoGateUtil.writeLog("CacheView", "キャッシュ削除件数 " + removeKeyList.size());

        PhotoGateUtil.writeNativeHeapLog("CacheView 削除");

        //削除対象リストループ
        for (int keyByRemove : removeKeyList) {
            //削除対象キー取得

            //キャッシュからキーを取得
            CustomItemView item = cache.get(keyByRemove);   //必ずnullでないはず

            // With isThread true, no view or bitmap is touched and only the map entries go;
            // otherwise every attached bitmap is recycled, without the count check used when
            // pruning.
            if (!isThread) {
                //　★★★Bitmapのリサイクル
                CustomImageView image = item.m_ImageView;
                if (image != null) {
                    if (image.getDrawable() != null) {
                        Bitmap bmp = ((BitmapDrawable) image.getDrawable()).getBitmap();

                        //ImageViewから、Imageを削除する
                        image.setImageDrawable(null);
                        if (bmp != null && !bmp.isRecycled()) {

                            bmp.recycle();

                        }
                    }

                }
            }


            //キャッシュからキー情報を削除
            cache.remove(keyByRemove);
        }

        cache.clear();
    }

    public void clear() {
        clear(false);
    }
}
