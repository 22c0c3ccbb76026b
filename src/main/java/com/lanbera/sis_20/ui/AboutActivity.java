/*
 * Shows an about screen with the installed version, a new-version marker and entries that close
 * the screen, open the function introduction or check for an update. An update check sends the
 * current version to the server. When the parsed reply has status 0, a dialog built on the UI
 * thread compares the two versions and, if the user agrees, downloads the package into the
 * Download folder of external storage. A downloaded file that exists is handed to the system
 * package installer, and progress and errors are reported with toasts.
 */
package com.lanbera.sis_20.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanbera.http.bean.UpdateResult;
import com.lanbera.http.function.FunctionAchieve;
import com.lanbera.interfaces.CloudResult;
import com.lanbera.sis_20.R;
import com.lanbera.sis_20.application.MyApplication;
import com.lanbera.sis_20.bean.ListSet;
import com.lanbera.util.GsonUtil;
import com.lanbera.util.Tool;
import com.example.http.OnDownloadListener;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class AboutActivity extends Activity implements View.OnClickListener{
	private LinearLayout function_introduce;
	private ImageView news; //新版本提示图片
	private ImageView back;//返回
	private LinearLayout help_feedback;//帮助与反馈；
	private LinearLayout  test_set_list;//测试套餐列表
	private RelativeLayout edition_updating;//版本更新
	private MyApplication myApplication;
	private Resources resources;
	private TextView versions;//AboutActivity界面的版本名称
	public static List<ListSet> list;
	/**
	 * The last progress percentage announced by a toast. It starts at 0 and is never reset, so it
	 * carries over to any later download started from the same screen.
	 */
	int downProgress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		//初始化数据
		Init_Data();
		Init_View();
	}
	//初始化数据
	private void Init_Data() {
		myApplication = (MyApplication) getApplication();
		resources = getResources();
	}
	//初始化UI
	private void Init_View() {
		test_set_list = (LinearLayout)findViewById(R.id.test_set_list);
		//返回
		back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(this);
		//功能介绍
		function_introduce = (LinearLayout) findViewById(R.id.function_introduce);
		function_introduce.setOnClickListener(this);
		help_feedback = (LinearLayout)findViewById(R.id.help_feedback);
		help_feedback.setOnClickListener(this);
		news = (ImageView) findViewById(R.id.news);
		// The marker keeps the visibility set in the layout unless the application-wide
		// new_version flag is set.
		if(MyApplication.new_version){
			news.setVisibility(View.VISIBLE);
		}
		edition_updating = (RelativeLayout)findViewById(R.id.edition_updating);
		edition_updating.setOnClickListener(this);
		versions=(TextView) findViewById(R.id.versions);
		versions.setText(MyApplication.version);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:				// 退出
			finish();
			break;
		case R.id.function_introduce:	//功能介绍
			startActivity(new Intent(this, FunctionIntroduceActivity.class));
			break;
		case R.id.edition_updating:	//版本更新
			// A parsed reply goes to success. A failed connection shows the no-connection toast,
			// and any other error reported through except shows the download-failure toast.
			FunctionAchieve.appUpdate(MyApplication.version, new CloudResult() {
				@Override
				public void success(String json) {
					try{
						UpdateResult updateResult = GsonUtil.fromJson(json, UpdateResult.class);
						// Only status 0 offers an update. Any other status shows the "no packages"
						// message. A parse error, or a null result that throws on getStatus, ends
						// in the catch with the download-failure message.
						if(updateResult.getStatus() == 0){
							runOnUiThread(new Runnable() {  // 因为Dialog属ui操作对象，需要更新ui
								public void run() {
									final  UpdateResult result;
									// The parsed reply is held in a final local so the button
									// listeners below can read it after this method returns.
									result = updateResult;
									Dialog dialog = new Dialog(AboutActivity.this, R.style.MyDialog);
									//填充对话框的布局
									View view = LayoutInflater.from(AboutActivity.this).inflate(R.layout.version_info, null);
									TextView tv_your_version  = (TextView)view.findViewById(R.id.tv_your_version);
									TextView tv_current_version  = (TextView)view.findViewById(R.id.tv_current_version);
									Button btn_update  = (Button)view.findViewById(R.id.btn_update);
									Button btn_no_update  = (Button)view.findViewById(R.id.btn_no_update);
									tv_your_version.setText(MyApplication.version);
									tv_current_version.setText(result.getVersion());
									btn_update.setOnClickListener(new View.OnClickListener() {	// 升级
										@Override
										public void onClick(View v) {
											// The reply's URL becomes the download source, and its
											// file name becomes the target name under Download/.
											String fileName = result.getUrl();
											String filePath = result.getFilename();
											downLoadApk(fileName, filePath, "Download/");
											dialog.dismiss();
										}
									});
									btn_no_update.setOnClickListener(new View.OnClickListener() {	// 取消升级
										@Override
										public void onClick(View v) {
											dialog.dismiss();
										}
									});
									//将布局设置给Dialog
									dialog.setContentView(view);
									dialog.setCanceledOnTouchOutside(true);// 设置点击Dialog外部任意区域关闭Dialog
									//显示dialog
									dialog.show();	
								}
							});			
						}else{
							Tool.showToast(getString(R.string.no_packages), AboutActivity.this);
						}
					}catch(Exception e){
						Tool.showToast(getString(R.string.download_fail), AboutActivity.this);
					}

				}

				@Override
				public void fail() {
					Tool.showToast(getString(R.string.wifi_no_connect), AboutActivity.this);
				}

				@Override
				public void except() {
					Tool.showToast(getString(R.string.download_fail), AboutActivity.this);
				}
			});
			break;
		}
	}

	//下载apk文件到downLoadAddr目录下
	private void downLoadApk(String fileName, final String filePath, final String downLoadAddr) {
		// The target path is checked before any request is made. A file name such as "../x.apk"
		// resolves outside Download/, so the download is refused with a failure toast.
		File downLoadDir = new File(Environment.getExternalStorageDirectory(), downLoadAddr);
		if(!isInsideDir(downLoadDir, new File(Environment.getExternalStorageDirectory(), downLoadAddr + filePath))){
			Tool.showToast(getString(R.string.download_fail), AboutActivity.this);
			return;
		}
		FunctionAchieve.downLoadApk(fileName, filePath, downLoadAddr, new OnDownloadListener() {
			@Override
			public void onDownloadSuccess(String url) {
				// The path is rebuilt from the same pieces that were checked above. Installation
				// is attempted only if the file is really there.
				File apkFile = new File(Environment.getExternalStorageDirectory(), downLoadAddr + filePath);
				if(apkFile.exists())
					installApk(AboutActivity.this, apkFile);
			}

			@Override
			public void onDownloading(int progress) {
				// Progress is announced only after it rises by more than 5 points. Starting from
				// 0, a toast appears at 6, the next at 12 or later, and so on.
				if(progress - downProgress > 5){
					downProgress = progress;
					Tool.showToast(getString(R.string.download_progress) + progress + "%", AboutActivity.this);
				}
			}

			@Override
			public void onDownloadFailed() {
				Tool.showToast(getString(R.string.download_fail), AboutActivity.this);
			}
		});
	}

	//判断文件是否位于目录之内
	private static boolean isInsideDir(File dir, File file) {
		try {
			// Canonical paths resolve ".", ".." and symbolic links. The trailing separator stops a
			// sibling folder such as Download2 from passing as Download. An IOException while
			// resolving counts as outside.
			String dirPath = dir.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(dirPath);
		} catch (IOException e) {
			return false;
		}
	}

	//安装apk文件
	private void installApk(Context context, File apkFile) {
		if (!apkFile.exists())
			return;
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		//判读版本是否在7.0以上
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			//参数1 上下文, 参数2 Provider主机地址 和配置文件中保持一致   参数3  共享的文件
			Uri apkUri = FileProvider.getUriForFile(context, "com.lanbera.sis_20.fileProvider", apkFile);
			intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
		}else {
			intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
		}
		context.startActivity(intent);
	}
}
