/*
 * A piece whose settings live in a ContentValues map. load lays new values over a reset, saveState
 * and restoreState keep and return a snapshot, and onConfigChanged puts a clone on the view's
 * "config" attribute and re-renders. The static helpers bind dialog widgets to keys written in
 * each view's tag as "key", "key|fallback" or "key-index|{a,b,c}" for one element of a float
 * array. Each widget is first set from the map; with a callback, it writes changes back and runs
 * the callback.
 */
package com.pelmerio.drawbricks.piece;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;

import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.widget.ComboBox;
import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.bricks3dengine.widget.NumberPicker;
import com.pelmerio.bricks3dengine.widget.SeekBar;
import com.pelmerio.bricks3dengine.widget.SelectableButtonGroup;
import com.pelmerio.drawbricks.MainActivity;

public abstract class ConfigurablePiece extends Piece implements BaseConfigurablePiece {

	/**
	 * getValues returns this same map, so callers edit the piece's settings directly.
	 */
	protected final ContentValues values = new ContentValues();
	protected boolean showContentDialogOnPieceSelection = true;
	protected boolean useSettingsTool = false;
	/**
	 * Set by saveState and cleared by restoreState and reset.
	 */
	private ContentValues savedValues;

	public ConfigurablePiece(PieceHelper helper) {
		this(helper, true);
	}

	public ConfigurablePiece(PieceHelper helper, boolean setDefaultValue) {
		super(helper);
		// reset() can be overridden, so a subclass's override runs here, during construction.
		if (setDefaultValue) reset();
	}

	@Override
	public void load(ContentValues values) {
		// A null input leaves the values as they are; otherwise reset runs first, so keys missing
		// from the input end up as reset leaves them.
		if (values == null) return;
		reset();
		this.values.putAll(values);
	}

	public ConfigurablePiece saveState() {
		savedValues = values.clone();
		return this;
	}

	public ConfigurablePiece restoreState() {
		// putAll merges, so keys added after saveState and missing from the snapshot are still
		// there after the restore.
		if (savedValues != null) {
			values.putAll(savedValues);
			savedValues = null;
		}
		return this;
	}

	public ContentValues getValues() {
		return values;
	}

	@Override
	public void reset() {
		values.clear();
		savedValues = null;
	}

	public boolean isShowContentDialogOnPieceSelection() {
		return showContentDialogOnPieceSelection;
	}

	@Override
	public boolean isUseSettingsTool() {
		return useSettingsTool;
	}

	@Override
	public ContentDialog createContentDialog(MainActivity activity, PieceView pieceView, Runnable renderCallback) {
		return null;
	}

	public ContentValues onScaleChange(ContentValues attributes, Vector3 scale) {
		return null;
	}

	@Override
	public void onConfigChanged(PieceView pieceView) {
		pieceView.setAttribute("config", values.clone());
		MainActivity mainActivity = helper.getActivity();
		// Rendering is skipped when the helper has no activity.
		if (mainActivity != null) mainActivity.render();
	}

