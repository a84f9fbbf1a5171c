/*
 * Builds a title bar from an inflated layout with a left image, a center title, two right images
 * and a right text, then styles those children from XML attributes. The three-argument constructor
 * inflates the layout, binds the children and their click handlers in initView, and only then
 * reads the styled attributes, because the attribute switch writes into the bound fields. Taps are
 * forwarded to whichever of two listener fields a caller has set; both the right text and right
 * image 2 end up in rightImg2Click, while right image 1 has its own listener. Public setters
 * change visibility, text and the right image 2 drawable at runtime.
 */
package com.alnovel.android.pocketpro.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alnovel.android.pocketpro.R;

/**
 *标题栏view
 */
public class TitleBarView extends RelativeLayout {

    private ImageView mLeftIv;
    private TextView mCenterTitleTv;
    private ImageView mRightIv1;
    private ImageView mRightIv2;
    private TextView mRightTv;
    /**
     * Receives left image taps and both right text and right image 2 taps; while it is null those
     * taps do nothing.
     */
    private OnTitleViewClickListener mClick;
    /**
     * Receives only right image 1 taps, kept apart from mClick so callers can handle that button
     * on its own.
     */
    private OnTitleViewRightImg1ClickListener mRightImg1Listener;

    public TitleBarView(Context context) {
        // Calls the two-argument constructor with null attributes, which in turn calls the
        // three-argument one with defStyleAttr 0, so all setup runs in one place.
        this(context, null);
    }

