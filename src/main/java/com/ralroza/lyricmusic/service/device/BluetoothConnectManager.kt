/*
 * Keeps the state of the one connected Bluetooth device and a persisted whitelist and blacklist of
 * device addresses, and decides whether the current device may stay connected. Connection events
 * come in through updateConnectedState and updateDisconnectedState, and device text comes in
 * through updateConnectedDevice, updateAddress and updateName; these feed a StateFlow and push
 * (connected, name) to BluetoothListener objects on the main thread. When the roster is enabled,
 * handleConnectionStateChange checks the current address against the lists and either records it
 * in the whitelist or sends "btdisconnect" through UdpMessageTool. Lists are stored as Gson JSON
 * in SharedPreferences, so init must run before any list or roster call touches prefs.
 */
package com.ralroza.lyricmusic.service.device

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.SharedPreferences
import android.util.ArraySet
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.ralroza.lyricmusic.application.App
import com.ralroza.lyricmusic.message.UdpMessageTool
import com.ralroza.lyricmusic.ui.dialog.BluetoothDevConnectDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import timber.log.Timber

object BluetoothConnectManager {


    // 白名单和黑名单的SharedPreferences键名
    private const val KEY_WHITE_LIST = "bt_white_list"
    private const val KEY_BLACK_LIST = "bt_black_list"
    /**
     * Boolean key read by loadFromPreferences and written by saveRosterState; a missing key means
     * disabled.
     */
    private const val KEY_ROSTER_ENABLED = "roster_enabled"

    // SharedPreferences
    private lateinit var prefs: SharedPreferences

    // 当前连接设备
    private val _connectedDevice = MutableStateFlow<BluetoothDeviceInfo?>(null)

    // 蓝牙名单列表
    internal val whiteList = mutableListOf<BluetoothDeviceInfo>()
    /**
     * Both lists are kept in memory and mirrored to prefs as JSON; addToWhiteList and
     * addToBlackList remove the address from the other list first, so either one moves a device
     * between them.
     */
    internal val blackList = mutableListOf<BluetoothDeviceInfo>()

    // 监听器列表，监听名单变化
    internal val rosterListeners = ArraySet<BluetoothRosterListener>()

    // 蓝牙相关常量
    private const val MSG_BT_CONNECT = "bt_linked"
    private const val MSG_BT_DISCONNECT = "bt_unlinked"
    private const val PREF_NAME = "BluetoothManager"

    internal var btConnectDialog: BluetoothDevConnectDialog? = null
    /**
     * While this is false, updateConnectedDevice, updateAddress, updateName and
     * updateDeviceNameIfExists all return without changing anything.
     */
    private var isConnected = false
    private val gson = Gson()

    // 名单状态
    internal var isRosterEnabled = false

