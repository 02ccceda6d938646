/*
 * Shows the mrt_map drawable full screen in a zoomable, subsampling image view, with a back button
 * that closes the activity. onCreate loads the image and registers this activity as the button's
 * click listener.
 */
package sg.ixrolor.singabus;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

public class MrtMapActivity extends AppCompatActivity implements View.OnClickListener {
    private SubsamplingScaleImageView imageView;
    private ImageButton backButton;

    @Override
    public void onClick(View view) {
        Log.d("Singabus","onClick");

        // Only the back button is handled; clicks on any other view are ignored.
        if (view.getId() == backButton.getId()) {
            finish();
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mrt_map);

        imageView = findViewById(R.id.imageView);
        imageView.setImage(ImageSource.resource(R.drawable.mrt_map));
        // Sets how far a double tap zooms, given as a display density of 480 dpi.
        imageView.setDoubleTapZoomDpi(480);
        backButton = findViewById(R.id.backButton);
        backButton.setOnClickListener(this);
    }
}
