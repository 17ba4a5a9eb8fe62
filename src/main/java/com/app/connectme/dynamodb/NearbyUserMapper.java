/*
 * Maps one item of the DynamoDB table through the annotations on its getters. The mapper pairs
 * each annotated getter with its setter of the same property, and the attributeName strings, not
 * the Java field names, are the stored attribute names. Keep both names in step when renaming.
 */
package com.app.connectme.dynamodb;

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBAttribute;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBHashKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBRangeKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBTable;

/**
 * One point of the nearby-people table as the geo service writes it; schoolName holds the user's
 * number without "+".
 */
@DynamoDBTable(tableName = "connectMEPlus-NearbyPeople")
public class NearbyUserMapper {

	/**
	 * The boxed Long fields stay null when the item lacks that attribute.
	 */
	private Long hashKey;
	private String rangeKey;
	private String schoolName;
	private Long geohash;
	private String geoJson;

	/**
	 * hashKey and rangeKey together identify one item. The Long hash key is stored as a DynamoDB
	 * number.
	 */
	@DynamoDBHashKey(attributeName = "hashKey")
	public Long getHashKey() {
		return hashKey;
	}

	public void setHashKey(Long hashKey) {
		this.hashKey = hashKey;
	}

	@DynamoDBRangeKey(attributeName = "rangeKey")
	public String getRangeKey() {
		return rangeKey;
	}

	public void setRangeKey(String rangeKey) {
		this.rangeKey = rangeKey;
	}

	@DynamoDBAttribute(attributeName = "schoolName")
	public String getSchoolName() {
		return schoolName;
	}

	public void setSchoolName(String schoolName) {
		this.schoolName = schoolName;
	}

	@DynamoDBAttribute(attributeName = "geohash")
	public Long getGeohash() {
		return geohash;
	}

	public void setGeohash(Long geohash) {
		this.geohash = geohash;
	}

	@DynamoDBAttribute(attributeName = "geoJson")
	public String getGeoJson() {
		return geoJson;
	}

	public void setGeoJson(String geoJson) {
		this.geoJson = geoJson;
	}
}
