/*
 * A full-screen view that plays a three-second brand animation and then runs a completion callback
 * once. Timing starts at the first gain of window focus. onDraw turns the elapsed uptime into
 * eased progress values that fade and zoom the logo, reveal the wordmark from left to right and
 * fade the whole view out in the last 300 ms. A delayed deadline runnable and a check in onDraw
 * both lead to finish, whose flag stops the callback from running twice. When system animations
 * are disabled, the end state is drawn without repeated repainting.
 */
package ro.beltavo.app;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.View;

import java.io.InputStream;

final class BrandSplash extends View {
    static final long DURATION_MS = 3000;

    private final Runnable completion;
    /**
     * Kept as a single instance so removeCallbacks can cancel exactly the posts made with it.
     */
    private final Runnable deadline = this::finish;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Bitmap logo;
    private final Typeface titleFont;
    /**
     * Read once at construction. When it is false, onDraw shows the end state at once and stops
     * requesting frames.
     */
    private final boolean motion = ValueAnimator.areAnimatorsEnabled();
    /**
     * Stays negative until the first window focus; onDraw treats that as an elapsed time of 0.
     */
    private long started = -1;
    private boolean finished;

    BrandSplash(Context context, Runnable completion) {
        super(context);
        this.completion = completion;
        // A missing or undecodable asset leaves the logo null, and then only the wordmark is
        // drawn.
        Bitmap image = null;
        try (InputStream input = context.getAssets().open("brand-mark.png")) {
            image = BitmapFactory.decodeStream(input);
        } catch (Exception ignored) {}
        Typeface font;
        try {
            font = Typeface.createFromAsset(context.getAssets(), "fonts/UncialAntiqua-Regular.ttf");
        } catch (RuntimeException missingFont) {
            font = Typeface.create("serif", Typeface.BOLD);
        }
        titleFont = font;
        logo = image;
        setBackgroundColor(Color.BLACK);
        setClickable(true);
        setContentDescription("Visit Dobrogea");
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Only the first focus gain starts the clock. Later focus changes, and any focus after
        // finish, are ignored, so the deadline is posted at most once from here.
        if (hasFocus && started < 0 && !finished) {
            started = SystemClock.uptimeMillis();
            postDelayed(deadline, DURATION_MS);
            invalidate();
        }
    }

    private float density() {
        return getResources().getDisplayMetrics().density;
    }

    // Cubic ease-out progress of the interval [offset, offset + length].
    private float phase(long now, long offset, long length) {
        // Clamping gives 0 for times before offset and 1 for times after offset + length. For
        // example, now 1050 with offset 500 and length 1100 gives 0.5, inverse 0.5, and a result
        // of 1 - 0.125 = 0.875.
        float value = Math.max(0f, Math.min(1f, (float) (now - offset) / length));
        float inverse = 1f - value;
        return 1f - inverse * inverse * inverse;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        long now = started < 0 ? 0 : SystemClock.uptimeMillis() - started;
        // Frames past the duration post the same deadline runnable instead of drawing, so
        // completion runs later from the message queue rather than during the draw pass.
        if (now >= DURATION_MS) {
            post(deadline);
            return;
        }
        float scale = density(), width = getWidth(), height = getHeight(), center = width / 2f;
        float title = motion ? phase(now, 500, 1100) : 1f;
        float markReveal = motion ? phase(now, 0, 650) : 1f;
        // exit stays 0 until 2700 ms and reaches 1 at 3000 ms, fading the whole view through
        // setAlpha.
        float exit = motion ? phase(now, 2700, 300) : 0f;
        setAlpha(1f - exit);
        float aspect = logo == null ? 1f : (float) logo.getWidth() / logo.getHeight();
        // The logo height is the smallest of 300 dp, 42% of the view height, and the height that
        // keeps its width within 72% of the view width. For example, at density 3 on 1080 by 1920
        // px with a square logo, these are 900, 806.4 and 777.6, so 777.6 px is used.
        float markHeight = Math.min(Math.min(300f * scale, height * .42f), width * .72f / aspect);
        float markWidth = markHeight * aspect;
        float wordSize = Math.min(30f * scale, width * .079f);
        float textY = height / 2f + markHeight * .60f + 24f * scale;
        if (logo != null) {
            // The logo grows from 94% to 100% around a point near its own middle as markReveal
            // goes from 0 to 1.
            float zoom = .94f + .06f * markReveal, pivotX = center, pivotY = height / 2f - markHeight * .30f;
            canvas.save();
            canvas.scale(zoom, zoom, pivotX, pivotY);
            paint.setAlpha(Math.round(markReveal * 255));
            canvas.drawBitmap(logo, null, new RectF(center - markWidth / 2f, height / 2f - markHeight * .85f,
                    center + markWidth / 2f, height / 2f + markHeight * .15f), paint);
            canvas.restore();
        }
        paint.setTypeface(titleFont);
        paint.setTextSize(wordSize);
        paint.setAlpha(255);
        // Shrink the wordmark if it does not fit the screen width.
        float wordmarkWidth = paint.measureText("Visit D");
        paint.setTextSize(paint.getTextSize() * .84f); wordmarkWidth += paint.measureText("OBROGEA");
        paint.setTextSize(wordSize);
        float maxWidth = width - 48f * scale;
        if (wordmarkWidth > maxWidth) { wordSize *= maxWidth / wordmarkWidth; paint.setTextSize(wordSize); }
        float visit = paint.measureText("Visit "), big = paint.measureText("D");
        paint.setTextSize(wordSize * .84f); float small = paint.measureText("OBROGEA");
        paint.setTextSize(wordSize); float full = visit + big + small;
        // The text starts 8 dp below its rest line and rises as title approaches 1.
        float left = center - full / 2f, y = textY + (1f - title) * 8f * scale;
        canvas.save();
        // The clip widens from the left edge in proportion to title, revealing the wordmark from
        // left to right, with 2 px of slack on each side.
        canvas.clipRect(left - 2f, textY - wordSize * 1.3f, left + full * title + 2f, textY + wordSize * .4f);
        paint.setColor(Color.rgb(242, 246, 244)); canvas.drawText("Visit ", left, y, paint);
        paint.setColor(Color.rgb(245, 203, 121)); left += visit; canvas.drawText("D", left, y, paint);
        paint.setTextSize(wordSize * .84f); canvas.drawText("OBROGEA", left + big, y, paint);
        paint.setTextSize(wordSize); canvas.restore();
        // New frames are requested only while animating. Before focus, after finish, or with
        // motion off, the view draws only when invalidated.
        if (started >= 0 && !finished && motion) postInvalidateOnAnimation();
    }

    /**
     * Runs completion at most once and cancels any pending deadline. It can be reached from the
     * deadline, from a late onDraw, or from an outside caller.
     */
    void finish() {
        if (finished) return;
        finished = true;
        removeCallbacks(deadline);
        completion.run();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Because the deadline is cancelled here, a view detached before the deadline never runs
        // completion unless finish is called directly.
        removeCallbacks(deadline);
        super.onDetachedFromWindow();
    }
}
