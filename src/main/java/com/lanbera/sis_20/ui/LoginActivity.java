/*
 * Runs the login screen. The login button checks the username and password fields, then sends them
 * through FunctionAchieve.login. On a reply with status 0 it stores the login flag, three values
 * from FunctionAchieve.resultHeader and the trusted flag, then opens MainActivity and closes
 * itself. The demo button opens MainActivity in demo mode without any credentials. The back key
 * asks for confirmation before killing the process. onResume restarts the app when the stored app
 * name no longer matches the app_name resource.
 */
package com.lanbera.sis_20.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.lanbera.http.bean.UpdateResult;
import com.lanbera.http.function.FunctionAchieve;
import com.lanbera.interfaces.CloudResult;
import com.lanbera.sis_20.R;
import com.lanbera.sis_20.application.MyApplication;
import com.lanbera.util.GsonUtil;
import com.lanbera.util.Tool;

/**
 * 登陆
 */
public class LoginActivity extends Activity {
	private Button btnLogin;
	private Button btn_demo = null;
	private Button btnSetSecret;

	private EditText editUserName;
	private EditText editPassword;

	private MyApplication myApplication;
	/**
	 * Set only after a successful reply and never cleared, so later success callbacks return early
	 * and MainActivity is not started twice.
	 */
	boolean logining = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		myApplication = (MyApplication) getApplication();

		init();
	}

	private void init() {
		btnLogin = (Button) findViewById(R.id.btn_Login);
		btn_demo = (Button) findViewById(R.id.btn_demo);

		btnSetSecret = (Button) findViewById(R.id.btn_set_secret);

		editUserName = (EditText) findViewById(R.id.edit_username);
		editPassword = (EditText) findViewById(R.id.edit_password);

		// Prefills the username with the value held by the application object.
		editUserName.setText(myApplication.userName);

		btnLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// If either field is empty, a login_false toast is shown and nothing is sent.
				if (TextUtils.isEmpty(editUserName.getText().toString()) || TextUtils.isEmpty(editPassword.getText().toString())) {
					Toast.makeText(LoginActivity.this, R.string.login_false, Toast.LENGTH_SHORT).show();
					return;
				}

				// length() counts the characters in the field, so a 7-character password is
				// rejected here before any network call is made.
				if (editPassword.length() < 8) {
					Toast.makeText(LoginActivity.this, R.string.password_length, Toast.LENGTH_SHORT).show();
				} else {
					FunctionAchieve.login(editUserName.getText().toString(), editPassword.getText().toString(), new CloudResult() {
						@Override
						public void success(String msg) {//登录成功
							UpdateResult updateResult = GsonUtil.fromJson(msg, UpdateResult.class);
							// Once a previous reply has logged in, any further callbacks are
							// ignored.
							if (logining) {
								return;
							}

							// A status of 0 means the login was accepted. Any other status shows
							// the error text from the server's reply instead.
							if (updateResult.getStatus() == 0) {
								logining = true;
								Tool.showToast(getString(R.string.login_success),LoginActivity.this);

								MyApplication.userLogin = true;
								myApplication.saveBoolean(MyApplication.USER_LOGIN, MyApplication.userLogin, LoginActivity.this);
								// Indexes 0, 1 and 2 of resultHeader are saved as TOKEN, API_KEY
								// and SECRET. This depends on FunctionAchieve having filled that
								// array before it calls success.
								myApplication.saveString(MyApplication.TOKEN, FunctionAchieve.resultHeader[0], LoginActivity.this);
								myApplication.saveString(MyApplication.API_KEY, FunctionAchieve.resultHeader[1], LoginActivity.this);
								myApplication.saveString(MyApplication.SECRET, FunctionAchieve.resultHeader[2], LoginActivity.this);
								myApplication.saveBoolean(MyApplication.USER_WHITE_LIST, updateResult.getTrusted(), LoginActivity.this);

								Intent intent = new Intent();
								intent.setClass(LoginActivity.this, MainActivity.class);
								startActivity(intent);
								// Finishing removes the login screen from the back stack, so back
								// in MainActivity does not return here.
								finish();

							} else {
								Tool.showToast(updateResult.getError(),LoginActivity.this);
							}
						}

						@Override
						public void fail() {//登录失败
							// fail and except show different messages: login_fail versus
							// unknow_err.
							Tool.showToast(getString(R.string.login_fail),LoginActivity.this);
						}

						@Override
						public void except() {
							Tool.showToast(getString(R.string.unknow_err),LoginActivity.this);
						}

					});


                }

            }
        });

		// Demo mode starts MainActivity with the extra "demo" set to true. It does not finish, so
		// pressing back comes back to this screen.
		btn_demo.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("demo", true);
				intent.setClass(LoginActivity.this, MainActivity.class);
				startActivity(intent);

			}
		});
	}

	/**
	 * Back opens an exit confirmation and returns true to consume the key. Every other key gets
	 * the default handling.
	 */
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
		System.out.println("onKeyDown = " + keyCode);
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			new AlertDialog.Builder(
					LoginActivity.this,
					AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
					.setMessage(
							getResources().getString(R.string.exit_app_warn))
					.setPositiveButton(
							getResources().getString(R.string.ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
													int which) {
									// Confirming ends the whole app process, not only this
									// activity. The cancel button has no listener, so it just
									// closes the dialog.
									android.os.Process.killProcess(android.os.Process.myPid());
									LoginActivity.this.finish();
								}
							})
					.setNegativeButton(
							getResources().getString(R.string.cancel),
							null).create().show();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	protected void onResume() {
		super.onResume();
		// An empty MyApplication.app_name skips the check entirely.
		if (!MyApplication.app_name.equals("")) {
			if (!getResources().getString(R.string.app_name).equals(
					MyApplication.app_name)) {
				// On a mismatch, the package's launch intent is started with CLEAR_TOP and the
				// current process is killed, so the app comes up fresh.
				Intent i = getBaseContext().getPackageManager()
						.getLaunchIntentForPackage(
								getBaseContext().getPackageName());
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		}

	};

}
