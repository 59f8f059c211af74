/*
 * Runs a time-gated state machine over a fixed region of successive camera bitmaps, moving two
 * scan coordinates and reporting each move to the TrackerListener. processFrame must be called
 * once per frame: it copies the region into pixels and, once enough time has passed since the last
 * phase change, runs one step of the current phase. The center phase sweeps scanY until a red run
 * through the region's center is centred, state1 sweeps scanX while ranking vertical candidates,
 * and DONE sweeps a widened scanY range while ranking horizontal candidates. The last phases pass
 * the whole bitmap to the image-saving helper twice. The phases share candidates, matchCount and
 * the elapsed counters.
 */
package com.ixlavio.mirror_test;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

import telviro.Android_Image_tool;
import telviro.ElapsedTimer;
import com.bellemex.eyez.internal.JNI_tool;

public final class FrameTracker {
    /**
     * Must be set before frames arrive, because it is called without a null check.
     */
    public TrackerListener listener = null;
    private ScanState state;
    private ScanRange scanRange;
    /**
     * Base scanX increment in state1; a qualifying span moves by stepSize, which is a quarter of
     * this.
     */
    private float minStep;
    /**
     * Signed scanY increment: searchCenter negates it to sweep back, and trackRange makes it
     * positive again for DONE.
     */
    private float step;
    private float scanX;
    private float scanY;
    private int offsetX;
    private int offsetY;
    private int frameWidth;
    private int frameHeight;
    /**
     * Bounds of the state1 sweep; state1 starts at lowLimit and ends once scanX reaches highLimit.
     */
    private float lowLimit;
    private float highLimit;
    /**
     * Set to 80% of the first measured span; greenThreshold is set to 50%.
     */
    private int redThreshold;
    private int greenThreshold;
    private float stepSize;
    private float initX;
    private float initY;
    private List<Candidate> candidates;
    private boolean initialized;
    private float totalTime;
    private Bitmap frameBitmap;
    private int[] pixels;
    /**
     * Color.RED or Color.GREEN; it picks the red or green scanners in ScanRange.measureSpan and is
     * passed to count_diff_y.
     */
    private int boxColor;
    private boolean reversed;
    /**
     * Counts accepted frames before a position is recorded and is shared by all three scanning
     * phases.
     */
    private int matchCount;
    private int hitCount;
    /**
     * Largest span seen in state1. It starts at Integer.MIN_VALUE, so the first measured span
     * always replaces it.
     */
    private int bestScore;
    private long lastDelta;
    /**
     * Paces the gated work, which runs at most once per H_FRAME_TIME.
     */
    private long frameElapsed;
    /**
     * Zeroed on every phase change, so each new phase waits H_STATE_TIME before it acts.
     */
    private long stateElapsed;
    /**
     * True while the center sweep is inside a band of accepted scanY positions.
     */
    private boolean found;
    private float minError;
    private int sumA;
    private int sumB;
    private float meanA;
    private float meanB;
    private float lowerBound;
    private float upperBound;
    private float error;
    private float spread;
    private float bestPosition;
    private float savedOffset;
    /**
     * Lowest and highest accepted scanY across both center sweeps; DONE widens them and then
     * sweeps between them.
     */
    private float minPos;
    private float maxPos;
    private int limitX;
    private int limitY;
    private Context context;
    private ElapsedTimer timer;
    private int lastSpan;
    /**
     * Only ENTER turns into LEAVE, so a span that drops before it ever qualified does not end the
     * sweep.
     */
    private EdgeState edgeState;


