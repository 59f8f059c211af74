/*
 * Shows the user's current diaphragm in a header (serial number, device name, model and a QR code
 * of the serial number), with the user's full diaphragm list below it. Both are read from
 * UserUtils.getUserInfo. Tapping a row asks AuthDeviceUtils.updateDiaphragm to switch to that
 * index, and a toast reports the result. A row's child click opens UpdateDiaphragmActivity with
 * that row's bean. A UserInfoRefreshEvent, delivered on the main thread, reloads the list and
 * header from fresh user info and then calls the adapter's setSelect.
 */
package com.e3d.e3dplayer.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemChildClickListener;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.e3d.e3dplayer.R;
import com.e3d.e3dplayer.adapter.E3DDiaphragmListAdapter;
import com.e3d.e3dplayer.authdevice.AuthDeviceUtils;
import com.e3d.e3dplayer.bean.UserDiaphragmBean;
import com.e3d.e3dplayer.databinding.ActivityDiaphragmManageBinding;
import com.e3d.e3dplayer.event.UserInfoRefreshEvent;
import com.e3d.e3dplayer.user.UserBean;
import com.e3d.e3dplayer.user.UserUtils;
import com.e3d.e3dplayer.utils.ToastUtil;
import com.e3d.e3dplayer.widget.Divider;
import com.pelvevik.base.base.BaseActivity;
import com.pelvevik.base.bus.EventModel;
import com.pelvevik.base.utitls.SizeUtils;
import com.king.zxing.util.CodeUtils;

import java.io.Serializable;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 膜片管理页面
 */
public class DiaphragmManageActivity extends BaseActivity<ActivityDiaphragmManageBinding> {

    private E3DDiaphragmListAdapter diaphragmAdapter;

    @Override
    protected void onEventBus( EventModel eventModel ) {
    }

    @Override
    protected void initView() {
     
        
    }

    @Override
    protected void initData( Bundle savedInstanceState ) {
        // Fills the header and returns the user info it read, so the list below comes from the
        // same snapshot.
        UserBean userInfo = setDiaphragmTitle();
        //列表
        diaphragmAdapter = new E3DDiaphragmListAdapter();
        Divider divider = Divider.builder().height(SizeUtils.dp2px(this, 10)).width(SizeUtils.dp2px(this, 0)).color(0).build();
        binding.recyclerView.setLayoutManager(new LinearLayoutManager(this));
        binding.recyclerView.setNestedScrollingEnabled(false);
        binding.recyclerView.addItemDecoration(divider);
        binding.recyclerView.setAdapter(diaphragmAdapter);
        refreshData(userInfo.getUserDiaphragmBeanList());
        //点击切换当前膜片
        diaphragmAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick( BaseQuickAdapter<?, ?> adapter, View view, int position ) {
                // The adapter position is passed directly as the diaphragm index; a false result
                // shows the device-matching message instead of the success message.
                boolean updateDiaphragm = AuthDeviceUtils.updateDiaphragm(position);
                if (updateDiaphragm) {
                    ToastUtil.showShortTimeMsg(getResources().getString(R.string.set_success));
                } else {
                    ToastUtil.showShortTimeMsg(getResources().getString(R.string.activate_bind_devcie_matching));
                }
            }
        });
        //编辑
        diaphragmAdapter.setOnItemChildClickListener(new OnItemChildClickListener() {
            @Override
            public void onItemChildClick( BaseQuickAdapter adapter, View view, int position ) {
                Intent intent = new Intent(DiaphragmManageActivity.this, UpdateDiaphragmActivity.class);
                // The row's bean is sent as a Serializable extra; the cast throws at runtime if
                // the bean type does not implement Serializable.
                intent.putExtra("userDiaphragmBean", (Serializable) diaphragmAdapter.getData().get(position));
                startActivity(intent);
            }
        });
    }

    /**
     * The header is shown only when the user has a current diaphragm; otherwise it is hidden and
     * nothing else is set.
     */
    private UserBean setDiaphragmTitle() {
        UserBean userInfo = UserUtils.getUserInfo();
        UserDiaphragmBean userDiaphragmBean = userInfo.getUserDiaphragmBean();
        if (userDiaphragmBean != null) {
            binding.llCurrentSelectView.setVisibility(View.VISIBLE);
            binding.tvMopianCode.setText(userDiaphragmBean.getDiaphragmSn());
            binding.tvActivateDevice.setText(userDiaphragmBean.getDeviceName());
            binding.tvActivateModel.setText(userDiaphragmBean.getDeviceModel());
            String content = userDiaphragmBean.getDiaphragmSn();
            Bitmap logoBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.logo);
            // Encodes the serial number as a 600 px QR code with the app logo drawn in it.
            Bitmap qrCodeBitmap = CodeUtils.createQRCode(content, 600, logoBitmap);
            binding.ivQrcode.setImageBitmap(qrCodeBitmap);
        }else {
            binding.llCurrentSelectView.setVisibility(View.GONE);
        }
        return userInfo;
    }

    /**
     * A null or empty list hides the list and shows the empty view without giving the adapter new
     * data.
     */
    private void refreshData( List<UserDiaphragmBean> userDiaphragmBeanList ) {
        if (userDiaphragmBeanList != null && userDiaphragmBeanList.size() > 0) {
            diaphragmAdapter.setNewInstance(userDiaphragmBeanList);
            binding.recyclerView.setVisibility(View.VISIBLE);
            binding.llEmpty.setVisibility(View.GONE);
        } else {
            binding.recyclerView.setVisibility(View.GONE);
            binding.llEmpty.setVisibility(View.VISIBLE);
        }
    }


    public void onClickBack( View v ) {
        finish();
    }

    //添加
    public void onClickAdd( View v ) {
        startActivity(new Intent(this, UnAuthDiaphragmActivity.class));
    }


    /**
     * Order matters: the list is refreshed first, then the header, then the adapter's setSelect.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserInfoRefreshEvent( UserInfoRefreshEvent userInfoRefreshEvent ) {
        UserBean userInfo = UserUtils.getUserInfo();
        refreshData(userInfo.getUserDiaphragmBeanList());
        setDiaphragmTitle();
        diaphragmAdapter.setSelect();
    }

    

}
