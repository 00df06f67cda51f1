/*
 * Runs single sign-on through the installed Weibo app and turns the reply into callbacks.
 * authorize binds the app's remote SSO service, asks it for the package and activity to launch,
 * then starts that activity for a result once its signature passes the check. The hosting activity
 * must pass its result to onAuthorizeResult, which checks the reply and reports onSuccess, onError
 * or onCancel. The activity and callback given to the constructor are held for the helper's whole
 * life and used from both the service callback and the result handler.
 */
package com.qualeto.android.model.helper.sso;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.sina.sso.RemoteSSO;
import com.qualeto.android.commons.R;
import com.qualeto.android.util.Logger;
import com.qualeto.android.util.Utils;

import java.util.HashMap;
import java.util.Map;

public class SinaSSOHelper {
	private static final Logger logger =new Logger(SinaSSOHelper.class);
    public static final String SINA_WEIBO_WEB_VIEW_OAUTH_CODE = "code";
    private static final String REMOTE_SSO_SERVICE_ACTION = "com.sina.weibo.remotessoservice";
	private SinaSSOAuthCallback callback;
	private Activity activity;
	public SinaSSOHelper(Activity activity,SinaSSOAuthCallback callback){
		this.activity=activity;
		this.callback=callback;
	}
	
	
	/**
	 * Builds an explicit intent for the activity the SSO service named, carrying this app's
	 * package name and the MD5 of its own signing certificate. Returns false when the target fails
	 * the signature check or cannot be started, so authorize can report a cancel.
	 */
	private boolean startSingleSignOn(String ssoPackageName, String ssoActivityName) {
		boolean didSucceed = false;
		String packageName = activity.getApplicationContext().getPackageName();
		Intent intent = new Intent();
		intent.setClassName(ssoPackageName, ssoActivityName);
		intent.putExtra("appKey", "YOUR_SINA_WEIBO_APP_KEY");
		intent.putExtra("redirectUri", "http://www.sample.example");
		intent.putExtra("packagename", packageName);
		intent.putExtra("key_hash", getSign(packageName));
		intent.putExtra("_weibo_command_type", 3);
		// The current time in milliseconds is sent as the transaction id; checkResponse only
		// checks that a reply carries one, not that it matches.
		intent.putExtra("_weibo_transaction", String.valueOf(System.currentTimeMillis()));

		if (validateAppSignatureForIntent(activity, intent)) {
			try {
				// The cast keeps only the low 16 bits of the resource id, so the request code fits
				// the 16-bit range the framework allows.
				activity.startActivityForResult(intent, (short)R.id.request_code_sina_sso);
				didSucceed = true;
			} catch (ActivityNotFoundException e) {
				didSucceed = false;
			}
		}
		return didSucceed;
	}
	/**
	 * Hashes the first signature whose bytes are non-null and stops there; returns null if the
	 * package is not found or no signature has bytes.
	 */
	private String getSign(String packageName) {
		String sign = null;
		PackageInfo packageInfo;
		try {
			packageInfo = activity.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
		} catch (PackageManager.NameNotFoundException e) {
			return sign;
		}
		for(Signature signature:packageInfo.signatures){
			byte[] signatureBytes = signature.toByteArray();
			if(signatureBytes != null){
				sign= Utils.getMD5Hex(signatureBytes);
				break;
			}
		}
		return sign;
	}
	/**
	 * Resolves the intent to the package that would actually handle it and accepts it only if that
	 * package's signatures pass ApiUtils.containSign. A missing PackageManager, an unresolvable
	 * intent or an unknown package all count as failure.
	 */
	private boolean validateAppSignatureForIntent(Activity activity,
            Intent intent) {
        PackageManager pm = activity.getPackageManager();
        if (pm == null) {
            return false;
        }
        ResolveInfo resolveInfo = pm.resolveActivity(intent, 0);
        if (resolveInfo == null) {
            return false;
        }
        String packageName = resolveInfo.activityInfo.packageName;
        PackageInfo packageInfo;
		try {
			packageInfo = activity.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
        return ApiUtils.containSign(packageInfo.signatures);
    }
	/**
	 * Every failure path ends in callback.onCancel: a failed bind, a remote call that throws, an
	 * SSO activity that cannot be started, or a lost connection.
	 */
	public void authorize(){
		
		boolean bindSucceed = bindRemoteSSOService(new ServiceConnection(){
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				RemoteSSO remoteSSOservice = RemoteSSO.Stub.asInterface(service);
				try {
					String ssoPackageName = remoteSSOservice.getPackageName();
					String ssoActivityName = remoteSSOservice.getActivityName();
					boolean singleSignOnStarted = startSingleSignOn(ssoPackageName, ssoActivityName);
					// The service is only needed to learn the target names, so it is unbound right
					// after the launch attempt, whether that attempt worked or not.
					activity.getApplication().unbindService(this);
					if ( !singleSignOnStarted ) {
						callback.onCancel();
					}
				} catch (RemoteException e) {
					logger.e(e);
					activity.getApplication().unbindService(this);
					callback.onCancel();
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				callback.onCancel();
			}
		});
		if(!bindSucceed)
			callback.onCancel();
	}
	/**
	 * Tries an explicit bind to the app's own package first and falls back to a bind by action
	 * alone only if that fails.
	 */
	private boolean bindRemoteSSOService(ServiceConnection conn) {
		Context context = activity.getApplicationContext();
		Intent intent = new Intent(REMOTE_SSO_SERVICE_ACTION);
		intent.setPackage("com.sina.weibo");
		boolean binded = context.bindService(intent, conn, Context.BIND_AUTO_CREATE);
		if (binded) {
			return binded;
		}

		intent = new Intent(REMOTE_SSO_SERVICE_ACTION);
		try {
			binded = context.bindService(intent, conn, Context.BIND_AUTO_CREATE);
		} catch (IllegalArgumentException e) {
			// Since Android 5 an implicit service intent is refused: no other app is bound.
			binded = false;
		}
		return binded;
	}
	 /**
	  * The check applies only when app info is found and its supportApi is above 10352; otherwise
	  * the reply is accepted as is. When it applies, the reply must name its sending package,
	  * carry a transaction id, and that package must pass ApiUtils.validateWeiboSign.
	  */
	 private boolean checkResponse(Intent intent) {
		 boolean validated = true;
		 ApiUtils.WeiboInfo winfo = ApiUtils.queryWeiboInfo(activity);
	        //已经安装了weibo
	        if ((winfo == null || winfo.supportApi > 10352) && winfo != null) {
	        //伪造回包只针对10352以上版本，10352以下版本没有相关逻辑
	            String appPackage = intent.getStringExtra("_weibo_appPackage");
	            if(appPackage==null||intent.getStringExtra("_weibo_transaction") == null
	            		||!ApiUtils.validateWeiboSign(activity, appPackage)){
	            	validated = false;
	            }
	            

	        } 
	        return validated;
	    }
	/**
	 * The request code is not checked, so the caller must forward only this helper's result. A
	 * RESULT_OK reply that fails checkResponse, and any other result code, produce no callback at
	 * all.
	 */
	public void onAuthorizeResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK)
		{
			//该intent可能被劫持
			if(checkResponse(data)){
				String error = data.getStringExtra("error");
				if (error == null)
				{
					error = data.getStringExtra("error_type");
				}
	
				if (error != null)
				{
					if (error.equals("access_denied") || 
							error.equals("OAuthAccessDeniedException"))
					{
						logger.d("Weibo_SSO_login : Login canceled by user.");
						callback.onCancel();
					}else{
						// Appends the description when present, so error "invalid_client" with
						// description "bad key" is reported as "invalid_client:bad key".
						String description =  data.getStringExtra("error_description");
						if (description != null)
						{
							error = error + ":" + description;
						}
		
						logger.d("Weibo_SSO_login : Login failed: " + error);
						callback.onError(error);
					}
				}
				else
				{
					Bundle b = data.getExtras();
					// A reply with no error extras counts as success only if it parses to a token
					// whose session is still valid; otherwise it is reported as a cancel.
					Oauth2AccessToken token = Oauth2AccessToken.parseAccessToken(b);
					if (token != null && token.isSessionValid())
					{
						logger.i("Weibo_SSO_login : Login Success!");
						Map<String, Object> params = new HashMap<String, Object>();
						params.put("accessToken", token.getToken());
						params.put("expire", token.getExpiresTime());
						params.put("refreshToken", token.getRefreshToken());
						callback.onSuccess(params);
						return;
					}
					else
					{
						logger.d("Weibo_SSO_login : Failed to receive access token by SSO");
						callback.onCancel();
					}
				}
			}
		}
		else if (resultCode == Activity.RESULT_CANCELED)
		{
			// A cancel with no data is a plain user cancel; one with data is reported as an error,
			// using its "error" extra, which may be null.
			if(data==null){
				logger.w("Weibo_SSO_login : Login canceled by user.");
				callback.onCancel();
			}else{
				logger.w("Weibo_SSO_login : Login failed: " + data.getStringExtra("error"));
				callback.onError(data.getStringExtra("error"));
			}
		}
	}
}