    public TitleBarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Inflating into this before initView is required, since findViewById can only find the
        // children once they are attached.
        LayoutInflater.from(context).inflate(R.layout.view_title_bar, this);
        initView();
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.TitleBarView);
        int indexCount = ta.getIndexCount();
        for (int i = 0; i < indexCount; i++) {
            // getIndex yields only the attributes actually set, as positions in
            // R.styleable.TitleBarView.
            int index = ta.getIndex(i);
            // 按 TitleBarView 样式属性的下标处理
            switch (index) {
                case R.styleable.TitleBarView_centerTitle:
                    mCenterTitleTv.setText(ta.getString(index));
                    break;
                case R.styleable.TitleBarView_centerTitleColor:
                    mCenterTitleTv.setTextColor(ta.getColor(index, getResources().getColor(R.color.wight_ffffff)));
                    break;
                case R.styleable.TitleBarView_centerTitleSize:
                    // getDimension already converts sp or dp to pixels, so the size is applied in
                    // pixels; for example 18sp at a scale of 2 gives 36, and applying that as sp
                    // would double it again. The fallback 18 is raw pixels.
                    mCenterTitleTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ta.getDimension(index, 18));
                    break;
                case R.styleable.TitleBarView_leftImage:
                    mLeftIv.setImageResource(ta.getResourceId(index, 0));
                    break;
                case R.styleable.TitleBarView_leftImageVisible:
                    // A false value gives GONE rather than INVISIBLE, so the hidden image gives up
                    // its layout space.
                    boolean visibility = ta.getBoolean(index, true);
                    if (visibility) {
                        mLeftIv.setVisibility(View.VISIBLE);
                    } else {
                        mLeftIv.setVisibility(View.GONE);
                    }
                    break;
                case R.styleable.TitleBarView_rightImage1:
                    mRightIv1.setImageResource(ta.getResourceId(index, 0));
                    break;
                case R.styleable.TitleBarView_rightImage1Visible:
                    // Right image 1 falls back to hidden when the value is missing, unlike the
                    // left image and right text, which fall back to visible.
                    if (ta.getBoolean(index, false)) mRightIv1.setVisibility(View.VISIBLE);
                    else mRightIv1.setVisibility(View.GONE);
                    break;
                case R.styleable.TitleBarView_rightImage2:
                    mRightIv2.setImageResource(ta.getResourceId(index, 0));
                    break;
                case R.styleable.TitleBarView_rightImage2Visible:
                    if (ta.getBoolean(index, false)) mRightIv2.setVisibility(View.VISIBLE);
                    else mRightIv2.setVisibility(View.GONE);
                    break;
                case R.styleable.TitleBarView_rightText:
                    mRightTv.setText(ta.getString(index));
                    break;
                case R.styleable.TitleBarView_rightTextColor:
                    mRightTv.setTextColor(ta.getColor(index, getResources().getColor(R.color.wight_ffffff)));
                    break;
                case R.styleable.TitleBarView_rightTextSize:
                    mRightTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ta.getDimension(index, 16));
                    break;
                case R.styleable.TitleBarView_rightTextVisible:
                    if (ta.getBoolean(index, true)) mRightTv.setVisibility(View.VISIBLE);
                    else mRightTv.setVisibility(View.GONE);
                    break;
            }
        }
        // Returns the TypedArray for reuse; ta must not be read after this call.
        ta.recycle();
    }

    public TitleBarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * 控件初始化
     */
    private void initView() {
        mLeftIv = findViewById(R.id.left_img);
        mCenterTitleTv = findViewById(R.id.center_title);
        mRightIv1 = findViewById(R.id.right_img_1);
        mRightIv2 = findViewById(R.id.right_img_2);
        mRightTv = findViewById(R.id.right_text);

        //监听
        mLeftIv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mClick != null) mClick.leftClick();
            }
        });
        mRightTv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The right text reports through rightImg2Click, so a listener cannot tell it
                // apart from a tap on right image 2.
                if (mClick != null) mClick.rightImg2Click();
            }
        });

        mRightIv1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mRightImg1Listener != null) mRightImg1Listener.rightImg1Click();
            }
        });

        mRightIv2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mClick != null) mClick.rightImg2Click();
            }
        });
    }

    /**
     * 设置左边图片可见性
     */
    public void setLeftIvVisibility(boolean yesOrNot) {
        if (yesOrNot) {
            mLeftIv.setVisibility(View.VISIBLE);
        } else {
            mLeftIv.setVisibility(View.GONE);
        }
    }

    //设置中间标题
    public void setCenterTitleTv(String text) {
        // Null or empty text is ignored, so the earlier title stays and this method cannot clear
        // it.
        if (!TextUtils.isEmpty(text)) mCenterTitleTv.setText(text);
    }

    //设置右边文字
    public void setRightText(String text) {
        // Like setCenterTitleTv, null or empty text leaves the current right text unchanged.
        if (!TextUtils.isEmpty(text)) mRightTv.setText(text);
    }

    //设置右边文字可见性
    public void setRightTvVisibility(boolean yesOrNot) {
        if (yesOrNot) mRightTv.setVisibility(View.VISIBLE);
        else mRightTv.setVisibility(View.GONE);
    }

    //设置右边图片1可见性
    public void setRightIv1Visibility(boolean yesOrNot) {
        if (yesOrNot) mRightIv1.setVisibility(View.VISIBLE);
        else mRightIv1.setVisibility(View.GONE);
    }

    //设置右边图片2可见性
    public void setRightIv2Visibility(boolean yesOrNot) {
        if (yesOrNot) mRightIv2.setVisibility(View.VISIBLE);
        else mRightIv2.setVisibility(View.GONE);
    }

    //设置右边图片2资源
    public void setRightIvResource(int sourceId) {
        // Changes only right image 2's drawable and leaves its visibility as it is, so a hidden
        // image stays hidden until setRightIv2Visibility(true) is called.
        mRightIv2.setImageResource(sourceId);
    }

    /**
     * 设置标题栏监听事件
     */
    public interface OnTitleViewClickListener {
        void leftClick();

        /**
         * Called for taps on the right text as well as on right image 2.
         */
        void rightImg2Click();
    }

    /**
     * 设置标题栏监听事件
     */
    public void setOnTitleViewListener(OnTitleViewClickListener clickListener) {
        // Replaces any earlier listener; passing null stops forwarding of left, right text and
        // right image 2 taps.
        mClick = clickListener;
    }

    /**
     * 右边图片1监听
     */
    public interface OnTitleViewRightImg1ClickListener {
        void rightImg1Click();
    }

    /**
     * Replaces any earlier right image 1 listener; passing null makes that image's taps do
     * nothing.
     */
    public void setOnRightImg1Click(OnTitleViewRightImg1ClickListener clickListener) {
        mRightImg1Listener = clickListener;
    }
}
