/*
 * Defines a generic callback that receives a single data value.
 */
package com.jalvodor.smarthome.ipcamera.vos;

/**
 * 通用的回调
 */
public interface CommonCallBack<T> {

    public void callback(T data);


}
