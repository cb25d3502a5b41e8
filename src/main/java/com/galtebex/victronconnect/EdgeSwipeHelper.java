/*
 * Detects horizontal swipes that start near the left or right edge of the activity's content root,
 * and reports them to native code through begin, update and end callbacks keyed by a
 * caller-supplied token. Callers register a region with install, size it with updateGeometry and
 * drop it with uninstall. Each of these calls updates the shared region map and starts a short
 * burst of rehook passes. A pass finds the content root, keeps a hierarchy listener on it,
 * attaches one touch listener per WebView and, on API 29+, excludes each region's edge strips from
 * system gestures. The touch listener arms on a down near an edge, locks once the move is clearly
 * horizontal, and then reports displacement and velocity in dp.
 */
package com.galtebex.victronconnect;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Every member is static, so the process has one region map and one listener set, tied to the last
 * activity that install found.
 */
public class EdgeSwipeHelper {

    // Native callbacks
    public static native void nativeOnBegin(long token, int edge);          // edge: 0=left, 1=right
    /**
     * deltaDp is the signed horizontal distance from the touch-down point in dp, positive to the
     * right. It is not the change since the previous update.
     */
    public static native void nativeOnUpdate(long token, float deltaDp);
    /**
     * deltaDp uses the same origin-based convention as updates, and velocity is in dp per second,
     * positive to the right.
     */
    public static native void nativeOnEnd(long token, float deltaDp, float velocityDpPerSec);

    // Region state
    private static class Region {
        /**
         * The caller's key, passed back unchanged to every native callback for gestures armed by
         * this region.
         */
        long token;

        // Px values cached
        int edgePx = 0;

        /**
         * The position and size stay zero until updateGeometry runs. They only shape the gesture
         * exclusion rects, which are in contentRoot's own coordinates, while arming uses only
         * edgePx.
         */
        int xPx = 0;
        int yPx = 0;
        int wPx = 0;
        int hPx = 0;
    }

    // Active regions keyed by token
    private static final Map<Long, Region> activeRegions = new LinkedHashMap<>();

    /**
     * The activity last resolved by install. uninstall and updateGeometry use it to reach the UI
     * thread.
     */
    private static Activity activity;
    /**
     * The view whose size, screen location and hierarchy listener drive attaching and arming. It
     * is replaced when resolveRoot returns a different view.
     */
    private static ViewGroup contentRoot;

    // We attach per-WebView listeners directly.
    // Keep refs so we can remove them if needed.
    private static final Map<WebView, View.OnTouchListener> installedListeners = new LinkedHashMap<>();

    /**
     * Posts to the main looper, so both repeating chains run on the UI thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    // Rescan for WebViews repeatedly, but only for a bounded time window.
    private static boolean rescanScheduled = false;
    /**
     * Deadline for the rescan chain. Each request pushes it to at least now + 1800 ms, and the
     * chain repeats every 120 ms until then.
     */
    private static long rescanUntilUptimeMs = 0L;
    private static final long RESCAN_WINDOW_MS = 1800L;

    // Re-hook state (root / hierarchy listener refresh)
    private static boolean rehookScheduled = false;
    /**
     * Deadline for the rehook chain, which repeats every 60 ms until 800 ms after the latest
     * request.
     */
    private static long rehookUntilUptimeMs = 0L;
    private static final long REHOOK_WINDOW_MS = 800L;
    private static ViewGroup.OnHierarchyChangeListener hierarchyListener;

    // ---- Public API ----

    /** Install/update an active region. Must be cleared via uninstall(token). */
    public static void install(long token, int edgeDp, Context anyContext) {
        // A context with no Activity in its wrapper chain makes install a no-op, and the region is
        // not recorded.
        final Activity a = findActivity(anyContext);
        if (a == null) return;
        // Set before the hop, so an uninstall that follows is queued behind this install.
        activity = a;

        a.runOnUiThread(() -> {
            // Reinstalling an existing token keeps its geometry and its place in insertion order,
            // and only refreshes the edge width.
            Region r = activeRegions.get(token);
            if (r == null) {
                r = new Region();
                r.token = token;
                activeRegions.put(token, r);
            }

            // For example, 20 dp at density 2.625 gives 52.5, which rounds to 53 px.
            r.edgePx = dpToPx(a, edgeDp);

            // Initialize per-WebView touch listeners + exclusions
            scheduleRehook(a);
        });
    }

