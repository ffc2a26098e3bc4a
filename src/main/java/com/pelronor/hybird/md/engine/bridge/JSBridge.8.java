package com.pelronor.hybird.md.engine.bridge;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import com.pelronor.MicroAppUpdateListener;
import com.pelronor.PermissionTypeMapper;
import com.pelronor.WdgVersionStore;
import com.pelronor.hybird.md.engine.entity.ConfigInfo;
import com.pelronor.hybird.md.engine.entity.PermissonParams;
import com.pelronor.hybird.md.engine.entity.SplashEntity;
import com.pelronor.hybird.md.engine.ui.MDMainActivity;
import com.pelronor.hybird.md.engine.util.MDBuildConfigUtil;
import com.pelronor.hybird.md.engine.util.MDConfigLoad;
import com.pelronor.hybird.md.engine.util.MDConstants;
import com.pelronor.hybird.md.engine.util.MDGsonUtil;
import com.pelronor.hybird.md.engine.util.MDImageUtil;
import com.pelronor.hybird.md.engine.util.MDModlueUtil;
import com.pelronor.hybird.md.engine.util.MDResourcesUtil;
import com.pelronor.hybird.md.engine.util.MDSharedPreference;
import com.pelronor.hybird.md.engine.util.MDTextUtil;
import com.pelronor.hybird.md.engine.util.PermissionUtils;
import com.pelronor.hybird.md.engine.util.SplashDownloadUtil;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class JSBridge extends MDModule implements INativieMethod{
	public static final String ACTION_RESTART = "com.pelronor.micro.restart";
	private static MDModule currentModule;
	LocationManager locationManager;
	LocationListener locationListener;
	private double lastCoordinate;

	//收到广播后注销已登记的启动接收器，再打开微应用
	class OpenAppReceiver extends BroadcastReceiver {
		private boolean openApp = false;
		private String params;
		private String callbackId;

		public OpenAppReceiver(boolean openApp, String params, String callbackId) {
			this.openApp = openApp;
			this.params = params;
			this.callbackId = callbackId;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			if (openApp) {
				LocalBroadcastManager manager = LocalBroadcastManager.getInstance(mContext.getApplicationContext());
				if (((MDMainActivity) mContext).broadcastReceiverMap.containsKey("com.pelronor.micro.startnew")) {
					manager.unregisterReceiver(((MDMainActivity) mContext).broadcastReceiverMap
							.get("com.pelronor.micro.startnew").getReceiver());
					((MDMainActivity) mContext).broadcastReceiverMap.remove("com.pelronor.micro.startnew");
				}
				openMApp(params, callbackId);
			}
		}
	}

	public void unZip(final String json, final String callbackId) {
		requestStoragePermission(new IPermission() {
			@Override
			public void onPermissionGranted() {
				Map map = MDGsonUtil.jsonToMap(json);
					String sourcePath = (String) map.get("sourcePath");
					String tarPath = (String) map.get("tarPath");
					String fileName = (String) map.get("fileName");
					new UnzipTask((MDMainActivity) mContext, sourcePath, tarPath, callbackId,
							fileName).execute();
			}
		});
	}

	//检测当前版本是否有对应权限
	public void checkApiPermiss(String json, String callbackId) {
		if (MDTextUtil.isEmpty(json)) {
			MDModlueUtil.log("检测权限不能为空");
			return;
		}
		try {
			JSONObject jsonObject = new JSONObject(json);
			JSONArray array = jsonObject.optJSONArray("type");
			String[] permission = null;

			JSONObject obj = new JSONObject();
			if(array!=null&& array.length()!=0){//通过typelist方式传入权限
				List<String> types = new ArrayList<>();
				for(int i = 0;i<array.length();i++){
					String permissionSingle = array.getString(i);
					String[] per = PermissionTypeMapper.getInstance().getPermissions(permissionSingle,mContext);
					if(per==null){
						try {
							obj.put("code",-3);
							obj.put("msg", "当前打包项目版本太旧，不支持新版权限");
						}catch (JSONException e){
							e.printStackTrace();
						}
						excuteCallback(callbackId,obj.toString(),null);
						return;
					}
					types.addAll(new ArrayList<>(Arrays.asList(per)));

				}
				permission = types.toArray(new String[]{});
				if(types.size()==0){
					try {
						obj.put("code",-2);
						obj.put("msg","平台权限未勾选，无法授权");
					}catch (JSONException e){
						e.printStackTrace();
					}
					excuteCallback(callbackId,obj.toString(),null);
					return;
				}
			}else {
                JSONArray permissList = jsonObject.optJSONArray("permissList");
                permission = new String[permissList.length()];

                String appPermissionsContent = (String) MDBuildConfigUtil.getBuildConfigValue(mContext, MDConstants.PERMISSCONTENT);
				if(MDTextUtil.isEmpty(appPermissionsContent)){
					try {
						obj.put("code",-3);
						obj.put("msg", "当前打包项目版本太旧，不支持新版权限");
					}catch (JSONException e){
						e.printStackTrace();
					}
					excuteCallback(callbackId,obj.toString(),null);
					return;
				}

				String text = new String(Base64.decode(appPermissionsContent, Base64.DEFAULT));
				List<PermissonParams.permissonItem> selectPermissionList = MDGsonUtil.getInstance().fromJson(text, PermissonParams.class).unSelect;

				for (int i = 0; i < permissList.length(); i++) {
					Object o = permissList.get(i);
					if (o instanceof String) {
						String s = (String) permissList.get(i);
						for (PermissonParams.permissonItem item : selectPermissionList) {
							List<String> permissions = item.permissions;
							if (permissions.contains(s)) {
								try {
									obj.put("code", -2);
									obj.put("msg", "平台权限未勾选，无法授权");
								} catch (JSONException e) {
									e.printStackTrace();
								}
								excuteCallback(callbackId, obj.toString(), null);
								return;
							}
						}
						permission[i] = s;
					}
				}
			}

			List<String> noPermissionList = checkPermiss(permission);
			JSONArray jsonArray = new JSONArray();
			try {
                if(noPermissionList.size()==0){
					obj.put("code",0);
                }else {
                    for (int i = 0; i < noPermissionList.size(); i++) {
                        jsonArray.put(noPermissionList.get(i));
                    }
                    obj.put("permissList", jsonArray);
					obj.put("code",-1);
					obj.put("msg","平台权限已勾选，但是用户未授权");

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
			excuteCallback(callbackId,obj.toString(),null);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	//请求当前版本所有权限
	public void requireApiPermiss(final String json,final String callbackId){
		if (MDTextUtil.isEmpty(json)) {
			MDModlueUtil.log("检测权限不能为空");
			return;
		}
		try {
			JSONObject jsonObject = new JSONObject(json);
			JSONArray array = jsonObject.optJSONArray("type");
			String[] permission = null;
			if(array!=null&& array.length()!=0){
				//获取到type 转化为权限
				List<String> types = new ArrayList<>();
				for(int i=0;i<array.length();i++){
					String permissionSingle = array.getString(i);

					String[] per = PermissionTypeMapper.getInstance().getPermissions(permissionSingle, mContext);
					if(per==null){
						JSONObject obj = new JSONObject();
						try {
							obj.put("status",false);
							obj.put("msg","当前打包项目版本过低，请联系exampleapp开发人员升级项目版本");
						}catch (JSONException e){
							e.printStackTrace();
						}
						excuteCallback(callbackId,obj.toString(),null);
						return;
					}
					types.addAll(new ArrayList<>(Arrays.asList(per)));
				}
				permission = types.toArray(new String[]{});
			}else{
				JSONArray permissList = jsonObject.optJSONArray("permissList");
				permission = new String[permissList.length()];
				for (int i = 0; i < permissList.length(); i++) {
					Object o = permissList.get(i);
					if(o instanceof  String){
						String s = (String) permissList.get(i);
						permission[i] = s;
					}
				}
			}
			setPermiss(true, false, permission, new PermissionUtils.OnPermissionListener() {
					@Override
					public void onPermissionGranted() {
						JSONObject obj = new JSONObject();
						try {
							obj.put("status",true);
						}catch (JSONException e){
							e.printStackTrace();
						}
						excuteCallback(callbackId,obj.toString(),null);
					}
					@Override
					public void onPermissionDenied(String[] permissions) {
						JSONObject obj = new JSONObject();
						try {
							JSONArray jsonArray = new JSONArray();
							for(int i = 0;i<permissions.length;i++){
								jsonArray.put(permissions[i]);
							}
							obj.put("status",false);
							obj.put("permissList",jsonArray);
						}catch (JSONException e){
							e.printStackTrace();
						}
						excuteCallback(callbackId,obj.toString(),null);
					}
				});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	//管理无需再申请的权限：0 添加，1 查询，2 移除
	public void setNotRequireApiPermiss(String json, String callbackId) {
		try {
			JSONObject jsonObject = new JSONObject(json);
			int type = jsonObject.optInt("type");
			JSONArray permissList = jsonObject.optJSONArray("permissList");
			JSONObject obj = new JSONObject();
			MDSharedPreference preference = new MDSharedPreference(mContext);
			switch (type){
				case 0:
					for (int i = 0; i < permissList.length(); i++) {
						Object o = permissList.get(i);
                        if (o instanceof String) {
                            MDConstants.apiPermissSet.add((String) permissList.get(i));//缓存
							//记录设置时间
							long time = new Date().getTime();
							MDConstants.apiPermissSetTime.put((String) permissList.get(i),time+"");
                        }
					}

					//缓存权限list

					String apiJson = MDGsonUtil.getInstance().toJson(MDConstants.apiPermissSet);
					MDSharedPreference.saveData(mContext,"apiPermiss",apiJson);
					obj.put("status",true);
					excuteCallback(callbackId,obj.toString(),null);

					break;
				case 1:
					try {
						JSONArray jsonArray = new JSONArray();

						if(MDConstants.apiPermissSet!=null && MDConstants.apiPermissSet.size()>0){
							for(String permisson:MDConstants.apiPermissSet){
								jsonArray.put(permisson);
							}
						}
						obj.put("status",true);
						obj.put("permissList",jsonArray);
						excuteCallback(callbackId,obj.toString(),null);
					}catch (JSONException e){
						e.printStackTrace();
					}
					break;
				case 2:
					for (int i = 0; i < permissList.length(); i++) {
						Object o = permissList.get(i);
						if (o instanceof  String&&MDConstants.apiPermissSet.contains((String) permissList.get(i))) {
							MDConstants.apiPermissSet.remove((String) permissList.get(i));//缓存
							MDConstants.apiPermissSetTime.remove(permissList.get(i));
						}
					}
					String state = MDGsonUtil.getInstance().toJson(MDConstants.apiPermissSet);
					MDSharedPreference.saveData(mContext,"apiPermiss",state);
					obj.put("status",true);
					excuteCallback(callbackId,obj.toString(),null);
					break;
			}

		}catch (JSONException e){
			e.printStackTrace();
		}
	}
	//清除当前cookie
	public void cleanCookie(String json, String callbackId) {
		CookieSyncManager.createInstance(mContext);
		CookieSyncManager.getInstance().startSync();
		CookieManager.getInstance().removeSessionCookie();
		CookieManager.getInstance().removeAllCookie();
		CookieSyncManager.getInstance().sync();

		if (mdWebview != null) {
			mdWebview.clearCache(true);
		}
		WdgVersionStore.getInstance(mContext).removeString(mContext, "MDCookie");
	}

	public void forwardToSettings(String json,String callbackId){
		Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
		intent.setData(Uri.fromParts("package", this.mContext.getPackageName(), (String)null));
		this.mContext.startActivity(intent);
		String result = buildResult(0,"跳转成功","");
		handleCallback(result, callbackId);
	}

	/**
	 * 图片保存到相册
	 */
	public void savePictureToAlbum(String json, String callbackId) {
		try {
			JSONObject jsonObject = new JSONObject(json);
			String base64 = jsonObject.optString("base64");
			int quality = jsonObject.optInt("quality");
			String format = jsonObject.optString("format");
			final String filePath = MDModlueUtil.getRealFilePath(jsonObject.optString("path"), mContext);

			if (!TextUtils.isEmpty(base64)) {
				setPermiss(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new PermissionUtils.OnPermissionListener() {
					@Override
					public void onPermissionGranted() {
						new Thread(new Runnable() {
							@Override public void run() {
								byte[] decode;
								if (base64.contains(",")) {
									 decode = Base64.decode(base64.split(",")[1], Base64.NO_WRAP);
								} else {
									decode = Base64.decode(base64, Base64.DEFAULT);
								}
								Bitmap bm = BitmapFactory.decodeByteArray(decode, 0, decode.length);
								JSONObject object = new JSONObject();
								if (bm != null) {
									File file = new File(filePath);
									if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
										File filePathFile = new File(file.getParentFile().getPath());
										if (!filePathFile.exists()) {
											filePathFile.mkdirs();
										}
										if (file.exists()) {
											file.delete();
										}
										try {
											file.createNewFile();
										} catch (IOException e) {
											e.printStackTrace();
										}
										try {
											//创建一个流对象，传呼保存到文件的名字
											FileOutputStream outputStream = new FileOutputStream(filePath);
											Bitmap.CompressFormat compressFormat;
											if (!TextUtils.isEmpty(format)
													&&!format.toLowerCase().equals("jpeg")
													&& !format.toLowerCase().equals("jpg")) {
												if (format.toLowerCase().equals("png")) {
													compressFormat = Bitmap.CompressFormat.PNG;
												} else {
													object.put("code", -1);
													object.put("msg", "不支持的图片格式");
													excuteCallback(callbackId, object.toString(), null);
													return;
												}
											} else {
												compressFormat = Bitmap.CompressFormat.JPEG;
											}
											bm.compress(compressFormat, quality, outputStream);
											outputStream.flush();
											outputStream.close();

											Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
											File file2 = new File(filePath);

											if (file2.exists() && file2.length() > 0) {
												intent.setData(Uri.fromFile(file2));
												mContext.sendBroadcast(intent);
											}
											object.put("code", 0);
											excuteCallback(callbackId, object.toString(), null);
										} catch (FileNotFoundException e) {
											e.printStackTrace();
										} catch (IOException e) {
											e.printStackTrace();
										} catch (JSONException e) {
											e.printStackTrace();
										}
									} else {
										int saveImageToGallery = MDImageUtil.saveImageToGalleryQ(mContext, file.getName(), bm) ? 0 : -1;
										try {
											object.put("code", saveImageToGallery);
										} catch (JSONException e) {
											e.printStackTrace();
										}
										excuteCallback(callbackId, object.toString(), null);
									}

								} else {
									try {
										object.put("code", -1);
										excuteCallback(callbackId, object.toString(), null);
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							}
						}).start();
					}

					@Override public void onPermissionDenied(String[] permissions) {
					}
				});
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}


	}



}
