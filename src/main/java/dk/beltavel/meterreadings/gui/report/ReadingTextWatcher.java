package dk.beltavel.meterreadings.gui.report;

import android.text.Editable;
import android.text.TextWatcher;

import java.text.DecimalFormatSymbols;

/**
 * Keeps a reading field a number that NumberFormat.getInstance() can parse: only one decimal
 * separator of the default locale is kept, later ones are removed.
 */
public class ReadingTextWatcher implements TextWatcher {

	static char decimalSeparator() {
		return DecimalFormatSymbols.getInstance().getDecimalSeparator();
	}

	@Override
	public void afterTextChanged(Editable s) {
		char separator = decimalSeparator();
		int first = s.toString().indexOf(separator);
		for (int i = s.length() - 1; i > first && first >= 0; i--) {
			if (s.charAt(i) == separator) {
				s.delete(i, i + 1);
			}
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
}
