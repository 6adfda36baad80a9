package banner

import io.adrop.ads.banner.AdropBanner

class BannerViewHolder(val banner: AdropBanner)
