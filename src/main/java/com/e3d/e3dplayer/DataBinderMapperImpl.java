/*
 * Maps this app module's data-binding layouts to their binding classes and back again. A layout
 * resource id is first turned into a dense internal number from 1 to 51 through
 * INTERNAL_LAYOUT_ID_LOOKUP. That number picks a bucket of at most 50 cases, and the root view's
 * tag string then picks the exact binding class, including a landscape or portrait variant where
 * one exists. getLayoutId runs the other way, from a tag string to the resource id, and
 * convertBrIdToString turns a small binding property id into its name. Lookups that find nothing
 * give null or 0, and collectDependencies returns two more mappers from other modules.
 */
package com.e3d.e3dplayer;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.e3d.e3dplayer.databinding.ActivityAboutUsBindingImpl;
import com.e3d.e3dplayer.databinding.ActivityAuthOldpwdBindingImpl;
import com.e3d.e3dplayer.databinding.ActivityBingEmailBindingImpl;
import com.e3d.e3dplayer.databinding.ActivityBingPhoneBindingImpl;
import com.e3d.e3dplayer.databinding.ActivityCancelAccountBindingImpl;
import com.e3d.e3dplayer.databinding.ActivityCancelAccountHintBindingImpl;
import com.e3d.e3dplayer.databinding.ActivityConpanyIntroduceBindingImpl;
import com.e3d.e3dplayer.databinding.ActivityConstantAboutUsBindingImpl;
import com.e3d.e3dplayer.databinding.ActivityMeSettingBindingImpl;
import com.e3d.e3dplayer.databinding.ActivityPdfBindingImpl;
import com.e3d.e3dplayer.databinding.ActivityProdectIntroduceBindingImpl;
import com.e3d.e3dplayer.databinding.ActivityRegisterBindingImpl;
import com.e3d.e3dplayer.databinding.ActivityUsernameEditBindingImpl;
import com.e3d.e3dplayer.databinding.ActivityForgetBindingImpl;
import com.e3d.e3dplayer.databinding.ActivityForgetBindingLandImpl;
import com.e3d.e3dplayer.databinding.ActivityForgetBindingPortImpl;
import com.e3d.e3dplayer.databinding.ActivityLoginBindingImpl;
import com.e3d.e3dplayer.databinding.ActivityLoginBindingLandImpl;
import com.e3d.e3dplayer.databinding.ActivityLoginBindingPortImpl;
import com.e3d.e3dplayer.databinding.ActivityPrivacyPolicyWebBindingImpl;
import com.e3d.e3dplayer.databinding.ActivitySetpasswordBindingImpl;
import com.e3d.e3dplayer.databinding.ActivityWebBindingImpl;
import com.e3d.e3dplayer.databinding.FragmentOnlinevideoBindingImpl;
import com.e3d.e3dplayer.databinding.FragmentConvertServiceBindingImpl;
import com.e3d.e3dplayer.databinding.ActivityUpdateDiaphragmBindingImpl;
import com.e3d.e3dplayer.databinding.ActivityUnAuthDiaphragmBindingImpl;
import com.e3d.e3dplayer.databinding.ActivityUnAuthBindingImpl;
import com.e3d.e3dplayer.databinding.ActivityImagePreviewBindingImpl;
import com.e3d.e3dplayer.databinding.ActivityDiaphragmManageBindingImpl;
import com.e3d.e3dplayer.databinding.ActivityConvertRecordBindingImpl;
import com.e3d.e3dplayer.databinding.ActivityApplyBindingImpl;
import com.e3d.e3dplayer.databinding.ActivityAiFeatureBindingImpl;
import com.e3d.e3dplayer.databinding.ActivityMainBindingImpl;
import com.e3d.e3dplayer.databinding.ActivitySharePageBindingImpl;
import com.e3d.e3dplayer.databinding.FragmentAiCenterBindingImpl;
import com.e3d.e3dplayer.databinding.FragmentAiCenterBindingLandImpl;
import com.e3d.e3dplayer.databinding.FragmentHomeBindingImpl;
import com.e3d.e3dplayer.databinding.FragmentPlay2to3BindingImpl;
import com.e3d.e3dplayer.databinding.FragmentSettingBindingImpl;
import com.e3d.e3dplayer.databinding.FragmentTallSettingBindingImpl;
import com.e3d.e3dplayer.databinding.ItemAiCenterCardBindingImpl;
import com.e3d.e3dplayer.databinding.ItemAiCenterCardBindingLandImpl;
import com.e3d.e3dplayer.databinding.ActivityAppTo3dBindingImpl;
import com.e3d.e3dplayer.databinding.ActivityAutoCalitionStartBindingImpl;
import com.e3d.e3dplayer.databinding.ActivityCalitionTutorialsBindingImpl;
import com.e3d.e3dplayer.databinding.ActivityPlayImage3BindingImpl;
import com.e3d.e3dplayer.databinding.ActivityPlayWeb3dBindingImpl;
import com.e3d.e3dplayer.databinding.ActivityPlayerBindingImpl;
import com.e3d.e3dplayer.databinding.ActivitySimplePlayerBindingImpl;
import com.e3d.e3dplayer.databinding.ActivityTakephotoBindingImpl;
import com.e3d.e3dplayer.databinding.ActivityTestModeBindingImpl;
import com.e3d.e3dplayer.databinding.ItemAppTo3dRequirementBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Keeps no instance state, so every instance gives the same answers, and all instances share the
 * static tables below. Those tables are filled once, when each class is initialized.
 */
