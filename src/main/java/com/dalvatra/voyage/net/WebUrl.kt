/*
 * Lists the server endpoints as relative paths, each with its HTTP method. It implements
 * HttpInterface so that the network client can read the path, the method and whether the path is
 * absolute. Entries are grouped by area: init, recharge, security and login, identity, data
 * reporting, upload token and anti-addiction.
 */
package com.dalvatra.voyage.net

import com.dalvatra.lib.net.enums.NetRequestEnum
import com.dalvatra.lib.net.model.HttpInterface

/**
 * No entry passes fullUrl, so isFullUrl returns false for every constant.
 */
enum class WebUrl(private val url: String, private val requestType: NetRequestEnum, private val fullUrl: Boolean = false) :
    HttpInterface {

    INIT_ANDROID("client/init/android", NetRequestEnum.GET),               //初始化
    INIT_CONFIG("client/init/config", NetRequestEnum.GET),                 //SDK CONFIG

    /**
     * The product check and the order queries use GET, while creating and verifying orders use
     * POST.
     */
    RECHARGE_GOODS_CHECK("client/recharge/product/check", NetRequestEnum.GET), //(获取)检查商品
    RECHARGE_ORDER_CREATE("client/recharge/order/create", NetRequestEnum.POST), //创建订单
    RECHARGE_GOOGLE_VERIFY("client/recharge/google/verify", NetRequestEnum.POST),     //GOOGLE 订单校验
    RECHARGE_ORDER_QUERY("client/recharge/order/query", NetRequestEnum.GET),          //查询订单
    RECHARGE_ORDER_QUERY_BY_VOYAGE("client/recharge/orderNo/query", NetRequestEnum.GET),          //查询订单根据orderno


    /**
     * Activation, code requests and user info use GET; every account-changing call in this group
     * uses POST.
     */
    SECURITY_ACTIVATE("client/security/activate", NetRequestEnum.GET),                      //激活
    SECURITY_VERIFICATION_CODE("client/security/verificationCode", NetRequestEnum.GET),     //获取验证码
    SECURITY_USER_INFO("client/security/userInfo", NetRequestEnum.GET),                     //获取用户信息
    SECURITY_LOGOUT("client/security/logout", NetRequestEnum.POST),                          //注销账号
    SECURITY_GUEST_BOUND_GOOGLE("client/security/guest/bound/google", NetRequestEnum.POST), //游客绑定谷歌
    SECURITY_GUEST_BOUND_FACEBOOK("client/security/guest/bound/facebook", NetRequestEnum.POST), //游客绑定facebook
    SECURITY_GUEST_BOUND_LINE("client/security/guest/bound/line", NetRequestEnum.POST),     //游客绑定LINE
    SECURITY_GUEST_CHECK("client/security/guest/check", NetRequestEnum.POST),                //游客状态检查
    SECURITY_GUEST_LOGIN("client/security/guest/login", NetRequestEnum.POST),             //游客 login
    GOOGLE_LOGIN("client/security/login/google", NetRequestEnum.POST),               //谷歌登录
    FACEBOOK_LOGIN("client/security/login/facebook", NetRequestEnum.POST),             //facebook登录
    LINE_LOGIN("client/security/login/line", NetRequestEnum.POST),             //LINE登录
    SECURITY_LOGIN("client/security/login", NetRequestEnum.POST),                            //登录
    LOGOUT_CHECK("client/security/logout/check", NetRequestEnum.POST),                       //注销状态查询
    LOGOUT_COMPLETE("client/security/logout/complete", NetRequestEnum.POST),                  //注销账号完成
    CONTINUE_LOGIN("client/security/login/continue", NetRequestEnum.POST),                //注销冷静期继续登录

    /**
     * Reading the status uses GET, and submitting verification uses POST.
     */
    IDENTITY_STATUS("client/identity/status", NetRequestEnum.GET),                          //获取实名状态
    IDENTITY_VERIFY("client/identity/verify", NetRequestEnum.POST),                       //实名

    /**
     * Both reporting endpoints send their data with POST.
     */
    POST_DATA("client/data", NetRequestEnum.POST),       //用户数据上报接口
    UPDATE_ROLE_INFO("client/data/roleInfo", NetRequestEnum.POST),       //角色信息上报接口

    TOKEN("client/qiniu/token", NetRequestEnum.POST),   //七牛上传token

    /** 防沉迷 **/
    ANTI_ADDICTION_REMAIN("client/antiAddiction/remain", NetRequestEnum.GET),     //防沉迷剩余时间
    /**
     * The remaining-time read uses GET, and the activation report uses POST.
     */
    ANTI_ADDICTION_ACTIVE("client/antiAddiction/active", NetRequestEnum.POST),     //防沉迷成功
    /**
     * The semicolon ends the constant list, which is required before the member functions.
     */
    ;


    /**
     * Returns the path as declared, with no host prefix.
     */
    override fun getUrl(): String {
        return url
    }

    override fun getRequestMethod(): NetRequestEnum = requestType

    override fun isFullUrl(): Boolean = fullUrl
}
