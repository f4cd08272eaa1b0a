/*
 * Holds a custom permission name as a string constant.
 */
package cn.raltalin.skp;

public final class Manifest {
    public static final class permission {
        public static final String skp = "getui.permission.GetuiService.cn.alphabets.skp";
    }
}