    /**
     * Runs one center step at the current scanY. It finds the red run through the center pixel,
     * accepts the position after H_MATCH_COMPRE centred frames and then advances. It reverses once
     * when it leaves the accepted band and switches to state1 when it leaves the band a second
     * time.
     */
    private void searchCenter() {
        boolean flag;
        if (PixelScanner.isRedDominant(PixelScanner.pixelAt(pixels, frameWidth, scanRange.centerX, scanRange.centerY))) {
            sumA = PixelScanner.scanUpNotRed(pixels, frameWidth, scanRange.centerX, scanRange.centerY);
            sumB = PixelScanner.scanForwardNotRed(pixels, frameWidth, scanRange.centerX, scanRange.centerY);
            // Turns both ends into fractions of frameWidth; for example, sumA 290 and sumB 340
            // with a width of 640 give 0.453125 and 0.53125.
            meanA = (float) sumA / frameWidth;
            meanB = (float) sumB / frameWidth;
            spread = meanB - meanA;
            // lowerBound - meanA and upperBound - meanB both reduce to 0.5 - (meanA + meanB) / 2,
            // so the test below passes when the run's midpoint lies within 0.01 of 0.5. In the
            // example the midpoint is 0.4921875, which is 0.0078 off, so it matches.
            lowerBound = 0.5F - spread / 2.0F;
            upperBound = 0.5F + spread / 2.0F;
            // 红色区域两端与居中位置的偏差在容差内时视为匹配
            if (Math.abs(lowerBound - meanA) <= 0.01D || Math.abs(upperBound - meanB) <= 0.01D) {
                matchCount++;
                flag = true;
            } else {
                // A miss zeroes the count, so acceptance needs H_MATCH_COMPRE consecutive matching
                // frames.
                matchCount = 0;
                flag = false;
            }
            if (flag) {
                if (matchCount >= Mirror_Constant.H_MATCH_COMPRE) {
                    matchCount = 0;
                    found = true;
                    // error equals twice the midpoint's distance from 0.5, which is 0.015625 in
                    // the example. Because the test uses <=, a tie moves bestPosition to the later
                    // scanY.
                    error = Math.abs(meanA - lowerBound) + Math.abs(upperBound - meanB);
                    if (scanY < minPos) {
                        minPos = scanY;
                    }
                    if (scanY > maxPos) {
                        maxPos = scanY;
                    }
                    if (error <= minError) {
                        minError = error;
                        bestPosition = scanY;
                    }
                } else {
                    // Not enough matches yet, so scanY stays put and the same position is tested
                    // again on the next gated frame.
                    return;
                }
            } else if (found) {
                // This is the second exit from a band. scanY returns to the best-centred position
                // and state1 starts at lowLimit with a red box and zeroed timers.
                if (reversed) {
                    savedOffset = scanX;
                    scanY = bestPosition;
                    listener.onScanY(scanY);
                    state = ScanState.state1;
                    scanX = lowLimit;
                    listener.onScanX(scanX);
                    boxColor = Color.RED;
                    totalTime = 0.0F;
                    stateElapsed = 0L;
                    return;
                }
                // This is the first exit from a band. The sweep reverses, and found is cleared so
                // the band must be met again from the other side.
                reversed = true;
                found = false;
                step = -step;
                scanY = scanY + step;
                listener.onScanY(scanY);
                totalTime = 0.0F;
                stateElapsed = 0L;
                return;
            }
            scanY = scanY + step;
            listener.onScanY(scanY);
        } else {
            scanY = scanY + step;
            listener.onScanY(scanY);
            found = false;
            minError = Float.MAX_VALUE;
        }
    }

    /**
     * Scores the current scanX by summing 40 count_diff_y calls with boxColor, at offsets
     * top..top+19 and bottom..bottom-19. It needs measure() to have set top and bottom, and
     * selectMinCandidate prefers the lowest score.
     */
    private void addVerticalCandidate() {
        Candidate candidate = new Candidate(this, null);
        candidate.offset = scanX;
        for (int i = 0; i < 20; i++) {
            candidate.score += JNI_tool.count_diff_y(pixels, frameWidth, 0, frameHeight - 1, scanRange.top + i, boxColor);
            candidate.score += JNI_tool.count_diff_y(pixels, frameWidth, 0, frameHeight - 1, scanRange.bottom - i, boxColor);
        }
        candidates.add(candidate);
    }

