/*
 * Presents a menu for saving, loading, deleting, importing and exporting the touch-control layout
 * shown by RaceControlsView. Named presets go through TouchPresetStore, while import and export
 * use the system document picker, whose result the hosting activity must pass back to
 * onActivityResult. The fields pickingDocument and exportLayout carry state from the picker launch
 * to its result. Each loaded or imported layout goes to the controls, and then the layoutChanged
 * callback runs.
 */
package org.lanmelia.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

final class TouchPresetController {
	/**
	 * Request codes for the two picker launches; onActivityResult returns false for any other code
	 * so the activity can handle its own requests.
	 */
	private static final int IMPORT = 7101;
	private static final int EXPORT = 7102;
	private final Activity activity;
	private final RaceControlsView controls;
	private final TouchPresetStore store;
	private final Runnable layoutChanged;
	/**
	 * True only between a picker launch and the matching result, and exposed through
	 * isPickingDocument.
	 */
	private boolean pickingDocument;
	/**
	 * Layout captured when the export picker opens and written once a document is chosen, so edits
	 * made while the picker is open are not exported; null for imports.
	 */
	private TouchLayout exportLayout;

	TouchPresetController(Activity activity, RaceControlsView controls, File gameDirectory, Runnable layoutChanged) {
		this.activity = activity;
		this.controls = controls;
		this.store = new TouchPresetStore(gameDirectory);
		this.layoutChanged = layoutChanged;
	}

	boolean isPickingDocument() {
		return pickingDocument;
	}

