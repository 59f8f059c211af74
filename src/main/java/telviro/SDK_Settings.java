/*
 * Shared logging switch, off by default, and log tag.
 */
package telviro;

public class SDK_Settings {
    public static boolean show_log=false;
    public static String TAG="TTT";
}
