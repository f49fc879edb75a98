/*
 * Builds views in code and colours them from the light or dark palette stored in shared
 * preferences. Each built view carries a private Style tag naming its role, or its original light
 * design text colour, and style reads that tag to set colours and backgrounds. Because of this,
 * views can be restyled at any time. apply sets the system bars and walks a whole hierarchy,
 * calling style on each view, so calling it after save recolours views already built. dialog
 * defers that walk until the dialog shows. The dark flag is re-read from preferences on every call
 * rather than cached.
 */
package hu.dorlalix.keziszerszam.proba;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsetsController;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.util.List;

/** Runtime theme applier for programmatically built views. */
final class ReaderTheme {
    /**
     * Tag attached to each themed view: role selects the branch in style, original holds the light
     * design colour for "text" views, and result holds the status for the two result roles. The
     * int constructor leaves role at "text".
     */
    private static final class Style {
        String role = "text";
        int original;
        NativeMeasurements.Status result;
        Style(String role) { this.role = role; }
        Style(int original) { this.original = original; }
    }

    /**
     * Defaults to the light palette when nothing has been saved. Every colour lookup calls this,
     * so a value written by save takes effect on the next style or apply call.
     */
    static boolean dark(Context context) {
        return context.getSharedPreferences("appearance", Context.MODE_PRIVATE).getBoolean("dark", false);
    }

    static void save(Context context, boolean dark) {
        // apply writes to disk asynchronously, but the in-memory preferences change at once, so
        // dark reads the new value right after this returns.
        context.getSharedPreferences("appearance", Context.MODE_PRIVATE).edit().putBoolean("dark", dark).apply();
    }

    /**
     * Rounds to whole pixels; for example, 14 at density 2.625 gives 36.75, which becomes 37.
     */
    static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    static Context dialogContext(Context context) {
        // Dialogs created with this context pick the Material alert theme that matches the saved
        // palette.
        return new ContextThemeWrapper(context, dark(context)
                ? android.R.style.Theme_Material_Dialog_Alert
                : android.R.style.Theme_Material_Light_Dialog_Alert);
    }