    // 协程作用域
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)


    // 蓝牙状态监听器列表
    internal val bluetoothListeners = ArraySet<BluetoothListener>()

    /**
     * address is the key for every list lookup; name is only for display and is replaced through
     * copy when a known address reports a new name.
     */
    data class BluetoothDeviceInfo(val address: String, var name: String)

    // 初始化并加载名单
    fun init() {
        // Repeated calls return here, so loadFromPreferences, which appends to the lists, never
        // loads the same entries twice.
        if (this::prefs.isInitialized) return

        prefs = App.getInstance().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        loadFromPreferences()
    }

    // 断开连接
    fun disconnect(): Boolean {
        // Only sends the request; isConnected stays true until updateDisconnectedState is called.
        if (isConnected) {
            Timber.v("蓝牙已连接 断开蓝牙")
            UdpMessageTool.getInstance().sendMessage("btdisconnect")
            return true
        } else {
            Timber.v("蓝牙未连接 无需断开")
            return false
        }
    }

    // 更新当前连接设备信息，格式为 "地址,名称"；解析失败时整串作为名称
    fun updateConnectedDevice(deviceValue: String?) {
        // A device string that arrives before updateConnectedState is dropped.
        if (!isConnected || deviceValue == null) return

        var address = ""
        var name = deviceValue
        try {
            // Splits on the last comma, e.g. "00:11:22:33:44:55,Car" gives address
            // "00:11:22:33:44:55" and name "Car". With no comma lastIndexOf returns -1,
            // substring(0, -1) throws, and the catch keeps address "" and the whole string as the
            // name; "" gives both empty.
            val lastCommaIndex = deviceValue.lastIndexOf(',')
            address = deviceValue.substring(0, lastCommaIndex)
            name = deviceValue.substring(lastCommaIndex + 1)
            Timber.i("设备信息 address --> $address name --> $name")
        } catch (e: Exception) {
            Timber.e(e)
            Timber.v("数据解析错误 dataValue --> $deviceValue")
        }
        // A blank address stored here makes handleConnectionStateChange skip the roster check.
        _connectedDevice.value = BluetoothDeviceInfo(address, name)
        notifyBluetoothListChanged()
    }

    fun updateAddress(address: String?) {
        if (!isConnected) return

        // Keeps the name already known, or "" if no device is stored; listeners are not notified
        // because they only receive the name.
        val currentName = _connectedDevice.value?.name ?: ""
        _connectedDevice.value = BluetoothDeviceInfo(address ?: "", currentName)
    }

    fun updateName(name: String?) {
        if (!isConnected) return

        val currentAddress = _connectedDevice.value?.address ?: ""
        _connectedDevice.value = BluetoothDeviceInfo(currentAddress, name ?: "")
        notifyBluetoothListChanged()
    }

    internal fun clearConnectedDevice() {
        _connectedDevice.value = null
    }

    fun getName(): String {
        return _connectedDevice.value?.name ?: ""
    }

    fun isConnected(): Boolean {
        return isConnected
    }

    private fun getCurrentDevice(): BluetoothDeviceInfo? {
        return _connectedDevice.value
    }

    // 设置名单状态
    fun setRosterEnabled(enabled: Boolean, context: Context) {
        // Repeating the current value skips both the save and the re-check.
        if (isRosterEnabled == enabled) return

        isRosterEnabled = enabled
        // The flag is set synchronously so isRosterEnabled() reflects it at once; the write and
        // the check run on the IO scope.
        scope.launch {
            saveRosterState()
            if (enabled) {
                // Enabling re-checks the device that is already connected, so a blacklisted one is
                // disconnected without waiting for a new connection.
                handleConnectionStateChange(context)
            }
        }
    }

    // 获取名单状态
    fun isRosterEnabled(): Boolean {
        return isRosterEnabled
    }

    // 更新连接状态
    private fun updateConnectState(stateKey: String): Boolean {
        // Any key other than MSG_BT_CONNECT counts as disconnected; the new state is returned even
        // when nothing changed.
        val newConnectedState = stateKey == MSG_BT_CONNECT

        // 只有当状态与当前状态不同时才更新
        if (isConnected != newConnectedState) {
            isConnected = newConnectedState
            // The device value is cleared through the scope, so it is reset after this method
            // returns.
            if (!newConnectedState) {
                // 断开连接，清除设备信息
                clearConnectedDeviceInfo()
            }
        }
        return newConnectedState
    }

    /**
     * Clears device info before notifying, so listeners receive (false, "").
     */
    fun updateDisconnectedState() {

        isConnected = false
        clearConnectedDevice()
        notifyBluetoothListChanged()
    }

    /**
     * Sets no device info; the name arrives later through updateConnectedDevice or updateName, and
     * each of those notifies again.
     */
    fun updateConnectedState() {

        isConnected = true
        notifyBluetoothListChanged()

    }

    // 处理连接状态改变
    fun handleConnectionStateChange(context: Context) {
        // 只在名单启用时处理
        if (!isRosterEnabled) return

        // Nothing is checked until device info has been set.
        val deviceInfo = getCurrentDevice() ?: return

        if (isConnected && deviceInfo.address.isNotBlank()) {
            // 在后台线程处理异步操作
            scope.launch {
                // Refreshes the stored name of a known address before the decision, so the lists
                // show the latest name.
                updateDeviceNameIfExists(deviceInfo)
                // With allowUnknown true, only blacklisted addresses are rejected. Example:
                // whitelist {A}, blacklist {B}: A stays; a new C stays and is added to the
                // whitelist by handleAllowedDevice; B is sent a disconnect.
                if (isAddressAllowed(deviceInfo.address, true)) {
                    handleAllowedDevice(deviceInfo, context)
                } else {
                    startDisconnectBluetoothTask()
                }
            }
        }
    }

    // 处理允许的设备
    internal fun handleAllowedDevice(device: BluetoothDeviceInfo, context: Context) {
        if (!isInWhitelist(device.address)) {
            // addToWhiteList launches its own IO work, so this Main hop only schedules that call.
            scope.launch(Dispatchers.Main) {
                // 只保存到白名单，不显示对话框
                addToWhiteList(device)
            }
        }
    }

    // 启动断开蓝牙任务
    internal fun startDisconnectBluetoothTask() {
        // Only asks the remote side to disconnect; local state changes when
        // updateDisconnectedState is called.
        scope.launch {
            UdpMessageTool.getInstance().sendMessage("btdisconnect")
        }
    }

    // 清除连接设备信息
    private fun clearConnectedDeviceInfo() {
        scope.launch { clearConnectedDevice() }
    }

    // 更新设备信息（如果设备已存在于名单中）
    internal fun updateDeviceNameIfExists(device: BluetoothDeviceInfo): Boolean {
        // Checked again because the connection may have dropped between launch and this run.
        if (!isConnected) return false

        return updateDeviceName(device.address, device.name)
    }

    // 更新设备名称
    @Synchronized
    private fun updateDeviceName(address: String, newName: String): Boolean {
        // The whitelist is searched first, so an address found there is renamed only in the
        // whitelist.
        val whiteListDevice = whiteList.find { it.address == address }
        if (whiteListDevice != null) {
            whiteList.remove(whiteListDevice)
            // Removing and re-adding moves the entry to the end, so a rename changes the saved
            // order.
            whiteList.add(whiteListDevice.copy(name = newName))
            // saveWhiteList is @Synchronized on the same monitor, so the launched save waits until
            // this method releases the lock.
            scope.launch { saveWhiteList() }
            return true
        }

        val blackListDevice = blackList.find { it.address == address }
        if (blackListDevice != null) {
            blackList.remove(blackListDevice)
            blackList.add(blackListDevice.copy(name = newName))
            scope.launch { saveBlackList() }
            return true
        }

        return false
    }

    fun addToWhiteList(device: BluetoothDevice) {
        addToWhiteList(BluetoothDeviceInfo(device.address, device.name ?: ""))
    }

    fun addToWhiteList(deviceInfo: BluetoothDeviceInfo) {
        // Blank addresses are rejected because every lookup treats a blank address as absent.
        if (deviceInfo.address.isBlank()) return

        scope.launch {
            // Locking the object shares the monitor used by the @Synchronized methods, so removing
            // from the blacklist and adding to the whitelist happen as one step. An address that
            // is already listed is not added again and keeps its old name.
            synchronized(BluetoothConnectManager) {
                removeBlacklistDevice(deviceInfo.address)
                if (!isInWhitelist(deviceInfo.address)) {
                    whiteList.add(deviceInfo)
                    saveWhiteList()
                }
            }
        }
    }

    fun addToBlackList(device: BluetoothDevice) {
        addToBlackList(BluetoothDeviceInfo(device.address, device.name ?: ""))
    }

    fun addToBlackList(deviceInfo: BluetoothDeviceInfo) {
        if (deviceInfo.address.isBlank()) return

        scope.launch {
            synchronized(BluetoothConnectManager) {
                // Mirror of addToWhiteList: the address leaves the whitelist and joins the
                // blacklist under one lock.
                removeWhitelistDevice(deviceInfo.address)
                if (!isInBlacklist(deviceInfo.address)) {
                    blackList.add(deviceInfo)
                    saveBlackList()
                }
            }
        }
    }

    fun removeDevices(address: String) {
        // Two separately locked calls; each list is saved only if it held the address.
        scope.launch {
            removeWhitelistDevice(address)
            removeBlacklistDevice(address)
        }
    }

    @Synchronized
    fun isInWhitelist(address: String): Boolean {
        if (address.isBlank()) return false
        return whiteList.any { it.address == address }
    }

    @Synchronized
    fun isInBlacklist(address: String): Boolean {
        if (address.isBlank()) return false
        return blackList.any { it.address == address }
    }

    suspend fun isDeviceAllowed(
        device: BluetoothDeviceInfo,
        allowUnknown: Boolean = true
    ): Boolean {
        // A blank address is never allowed, whatever allowUnknown says.
        if (device.address.isBlank()) return false
        return isAddressAllowed(device.address, allowUnknown)
    }

    // 白名单优先允许，黑名单拒绝，其余按allowUnknown决定
    private suspend fun isAddressAllowed(
        address: String,
        allowUnknown: Boolean
    ): Boolean {
        // Unknown addresses get allowUnknown, e.g. allowUnknown false and an address on neither
        // list gives false; a whitelisted address gives true even if it is also blacklisted.
        var isAllowed = allowUnknown

        if (isInWhitelist(address)) {
            isAllowed = true
        } else if (isInBlacklist(address)) {
            isAllowed = false
        }

        return isAllowed
    }

    // 删除设备
    @Synchronized
    internal fun removeWhitelistDevice(address: String): Boolean {

        // Saves only when something was removed, so removing an unknown address writes nothing.
        val removed = whiteList.removeAll { it.address == address }
        if (removed) {
            saveWhiteList()
        }

        return removed
    }

    @Synchronized
    internal fun removeBlacklistDevice(address: String): Boolean {

        val removed = blackList.removeAll { it.address == address }
        if (removed) {
            saveBlackList()
        }

        return removed
    }


    // 清空白名单
    fun clearWhiteList() {
        scope.launch {
            // Only the clear is locked; the save and the notification run afterwards and pass an
            // empty address.
            synchronized(BluetoothConnectManager) { whiteList.clear() }
            saveWhiteList()
            notifyListChanged(ChangeType.WHITE_LIST_CLEAR, "")
        }
    }

    // 清空黑名单
    fun clearBlackList() {
        scope.launch {
            synchronized(BluetoothConnectManager) { blackList.clear() }
            saveBlackList()
            notifyListChanged(ChangeType.BLACK_LIST_CLEAR, "")
        }
    }

    // 添加监听器的方法
    fun addRosterListener(listener: BluetoothRosterListener) {
        if (rosterListeners.contains(listener)) {
            return
        }

        rosterListeners.add(listener)
    }

    // 移除监听器的方法
    fun removeRosterListener(listener: BluetoothRosterListener) {
        rosterListeners.remove(listener)
    }

    // 添加蓝牙监听器的方法
    fun addBluetoothListener(listener: BluetoothListener) {
        if (bluetoothListeners.contains(listener)) {
            return
        }

        // The new listener gets the current state at once on the caller's thread, while later
        // updates arrive on Main.
        bluetoothListeners.add(listener)

        // 立即返回当前状态
        listener.updateBluetoothInfo(isConnected, getName())
    }

    // 移除蓝牙监听器的方法
    fun removeBluetoothListener(listener: BluetoothListener) {
        bluetoothListeners.remove(listener)
    }

    // 名单变化类型
    enum class ChangeType {
        WHITE_LIST_CLEAR,
        BLACK_LIST_CLEAR
    }

    // 通知监听器名单变化
    internal fun notifyListChanged(changeType: ChangeType, address: String) {
        // Listeners are called on the main thread.
        scope.launch(Dispatchers.Main) {
            for (listener in rosterListeners) {
                listener.onRosterChanged(changeType, address)
            }
        }
    }

    // 通知蓝牙设备列表变化
    private fun notifyBluetoothListChanged() {
        // Values are captured before launching, so listeners get the state at call time, not the
        // state when Main runs.
        val bluetoothConnected = isConnected
        val bluetoothName = getName()
        scope.launch(Dispatchers.Main) {
            for (listener in bluetoothListeners) {
                listener.updateBluetoothInfo(bluetoothConnected, bluetoothName)
            }
        }
    }

    interface BluetoothRosterListener {
        // address = 当前设备地址
        fun onRosterChanged(
            changeType: ChangeType,
            address: String
        )
    }

    // 蓝牙监听器回调接口
    interface BluetoothListener {
        fun updateBluetoothInfo(isConnect: Boolean, bluetoothName: String)
    }

    // 从SharedPreferences加载名单
    private fun loadFromPreferences() {

        // 加载白名单
        prefs.getString(KEY_WHITE_LIST, null)?.takeIf { it.isNotEmpty() }?.let { json ->
            val type = object : TypeToken<MutableList<BluetoothDeviceInfo>>() {}.type
            // Malformed JSON is logged and leaves that list empty; entries with blank addresses
            // are dropped on load.
            runCatching {
                gson.fromJson<MutableList<BluetoothDeviceInfo>>(json, type)
            }.onSuccess { devices ->
                whiteList.addAll(devices.filter { it.address.isNotBlank() })
            }.onFailure { e ->
                Timber.e(e, "加载白名单失败")
            }
        }
        // 加载黑名单
        prefs.getString(KEY_BLACK_LIST, null)?.takeIf { it.isNotEmpty() }?.let { json ->
            val type = object : TypeToken<MutableList<BluetoothDeviceInfo>>() {}.type
            runCatching {
                gson.fromJson<MutableList<BluetoothDeviceInfo>>(json, type)
            }.onSuccess { devices ->
                blackList.addAll(devices.filter { it.address.isNotBlank() })
            }.onFailure { e ->
                Timber.e(e, "加载黑名单失败")
            }
        }

        // 加载名单状态
        isRosterEnabled = prefs.getBoolean(KEY_ROSTER_ENABLED, false)
    }

    // 保存名单
    @Synchronized
    internal fun saveWhiteList() {
        try {
            // Serialised as a JSON array of objects with address and name fields, the same shape
            // loadFromPreferences reads back.
            val whiteListJson = gson.toJson(whiteList)
            // apply queues the write, so a crash right after may lose it.
            prefs.edit()
                .putString(KEY_WHITE_LIST, whiteListJson)
                .apply()

        } catch (e: Exception) {
            Timber.e(e, "保存白名单失败")
        }
    }

    @Synchronized
    internal fun saveBlackList() {
        try {
            val blackListJson = gson.toJson(blackList)
            prefs.edit()
                .putString(KEY_BLACK_LIST, blackListJson)
                .apply()

        } catch (e: Exception) {
            Timber.e(e, "保存黑名单失败")
        }
    }

    /**
     * Writes both lists in one editor commit rather than two separate apply calls.
     */
    internal fun saveAllList() {
        try {
            val blackListJson = gson.toJson(blackList)
            val whiteListJson = gson.toJson(whiteList)

            prefs.edit()
                .putString(KEY_WHITE_LIST, whiteListJson)
                .putString(KEY_BLACK_LIST, blackListJson)
                .apply()

        } catch (e: Exception) {
            Timber.e(e, "保存黑名单失败")
        }
    }


    // 保存名单状态
    internal fun saveRosterState() {
        prefs.edit()
            .putBoolean(KEY_ROSTER_ENABLED, isRosterEnabled)
            .apply()
    }

    // 获取白名单设备名称列表
    private fun getWhiteNameList(): List<String> {
        return whiteList.map { it.name }
    }

    // 获取黑名单设备名称列表
    private fun getBlackNameList(): List<String> {
        return blackList.map { it.name }
    }

    // 获取黑名单设备名称，以逗号分隔
    fun getBlackNameString(): String {
        // e.g. names "Car" and "Phone" give "Car,Phone"; an empty list gives "".
        return getBlackNameList().joinToString(separator = ",")
    }

    fun getWhiteNameString(): String {
        return getWhiteNameList().joinToString(separator = ",")
    }

    fun getBlacklistJson(): String {
        return gson.toJson(blackList)
    }

    fun getWhitelistJson(): String {
        return gson.toJson(whiteList)
    }

    /**
     * Unlike addRosterListener there is no contains check; ArraySet ignores a duplicate add
     * anyway.
     */
    fun addListener(listener: BluetoothRosterListener) {
        rosterListeners.add(listener)
    }

    fun removeListener(listener: BluetoothRosterListener) {
        rosterListeners.remove(listener)
    }

    fun cleanData() {
        scope.launch {

            // 清空名单
            synchronized(BluetoothConnectManager) { whiteList.clear() }
            synchronized(BluetoothConnectManager) { blackList.clear() }
            // The listener set is cleared on Main, the thread where notifyListChanged iterates it.
            scope.launch(Dispatchers.Main) { rosterListeners.clear() }

            // 清除白名单和黑名单的SharedPreferences
            prefs.edit().remove(KEY_WHITE_LIST).remove(KEY_BLACK_LIST).apply()

            // 重置连接状态
            updateDisconnectedState()
            // isConnected was just set to false, so this call returns at once and leaves the
            // cleared device info untouched.
            updateConnectedDevice("")

            // 尝试断开蓝牙连接
            startDisconnectBluetoothTask()

        }
    }

}
