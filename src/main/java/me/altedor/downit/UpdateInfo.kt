/*
 * Holds one release's version code, name and published flag; toString omits the flag.
 */
package me.altedor.downit

data class UpdateInfo(val versionCode: Long,val versionName : String,val published:Boolean) {
    override fun toString(): String {
        return "versionCode : $versionCode / versionName : $versionName"
    }
}
