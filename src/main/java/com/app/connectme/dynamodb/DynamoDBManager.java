/*
 * Wraps DynamoDB calls for the app through a client from AmazonClientManager. The constructor
 * stores that manager in a static field shared by every instance, so the most recently constructed
 * DynamoDBManager decides which client all of them use. Most lookups match the schoolName
 * attribute against a phone number. checkIfUserExistsInDynamoDB and getGlobalhashKey query
 * schoolName-index on connectMEPlus-NearbyPeople, deleteEntry deletes each item whose key pair
 * getGlobalhashKey returns, and getNearbyUserByNumber scans through NearbyUserMapper. Every method
 * except updateValue prints errors and returns null, false or partial results instead of throwing.
 */
package com.app.connectme.dynamodb;

import android.content.Context;
import android.util.Log;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBAttribute;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBHashKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMapper;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBScanExpression;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBTable;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.ComparisonOperator;
import com.amazonaws.services.dynamodbv2.model.Condition;
import com.amazonaws.services.dynamodbv2.model.DeleteItemRequest;
import com.amazonaws.services.dynamodbv2.model.ExpectedAttributeValue;
import com.amazonaws.services.dynamodbv2.model.PutItemRequest;
import com.amazonaws.services.dynamodbv2.model.QueryRequest;
import com.amazonaws.services.dynamodbv2.model.QueryResult;
import com.amazonaws.services.dynamodbv2.model.ScanRequest;
import com.amazonaws.services.dynamodbv2.model.ScanResult;
import com.app.connectme.database.DatabaseManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DynamoDBManager {

    private static final String TAG = "DynamoDBManager";
    static int n;
    static AmazonClientManager clientManager;
    Context context;
    DatabaseManager dbManager;

    public DynamoDBManager(Context con) {
        context = con;
        clientManager = new AmazonClientManager(context);
        dbManager = new DatabaseManager(context);
        clientManager.ddb();

    }

    /**
     * Maps the "directory" table.
     */
    @DynamoDBTable(tableName = "directory")
    public static class EyConnectDirectory {

        private String name;
        private int extension;
        private String office;

        /**
         * name is the hash key of the directory table.
         */
        @DynamoDBHashKey(attributeName = "name")
        public String getUserName() {
            return name;
        }

        @DynamoDBAttribute(attributeName = "office")
        public String getOffice() {
            return office;
        }

        @DynamoDBAttribute(attributeName = "extension")
        public int getExtension() {
            return extension;
        }

    }

    /**
     * Sends one scan of directory starting from no key, so the result holds only the first page,
     * which DynamoDB caps at 1 MB of data. Returns null if the request fails.
     */
    public ScanResult getUserList() {

        AmazonDynamoDBClient ddb = clientManager.ddb();
        Map<String, AttributeValue> lastKeyEvaluated = null;
        ScanResult result = null;

        try {

            ScanRequest request = new ScanRequest();
            request.setTableName("directory");
            request.setExclusiveStartKey(lastKeyEvaluated);
            result = ddb.scan(request);
            lastKeyEvaluated = result.getLastEvaluatedKey();

		} catch (AmazonServiceException ex) {
			
			// Service errors are passed to the client manager before being printed; other
			// exceptions are only printed.
			clientManager.wipeCredentialsOnAuthError(ex);
			
			ex.printStackTrace();
		}
		catch (Exception ex) {
			
			ex.printStackTrace();
		}
		return result;
	}

	/**
	 * Puts a fixed item into UserTableExample. The expected condition makes DynamoDB reject the
	 * put with a conditional check error when the stored item with that key already has
	 * schoolName. Failures here reach the caller, since nothing is caught.
	 */
	public void updateValue(String phone,String geojson) {
		AmazonDynamoDBClient ddb = clientManager.ddb();

		Map<String, AttributeValue> item = new HashMap<String, AttributeValue>();
		item.put("schoolName", new AttributeValue().withN("1234"));
		item.put("geohash",
				new AttributeValue().withS("FavoriteColors"));
		item.put("geohash",
				new AttributeValue().withS("FavoriteColors"));
		item.put("Data", new AttributeValue().withSS("Green", "Red", "Black"));
		PutItemRequest putItemRequest = new PutItemRequest("UserTableExample",
				item);
		Map<String, ExpectedAttributeValue> expected = new HashMap<String, ExpectedAttributeValue>();
		expected.put("schoolName", new ExpectedAttributeValue().withExists(false));
		putItemRequest.setExpected(expected);
		ddb.putItem(putItemRequest);

	}


  public boolean checkIfUserExistsInDynamoDB(String phonenumber) {
    boolean isExists = false;
    Log.i("wave","PHINE NUMBER133 >> "+phonenumber);
     try {


       AmazonDynamoDBClient ddb = clientManager.ddb();


       // EQ on the index hash key matches items whose schoolName equals the phone number as a
       // string.
       Condition hashKeyCondition = new Condition()
               .withComparisonOperator(ComparisonOperator.EQ.toString())
               .withAttributeValueList(new AttributeValue().withS(phonenumber));
       Map<String, Condition> keyConditions = new HashMap<String, Condition>();
       keyConditions.put("schoolName", hashKeyCondition);

       Map<String, AttributeValue> lastEvaluatedKey = null;
       // Pages are fetched until DynamoDB returns no LastEvaluatedKey; each page's key is fed back
       // as the exclusive start key of the next query.
       do {

         QueryRequest queryRequest = new QueryRequest()
                 .withTableName("connectMEPlus-NearbyPeople")
                 .withKeyConditions(keyConditions)
                 .withExclusiveStartKey(lastEvaluatedKey)
                 .withIndexName("schoolName-index");

         QueryResult queryResult = ddb.query(queryRequest);

         List<Map<String, AttributeValue>> items = queryResult.getItems();

         // Any item on any page sets the flag; all pages are still read.
         for (Map<String, AttributeValue> item : items) {
           isExists = true;

         }
         lastEvaluatedKey = queryResult.getLastEvaluatedKey();

       } while (lastEvaluatedKey != null);

     } catch (Exception e) {
       e.printStackTrace();
     }
    // An exception after an earlier page found items still returns true, while one before any
    // match returns false.
    return isExists;
  }

	public Map<String,String> getGlobalhashKey(String phonenumber) {
		String key = "";
    List<String> rangeKey = new ArrayList<String>();
    Map<String,String> row=new HashMap<String,String>();
    Log.i("wave","PHINE NUMBER133 >> "+phonenumber);
		 try {


			       AmazonDynamoDBClient ddb = clientManager.ddb();


        Condition hashKeyCondition = new Condition()
                  .withComparisonOperator(ComparisonOperator.EQ.toString())
					.withAttributeValueList(new AttributeValue().withS(phonenumber));
			      Map<String, Condition> keyConditions = new HashMap<String, Condition>();
			 keyConditions.put("schoolName", hashKeyCondition);

			      Map<String, AttributeValue> lastEvaluatedKey = null;
			      do {

					QueryRequest queryRequest = new QueryRequest()
					   .withTableName("connectMEPlus-NearbyPeople")
					    .withKeyConditions(keyConditions)
					    .withExclusiveStartKey(lastEvaluatedKey)
					    .withIndexName("schoolName-index");

			        QueryResult queryResult = ddb.query(queryRequest);

					       List<Map<String, AttributeValue>> items = queryResult.getItems();

					  for (Map<String, AttributeValue> item : items) {
                    // Builds a map from rangeKey (string) to hashKey (number kept as text). A
                    // repeated rangeKey keeps the last hashKey seen. An item lacking either
                    // attribute throws, which ends the query and returns only the entries gathered
                    // so far.
                    row.put(item.get("rangeKey").getS(),item.get("hashKey").getN());
             }
						lastEvaluatedKey = queryResult.getLastEvaluatedKey();
                        Log.i("wave", "HASH KEY >> " + key);
			       } while (lastEvaluatedKey != null);

			} catch (Exception e) {
				 
						e.printStackTrace();
					}
        return row;
		}

    /**
     * Looks up every key pair for the phone number, then deletes the items one request at a time
     * by their composite key. An exception stops the loop and leaves the remaining items in place.
     */
    public boolean deleteEntry(String phoneNumber) {
      boolean returnValue = false;
      try {
        Log.i("wave", "11delete11");
        Map<String,String> row = getGlobalhashKey(phoneNumber);
        Log.i("wave", "DELETE TEST rangeKey.size() >> " + row.size());
        AmazonDynamoDBClient ddb = clientManager.ddb();

        Iterator<String> rangeKeys = row.keySet().iterator();

        while (rangeKeys.hasNext()) {
          String rangeKey = rangeKeys.next();
          String hashKey=row.get(rangeKey);
          Log.i("wave", "DELETE TEST rangeKey 11 >> " + rangeKey);
          Log.i("wave", "DELETE TEST rangeKey 22 >> " + hashKey);
          Map<String, AttributeValue> key = new HashMap<String, AttributeValue>();
          // hashKey is sent back as a number and rangeKey as a string, matching the types read in
          // getGlobalhashKey.
          key.put("hashKey", new AttributeValue().withN(hashKey));
            key.put("rangeKey", new AttributeValue().withS(rangeKey));

          DeleteItemRequest deleteItemRequest = new DeleteItemRequest("connectMEPlus-NearbyPeople", key);
          ddb.deleteItem(deleteItemRequest);
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
      return returnValue;

    }

    /**
     * Uses a filtered scan, so DynamoDB reads through the table and keeps only items whose
     * schoolName equals the number. Returns the first match, or null when nothing matches or the
     * scan fails.
     */
    public NearbyUserMapper getNearbyUserByNumber(String phoneNumber) {

     NearbyUserMapper userMap = null;
     try {

       AmazonDynamoDBClient ddb = clientManager.ddb();

       DynamoDBMapper dbMapper = new DynamoDBMapper(ddb);

       DynamoDBScanExpression scanExpression = new DynamoDBScanExpression();
       scanExpression.addFilterCondition("schoolName",
               new Condition()
                       .withComparisonOperator(ComparisonOperator.EQ)
                       .withAttributeValueList(new AttributeValue().withS(phoneNumber)));

       List<NearbyUserMapper> accounts = dbMapper.scan(NearbyUserMapper.class, scanExpression);

       // size() on the mapper's paginated scan list loads all remaining pages before it answers.
       if (accounts != null && accounts.size() > 0) {

         userMap = accounts.get(0);
       }

     } catch (Exception e) {
       e.printStackTrace();
     }
     return userMap;
   }

   }
