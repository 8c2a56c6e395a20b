-- The chat server of the app (R.string.chat_server_address, port 5222) for development and tests; scripts/chat-server.sh runs it.
data_path = ENV_CHAT_SERVER_DIR
pidfile = ENV_CHAT_SERVER_DIR .. "/prosody.pid"
log = { info = ENV_CHAT_SERVER_DIR .. "/prosody.log" }
run_as_root = true
interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
modules_enabled = { "roster", "saslauth", "disco", "ping", "posix" }
modules_disabled = { "s2s", "offline" }
certificates = ENV_CHAT_SERVER_DIR
authentication = "internal_hashed"
storage = "internal"
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
allow_registration = false

VirtualHost "localhost"

Component "conference.localhost" "muc"
	muc_room_locking = false
	restrict_room_creation = false
