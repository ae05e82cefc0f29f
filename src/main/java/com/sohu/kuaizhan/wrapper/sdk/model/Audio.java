/*
 * Upload result for audio: one public field and no accessors.
 */
package com.sohu.kuaizhan.wrapper.sdk.model;

/**
 * 上传结果：data 为文件地址
 */
public class Audio {
    public String data;
}
