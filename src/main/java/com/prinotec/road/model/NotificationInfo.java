/*
 * Holds a notification id, a millisecond time and related id strings.
 */
package com.prinotec.road.model;

public class NotificationInfo {
    public int id = 0;
    public long dateMills = 0;
    public String[] ids;

    public NotificationInfo() {
    }

    public NotificationInfo(int id, long dateMills, String[] ids) {
        this.id = id;
        this.dateMills = dateMills;
        this.ids = ids;
    }

    /**
     * Empty when both id and dateMills are 0, their defaults; ids is not checked.
     */
    public boolean isEmpty() {
        return dateMills == 0 && id == 0;
    }
}
