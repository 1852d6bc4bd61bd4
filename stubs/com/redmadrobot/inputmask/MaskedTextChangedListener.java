// Stand-in for RedMadRobot input-mask-android 3.x: a TextWatcher that rewrites an EditText's text by
// a mask such as "[0000]-[0000]" (in brackets: 0 digit, 9 optional digit, A letter, a optional
// letter, _ letter or digit, - optional letter or digit; outside: fixed text) and reports whether
// every required place is filled, with the value without the fixed text.
package com.redmadrobot.inputmask;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

public class MaskedTextChangedListener implements TextWatcher {
    public interface ValueListener {
        void onTextChanged(boolean maskFilled, String extractedValue);
    }

    private final String format;
    private final EditText field;
    private final ValueListener listener;
    private boolean formatting;
    private int caretInput;

    public MaskedTextChangedListener(String format, EditText field, ValueListener listener) {
        this.format = format;
        this.field = field;
        this.listener = listener;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (!formatting) {
            caretInput = start + count;
        }
    }

    @Override
    public void afterTextChanged(Editable text) {
        if (formatting) {
            return;
        }
        String input = text.toString();
        StringBuilder out = new StringBuilder();
        StringBuilder value = new StringBuilder();
        int in = 0;
        int caret = caretInput <= 0 ? 0 : -1;
        int required = 0;
        int requiredFilled = 0;
        boolean inBrackets = false;
        for (int m = 0; m < format.length(); m++) {
            char slot = format.charAt(m);
            if (slot == '[' || slot == ']') {
                inBrackets = slot == '[';
                continue;
            }
            boolean mandatory = inBrackets && (slot == '0' || slot == 'A' || slot == '_');
            if (mandatory) {
                required++;
            }
            // Once the input runs out, no fixed text after it is added, so "[00]-[00]" with "12"
            // stays "12", not "12-". The library's listener, whose autocomplete is on by default,
            // would add that dash.
            if (in >= input.length()) {
                continue; // only counts the required places still open
            }
            if (!inBrackets) {
                out.append(slot);
                if (input.charAt(in) == slot) {
                    in++;
                }
            } else {
                while (mandatory && in < input.length() && !fits(slot, input.charAt(in))) {
                    in++;
                }
                if (in < input.length() && fits(slot, input.charAt(in))) {
                    out.append(input.charAt(in));
                    value.append(input.charAt(in));
                    in++;
                    if (mandatory) {
                        requiredFilled++;
                    }
                }
            }
            if (caret < 0 && in >= caretInput) {
                caret = out.length();
            }
        }
        String formatted = out.toString();
        if (!formatted.equals(input)) {
            formatting = true;
            text.replace(0, text.length(), formatted);
            formatting = false;
        }
        field.setSelection(Math.min(caret < 0 ? formatted.length() : caret, text.length()));
        if (listener != null) {
            listener.onTextChanged(requiredFilled == required, value.toString());
        }
    }

    private static boolean fits(char slot, char c) {
        switch (slot) {
            case '0':
            case '9':
                return Character.isDigit(c);
            case 'A':
            case 'a':
                return Character.isLetter(c);
            default:
                return Character.isLetterOrDigit(c);
        }
    }
}