    /** Remove a region registration. */
    public static void uninstall(long token) {
        final Activity a = activity;
        // With no activity there is no UI thread to hop to, so the entry is removed on the
        // caller's thread.
        if (a == null) {
            activeRegions.remove(token);
            return;
        }

        a.runOnUiThread(() -> {
            activeRegions.remove(token);

            // If none left, remove system gesture exclusions, touch listeners and the hierarchy listener.
            if (activeRegions.isEmpty()) {
                clearSystemGestureExclusionRects();
                detachAllWebViewListeners();
                removeHierarchyListenerIfInstalled();
            } else {
                // A rehook re-applies exclusion rects so that only the remaining regions are
                // excluded.
                scheduleRehook(activity);
            }
        });
    }

    /** Geometry updates. */
    public static void updateGeometry(long token, int xDp, int yDp, int wDp, int hDp, int edgeDp) {
        final Activity a = activity;
        if (a == null) return;

        a.runOnUiThread(() -> {
            Region r = activeRegions.get(token);
            if (r == null) return;

            // Every value uses the same rounding. For example, x = 10 dp and w = 360 dp at density
            // 3 become 30 px and 1080 px.
            r.edgePx = dpToPx(a, edgeDp);
            r.xPx = dpToPx(a, xDp);
            r.yPx = dpToPx(a, yDp);
            r.wPx = dpToPx(a, wDp);
            r.hPx = dpToPx(a, hDp);

            scheduleRehook(activity);
        });
    }

    // ---- Internals ----

    private static void scheduleRehook(Activity a) {
        if (a == null) return;

        long now = SystemClock.uptimeMillis();
        // Math.max means a later request can extend the window but never shorten it.
        rehookUntilUptimeMs = Math.max(rehookUntilUptimeMs, now + REHOOK_WINDOW_MS);

        // Only one runnable chain runs at a time. Calls made while it runs just extend the
        // deadline it checks.
        if (rehookScheduled) return;
        rehookScheduled = true;

        mainHandler.post(new Runnable() {
            @Override public void run() {
                // The flag is cleared first, so when the chain stops it is left false and the next
                // request can post a fresh chain.
                rehookScheduled = false;

                if (activity == null) activity = a;

                rehookOnce();

                long t = SystemClock.uptimeMillis();
                // For example, a request at t = 1000 ms gives passes at about 1000, 1060, 1120 ms
                // and so on until 1800 ms. An empty region map stops the chain early.
                if (!activeRegions.isEmpty() && t < rehookUntilUptimeMs) {
                    rehookScheduled = true;
                    mainHandler.postDelayed(this, 60);
                }
            }
        });
    }

    /**
     * One pass, always run from the rehook chain on the main thread.
     */
    private static void rehookOnce() {
        final Activity a = activity;
        if (a == null) return;

        ViewGroup root = resolveRoot(a);
        if (root == null) return;

        // If root changed, move hierarchy listener
        if (contentRoot != root) {
            // The listener moves off the old root so only the current root reports added children.
            removeHierarchyListenerIfInstalled();
            contentRoot = root;
            ensureHierarchyListenerInstalled();
        } else {
            ensureHierarchyListenerInstalled();
        }

        // Wait until root has size
        int rw = contentRoot.getWidth();
        int rh = contentRoot.getHeight();
        // Before layout the root has zero size. The pass returns here and the repeating chain
        // retries later.
        if (rw <= 0 || rh <= 0) return;

        // Attach touch listeners (per WebView) + ensure exclusions
        cleanupDeadWebViews();
        attachListenersToAllWebViews(contentRoot);
        applySystemGestureExclusionRects();
        // The hierarchy listener only reports direct children of contentRoot, so WebViews added
        // deeper in the tree are caught by this timed rescan.
        scheduleRescanWebViews();
    }

