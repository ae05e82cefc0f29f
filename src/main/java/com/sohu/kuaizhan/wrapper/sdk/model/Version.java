/*
 * needUpdate is true only for a non-null other with a higher versioncode, e.g. 5 against 6.
 */
package com.sohu.kuaizhan.wrapper.sdk.model;

public class Version {
    public int versioncode;
    public String apkUrl;

    public boolean needUpdate(Version other) {
        return other != null && other.versioncode > versioncode;
    }
}
