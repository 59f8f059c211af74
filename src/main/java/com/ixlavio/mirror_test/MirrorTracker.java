/*
 * Drives a frame-by-frame search that steers two outputs, a level and a position, through
 * ScanListener until a red or green band at the centre of a cropped screen region runs over most
 * of its height. processFrame throttles work by accumulated frame time, copies the region into the
 * pixel buffer and runs one step of the SEARCH_LEFT/SEARCH_RIGHT, FIND and FINISH state machine.
 * The search states step the position away from basePos on alternating sides. FIND sweeps the
 * level and records candidate stops, and handleMismatch first reverses and widens the step, then
 * has selectBestCandidate settle on the stop with the longest run and lowest cost. All helpers
 * share centerCol2, row and the pixel buffer, and several move centerCol2 as a side effect, so
 * later scans start from the recentred column.
 */
package com.ixlavio.mirror_test;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import telviro.ConnectionManager2;
import telviro.ElapsedTimer;

public final class MirrorTracker {

    /**
     * Receives every level and position change; a null listener throws inside processFrame's try,
     * where the exception is only reported as a message.
     */
    public ScanListener listener = null;
    /**
     * Row-major copy of the capture region, width*height entries, refilled on each processed frame
     * and read by every scan.
     */
    private int[] pixels;
    private Bitmap bitmap;
    /**
     * Candidate stops from recordCandidate, reduced to one choice and emptied by
     * selectBestCandidate.
     */
    private List<MatchCandidate> candidates;
    private ElapsedTimer timer;
    private int width;
    private int height;
    private int originX;
    private int originY;
    /**
     * Run length a vertical run must reach to count as a match; starts at 90% of height, and
     * selectBestCandidate replaces it with the longest recorded run.
     */
    private int matchThreshold;
    /**
     * Run length at the first step of the current search side, the baseline for the check made
     * every 30 steps.
     */
    private int centerCol;
    /**
     * A quarter of the region width; both gap measurements are compared against it.
     */
    private int minSpan;
    /**
     * Horizontal gap bounds and width from measureEdges and measureAllEdges; the alt fields hold
     * the vertical gap in rows.
     */
    private int spanStart;
    private int matchCount;
    private int errorCount;
    private int spanEnd;
    private int altSpanStart;
    private int spanWidth;
    private int altSpanEnd;
    private int altSpanWidth;
    /**
     * Scan start column; locateMatch and countMismatches move it to the middle of the coloured
     * span, and later frames start from there.
     */
    private int centerCol2;
    /**
     * Scan row, fixed at mid-height.
     */
    private int row;
    private int lastMatch;
    /**
     * FINISH frames since entering that state; above 10, each frame counts as an error.
     */
    private int finishFrames;
    /**
     * Rows at 10% and 90% of height that countMismatches checks for the band's colour.
     */
    private int topRow;
    private int bottomRow;
    /**
     * Level sweep steps taken in FIND, and whether that sweep has ended.
     */
    private int sweepCount;
    private boolean sweepDone;
    private int lastEdge;
    private int firstEdge;
    /**
     * Position sent through onMove.
     */
    private float currentPos;
    /**
     * Level sent through onAdvance; savedLevel holds it at the start of a FIND sweep.
     */
    private float currentLevel;
    private float savedLevel;
    /**
     * Anchor the search steps are measured from and the position returns to when switching sides
     * or reversing.
     */
    private float basePos;
    private SearchState state;
    private int searchCount;
    /**
     * A tenth of angleStep is one level step, and its sign sets the sweep direction; fineStep sets
     * the size and direction of position steps.
     */
    private float angleStep = 0.001f;
    private float fineStep = 0.0001f;
    private boolean started = false;
    /**
     * Time of the last frame, time since the last processed step, and time since the last state
     * change, all fed from timer.lap.
     */
    private long frameTime = 0;
    private long accumTime = 0;
    private long stateTime = 0;
    /**
     * Set once handleMismatch has reversed fineStep; from then on, its error limit leads to
     * candidate selection.
     */
    private boolean reversed = false;
    /**
     * Set by the first long enough run in FIND, cleared when FINISH returns to FIND.
     */
    private boolean matchFound = false;

