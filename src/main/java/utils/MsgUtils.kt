package utils

import java.util.Date
import java.util.TimeZone

object MsgUtils {

    /**
     * 根据时间区偏移获取IANA时间区名称
     * @param offset 时区偏移（格式："+8", "-5", "0"）
     * @return IANA时区ID（如："Asia/Shanghai"）
     */
    @JvmStatic
    fun getOlsonIDByOffset(offset: String): String {
        val availableIDs = TimeZone.getAvailableIDs()
        val currentTime = Date()

        // Returns the first ID whose offset matches.
        for (id in availableIDs) {
            val tz = TimeZone.getTimeZone(id)
            // Integer division truncates: +5:30 becomes "+5", -3:30 becomes "-3". The offset is
            // taken now, so DST counts.
            val tzOffsetHours = tz.getOffset(currentTime.time) / 1000 / 3600

            // 格式化偏移为字符串（带符号）
            val offsetStr = if (tzOffsetHours >= 0) "+$tzOffsetHours" else tzOffsetHours.toString()

            // Exact match: "+8" matches, "8" or "+08" do not.
            if (offsetStr == offset) {
                return id
            }
        }

        // 找不到匹配时区时返回默认值
        return "Asia/Shanghai"
    }
}
