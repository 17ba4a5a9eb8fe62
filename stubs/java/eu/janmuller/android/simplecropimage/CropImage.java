// Stand-in for the simple-crop-image library's CropImage activity: with no crop screen, it centre-crops the image at
// "image-path" to the "aspectX":"aspectY" ratio, writes it back to that path and returns the path under "image-path".
package eu.janmuller.android.simplecropimage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;

public class CropImage extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		String path = extras.getString("image-path");
		int aspectX = extras.getInt("aspectX");
		int aspectY = extras.getInt("aspectY");

		Bitmap source = BitmapFactory.decodeFile(path);
		int width = source.getWidth();
		int height = source.getHeight();
		if (width * aspectY > height * aspectX) {
			width = height * aspectX / aspectY;
		} else {
			height = width * aspectY / aspectX;
		}
		// "scale" only matters with an output size ("outputX"/"outputY"); none is given, so the crop keeps its size.
		Bitmap cropped = Bitmap.createBitmap(source, (source.getWidth() - width) / 2,
				(source.getHeight() - height) / 2, width, height);
		try {
			FileOutputStream out = new FileOutputStream(path);
			cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
			setResult(RESULT_OK, new Intent().putExtra("image-path", path));
		} catch (IOException e) {
			Log.e("CropImage", "cannot save " + path, e);
		}
		finish();
	}
}
