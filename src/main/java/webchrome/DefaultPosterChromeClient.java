package webchrome;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.webkit.WebChromeClient;

import i.PosterDimensions;

public final class DefaultPosterChromeClient extends WebChromeClient {
    @Override
    public final Bitmap getDefaultVideoPoster() {
        // The poster size comes from PosterDimensions values read as Number and truncated to int;
        // ARGB_8888 gives a blank transparent bitmap.
        Bitmap defaultVideo = Bitmap.createBitmap(
                (int) ((Number) PosterDimensions.posterWidth.getValue()).doubleValue(),
                (int) ((Number) PosterDimensions.posterHeight.getValue()).doubleValue(),
                Config.ARGB_8888);
        return defaultVideo;
    }
}
