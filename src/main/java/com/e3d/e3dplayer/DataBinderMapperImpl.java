package com.e3d.e3dplayer;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.e3d.e3dplayer.databinding.ActivityForgetBindingImpl;
import com.e3d.e3dplayer.databinding.ActivityForgetBindingLandImpl;
import com.e3d.e3dplayer.databinding.ActivityForgetBindingPortImpl;
import com.e3d.e3dplayer.databinding.ActivityLoginBindingImpl;
import com.e3d.e3dplayer.databinding.ActivityLoginBindingLandImpl;
import com.e3d.e3dplayer.databinding.ActivityLoginBindingPortImpl;
import com.e3d.e3dplayer.databinding.ActivityPrivacyPolicyWebBindingImpl;
import com.e3d.e3dplayer.databinding.ActivitySetpasswordBindingImpl;
import com.e3d.e3dplayer.databinding.ActivityWebBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Maps this app's layout resource ids and view tags to their binding classes. Two tables work
 * together: INTERNAL_LAYOUT_ID_LOOKUP turns an R.layout id into an internal id from 1 to 51, and
 * InnerLayoutIdLookup turns a tag into an R.layout id. A new layout needs four things: a constant
 * here, an entry in each table, and a case in the helper whose block holds its internal id.
 */
public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Internal ids start at 1 and run without gaps to 51. They cannot start at 0, because 0 is what
   * INTERNAL_LAYOUT_ID_LOOKUP returns for an unknown layout. They must stay consecutive, because
   * getDataBinder picks the helper block by arithmetic on the id. Each id must also be unique,
   * since both switch statements key on it.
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

  private static final int LAYOUT_ITEMAICENTERCARD = 50;

  private static final int LAYOUT_ITEMAPPTO3DREQUIREMENT = 51;

  /**
   * The capacity of 51 is one entry per R.layout id registered below. The land and port variants
   * of a layout share that layout's id, so they add no entries here.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(51);

  static {
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.e3d.e3dplayer.R.layout.activity_forget, LAYOUT_ACTIVITYFORGET);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.e3d.e3dplayer.R.layout.activity_login, LAYOUT_ACTIVITYLOGIN);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.e3d.e3dplayer.R.layout.activity_privacy_policy_web, LAYOUT_ACTIVITYPRIVACYPOLICYWEB);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.e3d.e3dplayer.R.layout.activity_setpassword, LAYOUT_ACTIVITYSETPASSWORD);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.e3d.e3dplayer.R.layout.activity_web, LAYOUT_ACTIVITYWEB);
  }

  /**
   * Builds the binding for internal ids 1 to 50. The tag is never null here, because getDataBinder
   * checks it first. Each case builds a binding only for the tags listed for its layout and throws
   * IllegalArgumentException for any other tag.
   */
  private final ViewDataBinding internalGetViewDataBinding0(DataBindingComponent component,
      View view, int internalId, Object tag) {
    switch(internalId) {
      case  LAYOUT_ACTIVITYFORGET: {
        if ("layout/activity_forget_0".equals(tag)) {
          return new ActivityForgetBindingImpl(component, view);
        }
        // activity_forget has default, port and land variants. Each tag builds its own class, and
        // any other tag reaches the exception.
        if ("layout-port/activity_forget_0".equals(tag)) {
          return new ActivityForgetBindingPortImpl(component, view);
        }
        if ("layout-land/activity_forget_0".equals(tag)) {
          return new ActivityForgetBindingLandImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for activity_forget is invalid. Received: " + tag);
      }
      case  LAYOUT_ACTIVITYLOGIN: {
        // activity_login has three variants, like activity_bing_phone. A tag from any other layout
        // is rejected below, even though the layout id matched.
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
      case  LAYOUT_ACTIVITYWEB: {
        if ("layout/activity_web_0".equals(tag)) {
          return new ActivityWebBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for activity_web is invalid. Received: " + tag);
      }
    }
    // This line is reached only for an id outside 1 to 50. The block dispatch in getDataBinder
    // never passes such an id to this method.
    return null;
  }

  /**
   * Handles the second block, ids 51 to 100. Only id 51, item_app_to_3d_requirement, exists so
   * far, so every other id returns null.
   */
  private final ViewDataBinding internalGetViewDataBinding1(DataBindingComponent component,
      View view, int internalId, Object tag) {
    switch(internalId) {
    }
    return null;
  }

  /**
   * Returns the binding for a view inflated from one of the layouts listed here, and null when
   * layoutId is not one of them. Throws RuntimeException when the view has no tag. Throws
   * IllegalArgumentException when the tag does not belong to that layout.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    int internalId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    // SparseIntArray.get returns 0 for a missing key, and every internal id is at least 1. A
    // result of 0 therefore means the layout id is not one listed here. In that case the method
    // returns null and never reads the view's tag.
    if (internalId > 0) {
      // The root view's tag records the folder its layout came from. Without a tag no variant can
      // be chosen, so a missing tag is an error here rather than a null result.
      Object tag = view.getTag();
      if (tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      // Internal ids are grouped in blocks of 50, with one helper per block. Ids 1 to 50 give (id
      // - 1) / 50 = 0 and go to internalGetViewDataBinding0. Id 51 gives 50 / 50 = 1 and goes to
      // internalGetViewDataBinding1. An id of 101 or more would give block 2, which has no case
      // here, so it would fall through to return null.
      switch ((internalId - 1) / 50) {
        case 0: {
          return internalGetViewDataBinding0(component, view, internalId, tag);
        }
        case 1: {
          return internalGetViewDataBinding1(component, view, internalId, tag);
        }
      }
    }
    return null;
  }

  /**
   * Overload for an array of views. Every path returns null or throws. For a known layout, its
   * only effect is to check that views[0] carries a tag.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    // A null or empty array returns null before any lookup, so views[0] below is never out of
    // range.
    if(views == null || views.length == 0) {
      return null;
    }
    int internalId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if (internalId > 0) {
      // check if the first view has a valid tag
      if(views[0].getTag() == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  /**
   * Maps a view tag back to its R.layout id. The land, port and default tags of one layout all
   * give the same id. Unknown tags give 0.
   */
  @Override
  public int getLayoutId(String tag) {
    // A null tag gives 0, the same answer as an unknown tag, so callers see a single "not found"
    // value.
    if (tag == null) {
      return 0;
    }
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    // The lookup gives null for an unregistered tag. Unboxing that null would throw
    // NullPointerException, hence the explicit check before converting.
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // Known ids are 0 for "_all", 1 for "viewA" and 2 for "viewModel". SparseArray.get returns
    // null for any other id, and that null is passed straight back to the caller.
    String tmpVal = InnerBrLookup.sKeys.get(localId);
    return tmpVal;
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    // Lists the mappers of other modules, whose layouts this mapper does not register. The
    // capacity of 2 matches the two entries added. Each call builds new instances.
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(2);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    result.add(new com.pelvevik.base.DataBinderMapperImpl());
    return result;
  }

  /**
   * Nested holder class. The JVM initializes it, and so fills sKeys, only on the first access to
   * it. The table is therefore not built until convertBrIdToString first runs.
   */
  private static class InnerBrLookup {
    /**
     * The capacity of 3 matches the three ids registered below.
     */
    static final SparseArray<String> sKeys = new SparseArray<String>(3);

    static {
      sKeys.put(0, "_all");
      sKeys.put(1, "viewA");
      sKeys.put(2, "viewModel");
    }
  }

  /**
   * A second holder class. Its tag table is built on the first getLayoutId call, not when the
   * outer class loads.
   */
  private static class InnerLayoutIdLookup {
    /**
     * The capacity of 61 is the number of tags registered below. That is 51 default tags, two more
     * each for activity_bing_phone, activity_forget, activity_login and activity_register, and one
     * more each for fragment_ai_center and item_ai_center_card: 51 + 8 + 2 = 61.
     */
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(61);

    static {
      // All three orientation tags map to the same R.layout id, so getLayoutId cannot tell which
      // variant a tag came from. Only getDataBinder tells the variants apart, and it does so by
      // comparing the tag itself.
      sKeys.put("layout/activity_forget_0", com.e3d.e3dplayer.R.layout.activity_forget);
      sKeys.put("layout-port/activity_forget_0", com.e3d.e3dplayer.R.layout.activity_forget);
      sKeys.put("layout-land/activity_forget_0", com.e3d.e3dplayer.R.layout.activity_forget);
      sKeys.put("layout-land/activity_login_0", com.e3d.e3dplayer.R.layout.activity_login);
      sKeys.put("layout-port/activity_login_0", com.e3d.e3dplayer.R.layout.activity_login);
      sKeys.put("layout/activity_login_0", com.e3d.e3dplayer.R.layout.activity_login);
      sKeys.put("layout/activity_privacy_policy_web_0", com.e3d.e3dplayer.R.layout.activity_privacy_policy_web);
      sKeys.put("layout/activity_setpassword_0", com.e3d.e3dplayer.R.layout.activity_setpassword);
      sKeys.put("layout/activity_web_0", com.e3d.e3dplayer.R.layout.activity_web);
    }
  }
}
