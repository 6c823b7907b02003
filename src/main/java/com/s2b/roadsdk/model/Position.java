/*
 * Plain mutable holder for one device fix: position, altitude, speed, bearing, battery, source and
 * satellite count, with a tag and device id. It has no logic, so each value is only what a caller
 * sets through its accessors.
 */
package com.s2b.roadsdk.model;

/**
 * A device position as the tracking code stores and sends it. Time is in milliseconds.
 */
public class Position {
    private int id;
    private String tag;
    private String deviceId;
    /**
     * Boxed Long, so time stays null until setTime is called. Assigning getTime() to a primitive
     * long before then throws NullPointerException, while the primitive fields simply read 0.
     */
    private Long time;
    private double latitude;
    private double longitude;
    private double altitude;
    private double speed;
    private double bearing;
    private double battery;
    private int source;
    private int satellites;

    public void setId(int id) { this.id = id; }
    public String getTag() { return tag; }
    public void setTag(String tag) { this.tag = tag; }
    public String getDeviceId() { return deviceId; }
    public Long getTime() { return time; }
    public void setTime(Long time) { this.time = time; }
    public double getLatitude() { return latitude; }
    public void setLatitude(double latitude) { this.latitude = latitude; }
    public double getLongitude() { return longitude; }
    public void setLongitude(double longitude) { this.longitude = longitude; }
    public double getAltitude() { return altitude; }
    public void setAltitude(double altitude) { this.altitude = altitude; }
    public double getSpeed() { return speed; }
    public void setSpeed(double speed) { this.speed = speed; }
    public double getBearing() { return bearing; }
    public void setBearing(double bearing) { this.bearing = bearing; }
    public double getBattery() { return battery; }
    public void setBattery(double battery) { this.battery = battery; }
    public int getSource() { return source; }
    public void setSource(int source) { this.source = source; }
    public int getSatellites() { return satellites; }
    public void setSatellites(int satellites) { this.satellites = satellites; }
}
