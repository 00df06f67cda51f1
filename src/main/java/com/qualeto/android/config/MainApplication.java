/*
 * Supplies a single lazily created ModuleConfig to the base application's injector setup.
 */
package com.qualeto.android.config;

public class MainApplication extends AbsMainApplication{
	
	private ModuleConfig moduleConfig;
	@Override
	public ModuleConfig moduleConfig() {
		if(moduleConfig == null){
			moduleConfig = new ModuleConfig(this);
		}
		return moduleConfig;
	}
}
