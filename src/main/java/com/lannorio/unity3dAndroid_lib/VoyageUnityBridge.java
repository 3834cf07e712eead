/*
 * Exposes the Voyage SDK to Unity as public methods that take plain strings, ints and booleans and
 * forward them to the VoyageApi singleton. Each request method wraps its caller-supplied
 * message_id in a callback. When the SDK answers, that callback parses the content as JSON, tags
 * it with the id and sends it to the Unity object named by PLUGINS_NAME, so Unity can match
 * replies to requests. A null id routes replies to a separate broadcast handler instead, which is
 * how registerGlobalCallback receives notifications. JSON arguments from Unity are flattened into
 * maps by parseExtraJson before reaching the SDK, and the class keeps no state between calls.
 */
package com.lannorio.unity3dAndroid_lib;

import com.dalvatra.lib.api.IJsonCallback;
import com.dalvatra.lib.log.ILogger;
import com.dalvatra.voyage.VoyageApi;
import com.dalvatra.voyage.business.AppsflyerEventBusiness;
import com.dalvatra.voyage.enums.UploadRoleType;
import com.dalvatra.voyage.model.request.GameRoleInfoParam;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class VoyageUnityBridge {
    /**
     * Name of the Unity GameObject that receives every UnitySendMessage call here; the Unity scene
     * needs an object with exactly this name and the handlers OnRequestSDKResult,
     * OnSDKNotificationCallback and OnCheckUnhandledPurchaseCallback.
     */
    private static final String PLUGINS_NAME = "VoyageUnityBridge";


    /**
     * Used only for replies that carry a message id, so Unity can pair them with the call that
     * started them.
     */
    private void nativeToUnity3d(final String response) {
        UnityPlayer.UnitySendMessage(PLUGINS_NAME, "OnRequestSDKResult", response);
    }

    /**
     * Used for replies built with a null message id, such as those from the global callback.
     */
    private void broadcastToUnity3d(final String response) {
        UnityPlayer.UnitySendMessage(PLUGINS_NAME, "OnSDKNotificationCallback", response);
    }

    /**
     * Returns extraContent re-serialised with unityMessageId added when message_id is non-null. If
     * the content does not parse as a JSON object, a fixed error object with code -1000 is
     * returned instead, so Unity always receives JSON.
     */
    private String getCommonJsonObj(String message_id, String extraContent) {
        try {
            JSONObject extraJson = new JSONObject(extraContent);
            if (message_id != null) {
                // put overwrites any unityMessageId key already present in the SDK content.
                extraJson.put("unityMessageId", message_id);
            }
            return extraJson.toString();
        } catch (JSONException e) {
            if (message_id != null) {
                // The fallback keeps the id so Unity can still match the failure to its request;
                // id 7 gives an object with unityMessageId "7", code -1000 and the fixed message.
                return String.format("{\n" +
                        "\t\"unityMessageId\": \"%s\",\n" +
                        "\t\"code\": -1000,\n" +
                        "\t\"message\": \"调用异常\"\n" +
                        "}", message_id);
            }
            return "{\n" +
                    "\t\"code\": -1000,\n" +
                    "\t\"message\": \"调用异常\"\n" +
                    "}";
        }
    }

    /**
     * The code and message arguments are ignored; Unity sees only what the content string holds,
     * plus the id.
     */
    private IJsonCallback invokeCallback(final String message_id) {
        return new IJsonCallback() {
            @Override
            public void onCallback(int code, String message, String content) {
                if (message_id != null) {
                    nativeToUnity3d(getCommonJsonObj(message_id, content));
                }else{
                    broadcastToUnity3d(getCommonJsonObj(null, content));
                }
            }
        };
    }

    /**
     * Copies the top-level keys of a JSON object string into a map, with nested objects and arrays
     * left as org.json values. Malformed input yields an empty map rather than an error, so
     * callers fall back to their defaults.
     */
    private Map<String, Object> parseExtraJson(String extraJson) {
        Map<String, Object> extraInfo = new HashMap<>();
        try {
            JSONObject json = new JSONObject(extraJson);
            Iterator<String> iter = json.keys();
            String key;
            Object value;
            while (iter.hasNext()) {
                key = iter.next();
                value = json.get(key);
                extraInfo.put(key, value);
            }
        } catch (JSONException ignored) {
        }

        return extraInfo;
    }

    /**
     * Returns defaultValue only when the key is absent. An explicit JSON null is stored as
     * JSONObject.NULL, which is not null, so it is returned and later becomes the string "null".
     * Removal happens only when the key is found, so after a series of destroying lookups the map
     * holds just the unconsumed keys.
     */
    private Object getObjFromMap(Map<String, Object> extraInfo,String key,Object defaultValue,boolean isDestroyKey) {
        Object value = extraInfo.get(key);
        if (value == null) {
            return defaultValue;
        }
        if (isDestroyKey) {
            extraInfo.remove(key);
        }
        return value;
    }

    /**
     * 开启sdk log
     */
    public void setDebugEnable() {
        // Delegates entirely to ILogger.forceFlushToFile; this class sets no flag of its own.
        ILogger.forceFlushToFile();
    }

    public void checkUnhandledPurchase() {
        VoyageApi.Companion.getInstance().checkUnhandledPurchase(new IJsonCallback() {
            @Override
            public void onCallback(int code, String message, String extraContent) {
                // Sends the raw extraContent to its own handler, without a message id and without
                // the JSON error fallback.
                UnityPlayer.UnitySendMessage(PLUGINS_NAME, "OnCheckUnhandledPurchaseCallback", extraContent);
            }
        });

    }

    public void registerGlobalCallback() {
       // A null id sends every reply from this callback to OnSDKNotificationCallback.
       VoyageApi.Companion.getInstance().registerGlobalCallback(invokeCallback(null));
    }

    /**
     * 初始化sdk
     * @param message_id 消息唯一编号
     * @param appId
     * @param appKey
     * @param isEnableLog false 关闭日志, true 打开日志
     */
    public  void init(String message_id,String appId,String appKey,boolean isEnableLog) {

        VoyageApi.Companion.getInstance().init(appId,appKey,isEnableLog,invokeCallback(message_id));
    }

    /**
     * 自动登陆接口
     * @param message_id 消息唯一编号
     */
    public void autoLogin(String message_id) {

        VoyageApi.Companion.getInstance().autoLogin(invokeCallback(message_id));
    }


    /**
     * 游客登陆
     * @param message_id 消息唯一编号
     * @param isAutoLogin false 不需要自动登陆, true 需要自动登陆
     */
    public void guestLogin(String message_id,boolean isAutoLogin) {

        VoyageApi.Companion.getInstance().guestLogin(isAutoLogin,invokeCallback(message_id));
    }

    /**
     * google 登陆接口
     * @param message_id 消息唯一编号
     */
    public void googleLoginLegacy(String message_id) {
        // Needs UnityPlayer.currentActivity to be set when called; its application context is
        // passed, as in the other login and bind methods.
        VoyageApi.Companion.getInstance().googleLoginLegacy(UnityPlayer.currentActivity.getApplicationContext(), invokeCallback(message_id));
    }

    /**
     * google 登陆接口
     * @param message_id 消息唯一编号
     */
    public void googleLogin(String message_id) {
        VoyageApi.Companion.getInstance().googleLogin(UnityPlayer.currentActivity.getApplicationContext(), invokeCallback(message_id));
    }

    /**
     * facebook 登陆接口
     * @param message_id 消息唯一编号
     */
    public void facebookLogin(String message_id) {
        VoyageApi.Companion.getInstance().facebookLogin(UnityPlayer.currentActivity.getApplicationContext(), invokeCallback(message_id));
    }

    /**
     * line 登陆接口
     * @param message_id 消息唯一编号
     */
    public void lineLogin(String message_id) {
        VoyageApi.Companion.getInstance().lineLogin(UnityPlayer.currentActivity.getApplicationContext(), invokeCallback(message_id));
    }


    /**
     * 上传角色信息
     * @param message_id 消息唯一编号
     * @param ext_data 拓展json字段
     */
    public void uploadRoleInfo(String message_id, String ext_data, boolean isCreateRole) {
        // The JSON is parsed once, and each known field below is removed from the map as it is
        // read.
        Map<String, Object> extraInfo = parseExtraJson(ext_data);


        // Every value is turned into a string whatever its JSON type. Text fields default to ""
        // and numeric fields to 0, so roleLv 12 gives "12" and a missing roleLv gives "0".
        String server_id = getObjFromMap(extraInfo, "serverId", "", true).toString();
        String server_name = getObjFromMap(extraInfo, "serverName", "", true).toString();
        String role_id = getObjFromMap(extraInfo, "roleId", "", true).toString();
        String role_name = getObjFromMap(extraInfo, "roleName", "", true).toString();
        String role_lv = getObjFromMap(extraInfo, "roleLv", 0, true).toString();
        String chapter = getObjFromMap(extraInfo, "chapter", "", true).toString();
        String role_power = getObjFromMap(extraInfo, "rolePower", 0, true).toString();
        String role_balance = getObjFromMap(extraInfo, "roleBalance", 0, true).toString();
        String vip_lv = getObjFromMap(extraInfo, "vipLv", 0, true).toString();
        String guild_name = getObjFromMap(extraInfo, "guildName", "", true).toString();

        // The argument order differs from the extraction order above, with balance before power
        // and chapter last; it must follow the GameRoleInfoParam constructor.
        GameRoleInfoParam param = new GameRoleInfoParam(server_id, server_name, role_id, role_name, role_lv, role_balance, role_power
                , vip_lv, guild_name, chapter);

        // Only keys not consumed above reach this loop; for {"roleId":5,"camp":"red"}, role_id
        // becomes "5" and camp is added as ext info "red".
        for (Map.Entry<String, Object> entry : extraInfo.entrySet()) {
            param.addExtInfo(entry.getKey(),entry.getValue().toString());
        }

        UploadRoleType uploadRoleType;
        // The same call serves both creation and update; only this flag picks the type.
        if (isCreateRole) {
            uploadRoleType = UploadRoleType.CREATE;
        } else {
            uploadRoleType = UploadRoleType.UPDATE;
        }
        VoyageApi.Companion.getInstance().uploadGameRoleInfo(param,uploadRoleType,invokeCallback(message_id));
    }

    /**
     * 账号注销前置检查
     * @param message_id 消息唯一编号
     * @param account_type
     */
    public void closeAccountCheck(String message_id, int account_type) {

        VoyageApi.Companion.getInstance().closeAccountCheck(account_type,invokeCallback(message_id));
    }

    /**
     * 跳转注销详情页面
     * @param message_id 消息唯一编号
     */
    public void closeAccountComplete(String message_id, boolean isAutoLogin) {
        VoyageApi.Companion.getInstance().closeAccountComplete(isAutoLogin,invokeCallback(message_id));
    }

    /**
     * 重新绑定账号接口
     * @param message_id 消息唯一编号
     */
    public void continueLogin(String message_id, String token) {
        VoyageApi.Companion.getInstance().continueLogin(token,invokeCallback(message_id));
    }


    /**
     * 购买接口
     * @param message_id 消息唯一编号
     * @param productId 商品id
     * @param cchJson
     */
    public void purchase(String message_id, String productId, String cpOrderId,String cchJson) {
        // Malformed cchJson still goes ahead as a purchase with an empty map.
        Map<String, Object> cchInfo = parseExtraJson(cchJson);
        VoyageApi.Companion.getInstance().purchase(cpOrderId,productId,cchInfo,invokeCallback(message_id));
    }

    /**
     * 产品check接口
     * @param message_id 消息唯一编号
     * @param productId 商品id
     */
    public void productCheck(String message_id, String productId) {
        VoyageApi.Companion.getInstance().productCheck(productId,invokeCallback(message_id));
    }

    /**
     * 订单查询接口
     * @param message_id 消息唯一编号
     * @param cpOrderId CP订单ID
     */
    public void orderQuery(String message_id, String cpOrderId) {
        VoyageApi.Companion.getInstance().orderQuery(cpOrderId,invokeCallback(message_id));
    }

    /**
     * 登出接口
     * @param message_id 消息唯一编号
     */
    public void logout(String message_id) {
        VoyageApi.Companion.getInstance().logout(invokeCallback(message_id));
    }

    /**
     * google绑定接口（远行的）
     * @param message_id 消息唯一编号
     */
    public void guestBoundGoogleLegacy(String message_id) {
        VoyageApi.Companion.getInstance().guestBoundGoogleLegacy(UnityPlayer.currentActivity.getApplicationContext(), invokeCallback(message_id));
    }

    /**
     * google绑定接口
     * @param message_id 消息唯一编号
     */
    public void googleBound(String message_id) {
       VoyageApi.Companion.getInstance().guestBoundGoogle(UnityPlayer.currentActivity.getApplicationContext(), invokeCallback(message_id));
    }

    /**
     * facebook绑定接口
     * @param message_id 消息唯一编号
     */
    public void facebookBound(String message_id) {
        VoyageApi.Companion.getInstance().guestBoundFacebook(UnityPlayer.currentActivity.getApplicationContext(), invokeCallback(message_id));
    }

    /**
     * line绑定接口
     * @param message_id 消息唯一编号
     */
    public void lineBound(String message_id) {
        VoyageApi.Companion.getInstance().guestBoundLine(UnityPlayer.currentActivity.getApplicationContext(), invokeCallback(message_id));
    }

    /**
     * 获取商品详情接口
     * @param message_id 消息唯一编号
     */
    public void getProductDetail(String message_id,String productId) {
        VoyageApi.Companion.getInstance().productDetail(productId,invokeCallback(message_id));
    }

    /**
     * 获取aaid字段
     * @return
     */
    public String getAaid() {
        // Getters return their value directly to the Unity caller instead of through a message.
        return VoyageApi.Companion.getInstance().getAaid();
    }

    /**
     * 获取android id字段
     * @return
     */
    public String getAndroidID() {
        return VoyageApi.Companion.getInstance().getAndroidID();
    }

    /**
     * 上报注册完成事件
     */
    public void reportRegisterComplete(String channel) {
        // Event reporting goes through AppsflyerEventBusiness without a callback, so Unity gets no
        // reply.
        AppsflyerEventBusiness.INSTANCE.reportRegisterComplete(channel);
    }

    /**
     * 上报事件
     */
    public void logEvent(String eventName,String extraInfo) {
        // Parsed like the other JSON arguments, so malformed extraInfo logs the event with an
        // empty map.
        Map<String, Object> extraMap = parseExtraJson(extraInfo);
        AppsflyerEventBusiness.INSTANCE.logEvent(eventName,extraMap);
    }
}
