/*
 * Colours and styles views from one theme key. index() maps the colour name after the first
 * underscore to a slot shared by four parallel arrays. isGradient and isLight then choose between
 * solid and gradient resources, and between dark and white text. Each set method looks its id up
 * under the root view, applies the colours and returns the view. setNewTheme updates both the
 * field and the preference, so Theme objects built later read the new key.
 */
package mic.app.gastosdiarios_clasico.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.recyclerview.widget.RecyclerView;

import mic.app.gastosdiarios_clasico.R;

/**
 * Colour theme bound to a root view. Keys are "gradient_" or "solid_" followed by a colour name;
 * the key is stored in the preference "color_app".
 */
public class Theme {

    /**
     * NAMES, PRIMARY, SOLID and GRADIENT are parallel: one index gives a theme's name, main colour
     * and both background drawables, so the arrays must keep the same length and order.
     */
    private static final String[] NAMES = {"black", "blue", "green", "pink", "purple", "red", "white", "yellow"};
    private static final int[] PRIMARY = {0xFF212121, 0xFF1565C0, 0xFF2E7D32, 0xFFF48FB1, 0xFF6A1B9A, 0xFFC62828, 0xFFECEFF1, 0xFFFBC02D};
    private static final int[] SOLID = {R.drawable.theme_black, R.drawable.theme_blue, R.drawable.theme_green,
            R.drawable.theme_pink, R.drawable.theme_purple, R.drawable.theme_red, R.drawable.theme_white, R.drawable.theme_yellow};
    private static final int[] GRADIENT = {R.drawable.theme_gradient_black, R.drawable.theme_gradient_blue,
            R.drawable.theme_gradient_green, R.drawable.theme_gradient_pink, R.drawable.theme_gradient_purple,
            R.drawable.theme_gradient_red, R.drawable.theme_gradient_white, R.drawable.theme_gradient_yellow};

    /**
     * Fixed text and hint colours, used whatever theme is active.
     */
    private static final int TEXT = 0xFF212121;
    private static final int COMMENT = 0xFF757575;

    /**
     * The public theme key. Assigning it directly skips the preference, which only setNewTheme
     * writes.
     */
    public String color;

    private final Context context;
    private final View root;
    private final Functions functions;
    private final SharedPreferences preferences;

    public Theme(Context context, View root) {
        this.context = context;
        this.root = root;
        functions = new Functions(context);
        preferences = functions.getSharedPreferences();
        // With no saved key, the theme is gradient_black.
        color = preferences.getString("color_app", "gradient_black");
    }

    public void setNewTheme(String key) {
        color = key;
        preferences.edit().putString("color_app", key).apply();
    }

    // ---------------------------------------------------------------- colours of the current theme

    private int index() {
        // "solid_blue" gives "blue" and index 1. A key with no underscore is compared whole, and
        // an unknown name falls back to index 0.
        String name = color.substring(color.indexOf('_') + 1);
        for (int i = 0; i < NAMES.length; i++) {
            if (NAMES[i].equals(name)) return i;
        }
        return 0;
    }

    private boolean isGradient() {
        return color.startsWith("gradient_");
    }

    private boolean isLight() {
        int i = index();
        // Indexes 3, 6 and 7 are pink, white and yellow in NAMES; these themes get dark text and a
        // lighter secondary colour.
        return i == 3 || i == 6 || i == 7;
    }

    private int primary() {
        return PRIMARY[index()];
    }

    private int secondary() {
        // Light themes blend 60 % toward white for the gradient's lower end; the others blend 40 %
        // toward black.
        return isLight() ? ColorUtils.blendARGB(primary(), Color.WHITE, 0.6f)
                : ColorUtils.blendARGB(primary(), Color.BLACK, 0.4f);
    }

    private int lightBackground() {
        // A 90 % blend toward white gives a pale tint of the primary colour for page backgrounds.
        return ColorUtils.blendARGB(primary(), Color.WHITE, 0.9f);
    }

