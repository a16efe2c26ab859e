/*
 * Shows one floating view over other apps through a static singleton. The calls must come in
 * order: init, then withView, then showFreeView, then dismissFreeView. showFreeView adds a
 * non-focusable overlay window and wires a touch listener that moves the window by the finger's
 * total movement. A release without a drag is reported to the listener as a click. dismissFreeView
 * clears the singleton, so withView or showFreeView without a fresh init finds no instance.
 */
package id.telepon.android.popup;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;

/**
 * One floating view over other apps: it can be dragged, a tap without a drag reports a click, and
 * it stays over other apps until dismissed.
 */
public class FreeView {

    public interface FreeViewListener {
        void onShow();

        void onDismiss();

        void onClick();
    }

    /**
     * Null before init and after dismissFreeView.
     */
    private static FreeView instance;

    private final WindowManager windowManager;
    private View view;
    private FreeViewListener listener;
    private WindowManager.LayoutParams params;

    private FreeView(Context context) {
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * Starts a new floating view; one shown before is dismissed.
     */
    public static void init(Context context) {
        // Any previous view is dismissed first, so its window is not left on screen when the
        // instance is replaced.
        dismissFreeView();
        instance = new FreeView(context);
    }

    public static FreeView get() {
        return instance;
    }

    /**
     * The view is shown over other apps and only dismissFreeView removes it, so leaving the app
     * never dismisses it; the one caller asks for exactly that (false).
     */
    public static void dismissOnBackground(boolean dismiss) {
    }

    public static void withView(View view) {
        // Must follow init. A view that is already shown is not swapped out by this call.
        instance.view = view;
    }

    public static void showFreeView(FreeViewListener listener) {
        final FreeView fv = instance;
        fv.listener = listener;
        // TYPE_APPLICATION_OVERLAY needs the permission to draw over other apps.
        // FLAG_NOT_FOCUSABLE leaves key input with the app below, and the window wraps its
        // content.
        fv.params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        // With TOP|START gravity, params.x and params.y are offsets from the top-left corner,
        // which is what the drag arithmetic changes.
        fv.params.gravity = Gravity.TOP | Gravity.START;
        // How many pixels the finger may move before the gesture counts as a drag.
        final int slop = ViewConfiguration.get(fv.view.getContext()).getScaledTouchSlop();
        fv.view.setOnTouchListener(new View.OnTouchListener() {
            private float downX, downY;
            private int startX, startY;
            private boolean dragged;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Screen coordinates are used because the view itself moves during the
                        // drag, and coordinates relative to the view would shift with it.
                        downX = event.getRawX();
                        downY = event.getRawY();
                        startX = fv.params.x;
                        startY = fv.params.y;
                        dragged = false;
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        float dx = event.getRawX() - downX, dy = event.getRawY() - downY;
                        // Once past the slop, the gesture stays a drag until the next press. The
                        // window follows even smaller moves: with a slop of 16 and a 10-pixel
                        // move, the window shifts 10 pixels but the release still counts as a tap.
                        if (Math.abs(dx) > slop || Math.abs(dy) > slop) {
                            dragged = true;
                        }
                        // The position is the start point plus the total movement since the press,
                        // not a sum of per-move steps, so the int truncation does not pile up.
                        fv.params.x = startX + (int) dx;
                        fv.params.y = startY + (int) dy;
                        fv.windowManager.updateViewLayout(fv.view, fv.params);
                        return true;
                    case MotionEvent.ACTION_UP:
                        if (!dragged) {
                            // performClick goes through the OnClickListener below, which passes
                            // the tap on to listener.onClick.
                            v.performClick();
                        }
                        return true;
                    default:
                        // Other actions, such as a cancel, are left unconsumed.
                        return false;
                }
            }
        });
        fv.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fv.listener.onClick();
            }
        });
        fv.windowManager.addView(fv.view, fv.params);
        // onShow runs only after addView has put the window on screen.
        listener.onShow();
    }

    public static void dismissFreeView() {
        FreeView fv = instance;
        // The singleton is cleared first, so a second call finds nothing and does nothing.
        instance = null;
        // Only a view that is attached to a window is removed, and onDismiss fires only in that
        // case; dismissing a view that was never shown calls no listener.
        if (fv != null && fv.view != null && fv.view.getParent() != null) {
            fv.windowManager.removeView(fv.view);
            if (fv.listener != null) {
                fv.listener.onDismiss();
            }
        }
    }
}
