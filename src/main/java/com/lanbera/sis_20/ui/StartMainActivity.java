/*
 * Splash screen that applies the stored language choice, fades in the logo and, on a worker
 * thread, loads the user's layout habit, the contrast data and the saved history records into the
 * shared MyApplication object. The worker thread and the UI thread share the volatile flag is_ok.
 * When the fade-in ends, the UI thread spins until that flag is set, then opens BindActivity,
 * MainActivity or LoginActivity and finishes itself. A second back press within 2.5 seconds of the
 * first ends the whole process.
 */
package com.lanbera.sis_20.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.Toast;

import com.lanbera.frame.file.ManageFile;
import com.lanbera.frame.log.HLog;
import com.lanbera.http.bean.UpdateResult;
import com.lanbera.http.function.FunctionAchieve;
import com.lanbera.interfaces.CloudResult;
import com.lanbera.sis_20.R;
import com.lanbera.sis_20.app.APP;
import com.lanbera.sis_20.application.MyApplication;
import com.lanbera.sis_20.bean.HistoryData;
import com.lanbera.sis_20.bean.UserHabit;
import com.lanbera.sis_20.tool.BaseTools;
import com.lanbera.sis_20.tool.Constants;
import com.lanbera.util.GsonUtil;

import java.util.ArrayList;
import java.util.Locale;

public class StartMainActivity extends Activity {

