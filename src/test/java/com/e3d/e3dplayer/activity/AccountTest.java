/*
 * Drives the app's account flows end to end under Robolectric: login by code, a nickname edit,
 * password reset and change, logout, account deletion, input errors, skipping login and
 * registration. Each test starts the local servers and a fresh AppDriver and NewUser in setUp, and
 * tearDown hands cleanup to user.done(). Tests act only through the driver: they click views by id
 * or shown text, type into fields and follow each new screen, then check the screen class, shown
 * texts, toasts and UserUtils' login state. Each helper expects to start on a particular screen,
 * so the order of calls inside a test matters.
 */
package com.e3d.e3dplayer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.e3d.e3dplayer.NewUser.newPhone;
import static com.e3d.e3dplayer.NewUser.string;
import static com.e3d.e3dplayer.NewUser.toast;

import android.app.Activity;
import android.content.Intent;

import com.e3d.e3dplayer.AppDriver;
import com.e3d.e3dplayer.NewUser;
import com.e3d.e3dplayer.R;
import com.e3d.e3dplayer.Servers;
import com.e3d.e3dplayer.user.UserUtils;
import com.pelvevik.base.utitls.SPUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


/** Sign-in and account, tried from the app's start as a new user would. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private AppDriver driver;
    private NewUser user;

    @Before
    public void setUp() throws Exception {
        Servers.start(false);
        driver = new AppDriver();
        user = new NewUser(driver);
        // Stores the privacy agreement as accepted in shared preferences before any screen starts.
        SPUtils.put(RuntimeEnvironment.getApplication(), "isAgreedPrivicy", true);
    }

    @After
    public void tearDown() {
        user.done();
    }

    /** On the login screen's password tab. */
    private void loginByPassword(String account, String password) {
        driver.click(string(R.string.password));
        driver.type("et_login_account", account);
        driver.type("et_password", password);
        // Clicking toggles the box, so it is clicked only when unchecked; an unconditional click
        // would uncheck a box that is already ticked.
        if (!((android.widget.CheckBox) driver.find("ck_protol")).isChecked()) driver.click("ck_protol");
        driver.click("bt_login");
    }

    /** From the profile: log out and land on the login screen. */
    private void logOut() throws Exception {
        driver.click("bt_exit");
        driver.click("tv_dialog_common_confirm");
        // The wait's result is not asserted; if logout never completes, the screen check on the
        // next line fails instead.
        driver.await(() -> !UserUtils.isLogin(), 10000);
        assertTrue(driver.follow() instanceof LoginE3DActivity);
    }

    /** Opens SetNewPasswordActivity's form, as the forgot/change screens hand it on, and confirms a password. */
    private void setNewPassword(String password) throws Exception {
        driver.awaitScreen(SetNewPasswordActivity.class, 10000);  // once the code is checked by the backend
        driver.type("et_new_password", password);
        driver.type("et_again_password", password);
        driver.click("bt_comfirm_update");
        // awaitToast returns the toast text it waited for, so comparing it with the expected
        // string fails with both texts shown if another toast appeared.
        assertEquals(string(R.string.update_success), user.awaitToast(string(R.string.update_success)));
    }

    @Test
    public void newPhoneLogsInByCodeAndTheProfileShowsIt() throws Exception {
        String phone = newPhone();
        assertTrue(user.loginByCode(phone) instanceof MainE3DActivity);
        driver.click("ll_user");
        assertTrue(driver.follow() instanceof MeSettingActivity);
        // The shown texts are passed as the failure message, so a miss prints what the profile
        // actually displayed.
        assertTrue(driver.texts().toString(), driver.texts().contains(phone));
    }

    @Test
    public void nicknameChangeShowsInTheProfile() throws Exception {
        user.loginByCode(newPhone());
        driver.click("ll_user");
        driver.follow();
        driver.click("ll_nickName");
        assertTrue(driver.follow() instanceof UserNameEditActivity);
        driver.type("et_username", "Mila");
        driver.click("bt_save");
        assertEquals(string(R.string.update_success), user.awaitToast(string(R.string.update_success)));
        assertTrue(driver.follow() instanceof MeSettingActivity);
        // Polls for up to 10 s because the profile may show the new name only after it reloads.
        assertTrue(driver.texts().toString(), driver.await(() -> driver.texts().contains("Mila"), 10000));
        // Checks the stored user info as well as the screen, so a change shown only on screen
        // would not pass.
        assertEquals("Mila", UserUtils.getUserInfo().getUserName());
    }

    /** Forgot password sets one, log out and in by it, change it (the change screen opens by intent), delete the account. */
    @Test
    public void passwordIsSetChangedUsedAndTheDeletedAccountNoLongerLogsIn() throws Exception {
        String phone = newPhone();
        user.loginByCode(phone);
        driver.click("ll_user");
        driver.follow();
        logOut();

        // The forgot-password link is on the password tab, so the tab is selected first.
        driver.click(string(R.string.password));
        driver.click("tv_forget_password");
        assertTrue(driver.follow() instanceof ForgetE3DActivity);
        driver.type("et_mobile_email", phone);
        driver.click("bt_send_vcode");
        // user.sms(phone) supplies the code sent to this number, which is what lets the reset go
        // through.
        driver.type("et_vcode", user.sms(phone));
        driver.click("bt_login");
        setNewPassword("first-pw");
        // The screen that follow() returns is only the failure message; the check is on the
        // current screen after the reset.
        assertTrue(driver.follow().toString(), driver.current() instanceof LoginE3DActivity);

        loginByPassword(phone, "first-pw");
        assertTrue(toast(), driver.await(UserUtils::isLogin, 10000));
        assertTrue(driver.follow() instanceof MainE3DActivity);

        // The old password goes into the field whose id is et_vcode on this screen.
        driver.open(new Intent(RuntimeEnvironment.getApplication(), UpdatePwdE3DActivity.class));
        driver.type("et_vcode", "first-pw");
        driver.click("bt_login");
        // The wait's result is not asserted; setNewPassword then waits for its own screen and
        // fails if the old password was not accepted.
        driver.await(() -> driver.current() instanceof UpdatePwdE3DActivity == false, 10000);
        setNewPassword("second-pw");

        driver.click("ll_user");
        driver.follow();
        logOut();
        // After the change, the first password must be refused and only the second one accepted.
        loginByPassword(phone, "first-pw");
        assertEquals("wrong account or password", user.awaitToast("wrong account or password"));
        loginByPassword(phone, "second-pw");
        assertTrue(toast(), driver.await(UserUtils::isLogin, 10000));
        driver.follow();

        driver.click("ll_user");
        driver.follow();
        driver.click("ll_cancel_account");
        assertTrue(driver.follow() instanceof CancelAccountHintActivity);
        driver.click("ck_protol");
        driver.click("bt_cancel");
        assertEquals(string(R.string.cancel_account_success), user.awaitToast(string(R.string.cancel_account_success)));
        assertTrue(!UserUtils.isLogin());
        // After deletion the app returns to the main screen logged out, where the user entry leads
        // to the login screen.
        driver.follow();
        driver.click("ll_user");
        assertTrue(driver.follow() instanceof LoginE3DActivity);
        loginByPassword(phone, "second-pw");
        assertEquals("wrong account or password", user.awaitToast("wrong account or password"));
        assertTrue(!UserUtils.isLogin());
    }

    @Test
    public void emptyPhoneAndWrongCodeShowTheScreensMessages() throws Exception {
        driver.start();
        driver.follow();
        driver.click("bt_send_vcode");
        // Sending a code and logging in with an empty number both show the same prompt.
        assertEquals(string(R.string.please_input_new_login), toast());
        driver.click("bt_login");
        assertEquals(string(R.string.please_input_new_login), toast());

        String phone = newPhone();
        driver.type("et_login_user_name", phone);
        driver.click("bt_send_vcode");
        String code = user.sms(phone);
        // Types whichever of the two codes differs from the one actually sent: if the SMS code is
        // 000000 the test types 111111, otherwise 000000, so the code is wrong in every case.
        driver.type("et_vcode", code.equals("000000") ? "111111" : "000000");
        driver.click("ck_protol");
        driver.click("bt_login");
        assertEquals("wrong verification code", user.awaitToast("wrong verification code"));
        assertTrue(!UserUtils.isLogin());
        assertTrue(driver.current() instanceof LoginE3DActivity);
    }

    @Test
    public void skipLoginGoesToTheMainScreenLoggedOut() throws Exception {
        driver.start();
        driver.follow();
        driver.click("tv_skip");
        assertTrue(driver.follow() instanceof MainE3DActivity);
        assertTrue(!UserUtils.isLogin());
        assertTrue(driver.texts().toString(), driver.texts().contains(string(R.string.main_unlogin)));
    }

    /** Register opens by intent (no screen opens it); the new account then logs in by its password. */
    @Test
    public void registeredAccountLogsInByPassword() throws Exception {
        String phone = newPhone();
        driver.start();
        driver.follow();
        // The app opens the register screen only through this explicit intent.
        driver.open(new Intent(RuntimeEnvironment.getApplication(), RegisterE3DActivity.class));
        driver.type("et_nick", "Noor");
        driver.type("et_login_user_name", phone);
        driver.click("bt_send_vcode");
        driver.type("et_vcode", user.sms(phone));
        driver.type("et_login_password", "reg-pw");
        driver.click("ck_protol");
        driver.click("bt_register");
        assertEquals(string(R.string.register_success), user.awaitToast(string(R.string.register_success)));
        // A successful registration leaves the user on the login screen, not logged in, so the
        // password login that follows is what proves the account works.
        assertTrue(driver.current() instanceof LoginE3DActivity);

        loginByPassword(phone, "reg-pw");
        assertTrue(toast(), driver.await(UserUtils::isLogin, 10000));
        assertEquals("Noor", UserUtils.getUserInfo().getUserName());
    }
}
