/*
 * Holds styleable attribute arrays and, for each, the index of every attribute within it, for
 * reading TypedArray values.
 */
package ru.dravalia.attrs;

public final class AttrIds {

    public static final class StyleableIds {
        public static final int[] AdsAttrs;

        /**
         * Positions in the AdsAttrs array, in the same order as its entries.
         */
        public static final int AdsAttrs_adSize = 0;
        public static final int AdsAttrs_adSizes = 1;
        public static final int AdsAttrs_adUnitId = 2;
        public static final int[] AfBannerAdView;
        public static final int AfBannerAdView_adEnabled;
        public static final int AfBannerAdView_appId;
        public static final int AfBannerAdView_unitId;

        static {
            // Each index is a position in the AfBannerAdView array, since TypedArray returns
            // values in array order: unitId = 2 reads the third entry.
            AfBannerAdView_adEnabled = 0;
            AfBannerAdView_appId = 1;
            AfBannerAdView_unitId = 2;
            AdsAttrs = new int[]{2130968611, 2130968612, 2130968613};
            AfBannerAdView = new int[]{2130968610, 2130968621, 2130969074};
        }
    }
}
