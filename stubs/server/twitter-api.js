// Stand-in for Twitter's REST API, of which the app calls only GET 1.1/users/show.json (the name of
// the signed-in account): it answers the stand-in account, for a request signed with its token,
// and refuses anything else.
const ID = '200000000000002', TOKEN = 'stand-in-twitter-token';
const NAME = 'Stand-in Angler', SCREEN_NAME = 'standin_angler';

module.exports = (req, res) => {
  const auth = req.get('Authorization') || '';
  const token = /\boauth_token="([^"]*)"/.exec(auth);
  if (!auth.startsWith('OAuth ') || !/\boauth_signature="[^"]+"/.test(auth) || !token || decodeURIComponent(token[1]) !== TOKEN) {
    return res.status(401).json({ errors: [{ code: 89, message: 'Invalid or expired token.' }] });
  }
  if (req.query.user_id !== ID) return res.status(404).json({ errors: [{ code: 50, message: 'User not found.' }] });
  res.json({ id_str: ID, name: NAME, screen_name: SCREEN_NAME });
};
