/*
 * Keeps one shared MQTT v5 client for the app. connect() builds it on first use with a client id
 * stored in preferences, then connects asynchronously while Paho callbacks update the static
 * connecting and connected flags. Topics live in subTopsMap, where false means requested but not
 * yet acknowledged and true means the broker confirmed the subscription. connectComplete
 * re-subscribes every false entry plus the logged-in user's own topic. Incoming payloads go to
 * handlerMsg, which acts on a single command value.
 */
package com.e3d.e3dplayer.mqtt;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;

import com.e3d.e3dplayer.AppE3D;
import com.e3d.e3dplayer.R;
import com.e3d.e3dplayer.user.UserBean;
import com.e3d.e3dplayer.user.UserUtils;
import com.e3d.e3dplayer.utils.ToastUtil;
import com.pelvevik.base.utitls.SPUtils;

import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.eclipse.paho.mqttv5.client.IMqttToken;
import org.eclipse.paho.mqttv5.client.MqttActionListener;
import org.eclipse.paho.mqttv5.client.MqttAsyncClient;
import org.eclipse.paho.mqttv5.client.MqttCallback;
import org.eclipse.paho.mqttv5.client.MqttConnectionOptions;
import org.eclipse.paho.mqttv5.client.MqttDisconnectResponse;
import org.eclipse.paho.mqttv5.client.persist.MemoryPersistence;
import org.eclipse.paho.mqttv5.common.MqttException;
import org.eclipse.paho.mqttv5.common.MqttMessage;
import org.eclipse.paho.mqttv5.common.packet.MqttProperties;
import org.json.JSONObject;

public class MqttService {
    private static MqttAsyncClient mqttClient;
    /**
     * Set just before the client is created and cleared by each connect outcome callback; while
     * true, connect() returns at once so a second caller cannot start a parallel attempt.
     */
    private static boolean isConnectIng;
    /**
     * True only between a successful connect or auto reconnect and a later drop or failure;
     * subscribe and unsubscribe check this flag rather than asking the client.
     */
    private static boolean isConnect;
    /**
     * Built once together with the client and reused by every later connect() call on that same
     * client.
     */
    private static MqttConnectionOptions mMqttConnectOptions;
    private static MqttProperties mMqttProperties;
    /** 推送服务地址：系统属性 e3d.mqtt，默认本机。 */
    private static final String IP = System.getProperty("e3d.mqtt", "tcp://127.0.0.1:1883");

    // Paho calls back on its own threads (an unsubscribe's success removes the topic) while the main thread iterates.
    public static Map<String, Boolean> subTopsMap = new ConcurrentHashMap<>();