public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Internal numbers start at 1, not 0, because SparseIntArray.get returns 0 for a missing key.
   * getDataBinder relies on 0 meaning that a resource id is not one of this module's layouts.
   */
  private static final int LAYOUT_ACTIVITYABOUTUS = 1;

  private static final int LAYOUT_ACTIVITYAIFEATURE = 2;

  private static final int LAYOUT_ACTIVITYAPPTO3D = 3;

  private static final int LAYOUT_ACTIVITYAPPLY = 4;

  private static final int LAYOUT_ACTIVITYAUTHOLDPWD = 5;

  private static final int LAYOUT_ACTIVITYAUTOCALITIONSTART = 6;

  private static final int LAYOUT_ACTIVITYBINGEMAIL = 7;

  private static final int LAYOUT_ACTIVITYBINGPHONE = 8;

  private static final int LAYOUT_ACTIVITYCALITIONTUTORIALS = 9;

  private static final int LAYOUT_ACTIVITYCANCELACCOUNT = 10;

  private static final int LAYOUT_ACTIVITYCANCELACCOUNTHINT = 11;

  private static final int LAYOUT_ACTIVITYCONPANYINTRODUCE = 12;

  private static final int LAYOUT_ACTIVITYCONSTANTABOUTUS = 13;

  private static final int LAYOUT_ACTIVITYCONVERTRECORD = 14;

  private static final int LAYOUT_ACTIVITYDEMOTEXT = 15;

  private static final int LAYOUT_ACTIVITYDIAPHRAGMMANAGE = 16;

  private static final int LAYOUT_ACTIVITYFORGET = 17;

  private static final int LAYOUT_ACTIVITYIMAGEPREVIEW = 18;

  private static final int LAYOUT_ACTIVITYLINKTEXT = 19;

  private static final int LAYOUT_ACTIVITYLOGIN = 20;

  private static final int LAYOUT_ACTIVITYMAIN = 21;

  private static final int LAYOUT_ACTIVITYMESETTING = 22;

  private static final int LAYOUT_ACTIVITYPDF = 23;

  private static final int LAYOUT_ACTIVITYPLAY2DVIDEO = 24;

  private static final int LAYOUT_ACTIVITYPLAYIMAGE3 = 25;

  private static final int LAYOUT_ACTIVITYPLAYWEB3D = 26;

  private static final int LAYOUT_ACTIVITYPLAYER = 27;

  private static final int LAYOUT_ACTIVITYPRIVACYPOLICYWEB = 28;

  private static final int LAYOUT_ACTIVITYPRODECTINTRODUCE = 29;

  private static final int LAYOUT_ACTIVITYREGISTER = 30;

  private static final int LAYOUT_ACTIVITYSETPASSWORD = 31;

  private static final int LAYOUT_ACTIVITYSHAREPAGE = 32;

  private static final int LAYOUT_ACTIVITYSIMPLEPLAYER = 33;

  private static final int LAYOUT_ACTIVITYTAKEPHOTO = 34;

  private static final int LAYOUT_ACTIVITYTESTMODE = 35;

  private static final int LAYOUT_ACTIVITYUNAUTH = 36;

  private static final int LAYOUT_ACTIVITYUNAUTHDIAPHRAGM = 37;

  private static final int LAYOUT_ACTIVITYUPDATEDIAPHRAGM = 38;

  private static final int LAYOUT_ACTIVITYUSERNAMEEDIT = 39;

  private static final int LAYOUT_ACTIVITYWEB = 40;

  private static final int LAYOUT_ACTIVITYWELCOME = 41;

  private static final int LAYOUT_FRAGMENTAICENTER = 42;

  private static final int LAYOUT_FRAGMENTCONVERTSERVICE = 43;

  private static final int LAYOUT_FRAGMENTHOME = 44;

  private static final int LAYOUT_FRAGMENTONLINEVIDEO = 45;

  private static final int LAYOUT_FRAGMENTPLAY2TO3 = 46;

  private static final int LAYOUT_FRAGMENTSETTING = 47;

  private static final int LAYOUT_FRAGMENTTALLSETTING = 48;

  private static final int LAYOUT_FRAGMENTVIDEO = 49;

  /**
   * 50 is the highest number that (internalId - 1) / 50 sends to bucket 0, since (50 - 1) / 50 =
   * 0. That is why the card layout's case sits in internalGetViewDataBinding0.
   */
  private static final int LAYOUT_ITEMAICENTERCARD = 50;

  /**
   * 51 is the first number of bucket 1, since (51 - 1) / 50 = 1. That is why this case stands
   * alone in internalGetViewDataBinding1, and any number from 52 to 100 would belong there too.
   */
  private static final int LAYOUT_ITEMAPPTO3DREQUIREMENT = 51;

  /**
   * Turns an R.layout resource id into one of the internal numbers above; 51 is only the starting
   * capacity. The static block adds one entry per base layout, so landscape and portrait variants
   * share one key here.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(51);

  static {
    // SparseIntArray keeps its keys sorted for binary search, so the order of these puts does not
    // change any lookup result.
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.e3d.e3dplayer.R.layout.activity_about_us, LAYOUT_ACTIVITYABOUTUS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.e3d.e3dplayer.R.layout.activity_auth_oldpwd, LAYOUT_ACTIVITYAUTHOLDPWD);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.e3d.e3dplayer.R.layout.activity_bing_email, LAYOUT_ACTIVITYBINGEMAIL);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.e3d.e3dplayer.R.layout.activity_bing_phone, LAYOUT_ACTIVITYBINGPHONE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.e3d.e3dplayer.R.layout.activity_cancel_account, LAYOUT_ACTIVITYCANCELACCOUNT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.e3d.e3dplayer.R.layout.activity_cancel_account_hint, LAYOUT_ACTIVITYCANCELACCOUNTHINT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.e3d.e3dplayer.R.layout.activity_conpany_introduce, LAYOUT_ACTIVITYCONPANYINTRODUCE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.e3d.e3dplayer.R.layout.activity_constant_about_us, LAYOUT_ACTIVITYCONSTANTABOUTUS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.e3d.e3dplayer.R.layout.activity_me_setting, LAYOUT_ACTIVITYMESETTING);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.e3d.e3dplayer.R.layout.activity_pdf, LAYOUT_ACTIVITYPDF);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.e3d.e3dplayer.R.layout.activity_prodect_introduce, LAYOUT_ACTIVITYPRODECTINTRODUCE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.e3d.e3dplayer.R.layout.activity_register, LAYOUT_ACTIVITYREGISTER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.e3d.e3dplayer.R.layout.activity_username_edit, LAYOUT_ACTIVITYUSERNAMEEDIT);
    // activity_forget gets one entry even though three tag variants exist for it. The variant is
    // told apart later by the view tag, not by this table.
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.e3d.e3dplayer.R.layout.activity_forget, LAYOUT_ACTIVITYFORGET);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.e3d.e3dplayer.R.layout.activity_login, LAYOUT_ACTIVITYLOGIN);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.e3d.e3dplayer.R.layout.activity_privacy_policy_web, LAYOUT_ACTIVITYPRIVACYPOLICYWEB);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.e3d.e3dplayer.R.layout.activity_setpassword, LAYOUT_ACTIVITYSETPASSWORD);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.e3d.e3dplayer.R.layout.activity_web, LAYOUT_ACTIVITYWEB);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.e3d.e3dplayer.R.layout.fragment_onlinevideo, LAYOUT_FRAGMENTONLINEVIDEO);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.e3d.e3dplayer.R.layout.fragment_convert_service, LAYOUT_FRAGMENTCONVERTSERVICE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.e3d.e3dplayer.R.layout.activity_update_diaphragm, LAYOUT_ACTIVITYUPDATEDIAPHRAGM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.e3d.e3dplayer.R.layout.activity_un_auth_diaphragm, LAYOUT_ACTIVITYUNAUTHDIAPHRAGM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.e3d.e3dplayer.R.layout.activity_un_auth, LAYOUT_ACTIVITYUNAUTH);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.e3d.e3dplayer.R.layout.activity_image_preview, LAYOUT_ACTIVITYIMAGEPREVIEW);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.e3d.e3dplayer.R.layout.activity_diaphragm_manage, LAYOUT_ACTIVITYDIAPHRAGMMANAGE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.e3d.e3dplayer.R.layout.activity_convert_record, LAYOUT_ACTIVITYCONVERTRECORD);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.e3d.e3dplayer.R.layout.activity_apply, LAYOUT_ACTIVITYAPPLY);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.e3d.e3dplayer.R.layout.activity_ai_feature, LAYOUT_ACTIVITYAIFEATURE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.e3d.e3dplayer.R.layout.activity_main, LAYOUT_ACTIVITYMAIN);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.e3d.e3dplayer.R.layout.activity_share_page, LAYOUT_ACTIVITYSHAREPAGE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.e3d.e3dplayer.R.layout.fragment_ai_center, LAYOUT_FRAGMENTAICENTER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.e3d.e3dplayer.R.layout.fragment_home, LAYOUT_FRAGMENTHOME);
    // The resource name is fragment_play_2to3, while the constant has no underscore before 2TO3.
    // The tag literal in the switch uses the resource-name form.
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.e3d.e3dplayer.R.layout.fragment_play_2to3, LAYOUT_FRAGMENTPLAY2TO3);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.e3d.e3dplayer.R.layout.fragment_setting, LAYOUT_FRAGMENTSETTING);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.e3d.e3dplayer.R.layout.fragment_tall_setting, LAYOUT_FRAGMENTTALLSETTING);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.e3d.e3dplayer.R.layout.item_ai_center_card, LAYOUT_ITEMAICENTERCARD);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.e3d.e3dplayer.R.layout.activity_app_to_3d, LAYOUT_ACTIVITYAPPTO3D);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.e3d.e3dplayer.R.layout.activity_auto_calition_start, LAYOUT_ACTIVITYAUTOCALITIONSTART);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.e3d.e3dplayer.R.layout.activity_calition_tutorials, LAYOUT_ACTIVITYCALITIONTUTORIALS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.e3d.e3dplayer.R.layout.activity_play_image3, LAYOUT_ACTIVITYPLAYIMAGE3);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.e3d.e3dplayer.R.layout.activity_play_web3d, LAYOUT_ACTIVITYPLAYWEB3D);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.e3d.e3dplayer.R.layout.activity_player, LAYOUT_ACTIVITYPLAYER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.e3d.e3dplayer.R.layout.activity_simple_player, LAYOUT_ACTIVITYSIMPLEPLAYER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.e3d.e3dplayer.R.layout.activity_takephoto, LAYOUT_ACTIVITYTAKEPHOTO);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.e3d.e3dplayer.R.layout.activity_test_mode, LAYOUT_ACTIVITYTESTMODE);
    // After this last put the table holds 46 entries, and each of them has a case in one of the
    // two internalGetViewDataBinding methods.
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.e3d.e3dplayer.R.layout.item_app_to_3d_requirement, LAYOUT_ITEMAPPTO3DREQUIREMENT);
  }

  /**
   * Builds the binding for internal numbers 1 to 50. For the matching case it compares the root
   * view's tag with each expected tag string and constructs the class for the match. A tag that
   * matches no variant of that layout raises IllegalArgumentException, naming the layout and the
   * tag received. Each comparison puts the literal on the left, so equals runs on the constant
   * string.
   */
  private final ViewDataBinding internalGetViewDataBinding0(DataBindingComponent component,
      View view, int internalId, Object tag) {
    // The cases are not in numeric order, and a switch on int constants does not depend on order.
    // A new case can go anywhere in this method, as long as its number falls in 1 to 50.
    switch(internalId) {
      case  LAYOUT_ACTIVITYABOUTUS: {
        // Example: a view inflated from the default activity_about_us resource has the tag
        // "layout/activity_about_us_0", which equals this literal, so the plain binding is
        // returned. Any other tag falls through to the throw.
        if ("layout/activity_about_us_0".equals(tag)) {
          return new ActivityAboutUsBindingImpl(component, view);
        }
        // Reaching this throw means the resource id was known but the view tag belongs to another
        // layout or variant. One way this happens is when a view from a different layout is passed
        // with this layout id.
        throw new IllegalArgumentException("The tag for activity_about_us is invalid. Received: " + tag);
      }
      case  LAYOUT_ACTIVITYAUTHOLDPWD: {
        if ("layout/activity_auth_oldpwd_0".equals(tag)) {
          return new ActivityAuthOldpwdBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for activity_auth_oldpwd is invalid. Received: " + tag);
      }
      case  LAYOUT_ACTIVITYBINGEMAIL: {
        if ("layout/activity_bing_email_0".equals(tag)) {
          return new ActivityBingEmailBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for activity_bing_email is invalid. Received: " + tag);
      }
      case  LAYOUT_ACTIVITYBINGPHONE: {
        if ("layout/activity_bing_phone_0".equals(tag)) {
          return new ActivityBingPhoneBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for activity_bing_phone is invalid. Received: " + tag);
      }
      case  LAYOUT_ACTIVITYCANCELACCOUNT: {
        if ("layout/activity_cancel_account_0".equals(tag)) {
          return new ActivityCancelAccountBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for activity_cancel_account is invalid. Received: " + tag);
      }
      case  LAYOUT_ACTIVITYCANCELACCOUNTHINT: {
        if ("layout/activity_cancel_account_hint_0".equals(tag)) {
          return new ActivityCancelAccountHintBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for activity_cancel_account_hint is invalid. Received: " + tag);
      }
      case  LAYOUT_ACTIVITYCONPANYINTRODUCE: {
        if ("layout/activity_conpany_introduce_0".equals(tag)) {
          return new ActivityConpanyIntroduceBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for activity_conpany_introduce is invalid. Received: " + tag);
      }
      case  LAYOUT_ACTIVITYCONSTANTABOUTUS: {
        if ("layout/activity_constant_about_us_0".equals(tag)) {
          return new ActivityConstantAboutUsBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for activity_constant_about_us is invalid. Received: " + tag);
      }
      case  LAYOUT_ACTIVITYMESETTING: {
        if ("layout/activity_me_setting_0".equals(tag)) {
          return new ActivityMeSettingBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for activity_me_setting is invalid. Received: " + tag);
      }
      case  LAYOUT_ACTIVITYPDF: {
        if ("layout/activity_pdf_0".equals(tag)) {
          return new ActivityPdfBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for activity_pdf is invalid. Received: " + tag);
      }
      case  LAYOUT_ACTIVITYPRODECTINTRODUCE: {
        if ("layout/activity_prodect_introduce_0".equals(tag)) {
          return new ActivityProdectIntroduceBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for activity_prodect_introduce is invalid. Received: " + tag);
      }
      case  LAYOUT_ACTIVITYREGISTER: {
        if ("layout/activity_register_0".equals(tag)) {
          return new ActivityRegisterBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for activity_register is invalid. Received: " + tag);
      }
      case  LAYOUT_ACTIVITYUSERNAMEEDIT: {
        if ("layout/activity_username_edit_0".equals(tag)) {
          return new ActivityUsernameEditBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for activity_username_edit is invalid. Received: " + tag);
      }
      // This layout has three variants, so three tags are tried in turn. Each literal is distinct,
      // so at most one can match, and the order of the checks does not change the result.
      case  LAYOUT_ACTIVITYFORGET: {
        if ("layout/activity_forget_0".equals(tag)) {
          return new ActivityForgetBindingImpl(component, view);
        }
        // The layout-port tag selects the portrait class. Its tag differs from the default one
        // only in the folder prefix.
        if ("layout-port/activity_forget_0".equals(tag)) {
          return new ActivityForgetBindingPortImpl(component, view);
        }
        if ("layout-land/activity_forget_0".equals(tag)) {
          return new ActivityForgetBindingLandImpl(component, view);
        }
        // Thrown only after all three variant tags have failed to match.
        throw new IllegalArgumentException("The tag for activity_forget is invalid. Received: " + tag);
      }
      // Login checks land first, then port, then the default. Tag equality is exact, so swapping
      // these checks would not change which class is built.
      case  LAYOUT_ACTIVITYLOGIN: {
        if ("layout-land/activity_login_0".equals(tag)) {
          return new ActivityLoginBindingLandImpl(component, view);
        }
        if ("layout-port/activity_login_0".equals(tag)) {
          return new ActivityLoginBindingPortImpl(component, view);
        }
        if ("layout/activity_login_0".equals(tag)) {
          return new ActivityLoginBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for activity_login is invalid. Received: " + tag);
      }
      case  LAYOUT_ACTIVITYPRIVACYPOLICYWEB: {
        if ("layout/activity_privacy_policy_web_0".equals(tag)) {
          return new ActivityPrivacyPolicyWebBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for activity_privacy_policy_web is invalid. Received: " + tag);
      }
      case  LAYOUT_ACTIVITYSETPASSWORD: {
        if ("layout/activity_setpassword_0".equals(tag)) {
          return new ActivitySetpasswordBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for activity_setpassword is invalid. Received: " + tag);
      }
      // This is internal number 2, even though it appears late in the switch. The case label is
      // what routes the call, not its position.
      case  LAYOUT_ACTIVITYAIFEATURE: {
        if ("layout/activity_ai_feature_0".equals(tag)) {
          return new ActivityAiFeatureBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for activity_ai_feature is invalid. Received: " + tag);
      }
      case  LAYOUT_ACTIVITYAPPLY: {
        if ("layout/activity_apply_0".equals(tag)) {
          return new ActivityApplyBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for activity_apply is invalid. Received: " + tag);
      }
      case  LAYOUT_ACTIVITYCONVERTRECORD: {
        if ("layout/activity_convert_record_0".equals(tag)) {
          return new ActivityConvertRecordBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for activity_convert_record is invalid. Received: " + tag);
      }
      case  LAYOUT_ACTIVITYDIAPHRAGMMANAGE: {
        if ("layout/activity_diaphragm_manage_0".equals(tag)) {
          return new ActivityDiaphragmManageBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for activity_diaphragm_manage is invalid. Received: " + tag);
      }
      case  LAYOUT_ACTIVITYIMAGEPREVIEW: {
        if ("layout/activity_image_preview_0".equals(tag)) {
          return new ActivityImagePreviewBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for activity_image_preview is invalid. Received: " + tag);
      }
      case  LAYOUT_ACTIVITYUNAUTH: {
        if ("layout/activity_un_auth_0".equals(tag)) {
          return new ActivityUnAuthBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for activity_un_auth is invalid. Received: " + tag);
      }
      case  LAYOUT_ACTIVITYUNAUTHDIAPHRAGM: {
        if ("layout/activity_un_auth_diaphragm_0".equals(tag)) {
          return new ActivityUnAuthDiaphragmBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for activity_un_auth_diaphragm is invalid. Received: " + tag);
      }
      case  LAYOUT_ACTIVITYUPDATEDIAPHRAGM: {
        if ("layout/activity_update_diaphragm_0".equals(tag)) {
          return new ActivityUpdateDiaphragmBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for activity_update_diaphragm is invalid. Received: " + tag);
      }
      case  LAYOUT_FRAGMENTCONVERTSERVICE: {
        if ("layout/fragment_convert_service_0".equals(tag)) {
          return new FragmentConvertServiceBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for fragment_convert_service is invalid. Received: " + tag);
      }
      case  LAYOUT_FRAGMENTONLINEVIDEO: {
        if ("layout/fragment_onlinevideo_0".equals(tag)) {
          return new FragmentOnlinevideoBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for fragment_onlinevideo is invalid. Received: " + tag);
      }
      case  LAYOUT_ACTIVITYWEB: {
        if ("layout/activity_web_0".equals(tag)) {
          return new ActivityWebBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for activity_web is invalid. Received: " + tag);
      }
      case  LAYOUT_ACTIVITYMAIN: {
        if ("layout/activity_main_0".equals(tag)) {
          return new ActivityMainBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for activity_main is invalid. Received: " + tag);
      }
      case  LAYOUT_ACTIVITYSHAREPAGE: {
        if ("layout/activity_share_page_0".equals(tag)) {
          return new ActivitySharePageBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for activity_share_page is invalid. Received: " + tag);
      }
      // Two variants: the default folder and layout-land. A tag of
      // "layout-land/fragment_ai_center_0" fails the first check and builds
      // FragmentAiCenterBindingLandImpl.
      case  LAYOUT_FRAGMENTAICENTER: {
        if ("layout/fragment_ai_center_0".equals(tag)) {
          return new FragmentAiCenterBindingImpl(component, view);
        }
        if ("layout-land/fragment_ai_center_0".equals(tag)) {
          return new FragmentAiCenterBindingLandImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for fragment_ai_center is invalid. Received: " + tag);
      }
      case  LAYOUT_FRAGMENTHOME: {
        if ("layout/fragment_home_0".equals(tag)) {
          return new FragmentHomeBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for fragment_home is invalid. Received: " + tag);
      }
      case  LAYOUT_FRAGMENTPLAY2TO3: {
        if ("layout/fragment_play_2to3_0".equals(tag)) {
          return new FragmentPlay2to3BindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for fragment_play_2to3 is invalid. Received: " + tag);
      }
      case  LAYOUT_FRAGMENTSETTING: {
        if ("layout/fragment_setting_0".equals(tag)) {
          return new FragmentSettingBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for fragment_setting is invalid. Received: " + tag);
      }
      case  LAYOUT_FRAGMENTTALLSETTING: {
        if ("layout/fragment_tall_setting_0".equals(tag)) {
          return new FragmentTallSettingBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for fragment_tall_setting is invalid. Received: " + tag);
      }
      // This is internal number 50, the last number that still routes to this method. It also has
      // a layout-land variant, which gets its own class.
      case  LAYOUT_ITEMAICENTERCARD: {
        if ("layout/item_ai_center_card_0".equals(tag)) {
          return new ItemAiCenterCardBindingImpl(component, view);
        }
        if ("layout-land/item_ai_center_card_0".equals(tag)) {
          return new ItemAiCenterCardBindingLandImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for item_ai_center_card is invalid. Received: " + tag);
      }
      case  LAYOUT_ACTIVITYAPPTO3D: {
        if ("layout/activity_app_to_3d_0".equals(tag)) {
          return new ActivityAppTo3dBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for activity_app_to_3d is invalid. Received: " + tag);
      }
      case  LAYOUT_ACTIVITYAUTOCALITIONSTART: {
        if ("layout/activity_auto_calition_start_0".equals(tag)) {
          return new ActivityAutoCalitionStartBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for activity_auto_calition_start is invalid. Received: " + tag);
      }
      case  LAYOUT_ACTIVITYCALITIONTUTORIALS: {
        if ("layout/activity_calition_tutorials_0".equals(tag)) {
          return new ActivityCalitionTutorialsBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for activity_calition_tutorials is invalid. Received: " + tag);
      }
      case  LAYOUT_ACTIVITYPLAYIMAGE3: {
        if ("layout/activity_play_image3_0".equals(tag)) {
          return new ActivityPlayImage3BindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for activity_play_image3 is invalid. Received: " + tag);
      }
      case  LAYOUT_ACTIVITYPLAYWEB3D: {
        if ("layout/activity_play_web3d_0".equals(tag)) {
          return new ActivityPlayWeb3dBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for activity_play_web3d is invalid. Received: " + tag);
      }
      case  LAYOUT_ACTIVITYPLAYER: {
        if ("layout/activity_player_0".equals(tag)) {
          return new ActivityPlayerBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for activity_player is invalid. Received: " + tag);
      }
      case  LAYOUT_ACTIVITYSIMPLEPLAYER: {
        if ("layout/activity_simple_player_0".equals(tag)) {
          return new ActivitySimplePlayerBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for activity_simple_player is invalid. Received: " + tag);
      }
      case  LAYOUT_ACTIVITYTAKEPHOTO: {
        if ("layout/activity_takephoto_0".equals(tag)) {
          return new ActivityTakephotoBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for activity_takephoto is invalid. Received: " + tag);
      }
      // This is the last case in source order but not in numeric order: test mode is 35, while 50,
      // the card layout, is handled further up.
      case  LAYOUT_ACTIVITYTESTMODE: {
        if ("layout/activity_test_mode_0".equals(tag)) {
          return new ActivityTestModeBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for activity_test_mode is invalid. Received: " + tag);
      }
    }
    // Reached only for a number with no case in this method. With the current tables, every number
    // from 1 to 50 that getDataBinder can route here has a case. So this line is only reached if
    // the lookup gains a number without a matching case.
    return null;
  }

  /**
   * Bucket for internal numbers 51 to 100. It holds one case, for item_app_to_3d_requirement, and
   * uses the same tag-check-then-throw pattern as the first bucket.
   */
  private final ViewDataBinding internalGetViewDataBinding1(DataBindingComponent component,
      View view, int internalId, Object tag) {
    switch(internalId) {
      case  LAYOUT_ITEMAPPTO3DREQUIREMENT: {
        // Only the default folder's tag is accepted for this layout; no land or port variant is
        // checked here.
        if ("layout/item_app_to_3d_requirement_0".equals(tag)) {
          return new ItemAppTo3dRequirementBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for item_app_to_3d_requirement is invalid. Received: " + tag);
      }
    }
    // Same fallback as in the first bucket: null is returned for a number with no case here.
    return null;
  }

  /**
   * Entry point for a layout with a single root view. Example: R.layout.item_app_to_3d_requirement
   * maps to 51, the view's tag is read, and (51 - 1) / 50 = 1 sends the call to
   * internalGetViewDataBinding1. An id not in the table maps to 0, and the method returns null
   * without reading the tag.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    int internalId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if (internalId > 0) {
      // The tag is read only after the id is known to belong to this module. Views of other
      // layouts that lack a tag therefore reach the final return null instead of the throw below.
      Object tag = view.getTag();
      // A null tag is rejected before any case runs. Without this check, every equals test would
      // fail and the error would report an invalid tag of null.
      if (tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      // Subtracting 1 maps 1 to 50 onto 0 and 51 to 100 onto 1. Without it, 50 would land in
      // bucket 1, where it has no case, and the call would return null.
      switch ((internalId - 1) / 50) {
        case 0: {
          return internalGetViewDataBinding0(component, view, internalId, tag);
        }
        case 1: {
          return internalGetViewDataBinding1(component, view, internalId, tag);
        }
      }
    }
    // Reached for ids outside this module's table, and for any bucket index other than 0 or 1.
    return null;
  }

  /**
   * Entry point for a layout with several root views. A null or empty array returns null at once.
   * For one of this module's layouts, the method only checks that the first view has a tag and
   * throws if it does not. Every other path returns null, because no case here builds a binding
   * from several views.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    if(views == null || views.length == 0) {
      return null;
    }
    // Same resource-to-internal translation as the single-view overload; 0 again means the layout
    // is not this module's.
    int internalId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if (internalId > 0) {
      // check if the first view has a valid tag
      if(views[0].getTag() == null) {
        // Only views[0] is checked; later views in the array are not looked at.
        throw new RuntimeException("view must have a tag");
      }
    }
    // Reached on every path that does not throw, including layouts this module knows.
    return null;
  }

  /**
   * Reverse of the tag checks: a tag such as "layout-land/activity_login_0" gives
   * R.layout.activity_login. Several tags can give the same id, because the variants of one layout
   * share a resource id.
   */
  @Override
  public int getLayoutId(String tag) {
    // A null tag returns 0 before the map is touched.
    if (tag == null) {
      return 0;
    }
    // The first access to InnerLayoutIdLookup runs its static initializer. The map is therefore
    // built on the first call here, not when this outer class loads.
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    // An unknown tag gives null from the map. That null is turned into 0 here rather than unboxed,
    // which would throw NullPointerException.
    return tmpVal == null ? 0 : tmpVal;
  }

  /**
   * Turns a binding property id into its name; for example, 2 gives "viewModel". Ids other than 0
   * to 2 are absent, and SparseArray.get returns null for them, so callers get null rather than an
   * exception.
   */
  @Override
  public String convertBrIdToString(int localId) {
    // Reading sKeys here is what first initializes InnerBrLookup and fills its table.
    String tmpVal = InnerBrLookup.sKeys.get(localId);
    return tmpVal;
  }

  /**
   * Returns a new list on each call, holding a new instance of each of two other mappers. These
   * cover layouts and ids that this class answers with null or 0.
   */
  @Override
  public List<DataBinderMapper> collectDependencies() {
    // A capacity of 2 matches the two adds below.
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(2);
    // Mapper from the data-binding library's base adapters package, added first.
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    // Mapper from the com.pelvevik.base package, added second.
    result.add(new com.pelvevik.base.DataBinderMapperImpl());
    return result;
  }

  /**
   * Id-to-name table for binding properties. Being a nested static class, it is initialized only
   * when sKeys is first read, which happens in convertBrIdToString.
   */
  private static class InnerBrLookup {
    /**
     * The keys run densely from 0, so a capacity of 3 fits all three entries without growing.
     */
    static final SparseArray<String> sKeys = new SparseArray<String>(3);

    static {
      sKeys.put(0, "_all");
      sKeys.put(1, "viewA");
      sKeys.put(2, "viewModel");
    }
  }

  /**
   * Tag-to-resource-id table for getLayoutId, built lazily in the same way as InnerBrLookup. It
   * holds one key per tag, so a layout with landscape and portrait files has up to three keys
   * pointing at the same R.layout value.
   */
  private static class InnerLayoutIdLookup {
    /**
     * 61 is only the starting capacity for the 52 entries put below. HashMap grows by itself when
     * needed, so this number does not cap the table.
     */
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(61);

    static {
      // Each key is the same tag string that the internalGetViewDataBinding methods check. Keeping
      // both lists in step lets getLayoutId and getDataBinder agree on which tags are valid.
      sKeys.put("layout/activity_about_us_0", com.e3d.e3dplayer.R.layout.activity_about_us);
      sKeys.put("layout/activity_auth_oldpwd_0", com.e3d.e3dplayer.R.layout.activity_auth_oldpwd);
      sKeys.put("layout/activity_bing_email_0", com.e3d.e3dplayer.R.layout.activity_bing_email);
      sKeys.put("layout/activity_bing_phone_0", com.e3d.e3dplayer.R.layout.activity_bing_phone);
      sKeys.put("layout/activity_cancel_account_0", com.e3d.e3dplayer.R.layout.activity_cancel_account);
      sKeys.put("layout/activity_cancel_account_hint_0", com.e3d.e3dplayer.R.layout.activity_cancel_account_hint);
      sKeys.put("layout/activity_conpany_introduce_0", com.e3d.e3dplayer.R.layout.activity_conpany_introduce);
      sKeys.put("layout/activity_constant_about_us_0", com.e3d.e3dplayer.R.layout.activity_constant_about_us);
      sKeys.put("layout/activity_me_setting_0", com.e3d.e3dplayer.R.layout.activity_me_setting);
      sKeys.put("layout/activity_pdf_0", com.e3d.e3dplayer.R.layout.activity_pdf);
      sKeys.put("layout/activity_prodect_introduce_0", com.e3d.e3dplayer.R.layout.activity_prodect_introduce);
      sKeys.put("layout/activity_register_0", com.e3d.e3dplayer.R.layout.activity_register);
      sKeys.put("layout/activity_username_edit_0", com.e3d.e3dplayer.R.layout.activity_username_edit);
      sKeys.put("layout/activity_forget_0", com.e3d.e3dplayer.R.layout.activity_forget);
      // The port and land variants of activity_forget map to the same resource id as the default.
      // getLayoutId cannot tell them apart; only getDataBinder does, through the tag.
      sKeys.put("layout-port/activity_forget_0", com.e3d.e3dplayer.R.layout.activity_forget);
      sKeys.put("layout-land/activity_forget_0", com.e3d.e3dplayer.R.layout.activity_forget);
      sKeys.put("layout-land/activity_login_0", com.e3d.e3dplayer.R.layout.activity_login);
      sKeys.put("layout-port/activity_login_0", com.e3d.e3dplayer.R.layout.activity_login);
      sKeys.put("layout/activity_login_0", com.e3d.e3dplayer.R.layout.activity_login);
      sKeys.put("layout/activity_privacy_policy_web_0", com.e3d.e3dplayer.R.layout.activity_privacy_policy_web);
      sKeys.put("layout/activity_setpassword_0", com.e3d.e3dplayer.R.layout.activity_setpassword);
      sKeys.put("layout/activity_web_0", com.e3d.e3dplayer.R.layout.activity_web);
      sKeys.put("layout/fragment_onlinevideo_0", com.e3d.e3dplayer.R.layout.fragment_onlinevideo);
      sKeys.put("layout/fragment_convert_service_0", com.e3d.e3dplayer.R.layout.fragment_convert_service);
      sKeys.put("layout/activity_update_diaphragm_0", com.e3d.e3dplayer.R.layout.activity_update_diaphragm);
      sKeys.put("layout/activity_un_auth_diaphragm_0", com.e3d.e3dplayer.R.layout.activity_un_auth_diaphragm);
      sKeys.put("layout/activity_un_auth_0", com.e3d.e3dplayer.R.layout.activity_un_auth);
      sKeys.put("layout/activity_image_preview_0", com.e3d.e3dplayer.R.layout.activity_image_preview);
      sKeys.put("layout/activity_diaphragm_manage_0", com.e3d.e3dplayer.R.layout.activity_diaphragm_manage);
      sKeys.put("layout/activity_convert_record_0", com.e3d.e3dplayer.R.layout.activity_convert_record);
      sKeys.put("layout/activity_apply_0", com.e3d.e3dplayer.R.layout.activity_apply);
      sKeys.put("layout/activity_ai_feature_0", com.e3d.e3dplayer.R.layout.activity_ai_feature);
      sKeys.put("layout/activity_main_0", com.e3d.e3dplayer.R.layout.activity_main);
      sKeys.put("layout/activity_share_page_0", com.e3d.e3dplayer.R.layout.activity_share_page);
      sKeys.put("layout/fragment_ai_center_0", com.e3d.e3dplayer.R.layout.fragment_ai_center);
      // The land tag of fragment_ai_center also returns R.layout.fragment_ai_center, the same
      // value as the default tag above.
      sKeys.put("layout-land/fragment_ai_center_0", com.e3d.e3dplayer.R.layout.fragment_ai_center);
      sKeys.put("layout/fragment_home_0", com.e3d.e3dplayer.R.layout.fragment_home);
      sKeys.put("layout/fragment_play_2to3_0", com.e3d.e3dplayer.R.layout.fragment_play_2to3);
      sKeys.put("layout/fragment_setting_0", com.e3d.e3dplayer.R.layout.fragment_setting);
      sKeys.put("layout/fragment_tall_setting_0", com.e3d.e3dplayer.R.layout.fragment_tall_setting);
      sKeys.put("layout/item_ai_center_card_0", com.e3d.e3dplayer.R.layout.item_ai_center_card);
      sKeys.put("layout-land/item_ai_center_card_0", com.e3d.e3dplayer.R.layout.item_ai_center_card);
      sKeys.put("layout/activity_app_to_3d_0", com.e3d.e3dplayer.R.layout.activity_app_to_3d);
      sKeys.put("layout/activity_auto_calition_start_0", com.e3d.e3dplayer.R.layout.activity_auto_calition_start);
      sKeys.put("layout/activity_calition_tutorials_0", com.e3d.e3dplayer.R.layout.activity_calition_tutorials);
      sKeys.put("layout/activity_play_image3_0", com.e3d.e3dplayer.R.layout.activity_play_image3);
      sKeys.put("layout/activity_play_web3d_0", com.e3d.e3dplayer.R.layout.activity_play_web3d);
      sKeys.put("layout/activity_player_0", com.e3d.e3dplayer.R.layout.activity_player);
      sKeys.put("layout/activity_simple_player_0", com.e3d.e3dplayer.R.layout.activity_simple_player);
      sKeys.put("layout/activity_takephoto_0", com.e3d.e3dplayer.R.layout.activity_takephoto);
      sKeys.put("layout/activity_test_mode_0", com.e3d.e3dplayer.R.layout.activity_test_mode);
      // The only layout whose internal number, 51, routes to the second bucket in getDataBinder.
      // Its tag is listed here like every other tag.
      sKeys.put("layout/item_app_to_3d_requirement_0", com.e3d.e3dplayer.R.layout.item_app_to_3d_requirement);
    }
  }
}
