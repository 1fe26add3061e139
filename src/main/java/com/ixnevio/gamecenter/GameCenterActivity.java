/*
 * Exposes public bridge methods on an activity, each forwarding to an inherited SDK operation; in
 * debug mode it also inflates a test layout whose buttons call those same bridge methods. Nearly
 * every bridge method follows one pattern: when isDebugMode() is true it calls the inherited
 * operation directly, otherwise it wraps the call in a Runnable posted with runOnUiThread on
 * UnityPlayer.currentActivity. getPlatform, getPlatformUserId and the no-argument enterGame skip
 * the mode check and always post. The methods return nothing, so any outcome comes from the
 * inherited operation they reach.
 */
package com.ixnevio.gamecenter;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.unity3d.player.UnityPlayer;
import com.ixnevio.gamecenter.utl.ResourceUtils;

/**
 * Unity调用SDK功能的入口; 调试模式下显示SDK功能测试按钮.
 */

public class GameCenterActivity extends BaseMainActivity {
	/**
	 * The buttons assigned in onCreate are looked up only when isDebugMode() is true, so outside
	 * debug mode they stay null and must not be dereferenced.
	 */
	private Button accountCenterBtn;
	private Button enterGameBtn;
	private Button paymentBtn;
	private Button loginBtn;  
	private Button serverBtn;
	private Button quickLoginBtn;
	private Button maintainNoticeButton; 
	private Button dynamicupdate;
	private Button updatedown;
	private Button dynamicupdatezip;
	private Button updatedownzip;



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Outside debug mode no content view is set here and no listeners are attached; only the
		// bridge methods are used.
		if (isDebugMode()) {
			// The layout and view ids are resolved by name through ResourceUtils against
			// baseMainActivity. Each name must exist in that layout, because findViewById returns
			// null for a missing id and the following setOnClickListener would then throw a
			// NullPointerException.
			setContentView(ResourceUtils.getLayoutId(baseMainActivity, "ixnevio_z_game_center"));
			dynamicupdate = (Button) findViewById(ResourceUtils.getId(baseMainActivity, "dynamicupdate"));
	        dynamicupdate.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View view) {
	            	// Tests the first dynamic-update step with the fixed resource name GameRes;
	            	// the download step has its own button, so the two can be run one after the
	            	// other.
	            	getDynamicUpdate("GameRes");
	            }
	        });
	        updatedown = (Button) findViewById(ResourceUtils.getId(baseMainActivity, "updatedown"));
	        updatedown.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View view) {
		            downDynamicUpdate();
	            }
	        });

			serverBtn = (Button) findViewById(ResourceUtils.getId(baseMainActivity, "server"));
			serverBtn.setOnClickListener(new View.OnClickListener() {
				@Override 
				public void onClick(View view) {
					getServerList();
				}
			});

			// Passes the fixed channel name 13 into the same account-login path that loginEx uses.
			loginBtn = (Button) findViewById(ResourceUtils.getId(baseMainActivity, "login"));
			loginBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					accountLogin("13");
				}
			});
			// This button calls loginServer with server id 1; the quickLogin operation is reached
			// only through login(String).
			quickLoginBtn = (Button) findViewById(ResourceUtils.getId(baseMainActivity, "quickLogin"));
			quickLoginBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					loginServer("1");
				}
			});

			// Calls showExit, so this button exercises the exit screen.
			accountCenterBtn = (Button) findViewById(ResourceUtils.getId(baseMainActivity, "accountcenter"));
			accountCenterBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					showExit();
				}
			});

			paymentBtn = (Button) findViewById(ResourceUtils.getId(baseMainActivity, "payment"));
			paymentBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Within one click, it first reports a role with fixed test values and the
					// current mCurrentServerId through the six-argument enterGame, then starts a
					// purchase of a fixed product id.
					enterGame("22234234", "3qwerqw", "2", mCurrentServerId, "3dsfasd", "");
					buy("com.bbgame.xinsgz.hk_yueka_225");
				}
			});

			// Calls loginout, which ends in loginChange.
			enterGameBtn = (Button) findViewById(ResourceUtils.getId(baseMainActivity, "entergame"));
			enterGameBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					loginout();
				}
			});

			// Calls openCustomerService, the same operation contactCustomer reaches.
			maintainNoticeButton = (Button) findViewById(ResourceUtils.getId(baseMainActivity, "maintainNotice"));
			maintainNoticeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					openCustomerService();
				}
			});

			// This button is kept as a local rather than a field. Its click prints a marker to
			// standard output and opens the channel user center; it does not start the push that
			// udpPush starts.
			Button udppush = (Button) findViewById(ResourceUtils.getId(baseMainActivity, "udppush"));
			udppush.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					System.out.println("udppush");
					OpenChannelUserCenter();
				}
			});

		}
	}

	/**
	 * Prints trace markers in stages: the first before the mode check, the second only on the
	 * non-debug path, and the third when the posted Runnable actually runs, so the output shows
	 * whether the post was executed.
	 */
	public void chengjiu(final String roleName,final String roleId,final String serverId,final String serverNmae,final String rank){
		System.out.println("进入成就方法.....................................111111");
		// The direct call in debug mode matches the test buttons, whose click listeners already
		// run on the UI thread; other callers take the posted path.
		if (isDebugMode()) {
			unlockAchievement(roleName,roleId,serverId,serverNmae,rank);
		}else {
			System.out.println("进入成就方法.....................................22222222");
			// runOnUiThread runs the Runnable at once if already on the UI thread and otherwise
			// queues it. From another thread, this method therefore returns before
			// unlockAchievement runs. This path needs UnityPlayer.currentActivity to be non-null.
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					System.out.println("进入成就方法.....................................333333333");
					unlockAchievement(roleName,roleId,serverId,serverNmae,rank);
				}
			});
		}
	}
	/**
	 * Purchase variant that also passes a role id, dispatched the same way as buy.
	 */
	public void buy_pro(final String productID,final String role_id) {
		if (isDebugMode()) {
			buyCommodityById_pro(productID,role_id);
		}else {
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					buyCommodityById_pro(productID,role_id);
				}
			});
		}
	}


	public void getGoodsList_pro(){
		if (isDebugMode()) {
			getShopPropsList_pro();
		}else {
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					getShopPropsList_pro();
				}
			});

		}
	}

	/**
	 * title and content are captured by the anonymous Runnable without final, so they must stay
	 * effectively final; reassigning either here would stop compilation. The call goes to
	 * mShareFB.
	 */
	public void sharePlatform_WX(String title, String content) {
		if (isDebugMode()) {
			mShareFB(title,content);
		}else{
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mShareFB(title, content);
				}
			});
		}
	}

	//联系客服
	public void contactCustomer() {
		if (isDebugMode()) {
			openCustomerService();
		}
		else{
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					openCustomerService();
				}
			});
		}
	}

	/* 登录接口：
	 * login(String channeUid) 快速登录;
	 * loginEx(String channelName, int channelState) 账号登录, channelState未使用;
	 */
	public void loginEx(String channelName, int channelState) {
		if (isDebugMode()) {
			accountLogin(channelName);
		}else{
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
				  @Override
					public void run() {
				  		accountLogin(channelName);
				  }
			});
		}
	}

	/**
	 * Same dispatch as loginEx; the quickLogin test button goes through this method.
	 */
	public void loginServer(String serverId) {
		if (isDebugMode()) {
			accountLoginServer(serverId);
		}else{
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
				  @Override
					public void run() {
					  accountLoginServer(serverId);
				  }
			});
		}
	}

	public void updateInfo(){
		if (isDebugMode()){
			updateInfoBasic();
		}else{
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					updateInfoBasic();
				}
			});
		}
	}
	/**
	 * Forwards channeUid unchanged to quickLogin.
	 */
	public void login(String channeUid) {
		if (isDebugMode()) {
			quickLogin(channeUid);
		}else{
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
				  @Override
			  public void run() {
					  quickLogin(channeUid);
				  }
			});
		}
	}
	
	public void loginout() {
		if (isDebugMode()) {
			loginChange();
		}else{
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
				  @Override
					public void run() {
				  loginChange();
				  }
			});
		}
	}
	/**
	 * Returns nothing despite its name; the status check happens inside checkLoginStatus.
	 */
	public void isLogin() {
		if (isDebugMode()) {
			checkLoginStatus();
		}else{
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
				  @Override
					public void run() {
				  checkLoginStatus();
				  }
			});
		}
	}

	
	/**
	 * Wraps serverList; the server test button uses this method.
	 */
	public void getServerList() {
		if (isDebugMode()) {
			serverList();
		}else{
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
				  @Override
					public void run() {
				  serverList();
				  }
			});
		}
	}

	/*
	 * 动态更新***初始化
	 * */
	public void getDynamicUpdate(final String resName){
		
		if (isDebugMode()) {
			dynamicUpdate(resName);
		}else{
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
				  @Override
					public void run() {
					  dynamicUpdate(resName);
				  }
			});
		}
	}
	
	/*
	 * 动态更新***下载
	 * */
	public void downDynamicUpdate(){
		 if (isDebugMode()) {
			 updateFiles();
		  }else{
				UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
					  @Override
						public void run() {
					  updateFiles();
					  }
				});
		  }
	}
	
	/*
	 * 动态更新***初始化
	 * */
	public void getDynamicUpdateZip(final String resName){
		
		// Zip counterpart of getDynamicUpdate. It pairs with downDynamicUpdateZip the same way
		// getDynamicUpdate pairs with downDynamicUpdate.
		if (isDebugMode()) {
			dynamicUpdateZip(resName);
		}else{
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
				  @Override
					public void run() {
					  dynamicUpdateZip(resName);
				  }
			});
		}
	}
	
	/*
	 * 动态更新***下载
	 * */
	public void downDynamicUpdateZip(){
		 if (isDebugMode()) {
			 updateFilesZip();
		  }else{
				UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
					  @Override
						public void run() {
					  updateFilesZip();
					  }
				});
		  }
	}
	/*
	* 发起购买
	* @param commodityID 渠道商品ID
	*/
 	public void buy(String commodityID){
		// commodityID is captured without final and must stay effectively final for the Runnable
		// to compile.
		if (isDebugMode()) {
			buyCommodityById(commodityID);
		}else {
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					buyCommodityById(commodityID);
				}
			});
		}
		
	}

	 //进入圈子
	 public void enterSocial(){
 		if (isDebugMode()) {
			showSocial();
		 }
		 else {
			 UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
				 @Override
				 public void run() {
					 showSocial();
			 }
			});
  		}
	}
	/*
	 * 获取平台渠道名称
	 * */
	public void getPlatform(){
		// There is no debug branch, so this is always posted. When the caller is off the UI
		// thread, platform() runs after this method has returned.
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			  @Override
				public void run() {
				  platform();
			  }
		});
	}
	/*
	 * 获取平台渠道中用户ID
	 * */
	public void getPlatformUserId(){
		// Always posted, the same way as getPlatform.
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			  @Override
				public void run() {
				  platformUserId();
			  }
		});
	}
	/*
	 * 获取商品列表  ***用于支付
	 * */
	public void getGoodsList(){
		if (isDebugMode()) {
			getShopPropsList();
		}else{
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
				  @Override
					public void run() {
				  getShopPropsList();
				  }
			});
		}
	}
	/*
	 * 退出游戏
	 * */
	public void exit(){
		if (isDebugMode()) {
			exitPlatform();
		}else{
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
				  @Override
					public void run() {
				  exitPlatform();
				  }
			});
		}
	}

	//显示退出界面
	public void showExit(){
		if (isDebugMode()) {
			showExitGame();
		}else{
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showExitGame();
				}
			});
		}

	}

	/*
	 * 进入游戏
	 * */
	public void enterGame(){
		// Always posted, like getPlatform. This calls the no-argument ykEnterGame, while the
		// six-argument enterGame overload passes role data and honours debug mode.
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			  @Override
				public void run() {
				  ykEnterGame();
			  }
		});
	}
	/*
	 * 分享到平台
	 * */
	public void sharePlatform(final int type, final String title,
                              final String content, final String imgurl) {
		
		if (isDebugMode()) {
			// The argument order differs from this method's: mShare takes title and content before
			// type.
			mShare(title, content, type, imgurl);
		}else{
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
				  @Override
					public void run() {
					  mShare(title, content, type, imgurl);
				  }
			});
		}
	}

	public void gameRoleInfo(final String roleID,final String roleName, final String roleLevel, final String serverID,
                             final String serverName, final String otherparam, final String vip) {

		if (isDebugMode()) {

			ykGameRoleInfo(roleID, roleName, roleLevel, serverID, serverName, otherparam);
		}
		else{

			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
				  @Override
					public void run() {

					  ykGameRoleInfo(roleID, roleName, roleLevel, serverID, serverName, otherparam);
				  }
			});
		}

	}

	/**
	 * Forwards money, desc and extra as strings unchanged; no parsing or validation happens here.
	 */
	public void payGameRoleInfo(final String money,final String desc, final String extra) {

		if (isDebugMode()) {

			ykPayGameRoleInfo(money, desc, extra);
		}
		else{

			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
				  @Override
					public void run() {

					  ykPayGameRoleInfo(money, desc, extra);
				  }
			});
		}

	}

	/*
		打点步骤
	 */
	public void gameStepInfo(final String stepID) {
		if (isDebugMode()) {
			stepInfo(stepID);
		}
		else{
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
				  @Override
					public void run() {
				  stepInfo(stepID);
				  }
			});
		}
	}
	/**
	 * Same as gameStepInfo, but uses the two-argument stepInfo to add a flag id.
	 */
	public void gameStepInfoFlag(final String stepID,final String flagID) {
		if (isDebugMode()) {
			stepInfo(stepID,flagID);
		}
		else{
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
				  @Override
					public void run() {
				  stepInfo(stepID,flagID);
				  }
			});
		}
	}

	/*
	 * 获取公告
	 * */
	public void getMaintainNotice(){

		if (isDebugMode()){
			maintainNotice();
		}else{
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					maintainNotice();
				}
			});
		}
	}
	
	/*
	 * 复制内容到剪切板
	 * */
	public void setClipoboard(final String content){
		if (isDebugMode()) {
			clipoboard(content);
		}else{
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
				  @Override
					public void run() {
					  clipoboard(content);
				  }
			});
		}
	}
	
	/*
	 * 视频录制开始
	 * */
	public void startRecordVedio(final String ip,final String userid,final String vediotime){
		// ip, userid and vediotime are forwarded unchanged as strings.
		if (isDebugMode()){
			ykStartVedio(ip, userid, vediotime);
		}else{
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
				  @Override
					public void run() {
					  ykStartVedio(ip, userid, vediotime);
				  }
			});
		}
	}
	
	/*
	 * 停止录制
	 * */
	public void stopRecordVedio(){
		if (isDebugMode()){
			ykStopVedio();
		}else{
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
				  @Override
					public void run() {
					  ykStopVedio();
				  }
			});
		}
	}
	/*
	 * 播放视频
	 * */
	public void playVedio(final String path){
		if (isDebugMode()){
			ykPlayVedio(path);
		}else{
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
				  @Override
					public void run() {
					  ykPlayVedio(path);
				  }
			});

		}
	}

	/*
	 * 获取电池电量
	 * */
	public void getBattery(){
		
		if (isDebugMode()){
			getCurrBattery();
		}else{
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
				  @Override
					public void run() {
					  getCurrBattery();
				  }
			});

		}
	}
	
	/*
	 * 获取设备内存
	 * */
	public void getMemory(){
		if (isDebugMode()){
			getIxnevioMemory();
		}else{
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
				  @Override
					public void run() {
					  getIxnevioMemory();
				  }
			});

		}
	}

	/**
	 * BI日志：登录即进入游戏
	 * @param  role_id,角色ID
	 * @param  role_name，角色名称
	 * @param  level，角色等级
	 * @param  server_id，区域ID
	 * @param  server_name，区域名称
	 * @param  otherparam，其他参数
	 */
	public void enterGame(final String role_id,final String role_name,final String level,final String server_id,
                          final String server_name,final String otherparam) {
		
		// Java picks this overload over enterGame() by argument count.
		if (isDebugMode()) {
			ykEnterGame(role_id, role_name, level, server_id, server_name, otherparam);
		}else{
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
				  @Override
					public void run() {
					  ykEnterGame(role_id, role_name, level, server_id, server_name, otherparam);
				  }
			});

		}
	}
	  /*
	    上报等级
	  */
	public void levelUp(final String level) {
		
		if (isDebugMode()) {
			ykLevelUp(level);
		}else{
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
				  @Override
					public void run() {
					  ykLevelUp(level);
				  }
			});

		}
	 }
	
	/**
	 * BI日志：创建角色
	 * @param  role_id,角色ID
	 * @param  role_name，角色名称
	 * @param  level，角色等级
	 * @param  server_id，区域ID
	 * @param  server_name，区域名称
	 * @param  otherparam，其他参数
	 */
    public void createRole(final String role_id,final String role_name,final String level,final String server_id,
    		final String server_name,final String otherparam) {
    	
    	// Reports role creation. The no-argument createRole at the end of the class does nothing,
    	// so callers must use this overload for the report to happen.
    	if (isDebugMode()) {
    		ykCreateRole(role_id, role_name, level, server_id, server_name, otherparam);
    	}else{
    		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
  				  @Override
  					public void run() {
  					  ykCreateRole(role_id, role_name, level, server_id, server_name, otherparam);
  				  }
  			});
    	}
  	}

	public void restartApplication() {
		if (isDebugMode()) {
			yk_restartApplication();
		} else {
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					yk_restartApplication();
				}
			});
		}
	}

	public void udpPush(final String serverIp,final String serverPort,final String userid) {
		// Logs the server address, port and user id to standard output in both modes, before
		// dispatching.
		System.out.println("serverIp :" + serverIp + " serverPort: " + serverPort + " userid: " + userid);
		if (isDebugMode()) {
			startudppush(serverIp,serverPort,userid);
		} else {
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					startudppush(serverIp,serverPort,userid);
				}
			});
		}
	}

	public void clearUpdateCache(){
		// Trace line printed before the mode check, in both modes.
		System.out.println("进入clearUpdateCache.....");
		if (isDebugMode()) {
			cleanCache();
		} else {
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					cleanCache();
				}
			});
		}
	}

	//打开刘海屏设置
    public void openNotchScreen() {
        if (isDebugMode()) {
			ykOpenNotchScreen();
        } else {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
					ykOpenNotchScreen();
                }
            });
        }
    }



	//以下为空实现
    public void startGame(){};
    /**
     * Empty body, so calling startGame or this createRole has no effect; the trailing semicolons
     * are empty member declarations.
     */
    public void createRole(){};

}
