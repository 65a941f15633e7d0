/*
 * Declares one constant holding a web address for an update-check file.
 */
package me.altedor.downit

const val PUB_DONE_LINK = "https://files.example/s/update/downit_update_check.txt?dl=0&raw=1"
