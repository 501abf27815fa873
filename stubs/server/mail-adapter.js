// Stand-in for a mail service: a parse-server emailAdapter that writes each mail
// ({ to, subject, text }) as a JSON file into server/mails/ instead of sending it.
const fs = require('fs'), path = require('path');
const dir = path.join(__dirname, '..', '..', 'server', 'mails');
let n = 0;

module.exports = {
  sendMail({ to, subject, text }) {
    fs.mkdirSync(dir, { recursive: true });
    const file = path.join(dir, `${Date.now()}-${++n}-${String(to).replace(/[^\w@.-]/g, '_')}.json`);
    fs.writeFileSync(file, JSON.stringify({ to, subject, text }, null, 2) + '\n');
    return Promise.resolve();
  },
};
