package com.sollario.reader_sdk.component.courier;

import android.content.Intent;
import android.os.Bundle;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands objects between screens of the same process without parcelling them: the object stays
 * here under a key, and only the key travels in the Bundle or Intent (extra ARG_COURIER_KEY).
 * An object stays until another one is passed under the same key, so a recreated screen can
 * obtain it again.
 */
public class PSCourierManager {
    /**
     * The extra holding the key; the same for bundles and intents, so a screen started by
     * passObjectViaIntent gets its object with obtainObjectFromBundle(getIntent().getExtras()).
     */
    public static final String ARG_COURIER_KEY = "arg_courier_key";

    private final ConcurrentHashMap<String, Object> mObjects = new ConcurrentHashMap<>();

    public void passObjectViaBundle(Bundle bundle, Object object, String key) {
        mObjects.put(key, object);
        bundle.putString(ARG_COURIER_KEY, key);
    }

    public void passObjectViaIntent(Intent intent, Object object, String key) {
        mObjects.put(key, object);
        intent.putExtra(ARG_COURIER_KEY, key);
    }

    /**
     * @return the object passed with this bundle's key, or null when there is none.
     */
    public Object obtainObjectFromBundle(Bundle bundle) {
        String key = bundle != null ? bundle.getString(ARG_COURIER_KEY) : null;
        return key != null ? mObjects.get(key) : null;
    }
}
