/*
 * An image view that also carries a file size and a movie flag for the item it shows, and logs,
 * rather than throws, any exception raised while drawing.
 */
package com.syreria.app.photo_gate;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CustomImageView extends ImageView{
    public int recycleCount = 0;
    public int recycleBmpCount = 0;

    private long fileSize = 0;
    private boolean isMovie = false;

    public CustomImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CustomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomImageView(Context context) {
        super(context);
    }

    public long getFileSize(){
        return this.fileSize;
    }
    public boolean isMovie(){
        return this.isMovie;
    }
    public void setFileSize(long fileSize){
        this.fileSize = fileSize;
    }
    public void setMovie(boolean isMovie){
        this.isMovie = isMovie;
    }
    /**
     * Any Exception from the normal draw is caught and logged under the CustomImageView tag, so a
     * failed draw is recorded instead of propagating out of the view.
     */
    @Override
    public void onDraw(Canvas canvas) {
        try{
            super.onDraw(canvas);
        }catch(Exception e){
            PhotoGateUtil.writeLog("CustomImageView", e);
        }
    }

}
