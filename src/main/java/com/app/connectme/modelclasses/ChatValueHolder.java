/*
 * Plain holder for one chat message: its date and time, sender and recipient, text, status flags,
 * contact details, and optional media or location data, plus a selection flag. Every String field
 * starts as null until its setter is called, and no setter checks or converts its value.
 */
package com.app.connectme.modelclasses;

public class ChatValueHolder {
	
	/**
	 * Two identifiers live here: slno, reached through getID and setID, and id_ofMessage, reached
	 * through getId_ofMessage and setId_ofMessage; they are independent of each other.
	 */
	String chat_date,chat_time,chat_from,chat_to,chat_text,msg_status,is_incoming_outgoing,is_read,contact_name,contact_number,slno,id_ofMessage;

    /**
     * Latitude and longitude for the message itself, kept apart from the shared-location pair
     * below.
     */
    String latitude,longitude;

    /**
     * Media references stored as strings: the image, a placeholder image and audio.
     */
    String image,placeHolderImage,audio;

    /**
     * Data for shared-location and video messages; the video URL and its placeholder each have
     * their own accessor pair.
     */
    String locationSharedImageData,videoUrl,videoPlaceholder;

    /**
     * Coordinates of a shared location, independent of latitude and longitude above; setting one
     * pair leaves the other unchanged.
     */
    String locationSharedLatitude,locationSharedLongitude;

    /**
     * Selection flag that starts as false and changes only through setSelected; no other field
     * depends on it.
     */
    boolean selected;


    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getId_ofMessage() {
        return id_ofMessage;
    }

    public void setId_ofMessage(String id_ofMessage) {
        this.id_ofMessage = id_ofMessage;
    }

    /**
     * Returns slno, not id_ofMessage, so callers that want the message ID must use getId_ofMessage
     * instead.
     */
    public String getID() {
		return slno;
	}

	public void setID(String slno) {
		this.slno = slno;
	}

	public String getChatDate() {
		return chat_date;
	}

	public void setChatDate(String chat_date) {
		this.chat_date = chat_date;
	}

	public String getChatTime() {
		return chat_time;
	}

	public void setChatTime(String chat_time) {
		this.chat_time = chat_time;
	}

	public String getChatFrom() {
		return chat_from;
	}

	public void setChatFrom(String chat_from) {
		this.chat_from = chat_from;
	}

    public String getChatTo() {
        return chat_to;
    }

    public void setChatTo(String chat_to) {
        this.chat_to = chat_to;
    }

    public String getChatText() {
		return chat_text;
	}

	public void setChatText(String chat_text) {
		this.chat_text = chat_text;
	}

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

    public String getMsgStatus() {
		return msg_status;
	}

	public void setMsgStatus(String msg_status) {
		this.msg_status = msg_status;
	}

    /**
     * Returns the incoming or outgoing marker exactly as stored; no value is checked or
     * translated.
     */
    public String getIsInOut() {
		return is_incoming_outgoing;
	}

	public void setIsInOut(String is_incoming_outgoing) {
		this.is_incoming_outgoing = is_incoming_outgoing;
	}
	
	
	/**
	 * getIsRead and getIs_read, like setIsRead and setIs_read, read and write the same is_read
	 * field, so either pair sees the other's writes.
	 */
	public String getIsRead(){
		return is_read;		
	}
	
	public void setIsRead(String is_read){
		this.is_read=is_read;		
	}

    public String getContact_name() {
        return contact_name;
    }

    public void setContact_name(String contact_name) {
        this.contact_name = contact_name;
    }
    public String getContact_number() {
        return contact_number;
    }

    public void setContact_number(String contact_number) {
        this.contact_number = contact_number;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getPlaceHolderImage() {
        return placeHolderImage;
    }

    public void setPlaceHolderImage(String placeHolderImage) {
        this.placeHolderImage = placeHolderImage;
    }

    public String getLocationSharedImageData() {
        return locationSharedImageData;
    }

    public void setLocationSharedImageData(String locationSharedImageData) {
        this.locationSharedImageData = locationSharedImageData;
    }

    public String getLocationSharedLatitude() {
        return locationSharedLatitude;
    }

    public void setLocationSharedLatitude(String locationSharedLatitude) {
        this.locationSharedLatitude = locationSharedLatitude;
    }

    public String getLocationSharedLongitude() {
        return locationSharedLongitude;
    }

    public void setLocationSharedLongitude(String locationSharedLongitude) {
        this.locationSharedLongitude = locationSharedLongitude;
    }

    public String getAudio() {
        return audio;
    }

    public void setAudio(String audio) {
        this.audio = audio;
    }

    public String getIs_read() {
        return is_read;
    }

    public void setIs_read(String is_read) {
        this.is_read = is_read;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public String getVideoUrl(){
        return videoUrl;
    }

    public void setVideoPlaceholder(String videoPlaceholder) {
        this.videoPlaceholder = videoPlaceholder;
    }

    public String getVideoPlaceholder(){
        return videoPlaceholder;
    }
}