    /**
     * Counts red and green over the whole pixel buffer; score is green minus red, but
     * selectMaxCandidate ranks by greenCount alone.
     */
    private void addHorizontalCandidate() {
        Candidate candidate = new Candidate(this, null);
        candidate.position = this.scanY;
        candidate.redCount += ColorUtils.count_sum_red(pixels, pixels.length);
        candidate.greenCount += ColorUtils.count_sum_green(pixels, pixels.length);
        candidate.score = candidate.greenCount - candidate.redCount;
        candidates.add(candidate);
    }

    /**
     * Runs one state1 step. At least H_MATCH_COMPRE frames with a span of 80% or more add a
     * vertical candidate and creep scanX forward by stepSize. A span of 50% or more moves it by
     * minStep, and a smaller one by twice that.
     */
    private void trackRange(ScanRange scanrange) {

        boolean flag1;
        boolean flag = false;

        int span;
        span = scanrange.measureSpan(pixels);
        lastSpan = span;

        if (span > bestScore) {
            bestScore = span;
            savedOffset = scanX;
        }
        if (span >= redThreshold) {
            flag1 = true;
        } else {
            flag1 = false;

        }
        if (span >= greenThreshold) {
            flag = true;
        }
        if (flag1) {

            // Misses do not zero matchCount here, so it gathers qualifying frames since the last
            // candidate, not only consecutive ones.
            if (++matchCount >= Mirror_Constant.H_MATCH_COMPRE) {
                matchCount = 0;
                addVerticalCandidate();
                scanX = scanX + stepSize;
                listener.onScanX(scanX);
                if (edgeState == EdgeState.NONE) {
                    edgeState = EdgeState.ENTER;
                }
            }
        } else {
            if (edgeState == EdgeState.ENTER) {
                edgeState = EdgeState.LEAVE;

            }
            if (flag) {
                scanX = scanX + minStep;
                listener.onScanX(scanX);
            } else {
                scanX = scanX + minStep * 2.0F;
                listener.onScanX(scanX);
            }
        }
        // The sweep ends on the first drop after qualifying or at highLimit. A false return means
        // no candidate existed and resetTracking already restarted the center phase.
        if (edgeState == EdgeState.LEAVE || scanX >= highLimit) {
            if (!selectMinCandidate()) {
                return;
            }
            savedOffset = scanX;
            state = ScanState.DONE;
            // Widens the accepted band by 0.4375 (70 steps of 0.00625) on each side; for example,
            // 0.10..0.12 becomes -0.3375..0.5575.
            minPos = (float) ((double) minPos - 0.4375D);
            maxPos = (float) ((double) maxPos + 0.4375D);
            scanY = minPos;
            listener.onClear();
            boxColor = Color.GREEN;
            // searchCenter may have left step negative after reversing, and the DONE sweep must
            // climb from minPos.
            step = Math.abs(step);
            listener.onScanY(scanY);
            totalTime = 0.0F;
            stateElapsed = 0L;
            return;
        }

    }

