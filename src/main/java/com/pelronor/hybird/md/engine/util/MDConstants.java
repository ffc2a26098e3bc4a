/*
 * Holds the hybrid engine's process-wide state and string vocabulary in static members: names of
 * events that pages can listen for, HTTP method names, title-bar and orientation values, broadcast
 * action strings and bundle keys. It also holds mutable registries such as open webviews, open
 * databases, cookies, API permissions and the current activities. Two static blocks run once, when
 * the class is first loaded, and fill privacyIcons and SYSTEMEVENTES, so both are complete before
 * any reader sees them. Every non-final field starts empty, null, false or at a default value. It
 * holds only what other code assigns, so the order in which callers set and read these fields
 * matters.
 */
package com.pelronor.hybird.md.engine.util;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;

import com.pelronor.IWinClose;
import com.pelronor.ReWebview;
import com.pelronor.hybird.md.engine.entity.SplashEntity;
import com.pelronor.hybird.md.engine.webview.MDWebview;
import com.pelronor.hybird.md.engine.webview.ReBuildUrl;
import com.pelronor.hybird.md.engine.window.MDActivity;
import com.pelronor.mdmodule.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MDConstants {

	public static final String ENGINE_VERSION = "2.0.9_20170120_01";

	/**
	 * The three download states use the distinct ints 0, 1 and 2, so a single int can record
	 * exactly one state at a time.
	 */
	public static final int DOWNLOAD_ING = 0;
	public static final int DOWNLOAD_SUCCESS = 1;
	public static final int DOWNLOAD_FAILED = 2;



	/**
	 * Both hooks stay null until other code assigns them, so callers have to check for null before
	 * calling through them.
	 */
	public static ReBuildUrl reBuildUrl;
	public static ReWebview reWebview;

	/**
	 * These collections live for the whole process: an entry stays until it is removed, and a put
	 * with an existing key replaces the old value.
	 */
	public static Map<String, String> cookieMap = new HashMap<String, String>();
	public static Set<String> apiPermissSet = new HashSet<String>();
	/**
	 * apiPermissSet and apiPermissSetTime are separate collections, so adding a name to one does
	 * not update the other.
	 */
	public static Map<String, String> apiPermissSetTime = new HashMap<String, String>();

	/**------------ 加载器需要 ----------------**/

	public static List<SplashEntity> splashEntities = new ArrayList<SplashEntity>();
	public static Drawable splashDrawable = null;
	/**
	 * These static activity references stay null until set, and each keeps the last assigned
	 * instance until it is overwritten.
	 */
	public static MDActivity mActivity;
	public static FragmentActivity mFActivity;
	/**
	 * Maps upper-case permission group names to drawable resource ids. HashMap.get returns null
	 * for any other key, such as lower-case "camera", so callers that unbox the result need a
	 * known key.
	 */
	public static Map<String, Integer> privacyIcons = new HashMap<String, Integer>();

	public static String PERMISSCONTENT = "PERMISS_CONTENT";

	static {
		privacyIcons.put("CAMERA", R.drawable.pri_camera);
		privacyIcons.put("CONTACTS", R.drawable.pri_plist);
		privacyIcons.put("LOCATION", R.drawable.pri_location);
		privacyIcons.put("MICROPHONE", R.drawable.pri_microphone);
		privacyIcons.put("STORAGE", R.drawable.pri_ablum);
	}
	/**------------ 加载器需要 ----------------**/



	/**------------ 通用 ----------------**/
	public static List<MDWebview> webviewList = new ArrayList<MDWebview>();
	/**
	 * Maps a key to an SQLiteDatabase handle so the same database can be reused across calls; a
	 * put under an existing key replaces the stored handle.
	 */
	public static Map<String, SQLiteDatabase> dbMap = new HashMap<String, SQLiteDatabase>();
	public static IWinClose mIWinClose;
	/**------------ 通用 ----------------**/


	public static final String UMS_URL = "http://203.0.113.10:9089/md_count/index.php?/ums";

	/**------- 框架常量 键盘监听 -------**/
	public final static String SYS_EVENT_KEYBACK = "keyback"; // 物理-返回
	public final static String SYS_EVENT_KEYBOARDSHOW = "keyboardshow"; // 物理-键盘显示
	public final static String SYS_EVENT_KEYBOARDHIDE = "keyboardhide"; // 物理-键盘隐藏
	public final static String SYS_EVENT_KEYBMENU = "keymenu"; // 物理-菜单句柄
	public final static String SYS_EVENT_OFFLINE = "offline"; // 网络状态变为OFFLINE
																// 脱机
	public final static String SYS_EVENT_ONLINE = "online"; // 网络状态变为ONLINE 在线
	public final static String SYS_EVENT_PAUSE = "pause"; // 当应用程序重头跑到尾的，应用程序退到后台
	public final static String SYS_EVENT_RESUME = "resume"; // 从后台进入前台
	public final static String SYS_EVENT_FOREGROUD = "foreground"; // 当应用程序进入前台会触发该事件。
	public final static String SYS_EVENT_BACKGROUND = "background"; // 当应用程序进入后台会触发该事件。
	public final static String SYS_EVENT_SCROLLTOTOP = "scrolltotop"; // 当web页面滚动到顶端时触发
	public final static String SYS_EVENT_SCROLLTOBOTTOM = "scrolltobottom"; // 当web页面滚动到底部时触发
	public final static String SYS_EVENT_ONREFRESH = "onRefresh"; // 下拉刷新
	public final static String SYS_EVENT_LOADMORE = "onLoadMore"; // 上拉加載更多
	public final static String SYS_EVENT_RIGHTBTNCLICKED = "navrightclicked"; // 右按钮单击事件
	public final static String SYS_EVENT_LEFTBTNCLICKED = "navleftclicked"; // 左按钮单击事件
	public final static String SYS_EVENT_CLOSEBTNCLICKED = "navcloseclicked"; // 关闭按钮单击事件
	public final static String SYS_EVENT_NOTIFYCLICKED = "notifyclicked"; // 點擊通知欄消息事件
	public final static String SYS_EVENT_SWIPEUP = "swipeup"; // 上滑手势事件
	public final static String SYS_EVENT_SWIPEDOWN = "swipedown"; // 下滑手势事件
	public final static String SYS_EVENT_SWIPELEFT = "swipeleft"; // 左滑手势事件
	public final static String SYS_EVENT_SWIPERIGHT = "swiperight"; // 右滑手势事件
	public final static String SYS_EVENT_SHAKE = "shake"; // 搖一搖事件

	// 请求方式
	public static final String METHOD_GET = "get"; // 以GET方式请求数据
	public static final String METHOD_HEAD = "head"; // 和get一样,但只返回response-header
	public static final String METHOD_POST = "post"; // 向指定URL提交数据,例如表单提交或上传文件
	public static final String METHOD_PUT = "put"; // 向指定资源位置上传其最新内容
	public static final String METHOD_DELETE = "delete"; // 删除文件

	/**
	 * Holds the event names that the engine treats as system events, added by the static block
	 * below in the order shown. SYS_EVENT_CLOSEBTNCLICKED is not added, so a contains check on
	 * this list returns false for "navcloseclicked".
	 */
	public static ArrayList<String> SYSTEMEVENTES = new ArrayList<String>();

	static {

		// Runs once at class load, so the list has all 22 names before any other code can read it.
		// A new event constant only counts as a system event if a matching add goes here.
		SYSTEMEVENTES.add(SYS_EVENT_KEYBACK);
		SYSTEMEVENTES.add(SYS_EVENT_KEYBOARDSHOW);
		SYSTEMEVENTES.add(SYS_EVENT_KEYBOARDHIDE);
		SYSTEMEVENTES.add(SYS_EVENT_KEYBMENU);
		SYSTEMEVENTES.add(SYS_EVENT_OFFLINE);
		SYSTEMEVENTES.add(SYS_EVENT_ONLINE);

		SYSTEMEVENTES.add(SYS_EVENT_PAUSE);
		SYSTEMEVENTES.add(SYS_EVENT_RESUME);
		SYSTEMEVENTES.add(SYS_EVENT_FOREGROUD);
		SYSTEMEVENTES.add(SYS_EVENT_BACKGROUND);
		SYSTEMEVENTES.add(SYS_EVENT_SCROLLTOTOP);
		SYSTEMEVENTES.add(SYS_EVENT_SCROLLTOBOTTOM);

		SYSTEMEVENTES.add(SYS_EVENT_ONREFRESH);
		SYSTEMEVENTES.add(SYS_EVENT_LOADMORE);
		SYSTEMEVENTES.add(SYS_EVENT_NOTIFYCLICKED);
		SYSTEMEVENTES.add(SYS_EVENT_RIGHTBTNCLICKED);
		SYSTEMEVENTES.add(SYS_EVENT_LEFTBTNCLICKED);

		SYSTEMEVENTES.add(SYS_EVENT_SWIPEUP);
		SYSTEMEVENTES.add(SYS_EVENT_SWIPEDOWN);
		SYSTEMEVENTES.add(SYS_EVENT_SWIPELEFT);
		SYSTEMEVENTES.add(SYS_EVENT_SWIPERIGHT);

		SYSTEMEVENTES.add(SYS_EVENT_SHAKE);

	}

	/**------- 框架常量 键盘监听 -------**/

	public static boolean ISCONTINUERUNJS = false; // js运行熔断

	public static boolean ISAPPLOADER = false;//预置appkey

	/**
	 * These are three independent mutable flags, and nothing here stops more than one of them from
	 * being true; by default only PATH_REALSE is true.
	 */
	public static boolean PATH_MODULE = false;//模拟器调试
	public static boolean PATH_REALSE = true;//发布环境
	public static boolean PATH_LOADER = false;//加载器调试

	/**------- 框架常量 UI样式 -------**/
	public static HashMap<String,Integer> orientationMap = new HashMap<>();
	/**
	 * orientationMap starts empty and ORIENTATION starts false, and both hold only what other code
	 * assigns.
	 */
	public static boolean ORIENTATION = false;

	public static String FRAME_BACKGROUNDCOLOR = "transparent";

	/**
	 * Stays 0 until other code assigns a measured height.
	 */
	public static int NAVIGATIONBAR_BAR_HEIGHT = 0;

	/**
	 * This default title background is a mutable six-digit hex colour string, so any assignment
	 * changes the default for every later reader.
	 */
	public static String DEFALUTTITLEBG = "#03a9f4";
	/**------- 框架常量 UI样式 -------**/

	public static final int TITLE_BAR_HEIGHT = 50;
	public static final int STATUS_BAR_HEIGHT = 20;
	public static final int MAX_TITLE_BAR_BTN_WIDTH = 60;
	public static final int MIN_TITLE_BAR_BTN_WIDTH = 50;
	public static final String INTER_LINEAR = "inear";
	public static final String INTER_EASEIN = "easein ";
	public static final String INTER_EASEINOUT = "easeinout";
	public static final String INTER_EASEOUT = "easeout";
	/**
	 * Both thresholds start at -1 and keep that value until they are assigned.
	 */
	public static int THRESHOLDTOP = -1;
	public static int THRESHOLDBOTTOM = -1;

	/**------- 框架常量 系统信息 -------**/
	public static final String SYSTEM_INFO = "android";
	/**------- 框架常量 系统信息 -------**/

	/**------- 框架常量 按钮样式 -------**/
	public static final String BTN_TYPE_TXT = "txt";// 文字按钮类型
	public static final String BTN_TYPE_IMG = "img";// 图形按钮类型

	public static final String BTN_IMG_BACK = "back";// 返回、向左箭头形状图标
	public static final String BTN_IMG_MORE = "more";// 消息箭头形状图标
	public static final String BTN_IMG_ADD = "add";// 向右箭头形状图标

	/**------- 框架常量 屏幕方向 -------**/
	public static final String SCREEN_PORTRAIT = "portrait";
	/**
	 * Orientation names are case-sensitive camelCase strings, so an equals check against
	 * "landscapeleft" fails.
	 */
	public static final String SCREEN_PORTRAITUPSIDEDOWN = "portraitUpsideDown";
	public static final String SCREEN_LANDSCAPELEFT = "landscapeLeft";
	public static final String SCREEN_LANDSCAPERIGHT = "landscapeRight";
	public static final String SCREEN_UNKNOWN = "unknown";

	/**------- 框架常量 屏幕方向 -------**/

	public static final String ROOTWINDOWNAME = "root";

	/**------- 框架常量 通知相关 -------**/
	public static final String ACTION_HTML_LOAD_FINISH = "com.pelronor.html.loadingfinish";// html
																							// 加载完毕
	public static final String ACTION_SPLASH_FINISH = "com.pelronor.splashfinish";// 引导页加载完毕
	public static final String ACTION_MANUAL_CLOSE = "com.pelronor.manualclose";
	// 主动关闭当前窗体
	public static final String ACTION_CUS_GLOABLE_EVENT = "com.pelronor.gloable.event";
	/**
	 * A sender and receiver of ACTION_CUS_GLOABLE_EVENT have to use these exact extra keys, or the
	 * receiver reads null.
	 */
	public static final String FLAG_CUS_GLOABLE_EVENT = "event";// 自定义全局事件 事件名称
	public static final String FLAG_CUS_GLOABLE_EVENT_DATA = "eventData";// 自定义全局事件
																			// 事件数据

	/**------- 框架常量 通知相关 -------**/

	/**------- 框架常量 其他 -------**/
	public static final int CONTAINERVIEWID = 65537; // 默认容器ID，每个windows的默认根容器
	public static final String PROGRESS_TYP_BAR = "progressbar";
	public static final String PROGRESS_TYP_CIRCLE = "circle";

	public static final String KEY_FRAGMENT_ISROOT= "isroot";
	public static final String KEY_FRAGMENT_BUNDLE= "WindowParam";

	public static final String ACTON_SENDLOACALNOTIFICATION = "com.pelronor.sendLocalNotification";
	public static final String ACTON_JPUSH = "jpush";
	/**
	 * Uses the same string as SYS_EVENT_NOTIFYCLICKED, so an equals test cannot tell the two
	 * constants apart.
	 */
	public static final String ACTON_JPUSH_EVENT = "notifyclicked";
	public static final String ACTON_JPUSH_DATA = "jpushData";
	/**------- 框架常量 其他 -------**/

}
