/*
 * Probes a video URI for metadata. Each static probe opens its own MediaExtractor or
 * MediaMetadataRetriever, reads one value and releases it in finally. set_video runs six probes
 * and stores their results in the instance fields, which show_log prints. On failure the probes
 * fall back to defaults (24 fps, a 1×1 size, zero duration, bitrate and rotation, interval 1, a
 * null thumbnail, false for HEVC), so a failed probe can look like a real value. getFramerate is
 * the only probe that catches just IOException.
 */
package telviro;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.Log;
import android.util.Pair;

import java.io.IOException;

public class Video_Info {
    private static String TAG="TTT";
    /**
     * Microseconds, from KEY_DURATION; 0 until set_video runs.
     */
    public long duration=0;
    public int frame_interval=0;
    public int bitrate=0;
    public int frames=0;
    public int degree=0;
    /**
     * Starts at 1, matching getVideoSize's fallback.
     */
    public int video_w=1;
    public int video_h=1;
    public static int getFramerate(Context context, Uri videoUri) {
        MediaExtractor extractor = new MediaExtractor();
        // Returned when setDataSource throws IOException or no video track has a frame rate; other
        // exceptions propagate.
        int frameRate = 24;
        try {
            extractor.setDataSource(context, videoUri, null);
            int numTracks = extractor.getTrackCount();
            for (int i = 0; i < numTracks; ++i) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                // There is no break, so with several video tracks the last one carrying a frame
                // rate wins.
                if (mime.startsWith("video/")) {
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
        return frameRate;
    }


    public static Pair<Integer,Integer> getVideoSize(Context context, Uri videoUri) {
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(context, videoUri, null);
            // With no video track, selectTrack gives -5, getTrackFormat throws, and the catch
            // leads to the (1, 1) fallback.
            int trackIndex = selectTrack(extractor,false);//Take no audio Selected video
            MediaFormat format = extractor.getTrackFormat(trackIndex);
            // Width and height are not swapped for rotation; get_rotatin reports the rotation
            // separately.
            int width = format.getInteger(MediaFormat.KEY_WIDTH);
            int height = format.getInteger(MediaFormat.KEY_HEIGHT);
            return new Pair<>(width, height);
        } catch (Exception ignored) {
        } finally {
            extractor.release();
        }
        return new Pair<>(1, 1);
    }


    public static Bitmap getVideoThumbnail(Context context, Uri videoUri) {
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            mmr.setDataSource(context, videoUri);
            // getFrameAtTime returns null when no frame can be extracted, and that null is passed
            // on unchanged.
            Bitmap bmp = mmr.getFrameAtTime(1000000);// in microseconds
            return bmp;
        } catch (Exception ignored) {
        } finally {
            // Wrapping release keeps an exception thrown in finally from replacing the returned
            // bitmap.
            try { mmr.release(); } catch (Exception ignored) { }
        }
        return null;

    }

    public static int get_bitrate(Context context, Uri uri) {
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        int bitrate = 0;
        try {
            mmr.setDataSource(context,uri);
            // The String value of METADATA_KEY_BITRATE is in bps.
            bitrate = Integer.valueOf(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE));
        }
        catch (Exception ignored){
        } finally {
            try { mmr.release(); } catch (Exception ignored) { }
        }
        return bitrate;
    }

    public static long get_duration(Context context, Uri uri){
        long duration = 0;
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(context, uri, null);
            int trackIndex = selectTrack(extractor,false);//Take no audio Selected video
            MediaFormat format = extractor.getTrackFormat(trackIndex);
            // A 10-second video gives 10,000,000. getLong throws if the key is absent, leaving 0.
            duration = format.getLong(MediaFormat.KEY_DURATION);
        }
        catch (Exception ignored){
        } finally {
            extractor.release();
        }
        return duration;
    }

    public static int get_frame_interval(Context context, Uri uri){
        MediaExtractor extractor = new MediaExtractor();
        int frameint=1;
        try {
            extractor.setDataSource(context, uri, null);
            int trackIndex = selectTrack(extractor,false);//Take no audio Selected video
            MediaFormat format = extractor.getTrackFormat(trackIndex);
            // An absent key leaves the default of 1 rather than 0.
            if (format.containsKey("i-frame-interval")) {
                frameint = format.getInteger("i-frame-interval");
            }
        }
        catch (Exception ignored){
        } finally {
            extractor.release();
        }
        return frameint;
    }
    public static int get_rotatin(Context context, Uri uri){
        MediaExtractor extractor = new MediaExtractor();
        int rotatin = 0;
        try {
            extractor.setDataSource(context, uri, null);
            int trackIndex = selectTrack(extractor,false);//Take no audio Selected video
            MediaFormat format = extractor.getTrackFormat(trackIndex);
            // Typically 0, 90, 180 or 270; getInteger throws when the key is absent, so 0 is
            // returned.
            rotatin = format.getInteger("rotation-degrees");
        }
        catch (Exception ignored){
        } finally {
            extractor.release();
        }
        return rotatin;
    }
    public static boolean isHEVC(Context context, Uri uri) {
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(context, uri, null);
            int numTracks = extractor.getTrackCount();
            for (int i = 0; i < numTracks; i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                // This is an exact MIME match that ignores case. Returning from inside try still
                // runs finally, so the extractor is released.
                if (mime.equalsIgnoreCase("video/hevc")) {
                    return true;
                }
            }
        } catch (Exception ignored) {
        }finally {
            extractor.release();
        }
        return false;
    }

    /**
     * Returns the first track whose MIME starts with "audio/" or "video/", as requested, or -5 if
     * there is none. Every caller here passes false and hands the index to getTrackFormat, which
     * throws on -5.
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
    /**
     * Opens the source six times, once per probe; frames receives the frame rate, not a frame
     * count.
     */
    public void set_video(Context context, Uri uri){
        duration = get_duration( context, uri);
        frame_interval = get_frame_interval( context, uri);
        bitrate = get_bitrate( context,uri);
        degree = get_rotatin(context,uri);
        frames =getFramerate(context,uri);
        Pair<Integer, Integer> video_info=getVideoSize( context,  uri);
        video_w = video_info.first;
        video_h = video_info.second;

    }
    /**
     * Each field is logged at error level under the tag "TTT".
     */
    public void show_log(){
        Log.e(TAG,"Duration "+duration);
        Log.e(TAG,"Frame_interval "+frame_interval);
        Log.e(TAG,"Bitrate "+bitrate);
        Log.e(TAG,"Degree "+degree);
        Log.e(TAG,"Frames "+frames);
        Log.e(TAG,"Video_w "+video_w);
        Log.e(TAG,"Video_h "+video_h);
    }


}
