/*
 * Carries every field of one conference as a string, including date, time, PIN, pause, recurrence
 * and the calendar values. Nothing is parsed or checked here, so callers own each format.
 */
package com.app.connectme.modelclasses;

/**
 * A scheduled conference call as stored in the conferences table.
 */
public class ConferenceHolder {

    /**
     * All eleven fields start as "" rather than null, so a new holder reads as empty strings until
     * each setter runs. They are package-private, visible to other classes in modelclasses.
     */
    String id = "", name = "", description = "", date = "", time = "", dialInNumber = "", pin = "", pause = "", recurrence = "", addToCalender = "", eventID = "";

    /**
     * The accessors are spelled getID/setID while the field is id. Bean-style tools that map by
     * accessor name see the property as "ID".
     */
    public String getID() {
        return id;
    }

    public void setID(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getDialInNumber() {
        return dialInNumber;
    }

    public void setDialInNumber(String dialInNumber) {
        this.dialInNumber = dialInNumber;
    }

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public String getPause() {
        return pause;
    }

    public void setPause(String pause) {
        this.pause = pause;
    }

    public String getRecurrence() {
        return recurrence;
    }

    public void setRecurrence(String recurrence) {
        this.recurrence = recurrence;
    }

    /**
     * addToCalender and eventID are separate strings, and nothing here keeps them consistent with
     * each other.
     */
    public String getAddToCalender() {
        return addToCalender;
    }

    public void setAddToCalender(String addToCalender) {
        this.addToCalender = addToCalender;
    }

    public String getEventID() {
        return eventID;
    }

    public void setEventID(String eventID) {
        this.eventID = eventID;
    }
}
