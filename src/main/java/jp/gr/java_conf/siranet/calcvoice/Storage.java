/*
 * Holds the app's version code in one instance, which callers reach through the application
 * object's getStorage accessor.
 */
package jp.gr.java_conf.siranet.calcvoice;

public final class Storage {

    //バージョンコード
    private int mVersionCode;


    Storage() {
    }

    public static Storage getInstance() {
        return MyApplication.getInstance().getStorage();
    }

    public int getVersionCode() {
        return mVersionCode;
    }

    public void setVersionCode(int versionCode) {
        this.mVersionCode = versionCode;
    }
}
