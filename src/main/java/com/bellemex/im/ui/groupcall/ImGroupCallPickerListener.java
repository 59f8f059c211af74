/*
 * Callback contract for the picker's start button: it receives the group id, group name, picked
 * uids and video flag. The nested Adapter supplies an empty onPicked.
 */
package com.bellemex.im.ui.groupcall;

import java.util.List;

/** 选人页回调：提供 groupId/groupName/picked uid 列表/是否视频。由宿主点 "发起通话" 时回调。 */
public interface ImGroupCallPickerListener {

    void onPicked(String groupId, String groupName, List<String> pickedUids, boolean video);

    /** 空实现的便捷基类。 */
    abstract class Adapter implements ImGroupCallPickerListener {

        @Override
        public void onPicked(String groupId, String groupName, List<String> pickedUids, boolean video) {
        }
    }
}
