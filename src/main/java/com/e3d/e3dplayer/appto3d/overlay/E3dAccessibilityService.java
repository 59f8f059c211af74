package com.e3d.e3dplayer.appto3d.overlay;

import android.accessibilityservice.AccessibilityService;
import android.content.ComponentName;
import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityEvent;

import com.e3d.e3dplayer.appto3d.session.OverlayCoordinator;

/**
 * Accessibility service that owns the overlay windows (TYPE_ACCESSIBILITY_OVERLAY): it builds the
 * OverlayHost for the coordinator and reports the foreground app, and whether the captured app is
 * the one in front, from window-state events.
 */
public class E3dAccessibilityService extends AccessibilityService {

    private OverlayHost host;
    private Boolean targetVisible;

    public static boolean isEnabled(Context context) {
        String enabled = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (TextUtils.isEmpty(enabled)) {
            return false;
        }
        ComponentName me = new ComponentName(context, E3dAccessibilityService.class);
        for (String s : enabled.split(":")) {
            ComponentName c = ComponentName.unflattenFromString(s);
            if (me.equals(c)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        host = new OverlayHost(this, OverlayCoordinator.get());
        OverlayCoordinator.get().attachHost(host);
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (event.getEventType() != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED || event.getPackageName() == null) {
            return;
        }
        String pkg = event.getPackageName().toString();
        // The shade, dialogs of the system and the keyboard do not move the captured app away.
        if ("com.android.systemui".equals(pkg) || "android".equals(pkg) || pkg.contains("inputmethod")) {
            return;
        }
        OverlayCoordinator coordinator = OverlayCoordinator.get();
        coordinator.onForegroundPackage(pkg);
        boolean visible = !host.isPlayerPackage(pkg) && !pkg.contains("launcher");
        if (targetVisible == null || targetVisible != visible) {
            targetVisible = visible;
            coordinator.onTargetVisibilityChanged(visible);
        }
    }

    @Override
    public void onInterrupt() {
    }

    @Override
    public void onDestroy() {
        OverlayCoordinator.get().detachHost();
        if (host != null) {
            host.destroy();
            host = null;
        }
        super.onDestroy();
    }
}
