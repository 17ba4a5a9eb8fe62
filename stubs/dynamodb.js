// Stand-in for the app's DynamoDB: dynalite (in memory) on port 4567 with the nearby-people table, and the
// small JSON-API client the web-service stand-in uses to reach it (dynalite checks no signatures).
const http = require('http');

const HOST = process.env.STUBS_HOST || 'localhost';
const PORT = 4567;

function dynamo(target, body) {
  return new Promise((resolve, reject) => {
    const req = http.request({
      host: HOST, port: PORT, method: 'POST', headers: {
        'Content-Type': 'application/x-amz-json-1.0',
        'X-Amz-Target': 'DynamoDB_20120810.' + target,
        'X-Amz-Date': '20200101T000000Z',
        'Authorization': 'AWS4-HMAC-SHA256 Credential=local/20200101/us-east-1/dynamodb/aws4_request, '
          + 'SignedHeaders=host, Signature=0'
      }
    }, res => {
      let out = '';
      res.on('data', chunk => out += chunk);
      res.on('end', () => res.statusCode === 200 ? resolve(JSON.parse(out)) : reject(new Error(out)));
    });
    req.on('error', reject);
    req.end(JSON.stringify(body));
  });
}

if (require.main === module) {
  require('dynalite')({ createTableMs: 0, deleteTableMs: 0, updateTableMs: 0 }).listen(PORT, HOST, async () => {
    await dynamo('CreateTable', {
      TableName: 'connectMEPlus-NearbyPeople',
      AttributeDefinitions: [
        { AttributeName: 'hashKey', AttributeType: 'N' },
        { AttributeName: 'rangeKey', AttributeType: 'S' },
        { AttributeName: 'schoolName', AttributeType: 'S' }
      ],
      KeySchema: [{ AttributeName: 'hashKey', KeyType: 'HASH' }, { AttributeName: 'rangeKey', KeyType: 'RANGE' }],
      GlobalSecondaryIndexes: [{
        IndexName: 'schoolName-index',
        KeySchema: [{ AttributeName: 'schoolName', KeyType: 'HASH' }],
        Projection: { ProjectionType: 'ALL' },
        ProvisionedThroughput: { ReadCapacityUnits: 5, WriteCapacityUnits: 5 }
      }],
      ProvisionedThroughput: { ReadCapacityUnits: 5, WriteCapacityUnits: 5 }
    });
    console.log('dynalite on ' + HOST + ':' + PORT + ' with table connectMEPlus-NearbyPeople');
  });
}

module.exports = { dynamo };
