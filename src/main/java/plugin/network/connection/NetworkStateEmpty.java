package plugin.network.connection;

/**
 * The state with no connection: type NONE, nothing to hold or update.
 */
public class NetworkStateEmpty extends NetworkState
{
	// コンストラクタ
	public NetworkStateEmpty()
	{
		super(NetworkState.CONNECTIVE_TYPE_NONE);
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
	}
};
