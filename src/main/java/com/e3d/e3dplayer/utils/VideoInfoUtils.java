/*
 * Reads properties of a video source with Android's MediaExtractor or MediaMetadataRetriever. Each
 * static getter opens its own reader, finds the first video track through selectTrack where
 * needed, reads one MediaFormat or metadata key, releases the reader and returns the value. Most
 * failures are swallowed and turn into a default instead of an exception: 0 for duration, bitrate,
 * rotation and size, 1 for the key-frame interval and 24 for the frame rate. getVideoInfo takes no
 * readings at all.
 */
package com.e3d.e3dplayer.utils;

import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.Pair;

import java.io.File;
import java.io.IOException;

public class VideoInfoUtils {
    static private String TAG = "qasc";
    public long duration = 0L;
    public int frame_interval = 0;
    public int bitrate = 0;
    public int frames = 0;
    public int degree = 0;
    public int video_w = 1;
    public int video_h = 1;

    /**
     * Plain holder for the readings; every field is public and is also set by the constructor and
     * the setters.
     */
    public static class VideoInfo {
        public int video_w;
        public int video_h;
        public int degree;
        public int frames;
        public int bitrate;
        public int frame_interval;
        public  long duration;
        public int getVideo_w() {
            return video_w;
        }

        public void setVideo_w(int video_w) {
            this.video_w = video_w;
        }

        public int getVideo_h() {
            return video_h;
        }

        public void setVideo_h(int video_h) {
            this.video_h = video_h;
        }

        public int getDegree() {
            return degree;
        }

        public void setDegree(int degree) {
            this.degree = degree;
        }

        public int getFrames() {
            return frames;
        }

        public void setFrames(int frames) {
            this.frames = frames;
        }

        public int getBitrate() {
            return bitrate;
        }

        public void setBitrate(int bitrate) {
            this.bitrate = bitrate;
        }

        public int getFrame_interval() {
            return frame_interval;
        }

        public void setFrame_interval(int frame_interval) {
            this.frame_interval = frame_interval;
        }

        public long getDuration() {
            return duration;
        }

        public void setDuration(long duration) {
            this.duration = duration;
        }

        @Override
        public String toString() {
            return "VideoInfo{" +
                    "video_w=" + video_w +
                    ", video_h=" + video_h +
                    ", degree=" + degree +
                    ", frames=" + frames +
                    ", bitrate=" + bitrate +
                    ", frame_interval=" + frame_interval +
                    ", duration=" + duration +
                    '}';
        }

        public VideoInfo(int video_w, int video_h, int degree, int frames, int bitrate, int frame_interval,
                            long duration) {
            this.video_w = video_w;
            this.video_h = video_h;
            this.degree = degree;
            this.frames = frames;
            this.bitrate = bitrate;
            this.frame_interval = frame_interval;
            this.duration = duration;
        }
    }

    public VideoInfoUtils() {}

    // Returns fixed default values; the source is not inspected
    static public VideoInfo getVideoInfo(Context context, Uri uri) {
        // Positional arguments follow the constructor: width 0, height 0, degree 0, frames 24,
        // bitrate 0, frame_interval 1, duration 0. The 24 and 1 match the fallbacks of
        // getFramerate and get_frame_interval.
        return new VideoInfo(0, 0, 0, 24, 0, 1, 0L);
    }

    /**
     * Takes a file path rather than a Uri and wraps it with Uri.fromFile. KEY_DURATION is in
     * microseconds, so a 2-second clip returns 2000000, and any failure returns 0.
     */
    static public long get_duration(Context context, String videoPath) {
        Uri videoUri = Uri.fromFile(new File(videoPath));
        long duration = 0;
        MediaExtractor extractor = new MediaExtractor();

        try {
            extractor.setDataSource(context, videoUri, null);
            // When there is no video track selectTrack returns -5, getTrackFormat then throws, and
            // the catch below leaves duration at 0.
            int vtrack_index = selectTrack(extractor,false);
            MediaFormat format = extractor.getTrackFormat(vtrack_index);
            duration = format.getLong(MediaFormat.KEY_DURATION);
        } catch (Exception e) {

        }
        // Release sits after the try, so it also runs when setDataSource or the track lookup
        // failed.
        extractor.release();
        extractor = null;
        return duration;
    }

