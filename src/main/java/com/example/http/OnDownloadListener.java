package com.example.http;

/**
 * 下载文件事件接口
 *
 */
public interface OnDownloadListener {
  /**
   * 下载成功
   */
  void onDownloadSuccess(String appPath);
  /**
   * 下载进度
   */
  void onDownloading(int progress);
  /**
   * 下载失败
   */
  void onDownloadFailed();
}
