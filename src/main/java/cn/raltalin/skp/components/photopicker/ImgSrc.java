/*
 * Describes one image by where it comes from, chosen by srcType: a server image id, a local file
 * path or a drawable resource. showInto dispatches on that type to load the image into an
 * ImageView, through Glide for ids and files or directly for resources. The object can travel in
 * Intents and bundles as a Parcelable and is also Serializable.
 */
package cn.raltalin.skp.components.photopicker;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.widget.ImageView;

import cn.raltalin.skp.R;
import cn.raltalin.skp.sdk.network.Parameter;
import cn.raltalin.skp.sdk.network.SessionManager;
import cn.raltalin.skp.sdk.network.VolleyManager;

import com.android.volley.Request;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ImgSrc implements Parcelable,Serializable {

    public static final int TYPE_ID = 1;
    public static final int TYPE_FILE = 2;
    public static final int TYPE_RES = 3;

    String imgId;
    int resId;
    String localPath;
    int srcType;

    /**
     * Only TYPE_ID and TYPE_FILE are accepted here; any other type, TYPE_RES included, throws
     * IllegalArgumentException, so resource images use the int constructor.
     */
    public ImgSrc(String src, int srcType) {
        this.srcType = srcType;
        switch (srcType){
            case TYPE_ID:
                imgId = src;
                break;
            case TYPE_FILE:
                localPath = src;
                break;
            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * srcType is stored as given without a check; resource images pass TYPE_RES here.
     */
    public ImgSrc(int src, int srcType) {
        this.srcType = srcType;
        this.resId = src;
    }

    /**
     * Wraps each id as a TYPE_ID source in array order; a null array throws.
     */
    public static List<ImgSrc> listFromImgIdArray(String[] idArray){
        List<ImgSrc> list = new ArrayList<>(idArray.length);
        for (int i=0; i<idArray.length; ++i){
            list.add(new ImgSrc(idArray[i], TYPE_ID));
        }
        return list;
    }


    public String getImgId() {
        return imgId;
    }

    public void showInto(Context ctx, ImageView img){
        switch (srcType){
            case TYPE_ID:
                // The URL comes from VolleyManager, and the current cookie from SessionManager is
                // attached as a header on the Glide request; the placeholder shows until loading
                // finishes.
                String url = VolleyManager.getURL("api/file/image", Request.Method.GET, new Parameter("id", imgId));
                GlideUrl glideUrl = new GlideUrl(url, new LazyHeaders.Builder()
                        .addHeader("Cookie", SessionManager.getCookie())
                        .build());
                Glide.with(ctx).load(glideUrl).placeholder(R.drawable.img_placeholder).into(img);
                break;
            case TYPE_FILE:
                Glide.with(ctx).load(new File(localPath)).into(img);
                break;
            case TYPE_RES:
                img.setImageDrawable(ContextCompat.getDrawable(ctx, resId));
                break;
            // An unknown type leaves the view untouched.
            default:
                break;
        }
    }

    public static final Creator<ImgSrc> CREATOR = new Creator<ImgSrc>() {
        @Override
        public ImgSrc createFromParcel(Parcel source) {
            return new ImgSrc(source);
        }

        @Override
        public ImgSrc[] newArray(int size) {
            return new ImgSrc[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here must match the Parcel constructor below exactly; both strings are
        // written even when the type does not use them.
        dest.writeString(this.imgId);
        dest.writeInt(this.resId);
        dest.writeString(this.localPath);
        dest.writeInt(this.srcType);
    }

    protected ImgSrc(Parcel in) {
        this.imgId = in.readString();
        this.resId = in.readInt();
        this.localPath = in.readString();
        this.srcType = in.readInt();
    }
}
