/*
 * Turns an asynchronous Play Integrity token request into a blocking call. fetchResult posts
 * requestToken to a private HandlerThread and waits on a one-shot latch. Each asynchronous step
 * reports back as a Message to handleMessage on that thread, which either moves on to fetchToken
 * or stores an IntegrityResult and releases the latch. The provider comes from the shared
 * IntegrityTokenManager, and failures clear its cache. An instance serves one fetch, because its
 * looper is quit afterwards.
 */
package com.ralronia.aegis.core.integrity;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.integrity.StandardIntegrityManager;
import com.ralronia.aegis.core.config.ErrorMessages;
import com.ralronia.aegis.core.events.ErrorInfo;
import com.ralronia.aegis.core.events.ErrorReport;
import com.ralronia.aegis.core.localization.Logger;
import com.ralronia.aegis.media.ErrorCodes;

import java.util.concurrent.CountDownLatch;

public class PlayIntegrityHelper implements Handler.Callback {

    private final IntegrityConfig config;
    /**
     * Released by the message that ends a run. With a count of one, a second fetchResult call does
     * not wait and returns the stored result.
     */
    CountDownLatch latch = new CountDownLatch(1);
    private final Handler handler;
    /**
     * Written on the background thread before the latch is released, and read by fetchResult after
     * await returns.
     */
    IntegrityResult result = null;

    public PlayIntegrityHelper(IntegrityConfig config) {
        this.config = config;
        // Each helper starts its own thread, and fetchResult quits that thread's looper in both of
        // its branches.
        HandlerThread backgroundThread = new HandlerThread("PlayIntegrityHelperBackgroundThread");
        backgroundThread.start();
        handler = new Handler(backgroundThread.getLooper(), this);
    }

    /**
     * The pass flag is set to true and the token left null, so isValid is false for these results.
     * With no report, the code is -1 and the message is empty.
     */
    private IntegrityResult buildErrorResult(ErrorReport e) {
        return new IntegrityResult(
                null,
                config.getNonce(),
                true,
                e != null ? e.errorCode : -1,
                e != null ? e.info.toJson().toString() : ""
        );
    }

    /**
     * Returns null when the nonce is empty, or when the wait is interrupted before a result is
     * stored.
     */
    public IntegrityResult fetchResult() {
        // Without Play services no request is made, and a 1271 error result is returned instead.
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(config.getContext()) == ConnectionResult.SUCCESS) {
            try {
                handler.post(this::requestToken);
                latch.await();
            } catch (InterruptedException e) {
                Logger.logError("PIHelper", Log.getStackTraceString(e));
            }
            // quitSafely lets messages already queued finish and then ends the thread, so the
            // handler accepts no later work.
            handler.getLooper().quitSafely();
            return result;
        } else {
            handler.getLooper().quitSafely();
            ErrorInfo errorInfo = new ErrorInfo("PlayIntegrity", -1, null, "not available");
            ErrorReport errorReport = new ErrorReport(1271, ErrorMessages.getMessage(1271), errorInfo);
            return buildErrorResult(errorReport);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Message codes: 1 means a provider is ready, 2 means provider preparation failed, 3 means
        // a token arrived, 4 means the token request failed and 5 means there is no nonce. Every
        // case except 1 stores a result and releases the latch.
        switch (msg.what) {
            case 1:
                StandardIntegrityManager.StandardIntegrityTokenProvider standardIntegrityTokenProvider = (StandardIntegrityManager.StandardIntegrityTokenProvider) msg.obj;
                fetchToken(standardIntegrityTokenProvider);
                break;
            case 2:
            case 4:
                result = errorResult((Exception) msg.obj);
                latch.countDown();
                break;
            case 3:
                String token = (String) msg.obj;
                // A successful token carries pass false, error code -1 and no message; the pass
                // outcome is not decided here.
                result = new IntegrityResult(token, config.getNonce(), false, -1, null);
                latch.countDown();
                break;
            case 5:
                result = null;
                latch.countDown();
                break;
        }
        return true;
    }

    private void requestToken() {
        // An empty nonce ends the run with a null result by way of message 5.
        if (config.getNonce() == null || config.getNonce().isEmpty()) {
            handler.obtainMessage(5).sendToTarget();
            return;
        }
        // The nonce string is parsed as the decimal cloud project number handed to the token
        // manager.
        long cloudProjectNumber = Long.parseLong(config.getNonce());
        // Passing this helper's looper makes the manager work on this background thread and call
        // back onto it, where the listeners turn the outcome into message 1 or 2.
        IntegrityTokenManager.getInstance(config.getContext()).requestToken(handler.getLooper(), cloudProjectNumber, standardIntegrityTokenProvider -> handler.obtainMessage(1, standardIntegrityTokenProvider).sendToTarget(),
                e -> handler.obtainMessage(2, e).sendToTarget());

    }

    /**
     * Maps an exception to an error result, and clears the cached provider so the next request
     * prepares a new one.
     */
    private IntegrityResult errorResult(Exception e) {
        Logger.logError("PIHelper", Log.getStackTraceString(e));
        int vdoErrorCode;
        int nativeCode;
        String platformMessage;
        if (e instanceof ApiException) {
            nativeCode = ((ApiException) e).getStatusCode();
            platformMessage = "Code " + nativeCode + ", " + Log.getStackTraceString(e);
        } else {
            // MIN_VALUE marks an exception that is not an ApiException, which selects the generic
            // code 1270 below instead of a status-code mapping.
            nativeCode = Integer.MIN_VALUE;
            platformMessage = Log.getStackTraceString(e);
        }
        if (nativeCode != Integer.MIN_VALUE) {
            vdoErrorCode = ErrorCodes.getPlayIntegrityErrorCode(nativeCode);
        } else {
            vdoErrorCode = 1270;
        }
        ErrorInfo errorInfo = new ErrorInfo("PlayIntegrity", nativeCode, null, platformMessage, false);
        ErrorReport errorReport = new ErrorReport(vdoErrorCode, ErrorMessages.getMessage(vdoErrorCode), errorInfo);
        IntegrityTokenManager.getInstance(config.getContext()).clearToken();
        return buildErrorResult(errorReport);
    }

    private void fetchToken(StandardIntegrityManager.StandardIntegrityTokenProvider tokenProvider) {
        String requestHash = extractHash(config.getRequestHash());
        // The hash sent with the token request is the one returned by extractHash.
        Task<StandardIntegrityManager.StandardIntegrityToken> integrityToken = tokenProvider.request(StandardIntegrityManager.StandardIntegrityTokenRequest.builder().setRequestHash(requestHash).build());

        // Task listeners added without an executor run on the main thread. They only post
        // messages, so the result handling stays on the background thread.
        integrityToken.addOnSuccessListener(standardIntegrityToken -> handler.obtainMessage(3, standardIntegrityToken.token()).sendToTarget());
        integrityToken.addOnFailureListener(e -> handler.obtainMessage(4, e).sendToTarget());

    }

    private String extractHash(String requestHash) {
        // For a JWT-shaped value only the middle segment is used, so "a.b.c" becomes "b"; other
        // values pass through unchanged.
        if (Logger.isJwt(requestHash)) {
            return requestHash.split("\\.")[1];
        } else {
            return requestHash;
        }
    }
}
