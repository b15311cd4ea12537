/*
 * Packs a network's connection type and signal level into one integer, each in its own 8-bit field
 * positioned by a shift amount. Subclasses set the type once in the constructor and refresh the
 * level in Update through setConnectionStatus.
 */
package plugin.network.connection;

import android.net.ConnectivityManager;

import jp.co.belmerel.inappbillingplugin.IABActivitya;

public abstract class NetworkState
{
	// 接続種別
	protected static final int CONNECTIVE_TYPE_NONE		= 0x0;
	protected static final int CONNECTIVE_TYPE_WIFI		= 0x1;
	protected static final int CONNECTIVE_TYPE_MOBILE	= 0x2;
	protected static final int CONNECTIVE_TYPE_UNKNOWN	= 0x3;

	// ステータス種別
	protected final int STATUS_TYPE_CONNECTION_TYPE		= IABActivitya.N;
	protected final int STATUS_TYPE_CONNECTION_LEVEL	= IABActivitya.G;
	protected final int STATUS_TYPE_TEMP2				= IABActivitya.A;
	protected final int STATUS_TYPE_TEMP1				= 0;

	// ステータス値マスク
	private final int STATUS_DATA_MASK					= 0x00FF;

	// 現在の状態
	private int m_State = 0;

	// コンストラクタ
	public NetworkState(int connectiveType)
	{
		// 接続種別の設定
		setConnectionStatus(STATUS_TYPE_CONNECTION_TYPE,connectiveType);
	}

	// リソースの参照を破棄する
	public abstract void Dispose();

	// 初期化
	public abstract void Init();

	// 更新処理
	public abstract void Update();

	public int getState()
	{
		return m_State;
	}

	// 接続種別の判定（引数は ConnectivityManager のネットワーク種別）
	public boolean isConnectiveType(int connectiveType)
	{
		// Maps the stored internal code to the ConnectivityManager constant; any other code, such
		// as NONE or UNKNOWN, yields false.
		boolean bResult = false;

		switch(getConnectiveType())
		{
		case CONNECTIVE_TYPE_WIFI:
			bResult = connectiveType == ConnectivityManager.TYPE_WIFI;
			break;

		case CONNECTIVE_TYPE_MOBILE:
			bResult = connectiveType == ConnectivityManager.TYPE_MOBILE;
			break;
		}

		return bResult;
	}

	// 接続種別の取得
	private int getConnectiveType()
	{
		int value = m_State;
		value = value & toSetData(STATUS_TYPE_CONNECTION_TYPE,STATUS_DATA_MASK);	// 必要な情報のみ残す。
		value = value >> STATUS_TYPE_CONNECTION_TYPE;
		return value;
	}

	// ステータスをクリア
	private void cleanStatus(int type)
	{
		// Clears only the 8 bits at the given shift and leaves the other fields intact.
		m_State = m_State & ~toSetData( type, STATUS_DATA_MASK );
	}

	// ステータスの設定
	protected void setConnectionStatus(int type,int data)
	{
		// ステータスをクリア。
		cleanStatus(type);

		// 設定
		m_State |= toSetData(type,data);
	}

	// ステータス設定値に変換
	private int toSetData(int type,int data)
	{
		// Nothing masks data here, so it must stay within 0 to 255 or it spills into the next
		// field. For example, with TEMP1's shift of 0, setting 3 clears bits 0 to 7 and then ORs
		// in 3.
		data = data << type;
		return data;
	}
}
