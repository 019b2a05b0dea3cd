/*
 * Demo splash screen: it supplies the native demo controller as its model and opens
 * MainListActivityDemo once resources are ready.
 */
package com.norledor.forscandemo;

import android.content.Intent;

import com.norledor.forscancore.SplashActivity;
import com.norledor.forscancore.model.FSModelController;
import com.norledor.forscandemo.model.FSModelControllerDemo;

public class SplashScreenActivityDemo extends SplashActivity {

	@Override
	protected void onResourcesReady() {
		startActivity(new Intent(this, MainListActivityDemo.class));
	}
	
	@Override
	protected FSModelController createModel() {
		return new FSModelControllerDemo();
	}

}