    private static ViewGroup resolveRoot(Activity a) {
        // The standard content frame is preferred, and the decor view is the fallback.
        View c = a.findViewById(android.R.id.content);
        if (c instanceof ViewGroup) return (ViewGroup) c;

        View decor = a.getWindow().getDecorView();
        if (decor instanceof ViewGroup) return (ViewGroup) decor;

        return null;
    }

    private static void ensureHierarchyListenerInstalled() {
        if (contentRoot == null) return;
        // A ViewGroup holds a single hierarchy listener, so installing this one replaces any other
        // listener on the root.
        if (hierarchyListener != null) return;

        hierarchyListener = new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                // Only attach if we still have registered regions
                if (activeRegions.isEmpty()) return;
                // Searches the added child's whole subtree, not just the child itself.
                attachListenersToAllWebViews(child);
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
                // No-op.
            }
        };

        try {
            contentRoot.setOnHierarchyChangeListener(hierarchyListener);
        } catch (Throwable ignored) {}
    }

    private static void removeHierarchyListenerIfInstalled() {
        if (contentRoot == null || hierarchyListener == null) return;
        try {
            contentRoot.setOnHierarchyChangeListener(null);
        } catch (Throwable ignored) {}
        // The field is cleared even if the setter threw, so a later ensure call will install a new
        // listener.
        hierarchyListener = null;
    }

    private static void cleanupDeadWebViews() {
        // Forget detached WebViews.
        Iterator<Map.Entry<WebView, View.OnTouchListener>> it = installedListeners.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<WebView, View.OnTouchListener> e = it.next();
            WebView w = e.getKey();
            // A WebView with no window token is detached. Dropping its map entry lets
            // attachListenerIfNeeded treat it as new if it returns.
            if (w == null || w.getWindowToken() == null) {
                it.remove();
            }
        }
    }

    private static void applySystemGestureExclusionRects() {
        final ViewGroup r = contentRoot;
        if (r == null) return;

        // The work is posted through the root's queue, so it runs after work already queued there.
        r.post(() -> {
            // setSystemGestureExclusionRects exists only from API 29.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return;

            int rw = contentRoot.getWidth();
            int rh = contentRoot.getHeight();
            if (rw <= 0 || rh <= 0) return;

            ArrayList<Rect> rects = new ArrayList<>();

            // Each region gives two strips. For example, x = 0, y = 0, w = 1080, h = 2000, edge =
            // 53 yields (0,0,53,2000) and (1027,0,1080,2000). Before updateGeometry, h is 0, so
            // both strips are empty.
            for (Region reg : activeRegions.values()) {
                // Left strip
                rects.add(new Rect(reg.xPx, reg.yPx, reg.xPx + reg.edgePx, reg.yPx + reg.hPx));
                // Right strip
                rects.add(new Rect(reg.xPx + reg.wPx - reg.edgePx, reg.yPx, reg.xPx + reg.wPx, reg.yPx + reg.hPx));
            }

            try {
                // The new list replaces every exclusion rect previously set on the root.
                contentRoot.setSystemGestureExclusionRects(rects);
            } catch (Throwable ignored) {}
        });
    }

    private static void clearSystemGestureExclusionRects() {
        final ViewGroup r = contentRoot;
        if (r == null) return;

        r.post(() -> {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return;
            try {
                // An empty list removes all exclusions on the root.
                contentRoot.setSystemGestureExclusionRects(new ArrayList<>());
            } catch (Throwable ignored) {}
        });
    }

    private static void scheduleRescanWebViews() {
        long now = SystemClock.uptimeMillis();
        rescanUntilUptimeMs = Math.max(rescanUntilUptimeMs, now + RESCAN_WINDOW_MS);

        if (rescanScheduled) return;
        rescanScheduled = true;

        mainHandler.post(new Runnable() {
            @Override public void run() {
                rescanScheduled = false;

                ViewGroup r = contentRoot;
                // The chain ends without rescheduling once regions are gone or there is no root.
                if (r == null || activeRegions.isEmpty()) return;

                attachListenersToAllWebViews(r);

                if (SystemClock.uptimeMillis() < rescanUntilUptimeMs) {
                    rescanScheduled = true;
                    mainHandler.postDelayed(this, 120);
                }
            }
        });
    }

    /**
     * Depth-first walk. Once a WebView is found, its own children are not searched.
     */
    private static void attachListenersToAllWebViews(View v) {
        if (v instanceof WebView) {
            attachListenerIfNeeded((WebView) v);
            return;
        }
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                attachListenersToAllWebViews(vg.getChildAt(i));
            }
        }
    }

    private static void attachListenerIfNeeded(WebView wv) {
        // The map is keyed by instance, so a WebView gets at most one listener while it has an
        // entry.
        if (installedListeners.containsKey(wv)) return;

        EdgeSwipeTouchListener l = new EdgeSwipeTouchListener(wv);
        // Replaces any touch listener the WebView already had.
        wv.setOnTouchListener(l);
        installedListeners.put(wv, l);
    }

    private static void detachAllWebViewListeners() {
        // Remove all touch listeners we installed.
        for (WebView wv : installedListeners.keySet()) {
            try { wv.setOnTouchListener(null); } catch (Throwable ignored) {}
        }
        // Clearing after the loop keeps the map intact during iteration.
        installedListeners.clear();
    }

    /**
     * A per-WebView state machine. A down in an edge zone sets armed, a horizontal lock sets
     * tracking, and up, cancel or a vertical move resets both.
     */
    private static class EdgeSwipeTouchListener implements View.OnTouchListener {

        private final int touchSlop;
        /**
         * Caps the VelocityTracker result in px/s.
         */
        private final int maxFlingVelocity;

        private boolean tracking = false;
        private boolean armed = false;
        private float downScreenX;
        private float downScreenY;

        private VelocityTracker vt;
        private int activePointerId = MotionEvent.INVALID_POINTER_ID;

        // Store recent (t, x) screen-space samples for velocity estimation
        private static final int SAMPLE_CAP = 12;
        /**
         * This ring buffer holds the last 12 (time, screen x) samples. sampleHead is the next slot
         * to write, and older samples are overwritten once it is full.
         */
        private final long[] tMs = new long[SAMPLE_CAP];
        private final float[] xScreen = new float[SAMPLE_CAP];
        private int sampleCount = 0;
        private int sampleHead = 0;

        private long token = 0;
        /**
         * Set by pickRegionAndEdgeFromRootBounds during the down, and reported in nativeOnBegin.
         */
        private int edge = -1; // 0 left, 1 right

        /**
         * Ensures the synthetic cancel is sent to the WebView at most once per gesture.
         */
        private boolean canceledWebView = false;

        /**
         * Reused on every event to avoid allocating arrays per move.
         */
        private final int[] viewLoc = new int[2];
        private final int[] rootLoc = new int[2];

        private final float pxToDp;

        EdgeSwipeTouchListener(WebView wv) {
            ViewConfiguration vc = ViewConfiguration.get(wv.getContext());
            touchSlop = vc.getScaledTouchSlop();
            maxFlingVelocity = vc.getScaledMaximumFlingVelocity();

            float density = wv.getContext().getResources().getDisplayMetrics().density;
            // Converts px to dp. For example, density 3 gives 0.333.
            pxToDp = 1f / density;
        }

        @Override
        public boolean onTouch(View v, MotionEvent ev) {
            // With no regions, every event passes straight through to the WebView.
            if (activeRegions.isEmpty()) return false;

            int action = ev.getActionMasked();

            if (action == MotionEvent.ACTION_DOWN) {
                Activity a = findActivity(v.getContext());
                // Each touch down extends the rehook window, which picks up layout or WebView
                // changes around the gesture.
                if (a != null) scheduleRehook(a);

                resetStateForDown();

                // Pointer 0 of a down event is the first finger, and only that finger is tracked.
                activePointerId = ev.getPointerId(0);

                // Store ORIGIN in screen space
                float sx = screenXForPointer(v, ev, activePointerId);
                float sy = screenYForPointer(v, ev, activePointerId);
                // Screen coordinates keep dx correct even if the WebView moves on screen during
                // the gesture.
                downScreenX = sx;
                downScreenY = sy;

                clearSamples();

                if (vt != null) {
                    vt.recycle();
                    vt = null;
                }
                vt = VelocityTracker.obtain();
                vt.addMovement(ev);

                // Arm using ROOT-bounds based region selection (deterministic side)
                Region picked = pickRegionAndEdgeFromRootBounds(sx, sy);
                // A down outside both edge zones leaves the listener unarmed, and the rest of the
                // gesture passes through.
                if (picked != null) {
                    token = picked.token;
                    armed = true;
                } else {
                    armed = false;
                }

                // Down is never consumed, so the WebView handles the touch normally until a
                // horizontal lock.
                return false; // do not swallow DOWN
            }

            if (!armed) return false;

            if (action == MotionEvent.ACTION_POINTER_UP) {
                int up = ev.getActionIndex();
                int upId = ev.getPointerId(up);
                // Lifting the tracked finger resets everything. Lifts of other fingers are
                // ignored.
                if (upId == activePointerId) {
                    resetAll();
                    return false;
                }
            }

            if (vt != null) vt.addMovement(ev);

            if (action == MotionEvent.ACTION_MOVE) {
                float sx = screenXForPointer(v, ev, activePointerId);
                float sy = screenYForPointer(v, ev, activePointerId);

                float dx = (sx - downScreenX);
                float dy = (sy - downScreenY);

                if (!tracking) {
                    // A mostly vertical move disarms for the rest of the gesture. For example, dx
                    // = 10 and dy = 13 gives 13 > 12, so the listener resets.
                    if (Math.abs(dy) > Math.abs(dx) * 1.2f) {
                        resetAll();
                        return false;
                    }

                    // The lock needs dx past the slop while dy is still inside it. For example,
                    // with slop 24, dx = 30 and dy = 5 locks. Moves that meet neither test keep
                    // waiting and return false.
                    if (Math.abs(dx) > touchSlop && Math.abs(dy) < touchSlop) {
                        tracking = true;

                        // Stops parent views from intercepting the swipe once it is locked.
                        v.getParent().requestDisallowInterceptTouchEvent(true);

                        // Cancel any active WebView single-pointer interaction ONCE when lock triggers
                        if (!canceledWebView && (v instanceof WebView)) {
                            // Once onTouch returns true, the view no longer passes events to
                            // onTouchEvent. The synthetic cancel makes the WebView drop the
                            // gesture it had started.
                            cancelWebViewOnTouchEvent((WebView) v, ev);
                            canceledWebView = true;
                        }

                        // Begin fires exactly once per gesture, at the lock, and is followed only
                        // by updates and then end or a reset.
                        nativeOnBegin(token, edge);

                        long tEv = ev.getEventTime();
                        addSample(tEv, sx);

                        return true;
                    }
                    return false;
                }

                // While tracking, feed ORIGIN-based dx
                long tEv = ev.getEventTime();
                addSample(tEv, sx);

                // The displacement is measured from the down point, not the last move. For
                // example, a move from x = 100 to x = 400 px at density 3 reports 100 dp.
                float deltaDp = dx * pxToDp;
                nativeOnUpdate(token, deltaDp);
                return true;
            }

            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                // An up or cancel before the lock ends the gesture with no native callbacks.
                if (!tracking) {
                    resetAll();
                    return false;
                }

                float sx = screenXForPointer(v, ev, activePointerId);

                long tEv = ev.getEventTime();
                addSample(tEv, sx);

                float deltaDp = (sx - downScreenX) * pxToDp;

                // The final sample added above counts toward the velocity window.
                float vRawDpPerSec = computeVelocityDpPerSec(ev);

                nativeOnEnd(token, deltaDp, vRawDpPerSec);

                resetAll();
                return true;
            }

            // While tracking, other actions such as an extra finger going down are consumed.
            return tracking;
        }

        /**
         * Resets only the flags. Callers clear the samples and the VelocityTracker as they need.
         */
        private void resetStateForDown() {
            tracking = false;
            armed = false;
            canceledWebView = false;
            token = 0;
            edge = -1;
            activePointerId = MotionEvent.INVALID_POINTER_ID;
        }

        private void resetAll() {
            resetStateForDown();
            clearSamples();
            if (vt != null) {
                vt.recycle();
                vt = null;
            }
        }

        private float screenXForPointer(View v, MotionEvent ev, int pointerId) {
            int idx = ev.findPointerIndex(pointerId);
            // If the tracked pointer is missing from this event, the first pointer is used
            // instead.
            if (idx < 0) idx = 0;

            v.getLocationOnScreen(viewLoc);
            return viewLoc[0] + ev.getX(idx);
        }

        private float screenYForPointer(View v, MotionEvent ev, int pointerId) {
            int idx = ev.findPointerIndex(pointerId);
            if (idx < 0) idx = 0;

            v.getLocationOnScreen(viewLoc);
            return viewLoc[1] + ev.getY(idx);
        }

        private void cancelWebViewOnTouchEvent(WebView wv, MotionEvent src) {
            long t = src.getEventTime();
            // The cancel carries a single pointer at the source event's first-pointer position in
            // view coordinates, with the same time and meta state.
            MotionEvent cancel = MotionEvent.obtain(
                    t,
                    t,
                    MotionEvent.ACTION_CANCEL,
                    src.getX(),
                    src.getY(),
                    src.getMetaState()
            );
            try {
                wv.onTouchEvent(cancel);
            } catch (Throwable ignored) {
            } finally {
                // The obtained event is recycled even if onTouchEvent throws.
                cancel.recycle();
            }
        }

        // -------- Velocity model --------

        private float computeVelocityDpPerSec(MotionEvent ev) {
            // The sample window of the newest 160 ms is tried first. VelocityTracker is used only
            // when that yields exactly zero.
            float vSeg = computeVelocityFromSamplesDpPerSec(160);
            if (vSeg != 0f) return vSeg;

            if (vt == null) return 0f;

            try {
                // Units of 1000 give px per second, capped at the platform's maximum fling
                // velocity.
                vt.computeCurrentVelocity(1000, maxFlingVelocity);
                float vx = vt.getXVelocity(activePointerId);
                // Falls back to the tracker's default pointer when the tracked id reports zero.
                if (vx == 0f) vx = vt.getXVelocity();

                return vx * pxToDp; // px/s -> dp/s
            } catch (Throwable ignored) {
                return 0f;
            }
        }

        /**
         * Walks back from the newest sample while samples stay within windowMs, then divides the x
         * change by the time span. For example, samples (820 ms, 400), (880, 500), (960, 700),
         * (1000, 800): 820 is 180 ms back, so the start is (880, 500). That gives 300 px / 120 ms
         * = 2500 px/s, or 1000 dp/s at density 2.5.
         */
        private float computeVelocityFromSamplesDpPerSec(long windowMs) {
            if (sampleCount < 2) return 0f;

            // The newest sample sits in the slot just before the write head, wrapping around the
            // buffer.
            int newestIdx = (sampleHead + SAMPLE_CAP - 1) % SAMPLE_CAP;
            long tNew = tMs[newestIdx];
            float xNew = xScreen[newestIdx];

            long tStart = tNew;
            float xStart = xNew;

            int used = 1;
            for (int i = 1; i < sampleCount; i++) {
                int idx = (newestIdx - i + SAMPLE_CAP) % SAMPLE_CAP;
                long tOld = tMs[idx];

                if (tNew - tOld > windowMs) break;

                tStart = tOld;
                xStart = xScreen[idx];
                used++;
            }
            if (used < 2) return 0f;

            long dtMs = tNew - tStart;
            // Samples with equal timestamps give zero, so the caller falls back to
            // VelocityTracker.
            if (dtMs <= 0) return 0f;

            float dxPx = (xNew - xStart);
            float vPxPerSec = (dxPx * 1000f) / dtMs;
            return vPxPerSec * pxToDp;
        }

        private void addSample(long tNowMs, float xNowScreen) {
            tMs[sampleHead] = tNowMs;
            xScreen[sampleHead] = xNowScreen;
            sampleHead = (sampleHead + 1) % SAMPLE_CAP;
            // The count stops at SAMPLE_CAP, and from then on each write overwrites the oldest
            // slot.
            if (sampleCount < SAMPLE_CAP) sampleCount++;
        }

        /**
         * Only the indices are reset. Stale values are never read because reads are bounded by
         * sampleCount.
         */
        private void clearSamples() {
            sampleCount = 0;
            sampleHead = 0;
        }

        // --- ROOT-bounds based region picking (deterministic side classification) ---
        private Region pickRegionAndEdgeFromRootBounds(float screenX, float screenY) {
            ViewGroup root = contentRoot;
            if (root == null) return null;

            // Only the root's screen bounds and the widest edgePx decide arming. Region position
            // and size are not consulted.
            root.getLocationOnScreen(rootLoc);

            float rx = rootLoc[0];
            float ry = rootLoc[1];
            float rw = root.getWidth();
            float rh = root.getHeight();

            if (rw <= 0 || rh <= 0) return null;
            // Touches above or below the root never arm.
            if (screenY < ry || screenY >= (ry + rh)) return null;

            int maxEdgePx = getMaxEdgePx();
            if (maxEdgePx <= 0) return null;

            // The left zone is checked first, so it wins wherever the zones overlap. For example,
            // a root at x = 0 with width 1080 and a widest edge of 53 gives left [0,53) and right
            // [1027,1080).
            boolean nearLeft = (screenX >= rx) && (screenX < (rx + maxEdgePx));
            if (nearLeft) {
                edge = 0;
            } else {
                float right = (rx + rw);
                boolean nearRight = (screenX >= (right - maxEdgePx)) && (screenX < right);
                if (nearRight) {
                    edge = 1;
                } else {
                    return null;
                }
            }

            // Use the last region in insertion order
            Region picked = null;
            // The map keeps insertion order and a reinstall keeps its place, so this picks the
            // region whose token was added most recently.
            for (Region r : activeRegions.values()) {
                picked = r;
            }
            return picked;
        }

        /**
         * Returns 0 when no region is installed, which makes arming return null.
         */
        private int getMaxEdgePx() {
            int max = 0;
            for (Region r : activeRegions.values()) {
                if (r.edgePx > max) max = r.edgePx;
            }
            return max;
        }
    }

    // ---- Utilities ----

    private static Activity findActivity(Context ctx) {
        Context c = ctx;
        // Unwraps base contexts until it finds an Activity. It stops with null at the first
        // context that is not a ContextWrapper.
        while (c instanceof ContextWrapper) {
            if (c instanceof Activity) return (Activity) c;
            c = ((ContextWrapper) c).getBaseContext();
        }
        return null;
    }

    private static int dpToPx(Context ctx, int dp) {
        float density = ctx.getResources().getDisplayMetrics().density;
        // Rounds to the nearest whole pixel, so small dp values can round to zero at low
        // densities.
        return Math.round(dp * density);
    }
}
