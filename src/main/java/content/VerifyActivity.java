/*
 * Drives the launch sequence that must finish before the game screen opens. onCreate checks
 * external storage and the network type, then the screen size, then UpdateSelfTask asks a server
 * whether a newer APK exists. If none exists, VeryfyTask fetches an XML file whose attributes
 * VeryfiHandler stores in the activity's remote* and air* fields. When parsing ends,
 * startUpdateRuntimeHandler ensures the native runtime library is present, through
 * UpdateRuntimeTask if needed, and fileLoadHandler then downloads the game package through
 * DownLoadTask or starts AppEntry. Background tasks post to Handlers created on the main thread,
 * so dialogs and the next steps always run on the UI thread.
 */
package content;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.renren.gameskit.renren.RenRenGamesKitMD5Util;
import com.renren.gameskit.renren.RenRenGamesKitUtil;

import content.def.AppEntryConst;
import content.util.HttpHelp;
import content.util.Log;
import content.util.MultiDownLoadManager;
import content.util.ProgressCallBack;
import content.util.ResourceIdManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xmlpull.v1.XmlSerializer;

//进入游戏的控件
public class VerifyActivity extends Activity {

	public static final String LOGTAG = "VerifyActivity";
	//游戏资源地址
	private String remoteLink;
	//游戏资源的版本号
	private String remoteVersion;
	//游戏资源的验证码
	private String remoteCheckSum;
	/**
	 * URL of the runtime APK, filled by VeryfiHandler from the "airlink" attribute. When it is
	 * null or empty, the RUNTIME_STATE_APK branch of UpdateRuntimeTask returns
	 * UPDATE_RUNTIME_EXCEPTION.
	 */
	private String airLink;
	/**
	 * URL of the zip holding the native libraries, filled from the "airsolink" attribute. The zip
	 * is downloaded to armb.zip.tmp and checked against airSoCheckSum before it is extracted.
	 */
	private String airSoLink;
	//AIR so库的验证码
	private String airSoCheckSum;
	//是否有网络
	public static final int DIALOG_NET_ERROR = 1;
	//是否有SD卡
	public static final int DIALOG_SDCARD_ERROR = 2;
	//是否是3G网络
	public static final int DIALOG_3G_HINT = 3;
	//屏幕分辨率的提示
	public static final int DIALOG_SCREEN_MIN = 4;
	//下载的提示
	public static final int DIALOG_DOWNLOAD_ERROR = 5;
	//运行库安装失败的提示
	public static final int DIALOG_RUNTIME_ERROR = 6;
	//SD卡容量不足的提示
	public static final int DIALOG_NOT_ENOUGH_SPACE = 7;
	/**
	 * Keys of the JSON reply that UpdateSelfTask reads: a boolean under "update" and, when it is
	 * true, a "data" object that holds "version" and "url".
	 */
	public static final String UPDATE_KEY = "update";
	public static final String UPDATE_SELF_DATA_KEY = "data";
	public static final String UPDATE_LINK_KEY = "url";
	public static final String UPDATE_SELF_VERSION = "version";
	/**
	 * Stored under SHARE_SO_VERSION only after every library entry has been extracted. If an
	 * existing libCore.so is found but the stored value differs (default 0), the libraries are
	 * downloaded again.
	 */
	public static final int SO_SUCCESS_VERSION = 1;
	/**
	 * Attribute names that VeryfiHandler looks for on any element of the version XML.
	 */
	public static final String CHECKSUM_KEY = "checksum";
	public static final String AIR_LINK_KEY = "airlink";
	public static final String AIR_SO_KEY = "airsolink";
	
	//下载执行的标志，代表对游戏资源包的下载
	public static final int DOWNLOAD_PROCESS_XML = 0;
	/**
	 * The only mode in which DownLoadTask downloads anything. DOWNLOAD_PROCESS_XML just returns
	 * true.
	 */
	public static final int DOWNLOAD_ZIP_XML = 1;
	/**
	 * A progress value above this is sent after a download completes, for example FULL_ARG + 1 =
	 * 101. It switches the label to the loading hint and fills the bar.
	 */
	public static final float FULL_ARG = 100;
	/**
	 * Marks the unused slot of the two-value progress array. Index 0 is the percent and index 1 is
	 * the speed, and a slot holding NULL_ARG is left untouched on screen.
	 */
	public static final float NULL_ARG = -1f;
	
	
	
	//安装失败没有运行库
	public static final int RUNTIME_STATE_SO = 0;
	//运行库安装的状态，安装运行库的APK，提升用户安装运行库
	public static final int RUNTIME_STATE_APK = 1;
	//安装成功
	public static final int RUNTIME_STATE_SUCCESS = 2;
	//SharedPreferences相关的键
	public static final String SHARE_NAME = "version_share";
	/**
	 * SharedPreferences keys for the installed game package version, its link, and the
	 * native-library success flag.
	 */
	public static final String SHARE_VERSION_KEY = "ver";
	public static final String SHARE_LINK_KEY = "link";
	public static final String SHARE_SO_VERSION = "so_version";
	
	//运行库的状态
	public static int environmentState;
	
	public static final String fvalueKey = "fvalue";
	
