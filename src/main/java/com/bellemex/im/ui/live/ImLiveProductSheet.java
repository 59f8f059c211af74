/*
 * Builds two dialogs in code, with no layout files. `show` lists live products in a rounded bottom
 * panel sized to 65% of screen height. A host gets take-down links, an add button and a "explain"
 * action, while a viewer sees only the view action. Every action dismisses the dialog before its
 * callback runs. `add` shows a form and reports a `MountProductReq` only after the name and link
 * pass validation. Small helpers build columns, text and pill buttons, and convert dp values to
 * pixels.
 */
package com.bellemex.im.ui.live;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.bumptech.glide.Glide;
import com.bellemex.im.core.ImCallback;
import com.bellemex.im.rest.ApiDtos;

import java.util.List;

final class ImLiveProductSheet {
    /**
     * Callback for an action on one product.
     */
    interface Select { void select(ApiDtos.ProductItem product); }

    /**
     * `label` names the items in the title, empty text and add button. `onAdd` and `onTakeDown`
     * are reached only when `host` is true, while `onExplain` serves both roles.
     */
    static void show(Context context, String label, boolean host,
                     List<ApiDtos.ProductItem> products,
                     Runnable onAdd, Select onExplain, Select onTakeDown) {
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = column(context);
        root.setPadding(dp(context, 20), dp(context, 16), dp(context, 20), dp(context, 24));
        GradientDrawable panel = new GradientDrawable();
        panel.setColor(Color.WHITE);
        panel.setCornerRadius(dp(context, 22));
        root.setBackground(panel);

        LinearLayout header = new LinearLayout(context);
        header.setGravity(Gravity.CENTER_VERTICAL);
        // A null list counts as zero items.
        TextView title = text(context, "直播" + label + "  " + (products == null ? 0 : products.size()),
                18, 0xFF20252B);
        title.setTypeface(null, Typeface.BOLD);
        // Weight 1 gives the title the width left beside the fixed 44dp close button.
        header.addView(title, new LinearLayout.LayoutParams(0, dp(context, 44), 1));
        TextView close = text(context, "×", 28, 0xFF454C55);
        close.setGravity(Gravity.CENTER);
        close.setContentDescription("关闭商品列表");
        header.addView(close, new LinearLayout.LayoutParams(dp(context, 44), dp(context, 44)));
        close.setOnClickListener(view -> dialog.dismiss());
        root.addView(header);

        ScrollView scroll = new ScrollView(context);
        LinearLayout content = column(context);
        scroll.addView(content);
        if (products == null || products.isEmpty()) {
            TextView empty = text(context,
                    host ? "还没有" + label + "，点击下方添加" : "主播还没有上架" + label,
                    14, 0xFF8A9099);
            empty.setGravity(Gravity.CENTER);
            // -1 is MATCH_PARENT; the empty message sits centred in a 150dp block.
            content.addView(empty, new LinearLayout.LayoutParams(-1, dp(context, 150)));
        } else {
            for (ApiDtos.ProductItem product : products) {
                LinearLayout row = new LinearLayout(context);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(0, dp(context, 14), 0, dp(context, 14));
                ImageView image = new ImageView(context);
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                image.setBackgroundColor(0xFFF2F3F5);
                row.addView(image, new LinearLayout.LayoutParams(dp(context, 76), dp(context, 76)));
                // Without an image URL the tile keeps its grey background.
                if (product.image != null && !product.image.isEmpty()) {
                    Glide.with(context).load(product.image).centerCrop().into(image);
                }

                LinearLayout info = column(context);
                info.setPadding(dp(context, 12), 0, dp(context, 8), 0);
                TextView name = text(context, product.title, 14, 0xFF252A30);
                name.setMaxLines(2);
                name.setEllipsize(TextUtils.TruncateAt.END);
                info.addView(name);
                info.addView(text(context,
                        product.price == null || product.price.isEmpty() ? "查看详情" : "¥ " + product.price,
                        16, 0xFFEE653B));
                if (host) {
                    TextView down = text(context, "下架", 11, 0xFF8A9099);
                    down.setPadding(0, dp(context, 8), 0, 0);
                    info.addView(down);
                    down.setOnClickListener(view -> {
                        dialog.dismiss(); onTakeDown.select(product);
                    });
                }
                row.addView(info, new LinearLayout.LayoutParams(0, -2, 1));
                TextView action = button(context, host ? "讲解" : "查看");
                row.addView(action, new LinearLayout.LayoutParams(dp(context, 62), dp(context, 36)));
                // The action button and a tap on the row both run `onExplain`.
                action.setOnClickListener(view -> {
                    dialog.dismiss(); onExplain.select(product);
                });
                row.setOnClickListener(view -> {
                    dialog.dismiss(); onExplain.select(product);
                });
                content.addView(row, new LinearLayout.LayoutParams(-1, -2));
                View divider = new View(context);
                divider.setBackgroundColor(0xFFF0F1F3);
                content.addView(divider, new LinearLayout.LayoutParams(-1, dp(context, 1)));
            }
        }
        // Zero height with weight 1 lets the list fill the space between header and footer and
        // scroll within it.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

        if (host) {
            TextView add = button(context, "＋ 添加" + label);
            root.addView(add, new LinearLayout.LayoutParams(-1, dp(context, 48)));
            add.setOnClickListener(view -> {
                dialog.dismiss(); onAdd.run();
            });
        }
        TextView hint = text(context, "价格及可订状态以详情页为准", 11, 0xFF979DA5);
        hint.setGravity(Gravity.CENTER);
        hint.setPadding(0, dp(context, 12), 0, 0);
        root.addView(hint);

        dialog.setContentView(root);
        Window window = dialog.getWindow();
        if (window != null) {
            // A transparent window background lets the panel's rounded corners show.
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setDimAmount(0.35f);
            window.setGravity(Gravity.BOTTOM);
        }
        dialog.show();
        // The size is set after `show`; a 2000 px tall display gives a 1300 px sheet.
        if (window != null) {
            int height = Math.round(context.getResources().getDisplayMetrics().heightPixels * 0.65f);
            window.setLayout(-1, height);
        }
    }

