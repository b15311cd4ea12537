/*
 * Records the level from each signal-strength update: SetListener starts the updates,
 * ResetListener stops them, and getLevel returns 0 until the first update arrives.
 */
package plugin.network.connection;

import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

/**
 * Keeps the last mobile signal level (0 to 4) that the telephony manager reported.
 */
public class TelephonyStateListener extends PhoneStateListener
{
	private int m_level = 0;

	// 電波強度の通知を受け取り始める
	public void SetListener(TelephonyManager telephone)
	{
		telephone.listen(this, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
	}

	// 通知を止める
	public void ResetListener(TelephonyManager telephone)
	{
		telephone.listen(this, PhoneStateListener.LISTEN_NONE);
	}

	public int getLevel()
	{
		return m_level;
	}

	@Override
	public void onSignalStrengthsChanged(SignalStrength signalStrength)
	{
		m_level = signalStrength.getLevel();
	}
};
