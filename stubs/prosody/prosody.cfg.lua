-- Stand-in for the app's XMPP chat server: Debian's prosody on loopback, no TLS, SASL PLAIN allowed
-- (Smack 4.0.7 has no SCRAM and would try STARTTLS if it were offered).
-- Env: XMPP_PORT (client port), XMPP_DATA (data dir). Accounts "<user id>@localhost" are registered by
-- the backend stand-in with prosodyctl. Run: prosody --config <this file> -F
run_as_root = true
data_path = ENV_XMPP_DATA
certificates = ENV_XMPP_DATA
interfaces = { "127.0.0.1" }
c2s_ports = { tonumber(ENV_XMPP_PORT) }
s2s_ports = { }
modules_enabled = { "roster", "saslauth", "disco", "ping", "offline" }
modules_disabled = { "tls", "s2s" }
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_plain"
log = { info = "*console" }

VirtualHost "localhost"
