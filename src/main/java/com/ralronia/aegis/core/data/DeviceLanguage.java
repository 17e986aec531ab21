package com.ralronia.aegis.core.data;

import android.content.Context;
import android.os.Bundle;
import android.os.LocaleList;
import android.os.Parcelable;

import androidx.annotation.Nullable;
import androidx.media3.common.MediaItem;

import com.google.android.gms.cast.framework.CastContext;
import com.ralronia.aegis.BuildConfig;
import com.ralronia.aegis.player.VdoInitParams;

import java.io.File;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Device-side helpers: localized texts, language tag, number format, Cast availability, the SDK's
 * toolkit description, file deletion and the init params a media item carries.
 * <p>
 * {@link #instance}, {@link #INSTANCE} and {@link #utils} are the same object.
 */
public final class DeviceLanguage {

    public static final DeviceLanguage instance = new DeviceLanguage();

    public static final DeviceLanguage INSTANCE = instance;

    public static final DeviceLanguage utils = instance;

    /** Key of the {@link VdoInitParams} in the extras of a media item's metadata. */
    public static final String KEY_INIT_PARAMS = "vdo_init_params";

    private DeviceLanguage() {
    }

    /**
     * The loaded dictionary's text for {@code key} (see {@link ErrorMessageProvider}), else the
     * string resource {@code stringResId}.
     */
    public String getLocalizedString(Context context, String key, int stringResId) {
        ErrorMessageProvider provider = ErrorMessageProvider.getInstance();
        if (provider == null) {
            provider = ErrorMessageProvider.create(context);
        }
        String text = provider.getMessage(key, null);
        if (text != null && !text.isEmpty()) {
            return text;
        }
        return context.getString(stringResId);
    }

    /** Same as {@link #getLocalizedString(Context, String, int)}. */
    public String localize(Context context, String key, int stringResId) {
        return getLocalizedString(context, key, stringResId);
    }

    /** True when the Cast framework is present and has its shared context. */
    public boolean isCastAvailable(Context context) {
        try {
            return CastContext.getSharedInstance() != null;
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }

    /** A rate or ratio for the stats service: three decimals, '.' as separator. */
    public String format(float value) {
        return String.format(Locale.US, "%.3f", value);
    }

    /** The SDK's toolkit description (see {@link #toJson()}), or null if it cannot be built. */
    @Nullable
    public JSONObject getToolkitInfo() {
        try {
            return toJson();
        } catch (JSONException e) {
            return null;
        }
    }

    /** The SDK's toolkit description: name, version, version code and the media3 version built against. */
    public JSONObject toJson() throws JSONException {
        return new JSONObject()
                .put("name", BuildConfig.LIBRARY_PACKAGE_NAME)
                .put("version", BuildConfig.VDO_VERSION_NAME)
                .put("versionCode", BuildConfig.VDO_VERSION_CODE)
                .put("media3", BuildConfig.MEDIA3_VERSION);
    }

    /** The device's preferred language as a BCP 47 tag, e.g. "en-US". */
    public static String getLanguageTag(Context context) {
        LocaleList locales = context != null ? context.getResources().getConfiguration().getLocales() : null;
        Locale locale = locales != null && !locales.isEmpty() ? locales.get(0) : Locale.getDefault();
        return locale.toLanguageTag();
    }

    /**
     * Deletes the file or folder (with its content) at {@code path}.
     *
     * @return true if nothing is left at {@code path}
     */
    public static boolean deleteFile(String path) {
        if (path == null || path.isEmpty()) {
            return false;
        }
        return deleteRecursively(new File(path));
    }

    private static boolean deleteRecursively(File file) {
        File[] children = file.isDirectory() ? file.listFiles() : null;
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        return file.delete() || !file.exists();
    }

    /** The {@link VdoInitParams} carried in the media item's metadata extras, or null. */
    @Nullable
    public static VdoInitParams toInitParams(@Nullable MediaItem mediaItem) {
        if (mediaItem == null || mediaItem.mediaMetadata == null) {
            return null;
        }
        Bundle extras = mediaItem.mediaMetadata.extras;
        if (extras == null) {
            return null;
        }
        extras.setClassLoader(VdoInitParams.class.getClassLoader());
        Parcelable params = extras.getParcelable(KEY_INIT_PARAMS);
        return params instanceof VdoInitParams ? (VdoInitParams) params : null;
    }
}
