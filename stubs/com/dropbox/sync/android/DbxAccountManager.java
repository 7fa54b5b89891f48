// Stand-in for the Dropbox Sync API, working on a local folder: <app files dir>/dropbox. Linking is
// sign-in, not rebuilt: it creates that folder, notes the link in the "dropbox" preferences and
// answers RESULT_OK at once.
package com.dropbox.sync.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import java.io.File;
import java.lang.reflect.Method;

public class DbxAccountManager {

    private final File folder;
    private final SharedPreferences link;

    private DbxAccountManager(File folder, SharedPreferences link) {
        this.folder = folder;
        this.link = link;
    }

    public static DbxAccountManager getInstance(Context context, String appKey, String appSecret) {
        return new DbxAccountManager(new File(context.getFilesDir(), "dropbox"), context.getSharedPreferences("dropbox", 0));
    }

    private void link() {
        folder.mkdirs();
        link.edit().putBoolean("linked", true).commit();
    }

    public void startLink(final Fragment fragment, final int requestCode) {
        link();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                fragment.onActivityResult(requestCode, Activity.RESULT_OK, null);
            }
        });
    }

    public void startLink(final Activity activity, final int requestCode) {
        link();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // onActivityResult is protected, so it is reached by reflection.
                try {
                    Method onActivityResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
                    onActivityResult.setAccessible(true);
                    onActivityResult.invoke(activity, requestCode, Activity.RESULT_OK, null);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    public boolean hasLinkedAccount() {
        return link.getBoolean("linked", false);
    }

    public DbxAccount getLinkedAccount() {
        return hasLinkedAccount() ? new DbxAccount(folder) : null;
    }
}
