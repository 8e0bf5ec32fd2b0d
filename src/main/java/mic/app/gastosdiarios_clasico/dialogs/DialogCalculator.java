/*
 * A calculator dialog that edits an amount typed as text. newInstance cleans the starting text and
 * stores the listener. onCreateDialog builds the display and one button per character of KEYS, and
 * each key goes through press, which keeps the expression well formed as it is typed. The '=' key
 * and OK evaluate the expression with calculate, and the listener receives the result from OK or
 * an empty string on cancel.
 */
package mic.app.gastosdiarios_clasico.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.math.BigDecimal;
import java.math.RoundingMode;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.utils.Functions;
import mic.app.gastosdiarios_clasico.utils.Theme;

/**
 * Calculator over the amount text: + - x / with x and / before + and -. OK returns the result
 * ("" when nothing was typed), cancelling returns "".
 */
public class DialogCalculator extends DialogFragment {

    public interface OnResultListener {
        void onResult(String text);
    }

    /**
     * Buttons are added to the grid in this order, and the grid wraps them into rows.
     */
    private static final String KEYS = "789/456x123-.0=+";
    private static final String OPERATORS = "+-x/";

    private String expression;
    private OnResultListener listener;
    private TextView textDisplay;
    private Functions functions;

    public static DialogCalculator newInstance(Context context, String text, OnResultListener listener) {
        DialogCalculator dialog = new DialogCalculator();
        // A decimal comma becomes a point, so " 12,5 " becomes "12.5"; text that is not a valid
        // number starts the calculator empty.
        String amount = text.trim().replace(",", ".");
        dialog.functions = new Functions(context);
        dialog.expression = dialog.functions.isNotValidDouble(amount) ? "" : amount;
        dialog.listener = listener;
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
        Context context = requireContext();
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_calculator, null);
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);

        Theme theme = new Theme(context, view);
        theme.setLayoutMain(R.id.layoutMain);
        textDisplay = theme.setTotalText(R.id.textDisplay);
        textDisplay.setText(expression);

        GridLayout gridKeys = view.findViewById(R.id.gridKeys);
        for (char key : KEYS.toCharArray()) {
            Button button = new Button(context);
            button.setText(String.valueOf(key));
            button.setOnClickListener(v -> press(key));
            // Width 0 with column weight 1 makes the buttons share each row's width equally.
            GridLayout.LayoutParams params = new GridLayout.LayoutParams(GridLayout.spec(GridLayout.UNDEFINED),
                    GridLayout.spec(GridLayout.UNDEFINED, 1f));
            params.width = 0;
            gridKeys.addView(button, params);
        }

        theme.setButton(R.id.buttonClear).setOnClickListener(v -> {
            expression = "";
            textDisplay.setText(expression);
        });
        theme.setButton(R.id.buttonCancel).setOnClickListener(v -> dialog.cancel());
        theme.setButton(R.id.buttonOk).setOnClickListener(v -> {
            // An empty expression returns "" without evaluating; otherwise the evaluated result is
            // returned, which is itself "" after a division by zero.
            listener.onResult(expression.isEmpty() ? "" : calculate());
            dismiss();
        });
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Reached from the Cancel button and the back key, so every cancel reports an empty
        // result.
        listener.onResult("");
    }

    private void press(char key) {
        int last = expression.length() - 1;
        boolean isOperator = OPERATORS.indexOf(key) >= 0;
        // Holds the characters typed since the last operator, used to allow one decimal point per
        // number; for "12+3.4" it is "3.4".
        String number = expression.substring(lastOperator() + 1);

        if (key == '=') {
            // '=' replaces the expression with its value, so typing continues from the result; a
            // division by zero leaves the expression empty.
            expression = calculate();
        } else if (isOperator && last >= 0 && OPERATORS.indexOf(expression.charAt(last)) >= 0) {
            // An operator typed right after another operator replaces it, so "5+" followed by x
            // gives "5x".
            expression = expression.substring(0, last) + key;
        } else if (!(isOperator && last < 0) && !(key == '.' && number.contains("."))) {
            expression += key;
        }
        textDisplay.setText(expression);
    }

    private int lastOperator() {
        int index = -1;
        for (char operator : OPERATORS.toCharArray()) {
            // The largest index among the four operators marks the last operator; with none it
            // stays -1, so the whole expression is taken as the number.
            index = Math.max(index, expression.lastIndexOf(operator));
        }
        return index;
    }

    /**
     * Terms are summed; within a term x and / apply left to right. A trailing operator is
     * ignored. Division by zero gives "".
     */
    private String calculate() {
        // Splitting before and after each operator keeps operators as their own tokens, so "2+3x4"
        // gives "02", "+", "3", "x", "4". The leading "0" lets an empty expression or a result
        // that starts with "-" parse, as in "0", "-", "3".
        String[] tokens = ("0" + expression).split("(?<=[-+x/])|(?=[-+x/])");
        // sum collects the finished terms, while term holds the running product or quotient of the
        // current term.
        double sum = 0, term = functions.strToDouble(tokens[0]);
        // Tokens come in operator-number pairs, and a trailing operator has no number after it, so
        // the loop stops first. For "02+3x4": term 2, then "+" makes sum 2 and term 3, then "x"
        // makes term 12, giving 14.
        for (int i = 1; i + 1 < tokens.length; i += 2) {
            double number = functions.strToDouble(tokens[i + 1]);
            switch (tokens[i]) {
                case "x" -> term *= number;
                case "/" -> term /= number;
                case "+" -> {
                    sum += term;
                    term = number;
                }
                // Only "-" reaches this branch. It closes the current term and starts the next one
                // negated, so "8-6/2" gives 8 + (-3) = 5.
                default -> {
                    sum += term;
                    term = -number;
                }
            }
        }
        double result = sum + term;
        // Infinity or NaN from a division by zero gives "". Any other value is rounded half up to
        // six decimals and written without trailing zeros or an exponent, so 10/4 gives "2.5" and
        // 1/3 gives "0.333333".
        return Double.isFinite(result)
                ? BigDecimal.valueOf(result).setScale(6, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()
                : "";
    }
}