    static GradientDrawable shape(Context context, int fill, int stroke, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(context, radius));
        // A zero stroke colour means no border; otherwise the border is always 1 dp wide.
        if (stroke != 0) drawable.setStroke(dp(context, 1), stroke);
        return drawable;
    }

    /**
     * original is the light design colour, which style passes through mapped, so callers give the
     * design colour and get the themed one.
     */
    static TextView text(Context context, String value, int size, int original) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(size);
        view.setPadding(0, dp(context, 6), 0, dp(context, 6));
        view.setTag(new Style(original));
        style(view);
        return view;
    }

    static Button button(Context context, String label, Runnable action) {
        Button button = new Button(context);
        button.setText(label);
        button.setTextSize(14);
        button.setAllCaps(false);
        button.setMinHeight(dp(context, 50));
        button.setPadding(dp(context, 14), dp(context, 9), dp(context, 14), dp(context, 9));
        // The button fills the row width.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, dp(context, 4), 0, dp(context, 4));
        button.setLayoutParams(params);
        button.setTag(new Style("button"));
        // Removing the state list animator drops the default press elevation.
        button.setStateListAnimator(null);
        button.setOnClickListener(view -> action.run());
        style(button);
        return button;
    }

    static void role(View view, String role) {
        view.setTag(new Style(role));
        style(view);
    }

    /**
     * When background is true, the view is only filled and outlined; the "result" role also sets
     * the text colour and so needs a TextView.
     */
    static void result(View view, NativeMeasurements.Status status, boolean background) {
        Style style = new Style(background ? "result-background" : "result");
        style.result = status;
        view.setTag(style);
        style(view);
    }

    static LinearLayout card(Context context, String section, String title) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(dp(context, 17), dp(context, 13), dp(context, 17), dp(context, 17));
        role(layout, "card");
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, dp(context, 15));
        layout.setLayoutParams(params);
        // The heading passes an accent design colour, which mapped turns into ReaderColors.accent.
        TextView heading = text(context, section + "  " + title, 20, 0xFF1555A0);
        heading.setTypeface(null, Typeface.BOLD);
        layout.addView(heading);
        return layout;
    }

    static ArrayAdapter<String> options(Context source, List<String> values) {
        // Resource 0 is never inflated because both view methods are overridden and build their
        // own TextView.
        return new ArrayAdapter<String>(source, 0, values) {
            @Override public View getView(int position, View old,
                                          ViewGroup parent) {
                // The closed spinner shows at most two ellipsized lines, with the arrow at the end
                // and 12 dp side padding.
                TextView item = option(position, old, 12);
                item.setMaxLines(2);
                item.setEllipsize(TextUtils.TruncateAt.END);
                item.setCompoundDrawablePadding(dp(getContext(), 10));
                item.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null,
                        new Arrow(getContext()), null);
                return item;
            }
            @Override public View getDropDownView(int position, View old,
                                                  ViewGroup parent) {
                // Popup rows wrap their text and carry no arrow.
                TextView item = option(position, old, 16);
                item.setEllipsize(null);
                item.setCompoundDrawablesRelative(null, null, null, null);
                // Popup rows sit in a list, so they need AbsListView params; they fill the width.
                item.setLayoutParams(new AbsListView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                return item;
            }
            // Setup shared by both row kinds. The text colour is read again each time, so
            // notifyDataSetChanged after a palette change recolours the rows.
            private TextView option(int position, View old, int horizontal) {
                // Reuse the recycled cell when possible.
                TextView item = old instanceof TextView ? (TextView) old : new TextView(getContext());
                item.setText(getItem(position));
                item.setTextColor(ReaderColors.text(dark(getContext())));
                item.setTextSize(15);
                item.setIncludeFontPadding(true);
                item.setSingleLine(false);
                item.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                item.setPaddingRelative(dp(getContext(), horizontal), dp(getContext(), 10), dp(getContext(), horizontal), dp(getContext(), 10));
                item.setMinimumHeight(dp(getContext(), 48));
                return item;
            }
        };
    }

    /**
     * Small filled triangle in the accent colour, used as the spinner's end arrow; its 14 dp
     * square size is fixed by the constructor bounds and the intrinsic size methods.
     */
    private static final class Arrow extends Drawable {
        private final Context context;
        Arrow(Context context) { this.context = context; setBounds(0, 0, dp(context, 14), dp(context, 14)); }
        @Override public void draw(Canvas canvas) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(ReaderColors.accent(dark(context)));
            Path path = new Path();
            path.moveTo(dp(context, 2), dp(context, 4)); path.lineTo(dp(context, 12), dp(context, 4));
            path.lineTo(dp(context, 7), dp(context, 10)); path.close();
            canvas.drawPath(path, paint);
        }
        @Override public void setAlpha(int alpha) {}
        @Override public void setColorFilter(ColorFilter filter) {}
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
        @Override public int getIntrinsicWidth() { return dp(context, 14); }
        @Override public int getIntrinsicHeight() { return dp(context, 14); }
    }

    /**
     * Known accent, muted and text design colours are checked before the result colours, so the
     * order decides overlaps. 0xFF355B80 is also the UNASSESSED colour and 0xFF596979 the default
     * status colour, but they match the earlier checks and become accent and muted, not result
     * colours.
     */
    private static int mapped(Context context, int original) {
        boolean dark = dark(context);
        if (original == 0xFF1555A0 || original == 0xFF176D73 || original == 0xFF355B80)
            return ReaderColors.accent(dark);
        if (original == 0xFF53677C || original == 0xFF596979) return ReaderColors.muted(dark);
        if (original == 0xFF233D55) return ReaderColors.text(dark);
        for (NativeMeasurements.Status status : NativeMeasurements.Status.values()) {
            if (original == ResultPresentation.color(status))
                return ReaderColors.resultText(dark, status);
        }
        // Unmapped colours use the themed text colour in dark mode and stay unchanged otherwise.
        return dark ? ReaderColors.text(true) : original;
    }

    /** Apply the current palette to an Activity/dialog hierarchy and update system bars. */
    static void apply(Activity activity, View root) {
        boolean dark = dark(activity);
        // Both system bars take the page background colour.
        activity.getWindow().setStatusBarColor(ReaderColors.background(dark));
        activity.getWindow().setNavigationBarColor(ReaderColors.background(dark));
        if (activity.getWindow().getInsetsController() != null) {
            int mask = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                    | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS;
            // The mask names both light-appearance bits. Dark mode clears them so bar icons draw
            // light; light mode sets them so icons draw dark.
            activity.getWindow().getInsetsController().setSystemBarsAppearance(dark ? 0 : mask, mask);
        }
        // The root is styled first, then every descendant through walk.
        style(root);
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) walk(group.getChildAt(i));
        }
    }

    /**
     * Depth-first: each parent is styled before its children.
     */
    private static void walk(View view) {
        style(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) walk(group.getChildAt(i));
        }
    }

    static void dialog(AlertDialog dialog, View root) {
        // The listener runs on every show, so the walk uses the palette in force at that moment.
        dialog.setOnShowListener(value -> walk(root));
    }

    /** Style one widget according to its declared semantic role. */
    static void style(View view) {
        Context context = view.getContext();
        boolean dark = dark(context);
        // Spinners, edit fields, switches and checkboxes are styled even without a tag; any other
        // untagged view is left alone.
        Object tagged = view.getTag();
        Style style = tagged instanceof Style ? (Style) tagged : null;
        // Widget type is checked before the tag, so a tagged spinner, edit field, switch or
        // checkbox gets widget styling and its role is ignored.
        if (view instanceof Spinner) {
            Spinner spinner = (Spinner) view;
            spinner.setBackground(shape(context, ReaderColors.background(dark),
                    ReaderColors.border(dark), 11));
            spinner.setPopupBackgroundDrawable(shape(context, ReaderColors.paper(dark),
                    ReaderColors.border(dark), 10));
            // Rebuild the existing cells so they pick up the current colours.
            if (spinner.getAdapter() instanceof ArrayAdapter)
                ((ArrayAdapter<?>) spinner.getAdapter()).notifyDataSetChanged();
        } else if (view instanceof EditText) {
            EditText edit = (EditText) view;
            edit.setTextColor(ReaderColors.text(dark));
            edit.setHintTextColor(ReaderColors.muted(dark));
            edit.setBackgroundTintList(ColorStateList.valueOf(ReaderColors.accent(dark)));
        } else if (view instanceof Switch) {
            Switch toggle = (Switch) view;
            toggle.setTextColor(ReaderColors.text(dark));
            // The first matching state wins: checked thumbs use accent, all others muted.
            toggle.setThumbTintList(new ColorStateList(new int[][] {
                    {android.R.attr.state_checked}, new int[0]
            }, new int[] {ReaderColors.accent(dark), ReaderColors.muted(dark)}));
            toggle.setTrackTintList(ColorStateList.valueOf(ReaderColors.border(dark)));
        } else if (view instanceof CheckBox) {
            CheckBox checkbox = (CheckBox) view;
            checkbox.setTextColor(ReaderColors.text(dark));
            checkbox.setButtonTintList(ColorStateList.valueOf(ReaderColors.accent(dark)));
        } else if (style == null) {
            return;
        } else if (style.role.equals("page")) {
            view.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                    new int[] {ReaderColors.background(dark), dark ? 0xFF173139 : 0xFFDCECEE}));
        } else if (style.role.equals("card")) {
            view.setBackground(shape(context, ReaderColors.paper(dark), ReaderColors.border(dark), 18));
        } else if (style.role.equals("hero")) {
            view.setBackground(shape(context, dark ? 0xFF24444C : 0xFFD2E7E8, 0, 20));
        } else if (style.role.equals("text")) {
            ((TextView) view).setTextColor(mapped(context, style.original));
        } else if (style.role.equals("result-background")) {
            view.setBackground(shape(context, ReaderColors.resultBackground(dark, style.result),
                    ReaderColors.border(dark), 10));
        } else if (style.role.equals("result")) {
            ((TextView) view).setTextColor(ReaderColors.resultText(dark, style.result));
            view.setBackground(shape(context, ReaderColors.resultBackground(dark, style.result), 0, 10));
        } else if (view instanceof Button) {
            Button button = (Button) view;
            boolean primary = style.role.equals("primary");
            boolean danger = style.role.equals("danger");
            int fill = primary ? (dark ? 0xFF8BDCD4 : 0xFF176D73)
                    : (danger ? (dark ? 0xFF4B2B30 : 0xFFFFF0EF) : ReaderColors.background(dark));
            int foreground = primary ? (dark ? 0xFF10373B : 0xFFFFFFFF)
                    : (danger ? (dark ? 0xFFFFB5B0 : 0xFFA53A35) : ReaderColors.accent(dark));
            // The disabled state is listed first so it wins, and disabled text draws muted.
            button.setTextColor(new ColorStateList(new int[][] {
                    {-android.R.attr.state_enabled}, new int[0]
            }, new int[] {ReaderColors.muted(dark), foreground}));
            // Clearing the tint keeps the platform button tint from recolouring the custom
            // background.
            button.setBackgroundTintList(null);
            ColorStateList ripple = ColorStateList.valueOf(dark ? 0x448BDCD4 : 0x33176D73);
            GradientDrawable shape = shape(context, fill, primary ? 0 : ReaderColors.border(dark), 11);
            // With a null mask the ripple is bounded by the rounded shape.
            button.setBackground(new RippleDrawable(ripple, shape, null));
            // Alpha reflects the enabled state only at styling time, so a state change needs a new
            // style call, which enabled makes.
            button.setAlpha(button.isEnabled() ? 1f : 0.52f);
        }
    }

    /** Enable or disable the button and restyle it. */
    static void enabled(Button button, boolean enabled) {
        // A null button is ignored.
        if (button != null) { button.setEnabled(enabled); style(button); }
    }
}
