/*
 * Keeps latitude and longitude as strings rather than numbers, so callers must parse them before
 * any distance math. All three values start empty, and a holder with no position set reads as
 * empty strings.
 */
package com.app.connectme.modelclasses;

/**
 * An app user found near this one: position and number.
 */
public class NearByPeopleHolder {

    String latitude = "", longitude = "", user = "";

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }
}