	void show() {
		new AlertDialog.Builder(activity)
				.setTitle(R.string.touch_presets_title)
				.setItems(R.array.touch_preset_actions, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int option) {
						// Actions follow their position in the string array: 0 saves the current
						// layout, 1 loads, 2 imports, 3 exports, and any other index deletes, so
						// reordering the array changes the actions.
						if (option == 0) {
							askName(controls.getLayout());
						} else if (option == 1) {
							choosePreset(false);
						} else if (option == 2) {
							pickDocument(false);
						} else if (option == 3) {
							pickDocument(true);
						} else {
							choosePreset(true);
						}
					}
				})
				.setNegativeButton(R.string.touch_presets_close, null)
				.show();
	}

	private void message(String text) {
		Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
	}

	private void apply(TouchLayout layout) {
		controls.setLayout(layout);
		layoutChanged.run();
	}

	private void askName(final TouchLayout layout) {
		final EditText input = new EditText(activity);
		input.setSingleLine(true);
		input.setHint(R.string.touch_preset_name_hint);
		final AlertDialog dialog = new AlertDialog.Builder(activity)
				.setTitle(R.string.touch_preset_name)
				.setView(input)
				.setPositiveButton(R.string.touch_editor_save, null)
				.setNegativeButton(R.string.touch_editor_cancel, null)
				.create();
		// The save button's listener is replaced after the dialog is shown because a stock
		// AlertDialog button dismisses on any click; this way an invalid name or a failed save
		// keeps the dialog open.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface shown) {
				dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View ignored) {
						try {
							// validateName trims the text and throws IllegalArgumentException on a
							// bad name, which the catch below turns into an error on the field.
							final String name = TouchPresetStore.validateName(input.getText().toString());
							if (store.exists(name)) {
								// An existing name needs confirmation, and the name dialog closes
								// only if the save then succeeds.
								new AlertDialog.Builder(activity)
										.setTitle(activity.getString(R.string.touch_preset_overwrite_question, name))
										.setPositiveButton(R.string.touch_preset_overwrite, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface confirmation, int option) {
												if (save(name, layout)) {
													dialog.dismiss();
												}
											}
										})
										.setNegativeButton(R.string.touch_editor_cancel, null)
										.show();
							} else if (save(name, layout)) {
								dialog.dismiss();
							}
						} catch (IllegalArgumentException error) {
							input.setError(activity.getString(R.string.touch_preset_invalid_name));
						}
					}
				});
			}
		});
		dialog.show();
	}

	/**
	 * Returns false after showing the failure, so the caller keeps the name dialog open for a
	 * retry.
	 */
	private boolean save(String name, TouchLayout layout) {
		try {
			store.save(name, layout);
			message(activity.getString(R.string.touch_preset_saved, name));
			return true;
		} catch (IOException error) {
			error(R.string.touch_preset_save_failed, error);
			return false;
		}
	}

	private void choosePreset(final boolean deleting) {
		final List<String> names;
		try {
			names = store.list();
		} catch (IOException error) {
			error(R.string.touch_preset_list_failed, error);
			return;
		}
		if (names.isEmpty()) {
			message(activity.getString(R.string.touch_presets_empty));
			return;
		}
		new AlertDialog.Builder(activity)
				.setTitle(deleting ? R.string.touch_preset_delete_title : R.string.touch_preset_load_title)
				.setItems(names.toArray(new String[0]), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int option) {
						// The array was built from names in the same order, so the clicked index
						// maps straight back to the name.
						final String name = names.get(option);
						if (deleting) {
							new AlertDialog.Builder(activity)
									.setTitle(activity.getString(R.string.touch_preset_delete_question, name))
									.setPositiveButton(R.string.touch_preset_delete, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface confirmation, int button) {
											try {
												store.delete(name);
											} catch (IOException error) {
												error(R.string.touch_preset_delete_failed, error);
											}
										}
									})
									.setNegativeButton(R.string.touch_editor_cancel, null)
									.show();
						} else {
							try {
								apply(store.load(name));
							} catch (IOException error) {
								error(R.string.touch_preset_load_failed, error);
							}
						}
					}
				})
				.setNegativeButton(R.string.touch_editor_cancel, null)
				.show();
	}

	private void pickDocument(boolean exporting) {
		// Export proposes an XML file with a suggested name; import accepts any type and leaves
		// validation to TouchLayout.read.
		Intent intent = new Intent(exporting ? Intent.ACTION_CREATE_DOCUMENT : Intent.ACTION_OPEN_DOCUMENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType(exporting ? "text/xml" : "*/*");
		if (exporting) {
			intent.putExtra(Intent.EXTRA_TITLE, "touch-controls.xml");
		}
		// State is set before the launch because the answer arrives later in onActivityResult; the
		// catch resets it when no picker app exists.
		exportLayout = exporting ? controls.getLayout() : null;
		pickingDocument = true;
		try {
			activity.startActivityForResult(intent, exporting ? EXPORT : IMPORT);
		} catch (ActivityNotFoundException error) {
			pickingDocument = false;
			exportLayout = null;
			error(R.string.touch_preset_picker_unavailable, error);
		}
	}

	/**
	 * Returns true whenever the request code is one of ours, even on cancel or failure, so the
	 * caller treats it as handled.
	 */
	boolean onActivityResult(int request, int result, Intent data) {
		if (request != IMPORT && request != EXPORT) {
			return false;
		}
		// Both state fields are cleared before any early return, so a cancelled pick never leaves
		// the flag set.
		boolean wasPicking = pickingDocument;
		pickingDocument = false;
		TouchLayout snapshot = exportLayout;
		exportLayout = null;
		if (!wasPicking) {
			return true;
		}
		if (result != Activity.RESULT_OK || data == null || data.getData() == null) {
			return true;
		}
		Uri uri = data.getData();
		try {
			if (request == IMPORT) {
				TouchLayout imported;
				try (InputStream input = activity.getContentResolver().openInputStream(uri)) {
					// openInputStream can return null; throwing here sends that case down the same
					// error path as a read failure.
					if (input == null) {
						throw new IOException("Cannot open document");
					}
					imported = TouchLayout.read(input);
				}
				// The imported layout is applied at once and then offered for saving as a named
				// preset.
				apply(imported);
				askName(imported);
			} else if (snapshot != null) {
				// Mode "wt" truncates the document, so a shorter layout leaves none of the old
				// file's bytes at the end.
				try (OutputStream output = activity.getContentResolver().openOutputStream(uri, "wt")) {
					if (output == null) {
						throw new IOException("Cannot write document");
					}
					snapshot.write(output);
				}
				message(activity.getString(R.string.touch_preset_exported));
			}
		} catch (IOException | SecurityException error) {
			error(request == IMPORT ? R.string.touch_preset_import_failed : R.string.touch_preset_export_failed, error);
		}
		return true;
	}

	/**
	 * Logs the exception with the localized text and shows that same text to the user.
	 */
	private void error(int message, Exception error) {
		String text = activity.getString(message);
		Log.w("TouchPresets", text, error);
		message(text);
	}
}
