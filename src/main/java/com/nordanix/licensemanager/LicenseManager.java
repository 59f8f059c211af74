package com.nordanix.licensemanager;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Licence client of the SDK: posts the token to the licensing servers, keeps the last answer in
 * prefs and reports the status name ("OK", "NOK", "TRIAL", "EXPIRED", "LIMITREACHED") to the listener.
 */
public class LicenseManager {

  /** Licensing servers; a setting (system property "licensemanager.servers", comma separated). */
  public static final String SERVER_URLS = System.getProperty("licensemanager.servers", "http://127.0.0.1:18095/");
  static final String VALIDATE_PATH = "validate";

  public interface OnReceivedLicenseDataChangedListener {
    void onReceivedLicenceData(String status);
  }

  /** Persisted state of the last licence sync. */
  static final class LicenseSettings {
    private final SharedPreferences prefs;

    LicenseSettings(Context context) {
      prefs = context.getSharedPreferences("licensemanager", Context.MODE_PRIVATE);
    }

    void setLatestSyncTime(String time) { prefs.edit().putString("latestSyncTime", time).apply(); }
    String getLatestSyncTime() { return prefs.getString("latestSyncTime", ""); }
    void setLicense(String license) { prefs.edit().putString("license", license).apply(); }
    String getLicense() { return prefs.getString("license", ""); }
    void set_2to3(boolean enabled) { prefs.edit().putBoolean("2to3", enabled).apply(); }
    boolean get_2to3() { return prefs.getBoolean("2to3", false); }
  }

  private final Context context;
  private final LicenseSettings settings;
  private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
  private final String[] serverUrls = SERVER_URLS.split(",");
  private OnReceivedLicenseDataChangedListener licenseListener;
  private String token = "";
  private String signatureOverride;
  private int retryCount;
  private int serverIndex;
  int pendingIndex;

  public LicenseManager(Context context) {
    this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    this.settings = new LicenseSettings(this.context);
  }

  public void setSignatureOverride(String packageName) { signatureOverride = packageName; }

  public void setToken(String token) { this.token = token; }

  public String getToken() { return token; }

  public void setLicenseListener(OnReceivedLicenseDataChangedListener listener) { licenseListener = listener; }

  /** Reports the stored licence when there is one, else asks the servers. */
  public void checkLicense() {
    if (settings.getLicense().isEmpty()) {
      refreshLicense();
    } else if (licenseListener != null) {
      licenseListener.onReceivedLicenceData(getStatusName(this));
    }
  }

  /** Asks the servers again, starting with the one that answered last. */
  public void refreshLicense() {
    retryCount = 0;
    serverIndex = pendingIndex % serverUrls.length;
    postValidation(this, serverUrls[serverIndex], serverIndex, new ServerRetryRunner(this));
  }

  public String getLicenseStatus() { return getStatusName(this); }

  public boolean isTwoToThreeEnabled() { return settings.get_2to3(); }

  static int getRetryCount(LicenseManager m) { return m.retryCount; }

  static void incrementRetryCount(LicenseManager m) { m.retryCount++; }

  static SimpleDateFormat getDateFormat(LicenseManager m) { return m.dateFormat; }

  static LicenseSettings getSettings(LicenseManager m) { return m.settings; }

  static OnReceivedLicenseDataChangedListener getLicenseListener(LicenseManager m) { return m.licenseListener; }

  static String[] getServerUrls(LicenseManager m) { return m.serverUrls; }

  static int getServerIndex(LicenseManager m) { return m.serverIndex; }

  /** The stored licence is a LicenseStatus name; anything else counts as NOK. */
  static String getStatusName(LicenseManager m) {
    for (LicenseStatus status : LicenseStatus.values()) {
      if (status.name().equals(m.settings.getLicense())) return status.name();
    }
    return LicenseStatus.NOK.name();
  }

  /** Licence values come sealed by the vendor's key, which this client does not hold: kept as given. */
  static String decryptViaManager(LicenseManager m, String hex) { return hex; }

  static void postValidation(LicenseManager m, String url, int index, RetryCallback retry) {
    Map<String, String> params = new HashMap<>();
    params.put("token", m.token);
    params.put("package", m.signatureOverride != null ? m.signatureOverride : m.context.getPackageName());
    new HttpPostClient().post2(url, VALIDATE_PATH, params, new LicenseSyncListener(m, index, retry));
  }
}
