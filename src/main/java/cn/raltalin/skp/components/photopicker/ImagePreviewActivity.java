/*
 * A full-screen image viewer. onCreate reads a list of ImgSrc and a start index from the launching
 * Intent, then feeds a ViewPager through an adapter that builds one ImageHolderFragment per
 * position. Each fragment gets its ImgSrc through its arguments bundle and draws it by calling
 * ImgSrc.showInto once its activity exists. A short toast shows the "n/total" position at start
 * and after every page change, and the single toast field is shared so that each new toast
 * replaces the previous one.
 */
package cn.raltalin.skp.components.photopicker;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import cn.raltalin.skp.R;

import java.util.List;

import uk.co.senab.photoview.PhotoView;

public class ImagePreviewActivity extends AppCompatActivity {
    public final static String KEY_IMAGES_TO_VIEW = "KEY_IMAGES_TO_VIEW";
    public final static String KEY_IMAGES_CURRENT_ITEM = "KEY_IMAGES_CURRENT_ITEM";
    private final static String ISLOCKED_ARG = "isLocked";
    private List<ImgSrc> mImageList;
    private ViewPager mViewPager;
    private int mCurrentItem; //当前的图片位置
    private static String TAG = "ImagePreviewActivity2";
    private Toast toast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is added, so this comes ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        // The list must be put as a parcelable ArrayList under KEY_IMAGES_TO_VIEW, because the
        // adapter and the page counter read it directly.
        mImageList = getIntent().getParcelableArrayListExtra(KEY_IMAGES_TO_VIEW);
        mCurrentItem = getIntent().getIntExtra(KEY_IMAGES_CURRENT_ITEM, 0);
        setContentView(R.layout.activity_image_preview);
        // The view_pager in the layout has to be a HackyViewPager, or this cast throws.
        mViewPager = (HackyViewPager) findViewById(R.id.view_pager);
        mViewPager.setAdapter(new FragementAdapter(getSupportFragmentManager()));
        // The start page is selected before the listener below is added, so onPageSelected never
        // reports it; the toast for the first page is built by hand right after.
        mViewPager.setCurrentItem(mCurrentItem);
        // For example, start index 0 with five images gives "1/5".
        String tip = (mCurrentItem+1 )+ "/" + mImageList.size();   //计算当前页码
        if(toast==null) {
            toast = Toast.makeText(this, tip, Toast.LENGTH_SHORT);
        }
        toast.show();
        //设置加载到的图片列表的显示与监听
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            //当前页面，及你点击滑动的页面
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                String tip = (position+1 )+ "/" + mImageList.size();   //计算当前页码
                if (toast!=null){
                    // Cancelling the old toast keeps fast swipes from queuing a backlog of stale
                    // page numbers.
                    toast.cancel();
                }
                toast = Toast.makeText(ImagePreviewActivity.this, tip, Toast.LENGTH_SHORT);
                toast.show();

            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }


    //显示加载到的当前图片
    public static class ImageHolderFragment extends Fragment {
        private static final String TAG = "ImageHolderFragment";
        private static final String IMG_ARG = "img";
        ImgSrc img;
        PhotoView mImageView;

        /**
         * The image goes into the arguments bundle rather than a field, so the fragment still has
         * it when the pager restores it; call this before the fragment is added.
         */
        public void setImg(ImgSrc img) {
            Bundle args = new Bundle();
            args.putParcelable(IMG_ARG, img);
            setArguments(args);
        }


        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_image_holder, container, false);
            mImageView = (PhotoView) view.findViewById(R.id.photoView);
            return view;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // The views exist by now because onCreateView ran first; the arguments are null unless
            // setImg was called, so that call is a precondition.
            img = getArguments().getParcelable(IMG_ARG);
            img.showInto(getActivity(), mImageView);
        }

    }

    //滑动加载当前图片
    class FragementAdapter extends FragmentStatePagerAdapter {
        public FragementAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // The pager calls this each time it needs a page it has no saved fragment for, and
            // each call builds a fresh fragment; position indexes mImageList directly, so getCount
            // and the list must stay in step.
            ImageHolderFragment ihf = new ImageHolderFragment();
            ihf.setImg(mImageList.get(position));
            return ihf;
        }

        @Override
        public int getCount() {
            return mImageList.size();
        }
    }

}
