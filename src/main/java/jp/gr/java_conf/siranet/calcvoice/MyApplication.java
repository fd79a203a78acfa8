package jp.gr.java_conf.siranet.calcvoice;

import android.app.Application;

/**
 * The app's Application. It owns the one Storage, which Storage.getInstance returns.
 */
public class MyApplication extends Application {

    // Set in onCreate, before any activity is created.
    private static MyApplication instance;

    private Storage storage;

    @Override
    public void onCreate() {
        super.onCreate();

        storage = new Storage();
        instance = this;
    }

    public static MyApplication getInstance() {
        return instance;
    }

    public Storage getStorage() {
        return storage;
    }
}
