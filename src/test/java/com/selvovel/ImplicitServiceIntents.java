package com.selvovel;

import android.content.Intent;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Host part: a device lets an app that targets an SDK before Lollipop start its services by an
 * implicit action (as StateActivity starts DogService); Robolectric refuses every implicit service
 * intent. This shadow lets them through for such apps, as the device does.
 */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class ImplicitServiceIntents extends ShadowContextImpl {

	@Override
	protected void validateServiceIntent(Intent service) {
		if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.LOLLIPOP) {
			return;
		}
		super.validateServiceIntent(service);
	}
}