    /**
     * Returns without doing anything when no network is active or an attempt is running. Client
     * and options are built only while mqttClient is null, so after disConnect() a fresh client is
     * made; otherwise the existing client is simply asked to connect again.
     */
    public static void connect() {
        if (!isConnectIsNomarl()) {
            return;
        }
        if (isConnectIng) {
            return;
        }
        try {
            if (mqttClient == null) {
                // Reusing the stored id gives the broker the same client identity across restarts;
                // on first run a random UUID with its dashes removed (32 hex characters) is
                // generated and saved.
                String deviceId = (String) SPUtils.get(AppE3D.getInstance(), "MQTT_ClENTID", "");
                if (TextUtils.isEmpty(deviceId)) {
                    deviceId = UUID.randomUUID().toString().replace("-", "");
                    SPUtils.put(AppE3D.getInstance(), "MQTT_ClENTID", deviceId);
                }

                isConnectIng = true;
                mMqttConnectOptions = new MqttConnectionOptions();
                // Automatic reconnect lets Paho redial after a drop and call connectComplete again
                // with reconnect set to true, which is where subscriptions are restored.
                mMqttConnectOptions.setAutomaticReconnect(true);
                mMqttConnectOptions.setMaxReconnectDelay(Integer.MAX_VALUE);
                mMqttConnectOptions.setUserName("admin");
                mMqttConnectOptions.setPassword("YOUR_MQTT_PASSWORD".getBytes());

                // With a clean start the broker keeps no subscriptions from an earlier session, so
                // every topic must be subscribed again after each connect.
                mMqttConnectOptions.setCleanStart(true);
                mMqttConnectOptions.setKeepAliveInterval(60);
                mMqttConnectOptions.setConnectionTimeout(30);
                mMqttConnectOptions.setSessionExpiryInterval(null);
                mMqttConnectOptions.setHttpsHostnameVerificationEnabled(true);
                mMqttProperties = new MqttProperties();
                mMqttProperties.setSubscriptionIdentifiers(Arrays.asList(1, 2, 3, 4, 5, 6));

                mqttClient = new MqttAsyncClient(IP, deviceId, new MemoryPersistence());
                mqttClient.setCallback(new MqttCallback() {

                    @Override
                    public void disconnected(MqttDisconnectResponse mqttDisconnectResponse) {
                        log("连接丢失 ");
                        isConnectIng = false;
                        isConnect = false;
                        // Entries are marked false, but each unsubscribe returns early because
                        // isConnect is already false, so the topics stay in the map and are
                        // subscribed again on the next connectComplete.
                        stopSubTopic();
                    }

                    @Override
                    public void messageArrived(String topic, MqttMessage message) throws Exception {
                        String msg = new String(message.getPayload());
                        log("收到消息： " + msg);
                        log("接收到的数据主题:" + topic);
                        // The topic is not used for routing; every payload on every subscribed
                        // topic goes through the same handler.
                        handlerMsg(msg);
                    }

                    @Override
                    public void mqttErrorOccurred(MqttException exception) {
                    }

                    @Override
                    public void deliveryComplete(IMqttToken token) {
                    }

                    @Override
                    public void connectComplete(boolean reconnect, String serverURI) {
                        log("连接成功--完成:" );
                        isConnectIng = false;
                        isConnect = true;
                        //重连后，重新订阅之前尚未订阅成功的主题
                        startSubTopic();
                        // The per-user topic is built by replacing the placeholder segment, so
                        // user id 42 gives "/e3d/e3dplayer/42/userDiaphragm"; it is skipped if
                        // already present because startSubTopic has just handled it.
                        if (UserUtils.isLogin()) {
                            String topic = "/e3d/e3dplayer/userid/userDiaphragm".replace("userid", UserUtils.getUserInfo().getUserId() + "");
                            if (!subTopsMap.containsKey(topic)) {
                                subDeviceMsg(topic);
                            }
                        }
                    }

                    @Override
                    public void authPacketArrived(int reasonCode, MqttProperties properties) {
                    }
                });

            }

            //开始链接
            mqttClient.connect(mMqttConnectOptions, AppE3D.getInstance(), new MqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    // Covers the explicit connect call; connectComplete sets the same flags and
                    // also covers automatic reconnects.
                    log("连接成功");
                    isConnectIng = false;
                    isConnect = true;
                }

                @Override
                public void onFailure(IMqttToken arg0, Throwable arg1) {
                    log("onFailure  连接失败:");
                    isConnectIng = false;
                    isConnect = false;
                    stopSubTopic();

                }
            });
        } catch (MqttException | IllegalArgumentException e) {
            // Errors from building the client or starting the connection are only printed, not
            // passed to the caller.
            e.printStackTrace();
        }
    }

    /**
     * 判断网络是否连接
     */
    private static boolean isConnectIsNomarl() {
        // Any active, available network counts; whether the broker itself is reachable is not
        // checked here.
        ConnectivityManager connectivityManager = (ConnectivityManager) AppE3D.getInstance()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        if (info != null && info.isAvailable()) {
            info.getTypeName();
            return true;
        } else {
            return false;
        }
    }

    /**
     * 主题订阅
     * 添加订阅主题
     */


    public static void addTops(String deviceTop) {
        log("添加主题订阅: " + deviceTop);
        // An empty map subscribes directly. A topic not yet in the map first unsubscribes all
        // existing topics, so only the new one is kept; a known topic still marked false is
        // retried, and one marked true is left alone.
        if (subTopsMap.size() == 0) {
            subDeviceMsg(deviceTop);
        } else {
            Boolean isSub = subTopsMap.get(deviceTop);
            if (isSub == null) {
                stopSubTopic();
                subDeviceMsg(deviceTop);
            } else if (!isSub) {
                subDeviceMsg(deviceTop);
            }
        }
    }


    /**
     * 重连后，开始订阅已经订阅过的主题消息
     */
    public static void startSubTopic() {
        // Only entries still marked false are subscribed; confirmed ones are skipped.
        if (subTopsMap.size() == 0) {
            return;
        }
        Iterator<Map.Entry<String, Boolean>> iterator = subTopsMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Boolean> next = iterator.next();
            log("开始遍历主题订阅: key:" + next.getKey() + ",value:" + next.getValue());
            boolean isSub = next.getValue();
            if (!isSub) {
                //未订阅
                subDeviceMsg(next.getKey());
            }
        }
    }

    /**
     * 停止订阅主题消息
     */
    public static void stopSubTopic() {

        Iterator<Map.Entry<String, Boolean>> iterator = subTopsMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Boolean> next = iterator.next();
            log("开始遍历主题取消订阅: key:" + next.getKey() + ",value:" + next.getValue());
            // Marking false first keeps the entry wanted if the unsubscribe cannot go out; a
            // successful unsubscribe removes the entry entirely.
            next.setValue(false);
            clanceTopic(next.getKey());
        }
    }

    /**
     * 订阅
     *
     * @param topic 主题
     */
    public static void subDeviceMsg(String topic) {
        log("开始---订阅: " + topic);
        // Recording the topic before the connection check means a request made offline is kept:
        // connect() is started and connectComplete later subscribes it through startSubTopic.
        subTopsMap.put(topic, false);
        if (!isConnect) {
            connect();
            return;
        }

        try {
            boolean isSub = subTopsMap.get(topic);
            if (isSub) {
                clanceTopic(topic);
            }
            // QoS 0. On failure the entry stays false, so the topic is retried on the next
            // connectComplete or addTops call.
            mqttClient.subscribe(topic, 0, AppE3D.getInstance(), new MqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    log("订阅成功: " + topic);
                    subTopsMap.put(topic, true);
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    log("订阅失败: " + topic);
                }
            });

        } catch (MqttException e) {
            e.printStackTrace();
            log("订阅异常: " + topic);
        }
    }

    /**
     * 取消订阅主题
     */
    public static void clanceTopic(String topic) {
        log("开始---取消订阅: " + topic);
        // Offline, nothing is sent and the map entry stays, so callers relying on removal see the
        // topic again after reconnect.
        if (!isConnect) {
            return;
        }

        try {
            mqttClient.unsubscribe(topic, AppE3D.getInstance(), new MqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    log("取消订阅成功: " + topic);
                    subTopsMap.remove(topic);
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    log("取消订阅失败: " + topic);
                }
            });

        } catch (MqttException e) {
            e.printStackTrace();
            log("取消订阅异常: " + topic);
        }

    }

    /**
     * 断开链接
     */
    public static void disConnect() {
        if (mqttClient != null) {
            try {
                // The client reference is cleared even if disconnect throws, so the next connect()
                // builds a new client and new options.
                mqttClient.disconnect();
            } catch (MqttException e) {
                e.printStackTrace();
            }
            mqttClient = null;
            isConnect = false;
        }
    }

    public static void handlerMsg(String msg) {
        try {
            JSONObject object = new JSONObject(msg);
            // optInt yields 0 when cmd is missing or not numeric, so such messages match no case
            // and are ignored.
            int cmd = object.optInt("cmd");
            switch (cmd) {
                case 10004:
                    // getString throws when userId is absent; the catch below swallows it and
                    // nothing happens.
                    String userId = object.getString("userId");
                    UserBean bean = UserUtils.getUserInfo();
                    // Compared as strings, so a numeric user id 42 matches the payload value "42";
                    // messages for other users are ignored.
                    if (!userId.equals(bean.getUserId() + "")) {
                        return;
                    }
                    // One fixed account is exempt and stays logged in.
                    if ("tester@vendor.example".equals(bean.getEmail())) return;
                    // Clears the stored user, opens the login page, then shows the long toast.
                    UserUtils.clearUserInfo();
                    UserUtils.goLoginPage();
                    ToastUtil.showLongTimeMsg(AppE3D.getInstance().getString(R.string.you_diaphragm_use));
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 向某个主题发布消息
     *
     * @param msg   消息内容
     * @param TOPIC 主题
     */
    public static void sendMsg(String TOPIC, String msg) {
        // Offline, the message is dropped rather than queued; the call only starts a connection
        // attempt.
        if (mqttClient == null || !isConnect) {
            connect();
            return;
        }
        try {
            // QoS 0 and not retained, so the broker neither confirms delivery nor keeps the
            // message for later subscribers.
            mqttClient.publish(TOPIC, msg.getBytes(), 0, false, AppE3D.getInstance(), new MqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    log("发送消息成功--TOPIC:" + TOPIC);
                    log("发送消息成功--内  容:" + msg);
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    log("发送消息失败:" + exception.getMessage());
                }
            });
        } catch (MqttException e) {
            e.printStackTrace();
            log("发送消息异常败:");
        }
    }

    public static void log(String msg) {
        // All lines share one debug tag and prefix so the client's log output can be filtered
        // together.
        Log.d("zzzz", "mqtt================" + msg);
    }
}