    private GradientDrawable shape(int radiusDp) {
        // A gradient key runs from primary at the top to secondary at the bottom, while a solid
        // key fills with primary. Each call builds a new drawable, so a caller can add a stroke
        // without affecting other views.
        GradientDrawable drawable = isGradient()
                ? new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{primary(), secondary()})
                : new GradientDrawable();
        if (!isGradient()) drawable.setColor(primary());
        drawable.setCornerRadius(getDP(radiusDp));
        return drawable;
    }

    public int getHeaderTextColor() {
        // Dark text on the light themes and white on the others; every primary-coloured surface
        // here uses it.
        return isLight() ? TEXT : Color.WHITE;
    }

    public int getAccentColor() {
        // On light themes, accents use the primary blended halfway to black; other themes use the
        // primary as it is.
        return isLight() ? ColorUtils.blendARGB(primary(), Color.BLACK, 0.5f) : primary();
    }

    public int getTextColor() {
        return TEXT;
    }

    public int getColor(int colorRes) {
        return ContextCompat.getColor(context, colorRes);
    }

    public int getSettingsHeaderTextColor() {
        return getHeaderTextColor();
    }

    public int getSettingsTitleTextColor() {
        return TEXT;
    }

    public int getSettingsCommentTextColor() {
        return COMMENT;
    }

    public int getDP(int dp) {
        // Converts dp through functions.getPix; every radius and stroke width here goes through
        // it.
        return functions.getPix(dp);
    }

    // ---------------------------------------------------------------- resources of the current theme

    public int getBackgroundResource() {
        // Gradient keys get the gradient drawable at the same index, and solid keys the solid one;
        // getToolBarBackground chooses the same way.
        return isGradient() ? GRADIENT[index()] : SOLID[index()];
    }

    public int getToolBarBackground() {
        return isGradient() ? GRADIENT[index()] : SOLID[index()];
    }

    public int getBackgroundColor() {
        // Returns the solid drawable's resource id, even for gradient keys.
        return SOLID[index()];
    }

    public int getRowBackgroundResource() {
        return R.drawable.row_simple;
    }

    public int getSettingsHeaderBackground() {
        return SOLID[index()];
    }

    public int getImageToolBar() {
        // The back image is dark on light themes and light otherwise, following
        // getHeaderTextColor.
        return isLight() ? R.drawable.toolbar_back_dark : R.drawable.toolbar_back_light;
    }

    public int getSearch() {
        return R.drawable.toolbar_search;
    }

    public int getShare() {
        return R.drawable.toolbar_share;
    }

    public int getOrder1() {
        return R.drawable.order_ascending;
    }

    public int getOrder2() {
        return R.drawable.order_descending;
    }

    public int getIncomeEnabled() {
        return R.drawable.circular_income;
    }

    public int getIncomeDisabled() {
        return R.drawable.circular_income_off;
    }

    public int getExpenseEnabled() {
        return R.drawable.circular_expense;
    }

    public int getExpenseDisabled() {
        return R.drawable.circular_expense_off;
    }

    public int getAgendaList() {
        return R.drawable.toolbar_list;
    }

    public int getAgenda() {
        return R.drawable.toolbar_calendar;
    }

    // ---------------------------------------------------------------- views under the root

    public TextView setToolbarTitle(int id) {
        TextView view = root.findViewById(id);
        // Toolbar titles, images and setImageButton2 share the toolbar background.
        view.setBackgroundResource(getToolBarBackground());
        view.setTextColor(getHeaderTextColor());
        return view;
    }

    public ImageView setToolbarImage(int id) {
        ImageView view = root.findViewById(id);
        view.setBackgroundResource(getToolBarBackground());
        return view;
    }

    public void setLayoutMain(int id) {
        // setLayoutMain, setRelativeLayoutMain, setScrollMain and setRecyclerView all use the same
        // pale tint.
        root.findViewById(id).setBackgroundColor(lightBackground());
    }

    public void setRelativeLayoutMain(int id) {
        root.findViewById(id).setBackgroundColor(lightBackground());
    }

    public void setScrollMain(int id) {
        root.findViewById(id).setBackgroundColor(lightBackground());
    }

    public void setDialogScrollView(int id) {
        // Dialog scroll views stay white whatever the theme.
        root.findViewById(id).setBackgroundColor(Color.WHITE);
    }

    public TextView setTextView(int id) {
        TextView view = root.findViewById(id);
        view.setTextColor(TEXT);
        return view;
    }

    public TextView setHeaderText(int id) {
        TextView view = root.findViewById(id);
        // shape(0) gives square corners.
        view.setBackground(shape(0));
        view.setTextColor(getHeaderTextColor());
        return view;
    }

    public TextView setTotalText(int id) {
        TextView view = root.findViewById(id);
        view.setTextColor(getAccentColor());
        view.setTypeface(view.getTypeface(), Typeface.BOLD);
        return view;
    }

    public TextView setCellSunday(int id) {
        TextView view = root.findViewById(id);
        view.setTextColor(getAccentColor());
        view.setTypeface(view.getTypeface(), Typeface.BOLD);
        return view;
    }

    public TextView setSelector(Dialog dialog, int id) {
        return selector(dialog.findViewById(id));
    }

    public TextView setSelector(View view, int id) {
        return selector(view.findViewById(id));
    }

    private TextView selector(TextView view) {
        // Selector rows lie on R.color.grey_800.
        view.setTextColor(Color.WHITE);
        return view;
    }

    public Button setButton(int id) {
        Button view = root.findViewById(id);
        GradientDrawable drawable = shape(6);
        // The border is 1 dp of the header text colour at alpha 0x80, so the button edge follows
        // light or dark text.
        drawable.setStroke(getDP(1), ColorUtils.setAlphaComponent(getHeaderTextColor(), 0x80));
        view.setBackground(drawable);
        view.setTextColor(getHeaderTextColor());
        return view;
    }

    public Button setSpinner(int id) {
        Button view = root.findViewById(id);
        // A white box with an accent border and 4 dp corners, unlike the filled style of
        // setButton.
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(Color.WHITE);
        drawable.setStroke(getDP(1), getAccentColor());
        drawable.setCornerRadius(getDP(4));
        view.setBackground(drawable);
        view.setTextColor(TEXT);
        return view;
    }

    public EditText setEditText(int id) {
        EditText view = root.findViewById(id);
        view.setTextColor(TEXT);
        view.setHintTextColor(COMMENT);
        return view;
    }

    public ImageButton setImageButton(int id) {
        ImageButton view = root.findViewById(id);
        view.setBackground(shape(6));
        return view;
    }

    public ImageButton setImageButton2(int id) {
        ImageButton view = root.findViewById(id);
        view.setBackgroundResource(getToolBarBackground());
        return view;
    }

    public ImageButton setHeaderImageButton(int id) {
        ImageButton view = root.findViewById(id);
        view.setBackgroundColor(Color.TRANSPARENT);
        // The background is cleared and only the icon takes the accent colour.
        changeDrawableColor(view, getAccentColor());
        return view;
    }

    public ListView setListView(int id) {
        ListView view = root.findViewById(id);
        // The divider is COMMENT at alpha 0x60. setDividerHeight takes pixels, so the line is one
        // pixel thick on any density.
        view.setDivider(new ColorDrawable(ColorUtils.setAlphaComponent(COMMENT, 0x60)));
        view.setDividerHeight(1);
        return view;
    }

    public RecyclerView setRecyclerView(int id) {
        RecyclerView view = root.findViewById(id);
        view.setBackgroundColor(lightBackground());
        return view;
    }

    /**
     * Green up to 80 % of the budget, orange up to 100 %, red beyond it.
     */
    public void setProgressBudget(TextView total, ProgressBar bar, double spent, double budget) {
        // Spent 90 of 100 gives 90 and orange. Spent 120 of 100 is capped at 100 and shown red.
        // With a budget of 0, the bar shows 100 if anything was spent and 0 otherwise.
        int percent = budget > 0 ? (int) Math.min(100, spent * 100 / budget) : (spent > 0 ? 100 : 0);
        // Red is decided by spent > budget rather than by percent, because percent stops at 100.
        int colorBar = spent > budget ? 0xFFC62828 : (percent > 80 ? 0xFFEF6C00 : 0xFF2E7D32);
        bar.setMax(100);
        bar.setProgress(percent);
        bar.setProgressTintList(ColorStateList.valueOf(colorBar));
        total.setTextColor(colorBar);
    }

    public void changeDrawableColor(ImageView view, int color) {
        // SRC_IN keeps the drawable's shape from its alpha and paints it entirely in the given
        // colour.
        view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
}
