/*
 * Lets the user pick a measuring unit from a spinner whose last entry means a custom unit. That
 * unit is typed into a text field shown only while the last entry is selected. setUnit supplies
 * the current value, and onCreateDialogView selects the matching entry or else fills the custom
 * field. On confirmation the chosen text is stored back in the field and handed to the change
 * listener.
 */
package dk.beltavel.meterreadings.ui.widget.preferences;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;

import dk.beltavel.meterreadings.R;

public class UnitDialogPreference extends DialogPreference {
	private String unit;
	private Spinner unitSpinner;
	private EditText customUnit;
	
	public UnitDialogPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public UnitDialogPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void setUnit(String unit){
		this.unit = unit; 
	}
	
	@Override 
	protected View onCreateDialogView() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dialogView = inflater.inflate(R.layout.unit_dialog, null);
		customUnit	= (EditText) dialogView.findViewById(R.id.custom_unit);
		customUnit.setVisibility(View.GONE);
		unitSpinner = (Spinner) dialogView.findViewById(R.id.unit);
		unitSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// the last entry stands for a custom unit
				if (position == parent.getCount()-1) {
					customUnit.setVisibility(View.VISIBLE);
				} else {
					customUnit.setVisibility(View.GONE);
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		// Only the entries before the last are compared, so text equal to the last entry's label
		// still counts as custom. Example: a unit found at position 2 selects that entry, while a
		// unit not in the list, or null, goes to the custom field with the last entry selected.
		boolean predifinedUnitUsed = false;
		for (int i = 0; i < unitSpinner.getAdapter().getCount()-1; i++) {
			String s = (String) unitSpinner.getAdapter().getItem(i);
			if (s.equals(unit)) {
				unitSpinner.setSelection(i);
				predifinedUnitUsed = true;
				break;
			}
		}
		if (!predifinedUnitUsed) {
			customUnit.setText(unit);
			customUnit.setVisibility(View.VISIBLE);
			unitSpinner.setSelection(unitSpinner.getCount()-1);
		}
        return dialogView;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			String unit;
			// A custom unit is trimmed and may come back empty. The value is kept for the next
			// dialog and goes to the change listener; nothing is persisted here.
			if (unitSpinner.getSelectedItemPosition() < unitSpinner.getCount()-1) {
				unit = (String) unitSpinner.getSelectedItem();
			} else {
				unit = customUnit.getText().toString().trim();
			}
			this.unit = unit;

			if (getOnPreferenceChangeListener() != null) {
                getOnPreferenceChangeListener().onPreferenceChange(this, unit);
			} 
		}
	}
}
