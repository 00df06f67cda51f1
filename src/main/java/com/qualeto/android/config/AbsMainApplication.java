/*
 * Configures the process at startup: a RoboGuice injector whose stage follows the app's debuggable
 * flag and which also loads the subclass's modules, ACRA crash reporting with its own report
 * sender, an image cache directory, and one unread-notification counter. The counter is created in
 * onCreate and handed out through its getter to the rest of the app.
 */
package com.qualeto.android.config;

import android.app.Application;
import android.content.pm.ApplicationInfo;

import com.androidquery.util.AQUtility;
import com.google.inject.Stage;
import com.qualeto.android.model.domain.UnreadNotificationCount;
import com.qualeto.android.model.helper.FileHelper;

import java.io.File;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

import roboguice.RoboGuice;

@ReportsCrashes(
		formKey = "",
		logcatArguments = {"-t","500","-v","time"}
	)
public abstract class AbsMainApplication extends Application {
	private UnreadNotificationCount unreadNotificationCount ;
	
	@Override
	public void onCreate() {
		super.onCreate();
		// FLAG_DEBUGGABLE comes from the installed package's info, so a debuggable build gets
		// Stage.DEVELOPMENT and any other build gets Stage.PRODUCTION.
		boolean isDebuggable = (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)); 
		
		// moduleConfig() is the subclass hook, so the subclass's modules join the default Robo
		// module in the base injector.
		RoboGuice.setBaseApplicationInjector(
				this, 
				isDebuggable ? Stage.DEVELOPMENT : Stage.PRODUCTION, 
				RoboGuice.newDefaultRoboModule(this), 
				moduleConfig());
		
		ACRA.init(this);
		// The sender can only be replaced once ACRA.init has created the error reporter.
		ACRA.getErrorReporter().setReportSender(new ErrorSender(this));
		AQUtility.setCacheDir(new File(FileHelper.getStorageDirectory(this), "images"));
		unreadNotificationCount = new UnreadNotificationCount();
	}
	
	public abstract ModuleConfig moduleConfig();
	
	public UnreadNotificationCount getUnreadNotificationCount(){
		return unreadNotificationCount;
	}
}
