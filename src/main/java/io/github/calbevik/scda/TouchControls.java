/*
 * An on-screen gamepad overlay that turns multitouch input into button bits and stick axes and
 * hands them to native code. attach builds the view on the UI thread and starts a 250 ms poll that
 * shows, hides and fades it by a native opacity percentage. Each touch event records which control
 * a finger landed on and where it is now. send folds all live touches plus any lingering short
 * presses into one state and calls nativeSet only when that state differs from the last one sent.
 * onDraw reads the same touch map to highlight pressed controls and place the stick knobs.
 */
package io.github.calbevik.scda;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public final class TouchControls extends View {

	/**
	 * Bits 0 to 15 travel in the low 16 bits of the buttons word, while LT and RT at bits 16 and
	 * 17 are sent as separate trigger values.
	 */
	private static final int BACK = 1 << 5;
	private static final int START = 1 << 4;
	private static final int RIGHT = 1 << 3;
	private static final int LEFT = 1 << 2;
	private static final int DOWN = 1 << 1;
	private static final int UP = 1;
	private static final int RB = 1 << 9;
	private static final int LB = 1 << 8;
	private static final int RS = 1 << 7;
	private static final int LS = 1 << 6;
	private static final int Y = 1 << 15;
	private static final int X = 1 << 14;
	private static final int B = 1 << 13;
	private static final int A = 1 << 12;
	private static final int RT = 1 << 17;
	private static final int LT = 1 << 16;

	private static final int WHITE = 0xFFFFFFFF;
	/**
	 * A BUTTON contributes its mask, a DPAD derives directions from the finger angle, and the two
	 * stick kinds feed axes instead of bits.
	 */
	private static final int STICK_LEFT = 1;
	private static final int STICK_RIGHT = 2;
	private static final int DPAD = 3;
	private static final int BUTTON = 0;

	/** Touches shorter than this are still reported as held for this long. */
	private static final long MIN_PRESS_MS = 60;

	/**
	 * x, y and r stay zero until onSizeChanged runs, so hit testing and drawing depend on a first
	 * layout.
	 */
	private static final class Control {
		final int kind, mask;
		final String label;
		final int color;
		final float fx, fy, fr; // fractional layout (of view size)
		float x, y, r;          // px
		Control(int kind, int mask, String label, int color,
				float fx, float fy, float fr) {
			this.kind = kind; this.mask = mask; this.label = label;
			this.color = color; this.fx = fx; this.fy = fy; this.fr = fr;
		}
	}

	/**
	 * The control is fixed at the down event, so a finger sliding off still drives the control it
	 * first touched.
	 */
	private static final class Touch {
		Control c;
		float x, y;
		long down;       // press start
	}

	/**
	 * Array order is also draw order, and in hit an earlier control wins a tie because only a
	 * strictly smaller ratio replaces the best.
	 */
	private final Control[] controls = {
			// triggers / shoulders (top)
			new Control(BUTTON, LT, "LT", WHITE, 0.050f, 0.27f, 0.065f),
			new Control(BUTTON, LB, "LB", WHITE, 0.190f, 0.27f, 0.060f),
			// dpad
			new Control(DPAD, 0, "", WHITE, 0.140f, 0.52f, 0.150f),
			// sticks
			new Control(BUTTON, LS, "LS", WHITE, 0.050f, 0.86f, 0.055f),
			new Control(STICK_LEFT, 0, "", WHITE, 0.280f, 0.77f, 0.130f),
			// meta
			new Control(BUTTON, BACK,  "BACK",  WHITE, 0.420f, 0.09f, 0.050f),
			new Control(BUTTON, START, "START", WHITE, 0.580f, 0.09f, 0.050f),
			// right shoulders, then face buttons (4-diamond)
			new Control(BUTTON, RB, "RB", WHITE, 0.810f, 0.27f, 0.060f),
			new Control(BUTTON, RT, "RT", WHITE, 0.950f, 0.27f, 0.065f),
			new Control(BUTTON, Y, "Y", 0xFFF2C744, 0.875f, 0.38f, 0.060f), // yellow top
			new Control(BUTTON, X, "X", 0xFF3E8EEA, 0.820f, 0.52f, 0.060f), // blue left
			new Control(BUTTON, B, "B", 0xFFE5564B, 0.930f, 0.52f, 0.060f), // red right
			new Control(BUTTON, A, "A", 0xFF62C454, 0.875f, 0.66f, 0.060f), // green bottom
			// right stick
			new Control(STICK_RIGHT, 0, "", WHITE, 0.720f, 0.75f, 0.150f),
			new Control(BUTTON, RS, "RS", WHITE, 0.950f, 0.86f, 0.055f),
	};

	private final SparseArray<Touch> touches = new SparseArray<>();
	private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF rect = new RectF();

	/**
	 * Last values passed to nativeSet, compared in send so unchanged state is not sent again.
	 */
	private int sentButtons, sentLx, sentLy, sentRx, sentRy;
	private int held; // buttons held at the last send (for haptic edge)

	/** Mask of buttons still held after finger-up, to enforce MIN_PRESS_MS. */
	private int lingering;
	private long lingerUntil;
	/**
	 * One release clears every lingering button at once, at the latest deadline recorded.
	 */
	private final Runnable release = () -> {
		lingering = 0;
		send(); invalidate();
	};

	private TouchControls(Context ctx) {
		super(ctx);
		line.setStyle(Paint.Style.STROKE);
		line.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
		fill.setStyle(Paint.Style.FILL);
		text.setTextAlign(Paint.Align.CENTER);
		text.setFakeBoldText(true);
		setVisibility(GONE); // poll turns it on once the opacity is above zero
	}

	/** Create the overlay and attach it over the activity's content. */
	public static void attach(final Activity activity) {
		activity.runOnUiThread(() -> {
			TouchControls v = new TouchControls(activity);
			activity.addContentView(v, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			// Polling once at once shows the overlay without waiting 250 ms.
			v.poll();
		});
	}

	private final Runnable poll = this::poll;
	private void poll() {
		int pct = nativeOpacity();
		if (pct <= 0 && getVisibility() == VISIBLE) {
			setVisibility(GONE);
			// Dropping touches and lingering presses, then sending, keeps native code from seeing
			// buttons stuck down while hidden.
			touches.clear(); lingering = 0; send();
		} else if (pct > 0) {
			setAlpha(pct / 100f);
			setVisibility(VISIBLE);
		}
		// Removing first leaves only one pending poll even if poll is called again from outside
		// the timer.
		removeCallbacks(poll);
		postDelayed(poll, 250);
	}

	@Override
	protected void onSizeChanged(int w, int h, int ow, int oh) {
		for (Control c : controls) {
			c.x = c.fx * w;
			c.y = c.fy * h;
			// Radius scales with height only, so circles stay round; a height of 1000 px gives the
			// dpad a 150 px radius.
			c.r = c.fr * h;
		}
	}

	//hit test
	private Control hit(float x, float y) {
		// Each control accepts touches within 1.25 radii, or 1.6 for sticks, and the smallest
		// distance over reach wins; 50 px from a 60 px button gives 50 / 75, about 0.67.
		Control best = null; float bestDist = Float.MAX_VALUE;
		for (Control c : controls) {
			float reach = (c.kind == STICK_LEFT || c.kind == STICK_RIGHT)
					? c.r * 1.6f : c.r * 1.25f;
			float d = (float) Math.hypot(x - c.x, y - c.y);
			if (d <= reach && d / reach < bestDist) { best = c; bestDist = d / reach; }
		}
		return best;
	}

	//dpad

	private static int dpad(Control c, float x, float y) {
		float dx = x - c.x, dy = y - c.y;
		// Outside the dead zone the angle bands overlap, so 45 degrees sets both UP and RIGHT
		// while exactly 90 sets only UP.
		if (Math.hypot(dx, dy) < c.r * 0.25f) return 0; // dead zone
		double ang = Math.toDegrees(Math.atan2(-dy, dx)); // up = +90
		int m = 0;
		if (ang > 22.5 && ang < 157.5) m |= UP;
		if (ang < -22.5 && ang > -157.5) m |= DOWN;
		if (ang > 112.5 || ang < -112.5) m |= LEFT;
		if (ang < 67.5 && ang > -67.5) m |= RIGHT;
		return m;
	}

	//sticks

	private static int axis(float v) {
		float f = Math.max(-1f, Math.min(1f, v));
		// Input clamps to -1 to 1 and maps to -32767 to 32767; 0.5 gives 16383.5, which rounds to
		// 16384.
		return Math.round(f * 32767);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked();
		int idx = ev.getActionIndex();
		int id = ev.getPointerId(idx);

		switch (action) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN: {
			// A touch that hits nothing gets no entry, so its later moves and lift find no Touch
			// and are ignored.
			Control c = hit(ev.getX(idx), ev.getY(idx));
			if (c != null) {
				Touch t = new Touch();
				t.c = c; t.x = ev.getX(idx); t.y = ev.getY(idx);
				t.down = ev.getEventTime();
				touches.put(id, t);
			}
			break;
		}
		case MotionEvent.ACTION_MOVE:
			for (int i = 0; i < ev.getPointerCount(); i++) {
				Touch t = touches.get(ev.getPointerId(i));
				if (t != null) { t.x = ev.getX(i); t.y = ev.getY(i); }
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP: {
			Touch t = touches.get(id);
			touches.remove(id);
			// The time still owed to reach MIN_PRESS_MS. Down at 1000 and up at 1030 gives 30, so
			// the press lingers until 1060. A missing touch gives 0 and nothing lingers.
			long owed = t == null ? 0 : (t.down + MIN_PRESS_MS) - ev.getEventTime();
			if (owed > 0) {
				// A dpad press lingers with the directions at its last recorded position.
				lingering |= buttons(t);
				// Taking the later deadline lets overlapping short presses all stay held until the
				// last one is owed.
				lingerUntil = Math.max(lingerUntil, ev.getEventTime() + owed);
				removeCallbacks(release);
				postDelayed(release, lingerUntil - ev.getEventTime());
			}
			break;
		}
		case MotionEvent.ACTION_CANCEL:
			touches.clear();
			break;
		}
		// Every event, moves included, resends state and redraws, so stick motion reaches native
		// code at once.
		send();
		invalidate();
		return true;
	}

	/** Buttons this touch contributes (dpad directions, or a button mask). */
	private static int buttons(Touch t) {
		if (t.c.kind == BUTTON) return t.c.mask;
		if (t.c.kind == DPAD) return dpad(t.c, t.x, t.y);
		return 0;
	}

	//emit input

	private void send() {
		// Starting from lingering keeps short presses reported after their finger is gone.
		int buttons = lingering, lx = 0, ly = 0, rx = 0, ry = 0;
		for (int i = 0; i < touches.size(); i++) {
			Touch t = touches.valueAt(i);
			Control c = t.c;
			buttons |= buttons(t);
			if (c.kind == STICK_LEFT || c.kind == STICK_RIGHT) {
				float nx = (t.x - c.x) / c.r;
				float ny = (c.y - t.y) / c.r; // up = +1
				float mag = (float) Math.hypot(nx, ny);
				// Clamping to the unit circle means a finger at twice the radius to the right
				// gives nx 1, not 2.
				if (mag > 1f) { nx /= mag; ny /= mag; }
				// When two fingers share a stick, the one with the higher pointer id wins, since
				// SparseArray iterates keys in ascending order.
				if (c.kind == STICK_LEFT) { lx = axis(nx); ly = axis(ny); }
				else { rx = axis(nx); ry = axis(ny); }
			}
		}

		// Haptic tick on newly-pressed buttons.
		if ((~held & buttons) != 0) performHapticFeedback(
				android.view.HapticFeedbackConstants.VIRTUAL_KEY);
		// held is updated even when nothing is sent, so a haptic tick fires only once per new
		// press.
		held = buttons;

		if (buttons != sentButtons || lx != sentLx || ly != sentLy
				|| rx != sentRx || ry != sentRy) {
			sentButtons = buttons; sentLx = lx; sentLy = ly; sentRx = rx; sentRy = ry;
			// The 0xFFFF mask strips the trigger bits, which go out as fully pressed 255 or
			// released 0.
			nativeSet(buttons & 0xFFFF,
					(buttons & LT) != 0 ? 255 : 0,
					(buttons & RT) != 0 ? 255 : 0,
					lx, ly, rx, ry);
		}
	}

	//drawing

	@Override
	protected void onDraw(Canvas cv) {
		for (Control c : controls) {
			boolean active = false; float kx = c.x, ky = c.y;
			for (int i = 0; i < touches.size(); i++) {
				Touch t = touches.valueAt(i);
				if (t.c == c) {
					active = true;
					if (c.kind == STICK_LEFT || c.kind == STICK_RIGHT) {
						float dx = t.x - c.x, dy = t.y - c.y;
						float mag = (float) Math.hypot(dx, dy);
						// The knob clamps to the ring the same way send clamps the axes, so the
						// drawing matches the sent value.
						float scale = mag > c.r ? c.r / mag : 1f;
						kx = c.x + dx * scale; ky = c.y + dy * scale;
					}
				}
			}
			line.setColor(c.color);
			fill.setColor(active ? 0x99FFFFFF : 0x55000000);

			if (c.kind == DPAD) drawDpad(cv, c);
			else if (c.kind == BUTTON) {
				cv.drawCircle(c.x, c.y, c.r, fill);
				cv.drawCircle(c.x, c.y, c.r, line);
				text.setColor(c.color);
				// Labels of two characters or fewer use 0.8 of the radius; longer ones like START
				// shrink to 0.45 to fit.
				text.setTextSize(c.r * (c.label.length() <= 2 ? 0.80f : 0.45f));
				cv.drawText(c.label, c.x,
						c.y - ((text.ascent() + text.descent()) / 2f), text);
			} else { // stick
				fill.setColor(0x55000000); // faint alpha backing, no hard disk
				cv.drawCircle(c.x, c.y, c.r, fill);
				cv.drawCircle(c.x, c.y, c.r, line);
				fill.setColor(active ? 0x99FFFFFF : 0x77FFFFFF);
				cv.drawCircle(kx, ky, c.r * 0.45f, fill);
			}
		}
	}

	private void drawDpad(Canvas cv, Control c) {
		int active = 0;
		for (int i = 0; i < touches.size(); i++) {
			Touch t = touches.valueAt(i);
			if (t.c == c) active |= dpad(c, t.x, t.y);
		}
		// Each arm is 0.66 radii wide and runs from the edge of the centre square out to the full
		// radius.
		float r = c.r, w = c.r * 0.33f;
		for (int d : new int[] { UP, DOWN, LEFT, RIGHT }) {
			if (d == UP) rect.set(c.x - w, c.y - r, c.x + w, c.y - w);
			else if (d == DOWN) rect.set(c.x - w, c.y + w, c.x + w, c.y + r);
			else if (d == LEFT) rect.set(c.x - r, c.y - w, c.x - w, c.y + w);
			else rect.set(c.x + w, c.y - w, c.x + r, c.y + w);
			fill.setColor((active & d) != 0 ? 0x99FFFFFF : 0x55000000);
			cv.drawRect(rect, fill); cv.drawRect(rect, line);
		}
		// The centre square gets fill only, so no outline splits the arms.
		fill.setColor(0x55000000);
		rect.set(c.x - w, c.y - w, c.x + w, c.y + w);
		cv.drawRect(rect, fill);
	}

	@Override
	protected void onDetachedFromWindow() {
		// Removing both callbacks stops the poll and a pending release from running once the view
		// leaves the window.
		removeCallbacks(poll); removeCallbacks(release);
		super.onDetachedFromWindow();
	}

	static native void nativeSet(int buttons, int lt, int rt, int lx, int ly, int rx, int ry);
	static native int nativeOpacity();
}
