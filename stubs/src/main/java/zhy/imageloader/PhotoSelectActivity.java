/* Stand-in for hongyang's image picker (zhy.imageloader.PhotoSelectActivity), written from this
 * app's calls: started with startActivityForResult and the boolean extra "isClearImage"; on "完成"
 * it answers RESULT_OK with the extra "photoUrl" = {"photoUrl":["<file path>",...]}; back answers
 * nothing. The grid shows the device's pictures (MediaStore, newest first); a tap selects or
 * unselects one. The selection is kept between openings; isClearImage=true starts it empty. */
package zhy.imageloader;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PhotoSelectActivity extends Activity {

    private static final int COLUMNS = 3;

    /** Paths chosen so far; kept for the next opening unless it asks to clear them. */
    private static final List<String> sSelected = new ArrayList<String>();

    private final List<String> mPhotos = new ArrayList<String>();
    private Button mDoneButton;
    private PhotoAdapter mAdapter;
    private int mCellSize;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().getBooleanExtra("isClearImage", true)) {
            sSelected.clear();
        }
        mCellSize = getResources().getDisplayMetrics().widthPixels / COLUMNS;
        loadPhotos();
        sSelected.retainAll(mPhotos);
        setContentView(buildLayout());
        updateDoneButton();
    }

    private View buildLayout() {
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.BLACK);

        LinearLayout bar = new LinearLayout(this);
        bar.setOrientation(LinearLayout.HORIZONTAL);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = new TextView(this);
        title.setText("选择图片");
        title.setTextColor(Color.WHITE);
        title.setTextSize(18);
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        title.setPadding(padding, padding, padding, padding);
        bar.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        mDoneButton = new Button(this);
        mDoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithSelection();
            }
        });
        bar.addView(mDoneButton, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(bar, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        GridView grid = new GridView(this);
        grid.setNumColumns(COLUMNS);
        mAdapter = new PhotoAdapter();
        grid.setAdapter(mAdapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String path = mPhotos.get(position);
                if (!sSelected.remove(path)) {
                    sSelected.add(path);
                }
                mAdapter.notifyDataSetChanged();
                updateDoneButton();
            }
        });
        TextView empty = new TextView(this);
        empty.setText("没有图片");
        empty.setTextColor(Color.WHITE);
        empty.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams fill = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f);
        root.addView(grid, fill);
        root.addView(empty, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        grid.setEmptyView(empty);
        return root;
    }

    /** Reads the paths of the pictures on the device, newest first. */
    private void loadPhotos() {
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[] { MediaStore.Images.Media.DATA }, null, null,
                    MediaStore.Images.Media.DATE_MODIFIED + " DESC");
            while (cursor != null && cursor.moveToNext()) {
                String path = cursor.getString(0);
                if (path != null && !mPhotos.contains(path)) {
                    mPhotos.add(path);
                }
            }
        } catch (SecurityException e) {
            Toast.makeText(this, "没有读取图片的权限", Toast.LENGTH_SHORT).show();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private void updateDoneButton() {
        mDoneButton.setText("完成(" + sSelected.size() + ")");
    }

    private void finishWithSelection() {
        Intent data = new Intent();
        try {
            JSONObject result = new JSONObject();
            result.put("photoUrl", new JSONArray(sSelected));
            data.putExtra("photoUrl", result.toString());
        } catch (JSONException e) {
            data.putExtra("photoUrl", "");
        }
        setResult(RESULT_OK, data);
        finish();
    }

    private class PhotoAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mPhotos.size();
        }

        @Override
        public Object getItem(int position) {
            return mPhotos.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView imageView = (ImageView) convertView;
            if (imageView == null) {
                imageView = new ImageView(PhotoSelectActivity.this);
                imageView.setLayoutParams(new AbsListView.LayoutParams(mCellSize, mCellSize));
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
            String path = mPhotos.get(position);
            Picasso.with(PhotoSelectActivity.this).load(new File(path))
                    .resize(mCellSize, mCellSize).centerCrop().into(imageView);
            // A chosen picture is shown darkened.
            if (sSelected.contains(path)) {
                imageView.setColorFilter(Color.argb(140, 0, 0, 0));
            } else {
                imageView.clearColorFilter();
            }
            return imageView;
        }
    }
}
