/*
 * Keeps one process-wide incoming-call intent factory; resolve returns null until registerDefault
 * sets one.
 */
package com.bellemex.im.notify;

import android.content.Context;
import android.content.Intent;

/** 默认呼入界面 intent 工厂的注册点:无注册返回 null。 */
public final class ImIncomingCallUi {
    private static volatile IncomingCallIntentFactory DEFAULT;
    private ImIncomingCallUi() {}
    public static void registerDefault(IncomingCallIntentFactory f) { DEFAULT = f; }
    static Intent resolve(Context c, String s, String p, String n, boolean a) {
        // Reads the volatile field once, so the null check and the call use the same factory.
        IncomingCallIntentFactory f = DEFAULT;
        return f == null ? null : f.create(c, s, p, n, a);
    }
}
