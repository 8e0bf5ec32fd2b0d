/*
 * Builds the fixed, ordered list of rows for a settings screen and hands it to a RecyclerView:
 * four section headers, each followed by setting entries that have an icon, a title and an
 * explanation. The constructor fills the list once. RecyclerView then calls getItemViewType to
 * pick one of two row layouts, onCreateViewHolder to inflate that layout, and onBindViewHolder to
 * fill the row and color it through Theme. getIndex maps a position back to the identifier the row
 * was created with, which can be compared with the public constants.
 */
package mic.app.gastosdiarios_clasico.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.models.ModelSettings;
import mic.app.gastosdiarios_clasico.utils.Functions;
import mic.app.gastosdiarios_clasico.utils.Theme;

public class AdapterSettings extends RecyclerView.Adapter<AdapterSettings.ViewHolder> {

    /**
     * View-type codes returned by getItemViewType and tested when inflating and binding. They are
     * a separate numbering from the row identifiers below.
     */
    private static final int HEADER_SECTION = 0, ITEM_SECTION = 1;
    /**
     * Filled only in the constructor and never changed afterwards, so each position keeps the same
     * row for the adapter's whole life.
     */
    private final List<ModelSettings> items = new ArrayList<>();

    /**
     * Row identifiers stored in each ModelSettings and returned by getIndex. Rows are added in
     * this same order, so each value currently equals its row's position; for example, PASSWORD is
     * the eleventh row added, at position 10. Reordering the add calls moves rows but leaves
     * getIndex results correct.
     */
    public static final int HEADER_BASIC = 0, CATEGORIES = 1, CURRENCIES = 2, DATE_TIME = 3, TRANSFERS = 4,
            HEADER_APPEARANCE = 5, THEMES = 6, LANGUAGES = 7,
            HEADER_SYSTEM = 8, DATABASE = 9, PASSWORD = 10, DROPBOX = 11, NOTIFICATIONS = 12, DAILY_EXPENSES_4 = 13,
            HEADER_OTHERS = 14, CONTACT = 15, LICENSE = 16, RATE_APP = 17, ABOUT = 18, HELP = 19, PRIVACY_POLICY = 20,
            TERMS_OF_USE = 21;

    private final LayoutInflater inflater;

    /**
     * Header rows use only textHeader and viewLine, and item rows use the other views plus
     * viewLine, so each layout needs only the ids its row type touches.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        private final LinearLayout layoutRow;
        private final ImageView imageIcon;
        private final TextView textHeader, textTitle, textExplanation;
        private final View viewLine;

        public ViewHolder(View view) {
            super(view);
            layoutRow = view.findViewById(R.id.layoutRow);
            imageIcon = view.findViewById(R.id.imageIcon);
            textHeader = view.findViewById(R.id.textHeader);
            textTitle = view.findViewById(R.id.textTitle);
            textExplanation = view.findViewById(R.id.textExplanation);
            viewLine = view.findViewById(R.id.viewLine);
        }
    }

    private final Context context;

    /**
     * The order of the addHeader/addSetting calls below decides each row's position on screen.
     */
    public AdapterSettings(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);

        Functions functions = new Functions(context);
        functions.getSharedPreferences().getString("user_country_code", "");

        addHeader(HEADER_BASIC, R.string.settings_header_01);
        addSetting(CATEGORIES, R.drawable.settings_categories, R.string.title_categories, R.string.settings_categories);
        addSetting(CURRENCIES, R.drawable.settings_currency_format, R.string.dialog_currency_format, R.string.settings_currencies);
        addSetting(DATE_TIME, R.drawable.settings_format_date, R.string.dialog_date_format, R.string.settings_date_time);
        addSetting(TRANSFERS, R.drawable.settings_transfers, R.string.dialog_transfers, R.string.settings_transfers);

        addHeader(HEADER_APPEARANCE, R.string.settings_header_02);
        addSetting(THEMES, R.drawable.settings_change_colors, R.string.dialog_change_colors, R.string.settings_themes);
        addSetting(LANGUAGES, R.drawable.settings_languages, R.string.header_language, R.string.settings_language);

