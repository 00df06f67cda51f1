package com.qualeto.android.model.domain;

import android.view.View;
import android.widget.ImageView;

import com.qualeto.android.model.helper.ImageLoader;

/**
 * Whether a list shows the thumbnails of its articles.
 */
public enum ImageDisplayPolicy {
    /**
     * Loads the thumbnail; an article without one shows none.
     */
    SHOWN {
        @Override
        public void updateImage(ImageLoader imageLoader, ImageView imageView, String url) {
            if (url == null) {
                imageView.setVisibility(View.GONE);
            } else {
                imageView.setVisibility(View.VISIBLE);
                imageLoader.displayItemImage(url, imageView);
            }
        }
    },
    HIDDEN {
        @Override
        public void updateImage(ImageLoader imageLoader, ImageView imageView, String url) {
            imageView.setVisibility(View.GONE);
        }
    };

    public abstract void updateImage(ImageLoader imageLoader, ImageView imageView, String url);
}
