/*
 * Holds one custom permission name, ateye, as a string constant for code.
 */
package com.tutk.kalay;

public final class Manifest {

    public static final class permission {
        public static final java.lang.String ateye="baidu.push.permission.WRITE_PUSHINFOPROVIDER.com.huayi.tutk.android.ateye";
    }
}
