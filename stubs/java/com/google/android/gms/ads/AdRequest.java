// Stand-in for Google Mobile Ads' AdRequest and its Builder, as GoogleAdViewAdapter builds them by reflection.
package com.google.android.gms.ads;

public final class AdRequest {
    AdRequest() {
    }

    public static final class Builder {
        public Builder() {
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
