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
