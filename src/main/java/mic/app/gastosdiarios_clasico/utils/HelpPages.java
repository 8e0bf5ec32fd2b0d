/*
 * Fills and wires two pages: setHelp themes the text of the help page and hides its PRO section,
 * while setDevelopment themes the contact page, lists the contributors and hooks up three buttons.
 * The suggestion button goes through a confirm dialog to a mail form. The translation button opens
 * a form where a string is picked from functions.getListStrings() and rewritten. Both forms send
 * their mail through a chooser. originalString is the only state these dialogs share:
 * showDialogStrings sets it, and sendSuggestionTranslation compares against it and quotes it.
 */
package mic.app.gastosdiarios_clasico.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.adapters.AdapterContribution;
import mic.app.gastosdiarios_clasico.models.ModelContribution;

/**
 * The help page (fragment_help) and the contact page (fragment_development) with their actions:
 * FragmentSettings shows them in a dialog on tablets, ActivityHelp and ActivityDevelopment on phones.
 */
public class HelpPages {

    /**
     * The Activity given to the constructor; it supplies resources and Theme, and it starts the
     * mail chooser.
     */
    private final Context context;
    private final Functions functions;
    private final CustomDialog customDialog;
    /**
     * The string last picked from the string list. It stays empty until a pick is made and is not
     * reset when a new translation dialog opens, so a later dialog is compared against the
     * previous pick.
     */
    private String originalString = "";

    /**
     * One Functions and one CustomDialog serve every dialog this instance builds.
     */
    public HelpPages(Activity activity) {
        context = activity;
        functions = new Functions(activity);
        customDialog = new CustomDialog(activity);
    }

    /**
     * Theme looks up each id below under this view, so the view must contain all of them.
     */
    public void setHelp(View view) {
        Theme theme = new Theme(context, view);

        theme.setDialogScrollView(R.id.scrollMain);

        theme.setTextView(R.id.text1);
        theme.setTextView(R.id.text2);
        theme.setTextView(R.id.title_add_income);
        theme.setTextView(R.id.title_add_expense);
        theme.setTextView(R.id.title_movement_list);
        theme.setTextView(R.id.title_budgets);
        theme.setTextView(R.id.title_report_by_date);
        theme.setTextView(R.id.title_report_by_category);
        theme.setTextView(R.id.title_agenda);
        theme.setTextView(R.id.title_accounts);
        theme.setTextView(R.id.title_frequent_records);
        theme.setTextView(R.id.title_settings);
        theme.setTextView(R.id.text_add_income);
        theme.setTextView(R.id.text_add_expense);
        theme.setTextView(R.id.text_movement_list);
        theme.setTextView(R.id.text_budgets);
        theme.setTextView(R.id.text_report_by_date);
        theme.setTextView(R.id.text_report_by_category);
        theme.setTextView(R.id.text_agenda);
        theme.setTextView(R.id.text_accounts);
        theme.setTextView(R.id.text_frequent_records);
        theme.setTextView(R.id.text_settings);

        // The PRO section stays visible only when functions.isScreenPRO() returns true.
        LinearLayout layoutHelpPRO = view.findViewById(R.id.layoutHelpPRO);
        if (!functions.isScreenPRO())
            layoutHelpPRO.setVisibility(View.GONE);
    }

    public void setDevelopment(View view) {
        Theme theme = new Theme(context, view);

        theme.setTextView(R.id.text1);
        theme.setTextView(R.id.text2);
        theme.setTextView(R.id.text3);

        Button
                buttonFAQ = theme.setButton(R.id.buttonFAQ),
                buttonSuggestion = theme.setButton(R.id.buttonSuggestions),
                buttonTranslations = theme.setButton(R.id.buttonTranslations);

        theme.setHeaderText(R.id.textContributions);

        // Each call to setDevelopment gives the list a fresh adapter over the nine rows built by
        // getListContributions.
        ListView listContributions = theme.setListView(R.id.listContributions);
        listContributions.setAdapter(new AdapterContribution(context, getListContributions()));

        // The FAQ button opens the FAQ at once, while the suggestion button first asks whether the
        // FAQ was read.
        buttonFAQ.setOnClickListener(v -> functions.openFAQ());

        buttonSuggestion.setOnClickListener(v -> showDialogReadFAQ());

        buttonTranslations.setOnClickListener(v -> showDialogTranslations());
    }

    private void startActivity(Intent intent) {
        context.startActivity(intent);
    }

    /**
     * Collaborators come first, then the eight translation credits in resource order; each string
     * becomes one ModelContribution row.
     */
    private List<ModelContribution> getListContributions() {
        List<ModelContribution> list = new ArrayList<>();

        list.add(new ModelContribution(context.getString(R.string.contact_collaborators)));
        list.add(new ModelContribution(context.getString(R.string.contact_translation_01)));
        list.add(new ModelContribution(context.getString(R.string.contact_translation_02)));
        list.add(new ModelContribution(context.getString(R.string.contact_translation_03)));
        list.add(new ModelContribution(context.getString(R.string.contact_translation_04)));
        list.add(new ModelContribution(context.getString(R.string.contact_translation_05)));
        list.add(new ModelContribution(context.getString(R.string.contact_translation_06)));
        list.add(new ModelContribution(context.getString(R.string.contact_translation_07)));
        list.add(new ModelContribution(context.getString(R.string.contact_translation_08)));

        return list;
    }

    private void showDialogReadFAQ() {
        // setTextDialog and setButtonDialog are called right after buildDialog, in the same
        // method, for the dialog just built.
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_confirm, true);

        TextView textBody = customDialog.setTextDialog(R.id.textBody);