    /**
     * Counts contiguous green-dominant cells in the column through (centerCol2, row), first
     * downward to the last row, then upward to row 0; callers pass x equal to centerCol2, so the
     * start and bounds share a column. Example: green from row 100 to 300 with row 240 gives 61
     * below plus 140 above, 201.
     */
    public int countGreenRun(int px[], int width, int x) {
        int pos_start = centerCol2 + width * row;
        int pos_end = x + width * (height - 1);
        int length = 0;
        int pos = pos_start;
        while (pos <= pos_end) {
            if (PixelScanner.isGreenDominant(px[pos]))
                length++;
            else
                break;
            pos += width;
        }//while
        // Starts one row above so the start cell is not counted twice.
        pos = pos_start - width;
        while (pos >= x) {
            if (PixelScanner.isGreenDominant(px[pos]))
                length++;
            else
                break;
            pos -= width;
        }//while
        return (length);
    }//countGreenRun

    /**
     * Same as countGreenRun for red-dominant cells; locateMatch picks it when the centre is red.
     */
    public int countRedRun(int px[], int width, int x) {
        int pos_start = centerCol2 + width * row;
        int pos_end = x + width * (height - 1);
        int length = 0;
        int pos = pos_start;
        while (pos <= pos_end) {
            if (PixelScanner.isRedDominant(px[pos]))
                length++;
            else
                break;
            pos += width;
        }//while
        pos = pos_start - width;
        while (pos >= x) {
            if (PixelScanner.isRedDominant(px[pos]))
                length++;
            else
                break;
            pos -= width;
        }//while
        return (length);
    }//countRedRun

    /**
     * Measures the horizontal gap around the centre that is free of the opposite colour: on a red
     * centre, the nearest green to the left and right, otherwise the nearest red. With none on a
     * side the scans return 0 or width-1, so a row without that colour yields width-1.
     */
    private void measureEdges() {
        if (PixelScanner.isRedDominant(PixelScanner.pixelAt(pixels, width, centerCol2, row))) {
            spanStart = PixelScanner.scanUpGreen(pixels, width, centerCol2, row);
            spanEnd = PixelScanner.scanForwardGreen(pixels, width, centerCol2, row);
        } else {
            spanStart = PixelScanner.scanUpRed(pixels, width, centerCol2, row);
            spanEnd = PixelScanner.scanForwardRed(pixels, width, centerCol2, row);
        }//if
        spanWidth = spanEnd - spanStart;
    }//measureEdges

    /**
     * Adds the vertical gap in the centre column, from the nearest opposite-colour row above to
     * the one below, falling back to 0 and height-1.
     */
    private void measureAllEdges() {
        if (PixelScanner.isRedDominant(PixelScanner.pixelAt(pixels, width, centerCol2, row))) {
            spanStart = PixelScanner.scanUpGreen(pixels, width, centerCol2, row);
            spanEnd = PixelScanner.scanForwardGreen(pixels, width, centerCol2, row);
            altSpanStart = PixelScanner.scanBackGreen(pixels, width, centerCol2, row);
            altSpanEnd = PixelScanner.scanDownToGreen(pixels, width, height, centerCol2, row);
        } else {
            spanStart = PixelScanner.scanUpRed(pixels, width, centerCol2, row);
            spanEnd = PixelScanner.scanForwardRed(pixels, width, centerCol2, row);
            altSpanStart = PixelScanner.scanBackRed(pixels, width, centerCol2, row);
            altSpanEnd = PixelScanner.scanDownToRed(pixels, width, height, centerCol2, row);
        }//if
        spanWidth = spanEnd - spanStart;
        altSpanWidth = altSpanEnd - altSpanStart;
    }//measureAllEdges

