// Local Parse server for the app: PostgreSQL (PostGIS) on 127.0.0.1, port 1337, mount /parse.
process.env.PARSE_SERVER_LOGS_FOLDER = 'null'; // log to stdout only, no ./logs
process.chdir(__dirname); // the files adapter writes to ./files
const express = require('express');
const { ParseServer } = require('parse-server');
const FSFilesAdapter = require('@parse/fs-files-adapter');
const stubs = '../stubs/server/';
const url = 'http://127.0.0.1:1337/parse';

const server = new ParseServer({
  appName: 'Fishing Log',
  appId: 'YOUR_PARSE_DEV_APPLICATION_ID',
  clientKey: 'YOUR_PARSE_DEV_CLIENT_KEY',
  masterKey: 'velrero-local-master-key',
  databaseURI: process.env.DATABASE_URI || 'postgres://velrero:velrero@127.0.0.1:5432/velrero',
  serverURL: url,
  publicServerURL: url,
  filesAdapter: new FSFilesAdapter(),
  allowClientClassCreation: true,
  emailAdapter: require(stubs + 'mail-adapter'),
  passwordPolicy: { resetPasswordSuccessOnInvalidEmail: false }, // an unknown e-mail gets error 101, not a silent success
  // { module } only overlays the methods it defines on the built-in adapter. The built-in Twitter
  // one also has beforeFind (demands an OAuth code from twitter.com), which cannot be overlaid;
  // oauth2: true swaps that adapter for the generic OAuth2 one, whose methods the module replaces.
  auth: {
    facebook: { module: require(stubs + 'facebook-auth') },
    twitter: { oauth2: true, module: require(stubs + 'twitter-auth') },
  },
});

server.start().then(async () => {
  const app = express().use('/parse', server.app); // server.app also routes the seed in-process
  app.get('/twitter/1.1/users/show.json', require(stubs + 'twitter-api'));
  await seed(); // before listening, so a healthy server has its colours
  app.listen(1337, '127.0.0.1', () => console.log('Parse server ready at ' + url));
}).catch(e => { console.error(e); process.exit(1); });

// Tag colours, inserted once, readable by everyone.
async function seed() {
  for (const c of require('./colors.json')) {
    const q = new Parse.Query('ColorReference').equalTo('ColorID', c.ColorID);
    if (await q.first({ useMasterKey: true })) continue;
    const o = new Parse.Object('ColorReference', c);
    o.setACL(new Parse.ACL({ '*': { read: true } }));
    await o.save(null, { useMasterKey: true });
  }
}