        addHeader(HEADER_SYSTEM, R.string.settings_header_03);
        addSetting(DATABASE, R.drawable.settings_database, R.string.dialog_database, R.string.settings_database);
        addSetting(PASSWORD, R.drawable.settings_padlock, R.string.dialog_password, R.string.settings_password);
        addSetting(DROPBOX, R.drawable.settings_dropbox, R.string.dropbox, R.string.settings_dropbox);
        addSetting(NOTIFICATIONS, R.drawable.settings_notifications, R.string.dialog_notifications, R.string.settings_notifications);
        addSetting(DAILY_EXPENSES_4, R.drawable.settings_daily_expenses_4, R.string.daily_expenses_4, R.string.de4_message_02);

        addHeader(HEADER_OTHERS, R.string.settings_header_04);
        addSetting(CONTACT, R.drawable.settings_contact, R.string.title_contact, R.string.settings_contact);
        addSetting(LICENSE, R.drawable.settings_pro_license, R.string.title_about_pro, R.string.settings_pro_license);
        addSetting(RATE_APP, R.drawable.settings_rate_app, R.string.dialog_rate, R.string.settings_rate);
        addSetting(ABOUT, R.drawable.settings_about_app, R.string.dialog_about, R.string.settings_about);
        addSetting(HELP, R.drawable.settings_help, R.string.title_help, R.string.settings_help);
        addSetting(PRIVACY_POLICY, R.drawable.settings_pro_license, R.string.privacy_policy, R.string.help_privacy_policy);
        addSetting(TERMS_OF_USE, R.drawable.settings_pro_license, R.string.terms_of_use, R.string.help_terms_of_user);
    }

    /**
     * A header row carries only an identifier and a title, with no icon or explanation.
     */
    private void addHeader(int index, int title) {
        items.add(new ModelSettings(index, title));
    }

    private void addSetting(int index, int icon, int title, int txt) {
        items.add(new ModelSettings(index, icon, title, txt));
    }

    /**
     * Returns the stored identifier, not the position. The position must be between 0 and
     * getItemCount() - 1, or List.get throws IndexOutOfBoundsException.
     */
    public int getIndex(int position) {
        return items.get(position).getIndex();
    }

    @Override
    public AdapterSettings.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;

        // viewType comes from getItemViewType. HEADER_SECTION inflates the header layout and any
        // other value inflates the item layout. Passing false leaves attaching the row to
        // RecyclerView.
        if (viewType == HEADER_SECTION) {
            view = inflater.inflate(R.layout.row_settings_header, parent, false);
        } else {
            view = inflater.inflate(R.layout.row_settings, parent, false);
        }

        return new AdapterSettings.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(AdapterSettings.ViewHolder holder, int position) {

        // A new Theme is made on every bind, tied to this row's view.
        Theme theme = new Theme(context, holder.itemView);

        int viewType = getItemViewType(position);

        if (viewType == HEADER_SECTION) {
            holder.textHeader.setText(items.get(position).getTitle());
            holder.textHeader.setTextColor(theme.getSettingsHeaderTextColor());
            holder.textHeader.setBackgroundResource(theme.getSettingsHeaderBackground());
            // Padding, colors and background are set again on every bind because a recycled header
            // view may still hold values from an earlier bind.
            holder.textHeader.setPadding(theme.getDP(10), theme.getDP(5), theme.getDP(10), theme.getDP(5));
        } else {
            ModelSettings item = items.get(position);

            holder.imageIcon.setImageResource(item.getIcon());
            holder.textTitle.setText(item.getTitle());
            holder.textExplanation.setText(item.getDetails());

            // One color serves both the icon tint and the title so the two always match.
            int colorTitle = theme.getSettingsTitleTextColor();

            theme.changeDrawableColor(holder.imageIcon, colorTitle);
            holder.textTitle.setTextColor(colorTitle);
            holder.textExplanation.setTextColor(theme.getSettingsCommentTextColor());
            // The background is reset on every bind so a recycled item row does not keep an
            // earlier one.
            holder.layoutRow.setBackgroundResource(R.drawable.row_simple);
        }

        // Runs for both row types, so both layouts need a viewLine. The divider takes the
        // explanation text color.
        holder.viewLine.setBackgroundColor(theme.getSettingsCommentTextColor());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The row's isHeader() flag alone picks the layout. A non-header row gives ITEM_SECTION
        // and a header row gives HEADER_SECTION.
        return !items.get(position).isHeader() ? ITEM_SECTION : HEADER_SECTION;
    }
}