    /**
     * Returns the KEY_I_FRAME_INTERVAL value of the first video track, or 1 when the key is absent
     * or reading fails.
     */
    static public int get_frame_interval(Context context, Uri video) {
        int frame_rate = 1;
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(context, video, null);
            int vtrack_index = selectTrack(extractor, false);
            MediaFormat format = extractor.getTrackFormat(vtrack_index);
            if (format.containsKey(MediaFormat.KEY_I_FRAME_INTERVAL)) {
                frame_rate = format.getInteger(MediaFormat.KEY_I_FRAME_INTERVAL);
            }

        } catch (Exception e) {

        }
        extractor.release();
        return frame_rate;
    }

    /**
     * Reads the container bitrate in bits per second from metadata. A null or non-numeric string
     * makes Integer.valueOf throw, and the catch leaves 0.
     */
    static public int get_bitrate(Context context, Uri video) {
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        int bitrate = 0;
        try {
            mmr.setDataSource(context, video);
            bitrate = Integer.valueOf(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE));
        } catch (Exception e) {
        }
        // Release has its own try, so a failure there cannot replace the bitrate already read.
        try {
            mmr.release();
        } catch (Exception e) {
        }
        return  bitrate;
    }

    /**
     * Returns the first video track's KEY_ROTATION in degrees. If the key is absent getInteger
     * fails, and the catch leaves 0.
     */
    static public int get_rotatin(Context context, Uri video) {
        int result = 0;
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(context, video, null);
            int vtrack_index = selectTrack(extractor, false);
            MediaFormat format = extractor.getTrackFormat(vtrack_index);
            result = format.getInteger(MediaFormat.KEY_ROTATION);
        } catch (Exception e) {

        }
        extractor.release();
        return result;
    }

    /**
     * Scans every track instead of using selectTrack, so with several video tracks the last one
     * that carries KEY_FRAME_RATE wins. Only IOException is caught here; other exceptions leave
     * the method after finally releases the extractor.
     */
    static public int getFramerate(Context context, Uri uri) {
        int frameRate = 24;
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(context, uri, null);
            int trackCount = extractor.getTrackCount();
            for (int i = 0; i < trackCount; i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                if (format.getString(MediaFormat.KEY_MIME).startsWith("video/")) {
                    // get fps
                    if (format.containsKey(MediaFormat.KEY_FRAME_RATE)) {
                        frameRate = format.getInteger(MediaFormat.KEY_FRAME_RATE);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            extractor.release();
        }
        extractor = null;
        return frameRate;
    }

    /**
     * Width and height are taken as stored in the track format, with no rotation applied. The
     * success path returns from inside the try, and finally still releases the extractor; any
     * failure gives (0, 0).
     */
    static public Pair<Integer,Integer> getVideoSize(Context context, Uri videoUri) {
        MediaExtractor extractor = new MediaExtractor();
        try {
            int width = 0;
            int height = 0;
            extractor.setDataSource(context, videoUri, null);

            int vtrack_index = selectTrack(extractor, false);
            MediaFormat format = extractor.getTrackFormat(vtrack_index);
            width = format.getInteger(MediaFormat.KEY_WIDTH);
            height = format.getInteger(MediaFormat.KEY_HEIGHT);
            return new Pair<>(width, height);
        } catch (Exception e) {
        } finally {
            extractor.release();
        }
        return new Pair<>(0, 0);
    }


    /**
     * Returns the index of the first track whose MIME type starts with "audio/" or "video/",
     * chosen by the flag, or -5 when none matches. Callers pass that value straight to
     * getTrackFormat.
     */
    private static int selectTrack(MediaExtractor extractor, boolean audio) {
        int numTracks = extractor.getTrackCount();
        for (int i = 0; i < numTracks; i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (audio) {
                if (mime.startsWith("audio/")) {
                    return i;
                }
            } else {
                if (mime.startsWith("video/")) {
                    return i;
                }
            }
        }
        return -5;
    }
}
