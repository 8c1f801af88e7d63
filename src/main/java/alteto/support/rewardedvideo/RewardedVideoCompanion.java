package alteto.support.rewardedvideo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows an ad companion, either HTML in a WebView or an image downloaded over HTTP. It measures
 * itself to keep the companion's aspect ratio, never growing past MAX_SCALE_FACTOR times its
 * original pixel size.
 */
public class RewardedVideoCompanion extends FrameLayout {
    /**
     * Per-dimension cap on how far the measured size may exceed the original size.
     */
    private static final float MAX_SCALE_FACTOR = 2.0f;

    private String mCompanionUrl;
    private String mCompanionContent;
    private boolean mIsHtml;
    private int mOriginalWidth;
    private int mOriginalHeight;
    private int mMaxWidth = 0;
    private int mMaxHeight = 0;

    private WebView mWebView;
    private ImageView mImageView;
    private Listener mListener;
    private boolean mIsLoaded = false;
    private Handler mHandler;
    private ExecutorService mExecutor;

    public interface Listener {
        void onCompanionClick(String clickThroughUrl);
    }

    public RewardedVideoCompanion(Context context, String companionUrl, String companionTag, int width, int height, boolean isHtml) {
        super(context);
        mCompanionUrl = companionUrl;
        mCompanionContent = companionTag;
        float density = context.getResources().getDisplayMetrics().density;
        // Width and height arrive in dp and are converted to pixels so onMeasure can compare them
        // with measure specs. For example, 300 x 250 at density 2.0 gives 600 x 500.
        mOriginalWidth = Math.round(width * density);
        mOriginalHeight = Math.round(height * density);
        
        mIsHtml = isHtml;
        mIsLoaded = false;
        // Posting bitmap results through the main looper keeps view updates off the download
        // thread.
        mHandler = new Handler(Looper.getMainLooper());
        // A single thread, so downloads run one at a time.
        mExecutor = Executors.newSingleThreadExecutor();
                
        // Container setup
        setBackgroundColor(Color.TRANSPARENT);
        setClipChildren(true);
        setClickable(true);
        
        // Set click listener for the entire container
        if (!mIsHtml) {
            setOnClickListener(v -> {
                if (mListener != null) {
                    mListener.onCompanionClick(null);
                }
            });
        }
    }

