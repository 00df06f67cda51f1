package com.qualeto.android.model.service;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.google.inject.Inject;
import com.google.inject.Singleton;

/**
 * The meta-data that the manifest declares for the application (QUALETO_CODE_VERSION,
 * WEIXIN_APP_ID, UMENG_CHANNEL).
 */
@Singleton
public class ApplicationInfoService {
    private final Application application;
    private Bundle metaData;

    @Inject
    public ApplicationInfoService(Application application) {
        this.application = application;
    }

    /**
     * Read once from the package manager; empty when the manifest declares none.
     */
    public Bundle getMetaData() {
        if (metaData == null) {
            try {
                ApplicationInfo info = application.getPackageManager().getApplicationInfo(
                        application.getPackageName(), PackageManager.GET_META_DATA);
                metaData = info.metaData != null ? info.metaData : new Bundle();
            } catch (PackageManager.NameNotFoundException e) {
                // Our own package is always installed.
                throw new RuntimeException(e);
            }
        }
        return metaData;
    }
}
