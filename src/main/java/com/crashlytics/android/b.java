/*
 * Implements the init provider's one-method callback by returning the enabled flag from the
 * CollectionSettings obtained for the given context.
 */
package com.crashlytics.android;

import android.content.Context;

import unnamed.CollectionSettings;

class b implements CrashlyticsInitProvider.a {
    @Override
    public boolean a(Context context) {
        return CollectionSettings.get(context).isEnabled();
    }
}
