/*
 * Turns each JSON reply line from the instrument link into app state and UI notifications. getMsg
 * parses the line into an Order on a new thread and branches on its CMD string. Some branches
 * write the static iCmdDoState_* fields with the CMD_STATE_* codes. Others copy parameters into
 * static MyApplication or MainActivity fields, post numbered Messages to the shared handler, or
 * call MyApplication.SendUpdate_UI. A few branches also write a follow-up request back through the
 * socket server.
 */
package com.lanbera;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.lanbera.frame.log.HLog;
import com.lanbera.frame.socket.SocketServer;
import com.lanbera.frame.tool.ChangeByte;
import com.lanbera.sis_20.application.MyApplication;
import com.lanbera.sis_20.bean.Data;
import com.lanbera.sis_20.bean.Order;
import com.lanbera.sis_20.dialog.SelectDialog;
import com.lanbera.sis_20.tool.BaseTools;
import com.lanbera.sis_20.ui.MainActivity;
import com.lanbera.sis_20.ui.NewsFragment;
import com.google.gson.Gson;

import java.text.DecimalFormat;

public class MessgDeal {
    /**
     * One Gson instance is shared by every parsing thread, both for reading replies and for
     * serialising the ClientSN? answer.
     */
    private static Gson gson = new Gson();
    private static String TAG = "Messg";
    /**
     * The server is fetched once, when the class is initialised, and every reply sent from this
     * class goes through it.
     */
    private static SocketServer server = SocketServer.getServer();
    public static boolean is_test_ok = false;
    private static Handler handler;
    /**
     * These per-command result fields all start at 1, which equals CMD_STATE_OK. Within this class
     * only the reply handlers below write them, using the CMD_STATE_* codes.
     */
    public static int iCmdDoState_SetTest_NewVer = 1;
    public static int iCmdDoState_StartMeas_NewVer = 1;
    public static int iCmdDoState_AutoTime_NewVer = 1;
    public static int iCmdDoState_ReadSpecData_NewVer = 1;
    public static int iCmdDoState_MeasDetector_NewVer = 1;
    public static int iCmdDoState_TestOnlyE_NewVer = 1;
    public static int iCmdDoState_SampleAD_NewVer = 1;//采样AD
    public static int iCmdDoState_ReadAllData_NewVer = 1;//读取所有数据
    public static int iCmdDoState_CheckFile_NewVer = 1;
    /**
     * Written only in the ReadAllValue? branch, after the data has been formatted, from the same
     * Ip value stored in MainActivity.currentMaxAD_Ip.
     */
    public static float fCurrIpNewVer = 0;//当前ip值【每次读取所有数据返回时更新】
    /**
     * Chooses between the two MeasDetectorPh? paths. When true, the reading goes into the global
     * data; when false, it goes to the LumDecide screen.
     */
    public static boolean is_main = false;

    /**
     * Values stored into the iCmdDoState_* fields. Each reply maps its State string onto one of
     * these codes.
     */
    public static final int CMD_STATE_DOING = 0;//执行中
    public static final int CMD_STATE_OK = 1;//成功
    public static final int CMD_STATE_FAILED = 2;//失败
    public static final int CMD_STATE_AD_OVER = 3;//AD采样溢出
    public static final int CMD_STATE_NEED_CAL = 4;//需要进行光谱定标
    public static final int CMD_STATE_CANCEL = 5;//取消

    /**
     * The handler is static, so each new MessgDeal replaces the target of every Message posted by
     * getMsg, including threads already running.
     */
    public MessgDeal(Handler handler) {
        this.handler = handler;
    }

