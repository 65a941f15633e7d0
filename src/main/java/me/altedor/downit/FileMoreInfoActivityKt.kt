@file:JvmName("FileMoreInfoActivityKt")

package me.altedor.downit

/**
 * Intent extra key under which the file's Uri is passed to FileMoreInfoActivity.
 */
const val DOWNLOAD_FILE_PATH = "d.file.path"

const val DOWNLOAD_FILE_NAME = "d.file.name"

const val DOWNLOAD_FILE_SIZE = "d.file.size"
