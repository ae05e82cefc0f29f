/*
 * Empty model type with no fields or methods, only the implicit constructor.
 */
package com.sohu.kuaizhan.wrapper.share;

public class ShareInfo {
}
