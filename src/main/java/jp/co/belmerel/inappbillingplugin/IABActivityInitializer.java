package jp.co.belmerel.inappbillingplugin;

/**
 * Start-up hook run as the plug-in classes load. What it did is hidden from this code, so it is
 * an empty hook here.
 */
class IABActivityInitializer {
	static void initialize() {
	}
}
