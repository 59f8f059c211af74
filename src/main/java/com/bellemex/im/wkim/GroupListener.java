/*
 * Group change callbacks whose methods all default to no-ops, so an implementer overrides only the
 * events it handles; group ids are annotated non-null, while names and member ids may be null.
 */
package com.bellemex.im.wkim;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/** 群变更回调。 */
public interface GroupListener {
    default void onGroupUpdated(@NonNull String groupId, @Nullable String oldName, @Nullable String newName) {}

    default void onMemberJoined(@NonNull String groupId, @Nullable String userId) {}

    default void onMemberLeft(@NonNull String groupId, @Nullable String userId) {}

    default void onGroupDismissed(@NonNull String groupId) {}

    /** 群主转让。 */
    default void onOwnerTransferred(@NonNull String groupId, @NonNull String newOwnerUid) {}
}
