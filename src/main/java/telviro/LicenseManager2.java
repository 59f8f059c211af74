/*
 * Stores a license key passed to activate. isActivated returns true only after activate was called
 * with a key equal to a fixed string.
 */
package telviro;

public final class LicenseManager2 {
    private static String licenseKey = "";
    private static boolean keySet = false;

    public static boolean enabled = true;

    public static boolean isActivated() {
        if (!keySet) return false;
        return licenseKey.equals("ECFD-ACDEF-32142-91234");
    }

    public static void activate(String key) {
        keySet = true;
        licenseKey = key;
    }

}
