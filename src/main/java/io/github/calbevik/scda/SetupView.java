/*
 * Builds the whole setup and launcher screen in code: a brand title on top, a width-capped
 * scrolling panel in the middle, and a footer with controller-style Select and Back buttons plus a
 * version label. The panel starts with five fixed children: heading, subheading, the home button
 * column, the work progress column and the status line. Extra pages are appended after those five,
 * and returnHome strips them off again; every show and page method calls it first. The working,
 * installed and returnPage fields decide which home page appears and what back() does. Each button
 * records itself in lastAction when focused, so the footer Select can click whatever row was last
 * focused.
 */
package io.github.calbevik.scda;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.function.Consumer;
import java.util.function.IntFunction;

/** Setup chrome drawn entirely in code. */
final class SetupView extends LinearLayout {
    /**
     * Colour for idle button text and secondary labels such as the status line and version text.
     */
    static final int DIM = 0xFFA2AAA0;

    /**
     * When true, the import button gets the longer label and an extra "Extracted folder" button is
     * created.
     */
    private final boolean local;
    /**
     * True only between showWorkPage and the next returnHome; reported by isWorkPageVisible.
     */
    private boolean working;
    /**
     * Set by showReady and never cleared here, so from then on showImportPage redirects to the
     * ready menu.
     */
    private boolean installed;

    private final ScrollView scroll;
    private final LinearLayout panel;
    private final TextView heading;
    private final TextView subheading;
    private final LinearLayout home;
    /**
     * These widgets are package-visible so the owner can attach listeners and toggle them; only
     * the cancel, Requirements, Licenses and footer buttons are wired in this class.
     */
    final Button play;
    final Button select;
    final Button folder;
    final Button driver;
    final Button update;
    final Button report;
    private final LinearLayout work;
    private final TextView stage;
    final ProgressBar progress;
    final TextView percent;
    final Button cancel;
    final TextView status;
    private final LinearLayout footer;
    /**
     * Last button or browse row that gained focus; the footer Select clicks it.
     */
    private Button lastAction;

    /**
     * Focus captured by page() just before a page replaces the home content; home() restores it.
     */
    private View previousFocus;
    /**
     * Action run by back(); null on the home and work pages, which makes back() return false.
     */
    private Runnable returnPage;
    static final int GREEN = 0xFFA9C2A2, TEXT = 0xFFC9CDC8;

