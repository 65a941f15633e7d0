/*
 * Parses a Java properties XML body at construction time. isValid becomes true only for the exact
 * value "true". The DATA entry is copied into data, so it must be present, since the field is
 * non-null.
 */
package me.altedor.facebook

import java.io.ByteArrayInputStream
import java.util.Properties

import me.altedor.tools.UTF8Decoder

const val DATA_KEY = "DATA"
const val ISVAID_KEY = "isValid"


class FacebookInterDataImp1(val body: String) {


    var data: String = ""
        private set
    private var isValid: Boolean = false
    init {
        val p = Properties()
        val bytes = body.toByteArray(UTF8Decoder.utf8Charset())
        ByteArrayInputStream(bytes).use {
            p.loadFromXML(it)
        }
        isValid = p.getProperty(ISVAID_KEY) == "true"
        data = p.getProperty(DATA_KEY)
    }

    fun isValidData(): Boolean {
        return isValid
    }


}
