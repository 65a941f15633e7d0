/*
 * Collects log lines and passes them to Logger.storeAll. As soon as a save adds anything, the
 * whole buffer is flushed and replaced with a new empty list, so nothing stays buffered between
 * calls.
 */
package me.altedor.downit

import me.altedor.tools.Logger

const val LOG_MAX_QUEUE_SIZE = 0
const val LOG_HIGH_QUEUE_SIZE = 20000
const val LOG_ZERO_QUEUE_SIZE = 0

class LogSaver {

    private var functionsLogList = mutableListOf<String>()

    private fun getCurrentQueueSize(): Int {
        return functionsLogList.size
    }



    fun save(datalist: List<String>) {

        functionsLogList.addAll(datalist)
        releaseDataToStorageOnFill()
    }

    private fun releaseDataToStorageOnFill() {
        if (functionsLogList.size > 0) {
            Logger.storeAll(functionsLogList)
            functionsLogList = mutableListOf<String>()
            Logger.d("is empty / " + functionsLogList.isEmpty())
        }
    }


}
