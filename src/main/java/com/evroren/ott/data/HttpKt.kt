package com.evroren.ott.data

// Normalize a server host: ensure scheme, strip trailing slash / accidental endpoint.
fun normalizeServer(raw: String): String {
    var s = raw.trim().trimEnd('/')
    // The trailing slash is already gone, so "host/player_api.php/" also reduces.
    if (s.endsWith("/player_api.php")) s = s.removeSuffix("/player_api.php")
    if (!s.startsWith("http://") && !s.startsWith("https://")) s = "http://$s"
    return s
}
