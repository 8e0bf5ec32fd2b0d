package mic.app.gastosdiarios_clasico.dialogs;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import mic.app.gastosdiarios_clasico.utils.Functions;

/**
 * Date picker opened on a dd/MM/yyyy date; returns the picked date in the same form, or "" when
 * it is cancelled.
 */
public class DialogCalendar extends DialogFragment {

    public interface OnDateListener {
        void onResult(String date);
    }

    private String date;
    private OnDateListener listener;
    private Functions functions;

    public static DialogCalendar newInstance(Context context, String date, OnDateListener listener) {
        DialogCalendar dialog = new DialogCalendar();
        dialog.date = date;
        dialog.listener = listener;
        dialog.functions = new Functions(context);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated by the system: the listener of the caller is gone, so the dialog closes.
        if (listener == null) {
            setShowsDialog(false);
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new DatePickerDialog(requireContext(), (view, year, month, day) ->
                listener.onResult(functions.doubleDigit(day) + "/" + functions.doubleDigit(month + 1) + "/" + year),
                functions.getYearInteger(date), functions.getMonthInteger(date) - 1, functions.getDayInteger(date));
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        listener.onResult("");
    }
}
