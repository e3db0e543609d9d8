/*
 * Holds a 16-char and a 20-short buffer plus a product name that falls back to a default label
 * when unset.
 */
package com.syreria.app.photo_receiver;

public class ModelInfo {
    private final int PTP_DSC_GUID = 16;
    private final int PTP_PRODUCT_STRING_MAX = 20;
    private final String UNKNOWN_CAMERA_NAME = "unKnown";

    public char[] vendorExtensionDesc = new char[PTP_DSC_GUID];
    public short[] wProductNameCharCode = new short[PTP_PRODUCT_STRING_MAX];
    private String productName = UNKNOWN_CAMERA_NAME;

    public ModelInfo() {
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String strName) {
        // Only null or zero length resets the name, so the getter never returns null; a name of
        // only spaces passes.
        if (strName == null || strName.length() == 0) {
            this.productName = UNKNOWN_CAMERA_NAME;
        } else {
            // Each single space becomes a hyphen, so "My Camera 2" is stored as "My-Camera-2".
            this.productName = strName.replaceAll(" ", "-") ;
        }
    }
}
