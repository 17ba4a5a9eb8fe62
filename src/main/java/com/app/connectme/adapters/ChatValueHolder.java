/*
 * Holds one chat message as plain string fields: ids, date, time, sender and recipient, text, read
 * and delivery status, direction, shared contact, image, location, audio and video data. It is
 * filled and read only through the getters and setters, and it checks and converts nothing. Two
 * accessor pairs reach the same read flag under different names.
 */
package com.app.connectme.adapters;

public class ChatValueHolder {
	/**
	 * slno is the record id, exposed through getID and setID; id_ofMessage is a separate message
	 * id with its own accessors.
	 */
	String slno, chat_date, chat_time, chat_to, chat_from, chat_text, latitude,
			longitude, msg_status, is_incoming_outgoing, is_read, contact_name,
			contact_number,id_ofMessage;
	/**
	 * Image, location-preview, audio and video values are held exactly as given, with no decoding
	 * or checks.
	 */
	String placeHolderImage, image, locationSharedImageData,
			locationSharedLatitude, locationSharedLongitude, audio;
	String videoUrl,videoPlaceholder;
	

	public String getId_ofMessage() {
		return id_ofMessage;
	}

	public void setId_ofMessage(String id_ofMessage) {
		this.id_ofMessage = id_ofMessage;
	}

	/**
	 * Returns slno, not id_ofMessage.
	 */
	public String getID() {
		return slno;
	}

	public void setID(String id) {
		this.slno = id;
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
	 * Returns is_incoming_outgoing, the field that records message direction.
	 */
	public String getIsInOut() {
		return is_incoming_outgoing;
	}

	public void setIsInOut(String is_incoming_outgoing) {
		this.is_incoming_outgoing = is_incoming_outgoing;
	}

	public String getIsRead() {
		return is_read;
	}

	public void setIsRead(String is_read) {
		this.is_read = is_read;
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

	public void setAudio(String audio2) {
		this.audio = audio2;
	}

	/**
	 * Reads the same is_read field as getIsRead, so a value set through either setter shows in
	 * both getters.
	 */
	public String getIs_read() {
		return is_read;
	}

	public void setIs_read(String is_read) {
		this.is_read = is_read;
	}

	/**
	 * Stores the value unchanged; getVideoUrl returns it as given.
	 */
	public void setVideoUrl(String videoUrl2){
		this.videoUrl = videoUrl2;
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
