// Stand-in for the app's S3 media bucket: s3rver on port 4568 with bucket connectmeplus-media, which also
// knows the app's placeholder keys (YOUR_AWS_ACCESS_KEY_ID / YOUR_AWS_SECRET_KEY) besides its own S3RVER account.
const path = require('path');
const S3rver = require('s3rver');
const AWSAccount = require('s3rver/lib/models/account');

AWSAccount.DUMMY_ACCOUNT.createKeyPair('YOUR_AWS_ACCESS_KEY_ID', 'YOUR_AWS_SECRET_KEY');

const server = new S3rver({
  address: process.env.STUBS_HOST || 'localhost',
  port: 4568,
  directory: path.join(process.env.STUBS_DATA || path.join(__dirname, 'data'), 's3'),
  configureBuckets: [{ name: 'connectmeplus-media' }],
  // only the access key is checked: the SDK's presigned links with response-header overrides are signed
  // without their "?"
  allowMismatchedSignatures: true
});

server.run();
