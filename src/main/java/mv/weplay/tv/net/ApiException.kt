package mv.weplay.tv.net

/**
 * A failure from the weplay `/api` surface. [status] is the HTTP status;
 * [code] is the server's error code, so callers can branch on it rather than
 * parse message text.
 */
class ApiException(val status: Int, val code: String, message: String) : Exception(message)
