/*
 * Sets a new password for the user on first login and then enters the app. The username is filled
 * in from MyApplication, and the password and its confirmation are checked on the device before
 * FunctionAchieve.initLogin is called. On a response with status 0, the password, the login flag
 * and three header values from FunctionAchieve.resultHeader are saved through MyApplication, and
 * MainActivity is opened. Every failure path shows a toast and leaves the user on this screen.
 */
package com.lanbera.sis_20.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.lanbera.http.bean.UpdateResult;
import com.lanbera.http.function.FunctionAchieve;
import com.lanbera.interfaces.CloudResult;
import com.lanbera.sis_20.R;
import com.lanbera.sis_20.application.MyApplication;
import com.lanbera.util.GsonUtil;
import com.lanbera.util.Tool;

public class InitLoginActivity extends Activity {

    private ImageView ivBack;
    private EditText editInitUserName;
    private EditText editConfirmPassword;
    private EditText editInitPassword;
    private Button btnInitLogin;
    private MyApplication myApplication;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.initlogin);
        // Must be set before init, which fills in the username from it.
        myApplication = (MyApplication) this.getApplication();
        init();
    }

    private void init() {
        ivBack = (ImageView) findViewById(R.id.iv_back);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InitLoginActivity.this.finish();
            }
        });
        btnInitLogin = (Button) findViewById(R.id.btn_Login_init);
        editInitUserName = (EditText) findViewById(R.id.edit_username_init);
        editConfirmPassword = (EditText) findViewById(R.id.edit_confirm_password);
        editInitPassword = (EditText) findViewById(R.id.edit_init_password);
        editInitUserName.setText(myApplication.userName);
        btnInitLogin.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // All three fields must be non-empty. If any is blank, the login_false toast is
                // shown and no request is sent.
                if (!TextUtils.isEmpty(editInitUserName.getText().toString())
                        && !TextUtils.isEmpty(editInitPassword.getText()
                        .toString())
                        && !TextUtils.isEmpty(editConfirmPassword.getText()
                        .toString())) {
                    // Length is checked before the two passwords are compared. A 7-character
                    // password is rejected and an 8-character one passes on to the match check.
                    if (editInitPassword.length() < 8) {
                        // A duration of 0 is Toast.LENGTH_SHORT.
                        Toast.makeText(getApplicationContext(),
                                R.string.password_length, 0).show();
                    } else if (!editInitPassword.getText().toString()
                            .equals(editConfirmPassword.getText().toString())) {
                        Toast.makeText(getApplicationContext(),
                                R.string.confirm_password_false, 0).show();
                    } else {
                        // Only the username and the new password are sent. The confirmation field
                        // serves just the local match above.
                        FunctionAchieve.initLogin(
                                editInitUserName.getText().toString(),
                                editInitPassword.getText().toString(),
                                new CloudResult() {

                                    @Override
                                    public void success(String result) {

                                        // Only a status of 0 counts as success. Any other status
                                        // shows the error text carried in the same response.
                                        UpdateResult updateResult = GsonUtil
                                                .fromJson(result,
                                                        UpdateResult.class);
                                        if (updateResult.getStatus() == 0) {
                                            // The in-memory fields are updated together with their
                                            // saved copies, so the running app and the stored
                                            // settings agree.
                                            myApplication.password = editInitPassword
                                                    .getText().toString();
                                            MyApplication.saveString(
                                                    myApplication.PASSWORD,
                                                    myApplication.password,
                                                    InitLoginActivity.this);
                                            myApplication.userLogin = true;
                                            MyApplication.saveBoolean(
                                                    myApplication.USER_LOGIN,
                                                    myApplication.userLogin,
                                                    InitLoginActivity.this);
                                            // Reads indexes 0 to 2 of FunctionAchieve.resultHeader
                                            // inside this success callback and saves them under
                                            // the TOKEN, API_KEY and SECRET keys in that order.
                                            MyApplication.saveString(
                                                    myApplication.TOKEN,
                                                    FunctionAchieve.resultHeader[0],
                                                    InitLoginActivity.this);
                                            MyApplication.saveString(
                                                    myApplication.API_KEY,
                                                    FunctionAchieve.resultHeader[1],
                                                    InitLoginActivity.this);
                                            MyApplication.saveString(
                                                    myApplication.SECRET,
                                                    FunctionAchieve.resultHeader[2],
                                                    InitLoginActivity.this);
                                            // MainActivity is started before this activity
                                            // finishes, so back navigation does not return to the
                                            // password form.
                                            Intent intent = new Intent();
                                            intent.setClass(
                                                    InitLoginActivity.this,
                                                    MainActivity.class);
                                            InitLoginActivity.this
                                                    .startActivity(intent);
                                            InitLoginActivity.this.finish();

                                        } else {
                                            Tool.showToast(
                                                    updateResult.getError(),
                                                    InitLoginActivity.this);
                                        }

                                    }

                                    // A failed request and an unexpected error show different
                                    // messages: init_fail and unknow_err.
                                    @Override
                                    public void fail() {
                                        Tool.showToast(
                                                getString(R.string.init_fail),
                                                InitLoginActivity.this);
                                    }

                                    @Override
                                    public void except() {
                                        Tool.showToast(
                                                getString(R.string.unknow_err),
                                                InitLoginActivity.this);
                                    }
                                });
                    }
                } else {
                    Toast.makeText(getApplicationContext(),
                            R.string.login_false, 0).show();
                }
            }
        });

    }
}
