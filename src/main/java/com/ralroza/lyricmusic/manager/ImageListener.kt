/*
 * Callback for a change of the current image group or of the group list.
 */
package com.ralroza.lyricmusic.manager

interface ImageListener {

    fun onGroupChange(groupId: Int)

    fun onGroupListChange()

}
