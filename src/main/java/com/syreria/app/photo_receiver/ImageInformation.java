/*
 * Mutable data holder for one image's size, format, pixel dimensions, thumbnail details,
 * orientation, internal name and capture time.
 */
package com.syreria.app.photo_receiver;

public class ImageInformation {
    public long dataSize;
    public int format;
    public int pixelWidth;
    public int pixelHeight;
    public int formatThumbnail;
    public int pixelWidthThumbnail;
    public int pixelHeightThumbnail;
    public int dataSizeThumbnail;
    public int orientation;
    public String strInternalName;
    public String strCaptureDateTime;
}
