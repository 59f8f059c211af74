/*
 * Shows a bundled PDF as a vertical list of page images. initData picks the asset and posts
 * StartRenderTask to the list view, which calls startRender once the view can report a width.
 * startRender queues a RenderTask on a single background thread; that task copies the asset to the
 * cache, renders every page to a bitmap, and posts a DeliverTask back to the main thread, which
 * hands the bitmaps to PageAdapter. The cancelled flag is shared by the activity and the
 * background task, and onDestroy sets it so that any work still in flight stops or is thrown away.
 */
package com.e3d.e3dplayer.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.e3d.e3dplayer.R;
import com.e3d.e3dplayer.databinding.ActivityPdfBinding;
import com.pelvevik.base.base.BaseActivity;
import com.pelvevik.base.bus.EventModel;
import com.pelvevik.base.utitls.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class PdfPreviewActivity extends BaseActivity<ActivityPdfBinding> {
    private static final String TAG = "PdfPreviewActivity";
    private StartRenderTask startRenderTask;

    /**
     * One thread runs the render tasks one at a time, in the order they were queued.
     */
    private final ExecutorService renderExecutor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Shared with every RenderTask and read on both threads. Once set it is never cleared, so
     * nothing more renders or is delivered after onDestroy.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean(false);
    private final PageAdapter adapter = new PageAdapter();

    @Override
    protected void initView() {
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        binding.tvTitle.setText(getResources().getString(R.string.mianzehan));
        binding.ivBack.setOnClickListener(v -> finish());
        // The asset depends on the running package name; any package other than the one compared
        // here gets the second file.
        String assetName = "com.jv3d.joyvision".equals(getPackageName())
                ? "tengqi_exceptions.pdf"
                : "sanwei_exceptions.pdf";
        binding.pdfView.setLayoutManager(new LinearLayoutManager(this));
        binding.pdfView.setAdapter(adapter);
        startRenderTask = new StartRenderTask(this, assetName);
        // Posting to the view runs the start after the view has had a chance to be laid out, so
        // getWidth in startRender is more likely to be non-zero.
        binding.pdfView.post(startRenderTask);
    }

    private void startRender(String assetName) {
        if (cancelled.get()) {
            return;
        }
        int width = binding.pdfView.getWidth();
        // Before layout the width is 0, so the screen width is used instead; every page bitmap is
        // this many pixels wide.
        if (width <= 0) {
            width = getResources().getDisplayMetrics().widthPixels;
        }
        // The task gets the application context and only a weak reference to the activity, so the
        // queued work does not keep a finished activity in memory.
        renderExecutor.execute(new RenderTask(
                getApplicationContext(),
                assetName,
                width,
                cancelled,
                mainHandler,
                new WeakReference<>(this)));
    }

    private void onPagesRendered(List<Bitmap> bitmaps) {
        // A DeliverTask posted just before onDestroy could still run, so this check drops the
        // result.
        if (cancelled.get()) {
            return;
        }
        adapter.setPages(bitmaps);
    }

    @Override
    protected void onEventBus(EventModel eventModel) {
    }

    @Override
    protected void onDestroy() {
        // The flag is set first, so a render loop that is still running returns an empty list at
        // its next page and its delivery is skipped.
        cancelled.set(true);
        if (startRenderTask != null)
            binding.pdfView.removeCallbacks(startRenderTask);
        // Removes any DeliverTask that is already posted but has not run yet.
        mainHandler.removeCallbacksAndMessages(null);
        // Stops the executor and discards queued tasks; a render that has already started ends
        // through the cancelled flag.
        renderExecutor.shutdownNow();
        // Clears the list so the adapter no longer holds the page bitmaps.
        adapter.setPages(Collections.emptyList());
        binding.pdfView.setAdapter(null);
        super.onDestroy();
    }

    // Renders every page to a bitmap of the given width; returns an empty list on failure or cancellation.
    private static List<Bitmap> renderAllPages(Context appContext, String assetName, int targetWidth,
                                               AtomicBoolean cancelled) {
        ParcelFileDescriptor fd = null;
        PdfRenderer renderer = null;
        try {
            File pdfFile = copyAssetToCache(appContext, assetName);
            fd = ParcelFileDescriptor.open(pdfFile, ParcelFileDescriptor.MODE_READ_ONLY);
            renderer = new PdfRenderer(fd);
            int pageCount = renderer.getPageCount();
            List<Bitmap> result = new ArrayList<>(pageCount);
            for (int i = 0; i < pageCount; i++) {
                // Cancellation is checked only between pages, so a page that is already rendering
                // finishes first. Pages done so far are dropped.
                if (cancelled.get()) {
                    return Collections.emptyList();
                }
                PdfRenderer.Page page = renderer.openPage(i);
                try {
                    int bitmapW = targetWidth;
                    // Height keeps the page's aspect ratio. For example, a 612x792 page at width
                    // 1080 gives 1080*792/612 ≈ 1397.6, rounded to 1398. Math.max keeps at least 1
                    // pixel for a very wide page.
                    int bitmapH = Math.max(1, Math.round(bitmapW * (float) page.getHeight() / page.getWidth()));
                    Bitmap bitmap = Bitmap.createBitmap(bitmapW, bitmapH, Bitmap.Config.ARGB_8888);
                    // The bitmap is filled with white before rendering, so transparent parts of
                    // the page show white.
                    bitmap.eraseColor(Color.WHITE);
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    result.add(bitmap);
                } finally {
                    // PdfRenderer allows only one open page at a time, so each page is closed
                    // before the next is opened, even if rendering it threw.
                    page.close();
                }
            }
            return result;
        } catch (IOException | RuntimeException e) {
            LogUtil.e(TAG + " render pdf failed: " + e);
            return Collections.emptyList();
        } finally {
            // These closes run on success, failure and cancellation alike; the renderer is closed
            // before the descriptor.
            if (renderer != null) {
                renderer.close();
            }
            if (fd != null) {
                try {
                    fd.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private static File copyAssetToCache(Context context, String assetName) throws IOException {
        // PdfRenderer reads from a ParcelFileDescriptor, so the asset stream is copied to a real
        // file first. The file is named after the asset and overwritten on each call.
        File out = new File(context.getCacheDir(), assetName);
        try (InputStream in = context.getAssets().open(assetName);
             OutputStream os = new FileOutputStream(out)) {
            byte[] buf = new byte[16 * 1024];
            int len;
            // read returns -1 at end of stream, which ends the loop.
            while ((len = in.read(buf)) > 0) {
                os.write(buf, 0, len);
            }
        }
        return out;
    }

    /**
     * Holds the activity only weakly, so a start that is still posted does nothing once the
     * activity has been collected.
     */
    private static final class StartRenderTask implements Runnable {
        private final WeakReference<PdfPreviewActivity> activityRef;
        private final String assetName;

        StartRenderTask(PdfPreviewActivity activity, String assetName) {
            this.activityRef = new WeakReference<>(activity);
            this.assetName = assetName;
        }

        @Override
        public void run() {
            PdfPreviewActivity activity = activityRef.get();
            if (activity != null) {
                activity.startRender(assetName);
            }
        }
    }

    /**
     * Runs on the main thread through mainHandler and passes the bitmaps on only if the activity
     * is still reachable.
     */
    private static final class DeliverTask implements Runnable {
        private final WeakReference<PdfPreviewActivity> activityRef;
        private final List<Bitmap> pages;

        DeliverTask(WeakReference<PdfPreviewActivity> activityRef, List<Bitmap> pages) {
            this.activityRef = activityRef;
            this.pages = pages;
        }

        @Override
        public void run() {
            PdfPreviewActivity activity = activityRef.get();
            if (activity != null) {
                activity.onPagesRendered(pages);
            }
        }
    }

    /**
     * A static class, so it holds no hidden reference to the activity; it runs on renderExecutor.
     */
    private static final class RenderTask implements Runnable {
        private final Context appContext;
        private final String assetName;
        private final int width;
        private final AtomicBoolean cancelled;
        private final Handler mainHandler;
        private final WeakReference<PdfPreviewActivity> activityRef;

        RenderTask(Context appContext, String assetName, int width, AtomicBoolean cancelled,
                   Handler mainHandler, WeakReference<PdfPreviewActivity> activityRef) {
            this.appContext = appContext;
            this.assetName = assetName;
            this.width = width;
            this.cancelled = cancelled;
            this.mainHandler = mainHandler;
            this.activityRef = activityRef;
        }

        @Override
        public void run() {
            List<Bitmap> bitmaps = renderAllPages(appContext, assetName, width, cancelled);
            // When cancelled, the render returned an empty list, so there is nothing to post.
            if (cancelled.get()) {
                return;
            }
            mainHandler.post(new DeliverTask(activityRef, bitmaps));
        }
    }

    private static final class PageAdapter extends RecyclerView.Adapter<PageAdapter.Holder> {
        private List<Bitmap> pages = Collections.emptyList();

        /**
         * Replaces the whole list and redraws every row; the adapter keeps the list it is given
         * rather than copying it.
         */
        void setPages(List<Bitmap> bitmaps) {
            pages = bitmaps;
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            ImageView view = new ImageView(parent.getContext());
            view.setLayoutParams(new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            // With WRAP_CONTENT height, adjustViewBounds lets each row take the height that
            // matches its bitmap's aspect ratio at full width.
            view.setAdjustViewBounds(true);
            view.setScaleType(ImageView.ScaleType.FIT_CENTER);
            return new Holder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull Holder holder, int position) {
            holder.image.setImageBitmap(pages.get(position));
        }

        @Override
        public int getItemCount() {
            return pages.size();
        }

        static final class Holder extends RecyclerView.ViewHolder {
            final ImageView image;

            Holder(@NonNull ImageView itemView) {
                super(itemView);
                this.image = itemView;
            }
        }
    }
}
