/*
 * Overlay shown while casting, with the cast title, the receiving device's name, a disconnect
 * button and a play-on-cast control. The host must call setCastContext before updateView or any
 * click, and setCastVideoPlayerListener before play-on-cast is tapped, because those paths use
 * both without null checks. updateView reads the custom data of the media now on the receiver to
 * decide whether the local item is already playing there. If no remote media is loaded, it follows
 * a title LiveData instead. One ClickHandler serves all clickable children and routes by view
 * identity.
 */
package com.ralronia.aegis.cast.internal;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.ralronia.aegis.R;
import com.ralronia.aegis.core.config.ConfigLoader;
import com.ralronia.aegis.core.data.DeviceLanguage;
import com.ralronia.aegis.core.localization.Logger;

import org.json.JSONObject;

public class CastConnectView extends FrameLayout {
    private final Context context;
    private final Button disconnectButton;
    private final LinearLayout containerAll;
    private final TextView titleView;
    private final View playOnCastView;
    private CastContext castContext;
    private final TextView deviceInfoView;
    private VideoPlayerListener playerListener;
    /**
     * The LiveData and observer registered by the last updateView call. They are kept so that the
     * next call can detach them, because observeForever is not tied to a lifecycle.
     */
    private MutableLiveData<String> observedTitle;
    private Observer<String> titleObserver;

    public interface VideoPlayerListener {
        void onPlayOnCast();
    }

    public CastConnectView(Context context) {
        this(context, null);
    }

    public CastConnectView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CastConnectView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        ClickHandler clickHandler = new ClickHandler();

        LayoutInflater.from(context).inflate(R.layout.vdo_cast_connect_screen, this);

        // set display properties
        containerAll = findViewById(R.id.container_all);
        containerAll.setVisibility(VISIBLE);
        containerAll.setOnClickListener(clickHandler);

        playOnCastView = findViewById(R.id.playOnCast);
        playOnCastView.setOnClickListener(clickHandler);

        disconnectButton = findViewById(R.id.btn_disconnect);
        disconnectButton.setText(DeviceLanguage.instance.localize(context,
                "DISCONNECT", R.string.cast_disconnect));
        disconnectButton.setOnClickListener(clickHandler);

        titleView = findViewById(R.id.tvTitle);
        titleView.setVisibility(VISIBLE);

        deviceInfoView = findViewById(R.id.deviceInfo);
        deviceInfoView.setVisibility(VISIBLE);
        deviceInfoView.setOnClickListener(clickHandler);
        // The view itself also gets the handler, but it matches no branch in onClick, so a tap on
        // it does nothing.
        this.setOnClickListener(clickHandler);

        this.context = context;

    }

    private void setDeviceInfo(CastSession castSession) {
        CastDevice castDevice = castSession != null ? castSession.getCastDevice() : null;
        if (castDevice != null) {
            // The localized prefix and the friendly name are joined with no separator, so prefix
            // "A " and name "TV" give "A TV". With no session or device, the previous text stays.
            deviceInfoView.setText(String.format("%s%s",
                    DeviceLanguage.instance.localize(context, "CONNECT_WITH", R.string.vdo_now_playing_on),
                    castDevice.getFriendlyName()
            ));
        }
    }

    public void updateView(boolean visible, String playbackInfo, final MutableLiveData<String> titleLiveData) {
        containerAll.setVisibility(visible ? VISIBLE : GONE);
        final CastSession castSession = castContext.getSessionManager().getCurrentCastSession();
        if (titleObserver != null) {
            // one observer at a time: the one of the last call
            observedTitle.removeObserver(titleObserver);
            titleObserver = null;
        }
        try {
            if (castSession != null && castSession.getRemoteMediaClient() != null && castSession.getRemoteMediaClient().getMediaInfo() != null ) {
                JSONObject jsonObject = castSession.getRemoteMediaClient().getMediaInfo().getCustomData();
                String castPlaybackInfo = jsonObject != null ? jsonObject.optString("playbackInfo") : null;
                String meta = jsonObject != null ? jsonObject.optString("meta") : null;
                ConfigLoader configLoader = new ConfigLoader(meta);

                titleView.setText(configLoader.getTitle());

                // The title shows only when the caller's playbackInfo equals the one stored on the
                // receiver, that is, when the same item is already casting; otherwise play-on-cast
                // is offered. A null playbackInfo throws here and is only logged.
                boolean isTitleVisible = (playbackInfo.equals(castPlaybackInfo));
                titleView.setVisibility(isTitleVisible ? VISIBLE : GONE);
                playOnCastView.setVisibility(isTitleVisible ? GONE : VISIBLE);

                setDeviceInfo(castContext.getSessionManager().getCurrentCastSession());
            } else {
                if (titleLiveData == null) {
                    // Without LiveData no observer stays registered, so the view keeps whatever
                    // title it showed before.
                    return;
                }
                observedTitle = titleLiveData;
                // Captures the session read at the start of this call, which may be null; in that
                // case setDeviceInfo leaves the device text unchanged.
                titleObserver = s -> {
                    titleView.setText(s);
                    titleView.setVisibility(VISIBLE);
                    playOnCastView.setVisibility(GONE);
                    setDeviceInfo(castSession);
                };
                // LiveData delivers its current value at once if it has one, then each later
                // change until the next updateView removes this observer.
                titleLiveData.observeForever(titleObserver);
            }
        } catch (Exception e) {
            Logger.error("CastConnectView", Log.getStackTraceString(e));
        }
    }

    public void setCastVideoPlayerListener(VideoPlayerListener playerListener) {
        this.playerListener = playerListener;
    }

    public void setCastContext(CastContext castContext) {
        this.castContext = castContext;
    }

    private void disconnectSession() {
        // Passing true also stops the app running on the receiver, not just this sender's
        // connection.
        castContext.getSessionManager().endCurrentSession(true);
    }

    private void playOnCast() {
        if (castContext.getSessionManager().getCurrentCastSession() != null
                && castContext.getSessionManager().getCurrentCastSession().isConnected()) {
            // Ignored unless a connected session exists, so a tap while connecting or after a
            // disconnect does nothing.
            playerListener.onPlayOnCast();
        }
    }

    private final class ClickHandler implements OnClickListener {

        @Override
        public void onClick(View v) {
            if (v == disconnectButton) {
                disconnectSession();
            } else if (v == playOnCastView) {
                playOnCast();
            } else if (v == deviceInfoView || v == containerAll) {
                try {
                    // Any missing link in this chain (no session, media client, media info or
                    // "meta" key) throws and is swallowed, so the expanded controls open only when
                    // the remote media carries meta.
                    JSONObject jsonObject = castContext.getSessionManager().getCurrentCastSession()
                            .getRemoteMediaClient().getMediaInfo().getCustomData();
                    String meta = jsonObject.getString("meta");
                    new ConfigLoader(meta);
                    Intent castIntent = new Intent(context, CustomExpandedControlsActivity.class);
                    context.startActivity(castIntent);
                } catch (Exception e) {
                }
            }
        }
    }
}
