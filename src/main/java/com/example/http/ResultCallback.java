package com.example.http;

/**
 * 结果回调接口
 *
 */
public interface ResultCallback {
  // 请求成功
  void success();

  // 请求成功并返回数据
  void result(String json);

  // 请求失败，并返回错误码
  void error(int code);
}
