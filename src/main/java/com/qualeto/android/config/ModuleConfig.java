package com.qualeto.android.config;

import android.app.Application;
import android.util.DisplayMetrics;

import com.androidquery.AQuery;
import com.google.inject.AbstractModule;
import com.google.inject.Provider;
import com.qualeto.android.util.Utils;

/**
 * The app's Guice bindings, next to RoboGuice's defaults: what the code injects that nothing binds
 * by itself. The app's services are singletons by their own @Singleton.
 */
public class ModuleConfig extends AbstractModule {
    private final Application application;

    public ModuleConfig(Application application) {
        this.application = application;
    }

    @Override
    protected void configure() {
        // ImageLoader, a singleton, loads through one AQuery of the application.
        bind(AQuery.class).toInstance(new AQuery(application));
        bind(DisplayMetrics.class).toProvider(new Provider<DisplayMetrics>() {
            @Override
            public DisplayMetrics get() {
                return application.getResources().getDisplayMetrics();
            }
        });
        // Utils builds server addresses from the application's resources.
        requestStaticInjection(Utils.class);
    }
}
