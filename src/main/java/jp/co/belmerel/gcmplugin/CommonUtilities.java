/*
 * Holds state shared by the GCM plugin classes, plus a debug logger that writes only while
 * enableLogging, set through GCMPlugin.EnableLogging, is true.
 */
package jp.co.belmerel.gcmplugin;

import android.util.Log;

public final class CommonUtilities {
	static boolean enableLogging = false;

    static final String TAG = "GCMPlugin";

	static String strReceiver;
    
    /**
     * logging function.
     *
     */
    static void Log(String tag, String message) {
    	if(enableLogging){
    		Log.d(tag, message);
    	}
    }
}
