package com.qualeto.android.config;

import android.app.Application;
import android.content.Context;

import com.qualeto.android.model.helper.HttpHelper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;

import roboguice.RoboGuice;

/**
 * ACRA's sender of crash reports: posts each report to the server, one form field a report field.
 * A report that fails to go stays with ACRA, which sends it again later.
 */
public class ErrorSender implements ReportSender {
    private static final String CRASH_REPORT_PATH = "android/crash";

    private final Application application;

    public ErrorSender(Context context) {
        this.application = (Application) context.getApplicationContext();
    }

    @Override
    public void send(CrashReportData report) throws ReportSenderException {
        Map<String, Object> params = new HashMap<String, Object>();
        for (Map.Entry<ReportField, String> field : report.entrySet()) {
            params.put(field.getKey().name(), field.getValue());
        }
        try {
            RoboGuice.getBaseApplicationInjector(application).getInstance(HttpHelper.class)
                    .postNoResponse(CRASH_REPORT_PATH, params);
        } catch (IOException e) {
            throw new ReportSenderException("Fail to send the crash report", e);
        }
    }
}
