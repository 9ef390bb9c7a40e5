package com.torrafen.eske;

/**
 * The custom views' attribute sets, declared in res/values/attrs.xml.
 */
final class CustomViewAttrs {

    static final class Styleable {
        /** aspectFit, aspectHeightRatio, aspectRatioView, aspectWidthRatio (indices 0..3). */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
