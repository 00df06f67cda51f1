/*
 * Part of the stand-in for the app's backend (see StubServer): the crash reports that the app's
 * ErrorSender posts, one form field a report field, kept in the Store.
 */
package com.qualeto.stub.server;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class CrashReportPaths implements Paths {
    @Override
    public void register(StubServer server) {
        final Store store = server.store();

        server.post("android/crash", request -> {
            Map<String, String> report = new LinkedHashMap<String, String>();
            for (Map.Entry<String, List<String>> field : request.params().entrySet()) {
                report.put(field.getKey(), field.getValue().get(0));
            }
            store.addCrashReport(report);
            return null;
        });
    }
}
