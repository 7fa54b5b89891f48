// Stand-in for the Dropbox Sync API, working on a local folder: <app files dir>/dropbox. Linking is
// sign-in, not rebuilt: it creates that folder (the link marker) and answers RESULT_OK at once.
package com.dropbox.sync.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import java.io.File;
import java.lang.reflect.Method;

public class DbxAccountManager {

    private final File folder;

    private DbxAccountManager(File folder) {
        this.folder = folder;
    }

    public static DbxAccountManager getInstance(Context context, String appKey, String appSecret) {
        return new DbxAccountManager(new File(context.getFilesDir(), "dropbox"));
    }

    public void startLink(final Fragment fragment, final int requestCode) {
        folder.mkdirs();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                fragment.onActivityResult(requestCode, Activity.RESULT_OK, null);
            }
        });
    }

    public void startLink(final Activity activity, final int requestCode) {
        folder.mkdirs();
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
        return folder.isDirectory();
    }

    public DbxAccount getLinkedAccount() {
        return hasLinkedAccount() ? new DbxAccount(folder) : null;
    }
}
