/*
 * Mobile connection state that registers a telephony listener in Init and removes it in Dispose;
 * each Update copies the listener's level into the level field. Both listener calls are skipped
 * when no TelephonyManager was given.
 */
package plugin.network.connection;

import android.telephony.TelephonyManager;

public class NetworkStateMobile extends NetworkState
{
	private TelephonyManager m_telephone;
	private TelephonyStateListener m_listener;

	// コンストラクタ
	public NetworkStateMobile(TelephonyManager telephone)
	{
		super(NetworkState.CONNECTIVE_TYPE_MOBILE);
		m_telephone = telephone;
		m_listener = new TelephonyStateListener();
	}

	// リソースの参照を破棄する
	@Override
	public void Dispose()
	{
		if(m_telephone != null)
		{
			m_listener.ResetListener(m_telephone);
		}
	}

	// 初期化
	@Override
	public void Init()
	{
		if(m_telephone != null)
		{
			m_listener.SetListener(m_telephone);
		}
	}

	// 更新処理
	@Override
	public void Update()
	{
		super.setConnectionStatus(STATUS_TYPE_CONNECTION_LEVEL,m_listener.getLevel());
	}
};
