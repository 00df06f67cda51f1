/*
 * Stand-in for the Weibo SDK's ApiUtils (no package registry serves the SDK), which the app keeps
 * beside SinaSSOHelper in this package and calls unqualified: it finds the installed Weibo app and
 * checks that a package is signed by the Weibo app's certificate, so that a single sign-on talks to
 * the real Weibo app only. Written from SinaSSOHelper's calls; only those members. A sign-in
 * service is not rebuilt: the certificate pinned here is a stand-in one (this build knows no real
 * Weibo certificate), so only a stand-in Weibo app signed with it passes the check; with no Weibo
 * app installed the app falls back to the web sign-in, as its code says.
 */
package com.qualeto.android.model.helper.sso;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.qualeto.android.util.Utils;

class ApiUtils {
    /**
     * The package of the Weibo app.
     */
    static final String WEIBO_PACKAGE = "com.sina.weibo";

    /**
     * The MD5 (lower-case hex) of the Weibo app's signing certificate: here that of the stand-in
     * certificate, the UTF-8 bytes of "stand-in Weibo certificate".
     */
    static final String WEIBO_SIGNATURE_MD5 = "5eb25494f598313b341552732b3545c3";

    /**
     * The installed Weibo app: its package and the API level it supports (its version code).
     */
    static class WeiboInfo {
        final String packageName;
        final int supportApi;

        WeiboInfo(String packageName, int supportApi) {
            this.packageName = packageName;
            this.supportApi = supportApi;
        }
    }

    /**
     * True when one of the signatures is the Weibo app's certificate.
     */
    static boolean containSign(Signature[] signatures) {
        if (signatures == null) {
            return false;
        }
        for (Signature signature : signatures) {
            if (WEIBO_SIGNATURE_MD5.equals(Utils.getMD5Hex(signature.toByteArray()))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The Weibo app when it is installed and signed by its certificate, else null.
     */
    static WeiboInfo queryWeiboInfo(Context context) {
        PackageInfo packageInfo = signedPackage(context, WEIBO_PACKAGE);
        return packageInfo == null ? null : new WeiboInfo(WEIBO_PACKAGE, packageInfo.versionCode);
    }

    /**
     * True when the package is installed and signed by the Weibo app's certificate.
     */
    static boolean validateWeiboSign(Context context, String packageName) {
        return signedPackage(context, packageName) != null;
    }

    private static PackageInfo signedPackage(Context context, String packageName) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName,
                    PackageManager.GET_SIGNATURES);
            return containSign(packageInfo.signatures) ? packageInfo : null;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
