package com.zenmelor.app;

import android.content.res.AssetManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager14;

/**
 * Host fix for Robolectric: Android's resource lookup accepts a name written as a reference, "@drawable/star_rating_on"
 * (the app's star and verification icons are looked up this way), while Robolectric's port answers 0 for it.
 */
@Implements(value = AssetManager.class, minSdk = 34, isInAndroidSdk = false)
public class ShadowResourceNames extends ShadowArscAssetManager14 {

    @Implementation
    protected static int nativeGetResourceIdentifier(long ptr, String name, String defType, String defPackage) {
        return ShadowArscAssetManager14.nativeGetResourceIdentifier(ptr,
                name.startsWith("@") ? name.substring(1) : name, defType, defPackage);
    }
}
