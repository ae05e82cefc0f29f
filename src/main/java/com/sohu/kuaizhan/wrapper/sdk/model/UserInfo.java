/*
 * Holder nesting a user id inside userDetail; userDetail is null until assigned.
 */
package com.sohu.kuaizhan.wrapper.sdk.model;

public class UserInfo {
    public UserDetail userDetail;

    public static class UserDetail {
        public String userId;
    }
}
