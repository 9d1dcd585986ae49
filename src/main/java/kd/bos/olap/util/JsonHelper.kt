package kd.bos.olap.util

import com.fasterxml.jackson.core.JsonFactory
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper

object JsonHelper {
    /**
     * Unknown properties are skipped, so replies may carry more than the client reads.
     */
    val mapper: ObjectMapper = ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)

    val defaultFactory: JsonFactory = mapper.factory

    fun objectToJson(value: Any?): String = mapper.writeValueAsString(value)

    fun <T> jsonToObject(json: String, type: Class<T>): T = mapper.readValue(json, type)

    /**
     * The "type" property of the text picks the CommandInfo subclass.
     */
    fun <T> jsonToObjectForCommand(json: String, type: Class<T>): T = jsonToObject(json, type)
}