    /**
     * Called per frame; it acts only once accumTime reaches V_FRAME_TIME, and each state step also
     * waits for stateTime to reach V_STATE_TIME after a state change. Any exception is sent as a
     * message prefixed with V:, and the frame is still timed.
     */
    public void processFrame(Bitmap screen) {

        try {
            if (accumTime >= Mirror_Constant.V_FRAME_TIME) {
                // The first processed frame only fixes basePos at the starting position and
                // restarts state timing. Like every early return in the try, it skips the
                // accumTime reset and the timing lines after the catch, so the next call is
                // processed again without waiting.
                if (!started) {
                    started = true;
                    basePos = currentPos;
                    stateTime = 0;
                    return;
                }//if

                // Copies the crop at originX, originY into the buffer; if it does not fit inside
                // screen, getPixels throws and the catch reports it.
                screen.getPixels(pixels, 0, width, originX, originY, width, height);

                if ((state == SearchState.SEARCH_LEFT) && (stateTime >= Mirror_Constant.V_STATE_TIME)) {
                    measureAllEdges();
                    // Both gaps wider than minSpan means the opposite colour is far off in both
                    // directions, so the level is nudged up by a tenth of angleStep and the frame
                    // ends there.
                    if ((spanWidth > minSpan) && (altSpanWidth > minSpan)) {
                        currentLevel += (0.1f * angleStep);
                        listener.onAdvance(currentLevel);
                        return;
                    }//if

                    // locateMatch also recentres centerCol2 on the coloured span before measuring
                    // its vertical run.
                    lastMatch = locateMatch();
                    // The first step records the run as a baseline; at every 30th step a shorter
                    // run flips the search to the other side, restarting from basePos.
                    if (searchCount == 0)
                        centerCol = lastMatch;
                    else if ((searchCount % 30) == 0) {
                        if (lastMatch < centerCol) {
                            state = SearchState.SEARCH_RIGHT;
                            currentPos = basePos;
                            listener.onMove(currentPos);
                            searchCount = 0;
                            stateTime = 0;
                            return;
                        }//if
                    }//if

                    // A run below matchThreshold keeps searching: after V_SEARCH steps the search
                    // switches sides, otherwise the position moves further left of basePos.
                    // Example: fineStep 0.0001 at step 3 gives basePos minus 0.0024.
                    if (lastMatch < matchThreshold) {
                        if (searchCount == Mirror_Constant.V_SEARCH) {
                            state = SearchState.SEARCH_RIGHT;
                            currentPos = basePos;
                            listener.onMove(currentPos);
                            searchCount = 0;
                            stateTime = 0;
                        } else {
                            searchCount++;
                            currentPos = basePos - (8 * fineStep * searchCount);
                            listener.onMove(currentPos);
                        }//if
                    } else {

                        // A long enough run fixes basePos here, enters FIND and counts toward a
                        // candidate.
                        basePos = currentPos;
                        state = SearchState.FIND;
                        searchCount = 0;
                        stateTime = 0;
                        recordCandidate();
                    }//if

                } else if ((state == SearchState.SEARCH_RIGHT) && (stateTime >= Mirror_Constant.V_STATE_TIME)) {
                    // Mirror of SEARCH_LEFT, with position steps to the right of basePos.
                    measureAllEdges();

                    if ((spanWidth > minSpan) && (altSpanWidth > minSpan)) {
                        currentLevel += (0.1f * angleStep);
                        listener.onAdvance(currentLevel);
                        return;
                    }//if

                    lastMatch = locateMatch();
                    if (searchCount == 0)
                        centerCol = lastMatch;
                    else if ((searchCount % 30) == 0) {
                        if (lastMatch < centerCol) {
                            state = SearchState.SEARCH_LEFT;
                            currentPos = basePos;
                            listener.onMove(currentPos);
                            searchCount = 0;
                            stateTime = 0;
                            return;
                        }//if
                    }//if

                    if (lastMatch < matchThreshold) {
                        if (searchCount == Mirror_Constant.V_SEARCH) {
                            state = SearchState.SEARCH_LEFT;
                            currentPos = basePos;
                            listener.onMove(currentPos);
                            searchCount = 0;
                            stateTime = 0;
                        } else {
                            searchCount++;
                            currentPos = basePos + 8 * fineStep * searchCount;
                            listener.onMove(currentPos);
                        }//if

                    } else {
                        basePos = currentPos;
                        state = SearchState.FIND;
                        searchCount = 0;
                        stateTime = 0;
                        recordCandidate();
                    }//if

                } else if ((state == SearchState.FIND) && (stateTime >= Mirror_Constant.V_STATE_TIME)) {

                    // Until the sweep ends, the level is swept while the horizontal gap is at most
                    // minSpan: the first step saves the level, each step lowers it by a tenth of
                    // angleStep, and at the 60th step the level is restored and angleStep's sign
                    // flipped so the sweep runs the other way. Example: angleStep 0.001 gives 59
                    // steps of 0.0001, a 0.0059 drop, before reversal.
                    if (!sweepDone)
                    {
                        measureEdges();
                        if (spanWidth <= minSpan)
                        {
                            if (sweepCount == 0)
                                savedLevel = currentLevel;
                            sweepCount++;
                            if (sweepCount >= 60) {
                                sweepCount = 0;
                                angleStep = -angleStep;
                                currentLevel = savedLevel;
                            } else
                                currentLevel -= angleStep * 0.1f;
                            listener.onAdvance(currentLevel);
                            return;
                        }
                        else
                        {
                            sweepDone = true;  //abort sweep
                            // A wide enough gap also resets angleStep to positive for later
                            // nudges.
                            sweepCount = 0;
                            angleStep = Math.abs(angleStep);
                        }//if
                    }

                    lastMatch = locateMatch();
                    // A zero run means the recentred centre cell is not of the scanned colour.
                    if (lastMatch == 0)
                        return;

                    // Before the first match in FIND, short runs are counted, and V_MATCH_COMPRE
                    // of them return to SEARCH_LEFT with the sweep reset and matchThreshold back
                    // at 90% of height. The counter is the shared matchCount, which
                    // recordCandidate and FINISH also use.
                    if (!matchFound) {
                        if (lastMatch < matchThreshold) {
                            matchCount++;
                            if (matchCount >= Mirror_Constant.V_MATCH_COMPRE) {
                                matchCount = 0;
                                state = SearchState.SEARCH_LEFT;
                                searchCount = 0;
                                stateTime = 0;
                                sweepDone = false;
                                sweepCount = 0;
                                angleStep = Math.abs(angleStep);
                                matchThreshold = (int) (height * 0.9f);
                            }//if
                            return;
                        }//if

                        // One long enough run marks a match; from then on, each frame either adds
                        // toward a candidate or counts an error.
                        matchCount = 0;
                        matchFound = true;
                    }//if

                    if (lastMatch >= matchThreshold)
                        recordCandidate();
                    else
                        handleMismatch();

                } else if (state == SearchState.FINISH) {

                    // In FINISH, frames with at most 2 mismatching columns, or any frame once more
                    // than 10 have passed, raise errorCount, and V_MATCH_ERROR of them report loss
                    // and stop in NOTHING. Other frames raise matchCount, and V_MATCH_COMPRE of
                    // them return to FIND with matchFound cleared.
                    int errors = countMismatches();

                    finishFrames++;

                    if ((errors <= 2) || (finishFrames > 10)) {
                        errorCount++;
                        if (errorCount >= Mirror_Constant.V_MATCH_ERROR) {
                            matchCount = 0;
                            errorCount = 0;
                            listener.onLost();
                            state = SearchState.NOTHING;
                        }//if
                    } else {
                        matchCount++;
                        if (matchCount >= Mirror_Constant.V_MATCH_COMPRE) {
                            matchCount = 0;
                            errorCount = 0;
                            matchFound = false;
                            state = SearchState.FIND;
                            stateTime = 0;
                        }//if
                    }//if
                }//if

                // Reached only when no early return fired, so the next step waits a full
                // V_FRAME_TIME.
                accumTime = 0;
            }//if
        } catch (Exception e) {
            ConnectionManager2.sendMessage("V:" + e.getMessage());
        }
        // Runs for every call, processed or not, except after an early return from the try.
        frameTime = timer.lap();
        accumTime += frameTime;
        stateTime += frameTime;
    }//processFrame