        Button
                buttonOk = customDialog.setButtonDialog(R.id.buttonOk),
                buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);

        textBody.setText(R.string.message_question_14);
        // OK goes on to the mail form and Cancel opens the FAQ; both close this dialog first.
        buttonOk.setOnClickListener(v -> {
            dialog.dismiss();
            showDialogSuggestions();
        });

        buttonCancel.setOnClickListener(v -> {
            dialog.dismiss();
            functions.openFAQ();
        });
    }

    /* SHOW DIALOG SUGGESTIONS */
    private void showDialogSuggestions() {
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_send_mail, true);

        customDialog.setTextDialog(R.id.textSendTo);

        // The subject field is hidden because sendSuggestion sets the subject from the app name
        // and version.
        dialog.findViewById(R.id.layoutSubject).setVisibility(View.GONE);

        EditText
                editSendTo = dialog.findViewById(R.id.editSendTo),
                editBody = dialog.findViewById(R.id.editBody);

        Button
                buttonSend = customDialog.setButtonDialog(R.id.buttonSend),
                buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);

        /* Set send mail */
        editSendTo.setText(R.string.support_email);
        // The address is shown but locked; sendSuggestion reads the recipient from the string
        // resource, not from this field.
        editSendTo.setEnabled(false);

        // Send starts disabled; the watcher added below is the only code here that is given both
        // editBody and buttonSend.
        buttonSend.setEnabled(false);

        /* Add a watcher */
        TextWatcher watcher = functions.getWatcher(editBody, buttonSend);
        editBody.addTextChangedListener(watcher);

        buttonSend.setOnClickListener(v -> sendSuggestion(editBody, dialog));
        buttonCancel.setOnClickListener(v -> dialog.dismiss());
    }

    /* SEND SUGGESTION */
    private void sendSuggestion(EditText editBody, Dialog dialog) {
        // The typed text is followed by a line break, a space, another line break and then
        // functions.getDeviceInfo(), so the device details sit below the message.
        String body = editBody.getText().toString() + "\n \n" + functions.getDeviceInfo();

        Intent mailIntent = new Intent(Intent.ACTION_SEND);

        mailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{context.getString(R.string.support_email)});
        mailIntent.putExtra(Intent.EXTRA_SUBJECT, functions.getAppNameAndVersion());
        mailIntent.putExtra(Intent.EXTRA_TEXT, body);
        // The message/rfc822 type aims the chooser at mail apps, and app_name becomes the chooser
        // title.
        mailIntent.setType("message/rfc822");

        startActivity(Intent.createChooser(mailIntent, context.getString(R.string.app_name)));
        dialog.dismiss();
    }

    /* SHOW DIALOG TRANSLATION */
    private void showDialogTranslations() {
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_translate, true);

        customDialog.setTextDialog(R.id.text1);
        customDialog.setTextDialog(R.id.text2);

        EditText editString = dialog.findViewById(R.id.editString);

        // buttonString gets the spinner style, but it is a Button that opens the string list.
        Button
                buttonString = customDialog.setSpinnerDialog(R.id.buttonString),
                buttonSend = customDialog.setButtonDialog(R.id.buttonSend),
                buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);

        /* CHOOSE STRING */
        buttonString.setOnClickListener(v -> showDialogStrings(editString));

        buttonSend.setOnClickListener(v -> sendSuggestionTranslation(editString, dialog));

        buttonCancel.setOnClickListener(v -> dialog.dismiss());
    }

    /* SEND SUGGESTION FOR TRANSLATION */
    private void sendSuggestionTranslation(EditText editString, Dialog dialog) {
        // There are three outcomes: empty text shows attention 36, text equal to the picked string
        // shows attention 15, and in both cases the dialog stays open; anything else is mailed and
        // the dialog closes.
        if (editString.getText().toString().isEmpty()) {
            customDialog.showDialog(R.string.message_attention_36, "", R.layout.dialog_attention);
        }
        else if (originalString.equals(editString.getText().toString())) {
            customDialog.showDialog(R.string.message_attention_15, "", R.layout.dialog_attention);
        }
        else {
            // The body is the language string, then the original in quotes, an arrow line and the
            // new text in quotes. If no string was picked, the original appears as two quotes with
            // nothing between them.
            String body = context.getString(R.string.language) + "\n'" + originalString + "' \n->\n'" +
                    editString.getText().toString() + "'";

            Intent mailIntent = new Intent(Intent.ACTION_SEND);

            mailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{context.getString(R.string.support_email)});
            // The appended words keep translation mails apart from general suggestions, which use
            // the app name and version alone as the subject.
            mailIntent.putExtra(Intent.EXTRA_SUBJECT, functions.getAppNameAndVersion() + " translation suggestion");
            mailIntent.putExtra(Intent.EXTRA_TEXT, body);
            mailIntent.setType("message/rfc822");

            startActivity(Intent.createChooser(mailIntent, context.getString(R.string.app_name)));
            dialog.dismiss();
        }
    }

    /* SHOW DIALOG STRINGS */
    private void showDialogStrings(EditText editString) {
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);

        // The list is fetched once per dialog and captured by the click handler, so a position
        // maps to the same list the adapter shows.
        final List<String> stringList = functions.getListStrings();

        ListView listView = dialog.findViewById(R.id.listView);
        listView.setAdapter(new ArrayAdapter<>(dialog.getContext(), android.R.layout.simple_list_item_1, stringList));

        /* Get item clicked */
        listView.setOnItemClickListener((adapterView, view, position, id) -> {
            // The pick is stored before the field is filled, so sending it without an edit is
            // caught as unchanged.
            originalString = stringList.get(position);
            editString.setText(originalString);

            dialog.dismiss();
        });
    }
}
