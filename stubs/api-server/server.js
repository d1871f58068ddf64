// Stand-in for the app's API and push hosts (ApiConstants' PROD_DOMAIN_URL and
// PROD_PUSH_DOMAIN_URL, both this one server): accounts, profiles, photos, contact sync and push
// registrations, kept in memory. Usage: node server.js <port>
'use strict'
const http = require('node:http')
const crypto = require('node:crypto')

const port = Number(process.argv[2] || 8089)
const users = new Map() // by number
const pushRegistrations = new Map() // by contact id
const pushMessages = []
let nextContactId = 1001

const success = (result) => ({ status: 'success', result: result || {} })
const failure = (msg) => ({ status: 'failure', result: { error: { msg } } })
const newCode = () => String(crypto.randomInt(1000, 10000))
const newSecret = () => crypto.randomBytes(16).toString('hex')
const digits = (number) => String(number || '').replace(/[^\d]/g, '')

function member (user, phonebookId, inputNumber) {
  return {
    contact_id: user.contactId,
    mno: user.number,
    input_mno: inputNumber,
    firstname: user.firstname,
    lastname: user.lastname,
    phonebookid: Number(phonebookId),
    imageurl: user.image ? '/images/' + user.contactId : '',
    registeredat: user.registeredAt,
    country: user.country,
    ismember: true
  }
}

// Each call: (request, user found by its number or null) -> reply
const open = {
  'account/register': (req) => {
    const number = digits(req.mno)
    const user = users.get(number) || { number, contactId: nextContactId++, tokens: new Set() }
    user.country = req.countryabbrev
    // the code goes to the number by SMS (kept in /state), never back to the caller
    user.vcode = newCode()
    users.set(number, user)
    return success()
  },
  'account/resendverificationcode': (req, user) => {
    if (!user) return failure('Unknown number')
    return success()
  },
  'account/validate': (req, user) => {
    if (!user || String(req.vcode) !== user.vcode) return failure('Invalid verification code')
    user.vcode = null
    user.deleted = false
    user.device = req.deviceid
    user.password = newSecret()
    user.registeredAt = new Date().toISOString()
    user.registeredMillis = Date.now()
    user.tokens = new Set([newSecret()])
    return success({ token: [...user.tokens][0], password: user.password })
  },
  'account/login': (req, user) => {
    if (!user || user.deleted || !user.password || req.password !== user.password ||
        req.deviceid !== user.device) {
      return failure('Invalid login')
    }
    const token = newSecret()
    user.tokens.add(token)
    return success({ token, firstname: user.firstname, lastname: user.lastname })
  }
}

const authenticated = {
  'account/setprofile': (req, user) => {
    user.firstname = req.firstname
    user.lastname = req.lastname
    user.profileMillis = Date.now()
    return success({ okid: String(user.contactId), firstname: user.firstname, lastname: user.lastname })
  },
  'account/setphoto': (req, user) => {
    user.image = Buffer.from(String(req.image || ''), 'base64')
    user.profileMillis = Date.now()
    return success({ imageurl: '/images/' + user.contactId })
  },
  'account/markaccountdeleted': (req, user) => {
    user.deleted = true
    user.tokens.clear()
    return success()
  },
  'contact/contactsync': (req, user) => {
    const since = user.lastSyncMillis || 0
    const result = { ok_members: [], new_members: [], setprofile_members: [], deleted_members: [] }
    for (const [phonebookId, inputNumber] of req.add_contacts || []) {
      const other = users.get(digits(inputNumber))
      if (!other || other === user || !other.registeredAt) continue
      const entry = member(other, phonebookId, inputNumber)
      if (other.deleted) {
        result.deleted_members.push(entry)
        continue
      }
      result.ok_members.push(entry)
      if (other.registeredMillis > since) result.new_members.push(entry)
      if (other.profileMillis > since) result.setprofile_members.push(entry)
    }
    user.lastSyncMillis = Date.now()
    return success(result)
  },
  'push/setnotificationflag': (req, user) => {
    user.notificationFlag = req.notificationFlag
    return success()
  }
}

// Push host calls: plain JSON with the push API key
const push = {
  '/push/registerforpush': (req) => {
    pushRegistrations.set(String(req.contactId), req)
    return success()
  },
  '/push/unregisterforpush': (req) => {
    pushRegistrations.delete(String(req.contactId))
    return success()
  },
  '/push/pushmessages': (req) => {
    pushMessages.push(req)
    return success()
  },
  '/push/wakeup': (req) => {
    pushMessages.push(req)
    return success()
  }
}

function handle (path, body) {
  if (path.startsWith('/services/')) {
    const call = path.substring('/services/'.length)
    const req = JSON.parse(new URLSearchParams(body).get('req') || '{}')
    if (!req.apikey) return failure('Missing API key')
    const user = users.get(digits(req.mno)) || null
    if (open[call]) return open[call](req, user)
    if (!authenticated[call]) return failure('Unknown call ' + call)
    if (!user || user.deleted || !user.tokens.has(req.token)) return failure('Invalid Authentication Token')
    return authenticated[call](req, user)
  }
  if (push[path]) {
    const req = JSON.parse(body || '{}')
    if (!req.apiKey) return failure('Missing API key')
    return push[path](req)
  }
  return null
}

const server = http.createServer((request, response) => {
  const path = new URL(request.url, 'http://localhost').pathname
  const image = path.match(/^\/images\/(\d+)$/)
  if (request.method === 'GET' && image) {
    const user = [...users.values()].find((u) => String(u.contactId) === image[1] && u.image)
    response.writeHead(user ? 200 : 404, { 'Content-Type': 'image/jpeg' })
    response.end(user ? user.image : '')
    return
  }
  if (request.method === 'GET' && path === '/state') {
    // what the server keeps, for a run to read
    response.writeHead(200, { 'Content-Type': 'application/json' })
    response.end(JSON.stringify({
      users: [...users.values()].map((u) => ({ ...u, tokens: [...u.tokens], image: u.image ? u.image.length : 0 })),
      pushRegistrations: [...pushRegistrations.values()],
      pushMessages
    }))
    return
  }
  let body = ''
  request.on('data', (chunk) => { body += chunk })
  request.on('end', () => {
    let reply
    try {
      reply = handle(path, body)
    } catch (e) {
      reply = failure('Bad request: ' + e.message)
    }
    response.writeHead(reply ? 200 : 404, { 'Content-Type': 'application/json' })
    response.end(JSON.stringify(reply || failure('Not found')))
  })
})

server.listen(port, '127.0.0.1', () => {
  console.log('api server listening on port ' + port)
})
