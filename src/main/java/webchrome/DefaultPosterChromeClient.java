package webchrome;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.webkit.WebChromeClient;

import i.PosterDimensions;

public final class DefaultPosterChromeClient extends WebChromeClient {
    @Override
    public final Bitmap getDefaultVideoPoster() {
        // The poster size comes from PosterDimensions; ARGB_8888 gives a blank transparent bitmap.
        return Bitmap.createBitmap(
                PosterDimensions.posterWidth.getValue(),
                PosterDimensions.posterHeight.getValue(),
                Config.ARGB_8888);
    }
}