	//xml解析的串行化数据
	public XmlSerializer xmlSerializer = null;
	//xml解析的string数据
	public StringWriter xmlWriter;
	//配置文件的压缩文件名
	public String configEntryName;
	//解析的Entry名
	ArrayList<String> entryNames;
	//SharedPreferences 引用
	SharedPreferences sharedPreferences;
	//加载的进度
	TextView loadingTextView;
	//加载的速度
	TextView speedTextView;
	//加载的进度条
	private ProgressBar loadProgressBar;
	//加载的控制
	private LinearLayout loadingLayout;
	//下载的百分比
	int  percent = 0;
	//是否安装过自己
	private boolean installSelfApk = false;
	//是否安装演示的运行库
	private boolean installRuntimeApk = false;
	/**
	 * Lets background threads, download callbacks and the SAX parser raise a dialog: showDialog
	 * always runs on the main thread. The Activity caches a managed dialog per id after
	 * onCreateDialog first builds it.
	 */
	Handler dialogHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			showDialog(msg.what);
			super.handleMessage(msg);
		}
		
	};
	
	
	// 检测是否安装运行库
	public Handler startUpdateRuntimeHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Checks only that a library file exists at a fixed path. If it is present, the
			// runtime download is skipped entirely.
			if (hasInnerLib())// 安装了so库
			{
				fileLoadHandler.sendEmptyMessage(0);
			} else {// 加载so库
				// Starts with the native-library path. If writing to the private directory fails,
				// onPostExecute switches to the APK path.
				new UpdateRuntimeTask().execute(RUNTIME_STATE_SO);
			}
		}
	};
	
	
	
	//检测游戏资源是否已经加载
	public Handler fileLoadHandler = new Handler() {
		// Decides between launching the game and downloading the package. For example, stored "3"
		// with remote "4" downloads. Remote "4" with stored "4" launches AppEntry if mjcq.zip
		// exists and downloads otherwise. A missing remote version uses whatever package is on
		// storage.
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The empty default never equals a non-empty remote version, so the first run always
			// downloads.
			String currentVersion = sharedPreferences.getString(SHARE_VERSION_KEY, "");
			File game_file = new File(AppEntryConst.FILE_PATH+"mjcq.zip");
			// remoteVersion stays null when the XML had no "ver" attribute.
			if (remoteVersion != null && !remoteVersion.equals("")) {
				// 需要替换远程的版本
				if (!remoteVersion.equals(currentVersion)) {
					Log.d(LOGTAG, "remoteVersion is new version than currentversion");
					new DownLoadTask().execute(DOWNLOAD_ZIP_XML);
				} else {
					Log.d(LOGTAG, "currentversion is newest version");
					// 没有进行过加载操作
					if (game_file.exists()) {
						// Sends the "1002" report, the code DownLoadTask also uses, opening and
						// closing it at once because no download happens.
						LoadReportMgr reportMgr = new LoadReportMgr(VerifyActivity.this, "1002");
						reportMgr.start();
						reportMgr.terminal();
						Intent intent = new Intent();
						intent.setClass(VerifyActivity.this, AppEntry.class);
						startActivity(intent);
						// Finishing removes this screen from the back stack, so Back from the game
						// does not return here.
						finish();
					} else {
						new DownLoadTask().execute(DOWNLOAD_ZIP_XML);
					}

				}
			} else {
				Log.d(LOGTAG, "remoteVersion is invalid data");
				// 远程版本号无用
				if (game_file.exists()) {
					LoadReportMgr reportMgr = new LoadReportMgr(VerifyActivity.this, "1002");
					reportMgr.start();
					reportMgr.terminal();
					Intent intent = new Intent();
					intent.setClass(VerifyActivity.this, AppEntry.class);
					startActivity(intent);
					finish();
				} else {
					new DownLoadTask().execute(DOWNLOAD_ZIP_XML);
				}
			}
		}
	};

	
	
	/**
	 * Runs only once a usable network is confirmed, either Wi-Fi directly or mobile data after the
	 * user chose to continue in the 3G dialog.
	 */
	Handler checkScreenHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
				DisplayMetrics dm = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(dm);
				int width = dm.widthPixels;
				int height = dm.heightPixels;
				Log.d(LOGTAG, "width = "+width+";height = "+height);
				// Uses the metrics of the current orientation. For example, 854x480 passes, while
				// a portrait 480x800 fails because the width is under 800. A failing screen only
				// warns: the dialog's button still starts UpdateSelfTask.
				if (width < 800 || height < 480) {
					dialogHandler.sendEmptyMessage(DIALOG_SCREEN_MIN);
				}else{
					new UpdateSelfTask().execute();
				}
		}
	};
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Base directory on external storage for every downloaded file. It ends with a slash
		// because all tasks append bare file names such as "mjcq.zip".
		AppEntryConst.FILE_PATH = Environment.getExternalStorageDirectory() + "/rrgamemjcq"+RenRenGamesKitUtil.getF(this ) + "/";
		MultiDownLoadManager.getInstance();

		// Must run before any getId call below. getId resolves strings such as
		// "layout.verify_activity" against the given R class.
		ResourceIdManager.getInstance().init(getPackageName() + ".R");
		entryNames = new ArrayList<String>();
		
		setContentView(ResourceIdManager.getInstance().getId("layout.verify_activity"));
		loadingTextView = (TextView)findViewById(ResourceIdManager.getInstance().getId("id.hint"));
		speedTextView = (TextView)findViewById(ResourceIdManager.getInstance().getId("id.speed_hint"));
		loadProgressBar = (ProgressBar)findViewById(ResourceIdManager.getInstance().getId("id.loadProgressbar"));
		loadingLayout = (LinearLayout)findViewById(ResourceIdManager.getInstance().getId("id.loadinglayout"));
		sharedPreferences = getSharedPreferences(SHARE_NAME, MODE_PRIVATE);
		
		// Without mounted storage only the dialog appears. Its button finishes the activity, so no
		// task is ever started.
		if(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			//没有SD卡
			Log.d(LOGTAG, "no sdcard");
			dialogHandler.sendEmptyMessage(DIALOG_SDCARD_ERROR);
		} else {
			//有SD卡
			int netState = HttpHelp.getInstance(getApplicationContext()).checkNetState();
			// HttpHelp returns 0 for no connection, 1 for mobile data and 2 for Wi-Fi. Any other
			// value starts nothing and leaves the screen idle.
			switch (netState) {
			//网络环境不可用
			case 0:
				Log.d(LOGTAG, "NETWORK_UNCONNECTED");
				dialogHandler.sendEmptyMessage(DIALOG_NET_ERROR);
				break;
			case 1:
				//3G网络
				Log.d(LOGTAG, "connect NETWORK_3G_2G");
				dialogHandler.sendEmptyMessage(DIALOG_3G_HINT);
				break;
			case 2:
				//WIFI网络
				Log.d(LOGTAG, "connect NETWORK_WIFI");
				checkScreenHandler.sendEmptyMessage(0);
				break;

			default:
				break;
			}
		}
	}
	
	
	 @Override
	    protected void onResume() {
	    	super.onResume();
	    	// installSelfApk was set right after the system installer was launched. On return,
	    	// AppEntry starts whether or not the user installed the update, and the flag is then
	    	// cleared.
	    	if (installSelfApk) {
				Intent intent = new Intent();
				intent.setClass(VerifyActivity.this, AppEntry.class);
				startActivity(intent);
				finish();
				installSelfApk = false;
			}
			// Re-entering the APK state after the runtime installer returns: if the package is now
			// installed it reports UPDATE_RUNTIME_INSTALLED, otherwise it offers the saved APK
			// again.
			if (installRuntimeApk) {
				new UpdateRuntimeTask().execute(RUNTIME_STATE_APK);
				installRuntimeApk = false;
			}
	    }
	    
	    @Override
	    protected void onStart() {
	    	super.onStart();
	    	// Starts the analytics session for this activity, tagging the user with the device
	    	// IMEI.
	    	FlurryAgent.setUserId(RenRenGamesKitUtil.getIMEI(this));
	    	FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	    }

	public TextView getLoadingTextView() {
		return loadingTextView;
	}

	
	public Handler getDialogHandler() {
		return dialogHandler;
	}

	public ProgressBar getLoadProgressBar() {
		return loadProgressBar;
	}
	
	public LinearLayout getLoadingLayout() {
		return loadingLayout;
	}

	/**
	 * Builds every dialog by id. All of them are non-cancelable, so the user must press a button
	 * to move on or quit. Button labels are looked up on each call, even those the chosen dialog
	 * does not use.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		String noSdCardHint = getString(ResourceIdManager.getInstance().getId("string.no_sdcard_hint"));
		String notEnoughSpaceHint = getString(ResourceIdManager.getInstance().getId("string.not_enough_space_hint"));
		String confirmMsg = getString(ResourceIdManager.getInstance().getId("string.confirm_msg"));
		//no NetWork
		String network_error_hint = getString(ResourceIdManager.getInstance().getId("string.network_error_hint"));
		
		String network_3g_hint = getString(ResourceIdManager.getInstance().getId("string.network_3g_hint"));
		
		//继续下载
		String continue_download = getString(ResourceIdManager.getInstance().getId("string.continue_download"));
		
		//切换网络
		String change_network = getString(ResourceIdManager.getInstance().getId("string.change_network"));
		//分辨率
		String screenHint = getString(ResourceIdManager.getInstance().getId("string.screen_hint"));
		//继续游戏
		String continueBtn = getString(ResourceIdManager.getInstance().getId("string.continue_btn"));
		//loadding try again
		String downloadError = getString(ResourceIdManager.getInstance().getId("string.down_load_error"));
		//退出和继续
		String exitBtnMsg = getString(ResourceIdManager.getInstance().getId("string.exit_btn_msg"));
		String continueBtnMsg = getString(ResourceIdManager.getInstance().getId("string.continue_btn"));
		//运行库安装错误
		String runtimeHint = getString(ResourceIdManager.getInstance().getId("string.runtime_error_hint"));
		
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		switch (id) {
		case DIALOG_SDCARD_ERROR:
		// Both storage problems share one dialog and only the message differs. Confirming finishes
		// the activity.
		case DIALOG_NOT_ENOUGH_SPACE:
			//没有SD卡或SD卡容量不足的提示
			builder.setMessage(id == DIALOG_SDCARD_ERROR ? noSdCardHint : notEnoughSpaceHint)
			       .setCancelable(false)
			       .setPositiveButton(confirmMsg, new DialogInterface.OnClickListener() {
					
						@Override
						public void onClick(DialogInterface dialog, int which) {
						//结束进程
						VerifyActivity.this.finish();
					}
				});
			dialog = builder.create();
			break;
		case DIALOG_NET_ERROR:
			//NO NetWork
			builder.setMessage(network_error_hint)
			       .setCancelable(false)
			       .setPositiveButton(confirmMsg, new DialogInterface.OnClickListener() {
					
						@Override
						public void onClick(DialogInterface dialog, int which) {
						//结束进程
						VerifyActivity.this.finish();
					}
				});
			dialog = builder.create();
			break;
		case DIALOG_3G_HINT:
			builder.setMessage(network_3g_hint)
			       .setCancelable(false)
			       .setPositiveButton(continue_download, new DialogInterface.OnClickListener() {
					
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Continuing on mobile data joins the same path Wi-Fi takes in
							// onCreate.
							checkScreenHandler.sendEmptyMessage(0);
					}
				})
			.setNegativeButton(change_network, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent();
					// Opens the system Wi-Fi picker and finishes, so the user has to relaunch
					// after switching networks.
					intent.setAction("android.net.wifi.PICK_WIFI_NETWORK");
					startActivity(intent);
					finish();
				}
			});
			dialog = builder.create();
			break;
		case DIALOG_SCREEN_MIN:
			builder.setMessage(screenHint)
		    .setCancelable(false)
		    .setPositiveButton(continueBtn, new DialogInterface.OnClickListener() {
				
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The small-screen warning does not block: continuing starts the
						// self-update check as the normal path would.
						new UpdateSelfTask().execute();
					}
			});
			dialog = builder.create();
			break;
		case DIALOG_DOWNLOAD_ERROR:
			builder.setMessage(downloadError)
			       .setCancelable(false)
			       .setPositiveButton(continueBtnMsg, new DialogInterface.OnClickListener() {
			    	   @Override
				    		public void onClick(DialogInterface dialog, int which) {
				    			//重新下载
				    			new DownLoadTask().execute(DOWNLOAD_ZIP_XML);
				    			Log.d(LOGTAG, "the file not exist download again");
				    		}
			    	   
			        })
			        .setNegativeButton(exitBtnMsg, new DialogInterface.OnClickListener() {
				    	   @Override
				    		public void onClick(DialogInterface dialog, int which) {
				    			//退出游戏
				    			VerifyActivity.this.finish();
				    			Log.d(LOGTAG, "the file not exist finish the application");
				    		}
				    	   
				        });
			dialog = builder.create();
			break;
		case DIALOG_RUNTIME_ERROR:
			builder.setMessage(runtimeHint)
			        .setCancelable(false)
			        .setPositiveButton(continueBtnMsg, new DialogInterface.OnClickListener() {
			    	   @Override
				    		public void onClick(DialogInterface dialog, int which) {
			    		   //执行重新安装运行库的操作
				    			new UpdateRuntimeTask().execute(RUNTIME_STATE_SO);
				    		}
			    	   
			        }).setNegativeButton(exitBtnMsg, new DialogInterface.OnClickListener() {
				    	   @Override
				    		public void onClick(DialogInterface dialog, int which) {
				    			//退出游戏
				    			VerifyActivity.this.finish();
				    			Log.d(LOGTAG, "runtime erorr finish the app");
				    		}
				    	   
				        });
			dialog = builder.create();
			break;
		
		default:
			// Ids not handled here go to the Activity default.
			dialog = super.onCreateDialog(id);
			break;
		}
		
		
		return dialog;
		
	}
	
	
	/**
	 * getPackageInfo throws NameNotFoundException when the package is absent, so the flag stays
	 * false in that case. Flag 0 requests only basic package info.
	 */
	public boolean isApkInstalled(String packageName) {
	    	boolean installed = false;
			PackageInfo packageInfo = null;  
	
	        try {  
	            packageInfo = getPackageManager().getPackageInfo(packageName, 0);  
	        } catch (PackageManager.NameNotFoundException e) {  
	        	packageInfo   =   null;    
	        	e.printStackTrace();  
	        }
	        if (packageInfo == null) {  
	        	Log.d(LOGTAG, packageName +" 没有安装");
	        } else {  
	        	Log.d(LOGTAG, packageName +" 已经安装安装");
	        	installed = true;
	        }
	        return installed;
	}
    
    
    /**
     * True only when the file exists and the package manager can parse it as an archive. A partly
     * downloaded or corrupt APK yields null info and false. Nothing is installed here.
     */
    public boolean isApkCanRun(String path) {
    	boolean canRun = false;
    	File file = new File(path);
    	if (file.exists()) {
    		PackageInfo packageInfo = getPackageManager().getPackageArchiveInfo(path, PackageManager.GET_ACTIVITIES); 
        	if (packageInfo != null) {
        		canRun = true;
        	}
		} 
    	
        return canRun;
    }
    
    
    /**
     * Tests only that the library file exists in the runtime package's private data directory. Its
     * version and contents are not checked.
     */
    public boolean hasInnerLib() {
    	String ARM_PATH = "/data/data/com.adobe.air/lib/libCore.so";
    	File libCore = new File(ARM_PATH);
    	
    	boolean canRun = false;
    	if (libCore.exists()) {
    		canRun = true;
    		Log.d(LOGTAG, "GetNativeLibraryPath = "+ARM_PATH);
    	} 
    	return canRun;
    }
    
	
	/**
	 * 检测运行库的问题，如没有找到运行库或者运行库有问题
	 *
	 */
	class UpdateRuntimeTask extends AsyncTask<Integer, Float, Integer> implements ProgressCallBack{
		/**
		 * 安装运行库的APK
		 */
		 public static final int UPDATE_RUNTIME_INSTALL_APK = 1;
		 /**
		  * 安装运行库的过程中出现了错误,如没有读写权限
		  */
		 public static final int UPDATE_RUNTIME_EXCEPTION = 2;
		 /**
		  * Results of doInBackground handled by onPostExecute. UPDATE_RUNTIME_UNHANDLE means a
		  * download was started, and downFinished takes over the flow.
		  */
		 public static final int UPDATE_RUNTIME_NO_PERMISSION = 3;
		 public static final int UPDATE_RUNTIME_INSTALLED = 4;
		 public static final int UPDATE_RUNTIME_UNHANDLE = 5;
		 /**
		  * The app's private data directory. Extracted libraries go here, and an empty libCore.so
		  * is created here as a write test.
		  */
		 String store_url;
		 String checkMsg;
		 String updateMsg;
		 String loading_hint;
		 String speedStr;
		 /**
		  * Report opened in doInBackground and closed when the runtime step ends; updateProgress
		  * also feeds it percentages.
		  */
		 LoadReportMgr loadReportMgr;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			//私有库存存路径列表
			store_url = "/data/data/"+getPackageName()+"/";
			// Label strings are read here on the UI thread and reused by onProgressUpdate.
			checkMsg = getString(ResourceIdManager.getInstance().getId("string.check_runtime_version"));
			updateMsg = getString(ResourceIdManager.getInstance().getId("string.update_runtime_version"));
			loading_hint = getString(ResourceIdManager.getInstance().getId("string.loading_resource"));
			speedStr = getString(ResourceIdManager.getInstance().getId("string.loading_speed"));
			loadingTextView.setText(checkMsg);
			loadingLayout.setVisibility(View.VISIBLE);
			loadProgressBar.setProgress(0);
			// Runtime installation reports under code "1001".
			loadReportMgr = new LoadReportMgr(VerifyActivity.this, "1001");
		}
		@Override
		protected void onProgressUpdate(Float... values) {
			super.onProgressUpdate(values);
			// Each call carries progress in slot 0 and speed in slot 1. A slot equal to NULL_ARG
			// leaves its view unchanged.
			if (values[0] != NULL_ARG) {
				// Only the post-download value FULL_ARG + 1 gets here. It fills the bar and swaps
				// the label to the loading hint while extraction runs.
				if (values[0] > FULL_ARG) {
					loadProgressBar.setProgress((int)FULL_ARG);
					loadingTextView.setText(loading_hint);
					speedTextView.setText("");
				}else{
					// The float is turned into text before formatting, so 42.5 is shown as "42.5"
					// inside the update message.
					loadingTextView.setText(String.format(updateMsg, values[0]+""));
					loadProgressBar.setProgress(values[0].intValue());
				}
			}
			if (values[1] != NULL_ARG) {
				speedTextView.setText(String.format(speedStr, values[1]+""));
			}
		}
		
		
		@Override
		protected Integer doInBackground(Integer... params) {
			// A task started without a state cannot pick a branch, so it reports an exception and
			// the runtime error dialog appears.
			if (params.length < 1) {
				return UPDATE_RUNTIME_EXCEPTION;
			}
			
			// environmentState is static because downFinished is called later by the download
			// manager and must know which branch started the download.
			environmentState = params[0];
			loadReportMgr.start();
			switch (environmentState) {
			case RUNTIME_STATE_APK:
				//看看air的安装版本是否正确,需要更新
				if(airLink != null && !airLink.equals("")) {
					
					//如果已经安装了AIR,直接读取so库
					if (isApkInstalled("com.adobe.air")) {
						// A runtime that is already installed skips the download and goes straight
						// to the package check in onPostExecute.
						return UPDATE_RUNTIME_INSTALLED;
					}
					
					File fileParent = new File(AppEntryConst.FILE_PATH);
					Log.d(LOGTAG, "SAVE_PATH = " + AppEntryConst.FILE_PATH);
					if (!fileParent.exists()) {
						// mkdir creates only the last directory level, which is enough because its
						// parent is the external storage root.
						boolean status = fileParent.mkdir();
						Log.d(LOGTAG, "mkdir  "+status);
					}
					String airFileName = "Runtime.apk";
					File airFile = new File(AppEntryConst.FILE_PATH, airFileName);
					if (airFile.exists()) {
						// A saved Runtime.apk that still parses is reused. One that does not parse
						// is deleted and downloaded again.
						if (isApkCanRun(airFile.getAbsolutePath())) {
							return UPDATE_RUNTIME_INSTALL_APK;
						}else{
							//文件不能运行
							airFile.delete();
						}
					}
						
					// The download runs with this task as callback, and progress arrives through
					// updateProgress and updateSpeed. Returning UNHANDLE leaves onPostExecute idle
					// until downFinished runs.
					MultiDownLoadManager.getInstance().downFile(airLink, airFile.getAbsolutePath(), this);

					return UPDATE_RUNTIME_UNHANDLE;
				}else{
					return UPDATE_RUNTIME_EXCEPTION;
				}
			case RUNTIME_STATE_SO:
				//获得so版本是否正常，需要更新
				if(airSoLink!=null && !airSoLink.equals("")) {
						//先由临时文件名下载下来，在转成正式的文件名
					File libDirFile = new File(store_url);
					if (!libDirFile.exists()) {
						libDirFile.mkdir();
					}
					// Creating this empty file tests write access to the private directory. An
					// IOException returns NO_PERMISSION, which makes onPostExecute switch to
					// installing the runtime APK.
					File zipFile = new File(store_url, "libCore.so");
					if (!zipFile.exists()) {
						try {
							zipFile.createNewFile();
						} catch (IOException e) {
							e.printStackTrace();
							return UPDATE_RUNTIME_NO_PERMISSION;
						}
					}else{
						// An existing file together with the success flag means a previous
						// extraction completed. Without the flag, for example after an interrupted
						// extraction, everything is downloaded again.
						int so_version = sharedPreferences.getInt(SHARE_SO_VERSION, 0);
						if (so_version == SO_SUCCESS_VERSION) {
							return UPDATE_RUNTIME_INSTALLED;
						}
					}
					// The archive is saved under a .tmp name on external storage. downFinished
					// renames it only after its MD5 matches.
					MultiDownLoadManager.getInstance().downFile(airSoLink, AppEntryConst.FILE_PATH+"armb.zip"+".tmp", this);
					return UPDATE_RUNTIME_UNHANDLE;
				}else{
					return UPDATE_RUNTIME_EXCEPTION;
				}
			default:
				// Any other state does nothing, and no dialog appears.
				return UPDATE_RUNTIME_UNHANDLE;
			}
		}

		
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			switch (result) {
			// Hands the saved APK to the system installer through ACTION_VIEW with the package
			// MIME type. installRuntimeApk makes onResume re-check afterwards.
			case UPDATE_RUNTIME_INSTALL_APK:
				loadReportMgr.terminal();
				File installFile = new File(AppEntryConst.FILE_PATH+"Runtime.apk");
				//安装文件
				if (isApkCanRun(installFile.getAbsolutePath())) {
					Log.d(LOGTAG, "has the runtime apk in sdcard");
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.fromFile(installFile),
					        "application/vnd.android.package-archive");
					startActivity(intent);
					installRuntimeApk = true;	
				}
				break;
			case UPDATE_RUNTIME_INSTALLED:
				loadReportMgr.terminal();
				fileLoadHandler.sendEmptyMessage(0);
				break;
			// Without write access to the private directory, the task falls back to installing the
			// runtime as an APK.
			case UPDATE_RUNTIME_NO_PERMISSION:
				new UpdateRuntimeTask().execute(RUNTIME_STATE_APK);
				break;
			case UPDATE_RUNTIME_EXCEPTION:
				dialogHandler.sendEmptyMessage(DIALOG_RUNTIME_ERROR);
				break;
			// UNHANDLE (a download in progress) and unknown results do nothing here.
			default:
				break;
			}
		}

		@Override
		public void updateProgress(float percent) {
			// Called by the download manager. It updates only the percent slot and forwards the
			// whole-number percent to the report.
			publishProgress(percent, NULL_ARG);
			loadReportMgr.update((int)percent);
		}


		@Override
		public void updateSpeed(float speed) {
			publishProgress(NULL_ARG, speed);
		}

		/**
		 * Only a successful download in a handled state returns early. Every other result,
		 * including an APK that does not parse, ends at the runtime error dialog below.
		 */
		@Override
		public void downFinished(int result) {
			Log.d(LOGTAG, "下载运行环境结束，状态：" + result);
			if (result == MultiDownLoadManager.DOWN_LOAD_SUCCESS) {
				loadReportMgr.terminal();
				switch (environmentState) {
				case RUNTIME_STATE_SO:
					//0.下载so库结束
					publishProgress(FULL_ARG + 1, NULL_ARG);
					String airSOFileName;
					airSOFileName = AppEntryConst.FILE_PATH+"armb.zip"+".tmp";
					// Compares the temp file's MD5 with airSoCheckSum from the XML. A null hash or
					// a missing checksum never matches.
					String downFileStr = RenRenGamesKitMD5Util.getMD5Hash(airSOFileName);
					File targetfile = new File( AppEntryConst.FILE_PATH+"armb.zip");
					if (downFileStr != null && downFileStr.equals(airSoCheckSum)) {
						// The old archive is deleted first because File.renameTo is not guaranteed
						// to replace an existing target.
						if (targetfile.exists()) {
							targetfile.delete();
						}
						File tempfile = new File(airSOFileName);
						tempfile.renameTo(targetfile);
					}else{
						Log.d(LOGTAG, "下载的游戏资源MD5不正确");
						// On a checksum mismatch, an archive from an earlier run is extracted
						// instead. Only when none exists does the error dialog appear.
						if (!targetfile.exists()) {
							dialogHandler.sendEmptyMessage(DIALOG_RUNTIME_ERROR);
							return;
						}else{
							Log.d(LOGTAG, "下载的临时文件不正确,使用存在的旧资源包");
						}
					}
					//解压
					
					try (ZipFile zipFile = new ZipFile( AppEntryConst.FILE_PATH+"armb.zip")) {
						// Canonical directory path with a trailing separator. Every extracted path
						// must start with it.
						String libDirPath = new File(store_url).getCanonicalPath() + File.separator;
						Enumeration<? extends ZipEntry> entries = zipFile.entries();
						while (entries.hasMoreElements()) {
							ZipEntry entry = entries.nextElement();
							// Drops everything up to the first slash, so "lib/libCore.so" becomes
							// "libCore.so". A name without a slash gives indexOf -1 + 1 = 0 and
							// keeps the whole name.
							String libName = entry.getName().substring(entry.getName().indexOf("/")+1);
							// Skips entries whose resolved path leaves store_url, for example a
							// name such as "x/../../other", so files are written only inside the
							// library directory.
							if (!new File(store_url, libName).getCanonicalPath().startsWith(libDirPath)) {
								Log.d(LOGTAG, "skip zip entry " + entry.getName());
								continue;
							}
							// Gives HttpHelp.downLoadFile the entry's stream and the target path
							// under store_url for each library.
							HttpHelp.getInstance(getApplicationContext()).downLoadFile(zipFile.getInputStream(entry),store_url+libName);
						}
						
					} catch (IOException e) {
						// Any I/O error stops before the success flag is written, so the next run
						// downloads and extracts again.
						dialogHandler.sendEmptyMessage(DIALOG_RUNTIME_ERROR);
						e.printStackTrace();
						return;
					}

					//下载成功，将版本改为成功
					SharedPreferences.Editor  editor = sharedPreferences.edit();
					editor.putInt(SHARE_SO_VERSION, SO_SUCCESS_VERSION);
					editor.commit();
					//转到主界面loadding
					fileLoadHandler.sendEmptyMessage(0);
					return;
				// After the APK download, a parsable file goes to the installer. Otherwise
				// execution falls into default and on to the error dialog.
				case RUNTIME_STATE_APK:
					File installFile1 = new File(AppEntryConst.FILE_PATH+"Runtime.apk");
					//安装文件
					if (isApkCanRun(installFile1.getAbsolutePath())) {
						Log.d(LOGTAG, "has the runtime apk in sdcard");
						Intent intent1 = new Intent(Intent.ACTION_VIEW);
						intent1.setDataAndType(Uri.fromFile(installFile1),
						        "application/vnd.android.package-archive");
						startActivity(intent1);
						installRuntimeApk = true;	
						return;
					}
				default:
					break;
				}
			}
			dialogHandler.sendEmptyMessage(DIALOG_RUNTIME_ERROR);
		}
		
	}
	
	/**
	 * 自动更新APK的执行类
	 *
	 */
	class UpdateSelfTask extends AsyncTask<Void, Float, Boolean>implements ProgressCallBack {
		float speed;
		/**
		 * Set once a download has started, so onPostExecute leaves the outcome to downFinished.
		 */
		boolean skipPostExcute;
		String checkVersion;
		String updateSelf;
		String speedHint;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			 checkVersion = getString(ResourceIdManager.getInstance().getId("string.check_self_version"));
			 updateSelf = getString(ResourceIdManager.getInstance().getId("string.update_self_msg"));
			 speedHint = getString(ResourceIdManager.getInstance().getId("string.loading_speed"));
			loadingTextView.setText(checkVersion);
			loadingLayout.setVisibility(View.VISIBLE);
			loadProgressBar.setProgress(0);
			
		}
		
		
		@Override
		protected void onProgressUpdate(Float... values) {
			super.onProgressUpdate(values);
			if (values[0] != NULL_ARG) {
				loadingTextView.setText(String.format(updateSelf, values[0]+""));
				loadProgressBar.setProgress(values[0].intValue());
			}
			if (values[1] != NULL_ARG) {
				speedTextView.setText(String.format(speedHint, values[1]+""));
			}
		}


		@Override
		protected Boolean doInBackground(Void... arg0) {
			
			// Sends the fvalue report before the version check, whatever the check's outcome.
			String fvalue = getString(ResourceIdManager.getInstance().getId("string.fvalue"));
			LoadReportMgr.report(VerifyActivity.this, fvalue);
			
			//获得地址
			int update_self_res_id = ResourceIdManager.getInstance().getId("string.update_self_url");
			int gameid_res_id = ResourceIdManager.getInstance().getId("string.gameid");
			PackageManager pm = getPackageManager();
			PackageInfo info;
			int currentVersion  = 0;
			try {
				info = pm.getPackageInfo(getPackageName(), 0);
				currentVersion = info.versionCode;
				Log.d(LOGTAG, "currentVersion ="+currentVersion);
				File updateFile = new File(AppEntryConst.FILE_PATH);
				// Makes sure the download directory exists before update.apk may be written to it.
				if(!updateFile.exists()) {
					updateFile.mkdir();
				}
				JSONObject jobj = HttpHelp.getInstance(getApplicationContext()).commonGetUrlRequest(
						update_self_res_id, new String[]{
						getString(gameid_res_id),currentVersion+""});
				// A null reply falls through to the final null return, which onPostExecute shows
				// as the network error dialog.
				if (jobj == null) {
					Log.d(LOGTAG, "get update apk message is wrong in UpdateSelfTask");
				}else{
					// A missing "update" key throws JSONException, which is caught and also ends
					// in a null result.
					boolean isUpdate = jobj.getBoolean(UPDATE_KEY);
					if (isUpdate) {
						boolean has_data_key = jobj.has(UPDATE_SELF_DATA_KEY);
						if (has_data_key) {
							JSONObject data_jobj = jobj.getJSONObject(UPDATE_SELF_DATA_KEY);
							if (data_jobj != null) {
								if (data_jobj.has(UPDATE_SELF_VERSION)) {
									if (data_jobj.has(UPDATE_LINK_KEY)) {
										// The remote version is compared with the versionCode
										// inside a previously downloaded update.apk.
										int remoteVersion = Integer.parseInt(data_jobj.getString(UPDATE_SELF_VERSION));
										String url_string = data_jobj.getString(UPDATE_LINK_KEY);
										
										//下载APK文件
										
										//设置的下载目录
										File file = new File(AppEntryConst.FILE_PATH+"update.apk");
								     	//如果已经存在了APK，看看能否运行，不能执行下载操作
										if (file.exists()) {
											// Reuses a saved update.apk with a matching version.
											// For example, a saved 5 against remote 5 returns true
											// without downloading, while a saved 4 is deleted and
											// downloaded again.
											PackageInfo sdPackInfo = pm.getPackageArchiveInfo(AppEntryConst.FILE_PATH+"update.apk", PackageManager.GET_ACTIVITIES); 
											int sdVersionCode = 0;  
									    	
									    	// An unparsable archive keeps sdVersionCode at 0, so
									    	// it never matches and is replaced.
									    	if(sdPackInfo != null) {
									        sdVersionCode = sdPackInfo.versionCode; 
									    	} 
									    	//再次清除同名的文件，执行下载
									    	if (sdVersionCode == remoteVersion) {
												return true;
											}else{
												file.delete();
											}
										}
										// The download continues in the background, and
										// downFinished launches the installer. Returning true with
										// skipPostExcute set keeps onPostExecute from acting too.
										MultiDownLoadManager downLoadManager = MultiDownLoadManager.getInstance();
										downLoadManager.downFile(url_string, file.getAbsolutePath(),this);
										Log.d(LOGTAG, "download apk success");
										skipPostExcute = true;
										return true;
									}
								}
							}
						}
					}else{
						Log.d(LOGTAG, "isUpdate ="+isUpdate);
						// No update is needed: onPostExecute starts VeryfyTask, the next step of
						// the launch sequence.
						return false;
					}
				}
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			} catch (HttpHelp.KukaException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
				Log.d(LOGTAG, "UpdateSelfTask JSONException");
			}
			// Reached on caught exceptions and when "data", "version" or "url" is missing.
			// onPostExecute treats null as a network error.
			return null;
		}
		
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// After a download has started, downFinished owns the result, so nothing is done here.
			if (!skipPostExcute) {
				speedTextView.setText("");
				if (result == null) {
					showDialog(DIALOG_NET_ERROR);
				}else if (result) {
					// true without a download means the saved update.apk already matches the
					// remote version, so it is installed directly.
					File installFile = new File(AppEntryConst.FILE_PATH+"update.apk");
					//安装文件
					if (installFile.exists()) {
						Log.d(LOGTAG, "has the runtime apk in sdcard");
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setDataAndType(Uri.fromFile(installFile),
						        "application/vnd.android.package-archive");
						startActivity(intent);
						installSelfApk = true;
					}
				}else {
					Log.d(LOGTAG, "not need update apk begin veryfyTask");
					// Continues to the version XML, which in turn triggers the runtime and package
					// checks.
					new VeryfyTask().execute();
				}
			}
		}


		@Override
		public void updateProgress(float percent) {
			publishProgress(percent,NULL_ARG);
		}


		@Override
		public void updateSpeed(float speed) {
			publishProgress(NULL_ARG, speed);
		}


		/**
		 * A download error shows the network dialog. On success a parsable APK goes to the
		 * installer. Other result codes and an unparsable file do nothing, which leaves the screen
		 * idle.
		 */
		@Override
		public void downFinished(int result) {
					switch (result) {
					case MultiDownLoadManager.DOWN_LOAD_ERROR:
						dialogHandler.sendEmptyMessage(DIALOG_NET_ERROR);
						break;
					case MultiDownLoadManager.DOWN_LOAD_SUCCESS:
						File installFile = new File(AppEntryConst.FILE_PATH+"update.apk");
						//安装文件
						if (isApkCanRun(installFile.getAbsolutePath())) {
							Log.d(LOGTAG, "has the runtime apk in sdcard");
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setDataAndType(Uri.fromFile(installFile),
							        "application/vnd.android.package-archive");
							startActivity(intent);
							installSelfApk = true;	
						}
						return;
					default:
						break;
					}
		}
	}
	
	/**
	 * 下载游戏资源的执行类
	 *
	 */
	class DownLoadTask extends AsyncTask<Integer, Float, Boolean> implements ProgressCallBack{
		/**
		 * Saved so downFinished, which runs later, knows which mode started the download.
		 */
		public int downloadState;
		String download_progress_hint;
		String loading_hint;
		String speedStr;
		LoadReportMgr loadReportMgr;
		@Override
		protected void onPreExecute() {
			download_progress_hint = getString(ResourceIdManager.getInstance().getId("string.download_progress_hint"));
			loading_hint = getString(ResourceIdManager.getInstance().getId("string.loading_resource"));
			speedStr = getString(ResourceIdManager.getInstance().getId("string.loading_speed"));
			System.out.println("s="+download_progress_hint);
			loadingTextView.setText(String.format(download_progress_hint, "0"));
			loadingLayout.setVisibility(View.VISIBLE);
			loadProgressBar.setProgress(0);
			// Package download reports under code "1002". The report opens just before downFile
			// and closes when the download succeeds.
			loadReportMgr = new LoadReportMgr(VerifyActivity.this, "1002");
		}
		@Override
		protected void onProgressUpdate(Float... values) {
			super.onProgressUpdate(values);
			if (values[0] != NULL_ARG) {
				// Only values above 100 reach this branch. It shows the loading hint and clears
				// the speed text.
				if (values[0] > FULL_ARG) {
					loadProgressBar.setProgress((int)FULL_ARG);
					loadingTextView.setText(loading_hint);
					speedTextView.setText("");
				}else{
					loadProgressBar.setProgress(values[0].intValue());
					loadingTextView.setText(String.format(download_progress_hint, values[0]+""));
				}
			}
			if (values[1] != NULL_ARG) {
				speedTextView.setText(String.format(speedStr, values[1]+""));
			}
		}
		
		@Override
		protected Boolean doInBackground(Integer... params) {
		 // Stays null when an exception is caught, which makes onPostExecute show the download
		 // error dialog.
		 Boolean status = null;
		try {
			downloadState = params[0];
			// Without a link from the version XML the task returns false. onPostExecute ignores
			// false, so no dialog and no download follow.
			if (remoteLink != null && !remoteLink.equals("")) {
				
				switch (downloadState) {
				case DOWNLOAD_PROCESS_XML:
					status = true;
					break;
				case DOWNLOAD_ZIP_XML:
					//创建SD卡上的存储文件
					File file = new File(AppEntryConst.FILE_PATH);
					Log.d(LOGTAG, "SAVE_PATH = " + AppEntryConst.FILE_PATH);
					if (!file.exists()) {
						boolean s = file.mkdir();
						Log.d(LOGTAG, "mkdir  "+s);
					}
					
					// The package is downloaded under a .tmp name. downFinished renames it to
					// mjcq.zip only after the checksum matches.
					File zipfile = new File(AppEntryConst.FILE_PATH+"mjcq.zip"+".tmp");
					if (!file.exists()) {
						file.createNewFile();
					}
					loadReportMgr.start();
					// A full storage card shows its own dialog. status is still set to true, so
					// onPostExecute adds no second dialog.
					int stateResult = MultiDownLoadManager.getInstance().downFile(remoteLink, zipfile.getAbsolutePath(),this);
					if (stateResult == MultiDownLoadManager.ERROR_SDCARD_NO_SPACE) {
						dialogHandler.sendEmptyMessage(DIALOG_NOT_ENOUGH_SPACE);
					}
					status = true;
				default:
					break;
				}
			}else{
				//没有找到远程配置文件的链接，直接返回
				return false;
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
			return status;
		}
		
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// Only null, from a caught exception, raises the retry dialog. true and false are left
			// alone.
			if (result == null) {
				showDialog(DIALOG_DOWNLOAD_ERROR);
			}
		}


		@Override
		public void updateProgress(float percent) {
			publishProgress(percent, NULL_ARG);
			loadReportMgr.update((int)percent);
		}


		@Override
		public void updateSpeed(float speed) {
			publishProgress(NULL_ARG, speed);
		}


		@Override
		public void downFinished(int result) {
			Log.d(LOGTAG, "游戏资源下载结束，状态为：" + result);
			if (result == MultiDownLoadManager.DOWN_LOAD_SUCCESS) {
				if (downloadState == DOWNLOAD_ZIP_XML) {
					loadReportMgr.terminal();
					String downFileStr = RenRenGamesKitMD5Util.getMD5Hash(AppEntryConst.FILE_PATH+"mjcq.zip"+".tmp");
					File targetfile = new File(AppEntryConst.FILE_PATH+"mjcq.zip");
					// remoteCheckSum comes from the "checksum" attribute next to the "link"
					// attribute. On a mismatch an earlier mjcq.zip is kept and used, and only when
					// none exists is the error dialog shown.
					if (downFileStr != null && downFileStr.equals(remoteCheckSum)) {
						if (targetfile.exists()) {
							targetfile.delete();
						}
						File tempfile = new File(AppEntryConst.FILE_PATH+"mjcq.zip"+".tmp");
						tempfile.renameTo(targetfile);
					}else{
						Log.d(LOGTAG, "下载的游戏资源MD5不正确");
						if (!targetfile.exists()) {
							dialogHandler.sendEmptyMessage(DIALOG_DOWNLOAD_ERROR);
							return;
						}else{
							Log.d(LOGTAG, "下载的临时文件不正确,使用存在的旧资源包");
						}
					}
					// Records the version and link that fileLoadHandler compares against on the
					// next launch, so a matching package is not downloaded again.
					SharedPreferences.Editor editor = sharedPreferences.edit();
					editor.putString(SHARE_VERSION_KEY, remoteVersion);
					editor.putString(SHARE_LINK_KEY, remoteLink);
					editor.commit();
					Log.d(LOGTAG, "保存游戏资源版本号成功");
					//开启
					Intent intent = new Intent();
					intent.setClass(VerifyActivity.this, AppEntry.class);
					startActivity(intent);
					finish();
					Log.d(LOGTAG, "开启游戏入口,结束版本更新程序");
				}
			}else{
				// Any result other than success offers a retry or exit through the download error
				// dialog.
				dialogHandler.sendEmptyMessage(DIALOG_DOWNLOAD_ERROR);
			}
			
		}
	}
	
	
	
	/**
	 * 解析XML文件的执行类
	 *
	 */
	class VeryfyTask extends AsyncTask<Integer, Integer, Boolean> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			String updateMsg = getString(ResourceIdManager.getInstance().getId("string.check_zip_version"));
			loadingTextView.setText(updateMsg);
			loadingLayout.setVisibility(View.VISIBLE);
			loadProgressBar.setProgress(0);
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			// The parser reads the version XML straight from the HTTP stream. VeryfiHandler fills
			// the activity fields while it reads.
			SAXParserFactory factory = SAXParserFactory.newInstance();
			try {
				SAXParser parser = factory.newSAXParser();
				XMLReader reader = parser.getXMLReader();
				// 不解析外部实体
				try {
					// Turns off external entities. A parser that rejects these features throws
					// SAXException, which is ignored, and parsing goes on with its defaults.
					reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
					reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (SAXException ignored) {
				}
				reader.setContentHandler(new VeryfiHandler());
				// The XML address is a string resource, so changing it needs no code change.
				String update_url = getString(ResourceIdManager.getInstance().getId("string.update_url"));
				URL url = new URL(update_url);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.connect();
				InputStream is = conn.getInputStream();
				InputSource inputSource = new InputSource(is);
				// Blocks this background thread until the document ends. VeryfiHandler.endDocument
				// then posts to startUpdateRuntimeHandler, whose work runs on the main thread.
				reader.parse(inputSource);
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
				// Null results become the network error dialog in onPostExecute.
				return null;
			} catch (SAXException e) {
				e.printStackTrace();
				return null;
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}

			// A successful parse needs nothing more here, because endDocument has already queued
			// the runtime check.
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			//检测文件的过程出现了错误
			if (result == null) {
				dialogHandler.sendEmptyMessage(DIALOG_NET_ERROR);
			}
		}
	}

	/**
	 * 打包的执行类
	 *
	 */
	class ZipFileTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			String hint = getString(ResourceIdManager.getInstance().getId("string.zip_msg"));
			loadingTextView.setText(hint);
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);

		}

		@Override
		protected Boolean doInBackground(Void... arg0) {
			try {

				// Both the package file and configEntryName must exist, otherwise nothing is
				// written and false is returned.
				File businessZipFile = new File(AppEntryConst.FILE_PATH + "mjcq.zip");
				if (!businessZipFile.exists()) {
					return false;
				}
				if (configEntryName == null) {
					return false;
				}
				// Opening the stream on mjcq.zip overwrites it, leaving a package with a single
				// entry: configEntryName holding the text of xmlWriter.
				ZipOutputStream zout = new ZipOutputStream( new FileOutputStream(businessZipFile));
				try {
					// 只存储当前的配置文件即可
					ZipEntry z = new ZipEntry(configEntryName);
					zout.putNextEntry(z);
					zout.write(xmlWriter.toString().getBytes());
					Log.d(LOGTAG, "zip in the file " + configEntryName);
				} finally {
					zout.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Reached after a write or after a caught exception. Only the two early false returns
			// skip recording the remote version and link.
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putString(SHARE_VERSION_KEY, remoteVersion);
			editor.putString(SHARE_LINK_KEY, remoteLink);
			editor.commit();
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// Starts AppEntry and finishes whatever doInBackground returned.
			Intent intent = new Intent();
			intent.setClass(VerifyActivity.this, AppEntry.class);
			startActivity(intent);
			finish();
		}

	}

	
	/**
	 * 解析版本信息配置文件的执行类
	 *
	 */
	class VeryfiHandler extends DefaultHandler {
		@Override
		public void startElement(String uri, String localName, String name,
				Attributes attributes) throws SAXException {
			super.startElement(uri, localName, name, attributes);
			// Every element's attributes are scanned, so a key repeated on a later element
			// overwrites the earlier value.
			for (int i = 0; i < attributes.getLength(); i++) {
				String key = attributes.getLocalName(i);
				String value = attributes.getValue(i);
				// 记录下远程的版本
				if (key.equals(SHARE_VERSION_KEY)) {
					remoteVersion = value;
					Log.d(LOGTAG, "remote version is "+remoteVersion);
				}
				// 记录下远程的游戏包地址
				if (key.equals(SHARE_LINK_KEY)) {
					remoteLink = value;
				}
				if (key.equals(AIR_LINK_KEY))
				{
					airLink = value;
				}
				if (key.equals(AIR_SO_KEY))
				{
					airSoLink = value;
				}
				// A checksum belongs to whichever link is the element's first attribute. For
				// example, <item link="..." checksum="a"/> sets remoteCheckSum and <item
				// airsolink="..." checksum="b"/> sets airSoCheckSum, so attribute order in the XML
				// matters.
				if (key.equals(CHECKSUM_KEY)) {
					if(attributes.getLocalName(0).equals(SHARE_LINK_KEY)){
						remoteCheckSum = value;
					}
					if(attributes.getLocalName(0).equals(AIR_SO_KEY)){
						airSoCheckSum = value;
					}
				}
			}
		}

		@Override
		public void endDocument() throws SAXException {
			super.endDocument();
			Log.d(LOGTAG, "完成游戏资源版本信息的解析 remoteVersion="+remoteVersion + ";remoteLink="+remoteLink);
			// Fires only when the whole document parsed without error. A parse failure skips it,
			// and VeryfyTask shows the network dialog instead.
			startUpdateRuntimeHandler.sendEmptyMessage(0);
		}
	}

}
