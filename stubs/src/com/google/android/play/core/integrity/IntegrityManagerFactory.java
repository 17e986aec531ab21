/* Stand-in for com.google.android.play.core.integrity.IntegrityManagerFactory (stubs/): Google Play services are not
 * available here, so the StandardIntegrityManager it creates fails every prepareIntegrityToken task with an
 * ApiException of status PLAY_SERVICES_NOT_FOUND (-6). Nothing (setting, test, other stand-in) makes it pass. */
package com.google.android.play.core.integrity;

import android.content.Context;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Tasks;

public final class IntegrityManagerFactory {
    /** Status code of the refusal: Google Play services were not found on this device. */
    public static final int PLAY_SERVICES_NOT_FOUND = -6;

    private IntegrityManagerFactory() {
    }

    public static StandardIntegrityManager createStandard(Context context) {
        return request -> Tasks.forException(
                new ApiException(PLAY_SERVICES_NOT_FOUND, "Google Play services not found"));
    }
}