    public void processFrame(Bitmap bitmap) {
        ScanState scanstate;
        try {
            if (frameElapsed >= Mirror_Constant.H_FRAME_TIME) {
                // Runs once, after the first H_STATE_TIME, on pixels copied by earlier calls,
                // since it returns before copying. A span of 200 gives thresholds of 160 and 100,
                // and stepSize becomes 0.000025.
                if (!initialized && stateElapsed >= Mirror_Constant.H_STATE_TIME) {
                    initialized = true;
                    scanRange.measure(pixels, frameWidth);
                    frameElapsed = 0L;
                    redThreshold = (int) ((double) scanRange.span * 0.8D);
                    greenThreshold = (int) ((double) (float) scanRange.span * 0.5D);
                    stepSize = minStep * 0.25F;
                    return;
                }
                bitmap.getPixels(pixels, 0, frameWidth, offsetX, offsetY, frameWidth, frameHeight);
                scanstate = state;
                if (scanstate == ScanState.center && stateElapsed >= Mirror_Constant.H_STATE_TIME) {
                    searchCenter();
                } else if (scanstate == ScanState.state1 && stateElapsed >= Mirror_Constant.H_STATE_TIME) {

                    trackRange(scanRange);

                } else if (scanstate == ScanState.DONE && stateElapsed >= Mirror_Constant.H_STATE_TIME) {
                    // Every H_MATCH_COMPRE-th frame adds a horizontal candidate and advances
                    // scanY; the range -0.3375..0.5575 yields about 144 candidates.
                    if (scanY <= maxPos) {
                        matchCount++;

                        if (matchCount >= Mirror_Constant.H_MATCH_COMPRE) {
                            matchCount = 0;
                            addHorizontalCandidate();
                            scanY = scanY + step;
                            listener.onScanY(scanY);
                        }
                    } else {
                        // Past maxPos, the candidate with the most green sets scanY, and the red
                        // box returns for the final phases.
                        selectMaxCandidate();
                        bestPosition = scanY;
                        listener.onScanY(scanY);
                        stateElapsed = 0L;
                        state = ScanState.FINAL_CHECK;
                        listener.onReset();
                        boxColor = Color.RED;
                    }

                } else if (scanstate == ScanState.FINAL_CHECK && stateElapsed >= Mirror_Constant.H_STATE_TIME) {
                    // FINAL_CHECK only adds one more H_STATE_TIME wait before the first capture.
                    state = ScanState.RED_CAPTURE;
                    stateElapsed = 0L;
                } else if (scanstate == ScanState.RED_CAPTURE && stateElapsed >= Mirror_Constant.H_STATE_TIME) {
                    // Saves the whole incoming bitmap, not the copied region, while the box is
                    // red.
                    Android_Image_tool.save_bitmap_to_picture(context,bitmap,"right.jpg");
                    state = ScanState.GREEN_CAPTURE;
                    listener.onClear();
                    boxColor = Color.GREEN;
                    stateElapsed = 0L;
                } else if (scanstate == ScanState.GREEN_CAPTURE  && stateElapsed >= Mirror_Constant.H_STATE_TIME) {
                    Android_Image_tool.save_bitmap_to_picture(context,bitmap,"left.jpg");
                    //处理完成
                    listener.onCapture();

                }

                // Reached only after gated work; the init branch zeroes this counter on its own.
                frameElapsed = 0L;
            }
        } catch (Exception e) {
            // Errors from any phase are reported with the current state and then swallowed, and
            // the timing below still runs.
            telviro.ConnectionManager2.sendMessage("H:" + state.toString() + " " + e.getMessage());
        }
        // Except after the init branch returns, each call adds the lap to all three counters.
        lastDelta = timer.lap();
        frameElapsed += lastDelta;
        totalTime += (float) lastDelta;
        stateElapsed += lastDelta;
    }

    /**
     * The pixel buffer and bitmap match the region read at (startX, startY); the start coordinates
     * are kept in initX and initY for resetTracking.
     */
    public FrameTracker(Context context, int startX, int startY, int localFrameWidth, int localFrameHeight, float initXValue, float initYValue) {
        super();
        minStep = 1.0E-004F;
        step = 0.00625F;
        candidates = new ArrayList<>();
        initialized = false;
        totalTime = 0.0F;
        boxColor = Color.RED;
        reversed = false;
        matchCount = 0;
        hitCount = 0;
        bestScore = 0x80000000;
        lastDelta = 0L;
        frameElapsed = 0L;
        stateElapsed = 0L;
        found = false;
        minError = Float.MAX_VALUE;
        minPos = Float.MAX_VALUE;
        maxPos = Float.MIN_VALUE;
        edgeState = EdgeState.NONE;

        pixels = new int[localFrameWidth * localFrameHeight];
        this.state = ScanState.center;
        this.context = context;
        this.offsetX = startX;
        this.offsetY = startY;
        this.frameWidth = localFrameWidth;
        this.frameHeight = localFrameHeight;
        this.frameBitmap = Bitmap.createBitmap(localFrameWidth, localFrameHeight, Bitmap.Config.ARGB_8888);
        this.scanX = initXValue;
        this.scanY = initYValue;
        // The owner reference lets measureSpan read boxColor and frameWidth back through the
        // static accessors.
        this.scanRange = new ScanRange(this, null);
        this.scanRange.centerX = localFrameWidth / 2;
        this.scanRange.centerY = (int) ((double) (float) localFrameHeight * 0.5D);
        this.timer = new ElapsedTimer();
        this.initX = initXValue;
        this.initY = initYValue;
        // The window is H_SEARCH × 0.00015 on each side; 300 gives ±0.045 around initXValue.
        this.lowLimit = scanX - (float) Mirror_Constant.H_SEARCH * 0.00015F;
        this.highLimit = scanX + (float) Mirror_Constant.H_SEARCH * 0.00015F;
        this.limitX = (int) ((float) frameWidth * 0.9F);
        this.limitY = (int) ((float) frameHeight * 0.1F);

    }

