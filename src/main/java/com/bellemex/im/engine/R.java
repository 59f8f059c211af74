package com.bellemex.im.engine;

public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static final int im_ic_notify_call = 2131231122;

        public static final int im_ic_notify_friend = 2131231123;

        public static final int im_ic_notify_live = 2131231124;

        public static final int im_ic_notify_meeting = 2131231125;

        public static final int im_ic_notify_message = 2131231126;

        public static final int ic_screen_share = 2131231073;
    }

    public static final class string {
        private string() {
        }

        public static final int im_notif_call_missed = 2131952068;

        public static final int im_notif_channel_call = 2131952069;

        public static final int im_notif_channel_friend = 2131952070;

        public static final int im_notif_channel_live = 2131952071;

        public static final int im_notif_channel_meeting = 2131952072;

        public static final int im_notif_channel_message = 2131952073;

        public static final int im_notif_decline = 2131952074;

        public static final int im_notif_friend_accepted = 2131952075;

        public static final int im_notif_friend_request = 2131952076;

        public static final int im_notif_group_invited = 2131952077;

        public static final int im_notif_incoming_call_audio = 2131952078;

        public static final int im_notif_incoming_call_video = 2131952079;

        public static final int im_notif_live_invited = 2131952080;

        public static final int im_notif_live_started = 2131952081;

        public static final int im_notif_meeting_invited = 2131952082;

        public static final int im_notif_msg_file = 2131952083;

        public static final int im_notif_msg_image = 2131952084;

        public static final int im_notif_msg_video = 2131952085;

        public static final int im_notif_msg_voice = 2131952086;

        public static final int im_notif_self = 2131952087;
    }
}
