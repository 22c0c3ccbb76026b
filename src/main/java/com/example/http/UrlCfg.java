package com.example.http;

/**
 * 链接配置文件
 *
 */
public class UrlCfg {
  /**
   * Only the download path is kept as a constant, while the other paths are written inside their
   * methods, so changing a path means editing that method.
   */
  private static final String DOWN_APP = ":80/update/filedown";

  public static String getDownLoadUrl(String mServerIp) {  // 下载软件
    return "http://" + mServerIp + DOWN_APP;
  }

  public static String getCheckUrl(String mServerIp) {    // 检查更新
    return "http://" + mServerIp + ":80/update/check";
  }

  public static String getAuthUrl(String mServerIp) {     // 读取服务器授权文件
    return "http://" + mServerIp + ":80/authorize/certificate";
  }

  public static String getUploadDataUrl(String mServerIp) {   // 上传报告数据
    return "http://" + mServerIp + ":80/api";
  }

  public static String getUploadFilesUrl(String mServerIp) {   // 文件上传
    return "http://" + mServerIp + ":80/OssFile/UploadFile";
  }

  public static String getBucketNameUrl(String mServerIp) {
    return "http://" + mServerIp + ":80/OssFile/GetBucketName";
  }

  public static String getCreateBucketUrl(String mServerIp) {
    return "http://" + mServerIp + ":80/OssFile/CreateBucket";
  }

  public static String getWriteLogUrl(String mServerIp) {
    return "http://" + mServerIp + ":80/OssFile/WriteLog";
  }

  /**
   * Path segments are sent exactly as written, including letter case, so "ossfile" here differs in
   * case from "OssFile" in the methods above.
   */
  public static String getQueryListUrl(String mServerIp) {
    return "http://" + mServerIp + ":80/ossfile/QueryList";
  }

  public static String getDownloadFileUrl(String mServerIp) {
    return "http://" + mServerIp + ":80/ossfile/DownloadFile";
  }

  public static String getBindUrl(String mServerIp) {
    return "http://" + mServerIp + ":80/auth/applay";
  }

  public static String getBindQueryUrl(String mServerIp) {
    return "http://" + mServerIp + ":80/auth/applayQuery";
  }

  public static String getLoginUrl(String mServerIp) {
    return "http://" + mServerIp + ":80/auth/login";
  }

  public static String getInitLoginUrl(String mServerIp) {
    return "http://" + mServerIp + ":80/auth/initCustomerUser";
  }

  // 上传报告
  public static String getUploadReportUrl(String mServerIp) {
    return "http://" + mServerIp + ":80/report/upload";
  }

  public static String getApplayCancel(String mServerIp) {
      return "http://" + mServerIp + ":80/auth/applayCancel";
  }

}
