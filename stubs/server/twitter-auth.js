// Stand-in for Twitter's sign-in servers: a parse-server auth adapter that accepts only the
// stand-in account the app's Twitter stand-in sends, and refuses anything else.
const ID = '200000000000002', TOKEN = 'stand-in-twitter-token';

module.exports = {
  validateOptions() {}, // the generic OAuth2 one would demand an introspection URL
  validateAppId: () => Promise.resolve(),
  validateAuthData(authData) {
    if (authData && authData.id === ID && authData.auth_token === TOKEN) return Promise.resolve();
    // Parse is the global that parse-server sets up
    return Promise.reject(new Parse.Error(Parse.Error.OBJECT_NOT_FOUND, 'Twitter auth is invalid for this user.'));
  },
};