    private ImageView imageView;
    /**
     * True for the 2500 ms after a first back press; a second press while it is true kills the
     * process.
     */
    private boolean is2CallBack = false;
    private MyApplication myApplication;
    /**
     * Copied from MyApplication in onCreate; static so other classes can read it without this
     * activity instance.
     */
    public static boolean is_first_use = true;
    /**
     * Set from the chosen locale in onCreate: true for en_US, false for zh_CN.
     */
    public static boolean is_en = false;
    private Locale cn = new Locale("zh", "CN");
    private Locale en = new Locale("en", "US");
    /**
     * Picked in onCreate from MyApplication.Language and pushed into the resource configuration so
     * later string lookups use it.
     */
    private Locale now_locale;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);//隐藏标题
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);//设置全屏
        setContentView(R.layout.main_start);//启动主界面
        // Read after setContentView but before the locale change below, so the name comes from the
        // configuration in place at that moment.
        MyApplication.app_name = getResources().getString(R.string.app_name);

        HLog.s("初始化","StartMainActivity-----1");

        myApplication = (MyApplication) getApplication();

        is_first_use = myApplication.is_first_use;
        HLog.s("初始化","StartMainActivity-----2");

        // Language 0 follows the device language, 1 forces Chinese and 2 forces English.
        if(myApplication.Language == 0){

               // 跟随系统语言
            String str_locale = Locale.getDefault().getLanguage();
                // The check is a substring match on the language code, so a default locale of "zh"
                // (for example zh_TW) maps to cn, and anything else, such as "fr", maps to en.
                if (str_locale.contains("zh") || str_locale.contains("中文") || str_locale.contains("Chinese")) {
                    now_locale = cn;
                    is_en = false;

                }else{
                    now_locale = en;
                    is_en = true;

                }

        }else if(myApplication.Language == 1){
                now_locale = cn;
                is_en = false;

        }else if(myApplication.Language == 2){
                now_locale = en;
                is_en = true;

        }

        Configuration configuration = getResources().getConfiguration();
        configuration.locale = now_locale;

        DisplayMetrics dm = getResources().getDisplayMetrics();

        // Applies the chosen locale to this Resources object; views inflated and strings fetched
        // afterwards use it.
        getResources().updateConfiguration(configuration, dm);

         // Metrics are fetched again after the configuration update so the logged width and height
         // match the applied configuration.
         dm = getResources().getDisplayMetrics();

        HLog.s("宽",dm.widthPixels+"");
        HLog.s("高",dm.heightPixels+"");


        // Gives FunctionAchieve this activity as its context before bindQuery or any later call
        // uses it.
        FunctionAchieve.setContext(this);
        // Disk reads and bitmap decoding run off the UI thread; results land in fields of the
        // shared MyApplication object.
        new Thread(){
            @Override
            public void run() {

                myApplication.habit = BaseTools.read_UserHabit();
                // No stored habit: a default is built with place {0,1,2,3,4,5} and datas_position
                // {0}, then saved.
                if(myApplication.habit == null){
                    myApplication.habit = new UserHabit();
                    int [] t_place = {0,1,2,3,4,5};
                    myApplication.habit.setPlace(t_place);
                    int [] t_ps={0};
                    myApplication.habit.setDatas_position(t_ps);
                    // Both branches copy the same fields, so a failed save still leaves the
                    // in-memory defaults in use for this run.
                    if(BaseTools.save_UserHabit(myApplication.habit)){
                        myApplication.place = myApplication.habit.getPlace();  //定义位置
                        myApplication.datas_position = myApplication.habit.getDatas_position();//定义数据扰动数组

                    }else{
                        myApplication.place = myApplication.habit.getPlace();  //定义位置
                        myApplication.datas_position = myApplication.habit.getDatas_position();//定义数据扰动数组

                    }

                }else{
                    myApplication.place = myApplication.habit.getPlace();  //定义位置
                    myApplication.datas_position = myApplication.habit.getDatas_position();//定义数据扰动数组
                    // data_place is only copied when a stored habit was read; the default branch
                    // leaves it as it was.
                    myApplication.data_place = myApplication.habit.getData_place();

                }




                HistoryData contrast_data = BaseTools.read_contrast_data(APP.CONTRAST_DATA_PATH+"/contrast_data.xml");

               // With no contrast file, contrast mode is switched off and save_test_set writes a
               // fresh configuration.
               if(contrast_data == null){
                   myApplication.is_contrast_mode = false;
                   myApplication.save_test_set();//创建配置文件
               }else{
                   myApplication.contrast_datas = contrast_data.getList();
                   // Prints at most the first 10 entries; Math.min keeps the loop inside lists
                   // shorter than 10.
                   for(int k=0;k<Math.min(10, myApplication.contrast_datas.size());k++){
                       System.out.println("!!!!!!!!! contrast_datas "+myApplication.contrast_datas.get(k).getData());
                   }
                   myApplication.contrast_data = contrast_data.getData();
                   for(int k=0;k<Math.min(10, myApplication.contrast_data.getData().length);k++){
                       System.out.println(myApplication.contrast_data.getData()[k]);
                   }
                   myApplication.contrast_spectrum_num =contrast_data.getSpectrum_num();
               }


                myApplication.file_list = ManageFile.getfolderName(APP.DATA_PATH);//加载文件夹下的所有文件和文件夹名字,用于历史查询界面的设置
                // Both lists are replaced with new empty ones before the scan, so each launch
                // rebuilds them from disk rather than adding to older contents.
                myApplication.historyDatas_standard = new ArrayList<HistoryData>();//存储标准品列表
                myApplication.historyDatas = new ArrayList<HistoryData>();//存储测量品列表
                // This flag releases the wait in onAnimationEnd once the habit and contrast data
                // and the (still empty) history lists are in place. The history scan below runs
                // after it, and only MainActivity.is_prepare marks the end of that scan.
                is_ok = true;

                // A null array means the data folder could not be listed, and an empty array means
                // it holds no records; either way the scan is skipped.
                if(myApplication.file_list != null && myApplication.file_list.length!=0)//myApplication.file_list != null  ---> 判断是否创建了文件夹
                {
                    for(int i=0;i<myApplication.file_list.length;i++)
                    {
                        String name = myApplication.file_list[i];
                        System.out.println("myApplication.file_list name =  "+ name);

                        // Each record is expected at DATA_PATH/name/name_Data.xml; for a folder
                        // "a1" that is DATA_PATH/a1/a1_Data.xml. A null result skips that folder.
                        HistoryData historyData = BaseTools.read_data(APP.DATA_PATH+"/"+name+"/"
                                +name+"_Data.xml");

                        if(historyData != null) {
                            // Standard records go to historyDatas_standard and all others to
                            // historyDatas; both attach a bitmap only when the path is non-empty
                            // and the image loads.
                            if (historyData.isIs_standard()) {
                                if (historyData.getPath() != null && !historyData.getPath().equals("")) {
                                    Bitmap bitmap = MyApplication.GetBitmapFromSDcard(historyData.getPath());
                                    if (bitmap != null) {
                                        historyData.setBitmap(bitmap);
                                    }
                                }
                                myApplication.historyDatas_standard.add(historyData);
                            } else {
                                if (historyData.getPath() != null && !historyData.getPath().equals("")) {
                                    Bitmap bitmap = MyApplication.GetBitmapFromSDcard(historyData.getPath());
                                    if (bitmap != null) {
                                        historyData.setBitmap(bitmap);
                                    }
                                }
                                myApplication.historyDatas.add(historyData);
                            }
                        }

                    }

                }


                // Set only after every folder has been scanned.
                MainActivity.is_prepare = true;

            }
        }.start();

        imageView = (ImageView) findViewById(R.id.logo);

        if(is_en){
            HLog.s("语言","英文");
        }else{
            HLog.s("语言","中文");
        }

        // The logo fades from 10% to full opacity over 3 seconds, and that time overlaps the
        // background load.
        AlphaAnimation alphaAnimation=new AlphaAnimation((float)0.1, (float)1.0);//实例化，参数为float fromAlpha, float toAlpha 从(float)0.1到(float)1.0的渐变
        alphaAnimation.setDuration(3000);//设置动画持续时间

        imageView.startAnimation(alphaAnimation);//启动动画
        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

                // Runs on the UI thread and blocks it until the worker thread sets is_ok; because
                // is_ok is volatile, the loop sees that write.
                while(is_ok == false){
                    //等待历史数据加载完毕
                }

                // An unbound device goes to BindActivity first; a bound device goes to
                // MainActivity or LoginActivity depending on MyApplication.userLogin.
                if(myApplication.isBound == false){
                    Intent intent=new Intent();//实例化Intent，然后通过setClass()调用下一个Activity
                    intent.setClass(StartMainActivity.this, BindActivity.class);
                    startActivity(intent);
                    finish();
                }else{
                    if(MyApplication.userLogin == true) {
                        userLogin(true);
                    }else {
                        userLogin(false);
                    }
                }


            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * Written by the worker thread and read by the UI thread's wait loop; volatile makes the write
     * visible across the two threads.
     */
    private volatile boolean is_ok = false;
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Message 1000 fades the logo back to 10% over 3 seconds. setFillAfter keeps it dim,
            // and MainActivity opens only when is_first_use is true.
            if (msg.what == 1000) {
                AlphaAnimation alphaAnimation=new AlphaAnimation((float)1.0, (float)0.1);//实例化，参数为float fromAlpha, float toAlpha 从(float)1.0到(float)0.1的渐变
                alphaAnimation.setDuration(3000);//设置动画持续时间

                imageView.startAnimation(alphaAnimation);//启动动画
                alphaAnimation.setFillAfter(true);//保持动画终止状态
                alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        if(is_first_use){
                            Intent intent=new Intent();//实例化Intent，然后通过setClass()调用下一个Activity
                            intent.setClass(StartMainActivity.this, MainActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

            }
        }
    };

    /**
     * Asks FunctionAchieve for the bind state and parses the reply as an UpdateResult. Status 0
     * opens MainActivity; any other status, a failure or an exception opens LoginActivity.
     */
    private void bindQuery(){
        FunctionAchieve.bindQuery(new CloudResult() {
            @Override
            public void success(String result) {
                UpdateResult bindResult = GsonUtil.fromJson(result,UpdateResult.class);
                if(bindResult.getStatus()==0){
                    userLogin(true);
                }else{
                    userLogin(false);
                }
            }

            @Override
            public void fail() {
                userLogin(false);
            }

            @Override
            public void except() {
                userLogin(false);
            }
        });
    }



    /**
     * 判断用户是否曾经登录过
     */
    private void userLogin(final boolean logined){
        // Records the device identifier through Constants before either screen starts.
        Constants.setSerialPhone(StartMainActivity.this);//获取本机手机的唯一标识
        Intent i=new Intent();//实例化Intent，然后通过setClass()调用下一个Activity
        if(logined){
            i.setClass(StartMainActivity.this, MainActivity.class);
        }else{
            i.setClass(StartMainActivity.this, LoginActivity.class);
        }
        startActivity(i);
        // Finishing removes the splash from the back stack, so back from the next screen does not
        // return here.
        finish();

    }




    @Override
    protected void onResume() {
        super.onResume();
        HLog.s("欢迎","页面");

    }








    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The first back press shows a toast and starts a 2500 ms window; a second press inside
        // that window kills the process. For example, presses 1 s apart exit, while presses 3 s
        // apart show the toast again.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!is2CallBack) {
                is2CallBack = true;
                Toast.makeText(this, getResources().getString(R.string.back_system),
                        Toast.LENGTH_SHORT).show();
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        is2CallBack = false;
                    }
                }, 2500);
            } else {
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }
        // Back is always reported as handled, so the default back action never finishes this
        // activity; other keys go to the superclass.
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }


}
