package com.bellemex.im.ui.live;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bellemex.im.R;
import com.bellemex.im.session.LiveState;
import com.bellemex.im.ui.ImWindowSize;

import java.util.EnumMap;
import java.util.Map;

/**
 * Binds the live controls of the inflated live layout to stable {@link Role}s.
 *
 * <p>{@link #inflateControls} inflates the packaged layout and binds its anchors; before the first
 * layout pass callers may use {@link #take} and {@link #bind}, install a {@link Callback}, and call
 * {@link #render}. The callback is invoked again whenever the root changes size.
 */
public final class ImLiveLayout {
  /** Stable anchors; a {@code legacyId} of 0 means the role has no view in the inflated layout. */
  public enum Role {
    PREVIEW_STAGE(R.id.im_preview_stage), PREVIEW(R.id.im_preview), PK_PEER(R.id.im_pk_peer),
    HEART_LAYER(R.id.im_heart_layer), TOP_OVERLAY(R.id.im_top_overlay), TOP_BAR(R.id.im_top_bar),
    HOST_AVATAR(R.id.im_host_avatar), TOP_TITLE(R.id.im_top_title), VIEWERS(R.id.im_viewers),
    BTN_FOLLOW(R.id.im_btn_follow), BADGE(R.id.im_badge), BTN_EXIT(R.id.im_btn_exit), VIEWER_STRIP(R.id.im_viewer_strip),
    VIEWER_AVATARS(R.id.im_viewer_avatars), VIEWER_COUNT(R.id.im_viewer_count), LIVE_STATS(R.id.im_live_stats),
    TIMER(R.id.im_timer), RAIL_HOST(R.id.im_rail_host), BTN_BEAUTY(R.id.im_btn_beauty), BTN_SWITCH(R.id.im_btn_switch),
    BTN_SPEAKER_HOST(R.id.im_btn_speaker_host), IC_SPEAKER_HOST(R.id.im_ic_speaker_host),
    BTN_FILTER(R.id.im_btn_filter), BTN_SHARE_HOST(R.id.im_btn_share_host), BTN_MORE(R.id.im_btn_more),
    BTN_CART(R.id.im_btn_cart),
    CART_BADGE(R.id.im_cart_badge),
    RAIL_VIEWER(R.id.im_rail_viewer), BTN_LIKE(R.id.im_btn_like), BTN_SHARE(R.id.im_btn_share), BTN_GIFT(R.id.im_btn_gift),
    BTN_MIC_VIEWER(R.id.im_btn_mic_viewer), BTN_MORE_VIEWER(R.id.im_btn_more_viewer),
    BTN_SPEAKER_VIEWER(R.id.im_btn_speaker_viewer), IC_SPEAKER_VIEWER(R.id.im_ic_speaker_viewer),
    STATUS(R.id.im_status), NETWORK_QUALITY(R.id.im_network_quality), PINNED_COMMENT(R.id.im_pinned_comment),
    SMART_QA_CARD(R.id.im_smart_qa_card), SMART_QA_QUESTION(R.id.im_smart_qa_question),
    SMART_QA_ANSWER(R.id.im_smart_qa_answer), SMART_QA_SUMMARY(R.id.im_smart_qa_summary), COMMENT_LIST(R.id.im_comment_list),
    GIFT_LAYER(R.id.im_gift_layer), PRODUCT_BUBBLE(R.id.im_product_bubble), PRODUCT_THUMB(R.id.im_product_thumb),
    PRODUCT_TITLE(R.id.im_product_title), PRODUCT_PRICE(R.id.im_product_price), HOST_CONFIG(R.id.im_host_config),
    HOST_SETUP_HEADING(R.id.im_host_setup_heading), HOST_PREVIEW_BADGE(R.id.im_host_preview_badge),
    ET_TITLE(R.id.im_et_title), VISIBILITY(R.id.im_visibility), VIS_PUBLIC(R.id.im_vis_public), VIS_FRIEND(R.id.im_vis_friend),
    LOOP_AUDIO_ROW(R.id.im_loop_audio_row), LOOP_MIC_SWITCH(R.id.im_loop_mic_switch), BTN_START(R.id.im_btn_start),
    VIEWER_BAR(R.id.im_viewer_bar), ET_COMMENT(R.id.im_et_comment), MIC_STRIP(R.id.im_mic_strip), PK_SCORE(R.id.im_pk_score),
    PREPARE_PRODUCTS(R.id.im_prepare_products),
    LIVE_PRODUCTS_VIEWER(R.id.im_live_products_viewer),
    CART_LABEL(R.id.im_cart_label),
    /**
     * Roles with a legacyId of 0 are skipped by inflateControls, so they only have a view once
     * bind is called. Until then find returns null and require throws.
     */
    MAIN_STAGE_CONTROLS_HOST(0),
    MAIN_STAGE_CONTROLS(0);

    final int legacyId;

    Role(int legacyId) {
      this.legacyId = legacyId;
    }
  }

