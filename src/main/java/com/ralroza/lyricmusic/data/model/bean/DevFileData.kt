package com.ralroza.lyricmusic.data.model.bean

data class DevFileData(val filePath: String?, val groupId: Int)
