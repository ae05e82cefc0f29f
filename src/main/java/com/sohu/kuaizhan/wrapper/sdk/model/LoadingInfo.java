/*
 * Data holder; an unset type is 0, which falls under the default case.
 */
package com.sohu.kuaizhan.wrapper.sdk.model;

/**
 * Loading设置：type 1 自定义gif（pic），2 不显示，其他为默认
 */
public class LoadingInfo {
    public int type;
    public String pic;
}
