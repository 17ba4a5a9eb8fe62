// Stand-in for the app's S3 media bucket: s3rver on port 4568 with bucket connectmeplus-media, which also
// knows the app's placeholder keys (YOUR_AWS_ACCESS_KEY_ID / YOUR_AWS_SECRET_KEY) besides its own S3RVER account.
const path = require('path');
const { Readable } = require('stream');
const S3rver = require('s3rver');
const AWSAccount = require('s3rver/lib/models/account');

AWSAccount.DUMMY_ACCOUNT.createKeyPair('YOUR_AWS_ACCESS_KEY_ID', 'YOUR_AWS_SECRET_KEY');

const server = new S3rver({
  address: process.env.STUBS_HOST || 'localhost',
  port: 4568,
  directory: path.join(process.env.STUBS_DATA || path.join(__dirname, 'data'), 's3'),
  configureBuckets: [{ name: 'connectmeplus-media' }]
});

// The Android S3 client signs uploads as aws-chunked streams ("SIZE;chunk-signature=...\r\nDATA\r\n", ending
// with a 0-size chunk), which s3rver would store as they are: keep only the data.
server.middleware.unshift(async (ctx, next) => {
  if (ctx.get('x-amz-content-sha256') === 'STREAMING-AWS4-HMAC-SHA256-PAYLOAD') {
    const raw = Buffer.concat(await ctx.req.toArray());
    const data = [];
    for (let at = 0, size; (size = parseInt(raw.toString('latin1', at, raw.indexOf('\r\n', at)), 16));) {
      at = raw.indexOf('\r\n', at) + 2;
      data.push(raw.subarray(at, at + size));
      at += size + 2;
    }
    ctx.req = Readable.from([Buffer.concat(data)]);
  }
  await next();
});

server.run();
