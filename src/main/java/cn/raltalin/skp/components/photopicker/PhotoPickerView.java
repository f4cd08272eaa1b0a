/*
 * Shows images as a grid of fixed-size tiles, four per row, with a trailing add tile when in edit
 * mode. `build` stores the host activity and a copy of the list, then draws the grid. Tapping a
 * photo opens the preview screen at that position. The add tile starts a gallery pick through the
 * host activity, which must forward its result to `onActivityResult` here. The picked image is
 * resolved to a readable file, compressed into a cache file and uploaded. The returned file id is
 * appended to the list and the grid is redrawn.
 */
package cn.raltalin.skp.components.photopicker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.raltalin.skp.Constants;
import cn.raltalin.skp.R;
import cn.raltalin.skp.sdk.model.GsonParser;
import cn.raltalin.skp.sdk.model.ModelFile;
import cn.raltalin.skp.sdk.network.AuthMultipartRequest;
import cn.raltalin.skp.sdk.network.Parameter;
import cn.raltalin.skp.sdk.network.VolleyManager;
import cn.raltalin.skp.sdk.ui.Helper;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 图片列表：编辑模式下可添加图片（选图、压缩、上传），点击图片可预览
 */
public class PhotoPickerView extends LinearLayout {

    /**
     * Request code the host activity must pass through unchanged so onActivityResult recognises
     * the pick result.
     */
    public static final int PICK_PHOTO_REQUEST_CODE = 299;
    private static final int COLUMN_COUNT = 4;

    /**
     * Host used to start the picker and preview screens and to show progress; it is null until
     * build is called.
     */
    private Activity mActivity;
    private ArrayList<ImgSrc> mImageList = new ArrayList<>();
    private boolean mEditMode = true;

    public PhotoPickerView(Context context) {
        this(context, null);
    }

    public PhotoPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    /**
     * The grid is not redrawn here, so the mode must be set before build for the add tile to
     * appear or disappear.
     */
    public void setMode(boolean isEditMode) {
        mEditMode = isEditMode;
    }

    public void build(Activity activity, List<ImgSrc> imageList) {
        mActivity = activity;
        // The list is copied, so later uploads add to this view's list rather than the caller's;
        // getImageList returns the current state.
        mImageList = new ArrayList<>(imageList);
        render();
    }

    public ArrayList<ImgSrc> getImageList() {
        return mImageList;
    }

    private void render() {
        removeAllViews();
        int size = dp(72);
        int margin = dp(4);
        // One extra slot is counted for the add tile in edit mode. For example, 5 images give 6
        // tiles: tiles 0 to 3 fill the first row, and the second row holds image 4 and the add
        // tile.
        int count = mImageList.size() + (mEditMode ? 1 : 0);
        LinearLayout row = null;
        for (int i = 0; i < count; i++) {
            // A new row starts every fourth tile.
            if (i % COLUMN_COUNT == 0) {
                row = new LinearLayout(getContext());
                row.setOrientation(HORIZONTAL);
                addView(row);
            }
            View tile = i < mImageList.size() ? createPhotoTile(i) : createAddTile();
            LayoutParams lp = new LayoutParams(size, size);
            lp.setMargins(margin, margin, margin, margin);
            row.addView(tile, lp);
        }
    }

