/*
 * Applies a display color temperature once, guarded by the system property ro.product.color_temp.
 * Only when the property reads "true" does it reflectively create RkDisplayOutputManager and
 * refresh its display headers. It then picks the first connected connector's display id and
 * applies a gamma table computed by ColorTempUtil. Finally it writes "false" to the property so
 * later init calls skip the work. Any failure before that write is logged and swallowed, leaving
 * the property at "true".
 */
package com.ralroza.lyricmusic.constant;

import com.ralroza.lyricmusic.data.ConnectorInfo;
import com.ralroza.sdk.Api;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

import utils.ColorTempUtil;

public class DeviceConfig {
    private static final String PROPER_COLOR_TEMP = "ro.product.color_temp";

    public static void init(){
        setColorTemp();
    }

    private static void setColorTemp(){
        // The literal-first equals also returns when the property is absent or null.
        if (!"true".equals(Api.getProperties(PROPER_COLOR_TEMP))){
            return;
        }
        try {
            // 加载类
            Class<?> clazz = Class.forName("android.os.RkDisplayOutputManager");

            // 创建类的实例
            Object rkDisplayOutputManager = clazz.getConstructor().newInstance();

            Method updateDispHeader = clazz.getMethod("updateDispHeader");
            updateDispHeader.invoke(rkDisplayOutputManager);

            Method getConnectorInfo = clazz.getMethod("getConnectorInfo");
            Object invoke = getConnectorInfo.invoke(rkDisplayOutputManager);
            String[] connectorInfoArr = (String[]) invoke ;
            List<ConnectorInfo> connectedConnectorInfoList = new ArrayList<>();
            // Each connector keeps its array index, and only entries whose state is 1 are
            // collected.
            for (int i = 0; i < connectorInfoArr.length; i++) {
                ConnectorInfo connectorInfo = new ConnectorInfo(connectorInfoArr[i], i);
                if (connectorInfo.getState() == 1) {
                    connectedConnectorInfoList.add(connectorInfo);
                }
            }
            // If no connector has state 1, get(0) throws and the final catch logs it.
            int curDpy = connectedConnectorInfoList.get(0).getDpy();
            Timber.v("mCurDpy ---> " + curDpy);

            // 获取方法反射对象并调用该方法
            Method updateColorTemp = clazz.getMethod("setGamma", int.class, int.class, int[].class, int[].class, int[].class);
            // The same 1024 is passed to the table calculation and as the second setGamma
            // argument. Rows 0, 1 and 2 of the result go in as the three arrays.
            int[][] rgb = ColorTempUtil.colorTemperatureToRGB(1024, 6000);
            Object updateColorTempInvoke = updateColorTemp.invoke(rkDisplayOutputManager, curDpy, 1024, rgb[0], rgb[1], rgb[2]);
            //设置完属性后将状态改为false
            Api.setProperties(PROPER_COLOR_TEMP, "false");
            Timber.v("updateColorTemp " + updateColorTempInvoke);
        } catch (ClassNotFoundException e) {
            Timber.e(e, "找不到类");
        } catch (NoSuchMethodException e) {
            Timber.e(e, "找不到方法");
        } catch (InstantiationException e) {
            Timber.e(e, "无法实例化");
        } catch (IllegalAccessException e) {
            Timber.e(e, "非法访问异常");
        } catch (InvocationTargetException e) {
            Timber.e(e, "调用目标异常");
        } catch (Exception e) {
            Timber.e(e, "未知异常");
        }
    }
}
