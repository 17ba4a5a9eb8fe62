-- Stand-in for the app's XMPP server: Debian's prosody on $STUBS_HOST (default localhost) port 5222,
-- VirtualHost "localhost", plain passwords; STARTTLS with the certificate stubs/start.sh makes (the app
-- requires it; the tests' own peers sign in unencrypted). stubs/start.sh runs it in the
-- foreground with STUBS_DATA set. It runs as whoever starts it (root included), so prosodyctl and the
-- server share the data directory.
run_as_root = true
data_path = ENV_STUBS_DATA .. "/prosody"
certificates = ENV_STUBS_DATA .. "/prosody"
log = { info = "*console" }

modules_enabled = { "roster"; "saslauth"; "tls"; "disco"; "vcard"; "offline"; "ping" }
modules_disabled = { "s2s" }

c2s_interfaces = { ENV_STUBS_HOST or "localhost" }
c2s_ports = { 5222 }
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_plain"

VirtualHost "localhost"