    /**
     * 处理收到的数据，在新线程中解析并分发
     *
     * @param new_stu 收到的JSON数据
     */
    public static synchronized void getMsg(final String new_stu) {
        // Logged on the caller's thread before parsing, so malformed lines still show up in the
        // log.
        HLog.s(TAG, "收到数据：" + new_stu);
        // Each line gets its own thread. synchronized only covers logging and starting that
        // thread, so two replies can be parsed at the same time and finish in any order.
        new Thread() {
            @Override
            public void run() {
                try {
                    // Invalid JSON throws here. A null CMD throws at the first equals call. Both
                    // end in the catch at the bottom, and no state is changed.
                    Order order = gson.fromJson(new_stu, Order.class);
                    if (order.getCMD().equals("ClientSN?")) {
                        Order order1 = new Order();
                        // The answer echoes the ClientSN? command with state OK and this device's
                        // MAC as its only parameter.
                        order1.setCMD("ClientSN?");
                        order1.setState("OK");
                        order1.setParameters(new String[]{MyApplication.mac});
                        System.out.println("返回数据:" + gson.toJson(order1));
                        server.sendMsgLine(gson.toJson(order1));
                        // Only when already connected, the device list is requested right away.
                        // Connect == 1 asks for ListWifiSN, and any other value asks for
                        // BTOnlineList.
                        if (MyApplication.is_connect) {
                            if (MyApplication.Connect == 1) {
                                server.sendMsgLine(BaseTools.sendMessg("ListWifiSN", "OK", null));
                            } else {
                                server.sendMsgLine(BaseTools.sendMessg("BTOnlineList", "OK", null));
                            }

                        }
                    } else if (order.getCMD().equals("ListWifiSN") || order.getCMD().equals("BTOnlineList")) {
                        String[] instrument_mac = null;
                        if (order.getParameters() != null) {
                            HLog.s("仪器蓝牙列表", "");
                            MainActivity.name_static = null;
                            // Parameter 0 is skipped and the rest are copied. For example,
                            // ["x","A","B"] gives ["A","B"]. An empty parameter array makes a
                            // negative size, which throws and is caught.
                            instrument_mac = new String[order.getParameters().length - 1];
                            for (int i = 0; i < instrument_mac.length; i++) {
                                instrument_mac[i] = order.getParameters()[i + 1];

                            }
                        } else {
                            HLog.s("仪器列表为空", "");
                            instrument_mac = new String[0];
                        }
                        // Both globals point to the same array, so an edit through either one is
                        // seen by the other.
                        MyApplication.name = instrument_mac;
                        MainActivity.name = instrument_mac;
                        Message message = new Message();
                        message.what = 1002;
                        handler.sendMessage(message);

                    } else if (order.getCMD().equals("ListBTSN")) {
                        // Any state other than OK counts as not connected, and the handler is then
                        // told with what = 1000.
                        if (order.getState().equals("OK")) {
                            MyApplication.instrument_isconnect = true;
                        } else {
                            MyApplication.instrument_isconnect = false;
                        }
                        Message message = new Message();
                        message.what = 1000;
                        handler.sendMessage(message);
                    } else if (order.getCMD().equals("StartMeas")) {
                        // Maps the StartMeas state onto a CMD_STATE_* code. For example,
                        // "NEEDCALL" gives 4 (CMD_STATE_NEED_CAL), and any unrecognised text gives
                        // CMD_STATE_FAILED.
                        if (order.getState().equals("OK")) {
                            iCmdDoState_StartMeas_NewVer = CMD_STATE_OK;
                        } else if (order.getState().equals("ERROR")) {
                            iCmdDoState_StartMeas_NewVer = CMD_STATE_FAILED;
                        } else if (order.getState().equals("ADOVER")) {
                            iCmdDoState_StartMeas_NewVer = CMD_STATE_AD_OVER;
                        } else if (order.getState().equals("CANCEL")) {
                            iCmdDoState_StartMeas_NewVer = CMD_STATE_CANCEL;
                        } else if (order.getState().equals("ERROR")) {
                            iCmdDoState_StartMeas_NewVer = CMD_STATE_FAILED;
                        } else if (order.getState().equals("NEEDCALL")) {
                            iCmdDoState_StartMeas_NewVer = CMD_STATE_NEED_CAL;
                        } else {
                            iCmdDoState_StartMeas_NewVer = CMD_STATE_FAILED;
                        }
                    } else if (order.getCMD().equals("ReadAllValue?")) {
                        if (order.getState().equals("OK")) {
                            // The OK code and startTest are set before the length check. An early
                            // return therefore leaves them set while MyApplication.data stays
                            // unchanged.
                            iCmdDoState_ReadAllData_NewVer = CMD_STATE_OK;
                            MyApplication.startTest = true;
                            String[] cList = order.getParameters();
                            int iDataLen = cList.length;
                            // Exactly 46 parameters are needed. Parameter 0 is dropped, and
                            // entries 1 through 45 fill sDataTmp[0] through sDataTmp[44].
                            if (iDataLen != 46) {//数据不对，什么都不做
                                HLog.s("所有数据", "数据不对，收到实际数据长度：" + iDataLen);
                                return;
                            }
                            String sDataTmp[] = new String[45];
                            for (int i = 0; i < sDataTmp.length; i++) {
                                sDataTmp[i] = cList[i + 1];
                            }
                            //成功则更新数据到MyApplication.data
                            MyApplication.data.iDataState = MyApplication.isOnlyETestMode ? Data.DATA_ONLY_E : Data.DATA_ALL_DATA;
                            // The order here matters: the raw strings are stored, then formatted,
                            // then compared against contrast_data. Only after that is the Ip value
                            // read back for the two global Ip fields.
                            MyApplication.data.setData(sDataTmp);
                            MyApplication.data.formatDataPro();//把读取的数据进行格式化
                            MyApplication.data.calcErrorData(MyApplication.contrast_data);
                            MainActivity.currentMaxAD_Ip = MyApplication.data.getDataFloatByDataType(Data.DataType_Ip);
                            fCurrIpNewVer = MainActivity.currentMaxAD_Ip;
                        } else {
                            iCmdDoState_ReadAllData_NewVer = CMD_STATE_FAILED;
                        }
                    } else if (order.getCMD().equals("ReadSpectrumData?")) {
                        if (order.getState().equals("OK")) {
                            // is_DataReadyForSave is cleared before any parsing. A failure further
                            // down leaves it false while the read state is already OK.
                            MyApplication.is_DataReadyForSave = false;
                            iCmdDoState_ReadSpecData_NewVer = CMD_STATE_OK;//成功
                            //光谱数据个数在第4个参数中，数据从第5个参数开始
                            int iDataLen = Integer.parseInt(order.getParameters()[3]);
                            if (iDataLen < 0 || iDataLen > order.getParameters().length - 4) {
                                throw new IllegalArgumentException("光谱数据长度不对：" + iDataLen);
                            }
                            float[] fSpectrum_num = new float[iDataLen];
                            String sDataTmp[] = order.getParameters();
                            HLog.s("光谱数据长度：", "" + order.getParameters()[3]);
                            DecimalFormat df = new DecimalFormat("0.0000");
                            for (int i = 0; i < fSpectrum_num.length; i++) {
                                fSpectrum_num[i] = Float.valueOf(sDataTmp[i + 4]);
                            }
                            //照度不大于0时，直接将光谱数据置为0
                            if (Float.parseFloat(MyApplication.data.getDataStrByDataType(Data.DataType_E)) <= 0) {
                                for (int i = 0; i < fSpectrum_num.length; i++) {
                                    fSpectrum_num[i] = 0;
                                }
                            }
                            if (MyApplication.stop_wavelengh > 780) {
                            }
                            if (MyApplication.start_wavelengh < 380) {
                            }
                            System.out.println("通知1...");
                            // The finished array, zeroed or not, is handed over in one call after
                            // all values have been parsed.
                            MyApplication.setSpectrum_num(fSpectrum_num);
                            System.out.println("通知3...");
                        } else {
                            iCmdDoState_ReadSpecData_NewVer = CMD_STATE_FAILED;//失败
                        }
                    } else if (order.getCMD().equals("ZeroAllProgress")) {
                        // Zero progress is taken from parameter index 3, so a reply with fewer
                        // than 4 parameters throws and is dropped.
                        MyApplication.SendUpdate_UI("ApparatusZero", 1001, new String[]{"progress"}, new String[]{order.getParameters()[3]}, true);
                    } else if (order.getCMD().equals("Zero")) {
                        // Zero and ZeroAll report their state to ApparatusZero with the same code
                        // 1000, so that screen cannot tell them apart from this message.
                        MyApplication.SendUpdate_UI("ApparatusZero", 1000, new String[]{"state"}, new String[]{order.getState()}, true);
                    } else if (order.getCMD().equals("ZeroAll")) {
                        MyApplication.SendUpdate_UI("ApparatusZero", 1000, new String[]{"state"}, new String[]{order.getState()}, true);
                    } else if (order.getCMD().equals("ZeroDetectorPh")) {
                        MyApplication.SendUpdate_UI("LumDecide", 1000, new String[]{"state"}, new String[]{order.getState()}, true);
                        // This flag is raised after the UI update, whatever the returned state.
                        MyApplication.Zero_Detector_Returned = true;
                    } else if (order.getCMD().equals("DetectorCal")) {
                        MyApplication.SendUpdate_UI("LumDecide", 1001, new String[]{"state"}, new String[]{order.getState()}, true);
                    } else if (order.getCMD().equals("MeasDetectorPh?")) {
                        HLog.s("is_main", "" + is_main);
                        if (is_main) {
                            NewsFragment.is_firsts = false;
                            if (order.getState().equals("OK")) {//每次读取返回后更新当前照度值到全局
                                iCmdDoState_MeasDetector_NewVer = CMD_STATE_OK;
                                // The reading in parameter 1 is formatted by
                                // ChangeByte.formateEforD and written into slot 0 of the global
                                // data array, in place.
                                MyApplication.data.getData() [0]=ChangeByte.formateEforD(Float.valueOf(order.getParameters()[1]));
                                MyApplication.sendUpdate_islum(order.getParameters()[1]);

                            } else {
                                iCmdDoState_MeasDetector_NewVer = CMD_STATE_FAILED;
                            }
                        } else {

                            if (order.getState().equals("OK")) {
                                // Off the main path, only OK replies go on. Parameters 1 to 3 are
                                // passed under the keys lx, ad and files.
                                MyApplication.SendUpdate_UI("LumDecide", 1002, new String[]{"state", "lx", "ad", "files"}, new String[]{order.getState(), order.getParameters()[1], order.getParameters()[2], order.getParameters()[3]}, true);
                            }
                        }
                    } else if (order.getCMD().equals("Wifi?")) {
                        if (order.getState().equals("OK")) {
                            // Parameters 1 to 5 are copied in order. If the array is short, the
                            // fields before the missing index are already overwritten when the
                            // exception stops the rest.
                            MyApplication.server_ip = order.getParameters()[1];
                            MyApplication.server_post = order.getParameters()[2];
                            MyApplication.wifi_ssid = order.getParameters()[3];
                            MyApplication.wifi_pass = order.getParameters()[4];
                            MyApplication.dormancy_time = order.getParameters()[5];

                        }
                    } else if (order.getCMD().equals("SpectrumCal")) {
                        //如果正常完成，更新全局变量，供上面刷新显示之用
                        if (order.getState().equals("OK")) {
                            // The first 6 parameters are headers: index 1 is the integration time
                            // and index 2 the max value sent to the UI. The rest are calibration
                            // values. Fewer than 6 parameters make a negative array size and
                            // throw.
                            float[] fTmpList = new float[order.getParameters().length - 6];
                            String[] cTmpList = order.getParameters();
                            for (int i = 0; i < fTmpList.length; i++) {
                                fTmpList[i] = Float.valueOf(cTmpList[i + 6]);
                            }
                            MyApplication.SpectrumDecide_num = fTmpList;
                            System.out.println("SpectrumDecide  time=" + order.getParameters()[1]);
                            MyApplication.SendUpdate_UI("SpectrumDecide", 1000, new String[]{"state", "max", "intTime"}, new String[]{order.getState(), order.getParameters()[2], order.getParameters()[1]}, true);
                        } else {//否则，FAILED等，在光谱校准哪进行提示
                            // On failure, max and intTime are sent as null, so the SpectrumDecide
                            // screen gets only the state.
                            MyApplication.SendUpdate_UI("SpectrumDecide", 1000, new String[]{"state", "max", "intTime"}, new String[]{order.getState(), null, null}, true);
                        }
                    } else if (order.getCMD().equals("SaveSpectrumCal")) {
                        MyApplication.SendUpdate_UI("SpectrumDecide", 1004, new String[]{"state"}, new String[]{order.getState()}, true);
                    } else if (order.getCMD().equals("SetTest")) {
                        if (order.getState().equals("OK")) {
                            iCmdDoState_SetTest_NewVer = CMD_STATE_OK;
                        } else {
                            iCmdDoState_SetTest_NewVer = CMD_STATE_FAILED;
                        }
                    } else if (order.getCMD().equals("AutoIntTime")) {
                        if (order.getState().equals("OK")) {
                            // The integration time is stored before the state code is set, so
                            // anything that sees CMD_STATE_OK can already read the new value.
                            MyApplication.auto_integral_time = Float.valueOf(order.getParameters()[1]);
                            iCmdDoState_AutoTime_NewVer = CMD_STATE_OK;
                        } else {
                            iCmdDoState_AutoTime_NewVer = CMD_STATE_FAILED;
                        }
                    } else if (order.getCMD().equals("StopMeas")) {
                        // StopMeas passes only the state string, in a Bundle under "state", with
                        // what = 3008.
                        Message msg = new Message();
                        Bundle data = new Bundle();
                        data.putString("state", order.getState());
                        msg.setData(data);
                        msg.what = 3008;
                        handler.sendMessage(msg);
                    } else if (order.getCMD().equals("AutoIntTimeProgress")) {
                        if (order.getState().equals("Autoing")) {
                            // The reported value is halved and truncated. For example, 150 gives
                            // 75 and 99 gives 49.
                            MyApplication.progress = (int)(Float.valueOf(order.getParameters()[3]) / 2.00f);
                            MainActivity.updateProgressState_MSG(handler, MyApplication.progress);
                        } else {
                            Message msg = new Message();
                            Bundle data = new Bundle();
                            data.putString("state", order.getState());
                            msg.setData(data);
                            // Any state other than Autoing ends the auto-integration and is
                            // forwarded as what = 3007 with the state string.
                            msg.what = 3007;
                            handler.sendMessage(msg);
                        }
                    } else if (order.getCMD().equals("MeasProgress")) {
                        if (order.getState().equals("Measing") && order.getParameters() != null) {
                            int iProgress = (int) Float.valueOf(order.getParameters()[1]).floatValue();
                            // Progress never goes down and is capped at 100. With 40 stored, a
                            // report of 35 keeps 40, and a report of 120 gives 100.
                            if (MyApplication.progress <= iProgress)
                                MyApplication.progress = iProgress;
                            MyApplication.progress = MyApplication.progress >= 100 ? 100 : MyApplication.progress;
                            MainActivity.updateProgressState_MSG(handler, MyApplication.progress);
                        }
                    } else if (order.getCMD().equals("Charge?")) {
                        // Charge replies are dropped unless both the link and the instrument are
                        // flagged as connected. Otherwise parameters 1 and 2 go out as charge and
                        // charge_state with what = 3013.
                        if (MyApplication.is_connect && MyApplication.instrument_isconnect) {
                            if (order.getState().equals("OK")) {
                                Message msg = new Message();
                                Bundle data = new Bundle();
                                data.putString("state", order.getState());
                                data.putString("charge", order.getParameters()[1]);
                                data.putString("charge_state", order.getParameters()[2]);
                                msg.setData(data);
                                msg.what = 3013;
                                handler.sendMessage(msg);
                            }
                        }
                    } else if (order.getCMD().equals("SetWifi")) {
                        MyApplication.SendUpdate_UI("ApparatusSetting", 1000, new String[]{"state"}, new String[]{order.getState()}, true);
                    } else if (order.getCMD().equals("ReadConfig?")) {
                        if (order.getState().equals("OK")) {
                            // Fixed positions are used: 1 is the type, 2 and 3 the wavelength
                            // range, 4 and 5 the integration-time limits, and 7 and 8 ON/OFF
                            // switches. Index 6 is not read here.
                            MyApplication.dev_type = order.getParameters()[1];
                            MyApplication.start_wavelengh = Float.parseFloat(order.getParameters()[2]);
                            MyApplication.stop_wavelengh = Float.parseFloat(order.getParameters()[3]);
                            MyApplication.min_integral_time = Float.parseFloat(order.getParameters()[4]);
                            MyApplication.max_integral_time = Float.parseFloat(order.getParameters()[5]);
                            if (order.getParameters()[7].equals("ON")) {
                                MyApplication.is_linetype_revise = true;
                            } else {
                                MyApplication.is_linetype_revise = false;
                            }
                            if (order.getParameters()[8].equals("ON")) {
                                MyApplication.is_mixed_light_revise = true;
                            } else {
                                MyApplication.is_mixed_light_revise = false;
                            }
                            // The whole reply is kept so the UI refresh can read fields not copied
                            // above.
                            MyApplication.order = order;
                            MyApplication.refurbish_UI_s();
                        }
                    } else if (order.getCMD().equals("ConfigMeter")) {
                        MyApplication.SendUpdate_UI("BasicOpticsSet", 1000, new String[]{"state"}, new String[]{order.getState()}, true);
                    } else if (order.getCMD().equals("BTSetToWorkSN")) {
                        // OK posts arg1 = 2. FLASHING also counts as connected but posts arg1 = 1,
                        // the same arg1 as the failure case, all with what = 1000.
                        if (order.getState().equals("OK")) {
                            MyApplication.instrument_isconnect = true;
                            Message message = new Message();
                            message.what = 1000;
                            message.arg1 = 2;
                            handler.sendMessage(message);
                        } else if (order.getState().equals("FLASHING")) {
                            MyApplication.instrument_isconnect = true;
                            Message message = new Message();
                            message.what = 1000;
                            message.arg1 = 1;
                            handler.sendMessage(message);
                        } else {
                            MyApplication.instrument_isconnect = false;
                            Message message = new Message();
                            message.what = 1000;
                            message.arg1 = 1;
                            handler.sendMessage(message);
                        }
                    } else if (order.getCMD().equals("SampleAD")) {//采样AD
                        // The state code is set to OK before the reply's own state is checked, so
                        // even a failed sampling leaves CMD_STATE_OK here. The real state reaches
                        // SystemDebug.
                        iCmdDoState_SampleAD_NewVer = CMD_STATE_OK;
                        if (order.getState().equals("OK")) {
                            // Parameter 1 is the sample count and the samples follow from index 2.
                            // For example, ["x","3","a","b","c"] fills sampleAD[0..2] from indices
                            // 2 to 4.
                            int iSampleLen = Integer.parseInt(order.getParameters()[1]);
                            if (iSampleLen < 0 || iSampleLen > order.getParameters().length - 2) {
                                throw new IllegalArgumentException("采样AD数据长度不对：" + iSampleLen);
                            }
                            MyApplication.sampleAD = new float[iSampleLen];
                            for (int i = 2; i < iSampleLen + 2; i++) {
                                MyApplication.sampleAD[i - 2] = Float.parseFloat(order.getParameters()[i]);
                            }
                        }
                        MyApplication.SendUpdate_UI("SystemDebug", 1000, new String[]{"state"}, new String[]{order.getState()}, true);
                    } else if (order.getCMD().equals("WriteAlltoFlash")) {
                        MyApplication.SendUpdate_UI("ApparatusSetting", 1007, new String[]{"state"}, new String[]{order.getState()}, true);
                    } else if (order.getCMD().equals("ReadAllFromFlash")) {
                        Log.d(TAG, "ReadAllFromFlash state is &&&&&&" + order.getState());
                        MyApplication.SendUpdate_UI("ApparatusSetting", 1006, new String[]{"state"}, new String[]{order.getState()}, true);
                        //重新读取仪器配置
                        MyApplication.server.sendMsgLine(BaseTools.sendMessg("ReadConfig?", "OK", new String[]{MyApplication.S_Connect, MainActivity.name[MainActivity.position]}));
                    } else if (order.getCMD().equals("ReadFlashProgress")) {
                        // The raw parameters are stored, and 3107 is posted for every state. Only
                        // an OK reply also forwards parameter 1 as progress.
                        MainActivity.Init_progress = order.getParameters();
                        Message message = new Message();
                        message.what = 3107;
                        handler.sendMessage(message);
                        if (order.getState().equals("OK")) {
                            MyApplication.SendUpdate_UI("ApparatusSetting", 1005, new String[]{"progress"}, new String[]{order.getParameters()[1]}, true);
                        }
                    } else if (order.getCMD().equals("WriteFlashProgress")) {
                        if (order.getState().equals("OK")) {
                            // Write progress uses the same ApparatusSetting code 1005 as read
                            // progress, and only OK replies are forwarded.
                            MyApplication.SendUpdate_UI("ApparatusSetting", 1005, new String[]{"progress"}, new String[]{order.getParameters()[1]}, true);
                        }
                    } else if (order.getCMD().equals("BTSearch")) {
                        System.out.println("order.getCMD().equals(BTSearch");
                        Message msg = new Message();
                        Bundle data = new Bundle();
                        data.putString("state", order.getState());
                        msg.setData(data);
                        msg.what = 3108;
                        handler.sendMessage(msg);
                        // The flag is cleared after the Message is posted, so the handler can
                        // still see it as true.
                        SelectDialog.is_refurbish = false;
                    } else if (order.getCMD().equals("CheckFile")) {
                        if (order.getState().equals("OK")) {
                            // Parameter 1 equal to "0" means OK, and any other value means failed.
                            // A non-OK reply state leaves the field as it was.
                            if (order.getParameters() [1].equals("0")) {
                                iCmdDoState_CheckFile_NewVer = CMD_STATE_OK;
                            } else {
                                iCmdDoState_CheckFile_NewVer = CMD_STATE_FAILED;
                            }
                        }
                    }
                } catch (Exception e) {
                    // Every parse error, missing parameter or bad number ends here. The thread
                    // stops with whatever fields were written before the throw, and no reply is
                    // sent.
                    e.printStackTrace();
                }
            }

        }.start();

    }
}