    /**
     * The position is captured per tile, so the preview opens on the tapped image while receiving
     * the whole list.
     */
    private View createPhotoTile(final int position) {
        ImageView image = new ImageView(getContext());
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        mImageList.get(position).showInto(mActivity, image);
        image.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mActivity, ImagePreviewActivity.class);
                intent.putParcelableArrayListExtra(ImagePreviewActivity.KEY_IMAGES_TO_VIEW, mImageList);
                intent.putExtra(ImagePreviewActivity.KEY_IMAGES_CURRENT_ITEM, position);
                mActivity.startActivity(intent);
            }
        });
        return image;
    }

    private View createAddTile() {
        TextView add = new TextView(getContext());
        add.setText("+");
        add.setGravity(Gravity.CENTER);
        add.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
        add.setTextColor(Color.WHITE);
        add.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.gray));
        add.setContentDescription("添加图片");
        add.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType("image/*");
                // The result returns to the host activity, not to this view, hence the public
                // onActivityResult below.
                mActivity.startActivityForResult(intent, PICK_PHOTO_REQUEST_CODE);
            }
        });
        return add;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with another request code, a cancel, or no image URI are ignored silently.
        if (requestCode != PICK_PHOTO_REQUEST_CODE || resultCode != Activity.RESULT_OK
                || data == null || data.getData() == null) {
            return;
        }
        String path = getPhotoPath(mActivity, data.getData());
        File compressed = null;
        if (path != null) {
            try {
                // The output goes to a fresh cache file limited by the app's maximum image size.
                // An unresolved path or a compression error ends in the same failure toast.
                compressed = Helper.resizeImage(new File(path), createImageFile(mActivity, "jpg"), Constants.IMAGE_MAX_SIZE, true);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (compressed == null) {
            Toast.makeText(mActivity, "图片压缩失败", Toast.LENGTH_SHORT).show();
            return;
        }
        upload(compressed);
    }

    private void upload(File file) {
        final KProgressHUD hud = KProgressHUD.create(mActivity)
                .setCancellable(false)
                .show();
        // The compressed file is sent as the "photo" part of a multipart request while a
        // non-cancellable overlay blocks the screen.
        VolleyManager.getMultipartRequest(
                "api/file/add",
                (new Parameter())
                        .put("photo", file)
                        .toHash(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        hud.dismiss();
                        String fileId = null;
                        // The response is expected as JSON with a "data" array of files, and the
                        // first one's id is used. Bad JSON or an empty array is caught, leaving
                        // fileId null.
                        try {
                            JSONObject obj = new JSONObject(response);
                            JSONArray jsonData = obj.getJSONArray("data");
                            List<ModelFile> files = GsonParser
                                    .getGson()
                                    .fromJson(
                                            jsonData.toString(),
                                            ModelFile.getListTypeToken().getType()
                                    );
                            fileId = files.get(0).get_id();
                        } catch (JSONException | RuntimeException e) {
                            e.printStackTrace();
                        }
                        if (!StringUtils.isEmpty(fileId)) {
                            // Uploaded images are stored by server id, and the grid is redrawn so
                            // the new tile appears before the add tile.
                            mImageList.add(new ImgSrc(fileId, ImgSrc.TYPE_ID));
                            render();
                        } else {
                            Toast.makeText(mActivity, "图片上传失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new AuthMultipartRequest.MultipartProgressListener() {
                    @Override
                    public void onProgress(long transfered, int progress) {

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        hud.dismiss();
                        Toast.makeText(mActivity, "图片上传失败", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * 取得所选图片的文件路径；无法直接读取时复制一份到应用目录
     */
    public static String getPhotoPath(Context context, Uri uri) {
        // A file URI already names a path on disk and is returned directly.
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        Cursor cursor = null;
        try {
            // For content URIs, the media store's data column is tried first, and its path is used
            // only if that file can be read.
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                String path = index >= 0 ? cursor.getString(index) : null;
                if (path != null && new File(path).canRead()) {
                    return path;
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // The fallback copies the content stream into a new cache file in 8 KB chunks and returns
        // that file's path. It returns null if the stream cannot be opened or the copy fails.
        try {
            File file = createImageFile(context, "jpg");
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                if (in == null) {
                    return null;
                }
                try (OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                }
            }
            return file.getPath();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static File createImageFile(Context context, String extension) throws IOException {
        // The current time in the prefix plus the random part added by createTempFile keeps names
        // unique within the cache directory.
        return File.createTempFile("IMG_" + System.currentTimeMillis() + "_", "." + extension, context.getCacheDir());
    }

    private int dp(int value) {
        // Converts density-independent units to pixels for this screen; on a display with density
        // 2.0, dp(72) gives 144.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
