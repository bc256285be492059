/*
 * Caches the DSP version and sends DSP control messages: resetDsp cycles the switch from a
 * background coroutine, requestDspVersion asks only while nothing is cached, and setVersion
 * filters each reply before caching it.
 */
package com.ralroza.lyricmusic.service.device

import com.ralroza.lyricmusic.Utils
import com.ralroza.lyricmusic.common.MsgPrefix
import com.ralroza.lyricmusic.message.SendMsgUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

object DspManager {
    private var dspVersion:String?=null
    /**
     * SupervisorJob keeps one failed launch from cancelling later resets.
     */
    private val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    fun resetDsp(){
        coroutineScope.launch {
            // switch the DSP off, then back on after a short pause
            SendMsgUtils.sendSystemStringMessage("dsp_switch:" + MsgPrefix.booleanTo10(false))
            delay(1500L)
            SendMsgUtils.sendSystemStringMessage("dsp_switch:" + MsgPrefix.booleanTo10(true))
        }
    }
    val version:String?
        get() = dspVersion
    fun setVersion(v:String?){
        if(v.isNullOrBlank())return
        val u=removeUnprintableAndKeepCNEN(v)
        // A reply with only dropped characters keeps the earlier cached version.
        if(u.isBlank())return
        dspVersion=u
    }
    fun requestDspVersion(){
        if(dspVersion.isNullOrBlank()) {
            Utils.sendMessage("dsp_version")
        }
    }
    fun removeUnprintableAndKeepCNEN(str: String): String {
        val s = StringBuilder()
        for (i in str) {
            // Keeps ASCII from space to '~', CJK ideographs U+4E00–U+9FA5 and CJK punctuation
            // U+3000–U+303F; control characters and all others are dropped.
            if(i in ' ' until '\u007F' ||i in '\u4E00' ..'\u9FA5'||
                i in '\u3000'..'\u303F')
            {
                s.append(i)
            }
        }
        return s.toString()
    }
}
