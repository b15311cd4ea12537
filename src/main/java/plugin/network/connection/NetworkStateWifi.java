/*
 * Wi-Fi connection state with no setup or teardown. Each Update reads the current RSSI and stores
 * it as a signal level from 0 to 4, since calculateSignalLevel is asked for five levels.
 */
package plugin.network.connection;

import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class NetworkStateWifi extends NetworkState
{
	private WifiManager m_wifi;

	// コンストラクタ
	public NetworkStateWifi(WifiManager wifi)
	{
		super(NetworkState.CONNECTIVE_TYPE_WIFI);
		m_wifi = wifi;
	}

	// リソースの参照を破棄する
	@Override
	public void Dispose()
	{
	}

	// 初期化
	@Override
	public void Init()
	{
	}

	// 更新処理
	@Override
	public void Update()
	{
		WifiInfo info = m_wifi.getConnectionInfo();
		int level = WifiManager.calculateSignalLevel(info.getRssi(),5);

		super.setConnectionStatus(STATUS_TYPE_CONNECTION_LEVEL, level);
	}
};
