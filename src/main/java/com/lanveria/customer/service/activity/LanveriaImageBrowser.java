package com.lanveria.customer.service.activity;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.lanveria.customer.service.R;
import com.lanveria.customer.service.adapter.ImagePagerAdapter;
import com.lanveria.customer.service.utils.ImageUtils;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

public class LanveriaImageBrowser extends Activity implements View.OnClickListener {
	private ViewPager viewPager;
	private ArrayList<ImageView> imageViews;
	
	private ArrayList<ImageView> loadImages() {
		String[] imagePaths = getIntent().getStringArrayExtra("imagePaths");
		imageViews = new ArrayList<ImageView>();
		for (int i = 0; i < imagePaths.length; i++) {
			ImageView imageView = new ImageView(getApplicationContext());
			imageView.setOnClickListener(this);
			imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			Display display = getWindowManager().getDefaultDisplay();  
			int screenWidthPixels = display.getWidth();
			int screenHeightPixels = display.getHeight();
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(imagePaths[i], options);
			int height = options.outHeight;
			int width = options.outWidth;
			options.inSampleSize = ImageUtils.calculateInSampleSize(options, screenWidthPixels, screenHeightPixels);
			Log.e("", "inSampleSize = " + options.inSampleSize);
			Picasso.with(getApplicationContext()).load(new File(imagePaths[i])).resize(width/options.inSampleSize, height/options.inSampleSize).into(imageView);
			imageViews.add(imageView);
		}
		return imageViews;
	}
	
	@Override
	public void onClick(View v) {
		finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.lanveria_kefu_image_browser);
		viewPager = (ViewPager) findViewById(R.id.pager_image_browser);
		ArrayList<ImageView> imageViews = loadImages();
		viewPager.setAdapter(new ImagePagerAdapter(imageViews));
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		imageViews.clear();
	}
}
