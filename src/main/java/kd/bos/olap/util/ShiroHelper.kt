package kd.bos.olap.util

import java.util.Base64

object ShiroHelper {
    /**
     * The HTTP Basic scheme: "Basic " and base64 of "user:password".
     */
    fun getBasicAuthorizationHeaderValue(userName: String, password: String): String {
        return "Basic " + Base64.getEncoder().encodeToString("$userName:$password".toByteArray(Charsets.UTF_8))
    }
}