  /** Creates a live layout for a session. */
  public interface Factory {
    /**
     * Supplies a layout for the given session.
     *
     * @param inflater inflater used to build the layout
     * @param parent destination view hierarchy
     * @param config session configuration
     * @return composed layout for the given session
     */
    ImLiveLayout create(LayoutInflater inflater, ViewGroup parent,
        ImLiveConfig config);
  }

  private final FrameLayout root;
  /**
   * Holds one view per role; bind replaces any earlier view for the same role.
   */
  private final EnumMap<Role, View> views = new EnumMap<>(Role.class);
  private ImLiveConfig config;
  private LiveState state;
  private ImWindowSize.Spec window;
  private Callback callback;

  public ImLiveLayout(FrameLayout root, Map<Role, View> views) {
    this.root = root;
    this.views.putAll(views);
    // This fires on every layout pass, so the size comparison keeps pure moves from re-rendering.
    // Nothing is replayed until render has run at least once and a callback is set.
    root.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
      if ((right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop)
          && callback != null && config != null) {
        callback.render(config, state, window);
      }
    });
  }

  public static ImLiveLayout inflateControls(LayoutInflater inflater,
      ViewGroup content) {
    // Passing false means content only supplies layout params; the caller must attach root itself.
    // The cast fails unless the layout's top element is a FrameLayout.
    FrameLayout compilerOwnedStructure = (FrameLayout) inflater.inflate(R.layout.im_fragment_live, content, false);

    EnumMap<Role, View> indexedViews = new EnumMap<>(Role.class);
    for (Role role : Role.values()) {
      if (role.legacyId == 0) {
        continue;
      }
      // Ids missing from this layout leave their role unbound rather than failing here.
      View view = compilerOwnedStructure.findViewById(role.legacyId);
      if (view != null) {
        indexedViews.put(role, view);
      }
    }
    // Both product roles always get new detached TextViews, replacing any view the layout has with
    // the same ids. These views are not children of root.
    TextView prepare = new TextView(compilerOwnedStructure.getContext());
    prepare.setId(R.id.im_prepare_products);
    indexedViews.put(Role.PREPARE_PRODUCTS, prepare);
    TextView list = new TextView(compilerOwnedStructure.getContext());
    list.setId(R.id.im_live_products_viewer);
    indexedViews.put(Role.LIVE_PRODUCTS_VIEWER, list);
    return new ImLiveLayout(compilerOwnedStructure, indexedViews);
  }

  public FrameLayout root() {
    return root;
  }

  public View find(Role role) {
    return views.get(role);
  }

  /**
   * The cast is unchecked; asking for the wrong type throws ClassCastException at the caller's
   * assignment.
   */
  public <T extends View> T require(Role role) {
    View view = views.get(role);
    if (view == null) {
      throw new IllegalStateException("Live layout has no binding for " + role);
    }
    @SuppressWarnings("unchecked")
    T typed = (T) view;
    return typed;
  }

  /**
   * Detaches the view bound to {@code role} from its parent so the caller can place it elsewhere.
   * Only allowed before the root's first layout pass.
   */
  public <T extends View> T take(Role role) {
    // isLaidOut turns true after the first layout pass, and from then on detaching throws.
    if (root.isLaidOut()) {
      throw new IllegalStateException("Compose live controls before the first layout; resize with layout parameters");
    }
    View view = require(role);
    // A view that has no parent is returned as it is.
    if (view.getParent() instanceof ViewGroup) {
      ((ViewGroup) view.getParent()).removeView(view);
    }
    @SuppressWarnings("unchecked")
    T typed = (T) view;
    return typed;
  }

  public void setCallback(Callback callback) {
    // Setting a callback does not replay the last render; it first runs on the next render or
    // resize.
    this.callback = callback;
  }

  public void bind(Role role, View view) {
    if (root.isLaidOut()) {
      throw new IllegalStateException("Bind live controls before the first layout");
    }
    views.put(role, view);
  }

  @SuppressWarnings("unchecked")
  <T extends View> T findLegacy(int legacyId) {
    // A matching role returns its binding even when that is null, without searching root. An id of
    // 0 resolves to MAIN_STAGE_CONTROLS_HOST, the first zero-id role.
    for (Role role : Role.values()) {
      if (role.legacyId == legacyId) return (T) views.get(role);
    }
    // Ids that belong to no role are looked up in the inflated hierarchy.
    return root.findViewById(legacyId);
  }

  int id(Role role) {
    // Throws if the role is unbound.
    return require(role).getId();
  }

  void render(ImLiveConfig config, LiveState state, ImWindowSize.Spec window) {
    // These are stored before the callback runs so a later resize replays exactly these arguments.
    this.config = config;
    this.state = state;
    this.window = window;
    if (callback != null) {
      callback.render(config, state, window);
    }
  }

  /** Receives the last rendered state on each render and whenever the root changes size. */
  public interface Callback {
    void render(ImLiveConfig config, LiveState state, ImWindowSize.Spec window);
  }
}
