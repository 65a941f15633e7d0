package me.altedor.downit

class ScriptKit {
    companion object {

        /**
         * Puts script right after every occurrence of each key (keys that end a statement).
         */
        fun attachScriptAfterAll2(body: String, keys: MutableList<String>, script: String): String {
            var res = body
            for (key in keys) res = res.replace(key, key + script)
            return res
        }

        /**
         * Puts script after the end (the next ";") of every statement holding one of the keys.
         */
        fun attachScriptAfterAll3(body: String, keys: MutableList<String>, script: String): String {
            val res = StringBuilder(body)
            for (key in keys) {
                var index = res.indexOf(key)
                while (index >= 0) {
                    val end = res.indexOf(";", index + key.length)
                    if (end < 0) break
                    res.insert(end + 1, script)
                    index = res.indexOf(key, end + 1 + script.length)
                }
            }
            return res.toString()
        }

        /**
         * A statement that logs the JSON of the named variable through the interface.
         */
        fun stringfy2(varName: String): String {
            return "try { bjs.log2(\"$varName: \" + JSON.stringify($varName)); } catch (errsfy) {}"
        }
    }
}
