/*
 * Reports whether any Wi-Fi, mobile or Ethernet network known to the system is connected. isOnline
 * walks every network that ConnectivityManager returns, skips those without info, and ORs together
 * the connected state of those three types. One connected network of any of them is enough, and
 * networks of other types never affect the answer.
 */
package telviro;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;

/*
 * 檢查網路連線狀態
 */
public final class NetworkChecker {

    private Context context;

    /**
     *
     * @param context The context required to check network
     *                connectivity
     */
    public NetworkChecker(Context context) {
        this.context = context;
    }

    /**
     *
     * @return True if it has internet
     */
    public boolean isOnline() {
        // Stays false when the system lists no networks, or when none of the three types is
        // connected.
        boolean result = false;
        ConnectivityManager connectivityManager =
                (ConnectivityManager)context
                        .getSystemService(
                                Context.CONNECTIVITY_SERVICE);

        Network[] networks = connectivityManager.getAllNetworks();
        NetworkInfo networkInfo;

        for (Network mNetwork : networks) {
            networkInfo =
                    connectivityManager.getNetworkInfo(mNetwork);

            // A network with no info is treated as not connected.
            if (networkInfo == null) {
                continue;
            }

            // The three checks are identical; to count another transport type, add a matching
            // check.
            if (networkInfo.getType() ==
                    ConnectivityManager.TYPE_WIFI) {
                result =
                        result | networkInfo.isConnected();
            }
            if (networkInfo.getType() ==
                    ConnectivityManager.TYPE_MOBILE) {
                result =
                        result | networkInfo.isConnected();
            }
            if (networkInfo.getType() ==
                    ConnectivityManager.TYPE_ETHERNET) {
                result =
                        result | networkInfo.isConnected();
            }
        }
        return result;
    }
}