    /**
     * Sets up a capture region of screenWidth by screenHeight at originX, originY; startLevel
     * becomes the starting position and currentLevel the starting level. Derived values for
     * 640x480: centre (320, 240), rows 48 and 432, matchThreshold 432, minSpan 160.
     */
    public MirrorTracker(int originX, int originY, int screenWidth, int screenHeight, float startLevel, float currentLevel) {
        this.currentPos = startLevel;
        this.currentLevel = currentLevel;
        pixels = new int[screenWidth * screenHeight];
        width = screenWidth;
        height = screenHeight;
        // Bitmap behind getBitmap, the same size as the region.
        bitmap = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);
        state = SearchState.SEARCH_LEFT;
        centerCol2 = (int) (0.5f * screenWidth);
        row = (int) (0.5f * screenHeight);
        matchCount = 0;
        errorCount = 0;
        searchCount = 0;
        topRow = (int) (0.1f * height);
        bottomRow = (int) (0.9f * height);
        sweepCount = 0;
        sweepDone = false;
        matchFound = false;
        finishFrames = 0;
        matchThreshold = bottomRow;
        candidates = new ArrayList<MatchCandidate>();
        minSpan = (int) (0.25f * screenWidth);
        timer = new ElapsedTimer();
        this.originX = originX;
        this.originY = originY;
    }

    /**
     * Counts the columns of the coloured span through the centre whose cells at topRow or
     * bottomRow are not of the centre's colour, so a band crossing the whole region scores near
     * zero. The span runs between the first non-matching columns found to the left and right, both
     * included.
     */
    private int countMismatches() {
        int errors = 0;
        if (PixelScanner.isRedDominant(PixelScanner.pixelAt(pixels, width, centerCol2, row))) {
            int first = PixelScanner.scanUpNotRed(pixels, width, centerCol2, row);
            int last = PixelScanner.scanForwardNotRed(pixels, width, centerCol2, row);
            for (int p = first; p <= last; p++) {
                if (!PixelScanner.isRedDominant(PixelScanner.pixelAt(pixels, width, p, topRow)) || !PixelScanner.isRedDominant(PixelScanner.pixelAt(pixels, width, p, bottomRow)))
                    errors++;
            }//for
        } else if (PixelScanner.isGreenDominant(PixelScanner.pixelAt(pixels, width, centerCol2, row))) {
            int first = PixelScanner.scanUpNotGreen(pixels, width, centerCol2, row);
            int last = PixelScanner.scanForwardNotGreen(pixels, width, centerCol2, row);
            for (int p = first; p <= last; p++) {
                if (!PixelScanner.isGreenDominant(PixelScanner.pixelAt(pixels, width, p, topRow)) || !PixelScanner.isGreenDominant(PixelScanner.pixelAt(pixels, width, p, bottomRow)))
                    errors++;
            }//for
        } else {
            // With neither colour at the centre, the right half of the row is searched for red and
            // the centre moved 3 columns into it; with none found the centre stays, and later
            // frames keep the recentred column.
            for (int u = width / 2; u < width; u++) {
                if (PixelScanner.isRedDominant(PixelScanner.pixelAt(pixels, width, u, row))) {
                    centerCol2 = u + 3;
                    break;
                }//if
            }//for

            int first = PixelScanner.scanUpNotRed(pixels, width, centerCol2, row);
            int last = PixelScanner.scanForwardNotRed(pixels, width, centerCol2, row);
            centerCol2 = (first + last) / 2;
            for (int p = first; p <= last; p++) {
                if (!PixelScanner.isRedDominant(PixelScanner.pixelAt(pixels, width, p, topRow)) || !PixelScanner.isRedDominant(PixelScanner.pixelAt(pixels, width, p, bottomRow)))
                    errors++;
            }//for
        }//if

        return errors;
    }//countMismatches

    /**
     * Also stores the span bounds in firstEdge and lastEdge; the red fallback matches
     * countMismatches. Example: red from column 300 to 340 at row 240 gives edges 299 and 341, and
     * centre 320.
     */
    private int locateMatch() {
        //re-centre on the coloured span and return the length of its vertical run
        int result = 0;
        if (PixelScanner.isRedDominant(PixelScanner.pixelAt(pixels, width, centerCol2, row))) {
            firstEdge = PixelScanner.scanUpNotRed(pixels, width, centerCol2, row);
            lastEdge = PixelScanner.scanForwardNotRed(pixels, width, centerCol2, row);
            centerCol2 = (firstEdge + lastEdge) / 2;
            result = countRedRun(pixels, width, centerCol2);
        } else if (PixelScanner.isGreenDominant(PixelScanner.pixelAt(pixels, width, centerCol2, row))) {
            firstEdge = PixelScanner.scanUpNotGreen(pixels, width, centerCol2, row);
            lastEdge = PixelScanner.scanForwardNotGreen(pixels, width, centerCol2, row);
            centerCol2 = (firstEdge + lastEdge) / 2;
            result = countGreenRun(pixels, width, centerCol2);
        } else {
            for (int u = width / 2; u < width; u++) {
                if (PixelScanner.isRedDominant(PixelScanner.pixelAt(pixels, width, u, row))) {
                    centerCol2 = u + 3;
                    break;
                }//if
            }//for

            firstEdge = PixelScanner.scanUpNotRed(pixels, width, centerCol2, row);
            lastEdge = PixelScanner.scanForwardNotRed(pixels, width, centerCol2, row);
            centerCol2 = (firstEdge + lastEdge) / 2;
            result = countRedRun(pixels, width, centerCol2);
        }//if

        return result;
    }//locateMatch


    /**
     * Counts a short run in FIND. The first time errors reach V_MATCH_ERROR, the position returns
     * to basePos and fineStep becomes -2 times itself, so recordCandidate's later steps run the
     * other way at double size (0.0001 becomes -0.0002, each step adding 0.0004). Once reversed is
     * set, reaching the limit again picks the best candidate and enters FINISH.
     */
    private void handleMismatch() {
        errorCount++;
        if (errorCount >= Mirror_Constant.V_MATCH_ERROR) {
            matchCount = 0;
            errorCount = 0;
            if (!reversed) {
                currentPos = basePos;
                listener.onMove(currentPos);
                fineStep = -2 * fineStep;
                reversed = true;
            } else {
                // With no candidates, selectBestCandidate has already moved to SEARCH_LEFT and
                // reset stateTime.
                if (!selectBestCandidate())
                    return;
            finishFrames = 0;
            state = SearchState.FINISH;
            }//if

            stateTime = 0;
        }//if
    }//handleMismatch

    /**
     * Every V_MATCH_COMPRE calls store one candidate holding the run length, the current position
     * and a cost equal to the cube of countMismatches, then step the position by minus twice
     * fineStep. Example: 4 mismatching columns cost 64; the int cube wraps above 1290 columns.
     */
    private void recordCandidate() {
        matchCount++;
        if (matchCount >= Mirror_Constant.V_MATCH_COMPRE) {
            matchCount = 0;
            errorCount = 0;
            int errors = countMismatches();
            MatchCandidate data = new MatchCandidate(this, null);
            data.cost = errors * errors * errors;
            data.position = lastMatch;
            data.level = currentPos;
            candidates.add(data);
            currentPos -= 2 * fineStep;
            listener.onMove(currentPos);
        }//if
    }//recordCandidate

    /**
     * Keeps only the candidates whose run equals the longest one, sets matchThreshold to that
     * length, then moves to the lowest cost; with <= the later of tied costs wins. Example: runs
     * 200, 250, 250 with costs 1, 8, 8 keep the two 250s and pick the second. An empty list
     * restarts SEARCH_LEFT and returns false.
     */
    private boolean selectBestCandidate() {
        if (candidates.size() == 0) {
            state = SearchState.SEARCH_LEFT;
            searchCount = 0;
            stateTime = 0;
            return false;
        }//if

        Collections.sort(candidates, new PositionComparator(this));
        matchThreshold = candidates.get(candidates.size() - 1).position;
        // The index steps back after each removal so the element shifted into its place is
        // checked.
        for (int p = 0; p < candidates.size(); p++)
            if (candidates.get(p).position < matchThreshold) {
                candidates.remove(p);
                p--;
            }//if

            //	select best cost candidate
        int minIdx = 0;
        int minCost = Integer.MAX_VALUE;
        for (int y = 0; y < candidates.size(); y++) {
            int cost = candidates.get(y).cost;
            if (cost <= minCost) {
                minIdx = y;
                minCost = cost;
            }//if
        }//for

        currentPos = candidates.get(minIdx).level;
        listener.onMove(currentPos);
        // Emptied so the next round collects fresh candidates.
        candidates.clear();
        return true;
    }//selectBestCandidate

    /**
     * Copies the last captured region into the one shared bitmap and returns that object, so each
     * call overwrites what an earlier caller holds.
     */
    public Bitmap getBitmap()
    {
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }//getBitmap

    /**
     * Frees the bitmap's pixel memory through Bitmap.recycle.
     */
    public void release() {
        bitmap.recycle();
    }//release
    
}//MirrorTracker
