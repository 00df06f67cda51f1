package com.qualeto.android.controller.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.qualeto.android.commons.R;
import com.qualeto.android.model.helper.ImageLoader;

import java.util.ArrayList;

/**
 * The pages of the image gallery, one image address a page. The image loader shows a progress bar
 * while the image loads, and keeps the file it loads, which the gallery saves from.
 */
public class ImageGalleryAdapter extends PagerAdapter {
	private LayoutInflater inflater;
	private ImageLoader imageLoader;
	private ArrayList<String> urls;

	public ImageGalleryAdapter(Context context, ImageLoader imageLoader, ArrayList<String> urls) {
		this.inflater = LayoutInflater.from(context);
		this.imageLoader = imageLoader;
		this.urls = urls;
	}

	@Override
	public int getCount() {
		return urls.size();
	}

	public String getItem(int position) {
		return urls.get(position);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View page = inflater.inflate(R.layout.image_gallery_item, container, false);
		imageLoader.displayImage(getItem(position), (ImageView) page.findViewById(R.id.image),
				(ProgressBar) page.findViewById(R.id.progress_bar), 0);
		container.addView(page);
		return page;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
}
