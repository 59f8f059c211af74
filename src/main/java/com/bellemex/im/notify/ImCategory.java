package com.bellemex.im.notify;

/**
 * 通知类别 = 一个通知渠道(channel)。
 */
public enum ImCategory {

    /** 单聊 / 群聊消息。 */
    MESSAGE("im_message"),
    /** 呼入 / 未接来电系统通知。 */
    CALL("im_call"),
    /** 会议通知。 */
    MEETING("im_meeting"),
    /** 直播通知。 */
    LIVE("im_live"),
    /** 好友添加请求。 */
    FRIEND("im_friend");

    /** 对应的 NotificationChannel id。 */
    public final String channelId;

    ImCategory(String channelId) {
        this.channelId = channelId;
    }
}
