package com.tapsdk.billboard.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import com.tapsdk.billboard.R;
import com.tapsdk.billboard.entities.Marquee;
import com.tapsdk.billboard.utils.FontCacheUtil;
import com.tapsdk.billboard.utils.TapBillboardLogger;
import com.tds.common.utils.UIUtils;
import com.tds.common.widgets.image.ImageTarget;
import com.tds.common.widgets.image.TdsImage;

import java.lang.ref.WeakReference;

/**
 * 滚动文字
 */
public class MarqueeTextView extends TextView implements Runnable {
    public static final int SCROLL_DIRECTION_LEFT_TO_RIGHT = 0;
    public static final int SCROLL_DIRECTION_RIGHT_TO_LEFT = 1;
    private int textWidth;
    private int currentScrollPosition;
    private boolean isStop;
    private int scrollSpeed;
    private int scrollDirection = SCROLL_DIRECTION_RIGHT_TO_LEFT;
    private ScrollStateChangeListener scrollStateChangeListener;
    private int repeatTimes;
    private int textColor;
    private boolean isFontDownloaded;
    private WeakReference<Drawable> cachedIcon;

    public MarqueeTextView(Context context) {
        super(context);
        repeatTimes = 5;
        scrollSpeed = 3;
        setSingleLine(true);
    }

    public MarqueeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        repeatTimes = 5;
        scrollSpeed = 3;
        setSingleLine(true);
    }

    public void setScrollDirection(int direction) {
        scrollDirection = direction;
    }

    private void measureTextWidth() {
        Paint paint = this.getPaint();
        String str = this.getText().toString();
        textWidth = (int) paint.measureText(str);
    }


    private void loadImage(final Drawable icon, final String content) {
        if (icon == null) {
            return;
        }
        if (TextUtils.isEmpty(content)) {
            return;
        }
        String tempText = "图片 " + content;
        SpannableString spannableString = new SpannableString(tempText);
        spannableString.setSpan(new CenterDrawableSpan() {
            @Override
            public Drawable getDrawable() {
                int size = UIUtils.dp2px(getContext(), 12);
                icon.setBounds(0, 0, size, size);
                return icon;
            }
        }, 0, 2, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(textColor), 3, content.length() + 3, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        resetText(spannableString);
    }

    private void resetText(final CharSequence text) {
        if (text == null || text.length() == 0) {
            return;
        }
        this.textWidth = 0;
        this.postDelayed(new Runnable() {
            @Override
            public void run() {
                setAlpha(0);
                setText(text);
                startScroll();
            }
        }, 20);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (textWidth <= 0) {
            measureTextWidth();
        }
    }

    public void resetScroll(final int length) {
        currentScrollPosition = -length;
        scrollTo(currentScrollPosition, 0);
        startScroll();
    }

    @Override
    public void run() {
        if (isStop) {
            return;
        }
        if (scrollDirection == SCROLL_DIRECTION_LEFT_TO_RIGHT) {
            currentScrollPosition -= scrollSpeed;
            scrollTo(currentScrollPosition, 0);
            if (getScrollX() <= -getWidth()) {
                currentScrollPosition = textWidth;
                scrollTo(currentScrollPosition, 0);
                repeatTimes--;
                if (repeatTimes <= 0 && scrollStateChangeListener != null) {
                    stopScroll();
                    scrollStateChangeListener.onScrollFinish();
                    return;
                }
            }
        } else {
            currentScrollPosition += scrollSpeed;
            scrollTo(currentScrollPosition, 0);
            if (getScrollX() >= textWidth) {
                currentScrollPosition = -getWidth();
                scrollTo(currentScrollPosition, 0);
                repeatTimes--;
                if (repeatTimes <= 0 && scrollStateChangeListener != null) {
                    stopScroll();
                    scrollStateChangeListener.onScrollFinish();
                    return;
                }
            }
        }
        if (getAlpha() == 0.0f) {
            setAlpha(1.0f);
        }
        if (!isStop) {
            postDelayed(this, 20);
        }
    }

    public void setFontUrl(String fontUrl) {
        isFontDownloaded = true;
        FontCacheUtil.getInstance().getTypeFaceByFontUrl(fontUrl, new FontCacheUtil.FontCallback() {
            @Override
            public void onFail(Throwable e) {
                TapBillboardLogger.d("marquee get font file fail " + e.getMessage());
            }

            @Override
            public void onSuccess(Typeface typeface) {
                if (typeface != null) {
                    MarqueeTextView.this.setTypeface(typeface);
                }
            }
        });
    }

    public void setRichText(final Marquee detail, final String iconUrl, final String fontUrl, final int repeat, final int color) {
        if (detail == null) {
            return;
        }
        this.repeatTimes = repeat;
        this.textColor = color;
        this.post(new Runnable() {
            @Override
            public void run() {
                currentScrollPosition = scrollDirection == SCROLL_DIRECTION_LEFT_TO_RIGHT ? textWidth : -getWidth();
                stopScroll();
                scrollTo(currentScrollPosition, 0);
                if (!TextUtils.isEmpty(fontUrl) && !isFontDownloaded) {
                    setFontUrl(fontUrl);
                }
                if (TextUtils.isEmpty(detail.content)) {
                    return;
                }
                final SpannableString spannableString = new SpannableString(detail.content);
                spannableString.setSpan(new ForegroundColorSpan(color), 0, detail.content.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                if (!TextUtils.isEmpty(iconUrl)) {
                    if (cachedIcon == null || cachedIcon.get() == null) {
                        TdsImage.get(getContext())
                                .load(iconUrl)
                                .into(new ImageTarget() {
                                    @Override
                                    public void onFailure(Throwable e) {
                                        Drawable drawable = getResources().getDrawable(R.drawable.tds_billboard_ic_default_marquee);
                                        cachedIcon = new WeakReference<>(drawable);
                                        loadImage(drawable, detail.content);
                                    }

                                    @Override
                                    public void onSuccess(Bitmap resource) {
                                        Drawable drawable = new BitmapDrawable(resource);
                                        cachedIcon = new WeakReference<>(drawable);
                                        loadImage(drawable, detail.content);
                                    }
                                });
                    } else {
                        loadImage(cachedIcon.get(), detail.content);
                    }
                } else {
                    resetText(spannableString);
                }
            }
        });
    }

    public void setScrollSpeed(final int speed) {
        scrollSpeed = UIUtils.dp2px(getContext(), speed);
    }

    public void setScrollStateChangeListener(final ScrollStateChangeListener l) {
        scrollStateChangeListener = l;
    }

    public void startScroll() {
        if (getText().length() == 0) {
            return;
        }
        this.isStop = false;
        removeCallbacks(this);
        post(this);
    }

    public void stopScroll() {
        this.isStop = true;
        removeCallbacks(this);
    }

    public interface ScrollStateChangeListener {
        void onScrollFinish();
    }

    abstract static class CenterDrawableSpan extends DynamicDrawableSpan {
        private WeakReference<Drawable> customDrawableRef;

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
            Drawable drawable = getCustomCachedDrawable();
            canvas.save();
            int transY = (bottom - top) / 2 - drawable.getBounds().height() / 2;
            canvas.translate(x, top + transY);
            drawable.draw(canvas);
            canvas.restore();
        }

        private Drawable getCustomCachedDrawable() {
            Drawable drawable = null;
            if (customDrawableRef != null) {
                drawable = customDrawableRef.get();
            }
            if (drawable == null) {
                drawable = getDrawable();
                customDrawableRef = new WeakReference<>(drawable);
            }
            return drawable;
        }
    }
}
