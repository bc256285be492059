/*
 * Parses one comma-separated key=value string into request parameters and signs requests with
 * them. The constructor stores the string and parses it straight away. Parsing fills appId,
 * appKey, serialNumber and a list of pairs that leaves out appKey. genParamsPair returns that
 * list, then an MD5 token over appId, appKey and the timestamp, then the timestamp. Subclasses
 * decide validity through isValid.
 */
package com.iflytek.aiui.player.common.data

import java.security.MessageDigest
import java.util.regex.Pattern

/**
 * @description
 * 公共参数的封装
 */
abstract class CommonRequestParams(commonParams: String) {
    companion object {
        const val APP_ID = "appId"
        const val APP_KEY = "appKey"
        const val SERIAL_NUMBER = "serialNumber"
        const val CLIENT_DEVICE_ID = "clientDeviceId"
        const val SCENE = "scene"
    }

    /**
     * 公共参数串
     * 例 appId=XXX,appKey=XXX,serialNumber=XXX
     */
    var commonParams: String = ""
    var commonParameters: MutableList<Pair<String, Any>> = ArrayList()
    var appId: String = ""
    var appKey: String = ""
    var serialNumber: String = ""

    /**
     * 校验公共参数是否缺失
     */
    abstract fun isValid(): Boolean

    /**
     * 解析公共参数到本地对象
     */
    open fun parseCommonParameter() {
        commonParameters.clear()
        val commonParamsSeparator = commonParams.split(",")
        for (commonParam in commonParamsSeparator) {
            val paramsKV = commonParam.split("=")
            // Entries without exactly one '=', such as "a=b=c", are skipped. All whitespace is
            // removed from the key and value, so " appId = 12 " sets appId to "12".
            if (paramsKV.size == 2) {
                val key = if (paramsKV[0].isNotEmpty()) {
                    Pattern.compile("\\s*|\t|\r|\n").matcher(paramsKV[0]).replaceAll("")
                } else {
                    ""
                }
                val value = if (paramsKV[1].isNotEmpty()) {
                    Pattern.compile("\\s*|\t|\r|\n").matcher(paramsKV[1]).replaceAll("")
                } else {
                    ""
                }
                when (key) {
                    APP_ID -> {
                        appId = value
                    }

                    APP_KEY -> {
                        appKey = value
                    }

                    SERIAL_NUMBER -> {
                        serialNumber = value
                    }
                }
                // Every other key is added in the order it appears, including unknown and repeated
                // keys. For a repeated key the field keeps the last value. appKey reaches
                // genParamsPair only through the token.
                if (APP_KEY != key) {
                    commonParameters.add(Pair(key, value))
                }
            }
        }
    }

    /**
     * This block runs after the field initializers above, so the fields already exist here. A
     * subclass override of parseCommonParameter runs before the subclass's own fields are
     * initialized.
     */
    init {
        this.commonParams = commonParams
        parseCommonParameter()
    }

    open fun genParamsPair(timestamp: Long): List<Pair<String, Any>> {
        val paramsList = ArrayList<Pair<String, Any>>()
        paramsList.addAll(commonParameters)
        paramsList.add(Pair("token", genToken(timestamp)))
        paramsList.add(Pair("timestamp", timestamp))
        return paramsList
    }

    protected fun genToken(timestamp: Long): String {
        val mapArray = arrayOf<String?>(null, null, null)
        mapArray[0] = appId
        mapArray[1] = appKey
        mapArray[2] = timestamp.toString()
        val md = MessageDigest.getInstance("MD5")
        // The digest input is appId, appKey and the timestamp digits joined with no separator,
        // e.g. "id" + "key" + "1000" gives "idkey1000".
        val r = md.digest(java.lang.String.join("", *mapArray).toByteArray())

        return r.joinToString("") { it ->
            val str = Integer.toHexString(0xFF and it.toInt())
            if (str.length == 1) "0$str" else str
        }
    }

}
