/*
 * Lists the files in the folder named by "images_path", sorted by path name, and shows each one as
 * a square, centre-cropped thumbnail in a grid. The title carries the uid from "snap" and the file
 * count. A missing extra or a folder that cannot be listed leaves the empty array, so the grid is
 * empty and the count is 0.
 */
package com.jalvodor.smarthome.ipcamera;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvodor.yosmart.R;

import java.io.File;
import java.util.Arrays;

/**
 * Grid of the snapshot images in the folder named by the extra "images_path"; "snap" is the
 * camera uid shown as the title.
 */
public class GridViewGalleryActivity extends Activity {

	/**
	 * Never null, so getCount and the title work when the folder cannot be listed.
	 */
	private File[] images = new File[0];

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.grid_view_gallery);

		String uid = getIntent().getStringExtra("snap");
		String path = getIntent().getStringExtra("images_path");
		File[] files = path != null ? new File(path).listFiles() : null;
		if (files != null) {
			// Files sort by path name as text, so for example b10.jpg comes before b2.jpg.
			Arrays.sort(files);
			images = files;
		}

		((TextView) findViewById(R.id.gallery_title)).setText(getString(R.string.ipcam_gallery_title, uid, images.length));
		GridView grid = (GridView) findViewById(R.id.gallery_grid);
		grid.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return images.length;
			}

			@Override
			public Object getItem(int position) {
				return images[position];
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ImageView iv = (ImageView) convertView;
				if (iv == null) {
					iv = new ImageView(GridViewGalleryActivity.this);
					// 110 dp in pixels: at a density of 2 each cell is 220 px square.
					int size = (int) (110 * getResources().getDisplayMetrics().density);
					iv.setLayoutParams(new AbsListView.LayoutParams(size, size));
					iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
				}
				BitmapFactory.Options opts = new BitmapFactory.Options();
				// Decodes at a quarter of the width and height, a sixteenth of the pixels, and the
				// file is decoded again on every getView call.
				opts.inSampleSize = 4;
				iv.setImageBitmap(BitmapFactory.decodeFile(images[position].getAbsolutePath(), opts));
				iv.setContentDescription(images[position].getName());
				return iv;
			}
		});
	}
}
