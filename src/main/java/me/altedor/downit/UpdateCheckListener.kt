package me.altedor.downit

@Deprecated("useless")
interface UpdateCheckListener {
    fun onGetInfo(info: UpdateInfo)
}
