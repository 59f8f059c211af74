/*
 * A dialog that switches its message and second button on a stored boolean. That boolean is read
 * from SPUtils under the key "LOADQASCSUCCESS_L", with false as the default. When it is true, the
 * cancel button leads to a camera-permission check and then starts UnityPlayerActivity. When it is
 * false, the button posts "tallSetting" to EVENT.MAIN_FRAGMENT on Ebus. initAfter and onClick each
 * read the flag separately, so the label the user sees and the action taken agree only if the
 * value does not change in between.
 */
package com.e3d.e3dplayer.dialog;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.e3d.e3dplayer.AppE3D;
import com.e3d.e3dplayer.R;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import com.pelvevik.base.base.BaseDialogBuild;
import com.pelvevik.base.bus.EVENT;
import com.pelvevik.base.bus.Ebus;
import com.pelvevik.base.utitls.SPUtils;
import com.unity3d.player.UnityPlayerActivity;

import java.util.List;

public class ParamErrorDialog extends BaseDialogBuild implements View.OnClickListener {
    private Context context;
    private ClickListener listener;
    private TextView tvConfirm,tvCancel,tv_content;

    public ParamErrorDialog(Context context, ClickListener listener) {
        super(context);
        this.context = context;
        this.listener = listener;
    }

    @Override
    public void bindView(View rootView) {
        tv_content = rootView.findViewById(R.id.tv_content);
        tvConfirm = rootView.findViewById(R.id.tv_dialog_common_confirm);
        tvCancel = rootView.findViewById(R.id.tv_dialog_common_cancel);
        tvConfirm.setOnClickListener(this);
        tvCancel.setOnClickListener(this);

    }
    @Override
    public void onClick(View v) {
        if (null != listener) {
            // Confirm only notifies the listener. The dialog stays open unless the listener
            // dismisses it.
            if (v.getId() == R.id.tv_dialog_common_confirm) {
                listener.onOKClick(this);
            } else if (v.getId() == R.id.tv_dialog_common_cancel) {
                // The dialog closes and the listener is told before the follow-up action starts.
                dismiss();
                listener.onCancelClick(this);
                // The flag is re-read at click time rather than cached from initAfter.
                boolean jiaozhun = (boolean) SPUtils.get(AppE3D.getInstance(), "LOADQASCSUCCESS_L", false);
                if (jiaozhun) {
                    checkCAMERAGoUnityPlayerActivity();
                } else {
                    Ebus.post(EVENT.MAIN_FRAGMENT,"tallSetting");
                }
            }
        }
    }

    @Override
    public void initAfter() {
        super.initAfter();
        // With the flag true, the text uses no_jiaozhun_hint and the button uses
        // immediately_calibration. With it false, they use no_load_qasc_hint and tall_setting.
        // This matches the branches in onClick.
        boolean jiaozhun = (boolean)SPUtils.get(AppE3D.getInstance(), "LOADQASCSUCCESS_L", false);
        if(jiaozhun){
            String msg = mContext.getResources().getString(R.string.no_jiaozhun_hint);
            tv_content.setText(msg);
            tvCancel.setText(mContext.getResources().getString(R.string.immediately_calibration));
        }else{
            String msg = mContext.getResources().getString(R.string.no_load_qasc_hint);
            tv_content.setText(msg);
            tvCancel.setText(mContext.getResources().getString(R.string.tall_setting));
        }
    }

    /**
     * UnityPlayerActivity starts at once if CAMERA is already granted. Otherwise the user first
     * sees an explanation dialog, then the runtime request, and on denial a dialog that can open
     * the permission settings screen.
     */
    public void checkCAMERAGoUnityPlayerActivity() {
        boolean hasPermission = XXPermissions.isGranted(mContext, Manifest.permission.CAMERA);
        if (hasPermission) {
            Intent intent = new Intent(mContext, UnityPlayerActivity.class);
            mContext.startActivity(intent);
        } else {
            String msg = mContext.getResources().getString(R.string.jiaozhun_camera_permission_hint);
            // Nothing is requested until the user presses OK in this explanation dialog.
            PermissionApplyHintDialog dialog = new PermissionApplyHintDialog(mContext, msg, new PermissionApplyHintDialog.ClickListener() {
                @Override
                public void onOKClick(PermissionApplyHintDialog dialog) {
                    XXPermissions.with(mContext)
                            .permission(new String[]{Manifest.permission.CAMERA})
                            .request(new OnPermissionCallback() {
                                @Override
                                public void onGranted(List<String> permissions, boolean all) {
                                    // The activity starts only when every requested permission was
                                    // granted. Here that is just CAMERA.
                                    if (all) {
                                        Intent intent = new Intent(mContext, UnityPlayerActivity.class);
                                        mContext.startActivity(intent);
                                    }
                                }

                                @Override
                                public void onDenied(List<String> permissions, boolean never) {
                                    String msg = mContext.getResources().getString(R.string.please_auth_camera_permission);
                                    PermissionCloseHintDialog closeHintDialog = new PermissionCloseHintDialog(mContext, msg, new PermissionCloseHintDialog.ClickListener() {
                                        @Override
                                        public void onOKClick(PermissionCloseHintDialog dialog) {
                                            // XXPermissions.startPermissionActivity sends the user
                                            // to the system permission page so CAMERA can be
                                            // enabled by hand.
                                            XXPermissions.startPermissionActivity(mContext);
                                        }
                                    });
                                    closeHintDialog.show();
                                }
                            });
                }
            });
            dialog.show();
        }
    }

    @Override
    public int getLayoutRes() {
        return R.layout.dialog_param_error_hint;
    }

    public interface ClickListener {
        void onOKClick(ParamErrorDialog dialog);
        void onCancelClick(ParamErrorDialog dialog);
    }
}
