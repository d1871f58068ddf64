// Stand-in for the pulse server: an MQTT broker (aedes) over websockets (ws), answering on any
// URL path, as each pulse connects on its own path. Usage: node server.js <port>
import { createServer } from 'node:http'
import { Aedes } from 'aedes'
import { WebSocketServer, createWebSocketStream } from 'ws'

const port = Number(process.argv[2] || 9001)
const broker = await Aedes.createBroker()
const httpServer = createServer()
const wss = new WebSocketServer({ server: httpServer })

wss.on('connection', (websocket, req) => {
  broker.handle(createWebSocketStream(websocket), req)
})

httpServer.listen(port, '127.0.0.1', () => {
  console.log('pulse server listening on port ' + port)
})
