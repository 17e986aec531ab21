/*
 * Keeps one process-wide manager that prepares a Play Integrity token provider for a cloud project
 * number and caches it for later requests. requestToken works on the caller's looper. With a
 * cached provider it reports that provider at once; otherwise it asks StandardIntegrityManager to
 * prepare one, stores it on success and clears it on failure, handing either outcome back on the
 * same looper. clearToken drops the cache so the next request prepares a provider again.
 */
package com.ralronia.aegis.core.integrity;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.play.core.integrity.IntegrityManagerFactory;
import com.google.android.play.core.integrity.StandardIntegrityManager;

import java.util.concurrent.Executors;

public class IntegrityTokenManager {

    /**
     * Created lazily by getInstance and then kept for the life of the process, together with the
     * first Context it was given.
     */
    private static IntegrityTokenManager instance;
    private final Context context;
    /**
     * Cached provider shared by all callers; it is written from executor threads and read on the
     * looper's thread.
     */
    private StandardIntegrityManager.StandardIntegrityTokenProvider tokenProvider;

    private IntegrityTokenManager(Context context) {
        this.context = context;
    }

    /**
     * Later calls return the existing instance and ignore their Context argument.
     */
    public static IntegrityTokenManager getInstance(Context context) {
        synchronized (IntegrityTokenManager.class) {
            if (instance == null) {
                instance = new IntegrityTokenManager(context);
            }
        }
        return instance;
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    public void requestToken(final Looper looper,
                             final long cloudProjectNumber,
                             final OnSuccessListener<StandardIntegrityManager.StandardIntegrityTokenProvider> successListener,
                             final OnFailureListener failureListener) {
        final Handler handler = new Handler(looper);
        // The whole lookup runs as a posted task, so the cache check and the listener calls happen
        // on the looper's thread rather than on the caller's.
        handler.post(() -> {
            // The field is read once into a local, so the else branch reports the same provider it
            // checked even if another thread clears the field meanwhile.
            StandardIntegrityManager.StandardIntegrityTokenProvider currentProvider = tokenProvider;
            if (currentProvider == null) {
                StandardIntegrityManager standardIntegrityManager = IntegrityManagerFactory.createStandard(context);
                StandardIntegrityManager.PrepareIntegrityTokenRequest prepareIntegrityTokenRequest = StandardIntegrityManager.PrepareIntegrityTokenRequest.builder()
                        .setCloudProjectNumber(cloudProjectNumber)
                        .build();

                standardIntegrityManager.prepareIntegrityToken(prepareIntegrityTokenRequest)
                        .addOnSuccessListener(Executors.newSingleThreadExecutor(), tokenProvider -> {
                            // Qualified with the outer instance because the lambda parameter
                            // shadows the field.
                            IntegrityTokenManager.this.tokenProvider = tokenProvider;
                            if (looper != null) {
                                Handler callbackHandler = new Handler(looper);
                                callbackHandler.post(() -> successListener.onSuccess(tokenProvider));
                            } else {
                                successListener.onSuccess(tokenProvider);
                            }
                        })
                        .addOnFailureListener(Executors.newSingleThreadExecutor(), e -> {
                            // Here the name refers to the field, so a failed preparation leaves no
                            // cached provider and the next call prepares again.
                            tokenProvider = null;
                            if (looper != null) {
                                Handler callbackHandler = new Handler(looper);
                                callbackHandler.post(() -> failureListener.onFailure(e));
                            } else {
                                failureListener.onFailure(e);
                            }
                        });
            } else {
                if (looper != null) {
                    Handler callbackHandler = new Handler(looper);
                    callbackHandler.post(() -> successListener.onSuccess(currentProvider));
                } else {
                    successListener.onSuccess(currentProvider);
                }
            }
        });

    }

    public void clearToken() {
        tokenProvider = null;
    }

}
