/*
 * Shows the first three pages of a PDF bundled in the app's assets as three images, and lets the
 * user pinch to zoom the scroll view that holds them. onCreate inflates the layout and calls
 * renderPdfPages. That method copies the asset into the cache directory through copyAssetToFile
 * when needed, then draws pages 0, 1 and 2 into full-size bitmaps, one per ImageView. Touches go
 * through dispatchTouchEvent to the views first, then to a scale detector and a gesture detector.
 * The scale listener keeps a running factor in mScaleFactor and applies it as an instant,
 * persistent animation.
 */
package com.talmero.adnoteOTA;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.talmero.adnoteOTA.UI.AdnoteActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PdfActivity extends Activity {
    ImageView pdfView1, pdfView2, pdfView3;
    Context activityContext;
    private ScaleGestureDetector scaleDetector;
    GestureDetector gestureDetector;
    /**
     * Inverse of the displayed zoom: the scroll view is drawn at 1 / mScaleFactor, so 1 means
     * unscaled and values below 1 mean zoomed in.
     */
    private float mScaleFactor = 1.f;

    /**
     * Does nothing below Lollipop, where PdfRenderer is unavailable. The PDF must have at least
     * three pages, because openPage(1) or openPage(2) on a shorter file throws; that exception,
     * like a failed open, propagates to the caller.
     */
    public void renderPdfPages(ImageView pdfView1, ImageView pdfView2, ImageView pdfView3, Context context) throws IOException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            File file = new File(context.getCacheDir(), "Ignite_Messenger_Push_Notification_Settings.pdf");
            // PdfRenderer reads from a file descriptor, not an asset stream, so the asset is
            // copied into the cache once; a failed copy is removed. An existing cached file is
            // reused as is.
            if (!file.exists()) {
                if (!copyAssetToFile(context.getAssets(), "Ignite_Messenger_Push_Notification_Settings.pdf", file.getAbsolutePath())) {
                    file.delete();
                }
            }
            int REQ_WIDTH = 0;
            int REQ_HEIGHT = 0;
            // If the copy failed, the file was deleted above, so this open throws
            // FileNotFoundException and no page is shown.
            ParcelFileDescriptor fileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            final PdfRenderer renderer = new PdfRenderer(fileDescriptor);
            // A renderer allows only one open page at a time, so each page is closed before the
            // next openPage call.
            final PdfRenderer.Page currentPage = renderer.openPage(0);
            // Note: this bitmap should be as large
            REQ_WIDTH = currentPage.getWidth();
            REQ_HEIGHT = currentPage.getHeight();
            // as the PDF page to avoid blurriness
            Bitmap bitmap = Bitmap.createBitmap(REQ_WIDTH, REQ_HEIGHT,
                    Bitmap.Config.ARGB_8888);
            // Render the page for display
            currentPage.render(bitmap, null, null,
                    PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            pdfView1.setImageBitmap(bitmap);
            // Clean up
            currentPage.close();
            final PdfRenderer.Page currentPage2 = renderer.openPage(1);
            REQ_WIDTH = currentPage2.getWidth();
            REQ_HEIGHT = currentPage2.getHeight();
            final Bitmap bitmap2 = Bitmap.createBitmap(REQ_WIDTH, REQ_HEIGHT,
                    Bitmap.Config.ARGB_8888);
            // Render the page for display
            currentPage2.render(bitmap2, null, null,
                    PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            pdfView2.setImageBitmap(bitmap2);

            // Clean up
            currentPage2.close();
            final PdfRenderer.Page currentPage3 = renderer.openPage(2);
            // Note: this bitmap should be as large
            REQ_WIDTH = currentPage3.getWidth();
            REQ_HEIGHT = currentPage3.getHeight();
            // as the PDF page to avoid blurriness
            final Bitmap bitmap3 = Bitmap.createBitmap(REQ_WIDTH, REQ_HEIGHT,
                    Bitmap.Config.ARGB_8888);
            // Render the page for display
            currentPage3.render(bitmap3, null, null,
                    PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            pdfView3.setImageBitmap(bitmap3);
            // Clean up
            currentPage3.close();
            // Closing the renderer also closes the file descriptor it took ownership of; the
            // bitmaps already set on the views keep their own pixels.
            renderer.close();
        }

    }

    /**
     * Returns true only if the whole copy succeeds. Any exception, including a missing asset, is
     * printed and turns into false. A partly written file may then remain, which is why
     * renderPdfPages deletes the file on false.
     */
    public boolean copyAssetToFile(AssetManager assets, String assetsPdfPath, String saveToFilePath) {
        boolean res = false;
        try {
            InputStream in = assets.open(assetsPdfPath);
            // createNewFile makes an empty file when none exists; the FileOutputStream below
            // truncates any existing content anyway.
            new File(saveToFilePath).createNewFile();
            OutputStream out = new FileOutputStream(saveToFilePath);
            // The byte copy is delegated to AdnoteActivity.copyStream; out is flushed and closed
            // only after that call returns.
            AdnoteActivity.copyStream(in, out);
            in.close();
            out.flush();
            out.close();
            res = true;
        } catch (Exception e) {
            res = false;
            e.printStackTrace();
        }
        return res;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // super runs first so the child views still receive the event, and both detectors then see
        // every event whatever the views did with it. The value returned comes from the gesture
        // detector, not from super.
        super.dispatchTouchEvent(ev);
        scaleDetector.onTouchEvent(ev);
        gestureDetector.onTouchEvent(ev);

        return gestureDetector.onTouchEvent(ev);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // renderPdfPages needs the three ImageViews from this layout, so the layout must be
        // inflated first. A rendering failure is printed and the activity stays open with whatever
        // pages were already set.
        setContentView(R.layout.activity_pdf);
        activityContext = this;
        pdfView1 = (ImageView) findViewById(R.id.pdf_view1);
        pdfView2 = (ImageView) findViewById(R.id.pdf_view2);
        pdfView3 = (ImageView) findViewById(R.id.pdf_view3);
        try {
            renderPdfPages(pdfView1, pdfView2, pdfView3, activityContext);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Both detectors are created before onCreate returns, so they exist before any touch
        // reaches dispatchTouchEvent.
        gestureDetector = new GestureDetector(this, new DoubleTapListener());

        scaleDetector = new ScaleGestureDetector(this,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    public boolean onScale(ScaleGestureDetector detector) {
                        // Turns the per-event factor into a delta. Spreading the fingers gives
                        // getScaleFactor() above 1, so the delta is negative. Example: with
                        // mScaleFactor 1.0 and a detector factor of 1.2, the delta is -0.2 and
                        // mScaleFactor becomes 0.8, so the view grows from 1/1.0 = 1 to 1/0.8 =
                        // 1.25.
                        float scaleFactor = (1.f - detector.getScaleFactor());

                        float prevScale = mScaleFactor;
                        mScaleFactor += scaleFactor;

                        // keep the zoom between 0.1 and 10
                        if (mScaleFactor < .1f)
                            mScaleFactor = .1f;
                        if (mScaleFactor > 10.0f)
                            mScaleFactor = 10.0f;

                        // Scales from the previous zoom to the new one around the pinch focus
                        // point. Duration 0 applies it at once, and fill-after keeps it once the
                        // animation ends, because an Animation does not change the view's real
                        // layout.
                        ScaleAnimation scale = new ScaleAnimation(1f / prevScale, 1f / mScaleFactor, 1f / prevScale, 1f / mScaleFactor, detector.getFocusX(), detector.getFocusY());
                        scale.setDuration(0);
                        scale.setFillAfter(true);
                        // The ScrollView is looked up again on every scale event.
                        ScrollView scrollView = (ScrollView) findViewById(R.id.scrollViewZoom);
                        scrollView.startAnimation(scale);
                        return true;
                    }
                });

    }

    /**
     * Makes onDown return true so the gesture detector keeps tracking the touch sequence; a double
     * tap is consumed but has no visible effect.
     */
    class DoubleTapListener extends GestureDetector.SimpleOnGestureListener {
        private DoubleTapListener() {
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // double tap fired.
            return true;
        }
    }
}
