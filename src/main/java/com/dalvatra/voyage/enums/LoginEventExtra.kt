/*
 * Pairs each login method with the code and label it reports as an EventExtra; parse turns an SDK
 * LoginType into the matching constant.
 */
package com.dalvatra.voyage.enums

import app.sdk.core.event.LoginType

import com.dalvatra.voyage.api.EventExtra

enum class LoginEventExtra(private val extra: String,private val comment:String):EventExtra{

     /**
     * 注销冷静期继续登录
     */
    CONTINUE_LOGIN("-1", "注销冷静期继续登录"),

    /**
     * 游客登录
     */
    GUEST("1", "游客登录"),

    /**
     * Google账号登录
     */
    GOOGLE("2", "google"),

    /**
     * Facebook账号登录
     */
    FACE_BOOK("3", "facebook"),

    /**
     * Line账号登录
     */
    LINE("4","line");


    companion object{
        /**
         * CONTINUE_LOGIN is never returned here, and because the when has no else branch, every
         * LoginType value needs its own case.
         */
        fun parse(loginType: LoginType):LoginEventExtra{
            return when(loginType){
                LoginType.GUEST -> GUEST
                LoginType.FACEBOOK-> FACE_BOOK
                LoginType.LINE -> LINE
                LoginType.GOOGLE -> GOOGLE
            }
        }
    }


    override fun comment(): String  = comment

    override fun extra(): String =extra

}