    /**
     * Only a valid submission calls `callback.onSuccess`. Cancelling calls nothing, and this
     * method never calls `onError`.
     */
    static void add(Context context, ImCallback<ApiDtos.MountProductReq> callback) {
        LinearLayout form = column(context);
        form.setPadding(dp(context, 24), 0, dp(context, 24), 0);
        EditText title = new EditText(context);
        EditText url = new EditText(context);
        EditText price = new EditText(context);
        title.setHint("商品名称");
        title.setSingleLine(true);
        url.setHint("商品详情链接 https://…");
        url.setSingleLine(true);
        url.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        price.setHint("价格（选填）");
        price.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        form.addView(title);
        form.addView(url);
        form.addView(price);

        // The positive button has no listener here; the real one is attached in the show listener
        // so that invalid input leaves the dialog open instead of closing it automatically.
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle("添加直播商品")
                .setView(form)
                .setNegativeButton("取消", null)
                .setPositiveButton("添加", null)
                .create();
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(view -> {
                    String name = title.getText().toString().trim();
                    String link = url.getText().toString().trim();
                    Uri parsed = Uri.parse(link);
                    if (name.isEmpty()) {
                        title.setError("请输入商品名称");
                        return;
                    }
                    // Accepts only http or https, in any case, with a host. For example,
                    // "shop.example/item" has no scheme and is rejected.
                    if (!("https".equalsIgnoreCase(parsed.getScheme())
                            || "http".equalsIgnoreCase(parsed.getScheme())) || parsed.getHost() == null) {
                        url.setError("请输入有效的商品详情链接");
                        return;
                    }
                    ApiDtos.MountProductReq request = new ApiDtos.MountProductReq();
                    request.title = name;
                    request.url = link;
                    // Price is optional and may be an empty string; only its input type limits its
                    // content.
                    request.price = price.getText().toString().trim();
                    dialog.dismiss();
                    callback.onSuccess(request);
                }));
        dialog.show();
    }

    private static LinearLayout column(Context context) {
        LinearLayout view = new LinearLayout(context);
        view.setOrientation(LinearLayout.VERTICAL);
        return view;
    }

    /**
     * `size` is in sp, the unit `setTextSize(float)` uses.
     */
    private static TextView text(Context context, String value, int size, int color) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        return view;
    }

    /**
     * White 13sp label on a rounded red pill.
     */
    private static TextView button(Context context, String value) {
        TextView view = text(context, value, 13, 0xFFFFFFFF);
        view.setGravity(Gravity.CENTER);
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xFFFA574B);
        background.setCornerRadius(dp(context, 24));
        view.setBackground(background);
        return view;
    }

    /**
     * Rounds to whole pixels; 20dp at density 2.75 gives 55 px.
     */
    private static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }
}