    private void loadHtmlContent() {
        // Create and configure WebView for HTML content
        mWebView = new WebView(getContext());
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // Lets page media start without a tap.
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        
        mWebView.setBackgroundColor(Color.TRANSPARENT);
        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                mIsLoaded = true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Every navigation the page starts is handed to the listener. Returning true keeps
                // the WebView from loading it.
                String url = request.getUrl().toString();
                if (mListener != null) {
                    mListener.onCompanionClick(url);
                }
                return true;
            }
        });
        
        // Add WebView to container
        FrameLayout.LayoutParams webViewParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        addView(mWebView, webViewParams);
        
        // Prefer to load the html tag if possible
        if (mCompanionContent != null && !mCompanionContent.isEmpty()) {
            // Inline markup wins over the URL when both are set.
            mWebView.loadDataWithBaseURL(null, mCompanionContent, "text/html", "UTF-8", null);
            // Marked loaded as soon as the load is issued, not on onPageFinished, so a repeated
            // loadCompanion call does nothing. When both content and URL are empty, the view stays
            // blank and mIsLoaded stays false.
            mIsLoaded = true;
        } else if (mCompanionUrl != null && !mCompanionUrl.isEmpty()) {
            mWebView.loadUrl(mCompanionUrl);
            mIsLoaded = true;
        }
    }

    private void loadImageContent() {
        // Nothing is created when there is no URL, or when an earlier call already started the
        // download.
        if (mImageView == null && mCompanionUrl != null && !mCompanionUrl.isEmpty()) {
            // Create and configure ImageView for image content
            mImageView = new ImageView(getContext());
            mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            
            // Add ImageView to container
            FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            );
            addView(mImageView, imageParams);

            // Download the image in the background
            mExecutor.execute(() -> {
                try {
                    URL url = new URL(mCompanionUrl);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setDoInput(true);
                    connection.connect();
                    InputStream input = connection.getInputStream();
                    Bitmap bitmap = BitmapFactory.decodeStream(input);
                    input.close();
                    
                    // decodeStream yields null for undecodable data. The image then stays empty
                    // and mIsLoaded stays false.
                    if (bitmap != null) {
                        // Update UI on main thread
                        mHandler.post(() -> {
                            // The companion may have been destroyed meanwhile
                            if (mImageView == null) {
                                return;
                            }
                            mImageView.setImageBitmap(bitmap);
                            mIsLoaded = true;
                        });
                    }
                } catch (Exception e) {
                    // Any failure here, such as a malformed URL or an I/O error, is only logged.
                    e.printStackTrace();
                }
            });
        }
    }

    /**
     * shutdown lets a running download finish. Its posted callback then finds mImageView null and
     * returns.
     */
    public void destroy() {
        if (mWebView != null) {
            mWebView.stopLoading();
            mWebView.destroy();
            mWebView = null;
        }
        
        if (mExecutor != null) {
            mExecutor.shutdown();
            mExecutor = null;
        }
        
        mImageView = null;
        mListener = null;
    }

    /**
     * Sizes are in pixels. A value of 0 or less means no limit. requestLayout triggers a new
     * onMeasure with the limits.
     */
    public void setMaxSize(int maxWidth, int maxHeight) {
        mMaxWidth = maxWidth;
        mMaxHeight = maxHeight;
        requestLayout();
    }

    /**
     * HTML or image is chosen by the constructor flag.
     */
    public void loadCompanion() {
        if (mIsLoaded) return;
        
        if (mIsHtml) {
            loadHtmlContent();
        } else {
            loadImageContent();
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Without a positive original size there is no ratio to keep, so plain FrameLayout
        // measuring is used.
        if (mOriginalWidth <= 0 || mOriginalHeight <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        // Calculate aspect ratio
        float aspectRatio = (float) mOriginalWidth / mOriginalHeight;
        
        // Get the measure specs from parent
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int width, height;

        // Example with ratio 1.2: width 900 gives height 750. With max height 600, the width
        // becomes 720, still within 900.
        if (widthMode == MeasureSpec.EXACTLY && heightMode != MeasureSpec.EXACTLY) {
            // Width is fixed, calculate height
            width = widthSize;
            height = (int)(width / aspectRatio);

            // Check max height constraint, without exceeding the given width
            if (mMaxHeight > 0 && height > mMaxHeight) {
                height = mMaxHeight;
                width = (int) Math.min(height * aspectRatio, (float) widthSize);
            }
        } else if (heightMode == MeasureSpec.EXACTLY && widthMode != MeasureSpec.EXACTLY) {
            // Height is fixed, calculate width
            height = heightSize;
            width = (int)(height * aspectRatio);

            // Check max width constraint, without exceeding the given height
            if (mMaxWidth > 0 && width > mMaxWidth) {
                width = mMaxWidth;
                height = (int) Math.min(width / aspectRatio, (float) heightSize);
            }
        } else if (widthMode == MeasureSpec.EXACTLY && heightMode == MeasureSpec.EXACTLY) {
            // Both dimensions are fixed - use given values
            width = widthSize;
            height = heightSize;

            // let EXACTLY dimensions not be affected by maxConstraints
        } else {
            // Neither dimension is fixed, use the best match within constraints
            width = widthSize > 0 ? widthSize : mOriginalWidth;
            height = heightSize > 0 ? heightSize : mOriginalHeight;

            // Calculate size while maintaining aspect ratio and fitting within constraints
            if (aspectRatio > (float) width / height) {
                // Width is the limiting factor
                height = (int)(width / aspectRatio);
            } else {
                // Height is the limiting factor
                width = (int)(height * aspectRatio);
            }

            // Apply max constraints
            if (mMaxWidth > 0 && width > mMaxWidth) {
                width = mMaxWidth;
                height = (int)(width / aspectRatio);
            }
            if (mMaxHeight > 0 && height > mMaxHeight) {
                height = mMaxHeight;
                width = (int)(height * aspectRatio);
            }
        }

        // Calculate scaling factor
        int maxScaledWidth = (int)(mOriginalWidth * MAX_SCALE_FACTOR);
        int maxScaledHeight = (int)(mOriginalHeight * MAX_SCALE_FACTOR);

        // Check if we exceed the 2x scaling limit
        if (width > maxScaledWidth || height > maxScaledHeight) {
            // Calculate scale factors for both dimensions
            float widthScale = (float)maxScaledWidth / width;
            float heightScale = (float)maxScaledHeight / height;
            
            // Use the more restrictive scale factor to maintain aspect ratio
            float scale = Math.min(widthScale, heightScale);
            
            // Apply the scale factor
            width = (int)(width * scale);
            height = (int)(height * scale);
        }

        // Set the final dimensions
        setMeasuredDimension(width, height);

        // Measure children with the calculated dimensions
        measureChildren(
            MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
        );
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }
}