	private static void setupConfigurableField(View view, ContentValues contentValues, Runnable callback) {
		// Views without a tag are not bound.
		if (view.getTag() == null) return;

		String tag = view.getTag().toString();
		String fallback = null;

		// The tag is split at the first "|": "size|4" gives key "size" and fallback "4".
		if (tag.contains("|")) {
			int index = tag.indexOf("|");
			fallback = tag.substring(index + 1).trim();
			tag = tag.substring(0, index).trim();
		}

		float[] fallbackArray = parseFallbackArray(fallback);

		if (view instanceof NumberPicker) {
			NumberPicker numberPicker = (NumberPicker) view;

			// "color-2|{1,0,0}" reads element 2 of the "color" array. If the key is missing and
			// there is no array fallback, the picker keeps its current value.
			if (tag.contains("-")) {
				String[] options = tag.split("\\-");
				boolean containsParam = contentValues.containsKey(options[0]);

				if (containsParam || fallbackArray != null) {
					float[] array = contentValues.getFloatArray(options[0], fallbackArray);
					numberPicker.setValue(array[Integer.parseInt(options[1])]);
				}
			} else {
				// A plain key falls back to the parsed text, or to 0 when there is none.
				numberPicker.setValue(contentValues.getFloat(tag, fallback != null ? Float.parseFloat(fallback) : 0));
			}

			if (callback != null) {
				final String fieldName = tag;
				numberPicker.setOnValueChangeListener((picker, value) -> {
					if (fieldName.contains("-")) {
						String[] options = fieldName.split("\\-");

						// On the first edit of a missing array key, a copy of the fallback array
						// is stored so the edit has an array to write into.
						if (!contentValues.containsKey(options[0])) {
							if (fallbackArray != null) {
								contentValues.put(options[0], fallbackArray.clone());
							}
						}

						float[] array = contentValues.getFloatArray(options[0]);
						array[Integer.parseInt(options[1])] = value;
						contentValues.put(options[0], array);
					} else {
						contentValues.put(fieldName, value);
					}

					callback.run();
				});
			}
		} else if (view instanceof ComboBox) {
			ComboBox comboBox = (ComboBox) view;
			// A ComboBox stores the item's id, while a SelectableButtonGroup stores the selected
			// position.
			comboBox.setSelectedItem(contentValues.getInt(tag, fallback != null ? Integer.parseInt(fallback) : 0));
			if (callback != null) {
				final String fieldName = tag;
				comboBox.setOnItemSelectedListener(item -> {
					contentValues.put(fieldName, item.id);
					callback.run();
				});
			}
		} else if (view instanceof CheckBox) {
			CheckBox checkBox = (CheckBox) view;
			// Boolean.parseBoolean reads only "true", in any letter case, as true; a missing
			// fallback gives false.
			checkBox.setChecked(contentValues.getBoolean(tag, fallback != null && Boolean.parseBoolean(fallback)));
			if (callback != null) {
				final String fieldName = tag;
				checkBox.setOnCheckedChangeListener((compoundButton, checked) -> {
					contentValues.put(fieldName, checked);
					callback.run();
				});
			}
		} else if (view instanceof SeekBar) {
			final SeekBar seekBar = (SeekBar) view;

			if (tag.contains("-")) {
				String[] options = tag.split("\\-");
				boolean containsParam = contentValues.containsKey(options[0]);

				if (containsParam || fallbackArray != null) {
					// A SeekBar follows the same key-index and fallback rules as the NumberPicker.
					float[] array = contentValues.getFloatArray(options[0], fallbackArray);
					seekBar.setValue(array[Integer.parseInt(options[1])]);
				}
			} else {
				seekBar.setValue(contentValues.getFloat(tag, fallback != null ? Float.parseFloat(fallback) : 0));
			}

			if (callback != null) {
				final String fieldName = tag;
				seekBar.setOnValueChangeListener((seekBar1, value) -> {
					if (fieldName.contains("-")) {
						String[] options = fieldName.split("\\-");

						if (!contentValues.containsKey(options[0])) {
							if (fallbackArray != null) {
								contentValues.put(options[0], fallbackArray.clone());
							}
						}

						float[] array = contentValues.getFloatArray(options[0]);
						array[Integer.parseInt(options[1])] = value;
						contentValues.put(options[0], array);
					} else {
						contentValues.put(fieldName, value);
					}

					callback.run();
				});
			}
		} else if (view instanceof SelectableButtonGroup) {
			final SelectableButtonGroup selectableButtonGroup = (SelectableButtonGroup) view;
			selectableButtonGroup.setSelectedPosition(contentValues.getInt(tag, fallback != null ? Integer.parseInt(fallback) : 0));
			if (callback != null) {
				final String fieldName = tag;
				selectableButtonGroup.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						contentValues.put(fieldName, position);
						callback.run();
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
			}
		}
	}

	/**
	 * Binds each view found by id and runs the callback once at the end, so the starting state is
	 * applied even before any widget changes.
	 */
	protected static void setupConfigurableFields(Dialog dialog, int[] ids, ContentValues contentValues, Runnable callback) {
		for (int id : ids) {
			View view = dialog.findViewById(id);

			// A SelectableButtonGroup is bound as one widget. Other ViewGroups are opened one
			// level deep, so their direct children are bound but deeper descendants are not.
			if (view instanceof ViewGroup && !(view instanceof SelectableButtonGroup)) {
				ViewGroup viewGroup = (ViewGroup) view;

				for (int i = 0; i < viewGroup.getChildCount(); i++) {
					View childView = viewGroup.getChildAt(i);
					setupConfigurableField(childView, contentValues, callback);
				}
			} else {
				setupConfigurableField(view, contentValues, callback);
			}
		}

		if (callback != null) {
			callback.run();
		}
	}

	/**
	 * "{0.5,1,2}" gives [0.5, 1, 2]; a fallback without braces, or none at all, gives null.
	 */
	private static float[] parseFallbackArray(String fallback) {
		if (fallback != null && fallback.startsWith("{") && fallback.endsWith("}")) {
			String[] options = fallback.replace("{", "").replace("}", "").trim().split(",");
			float[] fallbackArray = new float[options.length];
			for (int i = 0; i < options.length; i++) {
				fallbackArray[i] = Float.parseFloat(options[i]);
			}
			return fallbackArray;
		}
		return null;
	}
}
