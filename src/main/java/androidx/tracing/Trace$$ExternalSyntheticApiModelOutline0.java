/*
 * Static helpers that each wrap one Android platform constructor or one field write, so callers
 * get a builder or set a BitmapFactory.Options field through a single static call. None keep
 * state, and the three setters only assign the given value, null included, to the options object
 * passed in.
 */
package androidx.tracing;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorSpace;
import android.media.AudioFocusRequest;
import android.media.metrics.NetworkEvent;
import android.media.metrics.PlaybackMetrics;
import android.security.keystore.KeyGenParameterSpec;

public final class Trace$$ExternalSyntheticApiModelOutline0 {
    /**
     * The int goes straight to AudioFocusRequest.Builder as its focus gain value.
     */
    public static AudioFocusRequest.Builder newAudioFocusRequestBuilder(int i) {
        return new AudioFocusRequest.Builder(i);
    }

    /**
     * The platform constructor starts the new builder from the settings of the given request.
     */
    public static AudioFocusRequest.Builder newAudioFocusRequestBuilder(AudioFocusRequest audioFocusRequest) {
        return new AudioFocusRequest.Builder(audioFocusRequest);
    }

    public static NetworkEvent.Builder newNetworkEventBuilder() {
        return new NetworkEvent.Builder();
    }

    public static PlaybackMetrics.Builder newPlaybackMetricsBuilder() {
        return new PlaybackMetrics.Builder();
    }

    /**
     * The string and int become the key alias and the purposes bit mask of the key spec.
     */
    public static KeyGenParameterSpec.Builder newKeyGenParameterSpecBuilder(String str, int i) {
        return new KeyGenParameterSpec.Builder(str, i);
    }

    public static void m_3() {
    }

    /**
     * A null options object throws NullPointerException on the field write.
     */
    public static void setOutConfig(BitmapFactory.Options options, Bitmap.Config config) {
        options.outConfig = config;
    }

    /**
     * inPreferredColorSpace is read by the decoder as input, while the out fields are ones it
     * normally fills.
     */
    public static void setInPreferredColorSpace(BitmapFactory.Options options, ColorSpace colorSpace) {
        options.inPreferredColorSpace = colorSpace;
    }

    public static void setOutColorSpace(BitmapFactory.Options options, ColorSpace colorSpace) {
        options.outColorSpace = colorSpace;
    }
}