    /**
     * The context must be an Activity, because the footer Back casts it to call onBackPressed.
     */
    SetupView(Context activity, boolean localPicker, Runnable requirements,
            Runnable licenses, Runnable cancelCompilation) {
        super(activity);
        local = localPicker;
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        setBackground(new Backdrop());

        TextView brand = text("SCDA - Android", 23, GREEN);
        brand.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD_ITALIC));
        brand.setGravity(Gravity.CENTER);
        brand.setPadding(0, dp(6), 0, dp(6));
        addView(brand, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)); // brand lives outside the width-capped panel
        scroll = new ScrollView(activity);
        // Fill-viewport lets stageFrame stretch to the visible height, so its CENTER gravity can
        // vertically centre a short panel.
        scroll.setFillViewport(true);
        // Zero height with weight 1 gives the scroll all height left between the brand and the
        // footer.
        addView(scroll, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        LinearLayout stageFrame = column();
        stageFrame.setGravity(Gravity.CENTER);
        scroll.addView(stageFrame, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        panel = column();
        stageFrame.addView(panel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // Heading and subheading become panel children 0 and 1; returnHome counts on exactly five
        // fixed children.
        heading = bar("SETUP");
        subheading = bar("Import game");
        panel.addView(heading);
        panel.addView(subheading);

        home = column();
        panel.addView(home);
        play = button("Play"); play.setVisibility(GONE); home.addView(play);
        select = button(local ? "Import game file \u00b7 ISO / archive" : "Import game ZIP");
        home.addView(select);
        // Null when not local; every later use checks for null first.
        folder = local ? button("Extracted folder") : null;
        if (folder != null) home.addView(folder);
        driver = button("Vulkan driver") ; driver.setVisibility(GONE); home.addView(driver);
        update = button("Check for updates"); home.addView(update);
        Button required = button("Requirements");
        required.setOnClickListener(x -> requirements.run()); home.addView(required);
        Button licensesButton = button("Licenses");
        licensesButton.setOnClickListener(x -> licenses.run()); home.addView(licensesButton);
        report = button("Share device report"); home.addView(report);

        // Hidden until showWorkPage swaps it in for the home column.
        work = column(); work.setPadding(dp(16), dp(12), dp(16), dp(12));
        work.setBackground(gradient(0xFF202220, 0xFF080908)); work.setVisibility(GONE);
        panel.addView(work);
        stage = text("01 IMPORT   /   02 COMPILE   /   03 PLAY", 13, GREEN); work.addView(stage);
        progress = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        progress.setProgressTintList(ColorStateList.valueOf(GREEN));
        progress.setIndeterminateTintList(ColorStateList.valueOf(GREEN));
        progress.setVisibility(GONE);
        work.addView(progress, new LayoutParams(LayoutParams.MATCH_PARENT, dp(14)));
        percent = text("", 14, GREEN); work.addView(percent);
        cancel = button("Back / cancel");
        cancel.setOnClickListener(x -> cancelCompilation.run()); work.addView(cancel);

        status = text("Your own original Xbox copy required. No game content included.", 13, DIM);
        status.setPadding(dp(12), dp(8), dp(12), dp(8));
        // A polite live region makes accessibility services announce each new status message.
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        panel.addView(status); // continuous status under interchangeable action content
        footer = new LinearLayout(activity);
        footer.setGravity(Gravity.CENTER_VERTICAL);
        Button accept = button("\u24b6 Select"); accept.setTextColor(GREEN);
        // Clicks the remembered button only while it is still on screen and enabled, so a row from
        // a removed page or a hidden button is ignored.
        accept.setOnClickListener(x -> { if (lastAction != null && lastAction.isShown() && lastAction.isEnabled()) lastAction.performClick(); });
        Button back = button("\u24b7 Back"); back.setTextColor(0xFFDC9E97);
        accept.setBackgroundColor(0); back.setBackgroundColor(0);
        // Removes the focus listener that button() installed, so focusing the footer never
        // replaces lastAction or clears the Play highlight.
        accept.setOnFocusChangeListener(null); back.setOnFocusChangeListener(null);
        back.setOnClickListener(x -> ((Activity) getContext()).onBackPressed());
        footer.addView(accept); footer.addView(back);
        version = text("", 12, DIM); version.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        footer.addView(version, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(footer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }
    private final TextView version;
    void version(String name) {
        // On Android 10 (API level Q) a third line marks the build as experimental.
        version.setText(name + "\nSCDA Android · XBE Recomp" + (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q ? "\nANDROID 10 — EXPERIMENTAL" : ""));
    }
    boolean isWorkPageVisible() { return working; }
    /**
     * Play is shown selected until another button gains focus, because each button's focus
     * listener clears it.
     */
    void showReady() { installed = true; returnHome(); heading.setText("MAIN MENU"); subheading.setVisibility(GONE); play.setVisibility(VISIBLE); select.setVisibility(GONE);
        if (folder != null) folder.setVisibility(GONE); status.setText("Game installed. Saves and settings stay on this device."); play.setSelected(true); play.requestFocus(); }
    /**
     * Once the game is installed, the import page is never shown; the call falls through to the
     * ready menu.
     */
    void showImportPage() { returnHome(); if (installed) { showReady(); return; } heading.setText("SETUP"); subheading.setVisibility(VISIBLE);
        subheading.setText("Import game"); select.requestFocus(); }
    /**
     * Removes every panel child from index 5 on, which discards any page built by page(), and
     * clears returnPage so back() stops consuming presses.
     */
    private void returnHome() { returnPage = null; working = false; while (panel.getChildCount() > 5) panel.removeViewAt(5);
        home.setVisibility(VISIBLE); work.setVisibility(GONE); status.setVisibility(VISIBLE); }

    /**
     * With busy false the bar is hidden and the subheading reads "Setup stopped". For example,
     * compiling true and busy false relabels cancel "Compile / resume", yet its click still runs
     * the same cancelCompilation callback.
     */
    void showWorkPage(boolean compiling, String message, boolean busy) {
        returnHome(); working = true; home.setVisibility(GONE); work.setVisibility(VISIBLE);
        heading.setText("SETUP"); subheading.setVisibility(VISIBLE);
        subheading.setText(busy ? (compiling ? "Compiling game code" : "Importing game") : "Setup stopped");
        progress.setIndeterminate(true); progress.setVisibility(busy ? VISIBLE : GONE);
        percent.setVisibility(GONE); cancel.setText(busy ? "Back / cancel" : (compiling ? "Compile / resume" : "Choose another file"));
        status.setText(message); cancel.requestFocus();
    }
    void phase(String value) {
        // Any phase string starting with "02" switches the subheading to "Compile / resume"; other
        // phases leave it as is.
        stage.setText(value); if (value.startsWith("02")) subheading.setText("Compile / resume");
    }

    /**
     * A negative value means unknown progress: the bar goes indeterminate, the percent label hides
     * and the message becomes the bar's description. For example, 42 sets the bar to 42, shows
     * "42%" and describes it as "Compilation 42 percent".
     */
    void workProgress(String message, int value) {
        status.setText(message); boolean known = value >= 0;
        percent.setVisibility(known ? VISIBLE : GONE); progress.setIndeterminate(!known);
        if (known) { progress.setProgress(value); percent.setText(value + "%");
            progress.setContentDescription("Compilation " + value + " percent"); }
        else progress.setContentDescription(message);
    }

    /**
     * Focus is read before returnHome alters the views. The page is added after the five fixed
     * children, so the next returnHome removes it, and back() will run the given action.
     */
    private LinearLayout page(String title, Runnable back) {
        previousFocus = getRootView().findFocus(); returnHome(); home.setVisibility(GONE); status.setVisibility(GONE);
        heading.setText("SCDA - ANDROID"); subheading.setVisibility(VISIBLE); subheading.setText(title); returnPage = back;
        LinearLayout page = column(); page.setBackground(gradient(0xFF202220, 0xFF080908)); panel.addView(page);
        scroll.scrollTo(0, 0); return page;
    }

    /**
     * Returns false when no page is open, leaving the caller to handle the back press.
     */
    boolean back() { if (returnPage == null) return false; returnPage.run(); return true; }

    /**
     * Restores the focus saved by page() only if that view is still shown, since views from a
     * removed page are detached.
     */
    private void home() { View remembered = previousFocus; if (installed) showReady(); else showImportPage();
        if ((remembered != null) && remembered.isShown()) remembered.requestFocus(); }

    /**
     * Manufacturer takes focus first, and Turnip takes it over when it is the current selection.
     * The consumer receives true for Turnip and false for Manufacturer.
     */
    void driverPage(boolean turnipAvailable, boolean turnipSelected, Consumer<Boolean> choose) {
        LinearLayout page = page("Vulkan driver · restart required", this::home);
        TextView text = text(turnipAvailable ? "Turnip v4.5 is experimental. Selected: " + (turnipSelected ? "Turnip" : "Manufacturer") + ". Selection applies after fully closing and restarting the app. If the game fails to start, return here and select Manufacturer." : "This GPU is not supported by the bundled driver. Select Manufacturer to recover.", 15, TEXT);
        text.setPadding(dp(16), dp(12), dp(16), dp(12)); page.addView(text);
        Button manufacturer = button("Manufacturer"); manufacturer.setOnClickListener(x -> choose.accept(false)); page.addView(manufacturer); manufacturer.requestFocus();
        if (turnipAvailable) { Button turnip = button("Turnip v4.5 (experimental)");
            turnip.setOnClickListener(x -> choose.accept(true)); page.addView(turnip); if (turnipSelected) turnip.requestFocus(); }
    }

    /**
     * Without an action label only Back is added, and it takes focus; the action callback is not
     * used in that case.
     */
    void message(String title, String body, String action, Runnable run) {
        LinearLayout page = page(title, this::home); TextView text = text(body, 16, TEXT);
        text.setPadding(dp(16), dp(12), dp(16), dp(12)); page.addView(text);
        if (action != null) { Button button = button(action); button.setOnClickListener(x -> run.run());
            page.addView(button); button.requestFocus(); }
        Button back = button("Back"); back.setOnClickListener(x -> home()); page.addView(back);
        if (action == null) back.requestFocus();
    }

    void browse(String title, String[] names, IntFunction<String> bodies, boolean reading) {
        browse(title, names, bodies, reading, 0);
    }

    /**
     * The restore index picks the row focused and shown at the start; the full-text page passes
     * its own index back here so the list reopens on the same item.
     */
    private void browse(String title, String[] names, IntFunction<String> bodies, boolean reading, int restore) {
        LinearLayout page = page(title, this::home);
        LinearLayout split = new LinearLayout(getContext());
        // The list and detail pane share a fixed 240dp height, split by weights 1 to 1.4.
        page.addView(split, new LayoutParams(LayoutParams.MATCH_PARENT, dp(240)));
        ScrollView left = new ScrollView(getContext()); LinearLayout list = column(); left.addView(list);
        split.addView(left, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        ScrollView rightScroll = new ScrollView(getContext()); TextView detail = text("", 15, TEXT);
        detail.setPadding(dp(16), dp(12), dp(16), dp(12)); rightScroll.addView(detail);
        split.addView(rightScroll, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1.4f));
        for (int i = 0; i < names.length; i++) {
            final int item = i; Button row = button(names[i]);
            // Rows are list children in the same order as names, so only the row at this index is
            // marked selected.
            Runnable show = () -> { for (int j = 0; j < list.getChildCount(); j++) list.getChildAt(j).setSelected(j == item);
                detail.setText(reading ? names[item] + "\n\nPackaged notice — select to read full text." : bodies.apply(item));
                rightScroll.scrollTo(0, 0); };
            // This listener replaces the one from button(), so focusing a row sets lastAction
            // without clearing the Play highlight.
            row.setOnFocusChangeListener((v, has) -> { if (has) { lastAction = row; show.run(); } });
            // In reading mode a click opens the full text on its own page, whose back action
            // rebuilds this browser with the clicked index restored.
            row.setOnClickListener(x -> { show.run(); if (reading) {
                LinearLayout full = page(names[item], () -> browse(title, names, bodies, true, item));
                TextView body = text(bodies.apply(item), 13, TEXT); body.setTypeface(Typeface.MONOSPACE);
                body.setTextIsSelectable(true); body.setPadding(dp(16), dp(12), dp(16), dp(12)); full.addView(body);
                // Inserted at index 0 so the return button sits above the long text; back() runs
                // the page's rebuild action.
                Button back = button("Back to licenses"); back.setOnClickListener(y -> back()); full.addView(back, 0);
                back.requestFocus();
            } });
            list.addView(row);
        }
        // An empty names array leaves the detail blank; otherwise restore must be a valid row
        // index.
        if (names.length > 0) { list.getChildAt(restore).requestFocus();
            detail.setText(reading ? names[restore] + "\n\nPackaged notice — select to read full text."
                    : bodies.apply(restore));
            list.getChildAt(restore).setSelected(true); }
    }

    LinearLayout column() { LinearLayout v = new LinearLayout(getContext()); v.setOrientation(VERTICAL); return v; }
    TextView text(String value, int sizeSp, int color) {
        TextView t = new TextView(getContext()); t.setText(value); t.setTextSize(sizeSp); t.setTextColor(color);
        t.setTypeface(Typeface.create("sans-serif-condensed", Typeface.NORMAL)); return t;
    }

    private TextView bar(String value) {
        TextView v = text(value, 19, TEXT); v.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD_ITALIC));
        v.setPadding(dp(12), dp(4), dp(12), dp(4)); GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
            new int[] { 0xFF969A96, 0xFF484C48, 0xFF151715, 0xFF020302 });
        bg.setStroke(dp(1), 0xFF555B55); v.setBackground(bg); v.setAccessibilityHeading(true); return v;
    }

    Button button(String value) {
        Button b = new Button(getContext()); b.setText(value); b.setTextSize(17);
        b.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD_ITALIC)); b.setAllCaps(false);
        b.setGravity(Gravity.START | Gravity.CENTER_VERTICAL); b.setPadding(dp(20), dp(6), dp(10), dp(6));
        b.setMinHeight(dp(48)); b.setMinimumHeight(dp(48)); b.setMinWidth(0); b.setMinimumWidth(0);
        b.setStateListAnimator(null); // no Android elevation animation; only SCDA chrome
        // A ColorStateList uses the first matching state set, so the disabled entry wins over
        // pressed, focused or selected, and the empty set is the fallback.
        b.setTextColor(new ColorStateList(new int[][] { { -android.R.attr.state_enabled }, { android.R.attr.state_pressed }, { android.R.attr.state_focused }, { android.R.attr.state_selected }, {} },
                new int[] { 0xFF626762, GREEN, GREEN, GREEN, DIM }));
        // Own row chrome instead of the default button background.
        StateListDrawable rowBackground = new StateListDrawable();
        // Pressed, focused and selected each get the highlighted row; the empty state is added
        // last because a StateListDrawable uses the first match.
        for (int state : new int[] { android.R.attr.state_pressed, android.R.attr.state_focused, android.R.attr.state_selected })
            rowBackground.addState(new int[] { state }, new RowBackground(true));
        rowBackground.addState(new int[0], new RowBackground(false));
        b.setBackground(rowBackground);
        // Any focused button clears Play's selected highlight and becomes the target of the footer
        // Select.
        b.setOnFocusChangeListener((v, focus) -> { if (focus) { play.setSelected(false); lastAction = b; } });
        return b;
    }

    private GradientDrawable gradient(int top, int bottom) {
        GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { top, bottom });
        bg.setStroke(dp(1), 0xFF353935); return bg;
    }

    /**
     * Converts dp to pixels with rounding; at a density of 2.75, dp(16) gives 44.
     */
    int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The panel takes 80% of the available width, or 94% when the font scale exceeds 1.2,
        // capped at 1000dp. For example, 1080px available at scale 1.0 gives 864px. The footer
        // uses 94%, capped at 1100dp. Both widths are set before super.onMeasure so this measure
        // pass uses them.
        int available = Math.max(0, MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight());
        float fontScale = getResources().getConfiguration().fontScale;
        int panelWidth = Math.min((int) (available * (fontScale > 1.2f ? .94f : .80f)), dp(1000));
        scroll.getLayoutParams().width = panelWidth;
        footer.getLayoutParams().width = Math.min((int) (available * .94f), dp(1100));
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * The radial gradient is rebuilt on each draw from the current bounds, with a radius of 0.55
     * of the larger side. Translucent black scanlines are drawn every 3dp on top; the shader is
     * cleared first so the lines use the plain colour.
     */
    private final class Backdrop extends Drawable {
        private final Paint paint = new Paint();
        @Override public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            paint.setShader(new RadialGradient(bounds.centerX(), bounds.centerY(), Math.max(bounds.width(), bounds.height()) * .55f,
                    new int[] { 0xFF303630, 0xFF131713, 0xFF000000 }, null, Shader.TileMode.CLAMP));
            canvas.drawRect(bounds, paint); paint.setShader(null); paint.setColor(0x33000000);
            for (int y = bounds.top; y < bounds.bottom; y += dp(3)) canvas.drawLine(bounds.left, y, bounds.right, y, paint);
        }
        @Override public void setAlpha(int alpha) {} @Override public void setColorFilter(ColorFilter filter) {}
        @Override public int getOpacity() { return PixelFormat.OPAQUE; }
    }

    /**
     * Draws a flat row fill with a light top edge and a dark bottom edge, plus a 3dp by 12dp
     * marker near the left edge that turns green when active.
     */
    private final class RowBackground extends Drawable {
        private final Paint paint = new Paint(); private final boolean active;
        RowBackground(boolean active) { this.active = active; }
        @Override public void draw(Canvas canvas) {
            Rect bounds = getBounds(); paint.setColor(active ? 0xFF383D38 : 0xFF272A27); canvas.drawRect(bounds, paint);
            paint.setColor(0xFF494E49); canvas.drawLine(bounds.left, bounds.top, bounds.right, bounds.top, paint);
            paint.setColor(0xFF080A08); canvas.drawLine(bounds.left, bounds.bottom - 1, bounds.right, bounds.bottom - 1, paint);
            paint.setColor(active ? GREEN : 0xFF080A08);
            canvas.drawRect(bounds.left + dp(7), bounds.centerY() - dp(6), bounds.left + dp(10), bounds.centerY() + dp(6), paint);
        }
        @Override public void setAlpha(int alpha) {} @Override public void setColorFilter(ColorFilter filter) {}
        @Override public int getOpacity() { return PixelFormat.OPAQUE; }
    }
}
