/*
 * Polls the device's active network and keeps a NetworkState object that matches its kind;
 * GetState returns that object's packed status integer. Init must run with a Context first,
 * because until then Update does nothing. After that, each Update swaps in an empty, Wi-Fi or
 * mobile state when the network kind changes, then refreshes the current state's values.
 */
package plugin.network.connection;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

public class NetworkChecker
{
	//メンバ変数
	private ConnectivityManager m_cm;
	private WifiManager m_wm;
	private TelephonyManager m_tm;
	private NetworkState m_state;

	//コンストラクタ
	public NetworkChecker()
	{
		m_cm = null;
		m_wm = null;
		m_tm = null;
		m_state = new NetworkStateEmpty();
	}

	//リソースの参照を破棄する
	public void Dispose()
	{
		m_state.Dispose();
		m_state = null;
	}

	//現在の状態を取得
	public int GetState()
	{
		return m_state.getState();
	}

	//初期化
	public void Init(Context context)
	{
		// コンテキストが未取得の場合は初期化に失敗している。
		if(context == null)
		{
			m_cm = null;
			m_wm = null;
			m_tm = null;
			m_state = new NetworkStateEmpty();
		}
		else
		{
			m_cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			m_wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
			m_tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		}
	}

	//更新処理
	public void Update()
	{
		// コネクションマネージャが NULL なら初期化に失敗している。
		if(m_cm == null)
		{
			return;
		}

		NetworkInfo info = m_cm.getActiveNetworkInfo();

		// 現在接続中のネットワーク情報が NULL ならネットワークに接続していない。
		if(info == null)
		{
			NewState(new NetworkStateEmpty());
			return;
		}

		// 現在接続されているネットワークが有効でないなら有効なネットワークに接続できていない。
		if(info.isConnected() == false)
		{
			NewState(new NetworkStateEmpty());
			return;
		}

		// 現在接続されているネットワーク種別とネットワーク状態を更新。
		switch(info.getType())
		{
		case ConnectivityManager.TYPE_WIFI:
			if(m_state.isConnectiveType(ConnectivityManager.TYPE_WIFI) == false)
			{
				NewState(new NetworkStateWifi(m_wm));
			}
			break;
		case ConnectivityManager.TYPE_MOBILE:
			if(m_state.isConnectiveType(ConnectivityManager.TYPE_MOBILE) == false)
			{
				NewState(new NetworkStateMobile(m_tm));
			}
			break;
		}

		m_state.Update();
	}

	//状態の更新
	private void NewState(NetworkState state)
	{
		// The old state is disposed before the new one is initialized, so the two never hold their
		// resources at the same time.
		m_state.Dispose();
		m_state = state;
		m_state.Init();
	}
}
