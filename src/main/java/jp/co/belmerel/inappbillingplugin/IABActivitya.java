package jp.co.belmerel.inappbillingplugin;

/**
 * Start-up hook and bit offsets that the plug-ins use under these short names: N, G and A are
 * where NetworkState packs the connection type, the signal level and the next 8-bit field.
 */
public class IABActivitya {
	public static final int N = 24;
	public static final int G = 16;
	public static final int A = 8;

	/** Called by each plug-in class as it loads; the same hook as IABActivityInitializer. */
	public static void a() {
		IABActivityInitializer.initialize();
	}
}
