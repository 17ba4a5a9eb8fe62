/*
 * Holds one contact row for a chat list: name, number, latest chat text, send status and unread
 * count. compareTo orders rows by their date string, newest first.
 */
package com.app.connectme.modelclasses;

public class BuddyValueHolder implements Comparable<BuddyValueHolder> {

    /**
     * dateTime and date_time are separate fields: getDate and setDate use dateTime, which starts
     * as null, while getDateTime and setDateTime use date_time, which starts empty.
     */
    String buddyName = "", dateTime, name = "", buddyNumber = "", recentChat = "", date_time = "", send_status = "", chat_count = "";

    public String getBuddyName() {
        return buddyName;
    }

    public void setBuddyName(String buddyName) {
        this.buddyName = buddyName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBuddyNumber() {
        return buddyNumber;
    }

    public void setBuddyNumber(String buddyNumber) {
        this.buddyNumber = buddyNumber;
    }

    public String getRecentChat() {
        return recentChat;
    }

    public void setRecentChat(String recentChat) {
        this.recentChat = recentChat;
    }

    public String getDateTime() {
        return date_time;
    }

    public void setDateTime(String date_time) {
        this.date_time = date_time;
    }


    public String getDate() {
        return dateTime;
    }

    public void setDate(String dateTime) {
        this.dateTime = dateTime;
    }

    public String getSend_status() {
        return send_status;
    }

    public void setSend_status(String send_status) {
        this.send_status = send_status;
    }

    /**
     * Compares the other row's date to this one's, which reverses natural order; with "10:05" on
     * the other and "09:00" on this, the result is positive, so this row sorts after it. It is a
     * plain string comparison, and a row whose setDate was never called throws
     * NullPointerException.
     */
    @Override
    public int compareTo(BuddyValueHolder compareNames) {
        return compareNames.getDate().compareTo(this.getDate());
    }

    public String getChat_count() {
        return chat_count;
    }

    public void setChat_count(String chat_count) {
        this.chat_count = chat_count;
    }


}
