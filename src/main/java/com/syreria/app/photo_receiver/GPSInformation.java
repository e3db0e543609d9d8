/*
 * Plain data holder keeping GPS time, date, position, altitude and speed as strings.
 */
package com.syreria.app.photo_receiver;

public class GPSInformation {
    public String TimeStamp;
    public String DateStamp;

    public String Latitude;
    public String Longitude;
    public String Altitude;
    public String Speed;
}
