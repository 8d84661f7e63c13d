/*
 * Static slots through which the camera views reach the two activities.
 */
package jp.ne.telriro.appmb_kmtb.a3dvideocamera;

public class Global {
    public static MainActivity mainactivity;
    public static MainActivity2 mainactivity2;
}
