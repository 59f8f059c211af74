/*
 * Integer send outcomes; the codes are not contiguous, jumping from 4 to 13, so they cannot serve
 * as array indexes.
 */
package com.bellemex.im.wukong.message.type;

public class WKSendMsgResult {

    public static final int send_loading = 0; // 消息发送中
    public static final int send_success = 1; // 消息发送成功
    public static final int send_fail = 2;  // 消息发送失败
    public static final int no_relation = 3;  // 对方不是自己好友
    public static final int black_list = 4;  // 在对方黑名单内
    public static final int not_on_white_list = 13;  // 接收者不在白名单
}