    /**
     * Returns to the center phase at the start coordinates and notifies the listener of both
     * coordinates and a reset; a selection with no candidates calls it.
     */
    private void resetTracking() {
        minPos = Float.MAX_VALUE;
        maxPos = Float.MIN_VALUE;
        state = ScanState.center;
        savedOffset = initX;
        bestPosition = initY;
        scanX = initX;
        listener.onScanX(scanX);
        scanY = initY;
        listener.onScanY(scanY);
        boxColor = Color.RED;
        listener.onReset();

        reversed = false;

        totalTime = 0.0F;
        stateElapsed = 0L;
        bestScore = 0x80000000;
        telviro.ConnectionManager2.sendMessage("reset h ");
    }

    /**
     * Finds the lowest score by linear scan, so ties keep the earliest; scores [5, 2, 2] pick
     * index 1. Clearing the list lets the next phase start empty.
     */
    private boolean selectMinCandidate() {
        float scanx;
        if (candidates.size() == 0) {
            resetTracking();
            return false;
        }
        int i = 0x7fffffff;
        int index = 0;

        for (int j = 0; j < candidates.size(); j++) {
            if (candidates.get(j).score < i) {
                i = candidates.get(j).score;
                index = j;
            }
        }

        scanx = candidates.get(index).offset;
        scanX = scanx;
        listener.onScanX(scanX);
        candidates.clear();
        return true;
    }

    /**
     * Uses the same scan for the largest greenCount, with the earliest winning ties; the local
     * scanY shadows the field it sets.
     */
    private boolean selectMaxCandidate() {
        float scanY;
        if (candidates.size() == 0) {
            resetTracking();
            return false;
        }
        int i = 0x80000000;
        int index = 0;

        for (int j = 0; j < candidates.size(); j++) {
            if (candidates.get(j).greenCount > i) {
                i = candidates.get(j).greenCount;
                index = j;
            }
        }

        scanY = candidates.get(index).position;
        this.scanY = scanY;
        listener.onScanY(this.scanY);
        candidates.clear();
        return true;
    }

    /**
     * Refills one reused bitmap, so each call overwrites the bitmap returned earlier.
     */
    public Bitmap getFrameBitmap() {
        frameBitmap.setPixels(pixels, 0, frameWidth, 0, 0, frameWidth, frameHeight);
        return frameBitmap;
    }

    public void release() {
        // After this, getFrameBitmap must not be called, since setPixels on a recycled Bitmap
        // throws.
        frameBitmap.recycle();
    }

    /**
     * These static accessors give ScanRange read access to private tracker fields.
     */
    public static int getBoxColor(FrameTracker frametracker) {
        return frametracker.boxColor;
    }

    public static int getFrameWidth(FrameTracker frametracker) {
        return frametracker.frameWidth;
    }

    public static ScanRange getScanRange(FrameTracker frametracker) {
        return frametracker.scanRange;
    }

}
