/*
 * Holds Android permission name strings as constants, grouped in a nested permission class.
 */
package taldevex.com.echo;

public final class Manifest { 
    public static final class permission {
        public static final String C2D_MESSAGE="com.echomoscow.EchoMsk.permission.C2D_MESSAGE";
        public static final String MEDIA_CONTENT_CONTROL="android.permission.MEDIA_CONTENT_CONTROL";
    }
}
