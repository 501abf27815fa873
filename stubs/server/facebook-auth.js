// Stand-in for Facebook's sign-in servers: a parse-server auth adapter that accepts only the
// stand-in account the app's Facebook stand-in sends, and refuses anything else.
const ID = '100000000000001', TOKEN = 'stand-in-facebook-token';

module.exports = {
  validateAppId: () => Promise.resolve(),
  validateAuthData(authData) {
    if (authData && authData.id === ID && authData.access_token === TOKEN) return Promise.resolve();
    // Parse is the global that parse-server sets up
    return Promise.reject(new Parse.Error(Parse.Error.OBJECT_NOT_FOUND, 'Facebook auth is invalid for this user.'));
  },
};
